package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * A servlet to deal with the status message saying that the target webapp is in a ready state.
 */
public class WebappCompletedServlet extends HttpServlet {
    private static final long serialVersionUID = 2564937297916926161L;

    private transient Logger logger = LoggerHelper.getLogger(WebappCompletedServlet.class);

    /* notify the waiting thread that the webapp is complete */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        logger.info("received webapp complete message from " + request.getRemoteAddr());
        // Only the exact IPv4 loopback string is accepted. Requests from any other address,
        // including an IPv6 loopback form, are only logged. Threads in waitForComplete stay
        // blocked until a qualifying call arrives.
        if ("127.0.0.1".equals(request.getRemoteAddr())) {
            WebappNotifier.getInstance().completed();
        } else {
            logger.info("ignoring webapp complete message since it did not originate from localhost");
        }
    }
}
