/*
 * Installs the plugins referenced by a parsed template, then refreshes the services VM template
 * descriptor in /vspdata/alc/. call() asks the plugin factory for the base plugin parser, which
 * groups the template's plugin beans by VM name. Each bean's FileBean is looked up in the map of
 * downloaded locations and handed to TemplateInstallUtilities.processDownloadedPlugins, after
 * which installDownloadedPlugins installs them into the data repository. Next, old template files
 * are deleted, the downloaded descriptor is copied in, and Services_VM.ovf is renamed to
 * ServicesVM.ovf. Failures in the wrapped steps are rethrown as TaskException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.DownloadedPluginBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallUtilities;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.UnknownPluginException;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.parser.VspPluginParser;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * The task copies the plugins to the appropriate folder
 *
 */
public class CopyPluginsTask implements Callable<Object>
{
    private TemplateBean parsedTemplate;
    /**
     * Keys must match, by equals and hashCode, the FileBean instances the parser returns; a bean
     * with a FileBean but no entry aborts the task.
     */
    private HashMap<FileBean,String> fileBeanToDownloadedFileLocationMap; // the HashMap contains a map between the FileBean and the location of the downloaded file
    /**
     * May be null, in which case no descriptor is copied, although old template files are still
     * deleted.
     */
    private String downloadedServicesTemplateDescriptorFilenameWithFullPath;
	private Logger logger = LoggerHelper.getLogger(CopyPluginsTask.class);

   public CopyPluginsTask(TemplateBean parsedTemplate, HashMap<FileBean,String> fileBeanToDownloadedFileLocationMap, String downloadedServicesTemplateDescriptorFilenameWithFullPath)
   {
	   this.parsedTemplate=parsedTemplate;
       this.fileBeanToDownloadedFileLocationMap=fileBeanToDownloadedFileLocationMap;
       this.downloadedServicesTemplateDescriptorFilenameWithFullPath=downloadedServicesTemplateDescriptorFilenameWithFullPath;
   }

    @Override
	public Boolean call() throws TaskException
	{

	       VspPluginParser pluginParser;
		// The null first argument and the BaseVspPlugin type select the top-level parser; an
		// unknown type becomes a TaskException without the original cause.
		try {
			// get the top level BaseVspPlugin parser
			pluginParser = VspPluginFactory.getFactory().createPluginParser(null, PluginConstants.pluginType.BaseVspPlugin.toString());
		} catch (UnknownPluginException upe) {
			logger.error("Error occured getting a PluginParser.  Hence Unable to download Plugins.  " + upe.getMessage());         
			throw new TaskException( "Error occured getting a PluginParser.");
		}
		Map<String, List<DownloadedPluginBean>> mapOfPluginBeans = pluginParser.getListOfPluginBeans(parsedTemplate);
		Set<String> listOfVmNames = mapOfPluginBeans.keySet();
		boolean pluginFound = false; 
		for (String vmName : listOfVmNames) {
			if (mapOfPluginBeans.containsKey(vmName)) {
				List<DownloadedPluginBean> listOfPluginBeans = mapOfPluginBeans.get(vmName);
				for (DownloadedPluginBean pb: listOfPluginBeans)
				{
					FileBean fileBean = pb.getFileBean();
					// Beans without a FileBean are skipped and never processed.
					if (fileBean !=null)
					{
						String downloadedFile =fileBeanToDownloadedFileLocationMap.get(fileBean);
						if (downloadedFile == null) {
						    throw new TaskException("No downloaded file for plugins");
                        } else {
                            pluginFound = true;
                            try {
                                // pluginFound is set to true before the call and then replaced by
                                // its result, so after the loop the flag holds whatever the last
                                // processed plugin returned.
                                pluginFound = TemplateInstallUtilities.processDownloadedPlugins(downloadedFile, pluginFound, vmName, pb, parsedTemplate);
                            } catch (Exception e) {
                                // The stack trace goes to stderr here because the TaskException
                                // carries only the message.
                                e.printStackTrace();
                                throw new TaskException(e.getMessage());
                            }
                        }
					}
				}
			}
		}

		// This is only logged; the installation below still runs when nothing was found.
		if (pluginFound == false)
		{
			logger.info("CopyPluginsTask: No Plugins found for download");
		}

			try {
				TemplateInstallUtilities.installDownloadedPlugins(parsedTemplate, TemplateConfig.ALC_DATA_REPOSITORY);
			} catch (Exception e) {
				e.printStackTrace();
				throw new TaskException(e.getMessage());
			}

			//Rename the services vm's ovf file from Services_VM to ServicesVM.

		    	//Remove the previous vm templates
		    	try {
		    		// Removes the files with the template extension from /vspdata/alc/ before the
		    		// fresh descriptor is copied in.
		    		FileUtil.deleteFilesInDirectory("/vspdata/alc/", TemplateConfig.TEMPLATE_EXT);
		    		logger.info("Ready to copy services vm's ovf file: " + this.downloadedServicesTemplateDescriptorFilenameWithFullPath+ " to "+"/vspdata/alc/");
		    		if (downloadedServicesTemplateDescriptorFilenameWithFullPath != null)
		    			FileUtil.copyFileToDir(this.downloadedServicesTemplateDescriptorFilenameWithFullPath, "/vspdata/alc/");

		                // The concatenation gives a doubled slash, /vspdata/alc//Services_VM.ovf,
		                // which the file system treats as a single separator.
		                File oldOvfFile = new File("/vspdata/alc/"+ File.separator + "Services_VM" + ".ovf");
		                File newOvfFile = new File("/vspdata/alc/"+ File.separator + "ServicesVM" + ".ovf");
		                if (oldOvfFile.exists()) {
		                    // commons-io moveFile refuses an existing destination; that error,
		                    // like any other in this block, becomes a TaskException.
		                    FileUtils.moveFile(oldOvfFile,newOvfFile);
		                    logger.info("Renamed file "+oldOvfFile.getAbsolutePath()+" to file "+ newOvfFile.getAbsolutePath());
		                }

		    	} catch (Exception e) {
		    		logger.error(" Error copying services vm's ovf file- " + e.getMessage());
		    		throw new TaskException(e.getMessage());
		    	} 

		   return true;
	}
}
