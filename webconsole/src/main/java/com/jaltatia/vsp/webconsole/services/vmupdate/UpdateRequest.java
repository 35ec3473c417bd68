/*
 * Parses an XML fragment of update elements into a VM id and a map from property names to values.
 * createUpdateRequest wraps the fragment in a root element and walks every descendant. For each
 * element named "update" it copies the vmid attribute into the request and stores the
 * property/value pair in the attributes map. The getters and setters expose the same map that
 * parsing fills, so callers such as a validator read exactly what was parsed.
 */
package com.jaltatia.vsp.webconsole.services.vmupdate;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * UpdateRequest is data model class for xml update request for VM.
 */
public class UpdateRequest {
	
	// constants
	private static final String ATTR_VMID = "vmid";
	private static final String ATTR_PROPERTY = "property";
	private static final String ATTR_VALUE = "value";
	
	private static Logger logger = LoggerHelper.getLogger(UpdateRequest.class);
	
	private String vmid;
	
	/**
	 * map from name to value
	 */
	private Map<String, String> attributes = new HashMap<String, String>();
	
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Replaces the map reference itself, so later setAttribute calls write into the caller's map.
	 */
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getVmid() {
		return vmid;
	}

	public void setVmid(String vmid) {
		this.vmid = vmid;
	}	

	public String getAttributeValue(String name) {
		return attributes.get(name);
	}
	
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}
	
	/**
	 * Parse the xml request to create an update request object.
	 */
	public static UpdateRequest createUpdateRequest(String xml) throws JDOMException, IOException {
		// XML allows only one root, so wrapping lets several sibling update elements parse
		// together; for example, two <update/> tags become children of <xml>.
		xml = "<xml>" + xml + "</xml>";
		UpdateRequest request = new UpdateRequest();
		SAXBuilder builder = new SAXBuilder();
		// These three features stop the parser from resolving external entities or loading an
		// external DTD, so parsing reads only the given string.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// getBytes encodes with the platform default charset, which the parser then reads back.
		Document doc = builder.build(new ByteArrayInputStream(xml.getBytes()));
		@SuppressWarnings("unchecked")
		Iterator<Element> elements = (Iterator<Element>) doc.getDescendants();
		while (elements.hasNext()) {
			Element element = elements.next();
			String tag = element.getName();
			if (!tag.equals("update")) {
				continue;
			}
			
			// Only a present vmid overwrites the id, so with several update elements the last one
			// carrying vmid wins.
			if (element.getAttributeValue(ATTR_VMID) != null) {				
				request.setVmid(element.getAttributeValue(ATTR_VMID));
			}
			String name = element.getAttributeValue(ATTR_PROPERTY);
			String value = element.getAttributeValue(ATTR_VALUE);
			logger.info("tag name = " + tag + ", property = " + name + ", value = " + value);
			if (name != null) {
				request.setAttribute(name, value);
			}
		}
		logger.info("update request = " + request);
		return request;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(ATTR_VMID + " = " + vmid + "\n");
		// HashMap iteration order is unspecified, so the order of output lines may vary.
		for (String name : attributes.keySet()) {
			sb.append("name = " + name + ", value = " + attributes.get(name) + "\n");
		}
		return sb.toString();
	}
	
}
