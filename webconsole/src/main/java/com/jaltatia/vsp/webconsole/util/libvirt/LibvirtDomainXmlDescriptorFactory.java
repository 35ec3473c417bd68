/*
 * Declares how a libvirt domain XML descriptor string is turned into a parser, and how each empty
 * bean that parser fills is obtained. Apart from the parser method, each method creates one kind
 * of bean. The beans group around a domain, its devices, and the disk, network interface and
 * console devices with their sub-elements, so an implementation decides which concrete bean
 * classes a parse produces.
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

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * In the shown implementation the parser receives the factory itself, which lets it get its beans
 * through these methods rather than by direct construction.
 */
public interface LibvirtDomainXmlDescriptorFactory {

    /**
     * Takes the whole descriptor text; callers must handle parser configuration, SAX and IO
     * failures, which the implementation passes through without catching.
     */
    LibvirtDomainXmlDescriptorParser createLibvirtDomainXmlDescriptorParser(String libvirtXmlDescriptor) throws ParserConfigurationException, SAXException, IOException;

    LibvirtDomainBean createLibvirtDomainBean();

    LibvirtVcpuBean createLibvirtVcpuBean();

    LibvirtOsBean createLibvirtOsBean();

    LibvirtClockBean createLibvirtClockBean();

    LibvirtDevicesBean createLibvirtDevicesBean();

    /**
     * The disk group: one creator for the disk device and one for each of its driver, source,
     * target, encryption, encryption secret and shareable parts.
     */
    LibvirtDeviceDiskBean createLibvirtDeviceDiskBean();

    LibvirtDiskDriverBean createLibvirtDiskDriverBean();

    LibvirtDiskSourceBean createLibvirtDiskSourceBean();

    LibvirtDiskTargetBean createLibvirtDiskTargetBean();

    LibvirtDiskEncryptionBean createLibvirtDiskEncryptionBean();

    LibvirtDiskEncryptionSecretBean createLibvirtDiskEncryptionSecretBean();

    LibvirtDiskShareableBean createLibvirtDiskShareableBean();

    /**
     * Same pattern as the disk group: one creator for the network interface device and one for
     * each of its parts.
     */
    LibvirtDeviceInterfaceBean createLibvirtDeviceInterfaceBean();

    LibvirtInterfaceMacBean createLibvirtInterfaceMacBean();

    LibvirtInterfaceScriptBean createLibvirtInterfaceScriptBean();

    LibvirtInterfaceTargetBean createLibvirtInterfaceTargetBean();

    LibvirtInterfaceSourceBean createLibvirtInterfaceSourceBean();

    LibvirtInterfaceModelBean createLibvirtInterfaceModelBean();

    /**
     * Console device and its source and target parts, the last group in the interface.
     */
    LibvirtDeviceConsoleBean createLibvirtDeviceConsoleBean();

    LibvirtConsoleSourceBean createLibvirtConsoleSourceBean();

    LibvirtConsoleTargetBean createLibvirtConsoleTargetBean();

}
