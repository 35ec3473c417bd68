/*
 * Runs the Xen store dump command through XenCommandExecutor, parses the text with one
 * XenStoreParser into maps of disk and network helpers, and turns the helpers into Disk and
 * VirtualNetwork objects backed by OVF XML beans. The section methods call the list methods and
 * pack each element's underlying bean into a new DiskSectionType or NetworkSectionType. The
 * diskmap field is shared state: retrieveDiskInfo replaces it on every call, while
 * retrieveDiskInfoForVirtualSystem parses only when it is still null. So per-system lookups after
 * any earlier disk retrieval reuse that parse. Network retrieval always runs a fresh dump.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.PackageInfoRetriever;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.section.NetworkSection;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.Disk;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualNetwork;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.DiskImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.VirtualNetworkImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dmtf.schemas.ovf.envelope.x1.DiskSectionType;
import org.dmtf.schemas.ovf.envelope.x1.NetworkSectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualDiskDescType;

public class PackageInfoRetrieverImpl implements PackageInfoRetriever{
    
    private static Logger log = Logger.getLogger(PackageInfoRetrieverImpl.class);
        
    /**
     * Runs the shell commands; each retrieval wraps it in a new XenCommandExecutor.
     */
    CommandExecutor executor;
    
    /**
     * One parser per instance, reused by every retrieval.
     */
    private XenStoreParser xenStoreParser;

    public PackageInfoRetrieverImpl(CommandExecutor commandExecutor) {
        this.executor = commandExecutor;
        xenStoreParser = new XenStoreParser();    
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.PackageInfoRetriever#retrieveDiskInfo()
     */
    public List<Disk> retrieveDiskInfo() {
        XenCommandExecutor xencommand = new XenCommandExecutor(executor);
        CommandExecutorOutput output = xencommand.executeDumpXenStoreCommand();
                
        // Replaces the cached map, so a later retrieveDiskInfoForVirtualSystem works on this dump
        // instead of parsing again.
        diskmap = xenStoreParser.parseDisk(output.getOutput());
        ArrayList<Disk> diskList = new ArrayList<Disk>();
        Collection<DiskHelper> helpers = diskmap.values();
        Iterator<DiskHelper> iter = helpers.iterator();
        while (iter.hasNext()){
            DiskHelper helper = iter.next();
            // Each disk wraps a new, empty VirtualDiskDescType and gets only its id and the raw
            // capacity string from the helper; capacity is not rounded here, unlike in
            // retrieveDiskInfoForVirtualSystem.
            DiskImpl disk = new DiskImpl(VirtualDiskDescType.Factory.newInstance());
            disk.setDiskId(helper.getId());
            disk.setCapacity(helper.getCapacity());
            diskList.add(disk);             
        }
        return diskList;
    }
    
    /**
     * Disk helpers from the last parsed dump, keyed as XenStoreParser.parseDisk keys them; null
     * until a disk retrieval runs.
     */
    HashMap<String,DiskHelper> diskmap;
    
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.PackageInfoRetriever#retrieveNetworkInfo()
     */
    public List<VirtualNetwork> retrieveNetworkInfo(){
        XenCommandExecutor xencommand = new XenCommandExecutor(executor);
        CommandExecutorOutput output;
        // A thrown exception and a null output both end here as a RuntimeException carrying the
        // cause, after an info log.
        try {
           output = xencommand.executeDumpXenStoreCommand();
           if (output == null)
               throw new IOException("output from execute was null.");
        } catch (Exception e) {
            log.info("CommandExecutor threw an exception", e); //$NON-NLS-1$
            throw new RuntimeException("CommandExecutor threw an Exception",e); //$NON-NLS-1$
        }
  
        if (log.isFineEnabled())
            log.fine("output.getOutput() is " + output.getOutput());//$NON-NLS-1$
        
        HashMap<String, NetworkHelper> netmap = xenStoreParser.parseNetwork(output.getOutput());

        if (log.isFineEnabled())
            log.fine("netmap size is " + netmap.size());//$NON-NLS-1$

        ArrayList<VirtualNetwork> netList = new ArrayList<VirtualNetwork>();
        Collection<NetworkHelper> helpers = netmap.values();
        Iterator<NetworkHelper> iter = helpers.iterator();
        if (log.isFineEnabled())
            log.fine("size of helpers " + helpers.size());//$NON-NLS-1$

        // names of networks already added, so each network is listed once.
        Set<String> networkNames = new HashSet<String>( );
        // Map iteration order is unspecified, so when several helpers share a network name,
        // whichever is reached first supplies the type.
        while (iter.hasNext()){
            NetworkHelper helper = iter.next();
            if (log.isFineEnabled())
                log.fine("helper.toString(): " + helper.toString());//$NON-NLS-1$
            String netName = helper.getNetworkName();
            String netType = helper.getNetworkType();
            
            // networks without a name are skipped.
            if ((netName != null) && !networkNames.contains( netName ) ){
                VirtualNetwork net = new VirtualNetworkImpl(NetworkSectionType.Network.Factory.newInstance());
                net.setName(netName);
                
                // setting the virtual network type attribute.
                
                if (netType != null){
                    // The type is kept as an extra attribute in the Jaltatia OVF namespace. Only
                    // "bridge", in any letter case, also gets a description.
                    net.setOtherAttribute( "networkType", 
                                           "http://xml.jaltatia.com/vsp/schema/2008/08/jaltatia_ovf",
                                           netType );
                    if ( netType.equalsIgnoreCase("bridge")){
                        net.setDescription( "bridge network");
                    }
                    
                }
                netList.add(net);
                // Recording the name only after adding means a second helper with the same name,
                // for example "net0", produces no second network.
                networkNames.add(netName);
            }
            
        }
        
        return netList;
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.PackageInfoRetriever#retrieveDiskSectionInfo()
     */
    public DiskSection retrieveDiskSectionInfo(){
        // Reruns the dump through retrieveDiskInfo, so this also refreshes diskmap.
        List<Disk> diskList = retrieveDiskInfo();
        DiskSectionType diskSectionType = DiskSectionType.Factory.newInstance(); 
        VirtualDiskDescType[] diskArray = new VirtualDiskDescType[diskList.size()];
        for (int i = 0; i < diskList.size(); i++){
            // Each Disk must implement Binding with a VirtualDiskDescType underneath, as the
            // DiskImpl objects from retrieveDiskInfo do; an empty list yields a section with an
            // empty disk array.
            diskArray[i] = (VirtualDiskDescType)((Binding)diskList.get(i)).getUnderlyingJavaBinding();
        }
        diskSectionType.setDiskArray(diskArray);
        return new DiskSectionImpl(diskSectionType);
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.PackageInfoRetriever#retrieveNetworkSectionInfo()
     */
    public NetworkSection retrieveNetworkSectionInfo(){
        List<VirtualNetwork> networkList = retrieveNetworkInfo();
        NetworkSectionType networkSectionType = NetworkSectionType.Factory.newInstance();
        NetworkSectionType.Network[] networkArray = new NetworkSectionType.Network[networkList.size()];
        for (int i = 0; i < networkList.size(); i++){
            // Same unwrapping as the disk section: each network's underlying
            // NetworkSectionType.Network bean goes into the array in list order.
            networkArray[i] = (NetworkSectionType.Network)((Binding)networkList.get(i)).getUnderlyingJavaBinding();
        }
        networkSectionType.setNetworkArray(networkArray);
        return new NetworkSectionImpl(networkSectionType);
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.PackageInfoRetriever#retrieveDiskInfoForVirtualSystem(com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem)
     */
    public List<Disk> retrieveDiskInfoForVirtualSystem(VirtualSystem vs){
    	// Only a call that finds no cached map runs the dump; later calls see the same disks until
    	// retrieveDiskInfo replaces the map.
    	if (diskmap == null) {
            XenCommandExecutor xencommand = new XenCommandExecutor(executor);
            CommandExecutorOutput ceo = xencommand.executeDumpXenStoreCommand();
            // parse the xenstore dump for the disk sections
    		diskmap = xenStoreParser.parseDisk(ceo.getOutput());
    	}
	         
        Collection<DiskHelper> helpers = diskmap.values();
        Iterator<DiskHelper> iter = helpers.iterator();
        ArrayList<Disk> diskList = new ArrayList<Disk>();
        while (iter.hasNext()){
            DiskHelper helper = iter.next();
            helper.getId();
            // A disk belongs to the system when the helper's name equals the system id; every
            // helper is checked, so a system can get several disks.
            if (helper.getName().equals(vs.getId())){
            	Disk disk = DefaultVirtapiTypesFactory.getInstance().createDisk();
	            disk.setDiskId(helper.getId());
	            if (helper.getCapacity() != null) {
	            	// Helper capacity is in bytes and is turned into whole gigabytes, matching the
	            	// GigaBytes units set below.
	            	disk.setCapacity(roundUpDiskCapacity(helper.getCapacity()));
	            }
	            else {
	            	disk.setCapacity("0"); // set the capacity to "0" if the helper doesnot as any.
	            }
                disk.setCapacityAllocationUnits("GigaBytes");
	            disk.setFormat(helper.getType());
	            diskList.add(disk);
	            if (log.isFinestEnabled()) {
	            	log.finest("adding disk for vs id = " + vs.getId() + " helper.getName = " + helper.getName());
	            	log.finest(helper.getId());
	            	log.finest(helper.getName());
	            	log.finest(helper.getCapacity());
	            	log.finest(helper.getType());
	            }
            }
              
        }
    	return diskList;
    }

		/**
	 * Rounds up the given capacity to the nearest GB.
	 * 
	 * @param capacity
	 *            the capacity in bytes, as a string representation of a
	 *            decimal integer.
	 * @return capacity in GB, as a string representation of a decimal,
	 *         rounded up to a whole number.
	 * @throws IllegalArgumentException
	 */	
	private String roundUpDiskCapacity(String capacity)
			throws IllegalArgumentException {
		// Divides bytes by 2^30 in floating point and rounds up: "1073741824" gives 1.0 and "1",
		// "1073741825" gives about 1.0000000009 and "2", and "0" gives "0". Non-numeric text makes
		// Long.parseLong throw NumberFormatException, an IllegalArgumentException.
		final long GB = 1024L * 1024L * 1024L;
		double dSize = ((1.0 * Long.parseLong(capacity)) / GB);
		double ceiling = Math.ceil(dSize);
		// Results above Integer.MAX_VALUE gigabytes are clamped to Integer.MAX_VALUE by the
		// narrowing conversion.
		int iSize = new Double(ceiling).intValue();
		if (log.isFineEnabled()) {
			log.fine("capacity = , dsize = " + dSize + ", ceiling = " + ceiling
					+ ", iSize = " + iSize);
		}
		return String.valueOf(iSize);
	
	}
}
