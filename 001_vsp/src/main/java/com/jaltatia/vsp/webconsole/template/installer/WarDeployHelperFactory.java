package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.vsp.webconsole.system.AppRuntime;

import java.util.Properties;

public class WarDeployHelperFactory {

   public static WarDeployHelper getInstance() {
      // Each call creates a new instance.
      WarDeployHelper helper = new WarDeployHelperImpl();
      // the Tomcat manager's address when the setting VSP_TOMCAT_MANAGER names one
      Properties settings = AppRuntime.getInstance().getVspProperties();
      if (settings != null && settings.getProperty("VSP_TOMCAT_MANAGER") != null) {
         helper.setAddress(settings.getProperty("VSP_TOMCAT_MANAGER"));
      }
      return helper;
   }

}
