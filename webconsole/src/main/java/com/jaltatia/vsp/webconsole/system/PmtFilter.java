/*
 * Lets a request continue only when Seam's session context holds a PamIdentity that reports logged
 * in. getIdentity returns null on a missing context, a missing entry or any exception, and each of
 * those leads to a redirect instead of calling the chain. init and destroy keep no state.
 */
package com.jaltatia.vsp.webconsole.system;

import com.jaltatia.vsp.security.identity.PamIdentity;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;

/** This filter verifies the login status of the Seam identity
 *  stored in the session for each request, and redirects to the
 *  VA list page when the user is not logged in.
 */
public class PmtFilter implements Filter {

    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        
        PamIdentity id = getIdentity();
        // A null identity counts the same as a logged-out one.
        if (id!=null && id.isLoggedIn()) {
            chain.doFilter(req, res);
        } else {
            // The redirect target is built from the request's context path, so it stays correct
            // under any deployment path.
            response.sendRedirect(request.getContextPath()+"/vmmanager/va-list.action");
        }
    }

    public void destroy() {

    }

    public void init(FilterConfig arg0) throws ServletException {

    }

    private PamIdentity getIdentity() {
        PamIdentity identity = null;
        try {
            Context context = Contexts.getSessionContext();
            if (context != null) {
                // Reads the identity under Seam's standard identity key; the cast assumes the
                // stored object is a PamIdentity, and a failed cast is swallowed by the catch
                // below, yielding null.
                identity = (PamIdentity) context.get ("org.jboss.seam.security.identity");
            }
        } catch (Exception e) {
            ;
        }
        return identity;
    }
    
}
