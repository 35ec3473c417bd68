/*
 * Turns a libvirt domain XML string into a tree of beans, each created through the supplied
 * factory. parse builds a JDOM document and walks the root's direct children in document order. It
 * fills simple text fields itself and hands vcpu, os, clock and devices to private helpers. The
 * devices helper in turn delegates disks, encryption, interfaces and consoles to their own
 * helpers. Each helper reads element text or attributes into a fresh factory-made bean, and
 * unrecognised tags are skipped at every level. The descriptor is fixed at construction, and
 * nothing is parsed until parse is called.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.parser;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.libvirt.LibvirtDomainXmlDescriptorFactory;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtClockBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtConsoleSourceBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtConsoleTargetBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDeviceConsoleBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDeviceDiskBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDeviceInterfaceBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDevicesBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDiskDriverBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDiskEncryptionBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDiskEncryptionSecretBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDiskShareableBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDiskSourceBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDiskTargetBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDomainBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtInterfaceMacBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtInterfaceModelBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtInterfaceScriptBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtInterfaceSourceBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtInterfaceTargetBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtOsBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtVcpuBean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This implementation is used to parse a Libvirt domain xml description file.
 *
 */
public class LibvirtDomainXmlDescriptorParserImpl implements LibvirtDomainXmlDescriptorParser {
	private Logger logger = LoggerHelper.getLogger(LibvirtDomainXmlDescriptorParserImpl.class);

	/**
	 * Names are compared with exact, case-sensitive equals. Several serve as both element and
	 * attribute names: TYPE is the os child element and also the type attribute on disk, driver,
	 * interface, model, secret and console.
	 */
	private static String DOMAIN = "domain";
	/**
	 * Matched as the domain's name child element and, in parseDisk, as the driver's name
	 * attribute.
	 */
	private static String NAME = "name";
	/**
	 * Matched as the domain's uuid child element and as the uuid attribute of an encryption
	 * secret.
	 */
	private static String UUID = "uuid";
	private static String MEMORY = "memory";
	private static String CURRENT_MEMORY = "currentMemory";
	private static String VCPU = "vcpu";
	private static String CPUSET = "cpuset";
	
	private static String BOOTLOADER = "bootloader";
	private static String BOOTLOADER_ARGS = "bootloader_args";
	private static String OS = "os";
	private static String TYPE = "type";
	private static String LOADER = "loader";
	private static String BOOT = "boot";
	/**
	 * Read as an attribute only: on os boot, disk source, disk target and interface target.
	 */
	private static String DEV = "dev";

	private static String CLOCK = "clock";
	private static String OFFSET = "offset";
	private static String ON_POWER_OFF = "on_poweroff";
	private static String ON_REBOOT = "on_reboot";
	private static String ON_CRASH = "on_crash";

	private static String DEVICES = "devices";
	private static String EMULATOR = "emulator";
	private static String DISK = "disk";
	private static String CACHE = "cache";
	private static String DRIVER = "driver";
	/**
	 * SOURCE and TARGET are shared by disk, interface and console children; which attributes are
	 * read depends on the helper that matches them.
	 */
	private static String SOURCE = "source";
	private static String FILE = "file";
	private static String TARGET = "target";
	private static String BUS = "bus";
	private static String ENCRYPTION = "encryption";
	private static String FORMAT = "format";
	private static String SECRET = "secret";
	private static String SHAREABLE = "shareable";
	
	private static String INTERFACE = "interface";
	private static String MAC = "mac";
	private static String ADDRESS = "address";
	private static String SCRIPT = "script";
	private static String PATH = "path";
	private static String BRIDGE = "bridge";
	private static String PORT = "port";
	private static String MODEL = "model";
	
	private static String CONSOLE = "console";
	private static String TTY = "tty";

	/**
	 * Raw XML kept until parse runs. A null value fails with a NullPointerException inside parse,
	 * not in the constructor.
	 */
	private String libvirtXmlDescriptor;
	/**
	 * Replaced on each parse call and read only within it.
	 */
	private Document libvirtXmlDescDoc;
	/**
	 * Source of every bean the parser returns, so it decides the concrete bean classes handed back
	 * to callers.
	 */
	private LibvirtDomainXmlDescriptorFactory factory;
	
	/**
	 * Create domain XML descriptor parser object
	 * @param libvirtXmlDescriptor the XML descriptor
	 * @param factory used to create libvirt domain XML descriptor objects
	 */
	public LibvirtDomainXmlDescriptorParserImpl(
			String libvirtXmlDescriptor,
			LibvirtDomainXmlDescriptorFactory factory) {
		this.libvirtXmlDescriptor = libvirtXmlDescriptor;
		this.factory = factory;
	}
	
	/**
	 * IOException and JDOMException from reading or building the document propagate unchanged, so
	 * no partly filled bean reaches the caller in that case.
	 */
	@Override
	public LibvirtDomainBean parse() throws IOException, JDOMException {
		// The bean exists before parsing, so a root not named domain still returns a bean, just
		// with nothing set on it.
		LibvirtDomainBean libvirtDomainBean = factory.createLibvirtDomainBean();
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// getBytes uses the JVM's default charset, so non-ASCII content is decoded according to
		// that encoding. Malformed XML throws JDOMException from here.
		libvirtXmlDescDoc = builder.build(new ByteArrayInputStream(libvirtXmlDescriptor.getBytes()));
        Element domain = libvirtXmlDescDoc.getRootElement();
        // getChildren lists only element children, in document order; text and comments between
        // them are never visited.
        Iterator<Element> elements = domain.getChildren().listIterator();
        
        // The root name check is exact, so a root such as <Domain> skips the loop entirely.
        if(DOMAIN.equals(domain.getName())){
        	while (elements.hasNext()) {
        		Element e = elements.next();
            	String tag = e.getName();
            	String value = null;
            	
            	// Each matched tag calls a setter, so a repeated tag such as two <name> elements
            	// leaves the last one's value. A tag matching no branch is ignored.
            	if(tag.equals(NAME)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setName(value);
            	} else if(tag.equals(UUID)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setUuid(value);
            	} else if(tag.equals(MEMORY)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setMemory(value);
            	} else if(tag.equals(CURRENT_MEMORY)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setCurrentMemory(value);
            	} else if(tag.equals(VCPU)){
            		LibvirtVcpuBean vcpuBean = parseVcpu(e);
            		libvirtDomainBean.setVcpuBean(vcpuBean);
            	} else if(tag.equals(BOOTLOADER)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setBootloader(value);
            	} else if(tag.equals(BOOTLOADER_ARGS)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setBootloaderArgs(value);
            	} else if(tag.equals(OS)){
            		LibvirtOsBean osBean = parseOs(e);
            		libvirtDomainBean.setOsBean(osBean);
            	} else if(tag.equals(CLOCK)){
            		LibvirtClockBean clockBean = parseClock(e);
            		libvirtDomainBean.setClockBean(clockBean);
            	} else if(tag.equals(ON_POWER_OFF)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setOnPowerOff(value);
            	} else if(tag.equals(ON_REBOOT)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setOnReboot(value);
            	} else if(tag.equals(ON_CRASH)){
            		value = parseElementValue(e);
            		libvirtDomainBean.setOnCrash(value);
            	} else if(tag.equals(DEVICES)){
            		LibvirtDevicesBean devicesBean = parseDevices(e);
            		libvirtDomainBean.setDevicesBean(devicesBean);
            	}
        	}
        }
        return libvirtDomainBean;
	}
	
	/**
	 * Returns the element's text untrimmed. For example, "<memory> 524288 </memory>" yields "
	 * 524288 ", and an element with no text yields an empty string.
	 */
	private String parseElementValue(Element e){
		return e.getText();
	}

	/**
	 * For <vcpu cpuset="1-3">2</vcpu> this stores vcpu "2" and cpuSet "1-3". Without the
	 * attribute, cpuSet is null.
	 */
	private LibvirtVcpuBean parseVcpu(Element e){
		String vcpu = parseElementValue(e);
		String vcpuCpuset = e.getAttributeValue(CPUSET);
		
		LibvirtVcpuBean libvirtVcpuBean = factory.createLibvirtVcpuBean();
		
		libvirtVcpuBean.setVcpu(vcpu);
		libvirtVcpuBean.setCpuSet(vcpuCpuset);

		return libvirtVcpuBean;
	}

	/**
	 * Reads type and loader as element text and boot from its dev attribute; other os children are
	 * skipped.
	 */
	private LibvirtOsBean parseOs(Element e){
		LibvirtOsBean libvirtOsBean = factory.createLibvirtOsBean();
		Iterator<Element> osElements = e.getChildren().listIterator();
		
		while(osElements.hasNext()){
			Element ose = osElements.next();
			String name = ose.getName();
			// The text is read for every child before its name is checked, but boot uses only its
			// dev attribute. A second boot element replaces the first one's dev.
			String value = parseElementValue(ose);
			if(TYPE.equals(name)){
				libvirtOsBean.setType(value);
			} else if(LOADER.equals(name)){
				libvirtOsBean.setLoader(value);
			} else if(BOOT.equals(name)){
				String bootDevVal = ose.getAttributeValue(DEV);
				libvirtOsBean.setBootDev(bootDevVal);
			} else {
				//ignore
			}
		}
		
		return libvirtOsBean;
	}

	/**
	 * Keeps only the offset attribute, which is null when absent; children of clock are never
	 * read.
	 */
	private LibvirtClockBean parseClock(Element e){
		LibvirtClockBean libvirtClockBean = factory.createLibvirtClockBean();
		libvirtClockBean.setOffset(e.getAttributeValue(OFFSET));

		return libvirtClockBean;
	}
	
	private LibvirtDevicesBean parseDevices(Element e){
		LibvirtDevicesBean devicesBean = factory.createLibvirtDevicesBean();
		System.out.println("LibvirtDevicesBean name: [" + e.getName() + "]");
        Iterator<Element> deviceElements = e.getChildren().listIterator();
        
        // Disks and interfaces accumulate in document order through add methods. Emulator and
        // console use setters, so only the last of each survives.
        while(deviceElements.hasNext()){
        	Element deviceChildElement = deviceElements.next();
        	String name = deviceChildElement.getName();
        	
        	if(EMULATOR.equals(name)){
        		String value = parseElementValue(deviceChildElement);
        		devicesBean.setEmulator(value);
        	} else if(DISK.equals(name)){
        		LibvirtDeviceDiskBean db = parseDisk(deviceChildElement);
        		devicesBean.addLibvirtDiskBean(db);
        	} else if(INTERFACE.equals(name)){
        		LibvirtDeviceInterfaceBean ib = parseInterface(deviceChildElement);
        		devicesBean.addLibvirtInterfaceBean(ib);
        	} else if(CONSOLE.equals(name)){
        		LibvirtDeviceConsoleBean cb = parseConsole(deviceChildElement);
        		devicesBean.setConsoleBean(cb);
        	} else {
        		//ignore this element
        	}
        }
        
        return devicesBean;
	}

	private LibvirtDeviceDiskBean parseDisk(Element e){
		LibvirtDeviceDiskBean diskBean = factory.createLibvirtDeviceDiskBean();
		// The disk's own type attribute is read before its children and is null if absent.
		diskBean.setType(e.getAttributeValue(TYPE));
		Iterator<Element> diskElements = e.getChildren().listIterator();
		
		while(diskElements.hasNext()){
			Element diskElement = diskElements.next();
			String name = diskElement.getName();
			
			// Driver, source and target each build a new bean from attributes only, and a repeated
			// child replaces the earlier bean. Missing attributes leave nulls, e.g. a source with
			// file but no dev gets dev null.
			if(DRIVER.equals(name)){
	    		LibvirtDiskDriverBean driverBean = factory.createLibvirtDiskDriverBean();
	    		driverBean.setName(diskElement.getAttributeValue(NAME));
	    		driverBean.setType(diskElement.getAttributeValue(TYPE));
	    		driverBean.setCache(diskElement.getAttributeValue(CACHE));
	    		diskBean.setDiskDriverBean(driverBean);
	    	} else if(SOURCE.equals(name)){
	    		LibvirtDiskSourceBean sourceBean = factory.createLibvirtDiskSourceBean();
	    		sourceBean.setFile(diskElement.getAttributeValue(FILE));
	    		sourceBean.setDev(diskElement.getAttributeValue(DEV));
	    		diskBean.setDiskSourceBean(sourceBean);
	    	} else if(TARGET.equals(name)){
	    		LibvirtDiskTargetBean targetBean = factory.createLibvirtDiskTargetBean();
	    		targetBean.setBus(diskElement.getAttributeValue(BUS));
	    		targetBean.setDev(diskElement.getAttributeValue(DEV));
	    		diskBean.setDiskTargetBean(targetBean);
	    	} else if(ENCRYPTION.equals(name)){
	    		LibvirtDiskEncryptionBean encryptionBean = parseDiskEncryption(diskElement);
	    		diskBean.setDiskEncryptionBean(encryptionBean);
	    	} else if(SHAREABLE.equals(name)){
	    		// shareable carries no data. Its presence alone is recorded by attaching an empty
	    		// bean.
	    		LibvirtDiskShareableBean shareableBean = factory.createLibvirtDiskShareableBean();
	    		diskBean.setDiskShareableBean(shareableBean);
	    	} else {
	    		//ignore
	    	}
		}
		
		return diskBean;
	}

	private LibvirtDiskEncryptionBean parseDiskEncryption(Element e){
		LibvirtDiskEncryptionBean diskEncryptionBean = factory.createLibvirtDiskEncryptionBean();
		// format is an attribute of the encryption element itself and is read before its secret
		// children.
		diskEncryptionBean.setFormat(e.getAttributeValue(FORMAT));

		Iterator<Element> secretElements = e.getChildren().listIterator();
		// Every secret child is appended, so an encryption with two secrets yields two secret
		// beans in document order. Other children are dropped.
		while(secretElements.hasNext()){
			Element se = secretElements.next();
			String name = se.getName();
			if(SECRET.equals(name)){
				LibvirtDiskEncryptionSecretBean secretBean = factory.createLibvirtDiskEncryptionSecretBean();
				secretBean.setType(se.getAttributeValue(TYPE));
				secretBean.setUuid(se.getAttributeValue(UUID));
				diskEncryptionBean.addSecret(secretBean);
			} else {
				//ignore
			}
		}
		return diskEncryptionBean;
	}
	
	private LibvirtDeviceInterfaceBean parseInterface(Element e){
		LibvirtDeviceInterfaceBean deviceInterfaceBean = factory.createLibvirtDeviceInterfaceBean();
		// Same pattern as parseDisk: the type attribute comes first, then one bean per recognised
		// child, with later duplicates replacing earlier ones.
		deviceInterfaceBean.setType(e.getAttributeValue(TYPE));
		
		Iterator<Element> interfaceElements = e.getChildren().listIterator();
		while(interfaceElements.hasNext()){
			Element interfaceChildElement = interfaceElements.next();
			String name = interfaceChildElement.getName();
    	
			// There is no catch-all branch here; unknown children simply match nothing and are
			// skipped.
			if(MAC.equals(name)){
				LibvirtInterfaceMacBean macBean = factory.createLibvirtInterfaceMacBean();
				macBean.setAddress(interfaceChildElement.getAttributeValue(ADDRESS));
				deviceInterfaceBean.setMacBean(macBean);
			} else if(SCRIPT.equals(name)){
				LibvirtInterfaceScriptBean scriptBean = factory.createLibvirtInterfaceScriptBean();
				scriptBean.setPath(interfaceChildElement.getAttributeValue(PATH));
				deviceInterfaceBean.setScriptBean(scriptBean);
			} else if(TARGET.equals(name)){
				LibvirtInterfaceTargetBean targetBean = factory.createLibvirtInterfaceTargetBean();
				targetBean.setDev(interfaceChildElement.getAttributeValue(DEV));
				deviceInterfaceBean.setTargetBean(targetBean);
			} else if(SOURCE.equals(name)){
				LibvirtInterfaceSourceBean sourceBean = factory.createLibvirtInterfaceSourceBean();
				// bridge, address and port are all read from the same source element, and
				// whichever are absent stay null.
				sourceBean.setBridge(interfaceChildElement.getAttributeValue(BRIDGE));
				sourceBean.setAddress(interfaceChildElement.getAttributeValue(ADDRESS));
				sourceBean.setPort(interfaceChildElement.getAttributeValue(PORT));
				deviceInterfaceBean.setSourceBean(sourceBean);
			} else if(MODEL.equals(name)){
				LibvirtInterfaceModelBean modelBean = factory.createLibvirtInterfaceModelBean();
				modelBean.setType(interfaceChildElement.getAttributeValue(TYPE));
				deviceInterfaceBean.setModelBean(modelBean);
			}
		}
		
		return deviceInterfaceBean;
	}
	
	private LibvirtDeviceConsoleBean parseConsole(Element e) {
		LibvirtDeviceConsoleBean deviceConsoleBean = factory.createLibvirtDeviceConsoleBean();
		// type and tty are attributes of the console element itself and are read before any
		// children.
		deviceConsoleBean.setTypeAttr(e.getAttributeValue(TYPE));
		deviceConsoleBean.setTtyAttr(e.getAttributeValue(TTY));
		
		Iterator<Element> consoleElements = e.getChildren().listIterator();
		while(consoleElements.hasNext()){
			Element consoleChildElement = consoleElements.next();
			String name = consoleChildElement.getName();
			// Only the source path and target port are kept. A repeated source or target replaces
			// the earlier bean, and other children are skipped.
			if(SOURCE.equals(name)){
				LibvirtConsoleSourceBean sourceBean = factory.createLibvirtConsoleSourceBean();
				sourceBean.setPath(consoleChildElement.getAttributeValue(PATH));
				deviceConsoleBean.setSourceBean(sourceBean);
			} else if(TARGET.equals(name)){
				LibvirtConsoleTargetBean targetBean = factory.createLibvirtConsoleTargetBean();
				targetBean.setPort(consoleChildElement.getAttributeValue(PORT));
				deviceConsoleBean.setTargetBean(targetBean);
			}
		}
		return deviceConsoleBean;
	}

}
