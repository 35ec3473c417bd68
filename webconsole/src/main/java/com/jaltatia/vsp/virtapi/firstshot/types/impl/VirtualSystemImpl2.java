/*
 * Wraps an XMLBeans OVF VirtualSystemType and edits it in place, covering its id and info, an
 * operating-system section, product and Jaltatia sections, and the virtual hardware items (RASD)
 * for disks, CD drives, CPUs, memory and NICs. Each add or set method builds an RASDType, stamps
 * it with the wrapper's running instance_id counter, and hands it to addVHSItem. addVHSItem
 * appends it to the VirtualHardwareSection that getSection finds or creates. getSection finds a
 * section by testing each entry of vs's section array against a class name, and creates the four
 * supported section kinds on demand with default info text. CPU and memory are kept as one item
 * each and updated on later calls, while disks, CD drives and NICs get a new item on every call.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.JaltatiaSectionType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.DedicatedNIC;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualNIC;
import com.jaltatia.vsp.virtapi.firstshot.impl.JaltatiaSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.ProductSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection;
import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;
import com.jaltatia.vsp.virtapi.firstshot.types.Disk;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.xmlbeans.XmlCursor;
import org.dmtf.schemas.ovf.envelope.x1.MsgType;
import org.dmtf.schemas.ovf.envelope.x1.OperatingSystemSectionType;
import org.dmtf.schemas.ovf.envelope.x1.ProductSectionType;
import org.dmtf.schemas.ovf.envelope.x1.RASDType;
import org.dmtf.schemas.ovf.envelope.x1.SectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualHardwareSectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemType;
import org.dmtf.schemas.wbem.wscim.x1.cimSchema.x2.cimResourceAllocationSettingData.ResourceTypeDocument;
import org.dmtf.schemas.wbem.wscim.x1.common.CimBoolean;
import org.dmtf.schemas.wbem.wscim.x1.common.CimString;
import org.dmtf.schemas.wbem.wscim.x1.common.CimUnsignedInt;
import org.dmtf.schemas.wbem.wscim.x1.common.CimUnsignedLong;

/**
 * getUnderlyingJavaBinding hands out the wrapped vs itself, so other Binding-aware code reads and
 * writes the same XML tree as this wrapper.
 */
public class VirtualSystemImpl2 implements VirtualSystem,Binding{

	/**
	 * These strings are written as each item's ResourceType and are also the keys that getVHSItem
	 * and getVHSItems compare against with exact string equality.
	 */
	public static final String RT_VIRTUAL_CPUS = "3";
	public static final String RT_MEMORY = "4";
	public static final String RT_SCSI_CONTROLLER = "6";
	public static final String RT_VIRTUAL_NIC = "10";
	public static final String RT_FLOPPY_DRIVE = "14";
	public static final String RT_CD_DRIVE = "15";
	public static final String RT_DVD_DRIVE = "16";
	public static final String RT_VIRTUAL_DISK = "17";
	public static final String RT_USB_CONTROLLER = "23";
	public static final String RT_DEDICATED_NIC = "34";

	/**
	 * Text written as ElementName and Description of the items this class creates; the virtual and
	 * dedicated NIC methods use only some of them.
	 */
	public static final String RT_VIRTUAL_CPUS_DESC = "VCPU";
	public static final String RT_MEMORY_DESC = "Memory";
	public static final String RT_VIRTUAL_DISK_DESC = "Disk";
	public static final String RT_CD_DRIVE_DESC = "CD ROM";
	public static final String RT_DEDICATED_NIC_DESC = "Dedicated NIC";
	public static final String RT_VIRTUAL_NIC_DESC = "Virtual NIC";
	public static final String OS_TYPE_DESC = "OS Type";
	/**
	 * Units used when a disk or memory request gives none; dedicated NICs always get
	 * DEFAULT_DEDICATED_NIC_ALLOC_UNITS.
	 */
	public static final String DEFAULT_MEMORY_ALLOC_UNITS = "MegaBytes";
	public static final String DEFAULT_DISK_ALLOC_UNITS = "MegaBytes";
	public static final String DEFAULT_DEDICATED_NIC_ALLOC_UNITS = "GigaBytes";
	public static final String DEFAULT_OSTYPE_SECTION_INFO = "Operating System Section";
	public static final String DEFAULT_VH_SECTION_INFO = "Virtual Hardware Section";

	//OS types; the ordinal is written as the section id
	public enum OS_TYPE	{
		/**
		 * Position matters: Unknown is ordinal 0, LINUX is 36 and Microsoft_Windows_Server_2003 is
		 * 69, so inserting or moving any constant changes the ids setOSType writes for every later
		 * one.
		 */
		Unknown,
		Other,
		MACOS,
		ATTUNIX,
		DGUX,
		DECNT,
		Tru64_UNIX,
		OpenVMS,
		HPUX,
		AIX,
		MVS,
		OS400,
		OS_2	,
		JavaVM,
		MSDOS,
		WIN3x,
		WIN95,
		WIN98,
		WINNT,
		WINCE,
		NCR3000,
		NetWare,               
		OSF,
		DC_OS,
		Reliant_UNIX,
		SCO_UnixWare,
		SCO_OpenServer,
		Sequent,
		IRIX,
		Solaris,
		SunOS,
		U6000,
		ASERIES,
		HP_NonStop_OS,
		HP_NonStop_OSS,
		BS2000,
		LINUX,
		Lynx,
		XENIX,
		VM,
		Interactive_UNIX,
		BSDUNIX,
		FreeBSD,
		NetBSD,
		GNU_Hurd,
		OS9,
		MACH_Kernel,
		Inferno,
		QNX,
		EPOC,
		IxWorks,
		VxWorks,
		MiNT,
		BeOS,
		HP_MPE,
		NextStep,
		PalmPilot,
		Rhapsody,
		Windows_2000,
		Dedicated,
		OS_390,
		VSE,
		TPF,
		Windows_R_Me,
		Caldera_Open_UNIX,
		OpenBSD,
		Not_Applicable,
		Windows_XP,
		z_OS,
		Microsoft_Windows_Server_2003,
		Microsoft_Windows_Server_2003_64_Bit,
		Windows_XP_64_Bit,
		Windows_XP_Embedded,
		Windows_Vista,
		Windows_Vista_64_Bit,
		Windows_Embedded_for_Point_of_Service,
		Microsoft_Windows_Server_2008,
		Microsoft_Windows_Server_2008_64_Bit,
		FreeBSD_64_Bit,
		RedHat_Enterprise_Linux,
		RedHat_Enterprise_Linux_64_Bit,
		Solaris_64_Bit,
		SUSE,
		SUSE_64_Bit,
		SLES,
		SLES_64_Bit,
		Novell_OES,
		Novell_Linux_Desktop,
		Sun_Java_Desktop_System,
		Mandriva,
		Mandriva_64_Bit,
		TurboLinux,
		TurboLinux_64_Bit,
		Ubuntu,
		Ubuntu_64_Bit,
		Debian,
		Debian_64_Bit,
		Linux_2_4_x,
		Linux_2_4_x_64_Bit,
		Linux_2_6_x,
		Linux_2_6_x_64_Bit,
		Linux_64_Bit,
		Other_64_Bit,
		Microsoft_Windows_Server_2008_R2,
		VMware_ESXi,
		Microsoft_Windows_7

	}

	/**
	 * All edits go straight into this object, so anyone holding the same VirtualSystemType sees
	 * them at once.
	 */
	VirtualSystemType vs = null;


	/**
	 * Next InstanceID to hand out, starting at 0 for each wrapper and post-incremented per new
	 * item; it does not look at InstanceIDs already present in the section.
	 */
	int instance_id = 0;

	/**
	 * vs must be non-null because it is dereferenced at once; filling in an empty info here lets
	 * getInfo dereference vs.getInfo() without a null check.
	 */
	public VirtualSystemImpl2(VirtualSystemType vs) {
		this.vs = vs;

		//Start with an empty info section unless the passed object has one
		if (this.vs.getInfo() == null) {
			MsgType msgType = MsgType.Factory.newInstance();
			msgType.setStringValue("");
			this.vs.setInfo(msgType);
		}
	}

	@Override
	public void setId(String id) {
		vs.setId(id);		
	}

	@Override
	public String getId() {
		return vs.getId();
	}

	public void setInfo(String info) {
		MsgType msgType = MsgType.Factory.newInstance();
		msgType.setStringValue(info);
		vs.setInfo(msgType);
	}
	
	public String getInfo() {
		return vs.getInfo().getStringValue();
	}
	
	@Override
	public Object getUnderlyingJavaBinding() {
		return vs;
	}

	/**
	 * String.matches needs the whole lowercased string to match, so "Linux" and "LINUX" are
	 * accepted but "Red Hat Linux" and "linux " throw, as do null and "".
	 */
	@Override
	public void setOSType(String type) {
		String info = null;

		//Replace the type with corresponding integer from the enum
		if (isEmpty(type)) {
			throw new RuntimeException("Invalid OS Type");
		}
		else if (type.toLowerCase().matches("linux")) {
			// For "linux" the id becomes "36", the ordinal of LINUX, which the BigInteger below
			// parses back into a number.
			type = String.valueOf(OS_TYPE.LINUX.ordinal());	
			info = "Operating System - LINUX";
		}
		else if (type.toLowerCase().matches("microsoft windows server 2003")) {
			info = "Operating System - Microsoft Windows Server 2003";
			type = String.valueOf(OS_TYPE.Microsoft_Windows_Server_2003.ordinal());
		}
		else {
			throw new RuntimeException("Invalid OS Type");
		}

		// The section is fetched or created, and its id and info are overwritten, so calling this
		// again replaces the OS type rather than adding a second section.
		OperatingSystemSectionType mySection  = (OperatingSystemSectionType) getSection(OperatingSystemSectionType.class.getCanonicalName(), true);

		mySection.setId(new BigInteger(type));

		MsgType msgType = MsgType.Factory.newInstance();
		msgType.setStringValue(info);
		mySection.setInfo(msgType);
	}

	public void addProductSection(ProductSection productSection) {
		// The argument must be a Binding whose underlying object is a ProductSectionType,
		// otherwise the casts throw ClassCastException.
		ProductSectionType productSectionType =  (ProductSectionType) ((Binding)productSection).getUnderlyingJavaBinding();

		// A missing or blank info is filled with the same default text getSection uses when it
		// creates a product section.
		if (isEmpty(productSectionType.getInfo())) {
			productSectionType.setInfo(getMsgType("Product Information Section"));
		}

		// addNewSection grows the array by one and the set call fills that last slot, so every
		// call appends another product section even if one exists.
		vs.addNewSection();
        vs.setSectionArray((vs.sizeOfSectionArray() - 1), productSectionType);
	}

	public ProductSection getProductSection() {
		// Uses the non-creating lookup, so when no product section exists the wrapper is built
		// around null; with several, the first in document order is used.
		return new ProductSectionImpl((ProductSectionType) getSection(ProductSectionType.class.getCanonicalName()));
	}

	public void setJaltatiaSection(JaltatiaSection jaltatiaSection) {
		// Same cast requirement as addProductSection: the argument's underlying binding must be a
		// JaltatiaSectionType.
		JaltatiaSectionType jaltatiaSectionType =  (JaltatiaSectionType) ((Binding)jaltatiaSection).getUnderlyingJavaBinding();

		if (isEmpty(jaltatiaSectionType.getInfo())) {
			jaltatiaSectionType.setInfo(getMsgType("Jaltatia Section"));
		}

		// Despite the name, each call appends another section; getJaltatiaSection returns the first
		// one.
		vs.addNewSection();
        vs.setSectionArray(vs.getSectionArray().length -1, jaltatiaSectionType);
	}
	
	public JaltatiaSection getJaltatiaSection() {
		// Returns a wrapper around null when the system has no Jaltatia section, because this
		// lookup never creates one.
		JaltatiaSectionType aSec = (JaltatiaSectionType) getSection(JaltatiaSectionType.class.getCanonicalName());
		return new JaltatiaSectionImpl(aSec);
	}
	
	/**
	 * Rejects a null disk or blank id before touching the document, so a failed call leaves the
	 * hardware section unchanged.
	 */
	public void addVHSDisk(Disk disk) {
		if (disk == null) {
			throw new RuntimeException("Error trying to add null disk");
		}
		
		if (isEmpty(disk.getDiskId())) {
			throw new RuntimeException("Error trying to add disk with empty Id");			
		}

		RASDType item = RASDType.Factory.newInstance();

		//Set all resource type specific attributes
		item.setInstanceID(getCimString(String.valueOf(instance_id++)));
		item.setResourceType(getResourceType(RT_VIRTUAL_DISK));
		item.setElementName(getCimString(RT_VIRTUAL_DISK_DESC));
		item.setDescription(getCimString(RT_VIRTUAL_DISK_DESC));
		item.setAutomaticAllocation(getCimBoolean("true"));

		//HostResource is special
		CimString[] hostResourceArray = new CimString[1];
		// The host resource ties this item to a disk by id; a disk id "vmdisk1" becomes
		// "ovf:/disk/vmdisk1".
		hostResourceArray[0] = getCimString("ovf:/disk/" + disk.getDiskId());
		item.setHostResourceArray(hostResourceArray);
		
		// Capacity is optional and written only when non-empty; its string must parse as an
		// unsigned long value for the XML to be valid.
		if (isNotEmpty(disk.getCapacity())) {
			item.setVirtualQuantity(getCimUnsignedLong(disk.getCapacity()));
		}

		if (isNotEmpty(disk.getCapacityAllocationUnits())) {
			item.setAllocationUnits(getCimString(disk.getCapacityAllocationUnits()));
		}
		else {
			item.setAllocationUnits(getCimString(DEFAULT_DISK_ALLOC_UNITS));
		}

		addVHSItem(item);
	}
	
	/**
	 * Each call appends another CD drive item with its own InstanceID; nothing is checked or
	 * de-duplicated.
	 */
	public void addVHSCdrom() {
		RASDType item = RASDType.Factory.newInstance();

		item.setInstanceID(getCimString(String.valueOf(instance_id++)));
		item.setResourceType(getResourceType(RT_CD_DRIVE));
		item.setElementName(getCimString(RT_CD_DRIVE_DESC));
		item.setDescription(getCimString(RT_CD_DRIVE_DESC));
		item.setAutomaticAllocation(getCimBoolean("false"));

		addVHSItem(item);
	}	

	
	@Override
	public void setVHSVirtualCPU(VirtualCPU vcpu) {
		if (vcpu == null) {
			throw new RuntimeException("Error trying to add null vcpu");
		}		
		// At least one of the four CPU fields must be non-empty; fields left empty here keep
		// whatever an earlier call wrote into the shared item.
		if (isEmpty(vcpu.getNumCPUs()) && isEmpty(vcpu.getCap()) && isEmpty(vcpu.getWeight()) && isEmpty(vcpu.getPinning())) {
			throw new RuntimeException("Error trying to add vcpu without any data");
		}
		
		// Only one CPU item is kept: the first item with this resource type is reused, and one is
		// created only when none exists.
		RASDType item = getVHSItem(RT_VIRTUAL_CPUS);
		if (item == null) {
			item = RASDType.Factory.newInstance();

			item.setInstanceID(getCimString(String.valueOf(instance_id++)));
			item.setResourceType(getResourceType(RT_VIRTUAL_CPUS));
			item.setElementName(getCimString(RT_VIRTUAL_CPUS_DESC));
			item.setDescription(getCimString(RT_VIRTUAL_CPUS_DESC));
			addVHSItem(item);
			// Re-reading from the section makes the setters below act on the item held in the
			// section rather than on the local instance just passed to addVHSItem.
			item = getVHSItem(RT_VIRTUAL_CPUS);
		}

		item.setAutomaticAllocation(getCimBoolean("true")); 
		
		if (isNotEmpty(vcpu.getNumCPUs())) {
			item.setVirtualQuantity(getCimUnsignedLong(vcpu.getNumCPUs()));
		}
		
		if (isNotEmpty(vcpu.getCap())) {
			item.setLimit(getCimUnsignedLong(vcpu.getCap()));
		}
		
		if (isNotEmpty(vcpu.getWeight())) {
			item.setWeight(getCimUnsignedInt(vcpu.getWeight()));
		}
		
		if (isNotEmpty(vcpu.getPinning())) {
			// The pinning string is stored in AddressOnParent of the CPU item.
			item.setAddressOnParent(getCimString(vcpu.getPinning()));
		}
	}

	@Override
	public void setVHSMemory(VirtualMemory mem) {
		if (mem == null) {
			throw new RuntimeException("Error trying to add null virtual memory");
		}
		// Size is required; quantity and units are rewritten on every call, and blank units fall
		// back to MegaBytes even when an earlier call set other units.
		if (isEmpty(mem.getSize())) {
			throw new RuntimeException("Error trying to add virtual memory with no size");
		}
		
		RASDType item = getVHSItem(RT_MEMORY);
		if (item == null) {
			item = RASDType.Factory.newInstance();

			item.setInstanceID(getCimString(String.valueOf(instance_id++)));
			item.setResourceType(getResourceType(RT_MEMORY));
			item.setElementName(getCimString(RT_MEMORY_DESC));
			item.setDescription(getCimString(RT_MEMORY_DESC));
			addVHSItem(item);
			// Re-read from the section for the same reason as in setVHSVirtualCPU, so the quantity
			// and units land on the item in the document.
			item = getVHSItem(RT_MEMORY);
		}

		item.setAutomaticAllocation(getCimBoolean("true"));
		item.setVirtualQuantity(getCimUnsignedLong(mem.getSize()));	
		if (isEmpty(mem.getUnits())) {
			item.setAllocationUnits(getCimString(DEFAULT_MEMORY_ALLOC_UNITS));
		}
		else {
			item.setAllocationUnits(getCimString(mem.getUnits()));
		}
	}

	public void addVHSDedicatedNIC(DedicatedNIC nic) {
		if (nic == null) {
			throw new RuntimeException("Error trying to add null dedicated nic");
		}
		if (isEmpty(nic.getElementName())) {
			throw new RuntimeException("Error trying to add dedicated nic with no name");
		}
				
		RASDType item = RASDType.Factory.newInstance();
		
		item.setInstanceID(getCimString(String.valueOf(instance_id++)));
		// AddressOnParent repeats the InstanceID; the third item created by a fresh wrapper gets
		// "2" in both.
		item.addNewAddressOnParent().set(item.getInstanceID());
		item.setResourceType(getResourceType(RT_DEDICATED_NIC));
		item.setDescription(getCimString(RT_DEDICATED_NIC_DESC));
		item.setElementName(getCimString(nic.getElementName()));
		
		// The mapping is written as given, without a check for null or empty.
		item.addNewMappingBehavior().setStringValue(nic.getMapping());
		
		//Put the dedicated nic related info again, all as strings
		
		//Set Alloc Units
		item.addNewAllocationUnits().setStringValue(DEFAULT_DEDICATED_NIC_ALLOC_UNITS);
		
		//Limit and reservation are both 1
		item.addNewLimit().setStringValue("1");
		item.addNewReservation().setStringValue("1");
		
		//mark as dedicated nic
		item.addNewResourceSubType().setStringValue(RT_DEDICATED_NIC);
		
		addVHSItem(item);	
	}

	public void addVHSVirtualNIC(VirtualNIC vnic) {

		if (vnic == null) {
			throw new RuntimeException("Error trying to add null virtual nic");
		}
		// A connection is required because it is written both as the Connection element and into
		// the description.
		if (isEmpty(vnic.getConnection())) {
			throw new RuntimeException("Error trying to add virtual nic with missing connection info");
		}

		// Each call appends a new NIC item; getBridgeList later reads back the Connection values
		// written here.
		RASDType item = RASDType.Factory.newInstance();

		//Set all the Jaltatia specific vnic related information into the <Item/>
		XmlCursor cursor = item.newCursor();

		// The extra attributes are inserted in the NIC's namespace before any child elements are
		// set; propref and txqlen are optional, but the index is always written.
		cursor.toEndToken();
		
		if(vnic.getPropref() != null)
			cursor.insertAttributeWithValue("avpropref", vnic.getNamespace(), vnic.getPropref());
		
		cursor.insertAttributeWithValue("avifindex", vnic.getNamespace(), vnic.getIndex());
		
		if(vnic.getTxqlen() != null)
		{
			cursor.insertAttributeWithValue("txqueuelen", vnic.getNamespace(), vnic.getTxqlen());
		}

		// The cursor is disposed before the item is changed further through its typed setters.
		cursor.dispose();

		//Set all resource type specific attributes
		item.setResourceType(getResourceType(RT_VIRTUAL_NIC));
		item.setElementName(getCimString(RT_VIRTUAL_NIC_DESC));
		item.setInstanceID(getCimString(String.valueOf(instance_id++)));
		item.addNewConnection().setStringValue(vnic.getConnection());
		// The description is derived from the connection, so connection "br0" gives "vif on br0".
		item.addNewDescription().setStringValue("vif on " + vnic.getConnection());

		//set MAC explicitly if MAC is specified
		if (isNotEmpty(vnic.getMACAddress())) {
			item.addNewAddress().setStringValue(vnic.getMACAddress());
		}

		addVHSItem(item);
	}

	/**
	 * Collects every Connection value of every virtual NIC item, in document order, giving an
	 * empty list when there are none; it creates an empty hardware section if the system has none.
	 */
	public ArrayList<String> getBridgeList() {
		ArrayList<RASDType> virtualNics = getVHSItems(RT_VIRTUAL_NIC);

                ArrayList<String> list = new ArrayList<String>();
                for (RASDType vn : virtualNics) {
                        for (CimString cims : vn.getConnectionArray()) {
                                list.add(cims.getStringValue());
                        }
                }
           return list;

	}
	
	/**
	 * A null type returns every item; getSection is called with create set to true, so even a read
	 * can add an empty hardware section to the document.
	 */
	public ArrayList<RASDType> getVHSItems(String type) {		
		
		VirtualHardwareSectionType mySection  = (VirtualHardwareSectionType) getSection(VirtualHardwareSectionType.class.getCanonicalName(), true);
		ArrayList<RASDType> list = new ArrayList<RASDType>();	
		
		for (RASDType ms : mySection.getItemArray()) {
			if ((type == null) || (ms.getResourceType().getStringValue().equals(type))) {
				list.add(ms);
			}
		}		
		return list;
	}	

	/**
	 * Returns the first item with this resource type or null, which is how CPU and memory stay as
	 * one item each.
	 */
	protected RASDType getVHSItem(String resourceType) {		
		VirtualHardwareSectionType mySection  = (VirtualHardwareSectionType) getSection(VirtualHardwareSectionType.class.getCanonicalName(), true);
		RASDType myItem = null;
		RASDType[] items = mySection.getItemArray();
		for(int j = 0; j < items.length; j++) {
			if(items[j].getResourceType().getStringValue().equals(resourceType))	{
				myItem = items[j];
				break;
			}
		}
		return myItem;
	}
	
	//Append the given item to the VH section
	private void addVHSItem(RASDType item) {
		VirtualHardwareSectionType mySection  = (VirtualHardwareSectionType) getSection(VirtualHardwareSectionType.class.getCanonicalName(), true);
		// addNewItem appends an empty item and the set call replaces that last slot with the given
		// item, so order of insertion is preserved.
		mySection.addNewItem();
        mySection.setItemArray(mySection.getItemArray().length -1, item);
	}

	// /////////////////Helper routines /////////////////////////////////////////////////////////////////////

	//Routines for creating XMLBeans wrapped types
	public SectionType getSection(String sectionTypeClass, boolean createIfNotFound) {
		SectionType[] sections = vs.getSectionArray();

		//get the requested section 
		for (int i = 0; i < sections.length; i++){
			try {
				if (!Class.forName(sectionTypeClass).isInstance(sections[i])) {
					continue;
				}
				return sections[i];
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Only the OS, virtual hardware, product and Jaltatia section types can be created; any
		// other name returns null even when creation is requested.
		if (createIfNotFound) {
			SectionType section = null;
			
			//section not present, add it if necessary
			MsgType msgType = MsgType.Factory.newInstance();

			Object o;
			if (sectionTypeClass.equals(OperatingSystemSectionType.class.getCanonicalName())) {
				o = OperatingSystemSectionType.Factory.newInstance();
				msgType.setStringValue(DEFAULT_OSTYPE_SECTION_INFO);
			}
			else if(sectionTypeClass.equals(VirtualHardwareSectionType.class.getCanonicalName())) {
				o = VirtualHardwareSectionType.Factory.newInstance();
				msgType.setStringValue(DEFAULT_VH_SECTION_INFO);
			}
			else if(sectionTypeClass.equals(ProductSectionType.class.getCanonicalName())) {
				o = ProductSectionType.Factory.newInstance();
				msgType.setStringValue("Product Information Section");
			}
			else if(sectionTypeClass.equals(JaltatiaSectionType.class.getCanonicalName())) {
				o = JaltatiaSectionType.Factory.newInstance();
				msgType.setStringValue("Jaltatia Section");
			} else {
				return null;
			}

			((SectionType) o).setInfo(msgType);

			vs.addNewSection();
			vs.setSectionArray((vs.getSectionArray().length -1), (SectionType) o);

			// The section is re-read from the array so the caller edits the instance now held in
			// the document.
			return vs.getSectionArray(vs.getSectionArray().length -1);
		}

		return null;
	}

	/**
	 * Lookup only: returns null instead of creating a missing section.
	 */
	private SectionType getSection(String sectionTypeClass) {
		return getSection(sectionTypeClass, false);
	}

	/**
	 * The factory helpers below only wrap the string; whether it is a valid value for the CIM type
	 * is not checked here.
	 */
	private CimString getCimString(String s) {
		CimString cs = CimString.Factory.newInstance();
		cs.setStringValue(s);
		return cs;
	}

	private CimBoolean getCimBoolean(String s) {
		CimBoolean cs = CimBoolean.Factory.newInstance();
		cs.setStringValue(s);
		return cs;
	}

	private CimUnsignedLong getCimUnsignedLong(String s) {
		CimUnsignedLong cs = CimUnsignedLong.Factory.newInstance();
		cs.setStringValue(s);
		return cs;
	}

	private CimUnsignedInt getCimUnsignedInt(String s) {
		CimUnsignedInt cs = CimUnsignedInt.Factory.newInstance();
		cs.setStringValue(s);
		return cs;
	}

	private ResourceTypeDocument.ResourceType getResourceType(String s) {
		ResourceTypeDocument.ResourceType resType = ResourceTypeDocument.ResourceType.Factory.newInstance();
		resType.setStringValue(s);
		return resType;
	}

	private MsgType getMsgType(String s) {
		MsgType resType = MsgType.Factory.newInstance();
		resType.setStringValue(s);
		return resType;
	}

	/**
	 * True only for a non-null string with at least one character, so a string of spaces counts as
	 * non-empty.
	 */
	private boolean isNotEmpty(String s) {
		if (s == null) {
			return false;
		}
		if (s != null && s.length() > 0 ) {
			return true;
		}
		return false;
	}

	private boolean isEmpty(String s) {
		return (!isNotEmpty(s));
	}

	/**
	 * A null message or one whose text is null or empty counts as empty; this is what decides
	 * whether the add and set section methods fill in default info.
	 */
	private boolean isEmpty(MsgType s) {
		if (s == null) {
			return true;
		}
		return (!isNotEmpty(s.getStringValue()));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	
	@Deprecated
	public void addVnic(String brname, String port, String id, String mac, boolean macSpecified) {

		// Resource type 10 matches RT_VIRTUAL_NIC, but here it is written and compared as an
		// integer instead of the string constant.
		int type=10;
		//Search if VirtualHardwareSection is present
		SectionType sections[] = vs.getSectionArray();
		VirtualHardwareSectionType mySection=null;
		boolean sectionAlreadyPresent = false;
		boolean itemAlreadyPresent = false;

		for(int i = 0; i < sections.length; i++)	{
			if(sections[i] instanceof VirtualHardwareSectionType) {
				mySection = (VirtualHardwareSectionType)sections[i];
				sectionAlreadyPresent = true;

				RASDType items [] = mySection.getItemArray();
				//Look for an existing virtual NIC item
				for(int j = 0; j < items.length; j++){
					// The item check only runs inside a found hardware section, so the
					// item-present-without-section case never arises below.
					if(items[j].getResourceType().getIntValue() == 10 ) {
						itemAlreadyPresent = true; 
						break;
					}
				}
				break;
			}			
		}

		// The first two branches do the same work: append a new item to the existing section
		// whether or not a NIC item was already there.
		if(sectionAlreadyPresent == true && itemAlreadyPresent == true) {
			// addNewItem returns the item already placed in the section, so the setters below edit
			// it in the document.
			RASDType item = mySection.addNewItem();	
			if (isNotEmpty(mac)) {
				CimString macA = CimString.Factory.newInstance();
				macA.setStringValue(mac);
				item.setAddress(macA);
			}

			CimString elementName = CimString.Factory.newInstance();
			elementName.setStringValue("VNIC");
			item.setElementName(elementName);

			CimString instanceId = CimString.Factory.newInstance();
			instanceId.setStringValue(id);
			// The InstanceID comes from the caller's id, not from instance_id, so it can collide
			// with ids handed out by the other add methods.
			item.setInstanceID(instanceId);

			setVnicInfoHelper(item,brname,mac,port,type);
			// This writes the item back into the same last slot that addNewItem created.
			mySection.setItemArray(mySection.getItemArray().length -1,item);
		} else if (sectionAlreadyPresent == true && itemAlreadyPresent == false) {
			RASDType item = mySection.addNewItem();	
			if (isNotEmpty(mac)) {
				CimString macA = CimString.Factory.newInstance();
				macA.setStringValue(mac);
				item.setAddress(macA);
			}

			CimString elementName = CimString.Factory.newInstance();
			elementName.setStringValue("VNIC");
			item.setElementName(elementName);

			CimString instanceId = CimString.Factory.newInstance();
			instanceId.setStringValue(id);
			item.setInstanceID(instanceId);

			setVnicInfoHelper(item,brname,mac,port,type);
			mySection.setItemArray(mySection.getItemArray().length -1,item);
		} else if (sectionAlreadyPresent == false && itemAlreadyPresent == false) {
			// With no hardware section, one is built with the same default info text getSection
			// uses, given the single item, and then appended to the system.
			VirtualHardwareSectionType vhst = VirtualHardwareSectionType.Factory.newInstance();

			MsgType msgType = MsgType.Factory.newInstance();
			msgType.setStringValue("Virtual Hardware Section");
			vhst.setInfo(msgType);

			RASDType item = vhst.addNewItem();	
			if (isNotEmpty(mac)) {
				CimString macA = CimString.Factory.newInstance();
				macA.setStringValue(mac);
				item.setAddress(macA);
			}

			CimString elementName = CimString.Factory.newInstance();
			elementName.setStringValue("VNIC");
			item.setElementName(elementName);

			CimString instanceId = CimString.Factory.newInstance();
			instanceId.setStringValue(id);
			item.setInstanceID(instanceId);

			setVnicInfoHelper(item,brname,mac,port,type);
			vhst.setItemArray(vhst.getItemArray().length -1,item);

			vs.addNewSection();
			vs.setSectionArray((vs.getSectionArray().length -1),vhst);
		}
	}


	/**
	 * Note the argument order at the call sites: addVnic passes the MAC as description and the
	 * port as address, so the MAC ends up in Description and the port in AddressOnParent.
	 */
	private void setVnicInfoHelper(RASDType myItem,String brname,String description,String address,int type) {
		CimString cimstr = CimString.Factory.newInstance();
		// An empty or null description falls back to the literal text "description".
		cimstr.setStringValue(isNotEmpty(description) ? description : "description");
		myItem.setDescription(cimstr);

		//Resource Type
		ResourceTypeDocument.ResourceType rtype = ResourceTypeDocument.ResourceType.Factory.newInstance();
		rtype.setIntValue(type);
		myItem.setResourceType(rtype);
		CimBoolean cimbool = CimBoolean.Factory.newInstance();
		cimbool.setBooleanValue(true);
		myItem.setAutomaticAllocation(cimbool);

		CimString[] cimstrArray = {CimString.Factory.newInstance()};
		cimstrArray[0].setStringValue(brname);
		// Any existing Connection entries are replaced by a single one holding brname.
		myItem.setConnectionArray(cimstrArray);

		cimstr = CimString.Factory.newInstance();
		cimstr.setStringValue(address);
		myItem.setAddressOnParent(cimstr);
	}
	////////////////////////////////////////////////////////////////////////////////////////////////


}
