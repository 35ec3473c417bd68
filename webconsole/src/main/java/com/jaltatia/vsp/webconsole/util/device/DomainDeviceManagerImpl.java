/*
 * Attaches and detaches disk devices on a named domain and waits until the host sees the change.
 * Each disk call validates the data, checks the current state through /dev/<target>, looks up the
 * domain, builds the XML from DiskDeviceData and passes both to the domain dataset, then polls the
 * device file. Any failure has each stack frame logged on its own line and is rethrown unchanged.
 */
package com.jaltatia.vsp.webconsole.util.device;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.File;

import org.libvirt.LibvirtException;

public class DomainDeviceManagerImpl implements DomainDeviceManager {
	private static Logger logger = LoggerHelper.getLogger(DomainDeviceManagerImpl.class);
	/**
	 * The loops sleep 2 seconds between checks, so a device that never changes state fails after
	 * 30 sleeps, about 60 seconds, on the 31st failed check.
	 */
	private static final int MAX_STATUS_CHECKS = 30;
	
	@Override
	public void attachDiskDevice(String domainName, DiskDeviceData deviceData)
			throws Exception {
		try {
			//validate data
			validateDeviceData(deviceData);
			String targetDev = deviceData.getTargetDev();
			
			// Refuses to attach when /dev/<target> already exists, e.g. target "xvdf" with
			// /dev/xvdf present.
			if (checkDiskDeviceStatus(targetDev)) {
				throw new Exception("Cannot attach device " +targetDev + " because it is already in use.");
			}
			DomainBean localDomain = getDomain(domainName);
			String xmlDesc = deviceData.getDiskXMLDescription();
			// A missing domain or a null description, which a null disk type produces, makes the
			// call return without attaching or raising an error.
			if ((localDomain != null)&&(xmlDesc != null)) {
				DataManager.getInstance().getDomainDataset().attachDevice(localDomain, xmlDesc);
				// Polls every 2 seconds; the call returns once /dev/<target> appears, and fails
				// after MAX_STATUS_CHECKS polls or when the thread is interrupted.
				int checks = 0;
				while(! checkDiskDeviceStatus(targetDev) ) {
					if (++checks > MAX_STATUS_CHECKS) {
						throw new Exception("Timed out waiting for device " + targetDev + " to appear.");
					}
					Thread.sleep(2000);
				}
				logger.info("attach "+deviceData.getSourceDev()+" to "+domainName+" successfully");
			}
		} catch (InterruptedException ie) {
		    StackTraceElement[] trace = ie.getStackTrace();
		    for(StackTraceElement temp:trace){
		    	logger.error(temp);
		    }
			throw ie;
		} catch (LibvirtException le) {
			StackTraceElement[] trace = le.getStackTrace();
		    for(StackTraceElement temp:trace){
		    	logger.error(temp);
		    }
			throw le;
		} catch (Exception e) {
			StackTraceElement[] trace = e.getStackTrace();
			for(StackTraceElement temp:trace){
				logger.error(temp);
			}
			throw e;
		}
	}
	
	@Override
	public void detachDiskDevice(String domainName, DiskDeviceData deviceData)
			throws Exception {
		try {
			//validate data
			validateDeviceData(deviceData);
			String targetDev = deviceData.getTargetDev();
			// Detaching needs /dev/<target> to exist before the request is sent.
			if (! checkDiskDeviceStatus(targetDev)) {
				throw new Exception("Cannot detach device " +targetDev + " because it is not attached.");
			}
			DomainBean localDomain = getDomain(domainName);
			String xmlDesc = deviceData.getDiskXMLDescription();
			// As in attach, a missing domain or null description skips the detach without an
			// error.
			if ((localDomain != null)&&(xmlDesc != null)) {
				DataManager.getInstance().getDomainDataset().detachDevice(localDomain, xmlDesc);
				// Waits in 2-second steps until /dev/<target> is gone, failing after
				// MAX_STATUS_CHECKS polls or when the thread is interrupted.
				int checks = 0;
				while(checkDiskDeviceStatus(targetDev)) {
					if (++checks > MAX_STATUS_CHECKS) {
						throw new Exception("Timed out waiting for device " + targetDev + " to be removed.");
					}
					Thread.sleep(2000);
				}
				logger.info("detach "+deviceData.getSourceDev()+" from "+domainName+" successfully");
			}
		} catch (InterruptedException ie) {
		    StackTraceElement[] trace = ie.getStackTrace();
		    for(StackTraceElement temp:trace){
		    	logger.error(temp);
		    }
			throw ie;
		} catch (LibvirtException le) {
			StackTraceElement[] trace = le.getStackTrace();
		    for(StackTraceElement temp:trace){
		    	logger.error(temp);
		    }
			throw le;
		} catch (Exception e) {
			StackTraceElement[] trace = e.getStackTrace();
			for(StackTraceElement temp:trace){
				logger.error(temp);
			}
			throw e;
		}

	}
	
	@Override
	public void attachUSBDevice(String domainName, USBDeviceData deviceData)
			throws LibvirtException {

	}

	@Override
	public void detachUSBDevice(String domainName, USBDeviceData deviceData)
			throws LibvirtException {

	}

	@Override
	public void attachNetworkInterface(String domainName,
			NetworkInterfaceData deviceData) throws LibvirtException {

	}

	@Override
	public void detachNetworkInterface(String domainName,
			NetworkInterfaceData deviceData) throws LibvirtException {

	}
	
	protected DomainBean getDomain(String domainName) throws LibvirtException {
		// Callers check the result for null and then skip the device call.
		return DataManager.getInstance().getDomainDataset().getDomain(domainName);
	}
	
	/**
	 * Throws for the first blank value in the order source, target, driver; a null disk type is
	 * not checked here but makes getDiskXMLDescription return null later.
	 */
	private void validateDeviceData(DiskDeviceData deviceData) throws Exception{
		String sourceDev = deviceData.getSourceDev();
		String targetDev = deviceData.getTargetDev();
		String driverName = deviceData.getDriverName();
		
		if ((sourceDev == null)||(sourceDev.trim().length() == 0)) {
			throw new Exception("the source device is empty");
		} 
		
		if ((targetDev == null)||(targetDev.trim().length() == 0)) {
			throw new Exception("the target device is empty");
		}
		
		if ((driverName == null)||(driverName.trim().length() == 0)) {
			throw new Exception("the driver name is empty");
		} 
	}
	
	// the device counts as attached when /dev/<targetDevice> exists on this host
	protected boolean checkDiskDeviceStatus(String targetDevice) {
		File f = new File("/dev/"+targetDevice);
		
		return f.exists();
	}
}
