/*
 * Creates common-library loggers and, on every call, registers the process and product details of
 * the running application under the given namespace.
 */
package com.jaltatia.vsp.webconsole.logging;

import com.jaltatia.common.logging.client.CommonLogManager;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.system.AppRuntime;

import java.util.TimeZone;

/*
 * This class gives access to a logger object by calling getLogger API.
 */
public class LoggerHelper extends Logger {
    public static Logger getLogger(String nameSpace) {
        // hostName is never assigned, so initializeJDO always receives null for it.
        String hostName = null;    
        // If AppRuntime has no process info, both the id and the name fall back to "Undefined". If
        // it has no product info, the type falls back to "VSP".
        String processId = AppRuntime.getInstance().getProcessInfo() == null?"Undefined": AppRuntime.getInstance().getProcessInfo().getProcessId();
        String processName = AppRuntime.getInstance().getProcessInfo() == null?"Undefined": AppRuntime.getInstance().getProcessInfo().getProcessName();
        String productType = AppRuntime.getInstance().getProductInfo() == null?"VSP": AppRuntime.getInstance().getProductInfo().getType();
        
        // Get the Common Logger
        Logger logger = Logger.getLogger(nameSpace);
        CommonLogManager.initializeJDO(nameSpace, hostName, processId, processName, TimeZone.getDefault(), productType);

        return logger;
    }
    
    public static Logger getLogger(Class<?> clazz){
        return getLogger(clazz.getName());
    }
}
