package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.VersionStringParts;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Since SP1.1 onwards avpublic bridge will be used by the system.
 * This class maps the information of SP version to 
 * the bridge that should be configured for the Network conf screen.
 *  
 * By default "xenbr0" bridge would is configured hence the screen would be rendered correctly.
 * 
 * at times the above default configuration would not be valid in which scenario, 
 * additional entry need to be provided in this class accordingly
 *
 */

public class SpVersionToNetworkBridgeMapper {
    private static Logger logger = LoggerHelper.getLogger(SpVersionToNetworkBridgeMapper.class);
    
    public static SpVersionToNetworkBridgeMapper instance = null; 
    /**
     * Used in place of a blank version. Like any version, it is reduced to its major.minor part
     * before the lookup.
     */
    public final String DEFAULT_SP_VERSION = "1.0.0.0.25";
    
    private enum SpSupportedVersions {  
        VERSION_1_0("1.0"),
        VERSION_1_1("1.1");

        private String displayName;

        private SpSupportedVersions(String displayName){
            this.displayName = displayName;
        }
        @Override
        public String toString(){
            return this.displayName;
        }
    };
    
    private enum SpNetworkBridges {
          xenbr0,                   // only one bridge exists till 1.0          
          avpublic                  // starting from 1.1 this bridge exists
    }
    
    private String spVersion = DEFAULT_SP_VERSION;
    private Map<String, String> versionToBridgeMap;
    
    /**
     * Created on the first call and reused by every later call.
     */
    public static SpVersionToNetworkBridgeMapper getInstance() {
        if ( logger.isFineEnabled() ) {
            logger.fine("SpVersionToNetworkBridgeMapper getInstance ");
        }
       
        if(instance == null) {
            logger.info("ResourceBundleHelper has not been initialized yet.");
            instance = new SpVersionToNetworkBridgeMapper(); // will be called only once
        }
        
        return instance;
    }
    
    private SpVersionToNetworkBridgeMapper() {
        createVersionToBridgeMap();
    }
    
    private void createVersionToBridgeMap() {
        versionToBridgeMap = new HashMap<String, String>();
        // Keys are the display names "1.0" and "1.1". They must match the major.minor string that
        // getBridge builds.
        versionToBridgeMap.put(SpSupportedVersions.VERSION_1_0.toString(), SpNetworkBridges.xenbr0.toString());
        versionToBridgeMap.put(SpSupportedVersions.VERSION_1_1.toString(), SpNetworkBridges.avpublic.toString());
    }
    /**
     * Null, empty or whitespace-only input falls back to DEFAULT_SP_VERSION. Any major.minor
     * missing from the map gives xenbr0.
     */
    public String getBridge(String spVersion) {
      //DEFAULT_BRIDGE
        String bridge = SpNetworkBridges.xenbr0.name();
        String version = DEFAULT_SP_VERSION;
        logger.info("SpVersionToNetworkBridgeMapper.getBridge spVersion supplied = [" + spVersion + "]");
        if(!StringUtils.isBlank(spVersion)) {
            version = spVersion;
        } 
        
        VersionStringParts versionParts = new VersionStringParts(version);
        // Example: major 1 and minor 1 build the key "1.1", which maps to avpublic.
        String majorMinorVersionStr = versionParts.getMajorRelease() + "." + versionParts.getMinorVersion() ;
        if(versionToBridgeMap.containsKey(majorMinorVersionStr)) {
        bridge = versionToBridgeMap.get(majorMinorVersionStr);
        }
        
        return bridge;
    }
}
