package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.AttachDiskDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DetachDiskDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.MountDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.UnMountDeviceTask;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.installer.BackupBeforeUpgradeTask;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.device.DiskDeviceData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Task creator that produces the tasks needed to run the mid-upgrade plugin. If the volumes cannot be
 * retrieved, a task that throws a TaskException is returned instead.
 */
public class MidUpgradePluginTaskCreator implements TaskCreator {

    private static Logger log = com.jaltatia.common.logging.client.Logger
            .getLogger(MidUpgradePluginTaskCreator.class);
    /**
     * getNextTask pre-increments this, so steps run 1 to 13. After step 13 every call returns
     * null.
     */
    private int myNextTaskIndex = 0;
    private MidUpgradePluginDataContainer dataContainer;

    //placeholders for the info that will need to be retrieved again every time.

    private List<String> listDevices;
    /**
     * Filled on the first getNextTask call. Within each volume, devices, domU devices and mount
     * points at the same index describe one partition.
     */
    private List<String> listMountPoints;
    private List<String> listUDomDev;
    private List<String> listDevices_backup;
    private List<String> listMountPoints_backup;
    private List<String> listUDomDev_backup;
    Mountable volume;
    Mountable volumenew;
    String LVMToMount;
    String LVMToMountnew;


    /**
     * constructor that takes a MidUpgradePluginDataContainer to get the volume that will be mounted.
     * @param dataContainer the mid upgrade plugin data container filled during the upgrade process
     */
    public MidUpgradePluginTaskCreator(MidUpgradePluginDataContainer dataContainer) {
        this.dataContainer=dataContainer;
    }


    @Override
    public boolean addListener(TaskListChangeListener listener) {
        // Listeners are not supported. Both listener methods return false and keep nothing.
        return false;
    }

    @Override
    public boolean clearAllListeners() {
        return false;
    }

    /***
     * 16-index of the next task to execute
     * @return the remaining tasks collected from that index onwards
     */
    @Override
    public Callable[] getNextRollbackTask() {
        ArrayList<Callable> listOfRollbackCalls = new ArrayList<Callable>();
        // Before the plugin command (step 8), the index is mapped onto the matching teardown step.
        // Example: 5 becomes 10, so collection resumes at step 11; 1 becomes 12, so only the volumes
        // are released. From 8 on, collection simply continues. The loop below drains getNextTask;
        // the volumes are released by the last collected callable.
        if(myNextTaskIndex < 8){
            myNextTaskIndex = (myNextTaskIndex == 1 ? 13 : myNextTaskIndex < 5 ? 14 : 15) - myNextTaskIndex;
        }

        Callable[] temp;
        while ((temp = this.getNextTask()) != null) {
            for (Callable c : temp) {
                listOfRollbackCalls.add(c);
            }
        }

        return listOfRollbackCalls.toArray(new Callable[listOfRollbackCalls.size()]);
    }

    /***
     * gets the callables in the right order to execute the mid upgrade plugin
     * @return returns the next set of callables
     */
    @Override
    public Callable[] getNextTask() {
        ArrayList<Callable> ret;
        if (myNextTaskIndex >= 13) {
            return null;
        }
        // Both volumes are resolved once, on the first call. If lookup fails, the index is not
        // advanced and the volumes may stay null, so the next call tries again. getDiskBean must
        // not be null.
        if(volume == null || volumenew==null){
            try{
                //add the back up lv.
                LVMToMount=dataContainer.getDiskBean().getId()+"_backup";
                //lazy catch of lv metasyntax mistakes
                LVMToMount=LVMToMount.replaceFirst("Volume","Vol");
                log.info("trying to mount " + LVMToMount);
                // The flag is true for the backup volume and false for the new one, matching the
                // backup flag passed to release in step 13.
                volume=(GenericMountable)MountableFactory.getVolume(LVMToMount,true);
                //get arraylists of mount points and devices for iteration at every step.
                listUDomDev_backup=volume.getUDomDevices();
                listDevices_backup=volume.getDevices();
                listMountPoints_backup=volume.getMountPoints();

                LVMToMountnew=dataContainer.getDiskBean().getId();
                LVMToMountnew=LVMToMountnew.replaceFirst("Volume","Vol");
                log.info("trying to mount " + LVMToMountnew);
                volumenew=(GenericMountable)MountableFactory.getVolume(LVMToMountnew,false);
                //get arraylists of mount points and devices for iteration at every step.
                listUDomDev=volumenew.getUDomDevices();
                listDevices=volumenew.getDevices();
                listMountPoints=volumenew.getMountPoints();
            }catch(TaskException e){
                log.info(e.getMessage());
                // A lookup failure does not stop task creation. The single returned callable
                // throws when run, so the workflow fails at execution time.
                return new Callable[]{getTasktoThrowException()};
            }
        }

        ret = new ArrayList<Callable>();

        // The order matters. Directories are created before devices are attached, and devices are
        // attached before they are mounted. The backup volume is mounted before the new one. The
        // plugin runs only once both are mounted. Teardown then unmounts before detaching, new
        // volume first, and releases both volumes last.
        switch(++myNextTaskIndex)
        {   case 1:
            //get the parser that builds the command
            log.info("read the template info and return command to run");
            return new Callable[] { new MidUpgradePluginParser(dataContainer.getVmBean(), dataContainer.getVsCollectionId())};

        case 2:
            //make backup directories
            for(String device: listMountPoints_backup){
                Callable call=new MakeDir(device, DomUCommandExecutorFactory.createDomUCommandExecutor());
                ret.add(call);
            }
            return ret.toArray(new Callable[ret.size()]);
        case 3:
            //attach backup devices
            for(int i=0; i<listDevices_backup.size(); i++){
                // listUDomDev_backup must have at least as many entries as listDevices_backup,
                // because both are read at the same index.
                ret.add(getAttachDiskDeviceTask(listDevices_backup.get(i), "udom",
                        listUDomDev_backup.get(i)));
            }
            return ret.toArray(new Callable[ret.size()]);
        case 4:
            //mount backup devices
            for(int i=0; i<listDevices_backup.size(); i++){
                ret.add(getMountDeviceTask(listUDomDev_backup.get(i), listMountPoints_backup.get(i)));
            }
            return ret.toArray(new Callable[ret.size()]);
        case 5:
            //make new directories
            for(String device: listMountPoints){
                Callable call=new MakeDir(device, DomUCommandExecutorFactory.createDomUCommandExecutor());
                ret.add(call);
            }
            return ret.toArray(new Callable[ret.size()]);

        case 6:
            //attach new devices
            for(int i=0; i<listDevices.size(); i++){
                ret.add(getAttachDiskDeviceTask(listDevices.get(i), "udom",
                        listUDomDev.get(i)));
            }
            return ret.toArray(new Callable[ret.size()]);
        case 7:
            //mount new devices
            for(int i=0; i<listDevices.size(); i++){
                ret.add(getMountDeviceTask(listUDomDev.get(i), listMountPoints.get(i)));
            }
            return ret.toArray(new Callable[ret.size()]);
        case 8:{
            //execute command
            ret.add(getMidUpgradePluginExecutor(listMountPoints.get(0), listMountPoints_backup.get(0)));
            return ret.toArray(new Callable[ret.size()]);
        }
        case 9:
            //unmount volume
            for(int i=0; i<listDevices.size(); i++){
                ret.add(getUnmountDeviceTask(listUDomDev.get(i), listMountPoints.get(i)));
            }	
            return ret.toArray(new Callable[ret.size()]);
        case 10:

            //detach new
            for(int i=0; i<listDevices.size(); i++){
                ret.add(getDetachDiskDeviceTask(listDevices.get(i), "udom", listUDomDev.get(i)));
            }
            return ret.toArray(new Callable[ret.size()]);
        case 11:
            //unmount backup devices
            for(int i=0; i<listDevices_backup.size(); i++){
                ret.add(getUnmountDeviceTask(listUDomDev_backup.get(i), listMountPoints_backup.get(i)));
            }
            return ret.toArray(new Callable[ret.size()]);
        case 12:
            //detach backup devices
            for(int i=0; i<listDevices_backup.size(); i++){
                ret.add(getDetachDiskDeviceTask(listDevices_backup.get(i), "udom", listUDomDev_backup.get(i)));
            }
            return ret.toArray(new Callable[ret.size()]);
        case 13:
            //close volumes
            return new Callable[] { new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    volume.release(LVMToMount, true);
                    volumenew.release(LVMToMountnew, false);
                    return null;
                }
            }};
        default:
            return null;
        }

    }
    /**
     * creates a midupgradeplugin executor
     * @param newMountPoint the mount point in the domU of the new lv
     * @param oldMountPoint the mount point in the domU of the backup lv
     * @return the MidUpgradePluginExecutor
     */
    private Callable getMidUpgradePluginExecutor(String newMountPoint, String oldMountPoint)  {
        log.info("creating mid upgrade plugin executor");
        return new MidUpgradePluginExecutor(dataContainer.getCommandToExecute(), BackupBeforeUpgradeTask.BACKUP_TEMPLATE_ENV_FILE, 
                TemplateBean.getAggregatePropertiesFile(dataContainer.getVsCollectionId()), oldMountPoint, newMountPoint, 
                dataContainer.getVmBean().getName(), DomUCommandExecutorFactory.createDomUCommandExecutor());
    }

    /**
     * creates a disk device task to attach the logical volume with the specified PhysPath at the specified device name in the specified domU
     * @param lv the path of the LV (eg /dev/Vol1_cdom/Disk1_cdom_0)
     * @param vmId the id of the virtual machine (eg "udom")
     * @param deviceName the path of the device (eg /dev/sdc)
     * @return the attach disk device task
     */
    private AttachDiskDeviceTask getAttachDiskDeviceTask(String lv, String vmId, String deviceName){
        log.info("Creating AttachDiskDeviceTask "+ lv+ " "+deviceName);
        DiskDeviceData data = new DiskDeviceData(DiskDeviceData.DiskType.block
                , DiskDeviceData.DeviceType.disk, lv, deviceName, "phy");
        return new AttachDiskDeviceTask(
                Dom0CommandExecutorFactory.createDom0CommandExecutor(), vmId, data);
    }

    /**
     * Creates a MountDeviceTask to mount the device at the mountpoint in the designated domU
     * @param devicePath the path of the device that needs to be mounted (eg /dev/sdc1)
     * @param mountPoint the mount point where the LV needs to be mounted
     * @return the MountDeviceTask that mounts the LV
     */
    private MountDeviceTask getMountDeviceTask(String devicePath, String mountPoint){
        log.info("Creating MountDeviceTask "+ devicePath+ " "+mountPoint);
        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
        // The domU device name must be bare, because "/dev/" is prepended. Example: "sdc1" becomes
        // "/dev/sdc1".
        return new MountDeviceTask(domUCommandExecutor, "/dev/"+devicePath, mountPoint);
    }

    /**
     * Creates a UnMountDeviceTask to unmount a mount point in a given domU
     * @param devicePath the path of the device that needs to be unmounted (eg /dev/sdc1)
     * @param mountPoint the mount point where the LV is mounted
     * @return the UnMountDeviceTask that unmounts the LV
     */
    private UnMountDeviceTask getUnmountDeviceTask(String devicePath, String mountPoint){
        log.info("Creating UnMountDeviceTask "+ devicePath+ " "+ mountPoint);
        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
        // As in mounting, "/dev/" is prepended to the bare device name.
        return new UnMountDeviceTask(domUCommandExecutor, "/dev/"+devicePath, 
                mountPoint);
    }

    /**
     * Creates a disk device task to detach the logical volume with the specified PhysPath at the specified device name in the specified domU
     * @param lv the LV that is being detached (eg /dev/sdc1_cdom_0)
     * @param vmId the id of the virtual machine that the LV will be detached from (eg "udom")
     * @param deviceName the name of the device (eg /dev/sdc1)
     * @return the detach disk device task
     */
    private DetachDiskDeviceTask getDetachDiskDeviceTask(String lv, String vmId, String deviceName){
        log.info("Creating DetachDiskDeviceTask "+ lv + " "+deviceName);
        DiskDeviceData data = new DiskDeviceData(DiskDeviceData.DiskType.block
                , DiskDeviceData.DeviceType.disk, lv, deviceName, "phy");
        return new DetachDiskDeviceTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(), 
                vmId, data);
    }

    /**
     * returns a callable whose execution throws an exception, making the calling workflow fail.
     * @return a callable that when it is called results in an exception.
     */
    private ThrowTaskExceptionTask getTasktoThrowException(){
        return new ThrowTaskExceptionTask();
    }

    /**
     * Callable that always throws a TaskException.
     */
    public class ThrowTaskExceptionTask implements Callable{

		@Override
		public Object call() throws TaskException {
			// The message is empty, so the log and workflow show no reason for the failure.
			throw new TaskException("");
		}
    	
    }



}
