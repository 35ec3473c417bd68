/*
 * Carries one hardware item as public string fields plus a required flag, with getters, setters
 * and value equality. getVirtQuantityMb converts virtQuantity from its allocUnits into megabytes.
 * getNicSpeed turns reservation into a speed scaled by allocUnits, and both methods parse strings,
 * so they throw on non-numeric input. getReservation and getMappingBehavior store a default in the
 * field when it is null or blank, so reading them changes the state that equals later compares.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

public class HardwareItemBean implements Serializable{
    private static final long serialVersionUID = 1L;
	
    /**
     * Static, so it is shared by all instances and is not part of the serialized form; only
     * getVirtQuantityMb and getNicSpeed log through it.
     */
    private static Logger logger = LoggerHelper.getLogger(HardwareItemBean.class);
    
    public String desc;
    public String resourceType;
    public String allocUnits;
    public String virtQuantity;
    public String hostResource;
    public String connection;
    public String addressOnParent;
    public String vifScriptName;
    public String vifScriptFileRef;
    public String automaticAllocation;
    public boolean required;
    public String reservation;
    public String macAddr;
    public String avpropref;
    public String avifindex;
    public String mappingBehavior;
    public String weight;
    public String limit;       
    public String txqueuelen = null;
    public String configuration;
    
    /**
     * @return String
     */
    public String getConfiguration() {
        return configuration;
    }

    /**
     * @param configuration
     */
    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    /**
     * @return String
     */
    public String getAddressOnParent() {
        return addressOnParent;
    }

    /**
     * @param addressOnParent
     */
    public void setAddressOnParent(String addressOnParent) {
        this.addressOnParent = addressOnParent;
    }

    /**
     * @return String
     */
    public String getAllocUnits() {
        return allocUnits;
    }

    /**
     * @param allocUnits
     */
    public void setAllocUnits(String allocUnits) {
        this.allocUnits = allocUnits;
    }

    /**
     * @return String
     */
    public String getConnection() {
        return connection;
    }

    /**
     * @param connection
     */
    public void setConnection(String connection) {
        this.connection = connection;
    }

    /**
     * @return String
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return String
     */
    public String getMacAddr() {
        return macAddr;
    }

    /**
     * @param macAddr
     */
    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    /**
     * @return String
     */
    public String getResourceType() {
        return resourceType;
    }

    /**
     * @param resourceType
     */
    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * @return String
     */
    public String getVirtQuantity() {
        return virtQuantity;
    }
    
    /**
     * Method getVirtQuantityMb
     * @return long
     * @throws Exception
     */    
    public long getVirtQuantityMb() throws Exception
    {
      // Bytes per unit of virtQuantity; it stays 1 when allocUnits is null, so a missing unit is
      // treated as bytes.
      long capacitySize = 1;
      if(allocUnits!=null){
        if(allocUnits.equalsIgnoreCase("GigaBytes")){
          // 1024*1024*1024 = 1073741824 still fits in an int, so this int product does not
          // overflow before it is widened to long.
          capacitySize = 1024 * 1024 * 1024;
        }else if(allocUnits.equalsIgnoreCase("MegaBytes")){
          capacitySize = 1024 * 1024;
        }else if(allocUnits.equalsIgnoreCase("KiloBytes")){
          capacitySize = 1024;
        }else if(allocUnits.equalsIgnoreCase("Bytes")){
          capacitySize = 1;
        }else  if(allocUnits.indexOf("*")==-1)
        {
            // Any unnamed unit without "*" is rejected; one with "*" is read as a power
            // expression.
            throw new Exception("Unsupported allocUnits: "+allocUnits);
        }else
        {
          //allocUnits="byte * 2 ^ 30"
          //allocUnits="byte * 2 ^ 20"
          String str = allocUnits.substring(allocUnits.indexOf("*")+1).trim();
          //str="2 ^ 30"
          //str="2 ^ 20"
          String bef;
          String after;
          // Only the text after the first "*" is used, so the word before it is ignored; without
          // "^" capacitySize stays 1, e.g. "byte * 1024" counts plain bytes.
          if(str.indexOf("^")!=-1){
            bef = str.substring(0,str.indexOf("^"));
            after = str.substring(str.indexOf("^")+1);
            // Double.valueOf ignores the spaces around "2 " and " 20", giving 2^20 = 1048576; a
            // non-numeric base or exponent throws NumberFormatException, and the String/Long round
            // trip returns the same long.
            capacitySize = Long.parseLong(String.valueOf((long)Math.pow(Double.valueOf(bef).doubleValue(),Double.valueOf(after).doubleValue())));
          }
        }                            
      }
      // Multiplies before dividing, so the result is truncated only once: "3" GigaBytes gives
      // 3*1073741824/1048576 = 3072, while 512 KiloBytes gives 524288/1048576 = 0, so sizes under
      // 1 MB become 0. A null or non-integer virtQuantity makes Long.parseLong throw
      // NumberFormatException.
      long ret = Long.parseLong(virtQuantity) * capacitySize / (1024 * 1024);
      logger.info("getVirtQuantityMb: allocUnits=\""+allocUnits+"\" capacitySize="+capacitySize+" virtQuantity="+virtQuantity+" returning "+ret+"(MB)");
      return ret;
    }
        
    /**
     * @param virtQuantity
     */
    public void setVirtQuantity(String virtQuantity) {
        this.virtQuantity = virtQuantity;
    }

    /**
     * @return String
     */
    public String getAutomaticAllocation() {
        return automaticAllocation;
    }

    /**
     * @param automaticAllocation
     */
    public void setAutomaticAllocation(String automaticAllocation) {
        this.automaticAllocation = automaticAllocation;
    }

    /**
     * @return String
     */
    public String getHostResource() {
        return hostResource;
    }

    /**
     * @param hostResource
     */
    public void setHostResource(String hostResource) {
        this.hostResource = hostResource;
    }
    
    /**
     * @return String
     */
    public String getVifScriptFileRef() {
        return vifScriptFileRef;
    }

    public void setVifScriptFileRef(String vifScriptFileRef) {
        this.vifScriptFileRef = vifScriptFileRef;
    }

    public String getVifScriptName() {
        return vifScriptName;
    }

    public void setVifScriptName(String vifScriptName) {
        this.vifScriptName = vifScriptName;
    }

    public String toString(){
        // Leaves out configuration, required, reservation and the later fields, so two beans that
        // print alike can still be unequal.
        return "(HardwareItemBean->"
            +" -Desc="+getDesc()
            +", -ResourceType="+getResourceType()
            +", -AllocUnits="+getAllocUnits()
            +", -VirtQuantity="+getVirtQuantity()
            +", -HostResource="+getHostResource()
            +", Connection="+getConnection()
            +", -AddressOnParent"+getAddressOnParent()
            +", -VifScriptName="+getVifScriptName()
            +", -VifScriptFileRef="+getVifScriptFileRef()
            +", -AutomaticAllocation="+getAutomaticAllocation()
            +", -MacAddr="+getMacAddr()
            +" )"+"\n";        
    }
    
    
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
    
    /**
     * Returns reservation scaled to megabits: it is multiplied by 1000 for "GigaBits" and by 1 for
     * "MegaBits", matched case-insensitively, e.g. "10" GigaBits gives 10000. Any other or null
     * allocUnits logs an error and uses 1.
     */
    public int getNicSpeed()
    {
      int unit=1;
      if ("GigaBits".equalsIgnoreCase(getAllocUnits())) {
          unit = 1000;
      } else if ("MegaBits".equalsIgnoreCase(getAllocUnits())) {
          unit = 1;
      } else {
          logger.error("Wrong allocation units specified for NIC..setting a default 1Megabit");
          unit=1;
      }

      // getReservation turns a blank reservation into a stored "1"; a non-integer reservation
      // makes Integer.parseInt throw NumberFormatException.
      return unit * Integer.parseInt(getReservation());
    }

    public String getReservation() {
        // Blank means null, empty or whitespace only; the default is written into the field, not
        // just returned.
        if (reservation == null || "".equals(reservation.trim())) {
            setReservation("1");    //default
        }
        return reservation;
    }

    public void setReservation(String reservation) {
        this.reservation = reservation;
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

    
    public String getMappingBehavior() {
        // Same store-on-read default as getReservation, here "0".
        if (mappingBehavior == null || "".equals(mappingBehavior.trim())) {
            setMappingBehavior("0");    //default
        }        
        return mappingBehavior;
    }

    
    public void setMappingBehavior(String mappingBehavior) {
        this.mappingBehavior = mappingBehavior;
    }

    
    public String getWeight() {
        return weight;
    }

    
    public void setWeight(String weight) {
        this.weight = weight;
    }

    
    public String getLimit() {
        return limit;
    }

    
    public void setLimit(String limit) {
        this.limit = limit;
    }
    
    public String getTxqueuelen() {
        return txqueuelen;
    }
    
    public void setTxqueuelen(String qlen) {
        this.txqueuelen = qlen;
    }
    
    /**
     * Only required is used, since the string fields are compared through Comparison.equals.
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Equal beans always share required, so they get the same hash: Boolean's value, 1231 for
        // true and 1237 for false.
        return Boolean.valueOf(required).hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof HardwareItemBean) {
            HardwareItemBean anotherHardwareItem = (HardwareItemBean)object;
            // Compares every string field, including configuration and txqueuelen, with
            // Comparison.equals and then required; the && chain stops at the first mismatch. The
            // raw fields are compared, so defaults already stored by getReservation or
            // getMappingBehavior take part.
            if (Comparison.equals(desc, anotherHardwareItem.desc) &&
                Comparison.equals(configuration, anotherHardwareItem.configuration) &&
                Comparison.equals(resourceType, anotherHardwareItem.resourceType) &&
                Comparison.equals(allocUnits, anotherHardwareItem.allocUnits) &&
                Comparison.equals(virtQuantity, anotherHardwareItem.virtQuantity) &&
                Comparison.equals(hostResource, anotherHardwareItem.hostResource) &&
                Comparison.equals(connection, anotherHardwareItem.connection) &&
                Comparison.equals(addressOnParent, anotherHardwareItem.addressOnParent) &&
                Comparison.equals(vifScriptName, anotherHardwareItem.vifScriptName) &&
                Comparison.equals(vifScriptFileRef, anotherHardwareItem.vifScriptFileRef) &&
                Comparison.equals(automaticAllocation, anotherHardwareItem.automaticAllocation) &&
                Comparison.equals(reservation, anotherHardwareItem.reservation) &&
                Comparison.equals(macAddr, anotherHardwareItem.macAddr) &&
                Comparison.equals(avpropref, anotherHardwareItem.avpropref) &&
                Comparison.equals(avifindex, anotherHardwareItem.avifindex) &&
                Comparison.equals(mappingBehavior, anotherHardwareItem.mappingBehavior) &&
                Comparison.equals(limit, anotherHardwareItem.limit) &&
                Comparison.equals(weight, anotherHardwareItem.weight) &&
                Comparison.equals(txqueuelen, anotherHardwareItem.txqueuelen) && 
                required == anotherHardwareItem.required) {
                equal = true;
            }
        }
        return equal;
    }
}
