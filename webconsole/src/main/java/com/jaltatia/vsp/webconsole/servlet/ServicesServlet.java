/*
 * Serves two endpoints on the mutual-authenticated port, chosen by the end of the request URL.
 * "/vm/StateOfHealth" returns the StateOfHealth summary as XML. "/vm/FrontPanelDisplay" reads the
 * request body, parses it as a front panel update document and passes it to
 * FrontPanelUpdateController. doPost delegates to doGet, so both methods behave the same. Requests
 * on another port get 401, and any other URL gets 400. Front panel failures map to 400 for parse
 * or request errors and to 500 for processing or other errors.
 */
package com.jaltatia.vsp.webconsole.servlet;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.sp.interfaces.frontPanelUpdate.FrontPanelUpdateRequestDocument;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.services.ProcessException;
import com.jaltatia.vsp.webconsole.services.frontpanelupdate.FrontPanelUpdateController;
import com.jaltatia.vsp.webconsole.services.stateofhealth.StateOfHealth;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.XmlException;

/**
 * ServicesServlet, supports the state of health and front panel display requests. 
 * 
 * @see SecuredServlet
 */
public class ServicesServlet extends SecuredServlet {
	private static final long serialVersionUID = 2L;
	private static Logger logger = LoggerHelper.getLogger(ServicesServlet.class);
	private static final String URL_PATTERN_STATE_OF_HEALTH = "/vm/StateOfHealth";
	private static final String URL_PATTERN_FRONT_PANEL_DISPLAY = "/vm/FrontPanelDisplay";
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		logger.fine("doGet()-> entered");
		printCertificate(request);
		// check if the request is sent from mutual authenticated port
		if (!super.isRequestFromMutualAuthenticatedConnector(request)) {
			logger.warn("doGet()-> reject request arrived on non-mutual authenticated connector - port "
					+ request.getLocalPort());
			response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED,
					"Unauthorized");
			return;
		}
		String url = request.getRequestURL().toString ();
		if (!StringUtils.isBlank(url) && url.endsWith(URL_PATTERN_STATE_OF_HEALTH)){
			final String healthText = this.handleStateOfHealthRequest();
			response.setContentType("text/xml");
			// The summary is written with println, so the body ends with a line separator.
			final PrintWriter body = response.getWriter();	    				
			body.println(healthText);	
		}
		else if (!StringUtils.isBlank(url) && url.endsWith(URL_PATTERN_FRONT_PANEL_DISPLAY)){
			try{
				this.handleFrontPanelDisplayRequest(request,response);
			} catch (org.apache.xmlbeans.XmlException xmle){
				logger.error("Error occurred parsing the FrontPanelDisplay Request: "+ xmle.getMessage());
				response.sendError(HttpURLConnection.HTTP_BAD_REQUEST,xmle.getMessage());
				return ;
			} catch (com.jaltatia.vsp.webconsole.servlet.InvalidRequestException ire){
				logger.error("Error occurred while processing the FrontPanelDisplay Request: "+ ire.getMessage());
				response.sendError(HttpURLConnection.HTTP_BAD_REQUEST,ire.getMessage());
				return ;
			}catch (ProcessException pe) {
				logger.error("Error occurred while processing the FrontPanelDisplay Request: "+ pe.getMessage());
				response.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, pe.getMessage());
				return ;
			} 
			catch ( Exception e){
				logger.error("Error occurred while processing the FrontPanelDisplay Request: "+ e.getMessage());
				response.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
				return ;
			}
	    	}
		else{
			// unknown URL: 400 bad request
								    	
	    	String msg = "Error occurred while processing the FrontPanelDisplay Request: Unknown Url: [" + url +"]" ; 
	    	logger.error(msg);
	    	response.sendError(HttpURLConnection.HTTP_BAD_REQUEST, msg);
	    	return ;
		}
		
		// Reached only after a handled state-of-health or front panel request, because every error
		// path returns earlier.
		response.setStatus(HttpServletResponse.SC_OK);
	}
	
	private String handleStateOfHealthRequest(){
		logger.info("service State of Health request");
		final StateOfHealth soh = StateOfHealth.getInstance();
		return soh.getSOHSummary();
	}	
	
	private void handleFrontPanelDisplayRequest(HttpServletRequest request, HttpServletResponse response) throws XmlException, IOException, InvalidRequestException, ProcessException{
		logger.info("service Front Panel Display request");
		   FrontPanelUpdateRequestDocument fpUpdateRequest = null;
    	    	   String fpdRequestPayload = retrieveRequestPayload (request);
    	    	   // An empty body is rejected before parsing, and doGet maps that rejection to
    	    	   // 400.
    	    	   if ( (fpdRequestPayload == null) || (fpdRequestPayload.length() == 0) ) 
    	    		   throw new InvalidRequestException("Empty Request");	
			   // A body that is not a valid document raises XmlException, which doGet maps to 400.
			   fpUpdateRequest = FrontPanelUpdateRequestDocument.Factory.parse(fpdRequestPayload);
			   FrontPanelUpdateController.process(fpUpdateRequest);

		
	}

	private String retrieveRequestPayload(HttpServletRequest request) throws IOException{
	    	final BufferedInputStream  bis = new BufferedInputStream(request.getInputStream());
	    	StringBuffer xmlPayload = new StringBuffer();
	    	// The body is read in 1024-byte chunks until read returns -1, so a 2500-byte body
	    	// takes reads of 1024, 1024 and 452. Each chunk is decoded with the platform default
	    	// charset.
	    	byte[] data = new byte[1024];
	    	int len ;
	    	while( (len = bis.read(data)) != -1 ) {
	    		logger.fine("data = " + new String(data, 0, len));
	    		xmlPayload.append(new String(data, 0, len));		
	    	}
		return xmlPayload.toString()	;
	}
	
	/**
	 * POST requests take the same path as GET, including the port check.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
					throws IOException, ServletException {
	
		this.doGet(request, response);
	 }
}
