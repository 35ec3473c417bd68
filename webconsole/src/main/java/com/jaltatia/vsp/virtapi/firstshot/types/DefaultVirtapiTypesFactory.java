/*
 * Builds the wrapper objects of the virtapi types API. Most create methods make an empty schema
 * object with its generated Factory.newInstance() and wrap it in the matching Impl class, so each
 * call returns a separate, unpopulated element. The CPU, NIC and memory helper types are instead
 * built with no-argument constructors. Envelopes come either empty or read from an OVF file. One
 * shared factory is handed out by getInstance, created on its first call.
 */
package com.jaltatia.vsp.virtapi.firstshot.types;

import com.jaltatia.ovf.envelope.extns.AvBootType;
import com.jaltatia.ovf.envelope.extns.AvVirtualDiskDescType;
import com.jaltatia.ovf.envelope.extns.JaltatiaSectionType;
import com.jaltatia.ovf.envelope.extns.CodeHookType;
import com.jaltatia.ovf.envelope.extns.GUIExtensionType;
import com.jaltatia.ovf.envelope.extns.PreviousVersionType;
import com.jaltatia.ovf.envelope.extns.SanityHookType;
import com.jaltatia.ovf.envelope.extns.UpgradeType;
import com.jaltatia.ovf.envelope.extns.WebHookType;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.DedicatedNIC;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualNIC;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.impl.DedicatedNICImpl;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.impl.MemoryImpl;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.impl.VirtualCPUImpl;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.impl.VirtualNICImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.JaltatiaSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.DiskSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.NetworkSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.ProductPropertyImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.ProductSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.StartupSectionImpl;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection;
import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.section.NetworkSection;
import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;
import com.jaltatia.vsp.virtapi.firstshot.section.StartupSection;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.AvVirtualDiskDescImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.JaltatiaFileImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.CodeHookImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.DiskImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.EnvelopeImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.GUIExtensionImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.ReferencesImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.SanityHookImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.StartupItemImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.UpgradeImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.VirtualNetworkImpl;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.VirtualSystemCollectionImpl2;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.VirtualSystemImpl2;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.WebHookImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dmtf.schemas.ovf.envelope.x1.DiskSectionType;
import org.dmtf.schemas.ovf.envelope.x1.FileType;
import org.dmtf.schemas.ovf.envelope.x1.NetworkSectionType;
import org.dmtf.schemas.ovf.envelope.x1.ProductSectionType;
import org.dmtf.schemas.ovf.envelope.x1.ReferencesType;
import org.dmtf.schemas.ovf.envelope.x1.StartupSectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualDiskDescType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemType;

public class DefaultVirtapiTypesFactory implements VirtapiTypesFactory {
	/**
	 * Shared instance; null until getInstance first runs.
	 */
	private static VirtapiTypesFactory virtapiTypesFactory;
	
	/**
	 * Creates the factory on the first call and returns that same instance on every later call.
	 */
	public static VirtapiTypesFactory getInstance() {
		if (virtapiTypesFactory == null) {
			virtapiTypesFactory = new DefaultVirtapiTypesFactory(); 
		}
		return virtapiTypesFactory;
	}
	
	public Envelope createEnvelope() {
		return new EnvelopeImpl();
	}
	
	/**
	 * Reading of the given file is left wholly to the EnvelopeImpl constructor, so any parsing
	 * behaviour and any exception come from there.
	 */
	public Envelope parseOVF(final File ovfFile) {
		return new EnvelopeImpl(ovfFile);
	}
	
	public VirtualSystem createVirtualSystem() {
	    // Starts from a fresh, empty VirtualSystemType; the overload below wraps a schema object
	    // the caller already has.
	    VirtualSystemType vs = VirtualSystemType.Factory.newInstance();
	    return new VirtualSystemImpl2(vs);
	}
	
    /**
     * Passes vst to the wrapper unchanged instead of building a new schema object.
     */
    public VirtualSystem createVirtualSystem(VirtualSystemType vst) {
        return new VirtualSystemImpl2(vst);
    }
	
    public VirtualSystemCollection createVirtualSystemCollection(final List<VirtualSystem> vslist, String applianceName) {
        // A null list is replaced with a new empty ArrayList so the collection is never built with
        // null; a non-null list is passed on as given.
        if(vslist == null) {
            return new VirtualSystemCollectionImpl2(new ArrayList<VirtualSystem>(), applianceName);
        }
        else {
            return new VirtualSystemCollectionImpl2(vslist,applianceName);
        }
    }
    
    public VirtualSystemCollection createVirtualSystemCollection(final List<VirtualSystem> vslist) {
        // Supplies "appliance" as the name, so createVirtualSystemCollection(null) yields an empty
        // collection named appliance.
        return createVirtualSystemCollection(vslist, "appliance");
    }
    
    public Disk createDisk() {
        VirtualDiskDescType vdisk = VirtualDiskDescType.Factory.newInstance();
        return new DiskImpl(vdisk);
    }
    
    public DiskSection createDiskSection() {
    	DiskSectionType diskSectionType = DiskSectionType.Factory.newInstance();
        return new DiskSectionImpl(diskSectionType);
    }
    
    /**
     * Tries to build the section through a new CommandExecutor. If that constructor or the
     * NetworkSectionImpl constructor throws any Exception, the exception is swallowed and the
     * method falls back to wrapping an empty NetworkSectionType. A caller therefore gets a section
     * back instead of an exception, but cannot tell from the result which path was taken.
     */
    public NetworkSection createNetworkSectionfromDom0() {
        try {

            return new NetworkSectionImpl(new CommandExecutor());
        } catch (Exception e) {
            NetworkSectionType networkSectionType = NetworkSectionType.Factory.newInstance();
            return new NetworkSectionImpl(networkSectionType);
        }
    } 

    /**
     * Unlike createNetworkSectionfromDom0, uses no CommandExecutor and always starts from an empty
     * section.
     */
    public NetworkSection createNetworkSection() {
    	NetworkSectionType networkSectionType = NetworkSectionType.Factory.newInstance();
    	return new NetworkSectionImpl(networkSectionType);
    }

    public VirtualNetwork createVirtualNetwork() {
        // Network is a type nested in NetworkSectionType; the new entry is created on its own, not
        // inside any section.
        NetworkSectionType.Network network = NetworkSectionType.Network.Factory.newInstance();
        return new VirtualNetworkImpl(network);
    }

    public JaltatiaFile createFile() {
        FileType fileType=FileType.Factory.newInstance();
        return new JaltatiaFileImpl(fileType);
    }
    
    public References createReferences() {
        ReferencesType referencesType=ReferencesType.Factory.newInstance();
        return new ReferencesImpl(referencesType);
    }
    
    public StartupSection createStartupSection() {
        StartupSectionType startupSectionType = StartupSectionType.Factory.newInstance();
        return new StartupSectionImpl(startupSectionType);
    }
    
    public StartupItem createStartupItem() {
        // Item is nested in StartupSectionType; the returned item is created on its own, not
        // inside any startup section.
        StartupSectionType.Item item = StartupSectionType.Item.Factory.newInstance();
        return new StartupItemImpl(item);
    }
    
    public JaltatiaSection createJaltatiaSection() {
        return new JaltatiaSectionImpl(JaltatiaSectionType.Factory.newInstance());
    }
    
    public ProductSection createProductSection() {
        ProductSectionType productSectionType = ProductSectionType.Factory.newInstance();
        return new ProductSectionImpl(productSectionType);
    }

    public ProductProperty createProductProperty() {
        // Property is nested in ProductSectionType; the new property is created on its own,
        // outside any product section.
        ProductSectionType.Property property = ProductSectionType.Property.Factory.newInstance();
        return new ProductPropertyImpl(property);

    }
    
    public WebHook createWebHook() {
        return new WebHookImpl(WebHookType.Factory.newInstance());
    }

    public CodeHook createCodeHook() {
        return new CodeHookImpl(CodeHookType.Factory.newInstance());
    }

    public SanityHook createSanityHook() {
        return new SanityHookImpl(SanityHookType.Factory.newInstance());
    }
    
    public GUIExtension createGUIExtension() {
        return new GUIExtensionImpl(GUIExtensionType.Factory.newInstance());
    }
    
    public Upgrade createUpgrade() {
        return new UpgradeImpl(UpgradeType.Factory.newInstance());
    }

    public PreviousVersion createPreviousVersion() {
        // Like AvBootImpl, PreviousVersionImpl sits in this package rather than in the impl
        // packages the other wrappers come from.
        return new PreviousVersionImpl(PreviousVersionType.Factory.newInstance());
    }
    
    public AvVirtualDiskDesc createAvVirtualDiskDesc() {
        return new AvVirtualDiskDescImpl(AvVirtualDiskDescType.Factory.newInstance());
    }

	/**
	 * The four helper types below take no schema object; each call just runs a no-argument
	 * constructor.
	 */
	public VirtualCPU createVirtualCPU() {
		return new VirtualCPUImpl();	
	}

	public DedicatedNIC createDedicatedNIC() {
		return new DedicatedNICImpl();
	}
	public VirtualNIC createVirtualNIC() {
		return new VirtualNICImpl();
	}

	public VirtualMemory createVirtualMemory() {
		return new MemoryImpl();
	}

	public AvBoot createAvBoot() {
		return new AvBootImpl(AvBootType.Factory.newInstance());
	}
}
