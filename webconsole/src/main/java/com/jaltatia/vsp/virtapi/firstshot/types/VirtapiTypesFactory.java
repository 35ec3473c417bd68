package com.jaltatia.vsp.virtapi.firstshot.types;

import com.jaltatia.vsp.virtapi.firstshot.helpertypes.DedicatedNIC;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualNIC;
import com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection;
import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.section.NetworkSection;
import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;
import com.jaltatia.vsp.virtapi.firstshot.section.StartupSection;

import java.io.File;
import java.util.List;

import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemType;

/**
 * VirtapiTypesFactory Interface
 * 
 */
public interface VirtapiTypesFactory {

    /*
     * Returning an object generated from an existing OVF
     */
    public Envelope parseOVF(final File ovfFile);
    
    /**
     * Returns an empty Envelope based on a new OVF
     * 
     * @return The empty Envelope object
     */
    public Envelope createEnvelope();

    /**
     * Returns an empty VirtualSystem object
     * 
     * @return The empty VirtualSystem object
     */
    public VirtualSystem createVirtualSystem();
    
    /**
     * Returns a VirtualSystem object wrapping the given VirtualSystemType
     * 
     * @return The VirtualSystem object
     */
    public VirtualSystem createVirtualSystem(VirtualSystemType vst);

    /**
     * Returns a new VirtualSystemCollection object.
     * 
     * @param vslist List of VirtualSystems, each containing one VirtualSystem object.
     * @param applianceName Name for the VirtualSystemCollection
     * @return The newly built VirtualSystemCollection object
     */
    public VirtualSystemCollection createVirtualSystemCollection(final List<VirtualSystem> vslist, String applianceName);

    /**
     * Returns a new VirtualSystemCollection object.
     * 
     * @param vslist List of VirtualSystems, each containing one VirtualSystem object.
     * @return The newly built VirtualSystemCollection object
     */
    public VirtualSystemCollection createVirtualSystemCollection(final List<VirtualSystem> vslist);

    /**
     * Return a new VirtualDiskDescType disk type object.
     * 
     * @return newly minted disk object
     */
    public Disk createDisk();
    
    /**
     * Returns a new File object.
     * 
     * @return newly minted avayafile object
     */
    public JaltatiaFile createFile();
    
    /**
     * Returns a new References object.
     * 
     * @return newly minted references object
     */
    public References createReferences();

    /**
     * Return a new DiskSection
     * 
     * @return DiskSection newly built section
     */
    public DiskSection createDiskSection();

    /**
     * Return a new VirtualNetwork
     * 
     * @return VirtualNetwork newly built virtual network
     */
    public VirtualNetwork createVirtualNetwork();
    /**
     * Return a new NetworkSection
     * 
     * @return NetworkSection newly built section
     */
    public NetworkSection createNetworkSection();
    
    /**
     * Return a new ProductSection based on productSectionType
     * 
     * @return the new Product section object
     */
    public ProductSection createProductSection();
    
    /**
     *  Return a new Product Property based on ProductPropertyType
     *  
     *  @return the new Product Property object
     */
    public ProductProperty createProductProperty();
    
    /**
     * Return a new StartupSection
     * 
     * @return StartupSection newly built section
     */
    public StartupSection createStartupSection();
    
    /**
     * Return a new StartupItem for the StartupSection
     * 
     * @return StartupItem newly built section
     */
    public StartupItem createStartupItem();
    
    /**
     * Return a new JaltatiaSection 
     * @return JaltatiaSection newly built section
     */
    public JaltatiaSection createJaltatiaSection();

    /**
     * 
     * Return a new AvBoot object
     *  
     */
    public AvBoot createAvBoot();

    /**
     *  Return a new WebHook
     *  
     * @return WebHook newly built WebHook
     */
    public WebHook createWebHook();
    
    /**
     *  Return a new CodeHook
     *  
     * @return CodeHook newly built CodeHook
     */
    public CodeHook createCodeHook();

    /**
     *  Return a new SanityHook
     *  
     * @return SanityHook newly built SanityHook
     */
    public SanityHook createSanityHook();
    
    /**
     *  Return a new GUIExtesion
     *  
     * @return GUIExtension newly built GUIExtension
     */
    public GUIExtension createGUIExtension();
    
    /**
     *  Return a new Upgrade
     *  
     * @return Upgrade newly built Upgrade
     */
    public Upgrade createUpgrade();
    
    /**
     *  Return a new PreviousVersion
     *  
     * @return PreviousVersion newly built PreviousVersion
     */
    public PreviousVersion createPreviousVersion();

    /**
     *  Return a new AvVirtualDiskDesc
     *  
     * @return AvVirtualDiskDesc newly built AvVirtualDiskDesc
     */
    public AvVirtualDiskDesc createAvVirtualDiskDesc();

	/**
	 * Returns a new VirtualCPU helper for VirtualSystem.setVHSVirtualCPU. The default factory
	 * builds it with a no-argument constructor, not around a fresh schema object. It therefore
	 * starts with whatever defaults its class sets.
	 */
	public VirtualCPU createVirtualCPU();

	/**
	 * Returns a new DedicatedNIC helper for VirtualSystem.addVHSDedicatedNIC. Each call yields a
	 * new object, so one is needed for every NIC added.
	 */
	public DedicatedNIC createDedicatedNIC();

	/**
	 * Returns a new VirtualMemory helper for VirtualSystem.setVHSMemory. The default factory
	 * implements it with MemoryImpl, whose name differs from the interface's.
	 */
	public VirtualMemory createVirtualMemory();

	/**
	 * Returns a new VirtualNIC helper for VirtualSystem.addVHSVirtualNIC. The default factory
	 * returns a new object on each call and shares nothing between calls.
	 */
	public VirtualNIC createVirtualNIC();

}
