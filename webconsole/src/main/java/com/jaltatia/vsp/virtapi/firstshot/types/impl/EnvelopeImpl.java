/*
 * Wraps an XMLBeans OVF EnvelopeDocument, created empty or parsed from a file, and exposes its
 * content, references and sections through VirtAPI wrapper types. Getters build a new wrapper
 * around the live XMLBeans object on each call, so edits made through a wrapper go straight into
 * the document. Setters accept VirtAPI objects that implement Binding and store their underlying
 * XMLBeans objects in the envelope. writeOVFXml validates the whole document and either returns
 * pretty-printed XML or throws with the validation errors and the current XML.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.JaltatiaSectionType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.impl.JaltatiaSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.DiskSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.NetworkSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.ProductSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.StartupSectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection;
import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.section.NetworkSection;
import com.jaltatia.vsp.virtapi.firstshot.section.Section;
import com.jaltatia.vsp.virtapi.firstshot.types.Entity;
import com.jaltatia.vsp.virtapi.firstshot.types.Envelope;
import com.jaltatia.vsp.virtapi.firstshot.types.References;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystemCollection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dmtf.schemas.ovf.envelope.x1.DiskSectionType;
import org.dmtf.schemas.ovf.envelope.x1.EntityType;
import org.dmtf.schemas.ovf.envelope.x1.EnvelopeDocument;
import org.dmtf.schemas.ovf.envelope.x1.EnvelopeType;
import org.dmtf.schemas.ovf.envelope.x1.NetworkSectionType;
import org.dmtf.schemas.ovf.envelope.x1.ProductSectionType;
import org.dmtf.schemas.ovf.envelope.x1.ReferencesType;
import org.dmtf.schemas.ovf.envelope.x1.SectionType;
import org.dmtf.schemas.ovf.envelope.x1.StartupSectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemCollectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemType;

public class EnvelopeImpl implements Envelope, Binding {

    /**
     * envDoc is the document root, used for validation and serialization. envType is its Envelope
     * element, the target of every get and set.
     */
    EnvelopeDocument envDoc;

    EnvelopeType envType;

    // Empty envelope
    public EnvelopeImpl() {
        XmlOptions xmlOptions = new XmlOptions();
        // Makes XMLBeans check values against the schema as they are set on this new document.
        // Documents parsed from a file are built without this option.
        xmlOptions.setValidateOnSet();
        this.envDoc = EnvelopeDocument.Factory.newInstance(xmlOptions);
        this.envType = envDoc.addNewEnvelope();
    }

    public Entity getContent() {
        EntityType in = envType.getContent();
        if (in == null) {
            System.out.println("entity is null");
        }
        // Content is wrapped by its runtime type: a VirtualSystemType becomes VirtualSystemImpl2,
        // and anything else is cast to a collection.
        if (in instanceof VirtualSystemType) {
            return new VirtualSystemImpl2((VirtualSystemType) in);
        } else {
            return new VirtualSystemCollectionImpl2((VirtualSystemCollectionType) in);
        }
    }

    public Map<String, String> getOtherAttributes() {
        return null;
    }

    public References getReferences() {
        // Builds a new wrapper around the current References element on each call.
        return new ReferencesImpl(envType.getReferences());
    }

    /**
     * Each section is matched against the known section types. A section that matches none stays
     * null, and the array keeps the XML's length and order. If several checks match, the last
     * assignment wins.
     */
    public Section[] getSections() {
        SectionType[] in = envType.getSectionArray();
        int size = in.length;
        Section[] ret = new Section[size];
        for (int i = 0; i < size; i++) {
            if (in[i] instanceof NetworkSectionType) {
                ret[i] = new NetworkSectionImpl((NetworkSectionType) in[i]);
            }
            if (in[i] instanceof DiskSectionType) {
                ret[i] = new DiskSectionImpl((DiskSectionType) in[i]);
            }
            if (in[i] instanceof JaltatiaSectionType) {
                ret[i] = new JaltatiaSectionImpl((JaltatiaSectionType) in[i]);
            }

            if (in[i] instanceof ProductSectionType) {
                ret[i] = new ProductSectionImpl((ProductSectionType) in[i]);
            }

            if (in[i] instanceof DiskSectionType) {
                ret[i] = new DiskSectionImpl((DiskSectionType) in[i]);
            }

            if (in[i] instanceof StartupSectionType) {
                ret[i] = new StartupSectionImpl((StartupSectionType) in[i]);
            }

        }

        return ret;
    }

    public String writeOVFXml() {
        XmlOptions xmlOptions = new XmlOptions();
        xmlOptions.setSavePrettyPrint();
        // validate fills this list through the error listener. It is read only when validation
        // fails.
        List<XmlError> xmlErrors = new ArrayList<XmlError>();
        xmlOptions.setErrorListener(xmlErrors);

        // Other useful options for xml serialization.
        // -- To set the encoding of the output document.
        xmlOptions.setCharacterEncoding("utf-8");
        // -- Specify indentation.
        xmlOptions.setSavePrettyPrintIndent(4);
        // -- add namespaces when necessary to map arbitrary uris to prefixes
        xmlOptions.setSaveAggressiveNamespaces();

        // Uses the same options, so the errors land in xmlErrors and the pretty-print settings
        // apply to the XML returned below.
        boolean isEnvDocValid = envDoc.validate(xmlOptions);

        if (isEnvDocValid) {
            return envDoc.xmlText(xmlOptions);
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            for (XmlError xmlError : xmlErrors) {
                stringBuffer.append(xmlError.getMessage() + "\n");
            }
            stringBuffer.append("\nthis is what the envelope looks like: \n\n");
            stringBuffer.append(envDoc.xmlText(xmlOptions));
            // The message holds one line per validation error, then the full current envelope XML.
            throw new RuntimeException("valid xml cannot be written. validation failed. Following are the errors \n" + stringBuffer.toString());
        }
    }

    @Override
    public Object getUnderlyingJavaBinding() {
        return envType;
    }

    public void setContent(Entity entity) {
        // The entity must implement Binding and wrap an EntityType, otherwise the casts throw
        // ClassCastException.
        EntityType in = (EntityType) ((Binding) entity).getUnderlyingJavaBinding();
        envType.setContent(in);
    }

    public void addSection(Section section) {
        // The section must implement Binding and wrap a SectionType. addNewSection appends an
        // empty slot, and the next line puts this section into it, so it lands last.
        SectionType in = (SectionType) ((Binding) section).getUnderlyingJavaBinding();
        // add an extra section to sectionarray
        envType.addNewSection();
        // and then set it to the last
        envType.setSectionArray(envType.getSectionArray().length - 1, in);
        envType.getSectionArray(envType.getSectionArray().length - 1);

    }

    public void addReferences(References ref) {
        // Replaces any existing References element with the given object's underlying binding.
        envType.setReferences((ReferencesType) ((Binding) ref).getUnderlyingJavaBinding());
    }

    // constructs the envelope document by parsing an OVF file.
    public EnvelopeImpl(File file) {
        // On a parse or IO error an unchecked exception carrying the cause is thrown.
        this.envDoc = null;

        try {
            // By default XMLBeans parsing does not check the schema, so a schema-invalid file can
            // load and fail only in writeOVFXml.
            envDoc = EnvelopeDocument.Factory.parse(file);
        } catch (XmlException e) {
            throw new RuntimeException("cannot parse envelope file: " + file, e);
        } catch (IOException e) {
            throw new RuntimeException("cannot read envelope file: " + file, e);
        }

        this.envType = envDoc.getEnvelope();

    }

    /**
     * Builds all section wrappers again through getSections and returns the first DiskSection in
     * document order, or null if there is none.
     */
    public DiskSection getDiskSection() {
        Section[] sections = getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] instanceof DiskSection) {
                return (DiskSection) sections[i];
            }
        }

        return null;
    }

    /**
     * Same search as getDiskSection, for the first NetworkSection.
     */
    public NetworkSection getNetworkSection() {
        Section[] sections = getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] instanceof NetworkSection) {
                return (NetworkSection) sections[i];
            }
        }

        return null;
    }

    /**
     * Returns the first JaltatiaSection in document order, or null.
     */
    public JaltatiaSection getJaltatiaSection() {
        Section[] sections = getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] instanceof JaltatiaSection) {
                return (JaltatiaSection) sections[i];
            }
        }

        return null;
    }

    public VirtualSystemCollection getVsColl() {
        // Works only when getContent returns a VirtualSystemCollection. Otherwise the cast throws
        // ClassCastException.
        return (VirtualSystemCollection) getContent();

    }
}
