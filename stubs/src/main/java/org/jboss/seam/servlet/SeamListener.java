// Stand-in for Seam 2's SeamListener: at start it installs the components (classes with @Name
// under the packages named by the context-param org.jboss.seam.componentPackages, plus the
// built-ins), sets their configured properties (context-params "<component name>.<property>"),
// has events delivered to @Observer methods and begins the application context; it begins and
// ends the context of each HTTP session.
package org.jboss.seam.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.core.Events;

/**
 * Starts and stops the component container with the web application and its sessions.
 */
public class SeamListener implements ServletContextListener, HttpSessionListener {
    public static final String COMPONENT_PACKAGES = "org.jboss.seam.componentPackages";
    private static final String SESSION_CONTEXT = "org.jboss.seam.sessionContext";
    private static final String NAME_DESCRIPTOR = "Lorg/jboss/seam/annotations/Name;";

    public void contextInitialized(ServletContextEvent event) {
        ServletContext servletContext = event.getServletContext();
        Map<String, Class<?>> classes = new LinkedHashMap<String, Class<?>>();
        // Seam 2 itself finds components by scanning each archive or folder that holds a
        // seam.properties or components.xml file; this stub scans only the packages listed in this
        // context-param, and scans none if the parameter is absent.
        String packages = servletContext.getInitParameter(COMPONENT_PACKAGES);
        for (String name : packages == null ? new String[0] : packages.split(",")) {
            findComponents(name.trim().replace('.', '/'), classes);
        }
        Component.install(classes.values());
        for (String name : Collections.list((Enumeration<String>) servletContext.getInitParameterNames())) {
            for (int i = name.lastIndexOf('.'); i > 0; i = name.lastIndexOf('.', i - 1)) {
                Component component = Component.forName(name.substring(0, i));
                if (component != null) {
                    component.addInitialValue(name.substring(i + 1), servletContext.getInitParameter(name));
                    break;
                }
            }
        }
        Events.setInstance(new Events() {
            @Override
            public void raiseEvent(String type, Object... parameters) {
                Component.raiseEvent(type, parameters);
            }
        });
        Lifecycle.beginApplication();
        servletContext.log("Seam stand-in: " + classes.size() + " components found under " + packages);
    }

    public void contextDestroyed(ServletContextEvent event) {
        Lifecycle.endApplication();
        Events.setInstance(new Events());
    }

    public void sessionCreated(HttpSessionEvent event) {
        // Seam 2's session context keeps each session-scoped component as its own attribute of the
        // HTTP session; this stub keeps the whole Context object under one attribute, which
        // getSessionContext reads back.
        event.getSession().setAttribute(SESSION_CONTEXT, Lifecycle.beginSession());
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        Context session = getSessionContext(event.getSession());
        if (session != null) {
            Lifecycle.endSession(session);
        }
    }

    /**
     * @return the Seam session context kept in the HTTP session, or null
     */
    public static Context getSessionContext(HttpSession session) {
        return (Context) session.getAttribute(SESSION_CONTEXT);
    }

    /**
     * Adds the classes with @Name found under the package path (in folders or jars of the class
     * loader) by class name. Only class files naming the annotation are loaded.
     */
    private void findComponents(String path, Map<String, Class<?>> classes) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources(path))) {
                List<String> classFiles = new ArrayList<String>();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().startsWith(path) && entry.getName().endsWith(".class")) {
                            classFiles.add(entry.getName());
                        }
                    }
                } else {
                    listClassFiles(new File(url.toURI()), path, classFiles);
                }
                for (String classFile : classFiles) {
                    String className = classFile.substring(0, classFile.length() - 6).replace('/', '.');
                    if (!classes.containsKey(className) && namesComponent(loader, classFile)) {
                        Class<?> type = loader.loadClass(className);
                        if (type.isAnnotationPresent(Name.class)) {
                            classes.put(className, type);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not scan " + path + " for components", e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not scan " + path + " for components", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not scan " + path + " for components", e);
        }
    }

    private void listClassFiles(File folder, String path, List<String> classFiles) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                listClassFiles(file, path + "/" + file.getName(), classFiles);
            } else if (file.getName().endsWith(".class")) {
                classFiles.add(path + "/" + file.getName());
            }
        }
    }

    private boolean namesComponent(ClassLoader loader, String classFile) throws IOException {
        InputStream in = loader.getResourceAsStream(classFile);
        try {
            StringBuilder text = new StringBuilder();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                text.append(new String(buffer, 0, n, "ISO-8859-1"));
            }
            return text.indexOf(NAME_DESCRIPTOR) >= 0;
        } finally {
            in.close();
        }
    }
}
