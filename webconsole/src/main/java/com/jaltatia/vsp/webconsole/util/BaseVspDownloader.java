package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.installer.DownloadProgressObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.richfaces.model.TreeNode;

/**
 * Observes itself: each public entry point registers this instance, so update() logs every
 * stateChanged(). Subclasses supply source handling and the transfer in run().
 */
public abstract class BaseVspDownloader extends Observable implements Observer, Runnable
{
	private static Logger logger;

	static
	{
		logger = LoggerHelper.getLogger(BaseVspDownloader.class);
	}

	public static enum Status
	{
		Downloading, Complete, Canceled, Error
	};

	// Requested download information
	protected volatile Status downloadStatus;
	protected String downloadDestination;
	protected String[] downloadTemplateExt;

	// Progress indexes
	protected int maxBufferSize = 1024;
	protected long downloadSize;
	protected long downloadedSize;
	protected String downloadedToFileName;

	// Progress observer, if specified, is updated by download objects
	protected DownloadProgressObserver progressObserver = null;
	// checkSum information
	protected String digestAlgorithm = null;
	protected boolean idContainsExt = false;

	/**
	 * Wraps one extension into a one-element array; the int sizes widen to long.
	 */
	protected BaseVspDownloader(Status downloadStatus, String downloadDestination, String downloadTemplateExt,
			int downloadSize, int downloadedSize)
	{
		this(downloadStatus, downloadDestination, new String[] { downloadTemplateExt }, downloadSize, downloadedSize);
	}

	protected BaseVspDownloader(Status downloadStatus, String downloadDestination, String[] downloadTemplateExt,
			int downloadSize, int downloadedSize)
	{
		this.downloadStatus = downloadStatus;
		this.downloadDestination = downloadDestination;
		this.downloadTemplateExt = downloadTemplateExt;
		this.downloadSize = downloadSize;
		this.downloadedSize = downloadedSize;
	}

	public void setDownloadTemplateExt(String[] downloadTemplateExt)
	{
		this.downloadTemplateExt = downloadTemplateExt;
	}

	public String[] getDownloadTemplateExt()
	{
		return this.downloadTemplateExt;
	}

	// /////////////////////////////////////////////////////////////////
	// Following Methods can be called by external classes
	public String toString()
	{
		// Keeps only the simple class name, e.g. x.y.Foo gives Foo.
		String cl = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

		return cl + ":: downloading from " + getDownloadSource() + " to " + getDownloadDestination();
	}

	public void setMaxBufferSize(int maxBufferSize)
	{
		this.maxBufferSize = maxBufferSize;
	}

	/***
	 * Get download progress as percentage.
	 * 
	 * @return Progress as a percentage.
	 */
	public float getDownloadProgress()
	{
		// Cast before dividing so the ratio is not truncated: 512 of 2048 gives 25.0. A
		// downloadSize of 0 yields NaN or Infinity, not an exception.
		return ((float) downloadedSize / downloadSize) * 100;
	}

	/***
	 * Get download status.
	 * 
	 * @return Download status as one of
	 *         the Status values.
	 */
	public Status getDownloadStatus()
	{
		return downloadStatus;
	}

	/***
	 * Cancel this download.
	 * 
	 */
	public void cancelDownload()
	{
		// waitForDownload() returns once the status leaves Downloading, so cancelling also ends
		// that wait.
		downloadStatus = Status.Canceled;
		stateChanged();
	}

	/***
	 * Update is Called when an Download notifies its
	 * observers of any changes.
	 */
	public void update(Observable o, Object arg)
	{
		// Ignores other observables; the int cast truncates, so 99.9 logs as 99%.
		if (o == this && logger.isFineEnabled())
		{
			logger.fine(Thread.currentThread().getName() + " " + downloadStatus.name() + " "
					+ Integer.toString((int) getDownloadProgress()) + "% ...");
		}
	}

	// /////////////////////////////////////////////////////////////////
	// Following Methods will be called by external classes
	public HashMap<String, String> getDownloadSourceFileList(String downloadSource) throws IOException,
			FileNotFoundException
	{
		// Default template extension, and ids are treated as not containing it.
		return getDownloadSourceFileList(downloadSource, new String[] { getDefaultDownloadTemplateExt() }, false);
	}

	public HashMap<String, String> getDownloadSourceFileList(String downloadSource, String[] fileFilters,
			boolean idContainsExt) throws IOException, FileNotFoundException
	{
		// Source, filters and id flag must be set before the abstract listing reads them.
		setDownloadSource(downloadSource);
		setDownloadTemplateExt(fileFilters);
		setIdContainsExt(idContainsExt);
		// Observable skips an observer already registered, so repeated calls do not double the log
		// lines.
		addObserver(this);
		return getDownloadSourceFileList();
	}

	/***
	 * Get a 'TreeNode<FileBean>' instance, suitable for loading into an a4j:tree via it's ovfTreeNode attribute.
	 * ovfTemplates = this.downloader.getDownloadSourceTree(getTemplateSource());
	 * ovfTemplates contains list of all available template together with FileBeans describing other related files
	 * within the group. eg gzip, license, readme, ovfs, signature files
	 * return TreeNode<FileBean>
	 * 
	 * @param downloadSource
	 * @return TreeNode<FileBean>
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public TreeNode<FileBean> getDownloadSourceTree(String downloadSource) throws IOException, FileNotFoundException
	{
		return getDownloadSourceTree(downloadSource, new String[] { getDefaultDownloadTemplateExt() }, false);
	}

	public TreeNode<FileBean> getDownloadSourceTree(String downloadSource, String[] fileFilters, boolean idContainsExt)
			throws IOException, FileNotFoundException
	{
		setDownloadSource(downloadSource);
		setDownloadTemplateExt(fileFilters);
		setIdContainsExt(idContainsExt);
		// The Downloader will update itself when completed
		addObserver(this);

		return getDownloadSourceTree();
	}

	/***
	 * Start downloading.
	 * 
	 * @throws IOException
	 */
	public void downloadAsynchronously(String downloadSource, String downloadDestination) throws IOException
	{
		setDownloadSource(downloadSource);
		setDownloadDestination(downloadDestination);
		// The Downloader will update itself when completed
		addObserver(this);
		downloadAsynchronously();
	}

	public void downloadSynchronously(String downloadSource, String downloadDestination) throws IOException
	{
		setDownloadSource(downloadSource);
		setDownloadDestination(downloadDestination);
		// The Downloader will update itself when completed
		addObserver(this);
		downloadSynchronously();
	}

	public void downloadSynchronously(String basePath, String relativePathSource, String downloadDestination)
			throws IOException
	{
		// An unparsable http base turns the source into the text INVALID_URL_PATH here rather than
		// throwing.
		relativePathSource = getAbsolutePath(basePath, relativePathSource);

		setDownloadSource(relativePathSource);
		setDownloadDestination(downloadDestination);
		// The Downloader will update itself when completed
		addObserver(this);
		downloadSynchronously();
	}

	/***
	 * supports: linked ovf relative or absolute path, on local disk or file system or http
	 * 
	 * @param basePath
	 * @param relativeSource
	 * @return
	 */
	public String getAbsolutePath(String basePath, String relativeSource)
	{
		if (relativeSource.startsWith("http:") || relativeSource.startsWith("https:"))
		{
			return relativeSource;
		}

		if (basePath.startsWith("http:") || basePath.startsWith("https:"))
		{
			// For a leading-slash source only protocol, host and port are kept, so any path in
			// basePath is dropped.
			URL basePathUrl;
			try
			{
				basePathUrl = new URL(basePath);
			}
			catch (MalformedURLException ex)
			{
				logger.error("Failed attempting to create url with " + basePath);
				return "INVALID_URL_PATH";
			}
			// href begins is http://baseHost/path
			if (relativeSource.startsWith("/"))
			{
				// full server directory is included, just change baseHost
				relativeSource = basePathUrl.getProtocol() + "://" + basePathUrl.getHost()
						+ (basePathUrl.getPort() != -1 ? ":" + basePathUrl.getPort() : "") + relativeSource;

				if (logger.isFineEnabled())
				{
					logger.fine("Ovf loaded from http server, absolute href, relativeSource: " + relativeSource);
				}
			}
			else
			{
				// href begins is somefile, relative to base file path
				if (basePath.endsWith("/"))
				{
					relativeSource = basePath + relativeSource;
				}
				else
				{
					relativeSource = basePath + "/" + relativeSource;
				}
				if (logger.isFineEnabled())
				{
					logger.fine("Ovf loaded from http server, relative href, relativeSource: " + relativeSource);
				}
			}
		}
		else
		{
			// ovf file is on local disk
			if (basePath.startsWith("file:"))
			{
				// A file: source ignores basePath and only loses its scheme.
				if (relativeSource.startsWith("file:"))
				{
					// source location is protocol specified
					relativeSource = stripFileProtocol(relativeSource);
				}
				else
				{
					URL basePathUrl;
					try
					{
						// supply missing sla sla on base if necessary
						basePath = alignFileProtocol(basePath);
						basePathUrl = new URL(basePath);
					}
					catch (MalformedURLException ex)
					{
						logger.error("Failed attempting to create url with " + basePath);
						return "INVALID_URL_PATH";
					}
					// begins with /, not ./ or .
					if (relativeSource.startsWith("/"))
					{
						// just change baseHost
						relativeSource = "/" + basePathUrl.getHost() + relativeSource;
					}
					else
					{
						// just change fileName
						if (basePath.endsWith("/"))
						{
							relativeSource = stripFileProtocol(basePath) + relativeSource;
						}
						else
						{
							relativeSource = stripFileProtocol(basePath) + "/" + relativeSource;
						}
					}
				}
			}
			else
			{
				// set absolute (slash) or relative (no slash) start points
				if (relativeSource.startsWith("/"))
				{
					// loading absolute path form, full server directory included, just change baseDir
					if (logger.isFineEnabled())
					{
						// A plain absolute path is returned unchanged.
						logger.fine("Ovf loaded from disk, absolute href, relativeSource: " + relativeSource);
					}
				}
				else
				{
					// loading relative from slash start, full server directory included, just change baseDir
					if (basePath.endsWith("/"))
					{
						relativeSource = basePath + relativeSource;
					}
					else
					{
						relativeSource = basePath + "/" + relativeSource;
					}
					if (logger.isFineEnabled())
					{
						logger.fine("Ovf loaded from disk, relative href, relativeSource: " + relativeSource);
					}
				}
			}
		}

		return relativeSource;
	}

	public String stripFileProtocol(String source)
	{
		if (source.indexOf("file:///") != -1)
		{
			return source.substring(7);
		}
		else if (source.indexOf("file://") != -1)
		{
			return source.substring(6);
		}
		else if (source.indexOf("file:/") != -1)
		{
			return source.substring(5);
		}
		else if (source.indexOf("file:") != -1)
		{
			return source.substring(5);
		}
		else
		{
			return source;
		}
	}

	/***
	 * receive: file:/, file:/home/ or file://home/ special: file://home/, file: is the same as file:// meaning the
	 * user changed their mind! url is not valid with file:/ or more than 2 //
	 * return file://home/
	 * 
	 * @param fileProtoSource
	 * @return
	 */
	public String alignFileProtocol(String fileProtoSource)
	{
		if (fileProtoSource.startsWith("file:///"))
		{
			fileProtoSource = fileProtoSource.replaceAll("file:///", "file://");
		}
		else if (!fileProtoSource.startsWith("file://"))
		{
			if (fileProtoSource.startsWith("file:/"))
			{
				fileProtoSource = fileProtoSource.replaceAll("file:/", "file://");
			}
			else if (fileProtoSource.startsWith("file:/"))
			{
				fileProtoSource = fileProtoSource.replaceAll("file:/", "file://");
			}
			else if (fileProtoSource.startsWith("file:"))
			{
				fileProtoSource = fileProtoSource.replaceAll("file:", "file://");
			}
		}

		return fileProtoSource;
	}

	public void setProgressObserver(DownloadProgressObserver observer)
	{
		progressObserver = observer;
	}

	public void setDigestAlgorithm(String algorithm)
	{
		// A null argument clears any earlier algorithm.
		digestAlgorithm = null;

		if (algorithm != null)
			digestAlgorithm = algorithm;
	}

	public abstract String getCalculatedDigest();

	public abstract String getDownloadDestination();

	// /////////////////////////////////////////////////////////////////
	// Following Methods must be implemented by sub classes

	protected abstract void setDownloadSource(String downloadSource) throws IOException;

	protected abstract Object verifyDownloadSource(String downloadSource) throws IOException;

	protected abstract String getDownloadSource();

	protected abstract void setNonHttpDownloadSource(String nonHttpDownloadSource);

	protected abstract String getNonHttpDownloadSource();

	protected abstract HashMap<String, String> getDownloadSourceFileList() throws IOException, FileNotFoundException;

	protected abstract TreeNode<FileBean> getDownloadSourceTree() throws IOException, FileNotFoundException;

	// /////////////////////////////////////////////////////////////////
	// Following Methods may have default implementation on sub classes

	protected void setDownloadDestination(String downloadDestination)
	{
		this.downloadDestination = downloadDestination;
		// getDownloadDestinationFileNameFromSource appends the file name directly, so the
		// destination must end with a slash.
		if (!this.downloadDestination.endsWith("/"))
		{
			this.downloadDestination += "/";
		}

		// Make sure destination directory exists
		File destDir = new File(this.downloadDestination);
		if (!destDir.exists())
		{
			destDir.mkdirs();
		}
	}

	/***
	 * Start downloading.
	 * 
	 */
	protected void downloadAsynchronously()
	{
		this.startDownload();
	}

	protected void downloadSynchronously()
	{
		// Runs on the caller's thread; observers see Downloading first, then whatever status run()
		// leaves.
		downloadStatus = Status.Downloading;
		stateChanged();

		run();
		stateChanged();
	}

	protected String getDownloadDestinationFileNameFromSource(String source)
	{
		String fileName = source;

		// When the source is a url with nothing following the slash,
		// it is treated as a directory. Pick the last sub-directory
		if (fileName.endsWith("/"))
		{
			fileName = fileName.substring(0, fileName.lastIndexOf('/'));
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		}
		else
		{
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
		}
		return this.downloadDestination + fileName;
	}

	/***
	 * Start or resume downloading.
	 * 
	 */
	protected void startDownload()
	{
		// Status is set before the thread starts so a following waitForDownload() does not return
		// at once.
		downloadStatus = Status.Downloading;
		stateChanged();

		// Start the download in a Thread
		Thread thread = new Thread(this);
		thread.start();
	}

	/***
	 * Wait for download to finish.
	 * 
	 */
	protected void waitForDownload()
	{
		// Polls every 100 ms until the status leaves Downloading; an interrupt ends the wait and
		// the interrupt flag is restored.
		while (downloadStatus == Status.Downloading)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		stateChanged();
	}

	/***
	 * Notify observers that this download's status has changed.
	 * 
	 */
	protected void stateChanged()
	{
		// notifyObservers() does nothing unless setChanged() was called first.
		setChanged();
		notifyObservers();
	}

	protected void error()
	{
		downloadStatus = Status.Error;
		stateChanged();
	}

	/***
	 * Get ovf and related file collections available to downloader
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, String> getVspTemplateFilesList()
	{
		// Starts empty; toString prints one key, value pair per line, e.g. {\n\tk, v\n}.
		HashMap<String, String> vspTemplateFiles = new HashMap<String, String>()
		{
			@Override
			public String toString()
			{
				StringBuffer result = new StringBuffer("{"); // front brace
				for (String key : keySet())
				{
					result.append("\n\t").append(key).append(", ").append(get(key));
				}
				result.append("\n}"); // ending brace
				return result.toString();
			}
		};

		return vspTemplateFiles;
	}

	protected String getDefaultDownloadTemplateExt()
	{
		return TemplateConfig.TEMPLATE_EXT;
	}

	/***
	 * Filter only files which match the correct extensions
	 * 
	 * @return files whose extension matches
	 */
	protected FilenameFilter getVspTemplateExtFilter(final String downloadTemplateExt)
	{
		return new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// Matches the text anywhere in the name, so with filter ab the name x.ab.old
				// passes.
				if (name.contains(downloadTemplateExt))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		};
	}

	public String getDownloadedToFileName()
	{
		return downloadedToFileName;
	}

	/**
	 * @return the downloadSize
	 */
	public long getDownloadSize()
	{
		return downloadSize;
	}

	/**
	 * @return the idContainsExt
	 */
	public boolean isIdContainsExt()
	{
		return idContainsExt;
	}

	/**
	 * @param idContainsExt
	 *            the idContainsExt to set
	 */
	public void setIdContainsExt(boolean idContainsExt)
	{
		this.idContainsExt = idContainsExt;
	}
}
