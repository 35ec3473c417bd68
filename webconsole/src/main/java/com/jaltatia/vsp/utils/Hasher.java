package com.jaltatia.vsp.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as lowercase hex text, the form manifests list them in.
 */
public interface Hasher {

    /**
     * @return the digest of the file's content, or null if the file cannot be read
     */
    public String getSHA1DigestOfFile(File file);

    public String getSHA1DigestOfBytes(byte[] data)
            throws UnsupportedEncodingException, IOException, NoSuchAlgorithmException;
}
