package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * Interface of references element in top level
 * 
 */
public interface References {
    

    /**
     * Add a JaltatiaFile Object to references element, this file will be added to the end of the ReferenceSection
     * 
     * @param file, the JaltatiaFile to add.
     */
    public void addFile(JaltatiaFile file);
    
    /**
     * remove the specify JaltatiaFile from references element
     * 
     * @param id, the File element associated id.
     */
    public void removeFile(String id);
    
    /**
     * load the current References obj to the array. 
     * 
     * @return an array of JaltatiaFiles.
     */
    public JaltatiaFile[] getFileArray();
}
