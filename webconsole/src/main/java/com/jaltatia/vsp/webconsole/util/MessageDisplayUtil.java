/*
 * Builds localized messages from the resource bundle and posts them to the Seam FacesMessages
 * queue. Most methods start from the JVM default locale. They replace it with the view root's
 * locale when a FacesContext exists, or with an explicit locale argument when that is non-null.
 * They fetch the raw text with getResourceValue and fill placeholders with formatMessage. Forms
 * that take an exception add " - " and its message.
 */
package com.jaltatia.vsp.webconsole.util;

import java.util.List;
import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.jboss.seam.faces.FacesMessages;

public class MessageDisplayUtil {

    /**
     * String.split treats lineSeparator as a regular expression, such as "\n", and drops trailing
     * empty pieces.
     */
    public static String[] constructMultilineMessageSummary(String messageKey, String defaultErrorMessage, Object[] msgArguments, String lineSeparator) {
        String msg = null;
        msg = constructMessageFromResourceBundle(messageKey, defaultErrorMessage, msgArguments);
        return msg.split(lineSeparator);
    }


    /**
     * With a null facesMessages the message is built and then dropped. The exception changes only
     * the detail text, not the summary.
     */
    public static void displayMessageRichFacesSummary(FacesMessage.Severity severity, FacesMessages facesMessages, String messageKey, String defaultErrorMessage, Object[] msgArguments, Exception e) {
        FacesMessage message = constructFacesMessage(severity, messageKey, defaultErrorMessage, msgArguments, e);
        if ( facesMessages != null){
            facesMessages.add(message);
        }
    }

    /**
     * Uses the given text untranslated as both summary and detail.
     */
    public static void displayMessageRichFacesSummary(FacesMessage.Severity severity, FacesMessages facesMessages, String message) {
        FacesMessage fMsg = new FacesMessage(severity, message, message);
        if ( facesMessages != null){
            facesMessages.add(fMsg);
        }
    }

    /**
     * Posts the strings in list order; messages must not be null.
     */
    public static void displayMultipleMessagesRichFacesSummary(FacesMessage.Severity severity, FacesMessages facesMessages, List<String> messages) {
        for (String msg : messages) {
            displayMessageRichFacesSummary(severity, facesMessages, msg);
        }
    }

    /**
     * The summary is the formatted text, and the detail adds the exception message, e.g. summary
     * "Save failed", detail "Save failed - disk full".
     */
    public static FacesMessage constructFacesMessage(FacesMessage.Severity severity, String messageKey, String defaultErrorMessage, Object[] msgArguments, Exception e) {
        Locale locale = Locale.getDefault();
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null){
            locale = context.getViewRoot().getLocale();
        }

        String msg = ResourceBundleHelper.getInstance().formatMessage(ResourceBundleHelper.getInstance().getResourceValue(messageKey, defaultErrorMessage, locale), msgArguments, locale);
        String detailedMsg = msg;
        if (e != null){
            detailedMsg += " - "+e.getMessage();
        }

        return new FacesMessage(severity, msg, detailedMsg);
    }

    public static String constructMessageFromResourceBundle(String key, String defaultValue){
        Locale locale = Locale.getDefault();
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null){
            locale = context.getViewRoot().getLocale();
        }

        return ResourceBundleHelper.getInstance().getResourceValue(key, defaultValue, locale);
    }

    /**
     * A null useThisLocale falls back to the JVM default locale, never to the FacesContext locale.
     */
    public static String constructMessageFromResourceBundle(String key, String defaultValue, Locale useThisLocale){
        Locale locale = Locale.getDefault();
        if (useThisLocale != null){
            locale = useThisLocale;
        }

        return ResourceBundleHelper.getInstance().getResourceValue(key, defaultValue, locale);
    }

    public static String constructMessageFromResourceBundle(String key, String defaultValue, Object[] msgArguments) {
        Locale locale = Locale.getDefault();
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null){
            locale = context.getViewRoot().getLocale();
        }

        return ResourceBundleHelper.getInstance().formatMessage(ResourceBundleHelper.getInstance().getResourceValue(key, defaultValue, locale), msgArguments, locale);
    }

    /**
     * Same locale rule as the two-argument explicit-locale form, with placeholders filled from
     * msgArguments.
     */
    public static String constructMessageFromResourceBundle(String key, String defaultValue, Object[] msgArguments, Locale useThisLocale) {
        Locale locale = Locale.getDefault();
        if (useThisLocale != null){
            locale = useThisLocale;
        }

        return ResourceBundleHelper.getInstance().formatMessage(ResourceBundleHelper.getInstance().getResourceValue(key, defaultValue, locale), msgArguments, locale);
    }

    /**
     * Unlike constructFacesMessage, the exception text goes into the single string it returns.
     */
    public static String constructMessageFromResourceBundle(String key, String defaultValue, Object[] msgArguments, Exception e) {
        Locale locale = Locale.getDefault();
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null){
            locale = context.getViewRoot().getLocale();
        }

        String msg = ResourceBundleHelper.getInstance().formatMessage(ResourceBundleHelper.getInstance().getResourceValue(key, defaultValue, locale), msgArguments, locale);
        if (e != null){
            msg += " - "+e.getMessage();
        }
        return msg;
    }

    /**
     * Posts the raw strings with no resource bundle lookup. facesMessages is checked for null
     * once, before the loop.
     */
    public static void populateFacesMessages(FacesMessage.Severity severity, FacesMessages facesMessages, List<String> messages){
        if (facesMessages != null){
            for (String msg : messages) {
                facesMessages.add(new FacesMessage(severity, msg, msg));
            }
        }
    }

    /**
     * When localize is false, msgKey itself is added as the message, and defaultMessage, arguments
     * and exception are ignored. errorMessages must be a list that can be added to.
     */
    public static void handleError(boolean localize, List<String> errorMessages, String msgKey, String defaultMessage, Object[] msgArguments, Exception e) {
        String errMessage = "";
        if (localize) {
            errMessage = MessageDisplayUtil.constructMessageFromResourceBundle(msgKey, defaultMessage, msgArguments, e);
        } else {
            errMessage = msgKey;
        }
        errorMessages.add(errMessage);
    }
}
