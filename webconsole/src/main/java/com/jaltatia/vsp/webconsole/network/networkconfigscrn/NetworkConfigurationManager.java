/*
 * Contract for the network screen: load reads the current data, and save takes both the old and
 * new beans. The result of the last save is exposed through the failure flag and error-message
 * accessors.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;

public interface NetworkConfigurationManager {
    
    NetworkDataBean load();
    void save(NetworkDataBean oldNetwork, NetworkDataBean newNetwork, boolean redirect);
    boolean isLastSaveFailed();
    String getLastSaveErrMsg();
    void setLastSaveErrMsg(String error);
    boolean isCdomPublicInterfaceChanged(DomainView oldView, DomainView newView);
}
