package com.jaltatia.vsp.webconsole.util.libvirt.parser;

import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDomainBean;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * This interface is used to implement custom parsers.
 *
 */
public interface LibvirtDomainXmlDescriptorParser {

	/**
	 * Builds one domain bean from the descriptor this parser was created with.
	 */
	public LibvirtDomainBean parse() throws IOException, JDOMException;
}
