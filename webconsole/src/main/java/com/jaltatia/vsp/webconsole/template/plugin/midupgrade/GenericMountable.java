/*
 * Describes a volume by its device location and type plus lists of devices, mount points and guest
 * device names, and release tears it down by running utility-script commands through a new Dom0
 * command executor. The lists are null until their setters run, and release iterates the device
 * list, so setDevices must be called first.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.util.ArrayList;

public class GenericMountable implements Mountable{
    private String devLocation;
    private String type;
    private ArrayList<String> mountPoints;
    /**
     * release takes the third slash-separated field of each entry as a volume group name.
     */
    private ArrayList<String> devices;
    private ArrayList<String> uDomDevices;

    public GenericMountable(String devLocation, String type) {
        this.devLocation = devLocation;
        this.type = type;
    }

    @Override
    public String getDevLocation() {
        return devLocation;
    }

    public void setDevLocation(String devLocation) {
        this.devLocation = devLocation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public ArrayList<String> getMountPoints() {
        return mountPoints;
    }

    public void setMountPoints(ArrayList<String> mountPoints) {
        this.mountPoints = mountPoints;
    }

    @Override
    public ArrayList<String> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<String> devices) {
        this.devices = devices;
    }

    public void setUDomDevices(ArrayList<String> uDomDevices) {
        this.uDomDevices = uDomDevices;
    }

    @Override
    public ArrayList<String> getUDomDevices() {
        return uDomDevices;
    }

	@Override
	public void release(String volumeName, boolean backup) {
		Logger log = Logger.getLogger("Releasing Mountable"+volumeName);
		CommandExecutorOutput out;
        // Records the groups already handled, so devices sharing one group cause one deactivate,
        // and in the backup case one rename.
        ArrayList<String> list_of_volgroup=new ArrayList<String>();
        Dom0CommandExecutor commex = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        // With backup set, each group is deactivated and then renamed without its suffix, and the
        // close command runs through sh; otherwise groups are only deactivated.
        if(backup){
        	for(String dev: this.devices){
        		// Example: /dev/Vol1_cdom/Disk1_cdom_0 splits into an empty string, dev, Vol1_cdom
        		// and Disk1_cdom_0, so index 2 is the group; fewer than three fields throws
        		// ArrayIndexOutOfBoundsException.
        		String vg=dev.split("/")[2];
        		if(!list_of_volgroup.contains(vg)){
	        		list_of_volgroup.add(vg);
	        		log.info("deactivating "+vg);
	        		out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -i "+vg);
	        		// A positive exit value is only logged; the loop and the later commands still
	        		// run.
	        		if(out.getExitValue()>0){
	        			log.error("deactivating "+vg+" failed, exit value "+out.getExitValue());
	        		}
	        		log.info("renaming "+vg+" to "+vg.replace("_backup",""));
	                // replace removes every occurrence, so Vol1_backup becomes Vol1, and a name
	                // without the suffix is renamed to itself.
	                out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -r "+vg+" "+vg.replace("_backup",""));
	                if(out.getExitValue()>0){
	                	log.error("renaming "+vg+" to "+vg.replace("_backup","")+" failed, exit value "+out.getExitValue());
	                }
        		}
        	}
        	log.info("closing "+volumeName);
        	out = commex.runSshCommand("sh /opt/jaltatia/vsp/template/scripts/utils_script.sh -d "+volumeName);
        }else{
        	for(String dev: this.devices){
        		String vg=dev.split("/")[2];
        		if(!list_of_volgroup.contains(vg)){
	        		list_of_volgroup.add(vg);
	        		log.info("deactivating "+vg);
	                out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -i "+vg);
	                if(out.getExitValue()>0){
	                	log.error("deactivating "+vg+" failed, exit value "+out.getExitValue());
	                }
        		}
        	}
        	log.info("closing "+volumeName);
            out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -d "+volumeName);
        }
        // Here the exit value of the last command, the close, is checked. Earlier results, apart
        // from the deactivates and renames checked above, are overwritten in out.
        if(out.getExitValue()>0){
                    log.error("something happened, you will need to remove the backup LV manually, sorry");
        }
	}

}
