/*
 * Adapts an OVF FileType element to JaltatiaFile, mapping the id, reference, size and compression
 * directly onto that element.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.JaltatiaFile;

import java.math.BigInteger;

import org.dmtf.schemas.ovf.envelope.x1.FileType;

/**
 * This directly represents the underlying XMLBeans objects
 * 
 */
public class JaltatiaFileImpl implements JaltatiaFile, Binding {

    private FileType fileType;

    public JaltatiaFileImpl(FileType fileType) {
        this.fileType = fileType;
    }

    @Override
    public String getId() {
        return fileType.getId();
    }

    /**
     * The reference is the element's href attribute.
     */
    public String getReference() {
        return fileType.getHref();
    }

    public long getSize() {
        BigInteger size = fileType.getSize();
        // A missing size attribute reads as 0. A size beyond the long range keeps only its
        // low-order 64 bits.
        return size == null ? 0 : size.longValue();
    }

    public void setId(String id) {
        fileType.setId(id);
    }

    public void setReference(String reference) {
        fileType.setHref(reference);
    }

    public void setSize(long size) {
        // The long passes through its decimal text, so 1048576 becomes BigInteger 1048576.
        // Negative values are stored as given.
        fileType.setSize(new BigInteger(String.valueOf(size)));
    }

    @Override
    public Object getUnderlyingJavaBinding() {
        return fileType;
    }

    public String getCompression() {
        return fileType.getCompression();
    }

    public void setCompression(String compression) {
        fileType.setCompression(compression);
    }

}
