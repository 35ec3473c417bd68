package com.jaltatia.common.download.downloadable;

import com.jaltatia.common.download.agent.exception.DownloadableException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A directory to list. Before listing it holds the filters; an agent's listing fills in the files
 * that pass them and the subdirectories, each listed the same way.
 */
public class DownloadableDirectory extends Downloadable {

    private static final long serialVersionUID = 1L;

    /**
     * Comma-separated file name patterns, '*' for any text and '?' for one character
     * ("*.tar.gz,*.zip"). Null or empty passes every name.
     */
    private String filterFileName;
    /**
     * Only files of this group id pass. Null or empty passes every file.
     */
    private String filterGroupId;
    private List<DownloadableFile> files = new ArrayList<DownloadableFile>();
    private List<DownloadableDirectory> directories = new ArrayList<DownloadableDirectory>();

    /**
     * A directory by its location; a '/' is added to the base path when it does not end with one.
     *
     * @throws DownloadableException if the location is null
     */
    public DownloadableDirectory(String location) {
        if (location == null) {
            throw new DownloadableException("No location given for a directory");
        }
        basePath = location.endsWith("/") ? location : location + "/";
    }

    @Override
    public String getSource() {
        return withGroupId(basePath);
    }

    public List<DownloadableFile> getFiles() {
        return files;
    }

    public List<DownloadableDirectory> getDirectories() {
        return directories;
    }

    public void setFilterFileName(String filterFileName) {
        this.filterFileName = filterFileName;
    }

    public void setFilterGroupId(String filterGroupId) {
        this.filterGroupId = filterGroupId;
    }

    /**
     * Adds the subdirectory of the given name, with the filters of this one, and returns it.
     */
    public DownloadableDirectory addDirectory(String name) {
        DownloadableDirectory directory = new DownloadableDirectory(basePath + name);
        directory.filterFileName = filterFileName;
        directory.filterGroupId = filterGroupId;
        directories.add(directory);
        return directory;
    }

    /**
     * Adds the file of the given name and group id if it passes the filters.
     *
     * @return the file added, or null if the filters keep it out
     */
    public DownloadableFile addFile(String name, String fileGroupId) {
        if (filterGroupId != null && filterGroupId.length() > 0 && !filterGroupId.equals(fileGroupId)) {
            return null;
        }
        if (filterFileName != null && filterFileName.trim().length() > 0) {
            boolean matched = false;
            for (String pattern : filterFileName.split(",")) {
                if (pattern.trim().length() > 0 && name.matches(toRegex(pattern.trim()))) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return null;
            }
        }
        DownloadableFile file = new DownloadableFile(basePath, name, fileGroupId);
        files.add(file);
        return file;
    }

    private static String toRegex(String pattern) {
        StringBuffer regex = new StringBuffer();
        for (String part : pattern.split("((?<=[*?])|(?=[*?]))")) {
            if (part.equals("*")) {
                regex.append(".*");
            } else if (part.equals("?")) {
                regex.append(".");
            } else if (part.length() > 0) {
                regex.append(Pattern.quote(part));
            }
        }
        return regex.toString();
    }

    public String detailString() {
        return "DownloadableDirectory[basePath=" + basePath + ", groupId=" + groupId
                + ", filterFileName=" + filterFileName + ", filterGroupId=" + filterGroupId
                + ", files=" + files.size() + ", directories=" + directories.size() + "]";
    }
}
