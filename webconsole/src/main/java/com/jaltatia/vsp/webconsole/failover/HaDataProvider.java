package com.jaltatia.vsp.webconsole.failover;

import com.jaltatia.vsp.webconsole.bean.HaInfoBean;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;

/**
 * HA data provider interface.
 *
 */
public interface HaDataProvider {
    /**
     * Expire HA cache now, the next call of getHaInfoBean() will trigger HA cache refresh. 
     */
    void expireHaCache();
    
    /**
     * Get HA bean to fetch current HA information from
     * @return HaInfoBean
     * @throws ClusteringException
     */
    HaInfoBean getHaInfoBean() throws ClusteringException;
    
    /**
     * Get crossover interface, if one is configured. If not configured
     * will return "" - caller is expected to check cluster status in the HaInfoBean.
     * @return crossover interface name or empty string if none is configured (which implies cluster has not
     * yet been created)
     */
    String getHaCrossoverInterface();
}
