/*
 * Copies the selected files of a mounted CD/DVD tree into a target directory and reports progress
 * as Observable events. A caller sets diskNode, rootNodeName and rootFilePath, adds an observer,
 * then calls start() to run processIt() on a new thread. processIt() sends started, mounts the
 * disc, creates the root directory and sends the disc label. It then walks the tree with
 * recursiveCopy() and sends completed, or sends error on any exception. The disc is unmounted in
 * every case.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.util.CDDVDUtil;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.FileUtilCopyFileException;
import com.jaltatia.vsp.webconsole.util.FileUtilCreateDirException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.richfaces.model.TreeNode;

public class FileManagerCopyFilesTask extends Observable implements Serializable, Runnable {

	Logger						logger					= LoggerHelper.getLogger(FileManagerCopyFilesTask.class);

	private static final long	serialVersionUID		= 1L;

	public static int			waitTime				= 15000;

	public static boolean		syncCall				= false;

	/**
	 * Must contain a child named rootNodeName; the copy starts from that child.
	 */
	TreeNode<FileBean>			diskNode;
	String						rootNodeName;
	String						rootFilePath;

	public TreeNode<FileBean> getDiskNode() {
		return diskNode;
	}

	public void setDiskNode(TreeNode<FileBean> diskNode) {
		this.diskNode = diskNode;
	}

	public String getRootNodeName() {
		return rootNodeName;
	}

	public void setRootNodeName(String rootNodeName) {
		this.rootNodeName = rootNodeName;
	}

	public String getRootFilePath() {
		return rootFilePath;
	}

	public void setRootFilePath(String rootFilePath) {
		this.rootFilePath = rootFilePath;
	}

	public FileManagerCopyFilesTask() {
		super();
	}

	public FileManagerCopyFilesTask(Observer observer) {
		super();
		this.addObserver(observer);
	}

	public void run() {
		logger.info("starting copy files task");
		processIt();
		logger.info("Done Copy files task ");
	}

	/**
	 * Runs asynchronously; calling run() directly performs the copy on the caller's thread.
	 */
	public void start() {
		Thread t = new Thread(this);
		t.setName("FileCopyTaskThread");
		t.start();
	}

	protected void processIt() {
		try {
            // Sent before mounting, so observers already show a copy in progress if the mount
            // fails and an error follows.
            notifyObservers(new FileManagerCopyFilesEvent(FileManagerCopyFilesEvent.Type.started));
			
			CDDVDUtil.mountCDDVD();
			// Create root dir
			FileUtil.createDir(rootFilePath + "/" + rootNodeName);
			
            FileManagerCopyFilesEvent event_label = new FileManagerCopyFilesEvent(
                    FileManagerCopyFilesEvent.Type.disklabel);            
            event_label.setResult(CDDVDUtil.getDevXVDELabel());
            
            notifyObservers(event_label);
			
			recursiveCopy(diskNode.getChild(rootNodeName), rootFilePath);

			notifyObservers(new FileManagerCopyFilesEvent(FileManagerCopyFilesEvent.Type.completed));
		} catch (Exception e) {
			FileManagerCopyFilesEvent event = new FileManagerCopyFilesEvent(
					FileManagerCopyFilesEvent.Type.error);
			event.setResult(e);
			notifyObservers(event);
			return;
		} finally {
			// Runs after both completed and error, and also after the early return.
			CDDVDUtil.unmountCDDVD();
		}
	}

	public static int getWaitTime() {
		return waitTime;
	}

	public static void setWaitTime(int waitTime) {
		FileManagerCopyFilesTask.waitTime = waitTime;
	}
	
	/**
	 * Observable.notifyObservers does nothing unless the changed flag is set, so the flag is set
	 * before each event.
	 */
	public void notifyObservers(Object e){
	    this.setChanged();
	    super.notifyObservers(e);
	}

	/**
	 * Only selected nodes are processed, and an unselected directory's whole subtree is skipped. A
	 * directory creates destPath + href and recurses with the same destPath. A file is copied from
	 * its href to destPath + href between begincopyfile and endcopyfile events. For example,
	 * destPath "/data" and href "/a/b.txt" copy to "/data/a/b.txt".
	 */
	protected void recursiveCopy(TreeNode<FileBean> node, String destPath)
			throws FileUtilCreateDirException, FileUtilCopyFileException {

		for (Iterator iter = node.getChildren(); iter.hasNext();) {
			// Children come from the iterator as map entries whose value is the child node.
			TreeNode child = (TreeNode) ((Map.Entry) iter.next()).getValue();
			if (((FileBean) child.getData()).isSelected()) {
				if (((FileBean) child.getData()).getIsDirectory()) {
					String dirName = destPath
							+ ((FileBean) child.getData()).getHref();
					FileUtil.createDir(dirName);
					recursiveCopy(child, destPath);
				} else {
					FileManagerCopyFilesEvent event = new FileManagerCopyFilesEvent(
							FileManagerCopyFilesEvent.Type.begincopyfile);
							
					event.setResult(destPath
							+ ((FileBean) child.getData()).getHref());

					notifyObservers(event);
					
					FileUtil.copyFile(((FileBean) child.getData()).getHref(),
							destPath + ((FileBean) child.getData()).getHref());

					event = new FileManagerCopyFilesEvent(
							FileManagerCopyFilesEvent.Type.endcopyfile);
							
					event.setResult(destPath
							+ ((FileBean) child.getData()).getHref());

					notifyObservers(event);
				}
			}
		}
	}
}
