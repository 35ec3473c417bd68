// Stand-in for Seam 2's MockFacesContext: a FacesContext that can be made current outside a JSF
// request. It keeps its messages and view root; it renders nothing.
package org.jboss.seam.mock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;

/**
 * A FacesContext for code run outside a JSF request: holds the external context and application it
 * is given, a view root in the default locale, and the messages added to it.
 */
public class MockFacesContext extends FacesContext {
    private ExternalContext externalContext;
    private Application application;
    private UIViewRoot viewRoot;
    /** messages by client id (null for messages of no component), in the order they came */
    private Map<String, List<FacesMessage>> messages = new LinkedHashMap<String, List<FacesMessage>>();
    private ResponseStream responseStream;
    private ResponseWriter responseWriter;
    private boolean renderResponse = false;
    private boolean responseComplete = false;

    public MockFacesContext() {
        this(null, null);
    }

    public MockFacesContext(ExternalContext externalContext, Application application) {
        this.externalContext = externalContext;
        this.application = application;
        viewRoot = new UIViewRoot() {
            private Locale locale = Locale.getDefault();

            // keeps the locale here: UIViewRoot would also hand it to an EL context, which this has not
            @Override
            public Locale getLocale() {
                return locale;
            }

            @Override
            public void setLocale(Locale locale) {
                this.locale = locale;
            }
        };
    }

    /**
     * Makes this the current FacesContext of the thread.
     *
     * @return this
     */
    public MockFacesContext setCurrent() {
        setCurrentInstance(this);
        return this;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public ExternalContext getExternalContext() {
        return externalContext;
    }

    @Override
    public UIViewRoot getViewRoot() {
        return viewRoot;
    }

    @Override
    public void setViewRoot(UIViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    @Override
    public void addMessage(String clientId, FacesMessage message) {
        List<FacesMessage> list = messages.get(clientId);
        if (list == null) {
            list = new ArrayList<FacesMessage>();
            messages.put(clientId, list);
        }
        list.add(message);
    }

    @Override
    public Iterator<FacesMessage> getMessages() {
        List<FacesMessage> all = new ArrayList<FacesMessage>();
        for (List<FacesMessage> list : messages.values()) {
            all.addAll(list);
        }
        return all.iterator();
    }

    @Override
    public Iterator<FacesMessage> getMessages(String clientId) {
        List<FacesMessage> list = messages.get(clientId);
        return list == null ? new ArrayList<FacesMessage>().iterator() : list.iterator();
    }

    @Override
    public Iterator<String> getClientIdsWithMessages() {
        Set<String> ids = new LinkedHashSet<String>(messages.keySet());
        return ids.iterator();
    }

    @Override
    public FacesMessage.Severity getMaximumSeverity() {
        FacesMessage.Severity max = null;
        for (List<FacesMessage> list : messages.values()) {
            for (FacesMessage message : list) {
                if (max == null || message.getSeverity().compareTo(max) > 0) {
                    max = message.getSeverity();
                }
            }
        }
        return max;
    }

    @Override
    public RenderKit getRenderKit() {
        return null;
    }

    @Override
    public boolean getRenderResponse() {
        return renderResponse;
    }

    @Override
    public void renderResponse() {
        renderResponse = true;
    }

    @Override
    public boolean getResponseComplete() {
        return responseComplete;
    }

    @Override
    public void responseComplete() {
        responseComplete = true;
    }

    @Override
    public ResponseStream getResponseStream() {
        return responseStream;
    }

    @Override
    public void setResponseStream(ResponseStream responseStream) {
        this.responseStream = responseStream;
    }

    @Override
    public ResponseWriter getResponseWriter() {
        return responseWriter;
    }

    @Override
    public void setResponseWriter(ResponseWriter responseWriter) {
        this.responseWriter = responseWriter;
    }

    /**
     * Ends this context: it is no longer the current one of the thread.
     */
    @Override
    public void release() {
        if (getCurrentInstance() == this) {
            setCurrentInstance(null);
        }
    }
}
