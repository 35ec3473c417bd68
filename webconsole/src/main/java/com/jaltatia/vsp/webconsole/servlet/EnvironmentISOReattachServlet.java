/*
 * Handles GET by passing the vmname parameter to the template environment interactor's
 * blockAttachEnvToGuest call. It answers 200 when that call returns and 500 on any exception.
 */
package com.jaltatia.vsp.webconsole.servlet;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet reattaches the Environment ISO to the guest named by the "vmname" parameter.
 */

public class EnvironmentISOReattachServlet  extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerHelper.getLogger(EnvironmentISOReattachServlet.class);
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
	    logger.info("doGet: " + request.toString());
		final PrintWriter out = response.getWriter();
	    response.setContentType("text/plain");
	    // A missing parameter gives null, which is passed to the interactor unchanged.
	    String guestDomainName = request.getParameter("vmname");
	    logger.info("vmname="+guestDomainName);
	    try {
			TemplateEnvInteractor tei = TemplateEnvInteractorFactory.createTemplateEnvInteractor();
			//
			// success calls setStatus(HTTP_OK) HTTP status code 200
			//
			tei.blockAttachEnvToGuest(guestDomainName);
			response.setStatus(HttpURLConnection.HTTP_OK);
		} catch (Exception ex) {
			logger.warn("Returning error: "+ex.getMessage());
			out.println(ex.getMessage());
			response.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error");
			return;
		}
	}
}
