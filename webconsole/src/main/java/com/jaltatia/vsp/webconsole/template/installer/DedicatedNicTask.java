/*
 * Attaches dedicated physical NICs to a VM as a reversible workflow step. Both call and undo walk
 * the VM bean's NIC list and act only on entries marked assigned. They pass each entry's PCI id
 * and default location to the shared utility, to add the NIC or to remove it.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.DedicatedNicUtilities;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class DedicatedNicTask implements Serializable, Callable<Boolean>, Undoable {

    private static transient Logger logger = LoggerHelper.getLogger(DedicatedNicTask.class);
    private static final long serialVersionUID = 1L;
    /**
     * The same bean is read by call and undo, so its assigned flags should not change between
     * them, or undo will act on a different set.
     */
    private VMBean vmBean;

    public DedicatedNicTask(VMBean vmBean) {
        this.vmBean = vmBean;
    }
    
    @Override
    public Boolean call() throws TaskException {
        logger.info("DedicatedNICTask: " + vmBean.getName());
            
        // Any NIC not marked assigned is skipped. A VM with no assigned NICs leaves the system
        // unchanged and still returns true.
        for (DedicatedNic dNic : vmBean.getNicBeans()){
            if (dNic.isAssigned()){
                logger.info("Adding dedicated NIC " + dNic.getVmNetworkInterface() + " of " + dNic.getVmName() + " on " + dNic.getPhysicalInterface() );
                DedicatedNicUtilities.addDedicatedNic(dNic.getPciId(), dNic.getNicDefaultLocation());
            }
        }
        
        return true;
    }
    @Override
    public void undo() {
        logger.info("Undo DedicatedNICTask: " + vmBean.getName());
        
        // Undo walks every assigned NIC regardless of how far call got, so it may try to remove
        // NICs that were never added.
        for (DedicatedNic dNic : vmBean.getNicBeans()){
            if (dNic.isAssigned()){
                logger.info("Removing dedicated NIC " + dNic.getVmNetworkInterface() + " of " + dNic.getVmName() + " on " + dNic.getPhysicalInterface() );
                DedicatedNicUtilities.removeDedicatedNic(dNic.getPciId(), dNic.getNicDefaultLocation());
            }
        }        
    }

    @Override
    public void clearUndoState() {
    }

    @Override
    public String getUndoProblem() {
        return null;
    }

}
