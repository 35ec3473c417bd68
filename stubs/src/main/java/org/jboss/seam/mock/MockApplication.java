// Stand-in for Seam 2's MockApplication: the JSF Application of the MockFacesContext. It keeps the
// default and supported locales and the message bundle name; it has no components, converters,
// validators, EL or navigation (the page servlet plays the pages).
package org.jboss.seam.mock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.application.Application;
import javax.faces.application.NavigationHandler;
import javax.faces.application.StateManager;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.el.MethodBinding;
import javax.faces.el.PropertyResolver;
import javax.faces.el.ValueBinding;
import javax.faces.el.VariableResolver;
import javax.faces.event.ActionListener;
import javax.faces.validator.Validator;

/**
 * The application's locales and message bundle; everything else is not supported.
 */
public class MockApplication extends Application {
    private Locale defaultLocale = Locale.getDefault();
    private List<Locale> supportedLocales = new ArrayList<Locale>(Collections.singletonList(Locale.getDefault()));
    private String messageBundle;

    @Override
    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    @Override
    public void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }

    @Override
    public Iterator<Locale> getSupportedLocales() {
        return supportedLocales.iterator();
    }

    @Override
    public void setSupportedLocales(Collection<Locale> locales) {
        supportedLocales = new ArrayList<Locale>(locales);
    }

    /**
     * @return the message bundle's base name, or null for the application's own default
     */
    @Override
    public String getMessageBundle() {
        return messageBundle;
    }

    @Override
    public void setMessageBundle(String bundle) {
        messageBundle = bundle;
    }

    /**
     * @return null: no resource bundle is declared under a variable name
     */
    @Override
    public ResourceBundle getResourceBundle(FacesContext context, String var) {
        return null;
    }

    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not supported by the mock JSF application");
    }

    /**
     * These and the methods below throw UnsupportedOperationException. Seam's MockApplication
     * supplies a view handler, a state manager, a navigation handler and the standard converters,
     * so JSF code that asks this stub for any of them fails at once.
     */
    public ActionListener getActionListener() { throw unsupported(); }
    public void setActionListener(ActionListener listener) { throw unsupported(); }
    public String getDefaultRenderKitId() { throw unsupported(); }
    public void setDefaultRenderKitId(String renderKitId) { throw unsupported(); }
    public NavigationHandler getNavigationHandler() { throw unsupported(); }
    public void setNavigationHandler(NavigationHandler handler) { throw unsupported(); }
    @SuppressWarnings("deprecation")
    public PropertyResolver getPropertyResolver() { throw unsupported(); }
    @SuppressWarnings("deprecation")
    public void setPropertyResolver(PropertyResolver resolver) { throw unsupported(); }
    @SuppressWarnings("deprecation")
    public VariableResolver getVariableResolver() { throw unsupported(); }
    @SuppressWarnings("deprecation")
    public void setVariableResolver(VariableResolver resolver) { throw unsupported(); }
    public ViewHandler getViewHandler() { throw unsupported(); }
    public void setViewHandler(ViewHandler handler) { throw unsupported(); }
    public StateManager getStateManager() { throw unsupported(); }
    public void setStateManager(StateManager manager) { throw unsupported(); }
    public void addComponent(String componentType, String componentClass) { throw unsupported(); }
    public UIComponent createComponent(String componentType) { throw unsupported(); }
    @SuppressWarnings("deprecation")
    public UIComponent createComponent(ValueBinding binding, FacesContext context, String componentType) { throw unsupported(); }
    public Iterator<String> getComponentTypes() { throw unsupported(); }
    public void addConverter(String converterId, String converterClass) { throw unsupported(); }
    @SuppressWarnings("rawtypes")
    public void addConverter(Class targetClass, String converterClass) { throw unsupported(); }
    public Converter createConverter(String converterId) { throw unsupported(); }
    @SuppressWarnings("rawtypes")
    public Converter createConverter(Class targetClass) { throw unsupported(); }
    public Iterator<String> getConverterIds() { throw unsupported(); }
    @SuppressWarnings("rawtypes")
    public Iterator<Class> getConverterTypes() { throw unsupported(); }
    @SuppressWarnings({ "deprecation", "rawtypes" })
    public MethodBinding createMethodBinding(String ref, Class[] params) { throw unsupported(); }
    public void addValidator(String validatorId, String validatorClass) { throw unsupported(); }
    public Validator createValidator(String validatorId) { throw unsupported(); }
    public Iterator<String> getValidatorIds() { throw unsupported(); }
    @SuppressWarnings("deprecation")
    public ValueBinding createValueBinding(String ref) { throw unsupported(); }
}
