package com.jaltatia.vsp.webconsole.util;

import java.util.Locale;

import javax.faces.context.FacesContext;

/**
 * Localized message lookup for the current JSF view.
 */
public class MessagesUtil {

	/**
	 * 
	 * Returns the localized message for the key and arguments passed
	 * 
	 * @param messageKey
	 * 		This is the "key" used to identify a specific string in 
	 * 		the resource bundle.
	 * @param defaultMessage
	 * 		The default message to return in case the property is not found.
	 * @param msgArguments
	 * 		The arguments used to format the message.
	 * @return
	 * 		Returns the localized message for the key and arguments passed
	 */
	public  static String getMessage(String messageKey, String defaultMessage, Object[] msgArguments) {
		Locale locale = getCurrentLocale();
		String rawMessage = ResourceBundleHelper.getInstance().getResourceValue(messageKey, defaultMessage, locale);
		return ResourceBundleHelper.getInstance().formatMessage(rawMessage, msgArguments, locale);
	}

	private static Locale getCurrentLocale() {
	    // Requires an active FacesContext with a view root. There is no fallback to the JVM
	    // default, so calling this outside a JSF request throws NullPointerException.
	    return FacesContext.getCurrentInstance().getViewRoot().getLocale();
	}

	public static String getMessage(String messageKey, String defaultMessage) {
		// An empty argument array still passes the raw message through formatting.
		return getMessage(messageKey, defaultMessage, new Object []{});
	}

	public static String getMessage(String messageKey, String defaultMessage, Object msgArgument) {
		// A null argument becomes a one-element array holding null, not a null array.
		return getMessage(messageKey, defaultMessage, new Object []{ msgArgument });
	}

	public static String getMessage(String messageKey, String defaultMessage, Object msgArgument1, Object msgArgument2) {
		return getMessage(messageKey, defaultMessage, new Object []{ msgArgument1, msgArgument2 });
	}

    public static String getMessage(String messageKey, String defaultMessage, Object msgArgument1, Object msgArgument2,
            Object msgArgument3) {
        return getMessage(messageKey, defaultMessage, new Object[] { msgArgument1, msgArgument2, msgArgument3 });
    }
}
