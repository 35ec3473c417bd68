// Stand-in for Seam 2's Component: the component container. A component is a class with @Name,
// created on first use in the context of its @Scope. A call through invoke() injects its @In
// fields first and outjects its @Out and @DataModel fields after; @Create, @Destroy, @Factory,
// @Observer, @Begin/@End, @Synchronized, @Install, @Startup and @BypassInterceptors are honoured.
package org.jboss.seam;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.model.ArrayDataModel;
import javax.faces.model.ListDataModel;

import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Conversation;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.security.Identity;

/**
 * One component (name, class, scope) and the container's registry of all of them.
 */
public class Component {
    /** precedence of the built-in components, below the default of @Install */
    public static final int BUILT_IN = 0;
    /** the context variable that keeps the instance Seam created of a component, by prefix */
    private static final String CREATED = "org.jboss.seam.created.";

    private static Map<String, Component> components = new HashMap<String, Component>();
    /** the component whose @Factory method fills a variable, by variable name */
    private static Map<String, Component> factories = new HashMap<String, Component>();
    /** the components with @Observer methods, by event name */
    private static Map<String, List<Component>> observers = new HashMap<String, List<Component>>();
    /** the factory variables being filled on this thread, so a factory is not entered twice */
    private static final ThreadLocal<Set<String>> factoriesRunning = new ThreadLocal<Set<String>>() {
        protected Set<String> initialValue() {
            return new HashSet<String>();
        }
    };

    private String name;
    private Class<?> beanClass;
    private ScopeType scope;
    private int precedence;
    private boolean autoCreate;
    private Map<String, String> initialValues = new LinkedHashMap<String, String>();

    private Component(String name, Class<?> beanClass, ScopeType scope, int precedence, boolean autoCreate) {
        this.name = name;
        this.beanClass = beanClass;
        this.scope = scope;
        this.precedence = precedence;
        this.autoCreate = autoCreate;
    }

    /**
     * Installs the built-in components and the given classes with @Name; of two components with one
     * name the higher @Install precedence wins.
     */
    public static synchronized void install(Collection<Class<?>> classes) {
        components = new HashMap<String, Component>();
        add(new Component("facesMessages", FacesMessages.class, ScopeType.CONVERSATION, BUILT_IN, true));
        add(new Component(Identity.COMPONENT_NAME, Identity.class, ScopeType.SESSION, BUILT_IN, false));
        for (Class<?> beanClass : classes) {
            Install install = beanClass.getAnnotation(Install.class);
            add(new Component(beanClass.getAnnotation(Name.class).value(), beanClass, defaultScope(beanClass),
                install == null ? 20 : install.precedence(), false));
        }
        factories = new HashMap<String, Component>();
        observers = new HashMap<String, List<Component>>();
        for (Component component : components.values()) {
            for (Method method : component.methods()) {
                if (method.isAnnotationPresent(Factory.class)) {
                    factories.put(method.getAnnotation(Factory.class).value(), component);
                }
                if (method.isAnnotationPresent(Observer.class)) {
                    for (String event : method.getAnnotation(Observer.class).value()) {
                        if (!observers.containsKey(event)) {
                            observers.put(event, new ArrayList<Component>());
                        }
                        observers.get(event).add(component);
                    }
                }
            }
        }
    }

    private static void add(Component component) {
        Component installed = components.get(component.name);
        if (installed == null || installed.precedence < component.precedence) {
            components.put(component.name, component);
        }
    }

    /**
     * A component without @Scope lives in the event context, an entity in the conversation.
     */
    private static ScopeType defaultScope(Class<?> beanClass) {
        if (beanClass.isAnnotationPresent(Scope.class)) {
            return beanClass.getAnnotation(Scope.class).value();
        }
        for (Annotation annotation : beanClass.getAnnotations()) {
            if (annotation.annotationType().getName().equals("javax.persistence.Entity")) {
                return ScopeType.CONVERSATION;
            }
        }
        return ScopeType.EVENT;
    }

    /**
     * @return the component of the name, or null
     */
    public static Component forName(String name) {
        return components.get(name);
    }

    /**
     * @return the components with @Startup in the scope
     */
    public static List<Component> getStartupComponents(ScopeType scope) {
        List<Component> startup = new ArrayList<Component>();
        for (Component component : components.values()) {
            if (component.scope == scope && component.beanClass.isAnnotationPresent(Startup.class)) {
                startup.add(component);
            }
        }
        return startup;
    }

    /**
     * @return the component the object is an instance of, or null; an object of a component's class
     *         that Seam did not create (made with new, then outjected) is a plain object
     */
    public static Component forInstance(Object bean) {
        Name name = bean == null ? null : bean.getClass().getAnnotation(Name.class);
        Component component = name == null ? null : forName(name.value());
        if (component == null || component.beanClass != bean.getClass()) {
            return null;
        }
        return Contexts.lookupInStatefulContexts(CREATED + component.name) == bean ? component : null;
    }

    /**
     * Finds the value of a context variable: in the contexts, else from its @Factory method, else
     * as a new instance of the component of that name if create is set (or the component is
     * created automatically, as facesMessages is).
     *
     * @return the value, or null
     */
    public static Object getInstance(String name, boolean create) {
        Object value = Contexts.lookupInStatefulContexts(name);
        Component factory = factories.get(name);
        if (value == null && factory != null && factoriesRunning.get().add(name)) {
            try {
                value = factory.callFactory(name);
            } finally {
                factoriesRunning.get().remove(name);
            }
        }
        Component component = forName(name);
        if (value == null && component != null && (create || component.autoCreate)) {
            value = component.newInstance();
        }
        return value;
    }

    private Object callFactory(String variable) {
        Object bean = getInstance(name, true);
        for (Method method : methods()) {
            Factory factory = method.getAnnotation(Factory.class);
            if (factory != null && factory.value().equals(variable)) {
                Object result = invokeAndWrap(bean, method);
                if (result != null) {
                    Contexts.getContext(scope).set(variable, result);
                }
            }
        }
        return Contexts.lookupInStatefulContexts(variable);
    }

    /**
     * Creates the component in its context: sets its configured properties, injects it and calls
     * its @Create method.
     *
     * @return the new instance
     */
    public Object newInstance() {
        Context context = Contexts.getContext(scope);
        if (context == null) {
            throw new IllegalStateException("No " + scope + " context is active for component " + name);
        }
        Object bean;
        try {
            Constructor<?> constructor = beanClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not create component " + name, e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("Could not create component " + name, e);
        }
        for (Map.Entry<String, String> entry : initialValues.entrySet()) {
            setProperty(bean, entry.getKey(), entry.getValue());
        }
        context.set(name, bean);
        context.set(CREATED + name, bean);
        if (isInterceptionEnabled()) {
            inject(bean);
        }
        callLifecycleMethods(bean, Create.class);
        return bean;
    }

    /**
     * Calls the method on the component instance: unless interception is bypassed, the @In fields
     * are injected before, a conversation is begun or ended as the method's @Begin/@End say, and
     * the @Out and @DataModel fields are outjected after.
     *
     * @return what the method returned
     * @throws Exception what the method threw
     */
    public Object invoke(Object bean, Method method, Object... args) throws Exception {
        if (!isInterceptionEnabled() || method.isAnnotationPresent(BypassInterceptors.class)) {
            return call(bean, method, args);
        }
        if (beanClass.isAnnotationPresent(Synchronized.class)) {
            synchronized (bean) {
                return intercept(bean, method, args);
            }
        }
        return intercept(bean, method, args);
    }

    private Object intercept(Object bean, Method method, Object[] args) throws Exception {
        Conversation conversation = Conversation.instance();
        Begin begin = method.getAnnotation(Begin.class);
        if (begin != null && !begin.join() && !begin.nested() && conversation.isLongRunning()) {
            throw new IllegalStateException("begin method invoked from a long-running conversation, try using @Begin(join=true) on method: "
                + method.getName());
        }
        inject(bean);
        Object result = call(bean, method, args);
        boolean succeeded = method.getReturnType() == void.class || result != null;
        if (begin != null && succeeded && (begin.nested() || !conversation.isLongRunning())) {
            Contexts.beginConversation(begin.nested());
        }
        outject(bean);
        if (method.isAnnotationPresent(End.class) && succeeded) {
            conversation.end();
        }
        return result;
    }

    private Object invokeAndWrap(Object bean, Method method, Object... args) {
        try {
            return invoke(bean, method, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(name + "." + method.getName() + " failed: " + e, e);
        }
    }

    private static Object call(Object bean, Method method, Object[] args) throws Exception {
        method.setAccessible(true);
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /**
     * Sets each @In field to the value of its context variable.
     */
    public void inject(Object bean) {
        for (Field field : fields()) {
            In in = field.getAnnotation(In.class);
            if (in != null) {
                String variable = in.value().length() == 0 ? field.getName() : in.value();
                Object value = getInstance(variable, in.create());
                if (value == null && in.required()) {
                    throw new IllegalStateException("@In attribute requires non-null value: " + name + "." + field.getName());
                }
                setField(bean, field, value);
            }
        }
    }

    /**
     * Puts each @Out field into its context (an instance of a component into that component's, else
     * this component's), and each @DataModel field as a data model into this component's.
     */
    public void outject(Object bean) {
        for (Field field : fields()) {
            Out out = field.getAnnotation(Out.class);
            DataModel dataModel = field.getAnnotation(DataModel.class);
            if (out != null) {
                Object value = getField(bean, field);
                if (value == null && out.required()) {
                    throw new IllegalStateException("@Out attribute requires non-null value: " + name + "." + field.getName());
                }
                ScopeType target = out.scope();
                if (target == ScopeType.UNSPECIFIED) {
                    target = forInstance(value) != null ? forInstance(value).scope : scope;
                }
                setVariable(target, out.value().length() == 0 ? field.getName() : out.value(), value);
            } else if (dataModel != null) {
                Object value = getField(bean, field);
                if (value instanceof List) {
                    value = new ListDataModel((List<?>) value);
                } else if (value instanceof Collection) {
                    value = new ListDataModel(new ArrayList<Object>((Collection<?>) value));
                } else if (value instanceof Object[]) {
                    value = new ArrayDataModel((Object[]) value);
                }
                setVariable(scope, dataModel.value().length() == 0 ? field.getName() : dataModel.value(), value);
            }
        }
    }

    private static void setVariable(ScopeType scope, String variable, Object value) {
        Context context = Contexts.getContext(scope);
        if (context == null) {
            return;
        }
        if (value == null) {
            context.remove(variable);
        } else {
            context.set(variable, value);
        }
    }

    /**
     * Calls the @Destroy method of every component instance in the context.
     */
    public static void destroyContext(Context context) {
        for (String variable : context.getNames()) {
            Component component = forName(variable);
            Object value = context.get(variable);
            if (component != null && component.beanClass.isInstance(value)) {
                try {
                    component.callLifecycleMethods(value, Destroy.class);
                } catch (RuntimeException e) {
                    System.err.println("@Destroy of component " + variable + " failed: " + e);
                }
            }
        }
    }

    /**
     * Delivers the event to the @Observer methods, creating their components as needed.
     */
    public static void raiseEvent(String type, Object... parameters) {
        List<Component> observing = observers.get(type);
        if (observing == null) {
            return;
        }
        for (Component component : observing) {
            Object bean = getInstance(component.name, true);
            for (Method method : component.methods()) {
                Observer observer = method.getAnnotation(Observer.class);
                if (observer != null && Arrays.asList(observer.value()).contains(type)) {
                    component.invokeAndWrap(bean, method, method.getParameterTypes().length == 0 ? new Object[0] : parameters);
                }
            }
        }
    }

    private void callLifecycleMethods(Object bean, Class<? extends Annotation> annotation) {
        for (Method method : methods()) {
            if (method.isAnnotationPresent(annotation)) {
                invokeAndWrap(bean, method);
            }
        }
    }

    /**
     * Sets a property of the bean through its one-argument setter, the value converted to the
     * setter's parameter type.
     */
    private static void setProperty(Object bean, String property, String value) {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                try {
                    call(bean, method, new Object[] { convert(value, method.getParameterTypes()[0]) });
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(setter + " failed: " + e, e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("No property " + property + " on " + bean.getClass().getName());
    }

    /**
     * Converts a String to int, long, boolean, double, an enum or String (or their wrappers), to
     * its UTF-8 bytes for a byte[] (a file field's content, as a page's file upload sets it), or to
     * a Date from "yyyy-MM-dd HH:mm:ss" in the default time zone (a calendar field's value).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value.trim());
        } else if (type == byte[].class) {
            return value.getBytes(StandardCharsets.UTF_8);
        } else if (type == Date.class) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.trim());
            } catch (ParseException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        return value;
    }

    private static void setField(Object bean, Field field, Object value) {
        field.setAccessible(true);
        try {
            field.set(bean, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getField(Object bean, Field field) {
        field.setAccessible(true);
        try {
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the fields of the class and its superclasses
     */
    private List<Field> fields() {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> type = beanClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * @return the methods of the class and its superclasses, an overridden one once
     */
    private List<Method> methods() {
        List<Method> methods = new ArrayList<Method>();
        Set<String> seen = new HashSet<String>();
        for (Class<?> type = beanClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.isBridge() && seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    private boolean isInterceptionEnabled() {
        return !beanClass.isAnnotationPresent(BypassInterceptors.class);
    }

    /**
     * Sets a property of every instance created from now on (as configured for the component).
     */
    public void addInitialValue(String property, String value) {
        initialValues.put(property, value);
    }

    public String getName() {
        return name;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public ScopeType getScope() {
        return scope;
    }
}
