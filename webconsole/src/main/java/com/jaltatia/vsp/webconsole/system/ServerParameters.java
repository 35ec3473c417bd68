/*
 * Serializable holder for the server type, which starts as "UNKNOWN", and a flag for whether the
 * avpublic NIC may be changed, which starts as true.
 */
package com.jaltatia.vsp.webconsole.system;

import java.io.Serializable;

public class ServerParameters implements Serializable {

   /**
    * Public constant for callers to compare against; nothing here assigns it as the type.
    */
   public static final String SERVER_TYPE_8300D = "S8300D";
   private String             serverType        = "UNKNOWN";
   private boolean            avpublicNicChangeable = true;
   
   public String getServerType() {
      return serverType;
   }
   public void setServerType(String serverType) {
      this.serverType = serverType;
   }
   public boolean isAvpublicNicChangeable() {
      return avpublicNicChangeable;
   }
   public void setAvpublicNicChangeable(boolean avpublicNicChangeable) {
      this.avpublicNicChangeable = avpublicNicChangeable;
   }

}
