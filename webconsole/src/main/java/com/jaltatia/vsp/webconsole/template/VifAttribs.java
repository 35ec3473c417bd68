/*
 * Holds the attributes of one virtual NIC and orders NICs by their avifindex. VaSetupScript uses
 * the order from compareTo only when isVifFormatSupportedInOvf is true for every entry, and reads
 * bridge and txqueuelen from each entry to build its vif parameters.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;

public class VifAttribs implements Comparable<VifAttribs>,Serializable {
    private static Logger logger=LoggerHelper.getLogger(VifAttribs.class);
    public String vmName;
    public String bridge; 
    public String vifIpKey;
    public String macAddr;
    public String avpropref;
    public String avifindex;
    public String txqueuelen;
    
    /**
     * The arguments run avpropref, avifindex, macAddr, while the fields declare macAddr first;
     * callers must pass values in the constructor's order.
     */
    public VifAttribs (String vmName,String bridge,String vifIpKey,String avpropref,String avifindex,String macAddr, String txqueuelen ) {
        this.vmName = vmName;
        this.bridge = bridge;
        this.vifIpKey= vifIpKey;
        this.avpropref = avpropref;
        this.avifindex = avifindex;
        this.macAddr = macAddr;
        this.txqueuelen = txqueuelen;
        
    }

    
    public String getVmName() {
        return vmName;
    }


    public void setVmName(String vmName) {
        this.vmName = vmName;
    }


    public String getBridge() {
        return bridge;
    }


    public void setBridge(String bridge) {
        this.bridge = bridge;
    }


    public String getVifIpKey() {
        return vifIpKey;
    }


    public void setVifIpKey(String vifIpKey) {
        this.vifIpKey = vifIpKey;
    }


    public String getMacAddr() {
        return macAddr;
    }


    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }


    public String getAvpropref() {
        return avpropref;
    }


    public void setAvpropref(String avpropref) {
        this.avpropref = avpropref;
    }


    public String getAvifindex() {
        return avifindex;
    }


    public void setAvifindex(String avifindex) {
        this.avifindex = avifindex;
    }

    public String getTxqueuelen() {
       return txqueuelen;
    }

    /**
     * Check if OVF file will be considered as the spec for sequencing the vif order in xmfg
     */
    
    public boolean isVifFormatSupportedInOvf(){
        if((getAvpropref()==null || "".equals(getAvpropref().trim()))) {
            return false;
        }
        return true;
    }


    /**
     * Numeric avifindex values compare as numbers, so 2 sorts before 10. If either side does not
     * parse, including null, an error is logged and numeric indexes sort before non-numeric ones:
     * "x" against "3" gives Boolean.compare(true, false) = 1, and two non-numeric indexes compare
     * equal.
     */
    public int compareTo(VifAttribs vifAttrib1) {
        try {
            Integer.parseInt(getAvifindex());
            Integer.parseInt(vifAttrib1.getAvifindex());
        }catch (Exception e) {
            logger.error("Error while trying to sort Vifs based on avifindex");
            return Boolean.compare(!isIndexNumeric(getAvifindex()), !isIndexNumeric(vifAttrib1.getAvifindex()));
        }
        return Integer.compare(Integer.parseInt(getAvifindex()), Integer.parseInt(vifAttrib1.getAvifindex()));
    }

    /**
     * Catches only NumberFormatException, which parseInt also throws for null.
     */
    private static boolean isIndexNumeric(String index) {
        try {
            Integer.parseInt(index);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * txqueuelen is left out of this text.
     */
    public String toString(){
        return "VifAttribs vmname="+getVmName() +" bridge="+getBridge() +" ipKey="+getVifIpKey()+" Avpropref="+getAvpropref() + " Avifindex="+getAvifindex()+ " -MacAddr="+getMacAddr()+"\n";
    }   

}
