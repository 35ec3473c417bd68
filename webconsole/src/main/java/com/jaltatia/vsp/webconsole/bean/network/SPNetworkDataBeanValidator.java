/*
 * Checks that each bridge named in the network settings, apart from the two reserved names,
 * appears among the networks of an OVF description, comparing names without regard to case. It
 * returns false as soon as one bridge is missing and logs that bridge. A null argument also gives
 * false.
 */
package com.jaltatia.vsp.webconsole.bean.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.NetworkBean;

import java.util.List;

public class SPNetworkDataBeanValidator {

    private static transient Logger logger = LoggerHelper.getLogger(SPNetworkDataBeanValidator.class);

    /**
     * Check whether the non-reserved bridge names from the network settings are in the OVF file.
     */
    public static boolean isValidBridgeNameInOVF(SPNetworkDataBean networkDataBean, List<NetworkBean> networks) {
        if ((networkDataBean == null) || (networks == null)) {
            logger.error("networkDataBean is null or list of NetworkBean in OVF is null");
            return false;
        }

        List<BridgeBean> bridgeBeans;
        bridgeBeans = networkDataBean.getBridgeBeans();
        boolean isInOVF;
        // The bridge list must be non-null and each bridge must have a name, since both are used
        // directly. An empty list passes.
        for (BridgeBean bean : bridgeBeans) {
            String bridgeName = bean.getName().trim();
            if (bridgeName.equalsIgnoreCase("avpublic") || bridgeName.equalsIgnoreCase("avprivate")) {
                // we have the valid bridge names
                continue;
            } else {
                isInOVF = false;
                // Scans the whole network list even after a match, so a name listed twice is
                // logged twice.
                for (NetworkBean net : networks) {
                    String name = net.getName();
                    if (name != null) {
                        if (bridgeName.equalsIgnoreCase(name)) {
                            if (logger.isInfoEnabled()) {
                                logger.info(bridgeName + " is in the OVF.");
                            }
                            isInOVF = true;
                        }
                    }
                }
                if (isInOVF == false) {
                    logger.error(bridgeName + " is NOT in the OVF.");
                    return false;
                }
            }
        }
        return true;
    }
}
