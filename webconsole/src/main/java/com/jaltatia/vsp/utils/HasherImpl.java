/*
 * Computes SHA-1 hex digests with commons-codec's DigestUtils: files are streamed, byte arrays are
 * hashed directly, and a file that cannot be opened or read is logged and answered with null.
 */
package com.jaltatia.vsp.utils;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class HasherImpl implements Hasher {

    private static Logger logger = LoggerHelper.getLogger(HasherImpl.class);

    public String getSHA1DigestOfFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return DigestUtils.sha1Hex(in);
        } catch (IOException e) {
            logger.error("Could not compute the SHA-1 digest of " + file, e);
            return null;
        } finally {
            // closeQuietly accepts null, which covers the case where opening the file threw before
            // in was set.
            IOUtils.closeQuietly(in);
        }
    }

    public String getSHA1DigestOfBytes(byte[] data) {
        return DigestUtils.sha1Hex(data);
    }
}
