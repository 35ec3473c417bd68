// Stand-in for Seam 2's MockExternalContext: the ExternalContext of the MockFacesContext, over the
// servlet request, response and context of the request being served. The request can be replaced
// (the page servlet hands on its request with the parameters it read).
package org.jboss.seam.mock;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request, response, session and resources of the current servlet request. The attribute maps
 * (application, session, request) are not supported.
 */
public class MockExternalContext extends ExternalContext {
    private ServletContext servletContext;
    private HttpServletRequest request;
    private HttpServletResponse response;

    public MockExternalContext(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
        this.servletContext = servletContext;
        this.request = request;
        this.response = response;
    }

    @Override
    public Object getContext() {
        return servletContext;
    }

    @Override
    public Object getRequest() {
        return request;
    }

    @Override
    public void setRequest(Object request) {
        this.request = (HttpServletRequest) request;
    }

    @Override
    public Object getResponse() {
        return response;
    }

    @Override
    public void setResponse(Object response) {
        this.response = (HttpServletResponse) response;
    }

    @Override
    public Object getSession(boolean create) {
        return request.getSession(create);
    }

    @Override
    public String getRequestContextPath() {
        return request.getContextPath();
    }

    @Override
    public String getRequestPathInfo() {
        return request.getPathInfo();
    }

    @Override
    public String getRequestServletPath() {
        return request.getServletPath();
    }

    @Override
    public Locale getRequestLocale() {
        return request.getLocale();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<Locale> getRequestLocales() {
        return Collections.list((Enumeration<Locale>) request.getLocales()).iterator();
    }

    /**
     * @return the first value of each request parameter
     */
    @Override
    public Map<String, String> getRequestParameterMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : getRequestParameterValuesMap().entrySet()) {
            map.put(entry.getKey(), entry.getValue()[0]);
        }
        return Collections.unmodifiableMap(map);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String[]> getRequestParameterValuesMap() {
        return Collections.unmodifiableMap((Map<String, String[]>) request.getParameterMap());
    }

    @Override
    public Iterator<String> getRequestParameterNames() {
        return getRequestParameterValuesMap().keySet().iterator();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> getRequestHeaderMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (String name : Collections.list((Enumeration<String>) request.getHeaderNames())) {
            map.put(name, request.getHeader(name));
        }
        return Collections.unmodifiableMap(map);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String[]> getRequestHeaderValuesMap() {
        Map<String, String[]> map = new HashMap<String, String[]>();
        for (String name : Collections.list((Enumeration<String>) request.getHeaderNames())) {
            map.put(name, Collections.list((Enumeration<String>) request.getHeaders(name)).toArray(new String[0]));
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public Map<String, Object> getRequestCookieMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                map.put(cookie.getName(), cookie);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public String getAuthType() {
        return request.getAuthType();
    }

    @Override
    public String getRemoteUser() {
        return request.getRemoteUser();
    }

    @Override
    public Principal getUserPrincipal() {
        return request.getUserPrincipal();
    }

    @Override
    public boolean isUserInRole(String role) {
        return request.isUserInRole(role);
    }

    @Override
    public String getInitParameter(String name) {
        return servletContext.getInitParameter(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> getInitParameterMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (String name : Collections.list((Enumeration<String>) servletContext.getInitParameterNames())) {
            map.put(name, servletContext.getInitParameter(name));
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public URL getResource(String path) throws MalformedURLException {
        return servletContext.getResource(path);
    }

    @Override
    public InputStream getResourceAsStream(String path) {
        return servletContext.getResourceAsStream(path);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getResourcePaths(String path) {
        return servletContext.getResourcePaths(path);
    }

    @Override
    public void dispatch(String path) throws IOException {
        try {
            request.getRequestDispatcher(path).forward(request, response);
        } catch (javax.servlet.ServletException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void redirect(String url) throws IOException {
        response.sendRedirect(url);
    }

    @Override
    public String encodeActionURL(String url) {
        return response.encodeURL(url);
    }

    @Override
    public String encodeResourceURL(String url) {
        return response.encodeURL(url);
    }

    @Override
    public String encodeNamespace(String name) {
        return name;
    }

    @Override
    public void log(String message) {
        servletContext.log(message);
    }

    @Override
    public void log(String message, Throwable t) {
        servletContext.log(message, t);
    }

    /**
     * The JSF ExternalContext contract requires the application, session and request maps to be
     * mutable maps backed by the servlet context, session and request attributes. Seam's
     * MockExternalContext provides such maps. This stub throws UnsupportedOperationException for
     * all three, so callers must read and write attributes on the servlet objects themselves.
     */
    @Override
    public Map<String, Object> getApplicationMap() {
        throw new UnsupportedOperationException("the application map is not supported");
    }

    @Override
    public Map<String, Object> getSessionMap() {
        throw new UnsupportedOperationException("the session map is not supported");
    }

    @Override
    public Map<String, Object> getRequestMap() {
        throw new UnsupportedOperationException("the request map is not supported");
    }
}
