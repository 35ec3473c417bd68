/*
 * Describes one patch: its identity, product, dependencies, lifecycle state, the plugin actions it
 * supports and the actions that force a reboot. The can* methods combine the current state with
 * the supported actions to decide which operations are allowed. The need*Reboot methods match an
 * action name against the reboot arrays. getSupportAction needs supportedPluginActions set, and
 * the VSP reboot checks need productID set.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import java.io.Serializable;
import java.util.Comparator;

public class PatchBean implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public  enum PATCH_STATE {not_installed, installed, active};
    public  enum PATCH_PLUGIN {Install, Remove, Activate, Deactivate, Query};
    public  enum PATCH_SERVITY {high, medium, low};
    
    /**
     * Orders patches by ID ignoring case, so "p10" and "P10" compare equal; IDs must be non-null.
     */
    public  final static Comparator<PatchBean> GREAT_ORDER = new Comparator<PatchBean>() {

        public int compare(PatchBean e1, PatchBean e2) {
            return e1.getID().compareToIgnoreCase(e2.getID());
        }

    };
	
    
    private String id;
	private String version;
	private String productID;
	private String description;
	private String detail;
	private String[] dependence;
	private String[] applicableFor;
	private PATCH_PLUGIN[] rebootActions;
	private PATCH_PLUGIN[] webConsoleRebootActions;
	private PATCH_PLUGIN[] offSanityActions;
	private PATCH_PLUGIN[] supportedPluginActions;
	private PATCH_STATE state;
	private String patchFile;
	private PATCH_SERVITY servity;
	private long refreshTime;
		
	public PatchBean() {
		
	}
    
	public PatchBean(String patchID) {
	    setID(patchID);
	}
	
	/**
	 * Sets every field except webConsoleRebootActions and refreshTime, which keep null and 0.
	 */
	public PatchBean(String id, PATCH_SERVITY servity, PATCH_STATE state, String version, 
			String productID, String description, String detail, 
			String[] dependence, String[] applicableFor, 
			PATCH_PLUGIN[] rebootActions, PATCH_PLUGIN[] offSanityActions, 
			PATCH_PLUGIN[] supportedPluginActions, String patchFile) {
		this.id = id;
		this.servity = servity;
		this.state = state;
		this.version = version;
		this.productID= productID;
		this.description=description;
		this.detail=detail;
		this.dependence=dependence;
		this.applicableFor=applicableFor;
		this.rebootActions=rebootActions;
		this.offSanityActions=offSanityActions;
		this.supportedPluginActions=supportedPluginActions;
		this.patchFile=patchFile;
	}
	
	public String getID(){
		return id;
	}
	
	public void setID(String id){
		this.id = id;
	}
	
	public String getVersion(){
		return this.version;
	}
	
	public void setVersion(String version){
		this.version=version;
	}
	
	public String getProductID(){
		return this.productID;
	}
	
	public void setProductID(String productID){
		this.productID=productID;
	}
	
	public String getDescription(){
		return description;
	}
	
	public void setDescription(String description){
		this.description=description;
	}
	
	public String getDetail(){
		return this.detail;
	}
	
	public void setDetail(String detail){
		this.detail=detail;
	}
	
	public String[] getDependence(){
		return this.dependence;
	}
	
	public void setDependence(String[] dependence){
		this.dependence=dependence;
	}
	
	public String[] getApplicableFor(){
		return this.applicableFor;
	}
	
	public void setApplicableFor(String[] applicableFor){
		this.applicableFor=applicableFor;
	}
	
	public PATCH_PLUGIN[] getRebootActions(){
		return this.rebootActions;
	}
	
	/**
	 * Joins action names with single spaces, e.g. {Install, Remove} gives "Install Remove";
	 * returns null, not "", when the array is null or empty.
	 */
	public String getRebootActionsAsString() {
	    String str=null;
	    if(rebootActions != null){
                for (PATCH_PLUGIN action : rebootActions) {
                    if(str==null){
                        str=action.toString();
                    }else{
                        str=str+" "+action.toString();
                    }
                }
            }
	    return str;
	}
	
	public void setRebootActions(PATCH_PLUGIN[] rebootActions){
		this.rebootActions=rebootActions;
	}
	
	public PATCH_PLUGIN[] getWebConsoleRebootActions(){
		return this.webConsoleRebootActions;
	}
	
	public void setWebConsoleRebootActions(PATCH_PLUGIN[] webConsoleRebootActions){
		this.webConsoleRebootActions=webConsoleRebootActions;
	}
	
	public PATCH_PLUGIN[] getOffSanityActions(){
		return this.offSanityActions;
	}
	
	public void setOffSanityActions(PATCH_PLUGIN[] offSanityActions){
		this.offSanityActions=offSanityActions;
	}
	
	public PATCH_PLUGIN[] getSupportedPluginActions(){
		return this.supportedPluginActions;
	}
	
	public void setSupportedPluginActions(PATCH_PLUGIN[] supportedPluginActions){
		this.supportedPluginActions=supportedPluginActions;
	}
	
	public PATCH_STATE getState(){
		return this.state;
	}
	
	public void setState(PATCH_STATE state){
		this.state = state;
	}
	
	public String getPatchFile(){
		return this.patchFile;
	}
	
	public void setPatchFile(String patchFile){
		this.patchFile=patchFile;
	}

	public PATCH_SERVITY getServity() {
		return this.servity;
	}

	public void setServity(PATCH_SERVITY servity) {
		this.servity = servity;
	}

	public long getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	public boolean getSupportInstall(){
		return getSupportAction(PATCH_PLUGIN.Install);
	}
	
	public boolean getSupportRemove(){
		return getSupportAction(PATCH_PLUGIN.Remove);
	}
		
	public boolean getSupportActivate(){
		return getSupportAction(PATCH_PLUGIN.Activate);
	}
	
	public boolean getSupportDeactivate(){
		return getSupportAction(PATCH_PLUGIN.Deactivate);
	}
	
	/**
	 * Matches by enum name, which equals comparing the constants because PATCH_PLUGIN does not
	 * override toString. supportedPluginActions must be non-null here, whereas needReboot treats a
	 * null array as no actions.
	 */
	public boolean getSupportAction(PATCH_PLUGIN action){
		for (PATCH_PLUGIN i : this.getSupportedPluginActions()){
			if (i.toString().equals(action.toString()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Compares ignoring case, so "install" matches Install; a null rebootActions array means no
	 * action requires a reboot.
	 */
	public boolean needReboot (String action) {
	    if (getRebootActions() == null) {
	        return false;
	    }
	    for (PATCH_PLUGIN plugin : getRebootActions()) {
            if (action.equalsIgnoreCase(plugin.toString())) {
                return true;
            }
            
	    }
	    return false;
	}
	
	public boolean needReboot (PATCH_PLUGIN plugin) {        
            return needReboot(plugin.toString());	    
	}
	
	public boolean needVspReboot (PATCH_PLUGIN action) {
        return needVspReboot(action.toString());
    }
	   
	   /**
	    * A VSP reboot is needed only when productID is exactly "vsp" (case-sensitive) and the
	    * action is in rebootActions, so productID "VSP" never qualifies. productID must be
	    * non-null.
	    */
	   public boolean needVspReboot (String action) {
	        if (this.getProductID().equals("vsp")) {
	            if (needReboot(action)) {
	                return true;
	            }
	        }
	        return false;
	    }
	   
	   /**
	    * Any action that reboots the VSP also reboots the web console. Otherwise the action is
	    * matched, ignoring case, against webConsoleRebootActions, where null means none.
	    */
	   public boolean needWebConsoleReboot (String action) {
	        if (needVspReboot(action)) {
	            return true;
	        }
	        if (getWebConsoleRebootActions() == null) {
                return false;
            }
	        for (PATCH_PLUGIN plugin : getWebConsoleRebootActions()) {
	            if (action.equalsIgnoreCase(plugin.toString())) {
	                return true;
	            }
	        }
	        
	        return false;
	   }
    	   
   public boolean needWebConsoleReboot (PATCH_PLUGIN plugin) {
        return needWebConsoleReboot(plugin.toString());
   }
	
	
	/**
	 * Allowed only for a not_installed patch whose supported actions include Install.
	 */
	public boolean canInstall(){
		return  this.getState() == PATCH_STATE.not_installed && getSupportInstall();
	}
	
	/**
	 * Allowed from any state other than not_installed when Remove is supported. This covers
	 * installed and active patches, and also a patch with no state set.
	 */
	public boolean canRemove(){
		return  this.getState() != PATCH_STATE.not_installed && getSupportRemove();
	}
	/**
	 * Only an installed, not yet active patch can be activated; active patches go through
	 * canDeactivate instead.
	 */
	public boolean canActivate(){
		return this.getState() == PATCH_STATE.installed  && getSupportActivate();
	}
	
	public boolean canDeactivate(){
		return  this.getState() == PATCH_STATE.active && getSupportDeactivate();
	}
}
