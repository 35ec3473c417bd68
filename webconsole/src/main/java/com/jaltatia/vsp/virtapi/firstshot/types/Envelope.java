package com.jaltatia.vsp.virtapi.firstshot.types;

import com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection;
import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.section.NetworkSection;
import com.jaltatia.vsp.virtapi.firstshot.section.Section;

import java.util.Map;

/**
 * The root of an OVF document: its file references, top-level sections and one content entity.
 * writeOVFXml serialises the whole tree as a String.
 */
public interface Envelope {

    /**
     * Returns the references element from the OVF.
     * 
     * @return The File Element that makes up the reference.
     */
    public References getReferences();

    /**
     * Returns all the top level sections in the OVF.
     * 
     * @return Array of Sections.
     */
    public Section[] getSections();

    /**
     * Return the top-level content element of the OVF.
     * 
     * @return Entity that is the top-level content of the OVF.
     */
    public Entity getContent();

    /**
     * Set the top-level content element of the OVF.
     * 
     * @param content The entity that represents the top-level content.
     */

    public void setContent(Entity content);

    /**
     * Extra attributes of the envelope element, as name-to-value strings.
     */
    public Map<String, String> getOtherAttributes();

    /**
     * Add a top level section to the OVF.
     * 
     * @param section The section to add.
     */
    public void addSection(Section section);

    /**
     * Add references to external files for the OVF.
     * 
     * @param references The external file references to add.
     */

    public void addReferences(References references);

    /**
     * Write the contents of the Envelope class out to a String. 
     * 
     * @return String that contains the XML representation of the Envelope.
     */

    public String writeOVFXml();

    /**
     * Typed accessors for particular sections of the envelope, and for the content as a
     * VirtualSystemCollection.
     */
    public DiskSection getDiskSection();

    public NetworkSection getNetworkSection();

    public JaltatiaSection getJaltatiaSection();

    public VirtualSystemCollection getVsColl();
}
