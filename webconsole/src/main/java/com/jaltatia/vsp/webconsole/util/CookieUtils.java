package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Class holding functionality related to cookie
 * 
 */
public class CookieUtils {

  private static Logger logger = LoggerHelper.getLogger(CookieUtils.class);

  /**
   * Fetches the cookie whose name and value matches to parameter cookieName and
   * cookieValue
   * 
   * @param facesContext
   *          the instance of FacesContext
   * @param cookieName
   *          the name of the cookie
   * @param cookieValue
   *          the value of the cookie
   * @return the instance of {@link javax.servlet.http.Cookie}
   */
  public static Cookie findCookieInHttpServletRequest(FacesContext facesContext,
          String cookieName, String cookieValue) {

    // Both name and value are matched case-insensitively, and the first match wins. Returns null
    // when the context is null, the name or value is blank, or nothing matches.
    Cookie returnCookie = null;

    // fetch cookie array
    if ((facesContext != null) && (StringUtils.isNotBlank(cookieName))
            && (StringUtils.isNotBlank(cookieValue))) {

      // The cast assumes a servlet request, so it fails under a non-servlet FacesContext.
      HttpServletRequest request = (HttpServletRequest) facesContext.getExternalContext()
              .getRequest();
      Cookie[] cookies = request.getCookies();

      // iterate through the returned cookie array; it is null when the request has no cookies
      if (cookies != null) {
        // Logging at finest prints each cookie's value.
        for (final Cookie cookie : cookies) {

          if (logger.isFinestEnabled()) {
            logger.finest("cookie.getName = [" + cookie.getName() + "], cookie.getValue = ["
                    + cookie.getValue() + "]");
          }

          // compare the parameters cookieName and cookieValue with
          // corresponding cookie data
          if (cookie.getName().equalsIgnoreCase(cookieName)
                  && cookieValue.equalsIgnoreCase(cookie.getValue())) {

            // return cookie if matches the parameter
            returnCookie = cookie;
            break;
          }
        }
      }
    } else {
      logger.info("facesContext = [" + (facesContext == null ? "null]" : "not null]")
              + ", cookieName is: "
              + (StringUtils.isBlank(cookieName) ? "empty" : "not empty") + ", cookieValue is: "
              + (StringUtils.isBlank(cookieValue) ? "empty" : "not empty"));
    }

    logger.info("Cookie with name: [" + cookieName + "] and value: [" + cookieValue + "] "
            + (returnCookie != null ? "Found" : "Not Found"));

    // return the extracted cookie
    return returnCookie;
  }

  /**
   * Delete the cookie from HttpServletResponse
   * 
   * @param facesContext
   *          the instance of FacesContext
   * @param cookieName
   *          the name of the cookie
   * @param oldCookieValue
   *          the old value of the cookie
   * @param newCookieValue
   *          the value set on the deleted cookie, empty if null
   * @return a boolean result of the operation
   */
  public static boolean deleteCookieFromHttpServletResponse(
          FacesContext facesContext, String cookieName, String oldCookieValue,
          String newCookieValue) {

    boolean result = true;

    // get the cookie
    Cookie cookie = CookieUtils.findCookieInHttpServletRequest(
            facesContext, cookieName, oldCookieValue);

    if (cookie != null) {
      // facesContext is non-null here, because the lookup returns null whenever it is null.
      HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();

      // update the old cookie's value with the new one
      if ( newCookieValue == null ) {
          newCookieValue = "";
      }

      cookie.setValue(newCookieValue);

      // set the Max Age for this cookie to zero, so that the browser deletes it
      cookie.setMaxAge(0);

      // add the updated (existing) cookie to response
      response.addCookie(cookie);

      logger.info("Cookie with name: [" + cookieName + "], value: ["
              + oldCookieValue + "] was found and deleted from HttpServletResponse");
    } else {
      logger.info("Cookie with name: [" + cookieName + "], value: ["
              + oldCookieValue + "] was not found, hence could not delete it");

      result = false;
    }

    return result;
  }

  /**
   * Create a new cookie and then add it to HttpServletResponse
   * 
   * @param facesContext
   *          the instance of FacesContext
   * @param cookieName
   *          the name of the cookie
   * @param cookieValue
   *          the value of the cookie
   * @return a boolean result of the operation
   */
  public static boolean addCookieInHttpServletResponse(
          FacesContext facesContext, String cookieName, String cookieValue) {

    boolean result = true;

    if (facesContext != null) {
      // create the cookie
      Cookie cookie = new Cookie(cookieName, cookieValue);

      // add the cookie to response
      HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();
      response.addCookie(cookie);

      logger.info("Cookie with name: [" + cookieName + "], value: ["
              + cookieValue + "] was added in HttpServletResponse");
    } else {
      logger.info("FacesContext instance not available.  Hence Cookie with name: ["
              + cookieName + "], value: [" + cookieValue + "] was Not added in HttpServletResponse");

      // Returns false only when facesContext is null. No cookie is created in that case.
      result = false;
    }

    return result;
  }
}
