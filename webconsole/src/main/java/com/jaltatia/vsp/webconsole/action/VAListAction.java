/*
 * Supplies a JSF page with the list of domains and with per-domain detailed version text, as a
 * session-scoped Seam component. retrieve copies the domains held by DataManager's domain dataset
 * into the domains list, which @DataModel exposes to the view; load, getRefresh and listDomains
 * all call it first. getDetailedVersion obtains a version plugin executor from VspPluginFactory
 * and runs the domain's detailed-version command, falling back to a fixed or localized message
 * when a step yields nothing. With updateView set, it also stores that text, the domain name and
 * the display name for a detail view. getAboutPageInfo runs the same lookup for the two domains
 * named by AppRuntime and wraps the results, with product info, in an AboutPageBean.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.AboutPageBean;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.DomainVersionDataBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.UnknownPluginException;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.executor.VspPluginExecutor;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.faces.context.FacesContext;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.datamodel.DataModel;

@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.SESSION)
@Name("listAction")
public class VAListAction extends VABaseAction
{

	/**
	 * Taken from the AppRuntime singleton when the bean is built and replaceable through
	 * setAppRuntime; only getVersion reads it, while getAboutPageInfo calls
	 * AppRuntime.getInstance() itself.
	 */
	public AppRuntime						appRuntime		= AppRuntime.getInstance();
	/**
	 * Built by getAboutPageInfo and read by the view through getAboutPage.
	 */
	public AboutPageBean										aboutPage;
	private static final long										serialVersionUID			= -7759838531085452209L;
	private static Logger		logger			= LoggerHelper.getLogger(VAListAction.class);
	@DataModel
	List<DomainBean>						domains;
	/**
	 * This and the next two fields are filled by getDetailedVersion only when updateView is true,
	 * for the page that shows one domain's details.
	 */
	private String										domainName			= null;
	private String										domainDisplayName	= null;
	private String										detailedVersion		= null;
	private String										refresh;

	public List<DomainBean> getDomains()
	{
		return domains;
	}

	public void setDomains(List<DomainBean> domains)
	{
		this.domains = domains;
	}

	/**
	 * Reloads the domain list, then returns the path of the list page as the navigation outcome.
	 */
	public String load()
	{
		retrieve();
		return "/vmmanager/va-list.action";
	}

	@SuppressWarnings("unchecked")
	public void retrieve()
	{
		logger.fine("enter: retrieve");

		// The list follows the map's value iteration order, and a null map leaves it empty, so
		// after any retrieve getDomains returns a list and the size in the log below is defined.
		Map<String, DomainBean> newDomains = DataManager.getInstance()
				.getDomainDataset().getDomains();
		List<DomainBean> tempByName = Collections
				.synchronizedList(new ArrayList<DomainBean>());
		if (newDomains != null)
		{
			for (DomainBean domain : newDomains.values())
			{
				tempByName.add(domain);
			}
		}
		// A single reference swap, so the view sees either the previous list or the complete new
		// one.
		domains = tempByName;
		logger.fine("leave: retrieve: " + domains.size() + "domains");
	}

	/**
	 * Reads the version string from AppRuntime's version data without running any command.
	 */
	public String getVersion(String domainName)
	{
		return appRuntime.getVersionData().getVmVersion(domainName);
	}

	public String getAboutPageInfo()
	{
		logger.info("\n getAboutPageInfo called\n");
		// updateView is false here, so the detail-view fields keep whatever the last single-domain
		// lookup stored; only the returned strings are used.
		String dom0DetailedVersion = getDetailedVersion(AppRuntime
				.getInstance().getDom0Name(), false);
		logger.info("getAboutPageInfo: dom0DetailedVersion=["
				+ dom0DetailedVersion + "]");
		String uDomDetailedVersion = getDetailedVersion(AppRuntime
				.getInstance().getDomUName(), false);
		logger.info("getAboutPageInfo: uDomDetailedVersion=["
				+ uDomDetailedVersion + "]");
		// The bean is assigned directly and then again through setAboutPage, which adds a log
		// line.
		aboutPage = new AboutPageBean(dom0DetailedVersion, uDomDetailedVersion,
				AppRuntime.getInstance().getProductInfo());
		logger.info("\n Setting the About Page.....\n");
		this.setAboutPage(aboutPage);
		return "success";
	}

	/**
	 * Returns a newline followed by the trimmed text, so script output "  1.2\n" becomes "\n1.2".
	 * The text is the script output when it is not blank, the initial fixed message when no
	 * command is configured or the output is blank, and the localized unavailable message when the
	 * executor can't be created or running the command throws.
	 */
	public String getDetailedVersion(String domainName, boolean updateView)
	{

		logger.info("Entering listAction.getDetailedVersion - updateView = "
				+ updateView);

		// Initialize the detailedVersion to 'Detailed Version information not
		// available.'.
		// If the case where the detailed version is not obtainable is entered,
		// there will be an appropriate message to be displayed on the UI.
		String detailedVersion = "Detailed Version information not available.";
		String[] detailVersionScript;

		// The domain's version data supplies both the command array and, below, the directory it
		// runs in.
		DomainBean domain = DataManager.getInstance().getDomainDataset()
				.getDomain(domainName);

		DomainVersionDataBean versionData = domain.getVersionData();
		detailVersionScript = versionData.getDetailedVersionExecutable();

		VspPluginExecutor executor = null;

		logger
				.info("listAction.getDetailedVersion: detailVersionScript = "
						+ ArrayUtils.toString(detailVersionScript));

		try
		{

			// Asks for an executor of the CodeHook style and version type; its failure is caught
			// so the method still produces text.
			executor = VspPluginFactory
					.getFactory()
					.createPluginExecutor(
							PluginConstants.pluginStyle.CodeHook.toString(),
							PluginConstants.pluginType.version.toString());

		}
		catch (UnknownPluginException upe)
		{
			logger
					.error("listAction.getDetailedVersion: Error occured while trying to get VspPluginExecutor for pluginStyle: ["
							+ PluginConstants.pluginStyle.CodeHook.toString()
							+ "] pluginType: ["
							+ PluginConstants.pluginType.version.toString()
							+ "].  Unable to get detailed version. "
							+ upe.getMessage());

			// Uses the view's locale when a FacesContext exists for this thread and the JVM
			// default otherwise, so the message can also be built outside a JSF request.
			detailedVersion = ResourceBundleHelper
					.getInstance()
					.getResourceValue(
							"version_detailedversion_unavailable",
							"Unable to obtain detailed version information.",
							FacesContext.getCurrentInstance() != null ? FacesContext
									.getCurrentInstance().getViewRoot().getLocale()
									: Locale.getDefault());
		}

		// The executor is null only when the factory threw, in which case the resource message
		// from the catch stands.
		if (executor != null)
		{
			DataManager.getInstance().getDomainDataset();

			// Gets the appropriate information in order to execute the script.
			try
			{
				String execDir = versionData.getVersionExecutableDirectory();
				if (detailVersionScript != null)
				{
					// Runs the command array in execDir; StringUtils.isNotBlank treats null as
					// blank, so a null result also keeps the initial message.
					String tempDetailedVersion = executor
							.executeShellScript(detailVersionScript, execDir);

					if (StringUtils.isNotBlank(tempDetailedVersion))
						detailedVersion = tempDetailedVersion;
					else
					{
						logger
								.info("Warning: Unable to get detailed version information for domain: ["
										+ domain.getName()
										+ "] with detaileVersionScript = "
										+ ArrayUtils.toString(detailVersionScript));

					}

				}
				else
				{
					logger
							.info("Warning: Unable to get detailed version information for domain: ["
									+ domain.getName()
									+ "] as detailed version executable is not specified or available.");
				}

			}
			catch (Exception e)
			{

				// Any exception from reading the directory or running the command ends here, and
				// the text becomes the same localized message used when the factory fails.
				logger
						.error("Error occured while trying to get detailed version information for domain: ["
								+ domain.getName() + "]. " + e.toString());

				Locale locale = Locale.getDefault();
				if (FacesContext.getCurrentInstance() != null)
					locale = FacesContext.getCurrentInstance().getViewRoot()
							.getLocale();

				detailedVersion = ResourceBundleHelper
						.getInstance()
						.getResourceValue(
								"version_detailedversion_unavailable",
								"Unable to obtain detailed version information.",
								locale);
			}
		}

		logger.info("listAction.getDetailedVersion: detailedVersion = ["
				+ detailedVersion + "]");
		// Stores the same newline-prefixed text that is returned, together with the domain's name
		// and display name, in the fields the detail page reads.
		if (updateView)
		{
			// Sets the details version to be displayed on the UI.
			setDetailedVersion("\n" + detailedVersion.trim());
			setDomainName(domainName);
			setDomainDisplayName(domain.getDisplayName());
		}

		return "\n" + detailedVersion.trim();
	}

	public String getDomainDisplayName()
	{
		return domainDisplayName;
	}

	private void setDomainDisplayName(String displayName)
	{
		this.domainDisplayName = displayName;
	}

	/**
	 * The single-argument form always updates the detail-view fields, so it is the form a page
	 * uses to open one domain's details.
	 */
	public String getDetailedVersion(String domainName)
	{
		logger.info("Entering listAction.getDetailedVersion");
		return getDetailedVersion(domainName, true);
	}

	/**
	 * Reloads the list, then writes each domain's name, ID, OS type, max memory, info and state to
	 * the info log.
	 */
	public void listDomains()
	{
		retrieve();

		List<DomainBean> domains = getDomains();

		for (DomainBean domain : domains)
		{
			logger.info(domain.getName());
			logger.info(domain.getID());
			logger.info(domain.getOSType());
			logger.info(domain.getMaxMemory());
			logger.info(domain.getInfo());
			logger.info(domain.getInfo().getState());
		}

	}

	/**
	 * Each read of the refresh property by the view reloads the domain list; the returned "done"
	 * is constant.
	 */
	public String getRefresh()
	{
		retrieve();
		return "done";
	}

	public void setRefresh(String refresh)
	{
		this.refresh = refresh;
	}

	public AppRuntime getAppRuntime()
	{
		return appRuntime;
	}

	public void setAppRuntime(AppRuntime appRuntime)
	{
		this.appRuntime = appRuntime;
	}

	/**
	 * Gives the view an empty string instead of null when TemplateBean holds no template info.
	 */
	public String getTemplateInfo()
	{
		String tmpInfo = "";
		if (TemplateBean.getTemplateInfo() != null)
			tmpInfo = TemplateBean.getTemplateInfo();
		return tmpInfo;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public String getDetailedVersion()
	{
		return detailedVersion;
	}

	public void setDetailedVersion(String detailedVersion)
	{
		this.detailedVersion = detailedVersion;
	}

	public AboutPageBean getAboutPage()
	{
		logger.info("\nsetAboutPageCalled.....\n");
		return aboutPage;
	}

	public void setAboutPage(AboutPageBean aboutPage)
	{
		logger.info("\nsetAboutPageCalled.....\n");
		this.aboutPage = aboutPage;
	}
	/**
	 * Reloads TemplateBean's environment properties, then returns the list page path so the page
	 * is rendered again.
	 */
	public String reloadTemplateInfo()
	{
		TemplateBean.reloadOvfEnvProps();
		return "/vmmanager/va-list.action";
	}
	
	/**
	 * Builds "product version" from the Platform Product and Platform Version entries, with each
	 * key formed as "Platform", TemplateConfig's separator, then the name. Missing or empty
	 * properties give "".
	 */
	public String getTemplateInfoWithoutVMs()
	{
		Properties props = TemplateBean.getOvfEnvProps();
		if ((props!=null) && (props.size()>0))
		{
			return props.getProperty("Platform"+TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+"Product")+" "+props.getProperty("Platform"+TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+"Version");
		}
		return "";
	}	
	
	/**
	 * Delegates to the static check in CurrentlyInstalledTemplateBean.
	 */
	public boolean isInstalledTemplate()
	{
		return CurrentlyInstalledTemplateBean.isTemplateInstalled();
	}
}
