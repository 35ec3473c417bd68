/*
 * Accepts heartbeat XML from VMs, turns a root "sanity" element into a PushRequest, checks its
 * vmid and hands it to the VALifeCycleManager singleton before replying "ok". GET and POST both
 * enter doGet, which rejects requests not received on a mutually authenticated connector before
 * _doGet runs. A static map keyed by remote address records whether each sender's previous message
 * was accepted. Warnings and errors are logged only when that previous message was good or the
 * sender is new, so a VM repeating bad messages is logged once. The map is rewritten in the
 * finally block after each parse attempt.
 */
package com.jaltatia.vsp.webconsole.servlet;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.lifecycle.VALifeCycleManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class VmHeartBeatServlet extends SecuredServlet {
    private static final long serialVersionUID = 1L;
    
    private static Logger logger = LoggerHelper.getLogger(VmHeartBeatServlet.class);
    
    /**
     * Shared by all requests because it is static; false after a rejected message from that
     * address, true after an accepted one.
     */
    private static Map<String, Boolean> lastMessageValiation = new HashMap<String, Boolean>();
    public VmHeartBeatServlet() {
        super();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse 
     * response)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
    	logger.fine("doGet()-> entered");
    	printCertificate(request);
    	// Requests on any other connector get 401 and never reach _doGet.
    	if (super.isRequestFromMutualAuthenticatedConnector(request)) {
    	    _doGet(request, response);
    	} else {
    	    logger.warn("doGet()-> reject request arrived on non-mutual authenticated connector - port " + request.getLocalPort());
    	    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
        }
    }
    
    public void _doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
    	logger.fine("_doGet()-> entered");
        response.setContentType("text/plain");

        PrintWriter out = response.getWriter();
        
        // Reads the whole body in 1024-byte chunks, decoding each chunk with the platform default
        // charset.
        BufferedInputStream in = new BufferedInputStream(request.getInputStream());
        StringBuffer xml = new StringBuffer();
        byte[] data = new byte[1024];
        int len;
        // Becomes true only once both checks pass, so every early return and exception leaves
        // false for the finally block to record.
        boolean valid = false;
        while ((len = in.read(data)) != -1) {
        	logger.fine("data = " + new String(data, 0, len));
            xml.append(new String(data, 0, len));
        }
   
        final String ip = request.getRemoteAddr();
        logger.fine("xml = " + xml);
        try {
        	PushRequest pushRequest = processXml(xml.toString());
        	if(pushRequest == null) {
        	    // Example: messages good, bad, bad from one address log a single warning, because
        	    // the second bad one sees false from the first.
        	    if(wasLastMessageValid(ip))
        	        logger.warn("sanity request is invalid, xml = " + xml);
        	    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request");
        		return;        		
        	} else if(!isValidVmId(pushRequest.getVmid())) {
        	    if(wasLastMessageValid(ip))
        	        logger.warn("sanity request has invalid vmid " + pushRequest.getVmid());
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid vmid");
                return;
        	}
        	valid = true;
        	VALifeCycleManager.getInstance().onReceivePushRequest(pushRequest);
        	out.println("ok");
        	response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            if(wasLastMessageValid(ip)) {
                if (e != null && e.getMessage() != null) {
                    logger.error(e.getMessage() + ". Xml = [" + xml + "]");
                } else {
                    logger.error("Error occurred in VmHeartBeatServlet._doGet().  Error message unavailable.");
                }
            }
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        } finally {
            // Runs on the early returns and the catch as well, so every message that reaches the
            // try updates the sender's state.
            updateLastMessageValidation(ip, valid);
        }
    }
    
    /**
     * An address with no entry counts as valid, so the first bad message from a new sender is
     * logged.
     */
    private boolean wasLastMessageValid(final String ip) {
        if(lastMessageValiation.get(ip) != null) {
            return lastMessageValiation.get(ip).booleanValue();
        }
        return true;
    }
    
    private void updateLastMessageValidation(final String ip, final boolean valid) {
        lastMessageValiation.put(ip, new Boolean(valid));
    }
    
    /**
     * Returns null when the root element is not "sanity", which the caller answers with 400
     * "Invalid request". Missing attributes stay null, except next, which is set only when
     * present; a non-numeric next throws NumberFormatException, and XML errors propagate, both
     * ending as 400 in the caller.
     */
    public static PushRequest processXml(String data) throws Exception {

        PushRequest request = null;

        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs from request bodies
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = builder.build(new ByteArrayInputStream(data.getBytes()));
        Element sanity = doc.getRootElement();
        if (sanity.getName().equals("sanity")) {
            request = new PushRequest();
            request.setVmid(sanity.getAttributeValue("vmid"));
            if (sanity.getAttributeValue("next") != null) {
                request.setNext(Integer.parseInt(sanity.getAttributeValue("next")));
            }
            request.setAction(sanity.getAttributeValue("action"));
            request.setState(sanity.getAttributeValue("state"));
        }
        logger.fine("heartbeat push request = " + request);
        
        return request;
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse 
     * response)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        // POST is handled exactly like GET, including the connector check.
        doGet(request, response);
    	
    }
}
