package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.richfaces.model.TreeNode;

/**
 * File helpers of the web console. The plain helpers work on the console domain's own files; the
 * "WithRoot" helpers change root-owned files of Domain-0 over ssh as root, and
 * readFileOnDomUWithRootPermission reads a file of the console domain through sudo.
 */
public class FileUtil {
    private static Logger logger = LoggerHelper.getLogger(FileUtil.class);

    public FileUtil() {
    }

    /**
     * Appends the lines to the file, each ended by a new line. The file is created if missing.
     * @return false if the file could not be written
     */
    public static boolean addLinesInFile(String fileName, Vector<String> lines) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(fileName, true));
            for (String line : lines) {
                out.write(line);
                out.newLine();
            }
            out.close();
            return true;
        } catch (IOException e) {
            logger.error("Could not add lines in " + fileName, e);
            return false;
        } finally {
            new FileUtil().closeQuietly(out);
        }
    }

    /**
     * Appends the lines to a root-owned file of Domain-0. The file is created if missing.
     * @return true if the command succeeded
     */
    public static boolean addLinesInFileWithRoot(List<String> lines, String fileName) {
        if (lines.isEmpty()) {
            return true;
        }
        StringBuffer cmd = new StringBuffer("printf '%s\\n'");
        for (String line : lines) {
            cmd.append(" " + shellQuote(line));
        }
        cmd.append(" >> " + shellQuote(fileName));
        return runOnDom0(cmd.toString());
    }

    /**
     * Deletes lines of a root-owned file of Domain-0 in place with a sed command, such as
     * "/^options pciback hide/d".
     * @return true if the command succeeded
     */
    public static boolean executeSedCommandWithRoot(String sedCommand, String fileName) {
        return runOnDom0("sed -i " + shellQuote(sedCommand) + " " + shellQuote(fileName));
    }

    /**
     * Deletes a root-owned file of Domain-0; a missing file is no error.
     */
    public static void deleteFileWithRoot(String fileName) {
        runOnDom0("rm -f " + shellQuote(fileName));
    }

    /**
     * Reads a file of the console domain that only root may read.
     * @return the content, or null if it could not be read
     */
    public static String readFileOnDomUWithRootPermission(String fileName) {
        DomUCommandExecutor executor = DomUCommandExecutorFactory.createDomUCommandExecutor();
        CommandExecutorOutput output = executor.runCommand(new String[] {"sudo", "cat", fileName});
        if (output.getExitValue() != 0) {
            logger.error("Could not read " + fileName + ": " + output.getError());
            return null;
        }
        return output.getOutput();
    }

    /**
     * Closes the stream, ignoring a null stream and any error.
     */
    public void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Copies a file, overwriting the destination.
     * @param preserveFileDate true to give the copy the modification time of the source
     */
    public void copyFile(File source, File destination, boolean preserveFileDate) throws IOException {
        FileUtils.copyFile(source, destination, preserveFileDate);
    }

    /**
     * Copies a file, creating the destination's directory if needed.
     * @throws FileUtilCopyFileException with the message "source|destination"
     */
    public static void copyFile(String source, String destination) throws FileUtilCopyFileException {
        try {
            FileUtils.copyFile(new File(source), new File(destination));
        } catch (IOException e) {
            logger.error("Could not copy " + source + " to " + destination + ": " + e.getMessage());
            throw new FileUtilCopyFileException(source + "|" + destination);
        }
    }

    /**
     * Copies a file into a directory, which is created if needed.
     * @return the path of the copy, or null if the copy failed
     */
    public static String copyFileToDir(String fileName, String dirName) {
        File source = new File(fileName);
        File dir = new File(dirName);
        try {
            FileUtils.copyFileToDirectory(source, dir);
            return new File(dir, source.getName()).getPath();
        } catch (IOException e) {
            logger.error("Could not copy " + fileName + " to " + dirName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Moves a file, overwriting the destination.
     * @throws FileUtilMoveFileException with the message "source|destination"
     */
    public static void moveFile(String source, String destination) throws FileUtilMoveFileException {
        File src = new File(source);
        File dest = new File(destination);
        if (dest.exists()) {
            dest.delete();
        }
        try {
            FileUtils.moveFile(src, dest);
        } catch (IOException e) {
            logger.error("Could not move " + source + " to " + destination + ": " + e.getMessage());
            throw new FileUtilMoveFileException(source + "|" + destination);
        }
    }

    /**
     * Creates the directory and its missing parents; an existing directory is no error.
     * @throws FileUtilCreateDirException with the directory as message
     */
    public static void createDir(String dirName) throws FileUtilCreateDirException {
        if (!createDirectory(dirName)) {
            throw new FileUtilCreateDirException(dirName);
        }
    }

    /**
     * Creates the directory and its missing parents.
     * @return true if the directory exists afterwards
     */
    public static boolean createDirectory(String dirName) {
        File dir = new File(dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logger.error("Could not create directory " + dirName);
            return false;
        }
        return true;
    }

    /**
     * Deletes the directory with all it holds.
     * @throws FileUtilRemoveDirException with the directory as message
     */
    public static void removeDir(String dirName) throws FileUtilRemoveDirException {
        try {
            FileUtils.deleteDirectory(new File(dirName));
        } catch (IOException e) {
            logger.error("Could not remove directory " + dirName + ": " + e.getMessage());
            throw new FileUtilRemoveDirException(dirName);
        }
    }

    /**
     * Deletes the files of the directory whose name ends with the extension, such as ".ovf".
     * Subdirectories are left alone.
     */
    public static void deleteFilesInDirectory(String dirName, String extension) {
        File[] files = new File(dirName).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(extension) && !file.delete()) {
                logger.error("Could not delete " + file.getPath());
            }
        }
    }

    /**
     * Lets every user write in the file or directory.
     */
    public static void makeWriteableByAll(String fileName) {
        if (!new File(fileName).setWritable(true, false)) {
            logger.error("Could not make " + fileName + " writeable by all");
        }
    }

    public static String getContent(File file) throws IOException {
        return FileUtils.readFileToString(file);
    }

    /**
     * Reads the last lines of a file.
     * @param count the number of lines wanted
     * @return at most count lines in file order, or null if the file could not be read
     */
    public static Vector<String> readFileFromEnd(String fileName, int count) {
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        LinkedList<String> lastLines = new LinkedList<String>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                lastLines.add(line);
                if (lastLines.size() > count) {
                    lastLines.removeFirst();
                }
            }
        } catch (IOException e) {
            logger.error("Could not read " + fileName, e);
            return null;
        } finally {
            new FileUtil().closeQuietly(in);
        }
        return new Vector<String>(lastLines);
    }

    /**
     * @return the file name after the last '/' or '\', so "http://host/dir/a.ovf" and
     *         "C:\dir\a.ovf" both give "a.ovf"
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(lastSeparator(path) + 1);
    }

    /**
     * @return the part before the last '/' or '\', so "http://host/dir/a.ovf" gives
     *         "http://host/dir"; empty if there is no separator
     */
    public static String getFilePath(String path) {
        if (path == null) {
            return null;
        }
        int index = lastSeparator(path);
        return index < 0 ? "" : path.substring(0, index);
    }

    /**
     * Gives the directory of a file relative to a base path: "base/sub/dir/a.img" gives "sub/dir".
     * @return the relative directory, or defaultDir if the file is directly in the base path or
     *         not below it
     */
    public static String getRelativePathDir(String absolutePath, String basePath, String defaultDir) {
        String base = basePath.endsWith("/") ? basePath : basePath + "/";
        if (absolutePath.startsWith(base)) {
            String relativeDir = getFilePath(absolutePath.substring(base.length()));
            if (relativeDir.length() > 0) {
                return relativeDir;
            }
        }
        return defaultDir;
    }

    /**
     * @see #getTreeOfFilesNamesInDirectory(String, boolean)
     */
    public static TreeNode<FileBean> getTreeOfFilesNamesInDirectory(String dirName) throws IOException {
        return getTreeOfFilesNamesInDirectory(dirName, false);
    }

    /**
     * Builds the tree of the files below a directory. The returned node holds no data; its one
     * child, keyed by the directory's name, is the directory itself with the href "dirName/".
     * Below it every file and directory is keyed by its name and has its full path as id and href,
     * sorted by name; a file's size is its length in bytes. Nothing is selected.
     * @param showHiddenFiles false to leave out the hidden files and directories
     * @return the tree, or null if dirName is no directory
     * @throws IOException if a directory cannot be read
     */
    public static TreeNode<FileBean> getTreeOfFilesNamesInDirectory(String dirName, boolean showHiddenFiles)
            throws IOException {
        File dir = new File(dirName);
        if (!dir.isDirectory()) {
            logger.error(dirName + " is not a directory");
            return null;
        }
        TreeNode<FileBean> root = new VspTreeNodeImpl<FileBean>();
        TreeNode<FileBean> dirNode = createFileNode(dir, dir.getPath() + "/");
        root.addChild(dir.getName(), dirNode);
        addFilesToTree(dirNode, dir, showHiddenFiles);
        return root;
    }

    private static void addFilesToTree(TreeNode<FileBean> dirNode, File dir, boolean showHiddenFiles)
            throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Could not list the files of " + dir.getPath());
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isHidden() && !showHiddenFiles) {
                continue;
            }
            TreeNode<FileBean> node = createFileNode(file, file.getPath());
            dirNode.addChild(file.getName(), node);
            if (file.isDirectory()) {
                addFilesToTree(node, file, showHiddenFiles);
            }
        }
    }

    private static TreeNode<FileBean> createFileNode(File file, String href) {
        FileBean bean = new FileBean();
        bean.setId(file.getPath());
        bean.setHref(href);
        bean.setFileName(file.getName());
        bean.setIsDirectory(file.isDirectory());
        if (!file.isDirectory()) {
            bean.setSize(String.valueOf(file.length()));
        }

        TreeNode<FileBean> node = new VspTreeNodeImpl<FileBean>();
        node.setData(bean);
        return node;
    }

    /**
     * Uncompresses a file in its directory: "gzip" and "bzip2" files are uncompressed in place,
     * keeping their name, and a "tgz" archive is extracted beside itself.
     * @throws IOException if the compression is unknown or the command failed
     */
    public static void unzip(String fileName, String compression) throws IOException {
        String[] cmd;
        if ("tgz".equals(compression)) {
            cmd = new String[] {"tar", "-xzf", fileName, "-C", new File(fileName).getAbsoluteFile().getParent()};
        } else if ("gzip".equals(compression) || "bzip2".equals(compression)) {
            // the file names are passed as $0 and $1 so that no quoting is needed
            String program = "gzip".equals(compression) ? "gunzip" : "bunzip2";
            cmd = new String[] {"sh", "-c", program + " < \"$0\" > \"$1\" && mv -f \"$1\" \"$0\"",
                    fileName, fileName + ".tmp"};
        } else {
            throw new IOException("Unsupported compression: " + compression);
        }
        DomUCommandExecutor executor = DomUCommandExecutorFactory.createDomUCommandExecutor();
        CommandExecutorOutput output = executor.runCommand(cmd);
        if (output.getExitValue() != 0) {
            throw new IOException("Could not uncompress " + fileName + ": " + output.getError());
        }
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    private static boolean runOnDom0(String cmd) {
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput output = executor.runSshCommand(cmd);
        if (output.getExitValue() != 0) {
            logger.error("Command failed on Domain-0: " + cmd + ": " + output.getError());
            return false;
        }
        return true;
    }

    /**
     * Quotes a value as a single shell word for the remote shell: a'b becomes 'a'\''b'.
     */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
