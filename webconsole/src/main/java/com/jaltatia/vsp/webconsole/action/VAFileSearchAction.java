package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.download.agent.DownloadAgent;
import com.jaltatia.common.download.agent.DownloadAgentFactory;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.DownloadableException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.httputils.HttpCredentials;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;

import java.util.List;

import org.richfaces.model.TreeNode;

/**
 * Helper base for actions that show a file picker tree. It has no Seam annotations of its own.
 */
public class VAFileSearchAction extends VABaseAction {

    private static final long serialVersionUID = -9074101093992042529L;
    private static Logger logger = LoggerHelper.getLogger(VAFileSearchAction.class);


    /**
     * Finds the files under the specified base dir url that match the given
     * filter. After it gets a list of download files, it builds the richfaces
     * tree structure which can be used to display a file picker tree.
     *
     * @return a TreeNode structure that points to the download files in a
     *         directory list.
     * @throws DownloadException
     * @throws DownloadableException
     */
    protected TreeNode<Downloadable> getTemplateOvfFileTree(String url, HttpCredentials pCredentials, DownloadAgentFactory.Type pProtocol, String filterString) throws DownloadException, DownloadableException {

        /* 1. Create file download agent */
        DownloadAgent agent = DownloadAgentFactory.getDownloadAgent(pProtocol);

        //get the proxy info from the Downloader config
        DownloadWrapper.setProxyFromConfig(agent);

        // Credentials and proxy must be set on the agent before getFileList below.
        agent.setCredentials (pCredentials);
 

        /* 2. Create the directory filter */
        try {
           
           DownloadableDirectory templateDownLoadable = new DownloadableDirectory (url);
           // The filter is set on the directory before listing, so the agent returns only matching
           // entries.
           templateDownLoadable.setFilterFileName(filterString);
           
          
            logger.info ("Preparing to obtain file list with filter: " + templateDownLoadable.detailString());
            List<Downloadable> allFilesSimple = agent.getFileList (templateDownLoadable);
            logger.info ("Found: " + allFilesSimple.size() + " files. Filtering those with incomplete info ...");
            /* 3. Turn the flat file list into a tree, then return it */
            return DownloadWrapper.convertToTree (allFilesSimple);
        } catch (DownloadException e) {
            // DownloadException is printed and rethrown unchanged. DownloadableException is not
            // caught and propagates directly.
            e.printStackTrace ();
            throw e;
        }
    }
}
