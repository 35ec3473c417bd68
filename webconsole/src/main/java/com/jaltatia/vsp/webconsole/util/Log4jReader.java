/*
 * Reads, edits and writes XML configuration documents with JDOM. A caller parses with one of the
 * saxInitialise overloads and walks the root's children with getRootElement. It narrows to an
 * element's named children with getChildren, reads or changes entries by their name attribute with
 * getParam and setParam, and saves with writeXmlFile. JDOM's child lists are live, so setParam
 * edits the in-memory document that writeXmlFile later writes out.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.transform.JDOMSource;

public class Log4jReader {
  
    private static transient Logger logger = LoggerHelper.getLogger(Log4jReader.class);
    
  /**
   * @param fileName
   * @return the parsed document, or null if parsing failed
   */
  public Document saxInitialise(InputStream fileName) {
        
        Document doc = null;    
        try {
            SAXBuilder builder = createSecureBuilder();
            doc = builder.build(fileName);
        } catch (Exception e) {
            doc = null;
            logger.error("Unexpected exception occured while initialising the DOM builder"+e.getMessage());
        }
        return doc;
  }
  
  
  /**
   * @param fileName
   * @return the parsed document, or null if parsing failed
   */
  public Document saxInitialise(String fileName) {
        
        Document doc = null;    
        try {
            SAXBuilder builder = createSecureBuilder();
            doc = builder.build(new File(fileName));
        } catch (Exception e) {
            doc = null;
            logger.error("Unexpected exception occured while initialising the DOM builder"+e.getMessage());
        }
        return doc;
  }

    // Builder that does not resolve external entities or load external DTDs
    private static SAXBuilder createSecureBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // These features reach the underlying SAX parser only when build runs. A parser that
        // rejects one makes build throw, and the saxInitialise callers turn that into a null
        // document.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }
  
    /**
     * @param doc
     */
    public Iterator<Element> getRootElement(Document doc) {
        // Returns only the root's direct children. A null document throws NullPointerException, so
        // pass only a checked saxInitialise result.
        return doc.getRootElement().getChildren().iterator();
        
    }

    @SuppressWarnings("unchecked")
    public List<Element> getChildren(Element element, String rootElementName, String child) {
        if (element.getAttributeValue("name").equals(rootElementName)) {

            return element.getChildren(child);
        } 

        return null;
    }

    public void setLayoutParam(List<Element> element, String newValue) {

        Iterator<Element> item = element.iterator();

        int i = 0;
        while (item.hasNext()) {
            i++;
            item.next();
        }
    }

    /**
     * The iterator only counts the loop; elements are fetched by index i, which advances in step
     * with it. Every element whose name attribute equals attribute gets its value attribute
     * replaced, not just the first. Each element must carry a name attribute.
     */
    public void setParam(List<Element> element, String attribute, String newValue) {

        Iterator<Element> item = element.iterator();

        int i = 0;
        while (item.hasNext()) {
            if (element.get(i).getAttributeValue("name").equals(attribute)) {
                   element.get(i).setAttribute("value", newValue);
            }
            i++;
            item.next();
        }
    }

    /**
     * Scans the whole list and keeps the last match, so with duplicate names the later entry wins.
     * The value parameter names which attribute to read. Returns null when nothing matches or the
     * match lacks that attribute.
     */
    public String getParam(List<Element> element, String attribute, String value) {

        String strParam = null;
        Iterator<Element> item = element.iterator();

        int i = 0;
        while (item.hasNext()) {
            if (element.get(i).getAttributeValue("name").equals(attribute)) {
                   strParam = element.get(i).getAttributeValue(value);
            }
            i++;
            item.next();
        }
        return strParam;
    }
    
    
    /**
     * @param doc
     * @param filename
     */
    public static void writeXmlFile(Document doc, String filename) {
        try {
           
          JDOMSource source = new JDOMSource(doc);
          File file = new File(filename);
          Result result = new StreamResult(file);
     
          // Create a transformer
          Transformer xformer = TransformerFactory.newInstance().newTransformer();
     
          // Transform the xml DOM into a physical file
          xformer.transform(source, result);
      } catch (Exception e) {
          logger.error("Unexpected exception occured while writing the DOM file to the physical file", e);

      }
  }
}
