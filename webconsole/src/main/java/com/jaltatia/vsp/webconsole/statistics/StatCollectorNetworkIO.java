/*
 * Builds one sample from the domain data held by the DataManager singleton, without running any
 * command. For each domain name it stores the DomainBean's getTxBytes and getRxBytes values under
 * <name>/netTxBytesPerSec and <name>/netRxBytesPerSec, so the keys follow whichever domains the
 * dataset lists at that moment.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.HashMap;
import java.util.Map;

public class StatCollectorNetworkIO implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorNetworkIO.class);

    @Override
    public Map<String, StatValue> collectASample() {
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        // get data on current domains from virtAPI
        Map<String, DomainBean> domains = DataManager.getInstance().getDomainDataset().getDomains();
        for(String vmName : domains.keySet()) {
            DomainBean d = domains.get(vmName);
            ret.put(vmName + "/" + "netTxBytesPerSec", new StatValue(d.getTxBytes()));
            ret.put(vmName + "/" + "netRxBytesPerSec", new StatValue(d.getRxBytes()));
        }

        return ret;
    }

}
