// Stand-in for RichFaces 3's UploadItem: only the members this project calls, and the constructor
// the upload handling uses.
package org.richfaces.model;

import java.io.File;
import java.io.Serializable;

/**
 * One uploaded file, kept in a temporary file.
 */
public class UploadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fileName;
    private File file;

    /**
     * @param fileName the name of the file on the client
     * @param file the temporary file holding the uploaded content
     */
    public UploadItem(String fileName, File file) {
        this.fileName = fileName;
        this.file = file;
    }

    /**
     * @return true if the content is kept in a temporary file
     */
    public boolean isTempFile() {
        return file != null;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }
}
