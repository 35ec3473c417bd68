/*
 * Sorts VMs by comparing the installed template's VM list with the upgrade template's list,
 * matching entries by name. Each static method runs nested loops over both lists and returns a new
 * list. A changed VM is a same-named pair that VMBean.equals says differ. A new or deleted VM is a
 * name that appears in only one of the two lists.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.VMBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Compare VMs of the installed template with the to be installed (upgrade) template
 */
public class VMBeanComparator {

    private static transient Logger logger = LoggerHelper.getLogger(VMBeanComparator.class);

    /**
     * Returns the upgrade-side bean of each changed pair, in upgradeVms order. An upgrade VM is
     * added once for each differing installed VM with the same name.
     */
    public static List<VMBean> findUpgradedVmsOnTemplateUpgrade(List<VMBean> installedVms, List<VMBean> upgradeVms) {
        List<VMBean> upgradedVmsOnTemplateUpgrade = new ArrayList<VMBean>();
        for(VMBean uvm: upgradeVms){
            for(VMBean vm: installedVms){
                if(vm.getName().equals(uvm.getName()) &&
                        !uvm.equals(vm)){
                    upgradedVmsOnTemplateUpgrade.add(uvm);
                }
            }
        }
        return upgradedVmsOnTemplateUpgrade;
    }

    /**
     * Uses the same matching as above but returns the installed-side bean, so the two results line
     * up pair by pair.
     */
    public static List<VMBean> findVmsToUpgradeOnTemplateUpgrade(List<VMBean> installedVms, List<VMBean> upgradeVms) {
        List<VMBean> upgradedVmsOnTemplateUpgrade = new ArrayList<VMBean>();
        for(VMBean uvm: upgradeVms){
            for(VMBean vm: installedVms){
                if(vm.getName().equals(uvm.getName()) &&
                        !uvm.equals(vm)){
                    upgradedVmsOnTemplateUpgrade.add(vm);
                }
            }
        }
        return upgradedVmsOnTemplateUpgrade;
    }

    /**
     * Returns upgrade VMs whose name appears nowhere in installedVms; no other fields are
     * compared.
     */
    public static List<VMBean> findNewVmsInstalledOnTemplateUpgrade(List<VMBean> installedVms, List<VMBean> upgradeVms) {
        List<VMBean> newVmsInstalledOnTemplateUpgrade = new ArrayList<VMBean>();
        for(VMBean uvm: upgradeVms){
            boolean isNewVm = true;
            for(VMBean vm: installedVms){
                if(vm.getName().equals(uvm.getName())){
                    isNewVm = false;
                    break;
                }
            }
            if(isNewVm){
                newVmsInstalledOnTemplateUpgrade.add(uvm);
            }
        }
        return newVmsInstalledOnTemplateUpgrade;
    }

    /**
     * Returns installed VMs whose name appears nowhere in upgradeVms, in installedVms order.
     */
    public static List<VMBean> findDeletedVmsOnTemplateUpgrade(List<VMBean> installedVms, List<VMBean> upgradeVms) {
        List<VMBean> deletedVmsOnTemplateUpgrade = new ArrayList<VMBean>();
        for(VMBean vm: installedVms){
            boolean isDeletedVm = true;
            for(VMBean uvm: upgradeVms){
                if(vm.getName().equals(uvm.getName())){
                    isDeletedVm = false;
                    break;
                }
            }
            if(isDeletedVm){
                deletedVmsOnTemplateUpgrade.add(vm);
            }
        }
        return deletedVmsOnTemplateUpgrade;
    }
}
