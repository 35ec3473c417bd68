/*
 * HasherImpl gives the same SHA-1 digest, as 40 lowercase hex characters, for a byte array and for
 * a file holding the same bytes. For a file that does not exist it returns null rather than
 * throwing.
 */
package com.jaltatia.vsp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HasherImplTest {

    private static final String SHA1_OF_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void digestsBytesAndFilesAsLowercaseHex() throws Exception {
        Hasher hasher = new HasherImpl();
        File file = tmp.newFile("abc.txt");
        // US-ASCII makes the file hold exactly the three bytes that are also digested from the
        // array.
        FileUtils.writeStringToFile(file, "abc", "US-ASCII");

        assertEquals(SHA1_OF_ABC, hasher.getSHA1DigestOfBytes("abc".getBytes("US-ASCII")));
        assertEquals(SHA1_OF_ABC, hasher.getSHA1DigestOfFile(file));
        assertNull(hasher.getSHA1DigestOfFile(new File(tmp.getRoot(), "missing.txt")));
    }
}
