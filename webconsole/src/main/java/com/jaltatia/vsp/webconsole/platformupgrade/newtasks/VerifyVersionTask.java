/*
 * Checks that the version a descriptor declares for one named domain is not lower than that
 * domain's current version, run as a Callable that returns TRUE or throws TaskException. call
 * reads the current version from the VersionPluginData passed in. It then builds a CodeHook
 * version parser from VspPluginFactory, parses the TemplateBean into a PluginDataContainer to get
 * the new version, and compares the two as VersionStringParts. Each failing step logs and throws a
 * TaskException whose text comes from the resource bundle, with an English fallback.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.UnknownPluginException;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainer;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;
import com.jaltatia.vsp.webconsole.template.plugin.parser.VspPluginParser;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.VersionStringParts;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class VerifyVersionTask
implements Callable<Boolean>
{
    private Logger 						logger = LoggerHelper.getLogger(VerifyVersionTask.class);
    /**
     * Descriptor that holds the new version; call only reads it, through the parser.
     */
    private TemplateBean 					parsedDescriptor;
    private VersionPluginData 				currentVersionData;
    /**
     * Key passed to getVmVersion on both the current and the new version data, so both versions
     * describe the same domain.
     */
    private String				 			domainNameWhoseVersionIsToBeVerified;

    public VerifyVersionTask(TemplateBean parsedDescriptor, String domainNameWhoseVersionIsToBeVerified, VersionPluginData currentVersionData)
    {
	this.parsedDescriptor = parsedDescriptor;
	this.domainNameWhoseVersionIsToBeVerified = domainNameWhoseVersionIsToBeVerified;
	this.currentVersionData = currentVersionData;
    }

    @Override
    public Boolean call()
    throws TaskException
    {
	logger.info("Veryfying version");
	VspPluginParser 		parser = null;
	PluginDataContainer 	dataContainer = null;
	VersionPluginData		newVersionData = null;
	String					currentDomainVersion = null;
	String					newDomainVersion = null;

	// The current version must be non-null and not blank, and whitespace-only counts as blank;
	// otherwise the task fails before any parser is built.
	if(	(currentVersionData != null) &&
		(StringUtils.isBlank(currentVersionData.getVmVersion(domainNameWhoseVersionIsToBeVerified)) == false) )
	{
	    currentDomainVersion = currentVersionData.getVmVersion(domainNameWhoseVersionIsToBeVerified);
	    logger.info("Current "+domainNameWhoseVersionIsToBeVerified+" version is: [" + currentDomainVersion + "]");
	}
	else
	{
	    logger.error("Error: Unable to get current Domain's VersionData");
	    String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
				"platform_upgrade_unable_to_get_current_domain_versiondata", 
				"Unable to get current domain's version data");
	    throw new TaskException(msg);
	}

	try
	{
	    // Asks for a parser of the version type in CodeHook style; an UnknownPluginException from
	    // the factory becomes a TaskException with "current domain" as the message argument.
	    parser = VspPluginFactory.getFactory().createPluginParser(
										PluginConstants.pluginStyle.CodeHook.toString(), 
										PluginConstants.pluginType.version.toString());
	}
	catch(UnknownPluginException upe)
	{
	    logger.error("Error: Unable to create a Parser to parse out the version information for current Domain "+domainNameWhoseVersionIsToBeVerified);
	    Object 	msgArguments[] = {"current domain"};
	    String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
				"platform_upgrade_unable_to_parse_versiondata", 
				"Unable to parse Version information for {0}", msgArguments);
	    throw new TaskException(msg);
	}

	try
	{
	    dataContainer = parser.parse(parsedDescriptor);
	    // The assignments inside the condition keep both values for later use, and
	    // short-circuiting means getVmVersion runs only when the container holds version data.
	    // Here the new version is checked only for null, not for blank.
	    if(	(newVersionData = dataContainer.getVersionPluginData()) == null ||
			(newDomainVersion = newVersionData.getVmVersion(domainNameWhoseVersionIsToBeVerified)) == null  )
	    {
		logger.error("Error: Unable to parse out the version information for new Domain.");
		Object 	msgArguments[] = {"new domain"};
		String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
						"platform_upgrade_unable_to_parse_versiondata", 
						"Unable to parse Version information for {0}", msgArguments);
		throw new TaskException(msg);
	    }
	    // Both strings are wrapped so the comparison goes through VersionStringParts.compareTo
	    // rather than plain string order.
	    VersionStringParts newVersionParts = new VersionStringParts(newDomainVersion);
	    VersionStringParts currentVersionParts = new VersionStringParts(currentDomainVersion);
	    
	    logger.info("newer version = ["+newVersionParts.toString()+"]  "+
					"current version = ["+currentVersionParts.toString()+"]");

	    // Only a negative result fails, so a new version equal to the current one passes and the
	    // task returns TRUE.
	    if(newVersionParts.compareTo(currentVersionParts) < 0)
	    {
		logger.error("Newer "+domainNameWhoseVersionIsToBeVerified+" domain's version is less than the Current domain's Version");
		String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
					"platform_upgrade_newer_version_not_greater_than_current_version", 
					"Newer "+domainNameWhoseVersionIsToBeVerified+" domain's version is not greater than the Current domain's Version");
		throw new TaskException(msg);
	    }
	    else
	    {
		logger.info("Successfully verified Version - Newer "+domainNameWhoseVersionIsToBeVerified+" domain's version is greater than or equal to the Current domain's version");
	    }
	}
	catch(TemplateInvalidException tie)
	{
	    // A TemplateInvalidException from parse is rethrown as a TaskException carrying only its
	    // message; TaskExceptions thrown inside the try are not caught here and pass straight out.
	    logger.error("An error occurred while trying to parse the plugin:"+tie.getMessage());
	    throw new TaskException(tie.getMessage());
	}

	// Reached only when every check passed; failures leave by exception, never by returning FALSE.
	return Boolean.TRUE;
    }
}
