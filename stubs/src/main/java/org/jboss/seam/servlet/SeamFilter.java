// Stand-in for Seam 2's SeamFilter: around each request it makes the Seam contexts (event,
// temporary conversation, the session's) and a MockFacesContext over the request current for the
// thread, and ends them after; a session whose identity logged out during the request ends then.
package org.jboss.seam.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.mock.MockApplication;
import org.jboss.seam.mock.MockExternalContext;
import org.jboss.seam.mock.MockFacesContext;
import org.jboss.seam.security.Identity;

/**
 * Begins and ends the contexts of each request.
 */
public class SeamFilter implements Filter {
    private ServletContext servletContext;
    private MockApplication application = new MockApplication();

    public void init(FilterConfig config) throws ServletException {
        servletContext = config.getServletContext();
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession(false);
        Lifecycle.beginRequest(session == null ? null : SeamListener.getSessionContext(session));
        MockFacesContext facesContext = new MockFacesContext(
            new MockExternalContext(servletContext, request, (HttpServletResponse) res), application).setCurrent();
        try {
            chain.doFilter(req, res);
        } finally {
            facesContext.release();
            Lifecycle.endRequest();
            session = request.getSession(false);
            if (session != null && SeamListener.getSessionContext(session).get(Identity.SESSION_INVALID) != null) {
                session.invalidate();
            }
        }
    }

    public void destroy() {
    }
}
