/*
 * Backs a session-scoped file manager page that shows the files under ROOT_FILE_PATH as a tree,
 * deletes the entries selected in it and brings files in from a CD/DVD. A disc load runs in
 * stages. loadCDFiles mounts the disc, snapshots its tree into diskNode, collects .ovf-based
 * folder candidates and unmounts again. copySelectedCDFiles marks every directory that contains a
 * selection and starts a FileManagerCopyFilesTask that reports through the shared fileCopyStatus;
 * updateStatus turns that status's last event into copyResult text. finalizeCDDVDLoad moves the
 * files from the copyTargetDir staging folder into userDir. Each step that changes files reloads
 * the tree and the free-space figure.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.util.CDDVDUtil;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.FileUtilCopyFileException;
import com.jaltatia.vsp.webconsole.util.FileUtilCreateDirException;
import com.jaltatia.vsp.webconsole.util.FileUtilMoveFileException;
import com.jaltatia.vsp.webconsole.util.FileUtilRemoveDirException;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.StrUtil;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.component.UITree;
import org.richfaces.model.TreeNode;

/**
 * This Seam component bean backs the File Manager page.
 */
@Scope(ScopeType.SESSION)
@Name("fileManager")
public class FileManagerAction extends VABaseAction {

    private static final long serialVersionUID = 1L;

    /**
     * Searched for anywhere in a disc file name; the text before its first occurrence becomes a
     * candidate folder name.
     */
    private static final String USER_DIR_CANDIDATE_SUFFIX = ".ovf";


    private static Logger logger = LoggerHelper.getLogger(FileManagerAction.class);

    /**
     * Used by the actions to queue page messages, while updateStatus stores its outcome text in
     * copyResult instead.
     */
    @In
    FacesMessages facesMessages;

    /**
     * Status of the running copy process.
     */
    @In(required=false, create=true, value="fileCopyStatus")
    FileManagerCopyFilesStatus fileCopyStatus;

    // directory on IMAGE disk holding CD/DVD files:
    public static String ROOT_FILE_NAME = "vsp-template"; //$NON-NLS-T$
    /**
     * Combined with a trailing slash, this is also the href that isTreeOpened matches to expand
     * the root node.
     */
    public static String ROOT_FILE_PATH = "/" + ROOT_FILE_NAME; //$NON-NLS-T$

    public static String ROOT_DISK_NAME = "cdrom"; //$NON-NLS-T$
    /**
     * Directory whose tree loadDiskTree reads right after mountCDDVD; it is also the href, plus a
     * trailing slash, that isDiskTreeOpened matches.
     */
    public static String ROOT_DISK_PATH = "/" + ROOT_DISK_NAME; //$NON-NLS-T$

    /**
     * Set by loadDiskAvailable; a failed lookup leaves the previous value in place, which is 0
     * before the first successful one.
     */
    private long availableSpace;

    /**
     * Tree built from ROOT_FILE_PATH; its child keyed ROOT_FILE_NAME is where deleteFiles and
     * finalizeCDDVDLoad start. It is rebuilt after every change.
     */
    private TreeNode<FileBean> rootNode;
    /**
     * Snapshot of the disc tree set by loadDiskTree; updateStatus sets it to null once a copy
     * completes.
     */
    private TreeNode<FileBean> diskNode;

    /**
     * Staging subfolder of ROOT_FILE_PATH that finalizeCDDVDLoad empties. Its default equals
     * ROOT_DISK_NAME, the root node name handed to the copy task.
     */
    private String copyTargetDir = "cdrom";

    /**
     * Final destination folder under ROOT_FILE_PATH. While it is empty, the first .ovf candidate
     * found fills it, and it is emptied again after a finalize that moves everything.
     */
    private String userDir = "";
    /**
     * Distinct candidate names in discovery order; apart from the setter, no method here empties
     * it, so repeated disc loads add to it.
     */
    private ArrayList<String> ovfFound = new ArrayList<String>();

    /**
     * The one listener this bean has registered on fileCopyStatus; addListener swaps it and
     * destroy unregisters it.
     */
    protected EventListener listener;

    protected FileManagerCopyFilesTask fileCopyTask = null;

    /**
     * Detail text of the last copy outcome, filled by updateStatus and emptied by resetCopyResult.
     */
    String copyResult = "";
    /**
     * Tells the page whether copyResult describes a failure.
     */
    boolean isCopyError = false;


    /**
     * With the get prefix the bean property is named isCopyError, which matches the setter below.
     */
    public boolean getIsCopyError() {
    	return isCopyError;
    }

    public void setIsCopyError(boolean iscopyerror) {
    	isCopyError = iscopyerror;
    }

    public String getCopyResult() {
        return this.copyResult;
    }

    public void setCopyResult(String copyResult) {
        this.copyResult = copyResult;
    }


    public ArrayList<String> getOvfFound() {
        return ovfFound;
    }

    public void setOvfFound(ArrayList<String> ovfFound) {
        this.ovfFound = ovfFound;
    }

    public String getUserDir() {
        return this.userDir;
    }
    public void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    public String getCopyTargetDir() {
        return this.copyTargetDir;
    }
    public void setCopyTargetDir(String targetDir) {
        this.copyTargetDir = targetDir;
    }
    public TreeNode<FileBean> getDiskNode() {
        return diskNode;
    }
    public void setDiskNode(TreeNode<FileBean> diskNode) {
        this.diskNode = diskNode;
    }

    public TreeNode<FileBean> getRootNode() {
        return rootNode;
    }
    public void setRootNode(TreeNode<FileBean> rootNode) {
        this.rootNode = rootNode;
    }

    public FileManagerAction() {
        // The page counts as not loaded until load has run.
        setPageLoaded(false);
    }

    /**
     * Loads the template file tree and the available disk space.
     */
    @Begin(join=true)
    public String load() {
        // Errors inside both loaders are only logged, so the page is still marked loaded when
        // either of them fails.
        loadFileTree();
        loadDiskAvailable();
        setPageLoaded(true);
        return "/sysmaint/vspFileManager.action"; //$NON-NLS-T$
    }

    /**
     * gets the available space
     */
    protected void loadDiskAvailable() {
        try {
            // Reads the free space of the image disk that holds ROOT_FILE_PATH.
            availableSpace = VspSystemUtilities.getImageDiskSpace(ROOT_FILE_PATH);
        } catch (VspSystemUtilities.VspTemplateResourceException e) {
            logger.error("An error occured while trying to get the available space on /vsp-template"); //$NON-NLS-T$
        }
    }

    /**
     * loads the nested directory and file structure.
     */
    protected boolean loadFileTree() {
        boolean loaded = false;
        try {
            // The code expects the directory itself to appear as a child keyed ROOT_FILE_NAME
            // beneath the returned node.
            rootNode = FileUtil.getTreeOfFilesNamesInDirectory(ROOT_FILE_PATH);
            if (rootNode != null) {
                if (rootNode.getChild(ROOT_FILE_NAME) != null) {
                    // The top directory entry is made unselectable and unselected, so
                    // getListOfFilesSelected always looks into its children instead of returning
                    // the whole folder for deletion.
                    rootNode.getChild(ROOT_FILE_NAME).getData().setSelectable(false);
                    rootNode.getChild(ROOT_FILE_NAME).getData().setSelected(false);
                }
                // Counts as loaded even when the ROOT_FILE_NAME child is missing.
                loaded = true;
            } else {
                logger.error("An error occurred while loading the tree below " + ROOT_FILE_PATH); //$NON-NLS-T$
            }
        } catch (IOException e) {
            // After an IOException the previous rootNode stays in place, so the page keeps showing
            // the old tree.
            logger.error("An error occurred while trying to load the file tree for /vsp-template:" + e.getMessage()); //$NON-NLS-T$
        }

        return loaded;
    }

    /**
     * The user clicked on Load files from cd to fs.
     */
    public void loadCDFiles() {
        // Clears the message left by an earlier copy before the disc is read again.
        resetCopyResult();
        loadDiskTree();
    }

    /**
     * loads the nested directory and file structure of the cdrom.
     * @see FileManagerAction#copySelectedCDFiles()
     */
    protected boolean loadDiskTree() {
        boolean loaded = false;

        try {
            logger.info("Mounting cd/dvd");
            // If mounting throws CDDVDAttachMountException, no tree is read and diskNode keeps its
            // previous value.
            CDDVDUtil.mountCDDVD();
            diskNode = FileUtil.getTreeOfFilesNamesInDirectory(ROOT_DISK_PATH, true);
            if (diskNode != null) {
                if (diskNode.getChild(ROOT_DISK_NAME) != null) {
                    // Same guard as on the file tree: the disc's root entry cannot be selected
                    // itself, which leaves fixTreeSelection as the only place that marks it.
                    diskNode.getChild(ROOT_DISK_NAME).getData().setSelectable(false);
                    diskNode.getChild(ROOT_DISK_NAME).getData().setSelected(false);
                }
                loaded = true;
            } else {
                logger.error("An error occurred while loading the tree below " + ROOT_DISK_PATH); //$NON-NLS-T$
            }
            // Runs even when diskNode is null; any exception from it falls into the generic catch
            // below, which only logs.
            processUserDirCandidates(diskNode);
        } catch (CDDVDAttachMountException e) {
            //do not continue with tree loading
            logger.error("Could not mount cd/dvd.");
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "file_load_mount_failed", //$NON-NLS-T$
                    "Could not mount DVD/CD.", //$NON-NLS-T$
                    null, null);
        } catch (Exception e) {
            logger.error("An error occurred while trying to load the file tree for " + ROOT_DISK_PATH + ":" + e.getMessage()); //$NON-NLS-T$ //$NON-NLS-2$
        } finally {
            try {
                // Runs on every outcome, including a failed mount, so the disc is never left
                // mounted by this method; unmount errors are ignored.
                CDDVDUtil.unmountCDDVD();
            } catch (Exception e) {
                //nothing to do...
            }
        }

        return loaded;
    }

    /**
     * Processes the paths containing .ovf to determine a possible
     * user dir candidate, extracted from the ovf file name itself.
     */
    protected void processUserDirCandidates(TreeNode<FileBean> node) {
        // Walks depth-first: directories recurse, and files are checked for the suffix.
        Iterator<Map.Entry<Object, TreeNode<FileBean>>> children = node.getChildren();

        while (children.hasNext()) {
            TreeNode<FileBean> child = children.next().getValue();
            if (child.getData().getIsDirectory()) {
                processUserDirCandidates(child);
            } else {
                String fileName = child.getData().getFileName();
                if (fileName.indexOf(USER_DIR_CANDIDATE_SUFFIX)>=0) {
                    // Example: "appliance.ovf" gives "appliance", and "a.ovf.bak" gives "a",
                    // because the match is case-sensitive and may sit anywhere in the name.
                    String candidateDirName = fileName.substring(0, fileName.indexOf(USER_DIR_CANDIDATE_SUFFIX));
                    if (!ovfFound.contains(candidateDirName)) {
                        ovfFound.add(candidateDirName);
                    }
                    //records first found.
                    if (getUserDir() == null || getUserDir().length() == 0) {
                        setUserDir(candidateDirName);
                    }
                }
            }
        }
    }

    /**
     * Looks for all selected files starting with the directory given.
     * A selected node is returned as a whole without looking at its children.
     * @param directory the tree node used as a browsing start point.
     * @return the list of files within the directory that are within the
     * path and are selected.
     */
    private List<FileBean> getListOfFilesSelected (TreeNode<FileBean> directory) {

        // A selected node is returned alone, without its children. Example: if both dir A and A/b
        // are selected, only A is returned, and deleting A also removes b, so b is not deleted a
        // second time.
        List<FileBean> selectedNodes = new ArrayList<FileBean>();

        FileBean bean = directory.getData();

        if (bean.isSelected()) {
            selectedNodes.add(bean);
        } else {
            // Recursively iterates over children.
            Iterator<Map.Entry<Object, TreeNode<FileBean>>> tree = directory.getChildren();
            // Only unselected nodes are searched further, so selections are found at any depth
            // below an unselected parent.
            while (tree.hasNext()) {
                selectedNodes.addAll(getListOfFilesSelected(tree.next().getValue()));
            }
        }
        return selectedNodes;
    }

    /**
     * deletes the selected file in the tree.
     */
    @Begin(join=true)
    public boolean deleteFiles() {
        resetCopyResult();
        // Stays true only if every selected entry is removed and at least one entry was selected.
        boolean deleteSuccess = true;
        boolean noFileSelected = true;
        String filesInError = ""; //$NON-NLS-T$
        // Starts from the ROOT_FILE_NAME child, which loadFileTree keeps unselected, so only
        // entries inside the folder are collected.
        TreeNode<FileBean> vspTemplateNode = rootNode.getChild(ROOT_FILE_NAME);
        List<FileBean> filesToDelete = getListOfFilesSelected(vspTemplateNode);
        for (FileBean fileToDelete : filesToDelete ) {
            noFileSelected = false;
            String href = fileToDelete.getHref();
            File file = new File(href);
            // A failure on one entry does not stop the loop; its href is appended to filesInError,
            // so failures at x and y give "x, y".
            try {
                if (file.isDirectory()) {
                    // Commons IO removes the directory and everything below it.
                    FileUtils.deleteDirectory(file);
                } else if (!file.delete()) {
                    throw new IOException("File could not be deleted"); //$NON-NLS-T$
                }
            } catch (IOException e) {
                logger.error("An error occurred while trying to delete " + href + ":" + e.getMessage()); //$NON-NLS-T$ //$NON-NLS-2$
                deleteSuccess = false;
                if (filesInError.length() > 0) {
                    filesInError += ", "; //$NON-NLS-T$
                }
                filesInError += href;
            }
        }
        //reload list of files to get back current status
        loadFileTree();
        loadDiskAvailable();
        if (noFileSelected) {
                // Report that operation has failed.
                deleteSuccess = false;
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "no_file_selected_for_deletion", //$NON-NLS-T$
                        "No file was selected for deletion", //$NON-NLS-T$
                        null, null);
        } else if (deleteSuccess) {
            // Report that operation has been successful.
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_INFO,
                    facesMessages,
                    "file_deletion_success", //$NON-NLS-T$
                    "Files have been deleted successfully.", //$NON-NLS-T$
                    null, null);
        } else {
        // Report that operation has failed.
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "file_deletion_failed", //$NON-NLS-T$
                    "Deletion failed for: {0}", //$NON-NLS-T$
                    new Object[] {filesInError}, null);
        }
        return deleteSuccess;
    }
    /**
     * Called by RichFaces to determine if Tree is opened.
     */
    public Boolean isTreeOpened(UITree tree) {
        // the tree is opened on its root node
        if (tree.getTreeNode() != null) {
            FileBean bean = (FileBean) tree.getTreeNode().getData();
            // Only the node whose href is the root path with a trailing slash starts expanded;
            // every other node reports closed.
            if ((bean.getHref().equals(ROOT_FILE_PATH + "/"))) { //$NON-NLS-T$
                return true;
            }
        }

       return false;
    }

    /**
     * Called by RichFaces to determine if Disk Tree is opened.
     * @see #isTreeOpened(UITree)
     */
    public Boolean isDiskTreeOpened(UITree tree) {
        // the tree is opened on its root node
        if (tree.getTreeNode() != null) {
            FileBean bean = (FileBean) tree.getTreeNode().getData();
            if ((bean.getHref().equals(ROOT_DISK_PATH + "/"))) { //$NON-NLS-T$
                return true;
            }
        }

       return false;
    }

    public String getAvailableSpaceInfo() {
        // Looks up the resource key with the English text as fallback; the size label and path
        // fill the placeholders.
        return MessageDisplayUtil.constructMessageFromResourceBundle(
                "available_space", //$NON-NLS-T$
                "There is " + StrUtil.getSizeLabel(availableSpace) + " available in " + ROOT_FILE_PATH, //$NON-NLS-T$ //$NON-NLS-2$
                new String[] {StrUtil.getSizeLabel(availableSpace), ROOT_FILE_PATH});
    }

    /**
     * checks whether the copy target directory exists.
     * @return <tt>true</tt> if the copy target directory does not exist.
     */
    public boolean targetDirectoryDoesNotExist() {
        // Joins the target name to ROOT_FILE_PATH unchanged; nothing here resolves ".." segments
        // in it.
        File file = new File(ROOT_FILE_PATH + "/" + getCopyTargetDir()); //$NON-NLS-T$
        return !file.exists();
    }

    /**
     * after cdload is completed, this moves files
     * to destination directory and makes a final
     * reload of files.
     *
     * Raises a message about failures.
     **/
    public String finalizeCDDVDLoad () {

        // Depends on rootNode already listing the copied files; updateStatus reloads the tree
        // after each copy event for this reason.
        resetCopyResult();

        // get the root structure.
        TreeNode<FileBean> node = rootNode.getChild(ROOT_FILE_NAME);

        // retrieve the tmp directory holding files to move
        if (node != null) {
            // If the root entry or the staging folder is missing from the loaded tree, nothing is
            // moved and the page is returned without a message.
            node = node.getChild(getCopyTargetDir());
        }

        if (node != null) {

            // create final destination before moving files.
            String dir = ROOT_FILE_PATH + "/" + getUserDir(); //$NON-NLS-T$
            // Both names must resolve inside ROOT_FILE_PATH; a userDir such as "../etc" is
            // rejected here before any folder is created or any file moved.
            if (!isWithinRootFilePath(getUserDir()) || !isWithinRootFilePath(getCopyTargetDir())) {
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "file_load_createdir_failed", //$NON-NLS-T$
                        "Could not create {0} directory.", //$NON-NLS-T$
                        new Object[]{dir},
                        null);
                return "/sysmaint/vspFileManager.action"; //$NON-NLS-T$
            }
            try {
                // first create final destination directory.
                FileUtil.createDir(dir);
                // moves the files
                Iterator<Map.Entry<Object, TreeNode<FileBean>>> children = node.getChildren();

                while (children.hasNext()) {
                    // Each top-level staging entry is moved relative to the same root, which maps
                    // its path from copyTargetDir to userDir.
                    recursiveMove(
                        children.next().getValue(),
                        ROOT_FILE_PATH,
                        copyTargetDir,
                        userDir);
                }
                // then remove the cdrom directory.
                FileUtil.removeDir(ROOT_FILE_PATH + "/" + getCopyTargetDir()); //$NON-NLS-T$

                // clear the userDir
                setUserDir(""); //$NON-NLS-S$

                // clear the disk list
                fileCopyStatus.resetDiskList();

            } catch (FileUtilCreateDirException e) {
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "file_load_createdir_failed", //$NON-NLS-T$
                        "Could not create {0} directory.", //$NON-NLS-T$
                        new Object[]{e.getMessage()},
                        null);
            } catch (FileUtilRemoveDirException e) {
                // ignored
            } catch (FileUtilMoveFileException e) {
                // could not move the file
                String orig = e.getMessage().substring(0, e.getMessage().indexOf("|")); //$NON-NLS-T$ //$NON-NLS-2$
                String dest = e.getMessage().substring(e.getMessage().indexOf("|") + 1, e.getMessage().length()); //$NON-NLS-T$ //$NON-NLS-2$
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "file_load_movefiles_failed", //$NON-NLS-T$
                        "Could not move file [{0}] to final destination [{1}].", //$NON-NLS-T$
                        new Object[]{orig, dest},
                        null);
            } finally {
                // The tree and free space are reloaded on success and on every caught failure.
                loadFileTree();
                loadDiskAvailable();
            }
        }
        return "/sysmaint/vspFileManager.action"; //$NON-NLS-T$
    }


    /**
     * checks that the given sub directory resolves to a location inside the root directory.
     */
    private static boolean isWithinRootFilePath(String subDir) {
        try {
            // Canonical paths resolve "." and ".." segments and symbolic links, so the comparison
            // is done on real locations.
            String base = new File(ROOT_FILE_PATH).getCanonicalPath();
            String target = new File(ROOT_FILE_PATH, subDir == null ? "" : subDir).getCanonicalPath(); //$NON-NLS-T$
            // A null or empty subDir resolves to the base and is accepted. The separator suffix
            // keeps a sibling such as "/vsp-template2" from passing as a prefix match, and
            // "a/../../x" resolves to "/x" and is rejected.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the root.
            return false;
        }
    }

    /**
     * Starts the copy of cdrom files to the temporary directory under root directory.
     * Nothing is started while a copy is already in process.
     */
    public String copySelectedCDFiles() {

        resetCopyResult();
        try {
            // A copy already running is left alone, and the call returns quietly.
            if (fileCopyStatus.isInProcess()) {
                return "/sysmaint/vspFileManager.action"; //$NON-NLS-T$
            }
            logger.info("START"); //$NON-NLS-T$
            // Because the in-process check above has passed, this always clears the shared status
            // before a new run.
            resetCopyStatus();

            // Needs diskNode from loadDiskTree; any failure from here on is caught below and shown
            // as a load error.
            fixTreeSelection(diskNode.getChild(ROOT_DISK_NAME));

            // The task shares fileCopyStatus with this bean, which is how updateStatus later sees
            // its events.
            fileCopyTask = new FileManagerCopyFilesTask(fileCopyStatus);

            fileCopyTask.setDiskNode(diskNode);
            fileCopyTask.setRootFilePath(ROOT_FILE_PATH);
            fileCopyTask.setRootNodeName(ROOT_DISK_NAME);

            // Progress and the final outcome are not returned here; updateStatus reads them later
            // from fileCopyStatus.
            fileCopyTask.start();

            logger.info("END"); //$NON-NLS-T$

        } catch (Exception e) {
            logger.error("Could not load files: " , e);
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "file_load_failed", //$NON-NLS-T$
                    "Could not load files.", //$NON-NLS-T$
                    null, null);
        }
        return "/sysmaint/vspFileManager.action"; //$NON-NLS-T$
    }


    /**
     * ensures that all subdirectories and files are correctly flagged.
     * @param node
     */
    protected void fixTreeSelection(TreeNode<FileBean> node) {

        // Post-order walk: subdirectories are fixed first, then any selected child marks its
        // parent as selected. For example, a selected cdrom/dir/file marks dir, and dir then marks
        // the cdrom root entry. Flags only ever move upward here.
        Iterator<Map.Entry<Object, TreeNode<FileBean>>> children = node.getChildren();

        while (children.hasNext()) {
            TreeNode<FileBean> child = children.next().getValue();
            if (child.getData().getIsDirectory()) {
                fixTreeSelection(child);
            }
            if (child.getData().isSelected()) {
                node.getData().setSelected(true);
            }
        }
    }

    /**
     * moves the files recursively.
     */
    protected void recursiveMove(
            TreeNode<FileBean> node,
            String rootDir,
            String originSubDir,
            String destSubDir) throws FileUtilCreateDirException, FileUtilMoveFileException {

        // Example: with rootDir "/vsp-template", origin "cdrom" and destination "mydir", the href
        // "/vsp-template/cdrom/x/a.iso" maps to "/vsp-template/mydir/x/a.iso". String.replace
        // changes every occurrence of the origin path in the href.
        String origRootPath = rootDir + "/" + originSubDir; //$NON-NLS-T$
        String destRootPath = rootDir + "/" + destSubDir; //$NON-NLS-T$
        String href = node.getData().getHref();

        // href is the origin; map it onto the destination directory
        String destName =
            href.replace(origRootPath, destRootPath);

        // collapse double slashes
        while (destName.indexOf("//") >= 0) { //$NON-NLS-T$
            // Repeats until no "//" remains; an empty destination yields "/vsp-template//x", which
            // becomes "/vsp-template/x".
            destName = destName.replace("//", "/"); //$NON-NLS-T$
        }

        if (node.getData().getIsDirectory()) {
            // A directory is recreated at the destination before its children move into it; the
            // origin directory is left for finalizeCDDVDLoad to remove.
            FileUtil.createDir(destName);
            Iterator<Map.Entry<Object, TreeNode<FileBean>>> children = node.getChildren();
            while (children.hasNext()) {
                TreeNode<FileBean> child = children.next().getValue();
                recursiveMove(child, rootDir, originSubDir, destSubDir);
            }
        } else {
            // A file moves from its original href; a failure raises FileUtilMoveFileException and
            // stops the whole recursion.
            FileUtil.moveFile(node.getData().getHref(), destName);
        }
    }

    public void addListener(EventListener listener) {
        // Removes the previous listener first, so this bean never holds more than one registration
        // on fileCopyStatus.
        if (this.listener != null) {
            fileCopyStatus.removeListener(this.listener);
        }
        this.listener = listener;
        fileCopyStatus.addListener(listener);
    }

    @Destroy
    public void destroy () {
        // Unregisters on component destruction, so the status object stops notifying this bean's
        // listener.
        if (listener != null) {
            fileCopyStatus.removeListener(listener);
        }
    }

    /**
     * reset the copy status unless a copy is in process.
     * @see FileManagerAction#copySelectedCDFiles()
     */
    protected void resetCopyStatus() {
        // A running copy keeps its status; reset happens only when no copy is in process.
        if (!fileCopyStatus.isInProcess()) {
            fileCopyStatus.reset();
        }
    }

    /**
     * gets the last event and updates display.
     */
    public void updateStatus () {

        // With no event yet there is nothing to report, and neither the tree nor the free space is
        // reloaded.
        FileManagerCopyFilesEvent lastEvent = fileCopyStatus.getLastEvent();

        if (lastEvent != null) {
            logger.info("Processing Last Event in status: " + lastEvent.getEventType() + " - " + lastEvent.getResult()); //$NON-NLS-T$ //$NON-NLS-2$

            // copy completed
            if (lastEvent.getEventType() == FileManagerCopyFilesEvent.Type.completed) {

                // A completed copy drops the disc snapshot and stores the success text rather than
                // queuing a page message.
                diskNode = null;
                logger.info("Adding success message to FacesMessage");
                isCopyError = false;
                copyResult =  MessageDisplayUtil.constructFacesMessage(
                        FacesMessage.SEVERITY_INFO,
                        "file_load_success", //$NON-NLS-T$
                        "Files have been loaded successfully.", //$NON-NLS-T$
                        null, null).getDetail();
            }

            else if (lastEvent.getEventType() == FileManagerCopyFilesEvent.Type.error) {

                // For an error event, the result is cast to Exception and the branch below is
                // chosen by its type.
                Exception e = (Exception) lastEvent.getResult();

                if (e == null) {
                    logger.error("Unexpected Error:", e);
                    isCopyError = true;
                    copyResult =  MessageDisplayUtil.constructFacesMessage(
                            FacesMessage.SEVERITY_ERROR,
                            "file_load_copy_unexpected_error", //$NON-NLS-T$
                            "Copy failed", //$NON-NLS-T$
                            null,
                            null).getDetail();

                } else if (e instanceof FileUtilCreateDirException) {
                    isCopyError = true;
                    copyResult =  MessageDisplayUtil.constructFacesMessage(
                            FacesMessage.SEVERITY_ERROR,
                            "file_load_createdir_failed", //$NON-NLS-T$
                            "Could not create [{0}] directory.", //$NON-NLS-T$
                            new Object[]{e.getMessage()},
                            null).getDetail();
                    logger.error("Adding failure message to FacesMessage: " + copyResult);
                } else if (e instanceof FileUtilCopyFileException) {
                    // The copy error message uses the same "origin|destination" format as the move
                    // error in finalizeCDDVDLoad.
                    String orig = e.getMessage().substring(0, e.getMessage().indexOf("|")); //$NON-NLS-T$ //$NON-NLS-2$
                    String dest = e.getMessage().substring(e.getMessage().indexOf("|") + 1, e.getMessage().length()); //$NON-NLS-T$ //$NON-NLS-2$

                    isCopyError = true;
                    copyResult = MessageDisplayUtil.constructFacesMessage(
                            FacesMessage.SEVERITY_ERROR,
                            "file_load_copy_failed", //$NON-NLS-T$
                            "Could not copy file [{0}] to final destination [{1}].", //$NON-NLS-T$
                            new Object[]{orig, dest},
                            null).getDetail();
                    logger.error("Adding failure message to FacesMessage: " + copyResult);
                } else if (e instanceof CDDVDAttachMountException) {
                    isCopyError = true;
                    copyResult =  MessageDisplayUtil.constructFacesMessage(
                            FacesMessage.SEVERITY_ERROR,
                            "file_load_mount_failed", //$NON-NLS-T$
                            "Could not mount DVD/CD.", //$NON-NLS-T$
                            null,
                            null).getDetail();
                    logger.error("Adding failure message to FacesMessage: " + copyResult);
                } else {
                    logger.error("Unexpected Error. Received an error event without an exception");
                    isCopyError = true;
                    copyResult =  MessageDisplayUtil.constructFacesMessage(
                            FacesMessage.SEVERITY_ERROR,
                            "file_load_copy_unexpected_error", //$NON-NLS-T$
                            "Copy failed", //$NON-NLS-T$
                            null,
                            null).getDetail();
                }
            }

            logger.info("Copy result: " + copyResult);

            // Reloads after every reported event so that the staging folder appears in rootNode
            // for finalizeCDDVDLoad.
            loadFileTree();
            loadDiskAvailable();
        }
    }

    public void resetCopyResult() {
        setCopyResult("");
        // Only touches the shared status when it was injected.
        if(fileCopyStatus != null) {
            fileCopyStatus.resetMessage();
        }
    }
}
