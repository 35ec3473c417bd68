/*
 * Builds a disk image by running the genimg helper from the installed ovfcreator version through
 * /bin/sh -c. It passes the compression algorithm, the disk's logical volume, a snapshot volume
 * name and the image name. The volume group comes from a fresh Xen store dump parsed on each call,
 * falling back to "VolGroup00". The snapshot lives in the same group under the disk id plus
 * "_snapshot". Failures are only printed: an exception from execute leaves no result and the
 * method returns normally.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.OvfCreatorVersion;
import com.jaltatia.vsp.virtapi.firstshot.SnapshotImageRetriever;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.virtapi.firstshot.types.Disk;

import java.util.Collection;
import java.util.HashMap;

public class SnapshotImageRetrieverImpl implements SnapshotImageRetriever {

    private CommandExecutor commandExecutor;
    private XenCommandExecutor xenCommandExecutor;
    public SnapshotImageRetrieverImpl(CommandExecutor commandExecutor) {
       this.commandExecutor = commandExecutor;
       this.xenCommandExecutor = new XenCommandExecutor(commandExecutor);
    }
    
    public void getSnapshotImage(Disk disk, String imageName, String compressionAlgorithm) {
        if (disk == null)
            throw new RuntimeException("method parameter Disk is null. Cannot create snapshot image without knowing which volume to create a snapshot of");
       
        // find the volume group holding the given disk; the snapshot is created in it.
        String volgroup = getVolGroup(disk.getDiskId());
        
        // construct the snapshot volume name.
        String snapshotlv = "/dev/"  + volgroup + "/" + getSnapshotName(disk.getDiskId());
         
        
        String []  cmd = new String[3];
        cmd[0] = "/bin/sh";
        cmd[1] = "-c";
        // Each argument is single-quoted. For disk id "d1" in group "VolGroup00", the source is
        // '/dev/VolGroup00/d1' and the snapshot '/dev/VolGroup00/d1_snapshot'.
        cmd[2] = "/opt/jaltatia/vsp/ovfcreator/"+OvfCreatorVersion.version+"/bin/.helpers/genimg " + shellQuote(compressionAlgorithm) + " " + shellQuote("/dev/" + volgroup + "/" + disk.getDiskId()) + " " + shellQuote(snapshotlv) + " " + shellQuote(imageName);
        CommandExecutorOutput ceo = null;
        try{
            System.out.println("Running: " + cmd[2]);
            ceo = commandExecutor.execute(cmd);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Only the exact "No medium found" message on /dev/hda gets the guidance; any other error
        // text falls through to printing standard output, and stderr is not shown.
        if ( ceo != null &&  ceo.getError() != null && ceo.getError().length() != 0 && 
                ceo.getError().contains("/dev/hda: open failed: No medium found")){
            System.out.println("========= GOT AN ERROR =====");
            System.out.println("Seems like an innocuous error caused by Xen's lv commands.  - . Following is the error");
            System.out.println(ceo.getError());
            System.out.println("This can be fixed by excluding the /dev/hda device (which is the DVD drive) from LV consideration.");
            System.out.println("To do this edit the file /etc/lvm/lvm.conf and change the line ");
            System.out.println("filter = [ \"a/.*/\" ]");
            System.out.println("to");
            System.out.println("filter = [ \"a/.*/\", \"r|/dev/hda|\" ]");
            System.out.println("and then run vgscan");
            System.out.println("======\n\n");
        } else if (ceo != null) {
        System.out.println("Result: ");
        System.out.println(ceo.getOutput());
        }        
    }
    
    /**
     * Returns the group of the first helper whose id matches; with no match, or no disks parsed,
     * the default group is used.
     */
    private String getVolGroup(String diskId) {
       CommandExecutorOutput co = xenCommandExecutor.executeDumpXenStoreCommand();
       HashMap<String,DiskHelper> map = new XenStoreParser().parseDisk(co.getOutput());
       Collection<DiskHelper> helpers = map.values();
       
       for (DiskHelper diskHelper: helpers){
           if (diskHelper.getId().equals(diskId))
               return diskHelper.getVolGroupName();
       }
       // return default
       return "VolGroup00";
    }
    
    
    /**
     * Given a diskid/lvid, return a string name to use for the snapshot.
     * @param diskId like f55344e1-4616-492d-9ab3-e299b24b36a6_file
     * @return string like f55344e1-4616-492d-9ab3-e299b24b36a6_file_snapshot
     */
    private String getSnapshotName(String diskId){
        return diskId + "_snapshot";
    }

    // wraps an argument in single quotes so the shell takes it literally
    private static String shellQuote(String arg) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it, so O'Brien
        // becomes 'O'\''Brien'; a null argument becomes the text 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }
}
