/*
 * Returns a new WarDeployHelperImpl on every call; nothing is cached.
 */
package com.jaltatia.vsp.webconsole.template.installer;

public class WarDeployHelperFactory {

   public static WarDeployHelper getInstance() {
      return new WarDeployHelperImpl();
   }

}
