// Stand-in for the console's XHTML pages and the JSF request lifecycle, which are not in the
// project: a request names a component, the properties to set and the action to invoke, as a
// page's form would, and the answer is plain text. Form parameters, taken in request order:
//   component=<name>             the component to work on (created and injected as Seam would)
//   set.<prop>[.<prop>...]=<v>   setters called first (the String converted to the setter's type;
//                                a nested path goes through the getters, [i] picks a row: a
//                                table's checkbox is set.rows[2].selected; a byte[] property gets
//                                the UTF-8 bytes of the value, a file's content sent as a plain
//                                multipart field: curl -F 'set.data=<file')
//   validate.<method>=<v>        a field's JSF validator (validator=): method(facesContext, field, v),
//                                v converted to the type of the property the method is named after
//                                (validateNrVcpus: nrVcpus; an empty field gives null)
//   table.<prop>=<expr>[<row>]   a data table bound to the property (binding=), showing the list
//                                of the expression, on the row whose link was clicked
//   upload=<listener method>     with a multipart file part "file": calls listener(new
//                                UploadEvent(fileUpload, new UploadItem(name, tempFile)))
//   action=<method>, arg=<v>...  then this method is invoked with the args (a #{expr} arg is
//                                resolved, else the String is converted to the parameter type);
//                                action=<prop>[.<prop>...].<method> calls it on a property's value
//   beforePhase=<name>.<method>  f:view's beforePhase listener: called with the PhaseEvent of
//                                APPLY_REQUEST_VALUES before the setters (POST only) and of
//                                RENDER_RESPONSE after the action; a listener's redirect is the answer
//   get=<expr>[,<expr>...]       expressions reported after the action: name, name.prop.prop,
//                                name[2] (list, array or DataModel row), node[key] (a tree's
//                                child node), braces optional
//   cid=<id>                     the long-running conversation to resume
// Methods, getters and setters of a component are called through its interceptors (injection,
// @Begin/@End, outjection), as a page's expressions would be.
// Answer lines "key: value": "outcome: <returned value or null>", "message: <SEVERITY> <summary>"
// per FacesMessage, "<expr>: <value>" per get, "cid: <id>"; an exception adds
// "exception: <class>: <message>" and the status 500.
package org.jboss.seam.servlet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.faces.component.html.HtmlDataTable;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.model.DataModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Conversation;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.TreeNode;
import org.richfaces.model.UploadItem;

/**
 * Plays a page: sets properties of a component, invokes its action and reports the result.
 */
public class PageServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION_PART = Pattern.compile("\\[([^\\]]*)\\]|[^.\\[]+");
    /** the namespace whose components a page names without it, as Seam's imports do */
    private static final String SECURITY_NAMESPACE = "org.jboss.seam.security.";
    /** the JSF lifecycle a PhaseEvent names as its source; the servlet plays its phases itself */
    private static final Lifecycle LIFECYCLE = new Lifecycle() {
        public void addPhaseListener(PhaseListener listener) {
        }

        public void execute(FacesContext context) {
        }

        public PhaseListener[] getPhaseListeners() {
            return new PhaseListener[0];
        }

        public void removePhaseListener(PhaseListener listener) {
        }

        public void render(FacesContext context) {
        }
    };

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.getSession(true);
        List<String[]> params = new ArrayList<String[]>();
        StringBuilder answer = new StringBuilder();
        int status = HttpServletResponse.SC_OK;
        String exception = null;
        try {
            UploadItem upload = readParameters(request, params);
            FacesContext.getCurrentInstance().getExternalContext().setRequest(new ParameterRequest(request, params));
            if (first(params, "cid") != null) {
                Contexts.resumeConversation(first(params, "cid"));
            }
            if ("POST".equalsIgnoreCase(request.getMethod())) {
                beforePhase(params, PhaseId.APPLY_REQUEST_VALUES);
            }
            Object outcome = play(params, upload);
            boolean committed = response.isCommitted();
            beforePhase(params, PhaseId.RENDER_RESPONSE);
            if (!committed && response.isCommitted()) {
                return;
            }
            answer.append("outcome: ").append(text(outcome)).append('\n');
        } catch (Exception e) {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            exception = e.getClass().getName() + ": " + e.getMessage();
            answer.setLength(0);
            answer.append("outcome: null\n");
        }
        Object facesMessages = Contexts.lookupInStatefulContexts("facesMessages");
        if (facesMessages instanceof FacesMessages) {
            for (FacesMessage message : ((FacesMessages) facesMessages).getCurrentMessages()) {
                answer.append(messageLine(message));
            }
            ((FacesMessages) facesMessages).clear();
        }
        for (Iterator<FacesMessage> it = FacesContext.getCurrentInstance().getMessages(); it.hasNext();) {
            answer.append(messageLine(it.next()));
        }
        for (String gets : values(params, "get")) {
            for (String expression : gets.split(",")) {
                String value;
                try {
                    value = text(resolve(expression));
                } catch (Exception e) {
                    value = "exception " + text(e);
                }
                answer.append(expression.trim()).append(": ").append(value).append('\n');
            }
        }
        if (exception != null) {
            answer.append("exception: ").append(exception.replace('\n', ' ')).append('\n');
        }
        String cid = Conversation.instance().getId();
        answer.append("cid: ").append(cid == null ? "" : cid).append('\n');
        response.setStatus(status);
        response.setContentType("text/plain; charset=UTF-8");
        response.getOutputStream().write(answer.toString().getBytes("UTF-8"));
    }

    /**
     * Sets the properties, calls the upload listener and the action of the named component.
     *
     * @return the action's outcome, or null
     */
    private Object play(List<String[]> params, UploadItem upload) throws Exception {
        String name = first(params, "component");
        if (name == null) {
            return null;
        }
        Component component = Component.forName(name);
        if (component == null) {
            component = Component.forName(SECURITY_NAMESPACE + name);
        }
        if (component == null) {
            throw new IllegalArgumentException("No component named " + name);
        }
        Object bean = Component.getInstance(component.getName(), true);
        for (String[] param : params) {
            if (param[0].startsWith("set.")) {
                List<String> path = new ArrayList<String>();
                Matcher matcher = EXPRESSION_PART.matcher(param[0].substring(4));
                while (matcher.find()) {
                    path.add(matcher.group());
                }
                Object target = bean;
                for (int i = 0; i < path.size() - 1; i++) {
                    target = step(target, path.get(i));
                }
                String property = path.get(path.size() - 1);
                Method setter = findMethod(target, "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1), 1);
                call(target, setter, Component.convert(param[1], setter.getParameterTypes()[0]));
            } else if (param[0].startsWith("validate.")) {
                UIInput input = new UIInput();
                input.setId(param[0].substring(9));
                input.setRendererType(null);
                // the value as JSF's converter gives it: of the type of the field's property
                Object value = param[1];
                for (Method getter : bean.getClass().getMethods()) {
                    if (getter.getName().equalsIgnoreCase("get" + param[0].substring(9).replaceFirst("^validate", ""))
                        && getter.getParameterTypes().length == 0 && getter.getReturnType() != String.class) {
                        value = param[1].trim().length() == 0 ? null : Component.convert(param[1], getter.getReturnType());
                    }
                }
                component.invoke(bean, findMethod(bean, param[0].substring(9), 3), FacesContext.getCurrentInstance(), input, value);
            } else if (param[0].startsWith("table.")) {
                int row = param[1].lastIndexOf('[');
                HtmlDataTable table = new HtmlDataTable();
                table.setValue(resolve(param[1].substring(0, row)));
                table.setRowIndex(Integer.parseInt(param[1].substring(row + 1, param[1].lastIndexOf(']')).trim()));
                String property = param[0].substring(6);
                call(bean, findMethod(bean, "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1), 1), table);
            }
        }
        String listener = first(params, "upload");
        if (listener != null) {
            UIInput fileUpload = new UIInput();
            fileUpload.setId("file");
            component.invoke(bean, findMethod(bean, listener, 1), new UploadEvent(fileUpload, upload));
        }
        String action = first(params, "action");
        if (action == null) {
            return null;
        }
        Object target = bean;
        int dot = action.lastIndexOf('.');
        for (String part : dot < 0 ? new String[0] : action.substring(0, dot).split("\\.")) {
            target = step(target, part);
        }
        action = action.substring(dot + 1);
        List<String> args = values(params, "arg");
        for (Method method : target.getClass().getMethods()) {
            Object[] values = method.getName().equals(action) ? arguments(method, args) : null;
            if (values != null) {
                return target == bean ? component.invoke(bean, method, values) : call(target, method, values);
            }
        }
        throw new IllegalArgumentException("No method " + action + " taking " + args + " on " + target.getClass().getName());
    }

    /**
     * Calls the beforePhase listener, if the request names one, for the phase.
     */
    private void beforePhase(List<String[]> params, PhaseId phase) throws Exception {
        String listener = first(params, "beforePhase");
        if (listener != null) {
            Object target = resolve(listener.substring(0, listener.lastIndexOf('.')));
            Method method = findMethod(target, listener.substring(listener.lastIndexOf('.') + 1), 1);
            call(target, method, new PhaseEvent(FacesContext.getCurrentInstance(), phase, LIFECYCLE));
        }
    }

    /**
     * @return the args as the method's parameters, or null if they do not fit them
     */
    private Object[] arguments(Method method, List<String> args) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        if (types.length != args.size()) {
            return null;
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < values.length; i++) {
            String arg = args.get(i);
            try {
                values[i] = arg.startsWith("#{") ? resolve(arg) : Component.convert(arg, types[i]);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (values[i] != null && !types[i].isPrimitive() && !types[i].isInstance(values[i])) {
                return null;
            }
        }
        return values;
    }

    private Method findMethod(Object bean, String name, int parameters) {
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameters) {
                return method;
            }
        }
        throw new IllegalArgumentException("No method " + name + " with " + parameters + " parameters on "
            + bean.getClass().getName());
    }

    /**
     * Resolves #{name}, #{name.prop.prop} or #{name[2]} (braces optional) against the contexts; the
     * name is the longest dotted prefix that is a context variable or component.
     *
     * @return the value, or null
     */
    private Object resolve(String expression) throws Exception {
        String expr = expression.trim();
        if (expr.startsWith("#{") && expr.endsWith("}")) {
            expr = expr.substring(2, expr.length() - 1);
        }
        List<String> parts = new ArrayList<String>();
        Matcher matcher = EXPRESSION_PART.matcher(expr);
        while (matcher.find()) {
            parts.add(matcher.group());
        }
        int names = 0;
        while (names < parts.size() && !parts.get(names).startsWith("[")) {
            names++;
        }
        for (int used = names; used > 0; used--) {
            String name = join(parts.subList(0, used));
            Object value = Component.getInstance(name, true);
            if (value == null) {
                value = Component.getInstance(SECURITY_NAMESPACE + name, true);
            }
            if (value != null) {
                for (String part : parts.subList(used, parts.size())) {
                    value = value == null ? null : step(value, part);
                }
                return value;
            }
        }
        return null;
    }

    private Object step(Object value, String part) throws Exception {
        if (part.startsWith("[")) {
            String key = part.substring(1, part.length() - 1).trim();
            if (value instanceof TreeNode) {
                return ((TreeNode<?>) value).getChild(key);
            }
            if (value instanceof Map) {
                return ((Map<?, ?>) value).get(key);
            }
            int index = Integer.parseInt(key);
            if (value instanceof DataModel) {
                ((DataModel) value).setRowIndex(index);
                return ((DataModel) value).getRowData();
            } else if (value instanceof List) {
                return ((List<?>) value).get(index);
            }
            return Array.get(value, index);
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get(part);
        }
        String property = Character.toUpperCase(part.charAt(0)) + part.substring(1);
        for (Method method : value.getClass().getMethods()) {
            if ((method.getName().equals("get" + property) || method.getName().equals("is" + property))
                && method.getParameterTypes().length == 0) {
                return call(value, method);
            }
        }
        throw new IllegalArgumentException("No property " + part + " on " + value.getClass().getName());
    }

    /**
     * Calls the method as a page's expression does: on a component instance through the
     * component's interceptors.
     */
    private static Object call(Object target, Method method, Object... args) throws Exception {
        Component component = Component.forInstance(target);
        if (component != null) {
            return component.invoke(target, method, args);
        }
        method = exported(method);
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * @return the method as a public type of an exported package declares it (a JDK class's
     *         internal implementation, e.g. an X509Certificate's, can't be called by reflection)
     */
    private static Method exported(Method method) {
        Class<?> type = method.getDeclaringClass();
        if (type.getModule().isExported(type.getPackageName())) {
            return method;
        }
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            types.add(c);
            types.addAll(Arrays.asList(c.getInterfaces()));
        }
        for (Class<?> c : types) {
            if (Modifier.isPublic(c.getModifiers()) && c.getModule().isExported(c.getPackageName())) {
                try {
                    return c.getMethod(method.getName(), method.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    // not declared there
                }
            }
        }
        return method;
    }

    private static String text(Object value) {
        if (value instanceof DataModel) {
            value = ((DataModel) value).getWrappedData();
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            value = items;
        }
        return String.valueOf(value).replace("\r", "").replace("\n", "\\n");
    }

    private static String messageLine(FacesMessage message) {
        String severity = String.valueOf(message.getSeverity()).split(" ")[0];
        return "message: " + severity + " " + text(message.getSummary()) + "\n";
    }

    private static String join(List<String> names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            joined.append(joined.length() == 0 ? "" : ".").append(name);
        }
        return joined.toString();
    }

    private static String first(List<String[]> params, String name) {
        List<String> values = values(params, name);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> values(List<String[]> params, String name) {
        List<String> values = new ArrayList<String>();
        for (String[] param : params) {
            if (param[0].equals(name)) {
                values.add(param[1]);
            }
        }
        return values;
    }

    /**
     * Reads the query string and the form body (urlencoded or multipart) in request order.
     *
     * @return the uploaded file part "file", or null
     */
    private UploadItem readParameters(HttpServletRequest request, List<String[]> params) throws IOException {
        if (request.getQueryString() != null) {
            parse(request.getQueryString(), params);
        }
        String contentType = request.getContentType() == null ? "" : request.getContentType();
        if (contentType.startsWith("multipart/form-data")) {
            return readMultipart(contentType, new BufferedInputStream(request.getInputStream()), params);
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            readPart(request.getInputStream(), null, body);
            parse(body.toString("UTF-8"), params);
        }
        return null;
    }

    /**
     * Reads the parts of a multipart form: fields into params, the file part into a temporary file.
     */
    private UploadItem readMultipart(String contentType, InputStream in, List<String[]> params) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            throw new IOException("No boundary in " + contentType);
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes("ISO-8859-1");
        UploadItem upload = null;
        boolean more = readLine(in).equals("--" + boundary.group(1));
        while (more) {
            String name = null;
            String fileName = null;
            for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
                Matcher disposition = Pattern.compile("\\b(name|filename)=\"([^\"]*)\"").matcher(header);
                while (header.toLowerCase().startsWith("content-disposition:") && disposition.find()) {
                    if (disposition.group(1).equals("name")) {
                        name = disposition.group(2);
                    } else {
                        fileName = disposition.group(2).replace('\\', '/');
                    }
                }
            }
            if (fileName == null) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                readPart(in, delimiter, value);
                params.add(new String[] { name, value.toString("UTF-8") });
            } else {
                File file = File.createTempFile("upload", ".tmp");
                file.deleteOnExit();
                OutputStream out = new FileOutputStream(file);
                try {
                    readPart(in, delimiter, out);
                } finally {
                    out.close();
                }
                upload = new UploadItem(fileName.substring(fileName.lastIndexOf('/') + 1), file);
            }
            more = in.read() == '\r' && in.read() == '\n';
        }
        return upload;
    }

    /**
     * Copies the stream to out up to the delimiter (consumed, not copied), or to its end if the
     * delimiter is null or missing.
     */
    private static void readPart(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        int matched = 0;
        for (int b = in.read(); b >= 0; b = in.read()) {
            if (delimiter != null && b == (delimiter[matched] & 0xff)) {
                if (++matched == delimiter.length) {
                    return;
                }
            } else {
                // the delimiter's first byte (CR) occurs nowhere else in it, so no match restarts inside it
                out.write(delimiter == null ? new byte[0] : delimiter, 0, matched);
                matched = 0;
                if (delimiter != null && b == (delimiter[0] & 0xff)) {
                    matched = 1;
                } else {
                    out.write(b);
                }
            }
        }
        out.write(delimiter == null ? new byte[0] : delimiter, 0, matched);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private static void parse(String form, List<String[]> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.add(new String[] { URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8") });
            }
        }
    }

    /**
     * The request with the parameters the servlet read, for the components that read them through
     * the FacesContext.
     */
    private static class ParameterRequest extends HttpServletRequestWrapper {
        private Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

        ParameterRequest(HttpServletRequest request, List<String[]> params) {
            super(request);
            for (String[] param : params) {
                parameters.put(param[0], values(params, param[0]).toArray(new String[0]));
            }
        }

        @Override
        public String getParameter(String name) {
            String[] values = parameters.get(name);
            return values == null ? null : values[0];
        }

        @Override
        public String[] getParameterValues(String name) {
            return parameters.get(name);
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            return Collections.unmodifiableMap(parameters);
        }

        @Override
        public java.util.Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters.keySet());
        }
    }
}
