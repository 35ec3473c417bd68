package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.download.DownloadProgressObserver;
import com.jaltatia.common.download.DownloadedFile;
import com.jaltatia.common.download.agent.DownloadAgent;
import com.jaltatia.common.download.agent.DownloadAgentFactory;
import com.jaltatia.common.download.agent.PLDSDownloadAgent;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.DownloadableException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.download.downloadable.DownloadableFile;
import com.jaltatia.common.httputils.HttpCredentials;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskCancelledException;
import com.jaltatia.vsp.utils.Hasher;
import com.jaltatia.vsp.utils.HasherImpl;
import com.jaltatia.vsp.webconsole.bean.PLDSConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.richfaces.model.TreeNode;
import org.richfaces.model.TreeNodeImpl;

// Note that a new DownloadWrapperInstance must be created for each download task;
// there is no singleton instance.
public class DownloadWrapper {
    
    private String ALG_SHA1 = "SHA1";
    private String MD_SHA1 = "SHA-1";
    
    private String downloadBaseDir = null;
    
    private DownloadAgent downloadAgent = null;
    
    private DownloadProgressObserver observer = null;
    
    /**
     * This is set by cancel() and read only by getFileWithRetry, and it is never reset.
     */
    private volatile boolean cancelled = false;
    
    private String pldsGroupId = null;
    
    private static transient Logger logger =
            LoggerHelper.getLogger(DownloadWrapper.class);
    /**
     * DownloadWrapper contructor, must specify the file name of the template
     * file to be downloaded.
     * 
     * @param fullTemplateFileName
     *            absolute path name of the template file name
     */
    public DownloadWrapper(String fullTemplateFileName) {
    	// Files are downloaded to the repository directory joined with the template name without
    	// its extension.
    	String templateName = this.getTemplateNameFromTemplateFileName(fullTemplateFileName);
    	this.downloadBaseDir =
                TemplateConfig.VSP_SERVER_REPOSITORY_LOCN + File.separator
                    + templateName;
    }
    
    /**
     * another DownloadWrapper contructor, must specify the basedir of the template
     * file to be downloaded to.
     * 
     * @param fullTemplateFileName
     *            absolute path name of the template file name, may be null
     * @param downloadBaseDirectory
     *            absolute path name of the base dir for the downloaded files
     */
    public DownloadWrapper(String fullTemplateFileName, String downloadBaseDirectory) {
    	// The template file name is not used here, so files go straight under the given directory.
    	this.downloadBaseDir = downloadBaseDirectory;
    }
    
    /**
     * Download the file.
     * 
     * @param basePath
     *            base path of the file/directory to be downloaded
     * @param source
     *            relative path of the file/directory to be downloaded
     * @param parsedManifest
     *            ManifestData structure that specifies the checksum for the file to be downloaded, etc.
     * @return the full file name of downloaded file
     * @throws IOException
     *             error opening stream to download destination
     * @throws DownloadWrapperException
     *             error in DownloadWrapper
     * @throws ManifestFileException
     *             error in manifest file
     * @throws ChecksumMismatchException
     *             checksum of downloaded file did not match manifest
     * @throws DownloadException
     *             generic exception when downloading file
     */
    public String getFile(String basePath, String source, ManifestData parsedManifest)
        throws IOException, DownloadWrapperException, ChecksumAlgorithmException,
        ManifestFileException, ChecksumMismatchException, DownloadException {
    	
        if (basePath == null) {
        	throw new DownloadWrapperException("Invalid parameter: basePath was null");
        } 
        if (source == null) {
        	throw new DownloadWrapperException("Invalid parameter: source was null");
        }
        if (basePath.equals(source)) {
        	throw new DownloadWrapperException("basePath is same as source");
        }
        logger.info("basePath = " + basePath);
        logger.info("source =" + source);
        
        DownloadableFile downloadableFile = null;
        
        try {
            //Get the relative path of the source
            String groupId = null;
            String newBasePath = basePath;
          
            if (source.indexOf(basePath)!=-1){
                source=source.substring(source.indexOf(basePath)+basePath.length()+1).trim();
                logger.info("The relative path of the source is " + source);
            }
            // A base path of the form "group|path" carries a PLDS group id before the bar. "G1|
            // /x" gives groupId "G1" and base path "/x", both trimmed. Without a bar the group id
            // stays null.
            if (basePath.indexOf("|")!=-1) {
                groupId=basePath.substring(0,basePath.indexOf("|")).trim();
                logger.info("The groupId is " + groupId);
                newBasePath=basePath.substring(basePath.indexOf("|")+1).trim();
                logger.info("The new basePath is " + newBasePath);
            }
            
            downloadableFile = new DownloadableFile(newBasePath, source, groupId);
            
        } catch (DownloadableException dex) {
            throw new DownloadWrapperException(dex.getMessage());
        }
        
        //  choose download agent
        if (basePath.startsWith("http:") || basePath.startsWith("https:")) {
            logger.info("Using HTTPDownloadAgent to download ...");
            return downloadFile(downloadableFile, parsedManifest, DownloadAgentFactory.Type.HTTP);
        } else if (basePath.indexOf("|")!=-1){
            logger.info("Using PLDSDownloadAgent to download ...");
            return downloadFile(downloadableFile, parsedManifest, DownloadAgentFactory.Type.PLDS);
        } else {
            logger.info("Using LocalDownloadAgent to download ...");
            return downloadFile(downloadableFile, parsedManifest, DownloadAgentFactory.Type.Server);
        }
    }
        
    public String downloadFile(DownloadableFile downloadableFile, ManifestData parsedManifest, DownloadAgentFactory.Type downloadType)
            throws IOException, DownloadWrapperException, ChecksumAlgorithmException,
            ManifestFileException, ChecksumMismatchException, DownloadException {
            
        if (downloadableFile == null) {
            // should not happen.
            String message = "downloadable was null";
            logger.error(message);
            throw new DownloadWrapperException(message);
        }
                
        // This is recorded before any later check can fail, so getPldsGroupId reports the group of
        // the last attempted file, even a failed one.
        pldsGroupId= downloadableFile.getGroupId();
        
        // The destination directory is the source's path relative to the base path,
        // placed under downloadBaseDir.
        String destDir = getDestination(downloadableFile.getBasePath(), downloadableFile.getFileName());
        
        //The destination file name.
        String destFile = getFileNameFromSource(downloadableFile.getFileName());
       
        // This is null when the file name is null or ends with a separator, i.e. when it names a
        // directory rather than a file.
        if (destFile == null) {
        	String message = "Cannot extract file name from " + downloadableFile.getFileName();
        	logger.error(message);
        	throw new DownloadWrapperException(message);
        }
        
		logger.info("download " + downloadableFile.getFileName() + " from "
					+ downloadableFile.getBasePath() + " to " + destDir);
		
		String source = downloadableFile.getSource();
		String target = destDir + File.separator + destFile;
		logger.info("target: " + target);
		
		ManifestChecksumEntry match = null;
		if (parsedManifest != null) {
			List<ManifestChecksumEntry> entries = parsedManifest.getListOfChecksumEntries();
			// Entries are matched by bare file name, not by path. The loop does not stop at a
			// match, so with duplicate names the last entry wins. Any matching entry whose
			// algorithm is not "SHA1" aborts the download.
			for(ManifestChecksumEntry entry : entries)
			{
				if (destFile.equals(entry.getFileName())) {
					match = entry;
					// The manifest spells the algorithm "SHA1", and the digest is requested by its
					// standard Java name "SHA-1".
					if (ALG_SHA1.equals(match.getAlgorithmName())) {
						// use SHA-1 to be compatible with Hasher class
						downloadableFile.setDigestAlgorithm(MD_SHA1);
					} else {
						String message = "unsupported algorithm " + 
								match.getAlgorithmName() + " in manifest";
						throw new ChecksumAlgorithmException( message );
					}
				}
			}
			
			// Once a manifest is given, every downloaded file must be listed in it.
			if (match == null) {
				String message = "no entry in manifest for file " + destFile;
				throw new ManifestFileException(message);
			}
		
			// check to see if already downloaded
			try {
			    // A file already at the target whose SHA-1 equals the manifest digest exactly is
			    // kept. It is reported as 100% done without creating an agent. Any error here is
			    // ignored and the file is downloaded again. Without a manifest this check is
			    // skipped and the file is always downloaded.
			    File alreadyThere = new File(target);
			    if (alreadyThere.exists()) {
		            Hasher hasher = new HasherImpl();
		            String digest = hasher.getSHA1DigestOfFile(alreadyThere);
		            if (digest.equals(match.getDigest())) {
		                logger.info("file already exists - skipping download");
		                if (observer != null) {
		                	observer.updatePercentComplete(100);
		                }
		                return target;
		            }
			    } 
			} catch (Exception exx) {
			    // try downloading again if something failed
			}
		}
        
        //Get the downloadAgent instantiation
        downloadAgent = DownloadAgentFactory.getDownloadAgent(downloadType);
        if (downloadAgent == null) {
            String message = "Could not get a DownloadAgent instance";
            logger.error(message);
            throw new DownloadWrapperException(message);
        }
        // Every agent gets the proxy setting, and only a PLDS agent also gets the PLDS login and
        // trust settings.
        setProxyFromConfig( downloadAgent );
        if (downloadAgent instanceof PLDSDownloadAgent) {
            setPLDSInfoFromConfig( downloadAgent );
        }
    	
        logger.info("Instantiated Download agent: " + downloadAgent);
        logger.info("Downloadable: " + downloadableFile.detailString());
        if (observer != null) {
            downloadAgent.setProgressObserver(observer);
        }
        
        DownloadedFile downloaded = null;
        // Now invoke the downloading of the file
        logger.info("Ready to invoke agent.DownloadFile");
        
        // The agent receives only the directory. The file name it writes is read back from the
        // result below and is what this method returns.
        downloaded = downloadAgent
                .downloadFile(downloadableFile, destDir);

        if (downloaded==null) {
              String msg = "DownloadAgent failed to create " + target;
              logger.error(msg);
              throw new DownloadWrapperException(msg);
        }
        String downloadedFile = downloaded.getFullFileName();
        
        if (downloadedFile != null) {
            File test = new File(downloadedFile);
            if (test.exists()) {
            	// An empty file counts as a missing source and fails the call; the empty file is
            	// left in place.
            	if (test.length() == 0) {
                    // assume the file did not really exist
                    String message = "zero-length file, assume it did not exist at " + source;
                    if (logger.isInfoEnabled()) {
                        logger.info(message);
                    }
                    throw new DownloadWrapperException(message);
            	}
            	else {
                    logger.info("downloaded to " + downloadedFile);
                    if (parsedManifest != null) {
                        logger.info("Try to compare checksum of downloaded file (file size = " + test.length() + ") with manifest.");
                        try {
                        	// A checksum reported by the agent is preferred; otherwise SHA-1 is
                        	// computed from the file on disk.
                        	String digest = downloaded.getChecksum();
                        	if( digest == null )
                        	{
	                            // was not returned by the DownloadAgent so calculate it
	                            Hasher hasher = new HasherImpl();
	                            digest = hasher.getSHA1DigestOfFile(test);
                        	}

	                        // Unlike the check for an already existing file, this comparison
	                        // ignores letter case.
	                        if (!digest.equalsIgnoreCase(
	                                match.getDigest())) {
	                            String message = "checksum of downloaded file " + 
	                               downloadedFile + "(" + digest + ") does not match value in " +
	                               "manifest (" + match.getDigest() + ")";
	                            // The mismatched file is removed so it does not stay at the
	                            // target. A failed delete is only logged and the mismatch is still
	                            // thrown.
	                            boolean fileDeleted = test.delete();
	                            if (!fileDeleted) {
	                            	logger.error("Could not delete " + downloadedFile + 
	                            		" which failed checksum test.");
	                            }
	                            throw new ChecksumMismatchException(message);
	                        }
	                        logger.info("checksums matched, file looks good");
                        } catch (ChecksumMismatchException mcex) {
                        	// re-throw so caller can determine what to do
                            throw mcex;
                        } catch (Exception ex) {
                        	// Any other failure while hashing or comparing becomes a
                        	// DownloadWrapperException; the cause itself is only logged.
                        	logger.error("calculating checksum: ", ex);
                            String message = "exception calculating checksum: "+ 
                               ex.toString();
                            throw new DownloadWrapperException(message);
                        }
                    } else {
                    	logger.info("DownloadWrapper skipped checksum test for " + source);
                    }                
            	}
            } else {
            	// file does not exist
            	boolean zeroLength = false;
            	String message = null;
            	// The agent's reported size tells an empty source apart from a lost file, and the
            	// flag on the exception lets callers make the same distinction.
            	if (downloaded.getFileSize() == 0) {
            		zeroLength = true;
            		message = source + " is a zero-length file";
            	}
            	else {
            		message = downloadedFile + " does not exist";
            	}
                logger.error(message);
                throw new DownloadWrapperException(message, zeroLength);
            }
        } else {
            // This is reached when the agent returns a result without a file name.
            String message = "Could not download " + source;
            if (logger.isInfoEnabled()) {
                logger.info(message);
            }
            throw new DownloadWrapperException(message );
        }
        return downloadedFile;
    }

    public static void setPLDSInfoFromConfig(DownloadAgent downloadAgent)
            throws DownloadWrapperException {
        // Any failure, including a configuration that cannot be loaded or an agent that is not a
        // PLDSDownloadAgent for the final cast, is logged. It is rethrown as
        // DownloadWrapperException carrying only the message.
        try {
            PLDSConfigurationBean pldsConfig = PLDSConfigurationBean.getComponent();
            
            downloadAgent.setLogoutUrl(pldsConfig.getLogoutUrl());
            // The credentials object must be set before the trust settings below, which are
            // applied to it through getCredentials().
            downloadAgent.setCredentials(
                        new HttpCredentials(
                                pldsConfig.getSsoCredentialsUserID(),
                                pldsConfig.getSsoCredentialsPassword()));
 
             // Set up the trusttype and the truststore before the PLDS url
            downloadAgent.getCredentials().setTrustType(pldsConfig.getTrustType());
            downloadAgent.getCredentials().setTrustStoreFilename(
                     			pldsConfig.getTruststoreName());
          
            downloadAgent.getCredentials().setTrustStorePassword(
                     			pldsConfig.getTruststorePassword() );
         
            downloadAgent.setPldsUrl(pldsConfig.getWsUrl());
            downloadAgent.setSsoUrl(pldsConfig.getSsoUrl());
            ((PLDSDownloadAgent)downloadAgent).setLanguageCode(pldsConfig.getLanguageCode());
        } catch (Exception ex) {
            logger.error( ex.getMessage());
        	throw new DownloadWrapperException( ex.getMessage() );
        }
    }

    protected static VspConfigurationBean getVspConfigurationBean() {
        // A fresh bean is loaded from file on each call, so every download reads the current
        // configuration.
        VspConfigurationBean vspConfig = new VspConfigurationBean();
		vspConfig.loadFromFile();
		return vspConfig;
	}

	public static void setProxyFromConfig(DownloadAgent downloadAgent) {
        VspConfigurationBean vspConfig = getVspConfigurationBean();
        if (vspConfig.isProxyDisabled()) {
            // With the proxy disabled the agent is given an empty host and port 0.
            downloadAgent.setProxy( "", 0);
        } else {
        	downloadAgent.setProxy( vspConfig.getHttpProxy(), vspConfig.getHttpProxyPort());
        }
	}
    
    /**
     * getDestination constructs a destination path, given the base path
     * of the template and the source of the file to be downloaded.
     * 
     * @param basePath the base path the source is relative to
     * @param source the source file to be downloaded, typically a relative path and file name
     * @return the destination path, typically starts with downloadBaseDir
     */
    public String getDestination(String basePath, String source) {
        String absolute = getAbsolutePath(basePath, source);
        String destination = FileUtil.getRelativePathDir(absolute,
                basePath, downloadBaseDir);
        // A result other than downloadBaseDir itself is a relative directory and is placed under
        // downloadBaseDir.
        if (!downloadBaseDir.equals(destination)) {
            // added relative path to base path 
            destination = downloadBaseDir + File.separator + destination;
        }
        return destination;
    }

    public String getFileNameFromSource(String source) {
        String result = null;
        // This splits on the platform separator. It returns null for null input or a trailing
        // separator. "a/b/c.iso" gives "c.iso" where the separator is "/", and a name with no
        // separator is returned whole.
        if ((source != null) && !source.endsWith(File.separator)) {
            int index = source.lastIndexOf(File.separator);
            if (index != -1) {
                result = source.substring(index + 1);
            } else {
                result = source;
            }
        }
        return result;
    }
    
    public String getTemplateNameFromTemplateFileName(String fullTemplateFileName) {
        String templateName = this.getFileNameFromSource(fullTemplateFileName);
        if (templateName != null) {
            // now strip the template extension
            int suffix = templateName.lastIndexOf(TemplateConfig.TEMPLATE_EXT);
            // Everything from the last occurrence of the template extension is cut. A position of
            // 0, a name that is only the extension, leaves the name unchanged.
            if (suffix > 0) {
                templateName = templateName.substring(0, suffix);
            }
        }
        return templateName;
    }
    
    public void setProgressObserver(DownloadProgressObserver observer) {
        this.observer = observer;
    }
    
    public String getDownloadBaseDir() {
        return this.downloadBaseDir;
    }
    
    public void cancel() {
    	logger.info("cancel called");
    	// The flag is never cleared, so after cancel() every later failure in getFileWithRetry
    	// ends as TaskCancelledException. The running agent, if any, is stopped as well.
    	this.cancelled = true;
    	if (downloadAgent != null) {
    		downloadAgent.cancel();
    	}
    }
    
    /**
     * Download the file with retry.
     * 
     * @param basePath
     *            base path of the file/directory to be downloaded
     * @param source
     *            relative path of the file/directory to be downloaded
     * @param parsedManifest
     *            ManifestData structure that specifies the checksum for the file to be downloaded, etc.
     * @param numRetries - number of additional tries to attempt
     * @param sleepBetweenAttemptsSecs - time delay in seconds between tries
     * @param retryListener - can be null
     * @return the full file name of downloaded file
     * @throws IOException
     *             error opening stream to download destination
     * @throws DownloadWrapperException
     *             error in DownloadWrapper
     * @throws ManifestFileException
     *             error in manifest file
     * @throws ChecksumMismatchException
     *             checksum of downloaded file did not match manifest
     * @throws DownloadException
     *             generic exception when downloading file
     */
    public String getFileWithRetry(
    		String basePath,
    		String source, 
    		ManifestData parsedManifest,
    		int numRetries,
    		long sleepBetweenAttemptsSecs,
    		DownloadWrapperRetryListener retryListener) throws Exception {
    	logger.info("getFileWithRetry: basePath=" + basePath + " source=" + source);
    	String ret = null;
    	// tryCount counts failures so far, so getFile runs at most numRetries + 1 times;
    	// numRetries 2 gives up to three attempts. A negative numRetries gives one attempt.
    	int tryCount = 0;
    	while(true) {
    		try {
    			logger.info("getFileWithRetry: Calling getFile (attempt" + tryCount + " of " + numRetries + ")");
    			ret = getFile(basePath, source, parsedManifest);
    			// Success is reported only when at least one earlier attempt failed.
    			if (retryListener != null && tryCount > 0) {
    				// tell listener that we had errors but then succeeded
    				retryListener.retrySucceeded();
    			}
    			return ret;    		
    		}
    		catch(Exception ex) {
    			// This is checked before the retry count, so a download stopped by cancel()
    			// surfaces as TaskCancelledException rather than its own error.
    			if (cancelled) {
    				throw new TaskCancelledException("DownloadWrapper cancelled");
    			}
    			if (tryCount++ < numRetries) {
    				logger.warn("Download error",ex);
    				logger.info("Will retry in a " + sleepBetweenAttemptsSecs + " seconds");
    				if (retryListener != null) {
    					retryListener.willRetryAfterSleep(ex.getMessage());
    				}
    				// The wait is split into one-second steps so a cancel() is noticed within
    				// about a second. A value of 0 retries at once, and an interrupted sleep is
    				// ignored but still counted.
    				int sleptSecs = 0;
    				while (sleptSecs < sleepBetweenAttemptsSecs) {
        				try {
        					Thread.sleep(1000);
        				}
        				catch(Exception ex2) {
        					;
        				}
        				sleptSecs++;
        				if (cancelled) {
        					throw new TaskCancelledException("DownloadWrapper cancelled");
        				}
    				}
    				logger.info("Retry download. Attempt " + tryCount + " of " + numRetries);
    				if (retryListener != null) {
    					retryListener.retryingNow();
    				}
    			}
    			else {
    				logger.error("Too many retries, give up");
    				// The last failure is rethrown unchanged.
    				throw ex;
    			}
    		}
    	}
    }
	
    /**
     * A single file becomes a leaf node.
     */
    public static TreeNode<Downloadable> convertToTree(DownloadableFile file) {
    	TreeNode<Downloadable> node =  new TreeNodeImpl();
    	node.setData(file);
    	return node;
    	
    }
    public static TreeNode<Downloadable> convertToTree(Downloadable downloadable, boolean isRoot) throws DownloadableException {
    	if(downloadable instanceof DownloadableDirectory){
    		return convertToTree((DownloadableDirectory)downloadable, isRoot);
    	}
    	return convertToTree((DownloadableFile) downloadable);
    }
    public static TreeNode<Downloadable> convertToTree(DownloadableDirectory directory, boolean isRoot) throws DownloadableException {
    	// An empty directory yields null, so empty subtrees are left out of the tree.
    	if((directory.getFiles()== null || directory.getFiles().size() == 0) && (directory.getDirectories() == null || directory.getDirectories().size() == 0))
    		return null;
    	TreeNode<Downloadable> node =  new TreeNodeImpl();
    	node.setData(directory);
    	if (directory.getFiles() != null) for (DownloadableFile df : directory.getFiles()){
    		TreeNode<Downloadable> childnode = new TreeNodeImpl();
    		childnode.setData(df);
    		node.addChild(df.getFileName(), childnode);
    		childnode.setParent(node);
    	}
    	// Each subdirectory is converted before it is added, which already shortens its base path,
    	// so it is keyed by its last path segment.
    	if (directory.getDirectories() != null) for (DownloadableDirectory subd : directory.getDirectories()){
    		TreeNode<Downloadable> childnode = convertToTree(subd, false);
    		if (childnode == null) continue;
    		childnode.setData(subd);
    		node.addChild(subd.getBasePath(), childnode);
    		childnode.setParent(node);
    	}
    	if(! isRoot && directory.getBasePath() != null && directory.getBasePath().length()>0){
    		String incrementalPath = node.getData().getBasePath();
    		incrementalPath = incrementalPath.substring(0, incrementalPath.length()-1);
    		incrementalPath = incrementalPath.substring(incrementalPath.lastIndexOf("/")+1);
    		node.getData().setBasePath(incrementalPath);
    		
    	}
    	
    	// A directory that has no files and whose subdirectories were all pruned is dropped too.
    	if (! node.getChildren().hasNext())
    		return null;
    	return node;
    }
    public static TreeNode<Downloadable> convertToTree(List<Downloadable> listOfDownloadables) throws DownloadableException{
    	TreeNode<Downloadable> node =  new TreeNodeImpl();
    	// The root holds a directory named "." and, if that cannot be created, the root has no
    	// data. The children are still added.
    	try{node.setData(new DownloadableDirectory("."));}catch (Exception ex){}
    	for(Downloadable df : listOfDownloadables){
    		// Top-level entries are converted as roots, so their base paths stay whole, and they
    		// are keyed by source.
    		TreeNode<Downloadable> childnode = convertToTree(df, true);
        	if (childnode == null) continue;
    		childnode.setData(df);
    		node.addChild(df.getSource(),childnode);
    		childnode.setParent(node);
    	}
    	return node;
    }
    
	/**
	 * Converts a FileBean tree recursively into a Downloadable tree.
	 *
     * @param fileBeanTreeNode the root of the FileBean tree
     * @return the Downloadable tree, or null if a downloadable could not be created
     */
    public static TreeNode<Downloadable> convertToDownloadableTreeNode(TreeNode<FileBean> fileBeanTreeNode){
		TreeNode<Downloadable> returnValue = new TreeNodeImpl();
		Downloadable currentNode = null;
		FileBean file = fileBeanTreeNode.getData();
		Downloadable o;
		try {
			if (file.getIsDirectory()) {
				o = new DownloadableDirectory(file.getHref());
				// Only a non-root directory gets the shortened base path.
				if (fileBeanTreeNode.getParent()!=null){
					// this is a subtree, we need to pick the last in for the incremental paths
					// to the instance files.
					String incrementalURL = ((DownloadableDirectory) o).getBasePath();
					incrementalURL = incrementalURL.substring(0, incrementalURL.lastIndexOf("/"));
					incrementalURL = incrementalURL.substring(incrementalURL.lastIndexOf("/")+1);
					((DownloadableDirectory)o).setBasePath(incrementalURL);
					//TODO: for UI - instead of href(source) as children paths, take into account UI name for the instances.
				}
	 
			} else {
				if (file.getHref()!=null && !file.getHref().isEmpty()){
					if (file.getHref().indexOf(file.getFileName())>=0)
						o = new DownloadableFile(file.getHref());
					else
						if (file.getHref().endsWith("/"))
							o = new DownloadableFile(file.getHref() + file.getFileName());
						else
							o = new DownloadableFile(file.getHref() + "/" + file.getFileName());
				}
				else o = new DownloadableFile(file.getFileName());
			}
		} catch (Exception ex) {
			logger.error("Could not create a downloadable for: " + file);
			// A node that cannot be converted returns null and its parent skips it, so one bad
			// child drops only that subtree.
			return null;
		}
		if (o != null) {
			o.setGroupId(null);
			o.setSize(file.getSize());
			o.setShortDescription(file.getShortFileName());
			o.setDigestAlgorithm(file.getCompression());
			returnValue.setData(o);
			if (!fileBeanTreeNode.isLeaf()) {
				Iterator<Map.Entry<Object, TreeNode<FileBean>>> children = fileBeanTreeNode.getChildren();
				while (children.hasNext()) {
					Map.Entry<Object, TreeNode<FileBean>> entry = children.next();
					TreeNode<Downloadable> child = null;
					child = convertToDownloadableTreeNode(((TreeNodeImpl<FileBean>) entry.getValue()));
					if (child != null) {
						// Children are keyed by their source.
						returnValue.addChild(child.getData().getSource(), child);
					}
				}
			}
		}
		return returnValue;
    }
    
    /**
     * Checks if a file exists at the supplied URL.
     * @param url a PLDS, HTTP or local file location; a local file may be given
     * without a protocol prefix
     * @return the result reported by the download agent
     * @throws DownloadWrapperException
     */
    public int doesFileExist(String url)
    throws DownloadWrapperException {
        
        if (url == null) {
            throw new DownloadWrapperException("Invalid parameter: url was null");
        }
        DownloadableFile downloadableFile = null;
        // Local paths use the LocalFile agent here, while getFile uses the Server agent for them.
        DownloadAgentFactory.Type agentType = DownloadAgentFactory.Type.LocalFile; //default if not plds or http
        
        try {
            downloadableFile = new DownloadableFile(url);
        } catch (DownloadableException dex) {
            throw new DownloadWrapperException(dex.getMessage());
        }
           
        //  choose download agent
        if (isHttpOrHttps(downloadableFile.getBasePath())) {
            logger.info("Using HTTPDownloadAgent to check if file exists ...");
            agentType = DownloadAgentFactory.Type.HTTP;
        } else if (downloadableFile.getGroupId() != null && downloadableFile.getGroupId().length() > 0){
            logger.info("Using PLDSDownloadAgent to download ...");
            agentType = DownloadAgentFactory.Type.PLDS;
        }
        
        // The agent is stored in the field so cancel() reaches this agent too.
        downloadAgent = DownloadAgentFactory.getDownloadAgent(agentType);
        setProxyFromConfig( downloadAgent );
        if (agentType == DownloadAgentFactory.Type.PLDS) {
        	setPLDSInfoFromConfig( downloadAgent );
        }
        try {      
            // The agent's result is returned unchanged, and its failures are wrapped keeping only
            // the message.
            return downloadAgent.doesFileExist(downloadableFile);
        }
        catch (Exception ex) {
            throw new DownloadWrapperException(ex.getMessage());           
        }
    }
    
    private static boolean isHttpOrHttps(String url) {

    	// This test ignores case and requires "//", unlike the prefix test in getFile.
    	if ((!url.toLowerCase().startsWith("http://"))
    			&& (!url.toLowerCase().startsWith("https://"))) {
    		return false;
    	} else
    		return true;
    }
        
    /**
     * getAbsolutePath constructs the path given the base path of the template and the
     * source path of the file to be downloaded.  A source that is already an HTTP(S) URL
     * is returned as is.  A relative source is appended to the base path.
     * 
     * @param basePath how to retrieve an index file w/o any related resource, can be server or HTTP
     * @param relativeSource the href value of the file item.
     * @return the absolute path, or "INVALID_URL_PATH" if the base path is not a valid URL
     */
    public static String getAbsolutePath(String basePath, String relativeSource) 
    {
        String path = null;
        // An http(s) source is already absolute and is returned unchanged.
        if (relativeSource.startsWith("http:") || relativeSource.startsWith("https:")) {
            path = relativeSource;
        } else if (basePath.toLowerCase().startsWith("http:")
                    || basePath.toLowerCase().startsWith("https:")) {
            URL basePathUrl;
            try {
                basePathUrl = new URL(basePath);
            } catch (MalformedURLException e) {
                logger.error("Failed attempting to create url with " + basePath);
                // "INVALID_URL_PATH" is returned in place of a path, so callers must check for it.
                return "INVALID_URL_PATH";
            }
            if (relativeSource.startsWith("/")) {
                // path is relative to the site; add the target site protocol+url
                path = basePathUrl.getProtocol() + "://"
                        + basePathUrl.getHost()
                        + (basePathUrl.getPort() != -1 ? ":" + basePathUrl.getPort() : "")
                        + relativeSource;
                
                if (logger.isFineEnabled()) {
                    logger.fine("Ovf loaded from http server, absolute href, relativeSource: " +relativeSource);
                }    

            } else {
                // relative to base URL
                if (basePath.endsWith("/")) {
                    path = basePath + relativeSource;
                } else {
                    path = basePath + "/" + relativeSource;
                }
                if (logger.isFineEnabled()) {
                    logger.fine("Ovf loaded from http server, relative href, relativeSource: " +relativeSource);
                }               
            }
        } else if (basePath.startsWith("file:")) {
            if (relativeSource.startsWith("file:")) {
                // relativeSource is absolute, just return it without the
                // protocol
                return stripFileProtocol(relativeSource);
            } else {
                URL basePathUrl;
                try {
                    basePath = alignFileProtocol(basePath);
                    basePathUrl = new URL(basePath);
                } catch (MalformedURLException e) {
                    logger.error("Failed attempting to create url with " + basePath);
                    return "INVALID_URL_PATH";
                }
                if (relativeSource.startsWith("/")) {
                    // path is relative to the site; add the 
                	// target site host absolute.
                	relativeSource = "/" + basePathUrl.getHost() + relativeSource;
                } else {
                	// relative to base URL
                	if (basePath.endsWith("/")) {
                		relativeSource = stripFileProtocol(basePath) + relativeSource;
                	} else {
                		relativeSource = stripFileProtocol(basePath) + "/"
                		+ relativeSource;
                	}
                }
                path = relativeSource;
            }
        } else {
            // we are loading from disk
            if (!relativeSource.startsWith("/")) {
                // relative to base URL
                if (basePath.endsWith("/")) {
                    // On disk, relative sources are joined with exactly one "/", and absolute ones
                    // are returned as given.
                    path = basePath + relativeSource;
                } else {
                    path = basePath + "/" + relativeSource;
                }
                if (logger.isFineEnabled()) {
                    logger.fine("Ovf loaded from disk, relative href, relativeSource: "+relativeSource);
                }               
            } else {
            	path = relativeSource;
                if (logger.isFineEnabled()) {
                    logger.fine("Ovf loaded from disk, absolute href, relativeSource: "+relativeSource);
                } 
            }
        }
        return path;
    }

    public static String stripFileProtocol(String source) {
        // handle cases file:/// , file:// , file:/ and file:
        if (source.indexOf("file:///") != -1) {
            source = source.substring(7);
        } else if (source.indexOf("file://") != -1) {
            source = source.substring(6);
        } else if (source.indexOf("file:/") != -1) {
            source = source.substring(5);
        } else if (source.indexOf("file:") != -1) {
            source = source.substring(5);
        }
        return source;
    }
    
    // a file protocol may come with a varying number of "/"s; normalize it to "file://"
    public static String alignFileProtocol(String fileProtoSource) {
        if (fileProtoSource.startsWith("file:///")) {
            fileProtoSource = fileProtoSource.replaceAll("file:///", "file://");
        } else if (fileProtoSource.startsWith("file://")) {
            // leave it alone
        } else if (fileProtoSource.startsWith("file:/")) {
            fileProtoSource = fileProtoSource.replaceAll("file:/", "file://");
        } else if (fileProtoSource.startsWith("file:/")) {
            fileProtoSource = fileProtoSource.replaceAll("file:/", "file://");
        } else if (fileProtoSource.startsWith("file:")) {
            fileProtoSource = fileProtoSource.replaceAll("file:", "file://");
        }
        return fileProtoSource;
    }

	/**
	 * This is the group id of the file from the most recent downloadFile call. It is null before
	 * any call or when that file had none.
	 */
	public String getPldsGroupId() {
		return pldsGroupId;
	}
}
