package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * One File entry of the envelope's References section. getId gives the id without the leading '#'.
 * setId does no uniqueness check, so callers must keep ids distinct across all sections and
 * content of one envelope.
 */
public interface JaltatiaFile {

	/**
	 * Get the File ID for this file in reference section. This will be relative value, it starts after
	 * '#', for example for href="#file1", it will return file1.
	 * 
	 * @return the file identifier of this file in Reference section
	 */
	public String getId();
	
	/**
	 * Set the section identifier for the file in Reference section. This value will be relative value
	 *  
	 * <p>The identifier must be unique across all section and content elements within an envelope. 
	 * If not unique(because add sections and content, which finally have same id), there is no checking logic in here.
	 * it just simply set the id attribute. 
	 * </p>
	 * @param the identifier to set for this section.
	 */
	public void setId(String id); 

	/**
	 * Get the File reference for this file.
	 * @return String
	 */
	public String getReference();

	/**
	 * Set the file reference for the file element.
	 * @param file reference to set for the file
	 */
	public void setReference(String reference); 

	
	/**
	 * Get the size for the file element.
	 * @return long value
	 */
	public long getSize();

	/**
	 * Set the size for the file element.
	 * @param the size of the file to set for the file
	 */
	public void setSize(long size); 

	/**
	 * Get the compression format for the file element.
	 * @return String
	 */
	public String getCompression();

	/**
	 * Set the  compression format for the file element.
	 * @param file  compression format to set for the file
	 */
	public void setCompression(String compression); 

}
