/*
 * Holds one instance of each dataset type and exposes them through a shared static DataManager.
 * That static instance is created eagerly when the class loads. getInstance and getDataManager
 * return the same field, so setDataManager swaps the object that both of them return. Each dataset
 * also has its own setter, so one implementation can be replaced without touching the others. The
 * constructor fills every field with a default, using DomainDatasetImpl for domains.
 */
package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.vsp.webconsole.virtapi.libvirt.DomainDatasetImpl;

public class DataManager {

    private static DataManager dataManager = new DataManager();

    private DomainDataset domainDataset;
    private NetworkConfigurationDataset networkConfigurationDataset;
    private KeyboardLayoutDataset keyboardLayoutDataset;
    private AlarmDataset alarmDataset;
    private PatchDataset patchDataset;

    /**
     * The constructor is public, so callers can build their own DataManager and install it with
     * setDataManager; each new one gets its own fresh dataset instances.
     */
    public DataManager() {
    	// default values to be used. this allows us to reconfigure any dataset.
    	domainDataset = new DomainDatasetImpl();
    	networkConfigurationDataset = new NetworkConfigurationDataset();
    	keyboardLayoutDataset = new KeyboardLayoutDataset();
    	alarmDataset = new AlarmDataset();
    	patchDataset = new PatchDataset();
    }

    public static DataManager getInstance() {
        return dataManager;
    }

    public static DataManager getDataManager() {
        return dataManager;
    }

    /**
     * Datasets set on the previous instance are not carried over to the new one.
     */
    public static void setDataManager(DataManager dataManager) {
        DataManager.dataManager = dataManager;
    }

    public DomainDataset getDomainDataset() {
        return domainDataset;
    }

    public void setDomainDataset(DomainDataset domainDataset) {
        this.domainDataset = domainDataset;
    }

    public NetworkConfigurationDataset getNetworkConfigurationDataset() {
        return networkConfigurationDataset;
    }


    public void setNetworkConfigurationDataset(
            NetworkConfigurationDataset networkConfigurationDataset) {
        this.networkConfigurationDataset = networkConfigurationDataset;
    }


    public KeyboardLayoutDataset getKeyboardLayoutDataset() {
        return keyboardLayoutDataset;
    }

    public void setKeyboardLayoutDataset(KeyboardLayoutDataset keyboardLayoutDataset) {
        this.keyboardLayoutDataset = keyboardLayoutDataset;
    }

    public AlarmDataset getAlarmDataset() {
        return alarmDataset;
    }

    public void setAlarmDataset(AlarmDataset alarmDataset) {
        this.alarmDataset = alarmDataset;
    }

    public PatchDataset getPatchDataset() {
        return patchDataset;
    }

    public void setPatchDataset(PatchDataset patchDataset) {
        this.patchDataset = patchDataset;
    }

}
