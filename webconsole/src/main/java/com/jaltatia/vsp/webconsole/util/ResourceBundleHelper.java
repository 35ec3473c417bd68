package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;

import org.jboss.seam.mock.MockFacesContext;

/**
 * Lazily created shared instance that caches ResourceBundles by locale display name. Lookups fall
 * back from the Faces application bundle, to the cached bundle for the locale, to the
 * default-locale bundle, and finally to the caller's default value.
 */
public class ResourceBundleHelper {

	private static final Logger logger = LoggerHelper
			.getLogger(ResourceBundleHelper.class);

	// Fully qualified name of the fallback message bundle.
	private final String WEBCONSOLE_MESSAGE_BUNDLE_NAME = "com.jaltatia.vsp.webconsole.Messages";

	/**
	 * setOfsupportedLocales and resourceBundleMap are static, and every run of init replaces them.
	 */
	public static ResourceBundleHelper instance = null;

	private ResourceBundle vspResourceBundle;
	private String messageBundleName;
	private Locale defaultLocale = Locale.getDefault();
	private ResourceBundle defaultResourceBundle;

	private FacesContext context = null;

	// Inner HashSet of Locales that are/may be currently supported.
	private static Set<Locale> setOfsupportedLocales = null;

	// HashMap storing the locales and Resource Bundle objects.
	private static Map<String, ResourceBundle> resourceBundleMap;

	/*
	 * Private constructor; use getInstance().
	 */
	private ResourceBundleHelper() {

	}

	/*
	 * Returns the shared instance, creating and initializing it on first use.
	 */
	public static synchronized ResourceBundleHelper getInstance() {
		if (logger.isFineEnabled())
			logger.fine("ResourceBundleHelper getInstance ");

		// Synchronized, so only one instance is created and initialized. Whether
		// a FacesContext exists on the first call decides how the supported locales are built.
		if (instance == null) {
			logger.info("ResourceBundleHelper has not been initialized yet.");
			ResourceBundleHelper helper = new ResourceBundleHelper();
			helper.init();
			instance = helper;
		}

		return instance;
	}

	/*
	 * Determines the default locale, the message bundle name, the supported
	 * locales and loads the ResourceBundle for the default locale.
	 */
	private void init() {
		logger.info("Initializing ResourceBundleHelper");
		if (context == null) {
			logger.info("context is null.  Getting an instance of FacesContext");
			context = FacesContext.getCurrentInstance();
		}

		logger.info("ResourceBundleHelper.init  FacesContext is: "
				+ (context == null ? "null" : "not null"));

		if (context != null) {
			// Application.getDefaultLocale returns null when none is configured. The default
			// bundle load below then fails with the caught NullPointerException, and
			// defaultResourceBundle stays null.
			defaultLocale = context.getApplication().getDefaultLocale();
			logger.info("Default Locale is: " + defaultLocale);

			loadMessageBundleName(defaultLocale);
			logger.info("Message bundle name: " + messageBundleName);

			// The map must exist before loadResourceBundle runs, because that method stores into
			// it.
			resourceBundleMap = Collections.synchronizedMap(new HashMap<String, ResourceBundle>());

			// Build Set of Supported Locales.
			Locale loc = null;
			setOfsupportedLocales = new HashSet<Locale>();
			Iterator<Locale> supLocales = context.getApplication()
					.getSupportedLocales();

			// Populate inner Set object with Locales supported by this
			// Application
			// ignoring duplicate values.
			while (supLocales.hasNext()) {
				// Null entries from the iterator are skipped.
				if (((loc = supLocales.next()) != null)
						&& !setOfsupportedLocales.contains(loc)) {
					setOfsupportedLocales.add(loc);
				}
			}

			logger.info("Loaded [" + setOfsupportedLocales.size()
					+ "] supported Locales.");

			// Always Load ResourceBundle for the default Locale.
			logger.info("Additionally loading ResourceBundle for the default Locale");
			// The default-locale bundle is loaded even if that locale is not in the supported set,
			// because it is the fallback for every unsupported locale.
			defaultResourceBundle = loadResourceBundle(messageBundleName,
					defaultLocale);

		} else // FacesContext object has not been properly initialize yet.
		{
			loadMessageBundleName(defaultLocale);
			logger.info("Message bundle name: " + messageBundleName);

			resourceBundleMap = Collections.synchronizedMap(new HashMap<String, ResourceBundle>());

			// Build Set of Supported Locales.
			setOfsupportedLocales = new HashSet<Locale>();
			// Without Faces only the default locale is supported. Others use defaultResourceBundle
			// until addSupportedLocale adds them.
			setOfsupportedLocales.add(defaultLocale);

			logger.info("Loaded [" + setOfsupportedLocales.size()
					+ "] supported Locales.");

			// Always Load ResourceBundle for the default Locale.
			logger.info("Loading ResourceBundle for the default Locale");
			defaultResourceBundle = loadResourceBundle(messageBundleName,
					defaultLocale);
		}

		logger.info("Done ResourceBundleHelper initialization");
	}

	/**
	 * This method loads the name of the application ResourceBundle file.
	 * 
	 */
	private void loadMessageBundleName(Locale currentLocale) {
		logger.info("loadMessageBundleName called.");
		// The default Locale is only used for logging here.
		Locale locale = defaultLocale;

		FacesContext context = FacesContext.getCurrentInstance();
		logger.finest("FacesContext is: "
				+ (context == null ? "null" : "not null"));

		if (context != null) {
			Application app = context.getApplication();
			logger.finest("Application is: " + (app == null ? "null":"not null"));

			if (app != null) {
				// Get the name of the primary vsp ResourceBundle package.
				messageBundleName = app.getMessageBundle();
			}
		}

		// If still null use the default value provided.
		if (messageBundleName == null) {
			messageBundleName = WEBCONSOLE_MESSAGE_BUNDLE_NAME;
		}

		logger.info("ResourceBundle name: [" + messageBundleName
				+ "] for Locale: [" + locale + "]");
	}

	/**
	 * This method load ResourceBundle for the messageBundleName and Locale
	 * specified.
	 */
	public ResourceBundle loadResourceBundle(String messageBundleName,
			Locale useLocale) {
		logger.info("Trying to load ResourceBundle for message bundle ["
				+ messageBundleName + "]  locale:[" + useLocale + "]");

		// If defaultLocale is null too, getBundle throws NullPointerException, which is caught
		// below.
		if (useLocale == null) {
			useLocale = defaultLocale;
		}

		ResourceBundle bundle = null;
		try {
			// The cache key is the display name in the JVM default locale, e.g. Locale.FRANCE
			// becomes "French (France)" under English. Locales with equal display names share one
			// entry.
			bundle = ResourceBundle.getBundle(messageBundleName, useLocale);
			// add to the list
			resourceBundleMap.put(useLocale.getDisplayName(), bundle);
		} catch (NullPointerException npe) {
			logger.error("NullPointerException caught while trying to load ResourceBundle for message bundle:["
					+ messageBundleName
					+ "] and Locale:["
					+ useLocale
					+ "].  Cannot load this ResourceBundle.");
		} catch (MissingResourceException mre) {
			logger.warn("MissingResourceException caught while trying to load ResourceBundle for message bundle:["
					+ messageBundleName
					+ "] and Locale:["
					+ useLocale
					+ "].  Cannot load this ResourceBundle.");
		}

		if (bundle != null) {
			logger.finest("Successfully loaded ResourceBundle for message bundle:["
					+ messageBundleName + "] and Locale:[" + useLocale + "].");
		}
		return bundle;
	}

	/**
	 * Returns the Locale associated with the current request. It gets the
	 * currentInstance of FacesContext for the current thread.
	 * 
	 * @return Locale object associated with the current request.
	 */
	public Locale getLocale() {
		Locale locale = Locale.getDefault();
		FacesContext context = FacesContext.getCurrentInstance();

		if (context != null) {
			locale = context.getViewRoot().getLocale();
		}

		return locale;
	}

	/**
	 * Loads the value for the specified key from the message bundle associated
	 * with the current request and formats it using the specified arguments.
	 * 
	 * @param key
	 *            String representing name of resource to load from the
	 *            appropaite ResourceBundle.
	 * @param defaultValue
	 *            String value to use when the key cannot be found in the
	 *            Resource Bundle.
	 * @param arguments
	 *            array of objects to insert into resource string after it is
	 *            loaded.
	 * @return The value of the Resource Bundle Entry after formatting.
	 */
	public String getResourceValueUseCurrentLocale(String key,
			String defaultValue, Object[] arguments) {
		return getResourceValue(key, defaultValue, getLocale(), arguments);
	}

	/**
	 * Loads the value for the specified key from the message bundle associated
	 * with the specified Locale and formats it using the specified arguments.
	 * 
	 * @param key
	 *            String representing name of resource to load from the
	 *            appropaite ResourceBundle.
	 * @param defaultValue
	 *            String value to use when the key cannot be found in the
	 *            Resource Bundle.
	 * @param useLocale
	 *            Locale to look in.
	 * @param arguments
	 *            array of objects to insert into resource string after it is
	 *            loaded.
	 * @return The value of the Resource Bundle Entry after formatting.
	 */
	public String getResourceValue(String key, String defaultValue,
			Locale useLocale, Object[] arguments) {
		// When the key is missing, defaultValue is formatted too, so defaults may carry {0}
		// placeholders.
		return formatMessage(getResourceValue(key, defaultValue, useLocale),
				arguments, useLocale);
	}

	/**
	 * Returns a String representing the Resource Bundle value associated with
	 * the key in the specified Locale.
	 * 
	 * @param key
	 *            String representing name of resource to load from the
	 *            appropiate ResourceBundle.
	 * @param defaultValue
	 *            String value to use when the key cannot be found in the
	 *            Resource Bundle.
	 * @param useLocale
	 *            Locale to use when selecting the appropriate resource bundle.
	 * @return String representing the resource bundle value.
	 */
	public String getResourceValue(String key, String defaultValue,
			Locale useLocale) {
		// "msgs" is looked up through the Faces application, not as a class-path bundle name.
		return getResourceValue("msgs", key, defaultValue, useLocale);
	}

	/**
	 * Returns the value for the key from the "timezones" bundle.
	 */
	public String getTimezoneResourceValue(String key, String defaultValue,
			Locale useLocale) {
		return getResourceValue("timezones", key, defaultValue, useLocale);
	}

	/**
	 * Returns the value for the key from the "kbdLayouts" bundle.
	 */
	public String getKbdLayoutResourceValue(String key, String defaultValue,
			Locale useLocale) {
		return getResourceValue("kbdLayouts", key, defaultValue, useLocale);
	}

	/**
	 * Retrieves the value for the key from the named application bundle,
	 * falling back to the loaded ResourceBundles and then to the default value.
	 * 
	 * @param bundleName
	 * @param key
	 * @param defaultValue
	 * @param useLocale
	 * @return the resource value or defaultValue
	 */
	public String getResourceValue(String bundleName, String key,
			String defaultValue, Locale useLocale) {
		// If the key is null return the default value.
		if (key == null) {
			return defaultValue;
		}
		// A key missing from a Faces bundle that was found falls through to the cached bundles.
		FacesContext ctx = FacesContext.getCurrentInstance();
		if (ctx != null) {
			Application app = ctx.getApplication();
			if (app != null) {
				try {
					ResourceBundle bundle = app.getResourceBundle(ctx,
							bundleName);
					if (bundle != null) {
						return bundle.getString(key);
					}
				} catch (UnsupportedOperationException ue) {
					// Throws UnsupportedOperationException if the current
					// request is not processing Faces context
				} catch (MissingResourceException mre) {
					// Key not in the application bundle; use the loaded bundles.
				}
			}
		}

		// check to see if we have a Locale...
		if (useLocale == null) {
			// if not return the default value...
			return defaultValue;
		}

		// From here on bundleName is ignored. Lookups use messageBundleName, so outside Faces the
		// timezone and keyboard keys come from the message bundle.
		String resourceValue = defaultValue;

		ResourceBundle rb = null;

		// First check that we support the requested Locale.
		if (isLocaleSupported(useLocale)) {
			// Check Map of ResourceBundles for the Locale.
			rb = resourceBundleMap.get(useLocale
					.getDisplayName());
			// If there is no ResourceBundle in the Map associated with the
			// Locale.
			// Attempt to load one.
			if (rb == null)
				if ((rb = loadResourceBundle(messageBundleName, useLocale)) == null) {
					logger.error("Cound not load ResourceBundle for supported Locale: "
							+ useLocale.getDisplayName()
							+ "  Using default locale");
					rb = defaultResourceBundle;
				}
		} else {
			rb = defaultResourceBundle;
			logger.finest("ResourceBundle for Locale: "
					+ useLocale.getDisplayName()
					+ "not found.  Using default locale.");
		}

		// See if the value available.
		if (rb != null) {
			try {
				resourceValue = rb.getString(key);
			} catch (Exception e) {
				logger.error("Did not find: " + key
						+ " in resource bundle.  Returning default value ["
						+ defaultValue + "] Instead");
				resourceValue = defaultValue;
			}

		}

		logger.finest("Resource name: " + key + " , Value: " + resourceValue);
		return resourceValue;
	}

	/**
	 * Checks the currently loaded HashSet of Supported Locales for current
	 * instance of ResourceBundleHelper to determine if 'useLocal' Locale is
	 * supported.
	 * 
	 * @param useLocale
	 *            object for Locale to look for in the Supported Locales.
	 * @return TRUE if Locale is found in Supported Locales. FALSE if Locale is
	 *         not found in Supported Locales.
	 */
	public boolean isLocaleSupported(Locale useLocale) {
		// Exact Locale equality is used: supporting "en" does not match "en_US".
		return setOfsupportedLocales.contains(useLocale);
	}

	/**
	 * Formats the message pattern with the given parameters.
	 * 
	 * @param msgPattern
	 *            Message pattern to use when formatter the message.
	 * @param msgParams
	 *            Message parameters to use when formatting the message.
	 * @param locale
	 *            Locale whose MessageFormatter is to be used in the
	 *            formatting of the message.
	 * @return Formatted Message String.
	 */
	public String formatMessage(String msgPattern, Object[] msgParams,
			Locale locale) {
		if (logger.isFineEnabled())
			logger.fine("formatMessage called. msgPattern: " + msgPattern + " , locale: " + locale);

		String formattedMsg = "";

		// First check that the Message Format pattern is not null.
		if (msgPattern == null) {
			return formattedMsg;
		}

		// If there is no Locale use default locale.
		if ((locale == null)) {
			locale = defaultLocale;
		}

		// The locale is set before applyPattern so that number and date subformats in the pattern
		// use it. Single quotes in a pattern escape text, so an apostrophe must be written as ''.
		// A malformed pattern throws IllegalArgumentException.
		MessageFormat formatter = new MessageFormat("");
		formatter.setLocale(locale);
		formatter.applyPattern(msgPattern);

		// With null msgParams, placeholders are left as text, e.g. "{0}".
		formattedMsg = formatter.format(msgParams);

		if (logger.isFineEnabled())
			logger.fine("Formatted Message is: " + formattedMsg);

		return formattedMsg;
	}

	/**
	 * Returns the request Locale of the currently executing FacesContext.
	 * 
	 * @return request Locale of the currently executing FacesContext.
	 */
	public Locale getCurrentLocale() {
		// This is the browser request locale, which can differ from getLocale, which reads the
		// view root.
		FacesContext ctx = FacesContext.getCurrentInstance();

		if (ctx != null) {
			if (ctx.getExternalContext() != null) {
				if (ctx.getExternalContext().getRequestLocale() != null) {
					return ctx.getExternalContext().getRequestLocale();
				}
			}
		}

		// If neither the contxt or request local could be gotten return
		// default Locale.
		return defaultLocale;

	}

	/**
	 * Adds the newSupportedLocale to the inner Set of Supported Locales.
	 * 
	 * @param newSupportedLocale
	 *            new Locale to be added to the inner Set of Supported Locales.
	 */
	public void addSupportedLocale(Locale newSupportedLocale) {
		// The set is static, so the locale becomes supported for every user of the class. Its
		// bundle is loaded on the first lookup.
		if (!setOfsupportedLocales.contains(newSupportedLocale))
			setOfsupportedLocales.add(newSupportedLocale);
	}

	public FacesContext getContext() {
		return context;
	}

	public void setContext(FacesContext context) {
		this.context = context;
	}

	public void setContext1(MockFacesContext context) {
		logger.info("Setting an instance of MockFacesContext");
		this.context = context;
	}

	/**
	 * @return the defaultLocale
	 */
	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	/**
	 * @param defaultLocale
	 *            the defaultLocale to set
	 */
	public void setDefaultLocale(Locale defaultLocale) {
		// Changing this after init does not reload defaultResourceBundle. It only affects later
		// null-locale fallbacks and getCurrentLocale.
		this.defaultLocale = defaultLocale;
	}

}
