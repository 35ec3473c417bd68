package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * A file: either an entry of the OVF References section (id, href, size, compression) or a node
 * of a file tree (name, directory flag and selection state, with href holding its path).
 */
public class FileBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String href;
    public String size;
    public String compression;
    public String fileName;
    public boolean isDirectory;
    public boolean selected;
    public boolean selectable = true;

    public FileBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * The size in bytes, as text.
     */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The last part of the file name, or of the href when no name is set; null when neither is.
     */
    public String getShortFileName() {
        String name = (fileName != null) ? fileName : href;
        if (name == null) {
            return null;
        }
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.substring(name.lastIndexOf("/") + 1);
    }

    public boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public String toString() {
        return "(FileBean- Id=" + id + " -Href=" + href + " -Size=" + size + " -Compression=" + compression
                + " -FileName=" + fileName + " )" + "\n";
    }

    /**
     * Equal when id, href, size and compression match; the tree and selection state take no part.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof FileBean) {
            FileBean another = (FileBean) object;
            if (Comparison.equals(id, another.id) && Comparison.equals(href, another.href)
                    && Comparison.equals(size, another.size)
                    && Comparison.equals(compression, another.compression)) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int result = (id == null) ? 0 : id.hashCode();
        return 31 * result + ((href == null) ? 0 : href.hashCode());
    }
}
