/*
 * Handles a front panel update over GET, only for requests that arrive on the mutual-authenticated
 * port. After logging the client certificates it parses a front panel update document and
 * validates it against its schema. It then checks that the document's VM id names a known domain
 * and hands the document to FrontPanelUpdateController. Parse errors, schema errors and unknown
 * VMs each end with a 400 response before the controller is reached.
 */
package com.jaltatia.vsp.webconsole.servlet;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.sp.interfaces.frontPanelUpdate.FrontPanelUpdateRequestDocument;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.services.ProcessException;
import com.jaltatia.vsp.webconsole.services.frontpanelupdate.FrontPanelUpdateController;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * FrontPanelServlet, supports services the front panel update request. 
 * 
 * @see SecuredServlet
 */
public class FrontPanelServlet extends SecuredServlet {
	private static final long serialVersionUID = 2L;
	private static Logger logger = LoggerHelper.getLogger(FrontPanelServlet.class);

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
		FrontPanelUpdateRequestDocument fpUpdateRequest = null;
		// TODO just generates a dummy payload for testing
		try {
		    fpUpdateRequest = FrontPanelUpdateRequestDocument.Factory.parse("<PanelUpdateRequest><VMID>CM</VMID></PanelUpdateRequest>");
		} catch (XmlException e) {
			e.printStackTrace();
			response.sendError(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage());
			return;
		}
		// The error listener set in XmlOptions collects each validation error into this list while
		// validate runs.
		ArrayList<XmlError> validationErrors = new ArrayList<XmlError>();
		XmlOptions voptions = new XmlOptions();
		voptions.setErrorListener(validationErrors);
		boolean valid = fpUpdateRequest.validate(voptions);
		StringBuffer validationErrorsStr = new StringBuffer("");
		if(!valid)
	    {
	       // Errors are joined with no separator, so two errors "A" and "B" become the message
	       // "AB".
	       for (Iterator<?> itr = validationErrors.iterator(); itr.hasNext(); )
	       {
	          validationErrorsStr.append(itr.next().toString());
	       }
	       response.sendError(HttpURLConnection.HTTP_BAD_REQUEST, validationErrorsStr.toString());
	       return;
	    }
		// Every known domain is scanned, and the request passes on the first match.
		DomainDataset dataset =  DataManager.getInstance().getDomainDataset();
		Iterator<DomainBean> domainIterator = dataset.getDomains().values().iterator();
		boolean validVM = false;
		String vmName = fpUpdateRequest.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getVMID();
		while(domainIterator.hasNext()) {
			DomainBean domain = domainIterator.next();
			// String.matches treats vmName as a regular expression that must match the whole
			// domain name, so "CM" matches only a domain named exactly "CM", while "C.*" would
			// also match "CMX".
			if (domain.getName().matches(vmName)) {
				validVM = true;
				break;
			}
		}
		if(!validVM) {
			response.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "Could not find VM: " + vmName);
			return;
		}
		// The controller's InvalidRequestException and ProcessException are printed, and control
		// then continues to the OK status below.
		try {
			FrontPanelUpdateController.process(fpUpdateRequest);
		} catch (InvalidRequestException e) {
			e.printStackTrace();
		} catch (ProcessException e) {
			e.printStackTrace();
		}
		response.setStatus(HttpServletResponse.SC_OK);
	}
}
