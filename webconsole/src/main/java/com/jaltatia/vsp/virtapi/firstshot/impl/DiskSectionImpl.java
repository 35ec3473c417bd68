package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.types.Disk;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.DiskImpl;

import java.util.ArrayList;
import java.util.List;

import org.dmtf.schemas.ovf.envelope.x1.DiskSectionType;
import org.dmtf.schemas.ovf.envelope.x1.MsgType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualDiskDescType;

public class DiskSectionImpl implements DiskSection, Binding {

	/**
	 * The underlying java bean for the disk section
	 */
	DiskSectionType diskSectionXmlBean;

	/**
	 * Gives the bean an empty Info message when it has none; an Info already there is kept.
	 * Call setInfo afterwards to set a value.
	 */
	public DiskSectionImpl(DiskSectionType diskSectionType) {
	    //Load the xml bean from the diskSection type
		diskSectionXmlBean = diskSectionType;
		
		//Create a new msg type instance.
		if (diskSectionXmlBean.getInfo() == null) {
			MsgType msgType = MsgType.Factory.newInstance();
			msgType.setStringValue("");
			diskSectionXmlBean.setInfo(msgType);
		}
		
	}

	
	/**
	 * This function will return a list of disk
	 * described under this section
	 * 
	 * @return a list of pojo objects
	 */
	public List<Disk> getDisks() {

		//Pull in the disk type array
	    VirtualDiskDescType[] vdiskArray = diskSectionXmlBean.getDiskArray();
	    
		ArrayList<Disk> diskArray = new ArrayList<Disk>();
		// Builds a new list. Adding or removing entries does not change the section; use setDisks
		// for that.
		for (int i = 0; i< vdiskArray.length; i++) {
		    //Attach the pojo object as Disk
			Disk disk = new DiskImpl(vdiskArray[i]);
			//Add the POJO object to the list
			diskArray.add(disk);
		}

		return diskArray;
	}

	
	
	/**
	 * Does nothing.
	 */
	public void writeDiskSection() {
	}

	
	/**
	 * Returns the empty string set by the constructor until setInfo is called.
	 */
	public String getInfo() {
		//Get the underlying string value
		return diskSectionXmlBean.getInfo().getStringValue()  ;
	}


	
	/**
	 * Each disk must implement Binding wrapping a VirtualDiskDescType, or the cast throws. The
	 * bean's disk array is replaced wholesale, so an empty list clears it.
	 */
	public void setDisks(List<Disk> diskList) {

		//Create a new virtual disk type array.
		VirtualDiskDescType[] diskArray = new VirtualDiskDescType[diskList.size()];

		//Iterate through the list.
		for (int i = 0; i< diskList.size(); i++) {
			//Get the binding for the disk element
			Binding disk  = (Binding) diskList.get(i);
			//Set the value from the binding 
			diskArray[i] = (VirtualDiskDescType) disk.getUnderlyingJavaBinding();
		}
		
		//Set the value
		diskSectionXmlBean.setDiskArray(diskArray);

	}
	
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.binding.Binding#getUnderlyingJavaBinding()
	 */
	public Object getUnderlyingJavaBinding() {
		
		return diskSectionXmlBean;

	}

	
	
	
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.virtapi.firstshot.section.DiskSection#setInfo(java.lang.String)
	 */
	public void setInfo(String info) {

		//Set the info string 
		MsgType msgType = MsgType.Factory.newInstance();
		msgType.setStringValue(info);
		
		diskSectionXmlBean.setInfo(msgType);
	}
}
