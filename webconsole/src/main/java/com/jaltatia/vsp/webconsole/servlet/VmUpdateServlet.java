/*
 * Accepts VM property-update XML over a mutually authenticated connector and parses it into an
 * UpdateRequest. The request is rejected unless it parsed, has a valid vmid and carries at least
 * one attribute. It then runs UpdateRequestValidator and writes the attributes into the currently
 * installed template through TemplateBean.updateVmProperties. Two try blocks keep parsing
 * failures, answered with 400 "Invalid xml message", apart from validation and update failures. In
 * the second block, InvalidRequestException gives 400 with its message and anything else gives
 * 500. POST takes the same path as GET.
 */
package com.jaltatia.vsp.webconsole.servlet;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.services.vmupdate.UpdateRequest;
import com.jaltatia.vsp.webconsole.services.vmupdate.UpdateRequestValidator;
import com.jaltatia.vsp.webconsole.template.TemplateBean;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VmUpdateServlet extends SecuredServlet {
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerHelper.getLogger(VmUpdateServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        logger.fine("doGet()-> entered");
        printCertificate(request);
        // Requests on other connectors are refused with 401 before the body is read.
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

        BufferedInputStream in = new BufferedInputStream(request.getInputStream());
        StringBuffer xml = new StringBuffer();
        byte[] data = new byte[1024];
        int len;

        // Collects the full body before parsing; each chunk is decoded separately with the
        // platform default charset.
        while ((len = in.read(data)) != -1) {
            logger.fine("data = " + new String(data, 0, len));
            xml.append(new String(data, 0, len));
        }

        logger.info("sender ip: " + request.getRemoteAddr());
        logger.info("xml = " + xml);

        // Declared outside the first try so the second block can use it; that block is reached
        // only after all three checks passed, so it is non-null there with at least one attribute.
        UpdateRequest updateRequest = null;
        try {
            updateRequest = UpdateRequest.createUpdateRequest(xml.toString());
            if (updateRequest == null) {
                logger.error("request is invalid, xml = " + xml);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request");
                return;
            } else if (!isValidVmId(updateRequest.getVmid())) {
                logger.error("Invalid vmid " + updateRequest.getVmid() + " in request");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid vmid " + updateRequest.getVmid());
                return;
            } else if (updateRequest.getAttributes().size() == 0) {
                logger.error("the request doesn't have any attribute");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No property found in the reqeuest");
                return;
            }

            logger.info("# of attributes = " + updateRequest.getAttributes().size());
            logger.info("vmid = " + updateRequest.getVmid());
            logger.info("attributes = " + updateRequest.getAttributes());
        } catch (Exception e) {
            logger.error(e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid xml message");
            return;
        }
        try {
            UpdateRequestValidator validator = new UpdateRequestValidator(updateRequest);
            validator.validate();
            // The template is parsed anew on every request, and the update goes to the template
            // installed at that moment.
            TemplateBean templateBean = new CurrentlyInstalledTemplateBean().getParsedTemplate();

            templateBean.updateVmProperties(updateRequest.getVmid(), updateRequest.getAttributes());

            out.println("ok");
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (InvalidRequestException e) {
            logger.error(e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (Throwable t) {
            logger.error(t);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error, check server log file");
        }
    }
    
    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doGet(request, response);
    }
}
