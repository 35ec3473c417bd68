/*
 * Builds libvirt descriptor parsers and beans with plain constructors. The parser is handed this
 * factory, which lets it obtain beans through these methods while it reads the XML. Each bean
 * method returns a new instance on every call, and the factory keeps no cache or state between
 * calls.
 */
package com.jaltatia.vsp.webconsole.util.libvirt;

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
import com.jaltatia.vsp.webconsole.util.libvirt.parser.LibvirtDomainXmlDescriptorParser;
import com.jaltatia.vsp.webconsole.util.libvirt.parser.LibvirtDomainXmlDescriptorParserImpl;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds no fields, so nothing carries over from one parse to the next. Neither the class nor its
 * methods are final, so a subclass can override single create methods to change which bean objects
 * come back.
 */
public class LibvirtDomainXmlDescriptorFactoryImpl implements LibvirtDomainXmlDescriptorFactory {

    public LibvirtDomainXmlDescriptorParser createLibvirtDomainXmlDescriptorParser(String libvirtXmlDescriptor) throws ParserConfigurationException, SAXException, IOException {
        // Passing this rather than a new factory keeps any subclass overrides in effect for the
        // parser; exceptions thrown by the parser constructor reach the caller unchanged.
        return new LibvirtDomainXmlDescriptorParserImpl(libvirtXmlDescriptor, this);
    }

    /**
     * Each call makes a new domain bean, so a caller may change the result without affecting any
     * bean returned earlier.
     */
    public LibvirtDomainBean createLibvirtDomainBean() {
        return new LibvirtDomainBean();
    }

    public LibvirtVcpuBean createLibvirtVcpuBean() {
        return new LibvirtVcpuBean();
    }

    public LibvirtOsBean createLibvirtOsBean() {
        return new LibvirtOsBean();
    }

    public LibvirtClockBean createLibvirtClockBean() {
        return new LibvirtClockBean();
    }

    public LibvirtDevicesBean createLibvirtDevicesBean() {
        return new LibvirtDevicesBean();
    }

    /**
     * Disk group: each call returns a new object, so a descriptor with several disks gets a
     * separate bean for each disk as long as one call is made per disk.
     */
    public LibvirtDeviceDiskBean createLibvirtDeviceDiskBean() {
        return new LibvirtDeviceDiskBean();
    }

    public LibvirtDiskDriverBean createLibvirtDiskDriverBean() {
        return new LibvirtDiskDriverBean();
    }

    public LibvirtDiskSourceBean createLibvirtDiskSourceBean() {
        return new LibvirtDiskSourceBean();
    }

    public LibvirtDiskTargetBean createLibvirtDiskTargetBean() {
        return new LibvirtDiskTargetBean();
    }

    public LibvirtDiskEncryptionBean createLibvirtDiskEncryptionBean() {
        return new LibvirtDiskEncryptionBean();
    }

    public LibvirtDiskEncryptionSecretBean createLibvirtDiskEncryptionSecretBean() {
        return new LibvirtDiskEncryptionSecretBean();
    }

    public LibvirtDiskShareableBean createLibvirtDiskShareableBean() {
        return new LibvirtDiskShareableBean();
    }

    /**
     * Interface beans follow the same one-new-object-per-call rule; the factory never hands the
     * same MAC, script, target, source or model bean to two interfaces.
     */
    public LibvirtDeviceInterfaceBean createLibvirtDeviceInterfaceBean() {
        return new LibvirtDeviceInterfaceBean();
    }

    public LibvirtInterfaceMacBean createLibvirtInterfaceMacBean() {
        return new LibvirtInterfaceMacBean();
    }

    public LibvirtInterfaceScriptBean createLibvirtInterfaceScriptBean() {
        return new LibvirtInterfaceScriptBean();
    }

    public LibvirtInterfaceTargetBean createLibvirtInterfaceTargetBean() {
        return new LibvirtInterfaceTargetBean();
    }

    public LibvirtInterfaceSourceBean createLibvirtInterfaceSourceBean() {
        return new LibvirtInterfaceSourceBean();
    }

    public LibvirtInterfaceModelBean createLibvirtInterfaceModelBean() {
        return new LibvirtInterfaceModelBean();
    }

    /**
     * Console beans end the set; adding a bean kind means adding a method to the interface and a
     * matching constructor call here.
     */
    public LibvirtDeviceConsoleBean createLibvirtDeviceConsoleBean() {
        return new LibvirtDeviceConsoleBean();
    }

    public LibvirtConsoleSourceBean createLibvirtConsoleSourceBean() {
        return new LibvirtConsoleSourceBean();
    }

    public LibvirtConsoleTargetBean createLibvirtConsoleTargetBean() {
        return new LibvirtConsoleTargetBean();
    }
}
