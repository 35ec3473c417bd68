/*
 * Base servlet with helpers for requests on the client-certificate connector. It logs request
 * attributes and client certificates, reads the subject DN of the client certificate, and compares
 * the local port with the mutual-authentication port. It also checks that a VM id names a known
 * domain. Subclasses call these helpers from their own handlers, and no request method is
 * overridden here.
 */
package com.jaltatia.vsp.webconsole.servlet;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class SecuredServlet extends HttpServlet {
    private static Logger logger = LoggerHelper.getLogger(SecuredServlet.class);

    /**
     * Mutual authentication is inferred from the port alone; a request on any other port fails
     * isRequestFromMutualAuthenticatedConnector.
     */
    private static final int MUTUAL_AUTHENTICATED_PORT = 9443;
    
    /**
     * Logs the names of the request attributes.
     */
    protected void printAttributes(HttpServletRequest request) {
        logger.fine("printAttributes()-> entered");
        Enumeration<?> attrs = request.getAttributeNames();
        while (attrs.hasMoreElements()) {
            String name = (String) attrs.nextElement();
            logger.fine("printAttributes()-> attribute name = " + name);
        }
    }
    
    /**
     * Logs the client certificates of the request.
     */
    protected void printCertificate(HttpServletRequest request) {
		  logger.fine("showCertificate() entered");
		  // The container exposes the client's certificate chain under this standard attribute,
		  // and the attribute is null when no certificate was presented.
		  X509Certificate[] rst = (X509Certificate[])request.getAttribute("javax.servlet.request.X509Certificate");
		  if(rst != null && rst.length>0){
		    for(int i=0;i<rst.length;i++)
		    	logger.fine("client cert " + i + ": " + rst[i]);
		  }
    }
    
    protected String getClientDNFromCertificate(HttpServletRequest request) {
    	// client certificate chain supplied by the servlet container
    	X509Certificate[] rst = (X509Certificate[])request.getAttribute("javax.servlet.request.X509Certificate");
    	String dn = null;
    	if (rst != null && rst.length > 0) {
    		// Index 0 of the chain is the client's own certificate, so its subject DN identifies
    		// the caller; null is returned when there is no chain or no subject.
    		X509Certificate clientCert = rst[0];
    		Principal client = clientCert.getSubjectDN();
    		if (client != null) {
    			dn = client.getName();
    		}
    	}
    	logger.fine("client cert subject's DN = " + dn);
    	return dn;
    }
    
    protected boolean hasClientCertificate(HttpServletRequest request) {
    	// True exactly when a non-null DN could be read.
    	return getClientDNFromCertificate(request) != null;
    }
    
    protected boolean isRequestFromMutualAuthenticatedConnector(HttpServletRequest request) {
    	return request.getLocalPort() == MUTUAL_AUTHENTICATED_PORT;
    }
    
    protected boolean isValidVmId(String vmId) {
    	// True when the domain dataset holds a domain under this id.
    	return DataManager.getInstance().getDomainDataset().getDomain(vmId) != null;
    }
}
