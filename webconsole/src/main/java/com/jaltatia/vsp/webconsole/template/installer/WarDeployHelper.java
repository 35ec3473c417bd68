/*
 * Contract for deploying, undeploying, starting and stopping a web application from a war file,
 * configured by address, app name, credentials and a UrlHelper for connections.
 */
package com.jaltatia.vsp.webconsole.template.installer;

public interface WarDeployHelper {

   public void deployWar() throws Exception;

   public void unDeployWar() throws Exception;

   public String getAddress();

   public void setAddress(String address);

   public String getAppname();

   public void setAppname(String appname);

   public String getWarfile();

   public void setWarfile(String warfile);

   public String getCredentials();

   public void setCredentials(String credentials);

   public UrlHelper getUrlHelper();

   public void setUrlHelper(UrlHelper urlHelper);

   public String getDeployUrl();

   public String getUndeployUrl();

   void startApp() throws Exception;

   void stopApp() throws Exception;

}
