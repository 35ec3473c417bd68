/*
 * Runs shell commands through a CommandExecutor, using a default one when none is given: one dumps
 * the xenstore through a helper script whose path includes OvfCreatorVersion.version, the other
 * lists domains with xm list -l and scans the text for a volume's bootable flag. Executor
 * exceptions and non-empty error text both become RuntimeExceptions.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.OvfCreatorVersion;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

public class XenCommandExecutor {

    private static Logger log = Logger.getLogger(XenCommandExecutor.class);

    private CommandExecutor commandExecutor;
    
    
    /**
     * Constructor; falls back to a default executor when none is given.
     * @param exec
     */
    public XenCommandExecutor(CommandExecutor exec) {
        if ( exec == null) {
            this.commandExecutor = new CommandExecutor();
        } else {
            this.commandExecutor = exec;
        }
    }
    
    /**
     * Execute the dumpxenstore command .
     */
    public CommandExecutorOutput executeDumpXenStoreCommand() {
        
        // Running through /bin/sh -c lets the shell resolve the versioned script path and run it
        // with sh.
        String[] cmd = {
                "/bin/sh",
                "-c",
                "sh /opt/jaltatia/vsp/ovfcreator/"+ OvfCreatorVersion.version +"/bin/.helpers/dumpxenstore"
                };
        
        CommandExecutorOutput output=null;
        try {
            output = commandExecutor.execute(cmd);
        } catch (Exception e) {
            log.info("CommandExecutor threw an exception",e);
            throw new RuntimeException ("CommandExecutor threw an Exception",e );   
        }

        // Any non-empty error text counts as failure even when output was also produced; a null or
        // empty error is accepted.
        if (output != null && output.getError() !=null && output.getError().length()> 0 ) {
            throw new RuntimeException("got an error from CommandExecutor " + output.getError());
        }

        if (output != null){
            log.fine("output from CommandExecutor \n" + output.getOutput() );
        } else {
            log.fine("output from CommandExecutor \n is null" );    
        }
        
        
        // May be null when the executor gave back no output object; callers must check.
        return output;  
    }

    
    /**
     * Returns true only when, in the listing text after the first occurrence of lvname, the first
     * "bootable" begins the text "bootable 1"; "bootable 0" there gives false.
     */
    public boolean isDiskBootable(String lvname) {

        String[] cmd = {
                "/bin/sh",
                "-c",
                "xm list -l"
                };
        
        CommandExecutorOutput output=null;
        try {
            output = commandExecutor.execute(cmd);
        } catch (Exception e) {
            throw new RuntimeException ("CommandExecutor threw an Exception",e );   
        }

        if (output != null && output.getError() !=null && output.getError().length()> 0 ) {
            throw new RuntimeException("got an error from CommandExecutor " + output.getError());
        }

        String commandOutput = output.getOutput();

        // If lvname or "bootable" is absent, indexOf gives -1 and substring throws, which the
        // catch turns into false, as it does for a null lvname.
        try {
            commandOutput = commandOutput.substring(commandOutput.indexOf(lvname));

            commandOutput = commandOutput.substring(commandOutput.indexOf("bootable"));
           
            if (commandOutput.indexOf("bootable 1") !=0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }    
        
        return true;
    }
}
