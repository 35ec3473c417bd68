/*
 * Declares loading, adding, modifying and deleting SNMP trap receivers, with deletion keyed by
 * address, port and community strings, plus a product ID getter and setter; the constant holds the
 * receivers file path.
 */
package com.jaltatia.vsp.webconsole.action.snmp;

import java.util.List;

public interface SNMPTrapConfiguratorIface 
{
    public final String SNMP_TRAP_RECEIVERS_FILE = "/vspdata/conf/trap_receivers.snmp";
    
    public List<SNMPTrapReceiver> loadSNMPTrapReceivers();
    
    public boolean addSNMPTrapReceiver(SNMPTrapReceiver trapReceiver);
    
    public boolean deleteSNMPTrapReceiver(String address, String port, String community);
    
    public boolean modifySNMPTrapReceiver(SNMPTrapReceiver trapReceiver);

    public boolean setProductID(String productIDIn);
    
    public String getProductID();
}
