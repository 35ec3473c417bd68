/*
 * Backs the system configuration page as a conversation-scoped Seam component. load, or one of the
 * three loadFrom variants that also record which page led here, fills vspConfig from file, reads
 * the statistics collection flag, and builds keyboard layout and alarm configuration beans that
 * are outjected to the session. save validates the form, writes vspConfig, starts or stops WebLM
 * according to its local-disabled setting, saves the alarm and keyboard settings, applies the
 * statistics flag, and reports through faces messages and an audit entry. The WebLM, alarm and
 * keyboard steps catch their own failures and add an error message, so save carries on past them.
 * actionStatus is set true only when save's main block reaches its end.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.AlarmConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.KeyboardLayoutBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.statistics.StatisticsCollector;
import com.jaltatia.vsp.webconsole.statistics.VspStatistics;
import com.jaltatia.vsp.webconsole.template.installer.WarDeployHelper;
import com.jaltatia.vsp.webconsole.template.installer.WarDeployHelperFactory;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.uihelper.UIDecoratorBeanConvertor;
import com.jaltatia.vsp.webconsole.util.validators.ProxyValidator;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.exception.StorageException;

import java.util.Locale;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

/**
 * This class is a JSF-managed Java Bean that provides method for configuring
 * virtual machine manager settings like Syslog, Proxy, and WebLM Host/Port.
 */
@Scope(ScopeType.CONVERSATION)
@Name("vspConfigAction")
public class VspConfigAction extends VABaseAction implements MessageConstants
{
	private static final long	  serialVersionUID     = 5223797288692778425L;

	private static Logger		  logger	           = LoggerHelper.getLogger(VspConfigAction.class);

	/**
	 * This and the two messages below are resolved once, when the bean is built, in the JVM
	 * default locale rather than the viewer's, and are exposed through getters for the page.
	 */
	private String				  sysLogIPAddressMsg   =
	                                                           ResourceBundleHelper
	                                                                               .getInstance()
	                                                                               .getResourceValue("vmm_configure_SysLog_IPAddress_required",
	                                                                                                 "The SysLog IP Address is required.",
	                                                                                                 Locale.getDefault());

	private String				  proxyPortFormatMsg   =
	                                                           ResourceBundleHelper
	                                                                               .getInstance()
	                                                                               .getResourceValue("vmm_configure_ProxyPort_format",
	                                                                                                 "The Proxy Port must be a number.",
	                                                                                                 Locale.getDefault());

	private String				  weblmPortFormatMsg   =
	                                                           ResourceBundleHelper
	                                                                               .getInstance()
	                                                                               .getResourceValue("vmm_configure_WebLMPort_format",
	                                                                                                 "The Web LM Port must be a number.",
	                                                                                                 Locale.getDefault());

	/**
	 * These three outjected flags tell the page which entry point opened it: load clears all of
	 * them, and each loadFrom method sets its own flag after load returns.
	 */
	@Out(required = false)
	private boolean				  fromInstallTemplate  = false;

	@Out(required = false)
	private boolean				  fromPlatformUpgrade  = false;

	@Out(required = false)
	private boolean				  fromPatchSearch      = false;

	// either temporarily saved form bean, or just-loaded bean
	@In(required = false)
	@Out(required = false, scope = ScopeType.CONVERSATION)
	private VspConfigurationBean  vspConfig;

	// Statistics collection enable flag
	private boolean				  statisticCollection  = false;

	/**
	 * Seam injects the message list that every success and error message in this class is added
	 * to.
	 */
	@In
	FacesMessages				  facesMessages;

	/**
	 * Injected when present and outjected to session scope, so the bean outlives the conversation;
	 * loadKeyboardLayout replaces it on every load.
	 */
	@In(required = false)
	@Out(required = false, scope = ScopeType.SESSION)
	private KeyboardLayoutBean	  keyboardLayout;

	/**
	 * Injected when present and outjected to session scope; loadAlarmConfigure replaces it on
	 * every successful load and saveAlarmConfigure writes whatever the page has bound.
	 */
	@In(required = false)
	@Out(required = false, scope = ScopeType.SESSION)
	private AlarmConfigurationBean	  alarmConfiguration;

	/**
	 * Set only by the one-argument constructor and handed out by getNewConfigurationBean in place
	 * of a fresh bean.
	 */
	private VspConfigurationBean  mockConfigBean;

	public VspConfigAction()
	{
		super();
		// The page counts as not loaded until load finishes and calls setPageLoaded(true).
		setPageLoaded(false);

	}

	/**
	 * Constructor (for unit tests only)
	 * 
	 * @param mockConfigBean
	 *            inject a mock object for unit testing
	 */
	public VspConfigAction(VspConfigurationBean mockConfigBean)
	{
		// This constructor doesn't call setPageLoaded.
		this.mockConfigBean = mockConfigBean;
	}

	public VspConfigurationBean getVspConfig()
	{
		return vspConfig;
	}

	public void setVspConfig(VspConfigurationBean vspConfig)
	{
		this.vspConfig = vspConfig;
	}

	public boolean getStatisticCollection()
	{
		return statisticCollection;
	}

	public void setStatisticCollection(boolean statisticCollection)
	{
		this.statisticCollection = statisticCollection;
	}

	public String getSysLogIPAddressMsg()
	{
		return sysLogIPAddressMsg;
	}

	public String getProxyPortFormatMsg()
	{
		return proxyPortFormatMsg;
	}

	public String getWeblmPortFormatMsg()
	{
		return weblmPortFormatMsg;
	}

	/**
	 * Validate the form and return true if data is all valid
	 * 
	 * @return boolean
	 */
	private boolean isFormValid()
	{
		// The checks don't stop at the first failure, so one submission can show a message for
		// each bad field.
		boolean isValid = true;

		// WebLM validation
		if (vspConfig.isLocalWebLMDisabled())
		{
			if (!ProxyValidator.validate(vspConfig.getWebLMHost() + ":"
			        + vspConfig.getWebLMPort()))
			{
				isValid = false;
				Object[] msgArgs = {vspConfig.getWebLMHost() + ":"
				                            + vspConfig.getWebLMPort()};
				MessageDisplayUtil
				                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
				                                                  facesMessages,
				                                                  "vmm_configure_WebLM_Address_invalid",
				                                                  "The Web LM address "
				                                                          + vspConfig.getWebLMHost()
				                                                          + ":"
				                                                          + vspConfig.getWebLMPort()
				                                                          + " is invalid.",
				                                                  msgArgs,
				                                                  null);

			}
		}

		// Proxy validation
		if (!vspConfig.isProxyDisabled())
		{
			// An empty address or a null port adds one message per missing part, and the combined
			// proxy string is validated only when both parts are present.
			if (vspConfig.getHttpProxy().equals("")
			        || vspConfig.getHttpProxyPort() == null)
			{
				isValid = false;
				if (vspConfig.getHttpProxy().equals(""))
				{
					MessageDisplayUtil
					                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
					                                                  facesMessages,
					                                                  "vmm_configure_Proxy_Address_required",
					                                                  "The Proxy Address is required.",
					                                                  null,
					                                                  null);
				}
				if (vspConfig.getHttpProxyPort() == null)
				{
					MessageDisplayUtil
					                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
					                                                  facesMessages,
					                                                  "vmm_configure_Proxy_Port_required",
					                                                  "The Proxy Port is required.",
					                                                  null,
					                                                  null);
				}
			}
			else if (!ProxyValidator.validate(vspConfig.getHttpLongProxy()))
			{
				isValid = false;

				Object[] msgArgs = {vspConfig.getHttpLongProxy()};
				MessageDisplayUtil
				                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
				                                                  facesMessages,
				                                                  "vmm_configure_Proxy_invalid",
				                                                  "The Proxy "
				                                                          + vspConfig.getHttpLongProxy()
				                                                          + " is not valid.",
				                                                  msgArgs,
				                                                  null);
			}
		}

		return isValid;
	}

	@Begin(join = true)
	public void save()
	{
		// Cleared first so that a failed validation or an exception leaves it false.
		actionStatus = false;
		if (isFormValid())
		{
			try
			{
				// Save configuration to file
				vspConfig.save();

				// Start/stop Web LM depending on whether the local Web LM is
				// disabled
				if (vspConfig.isLocalWebLMDisabled())
				{
					stopWebLM();
				}
				else
				{
					startWebLM();
				}

				//save alarm configuration
				saveAlarmConfigure();
				
				
				//save keyboard layout
				saveKeyboardLayout();
				
				
				// Set statistics collection
				StatisticsCollector scoll = VspStatistics
				                                         .getStatisticsCollector();
				// Uses the statistics collector only when one is available, as load does.
				if (scoll != null)
				{
					scoll.setCollectionOn(statisticCollection);
				}
				else
				{
					logger
					        .error("Error occured while trying to get the statistics collector.");
				}

				MessageDisplayUtil
				                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
				                                                  facesMessages,
				                                                  "vsp_configure_saving_success",
				                                                  "System Configuration has been saved.",
				                                                  null,
				                                                  null);
				// The audit entry includes vspConfig.toString(), so it records the values that
				// were just written.
				addAuditLog("System Configuration saved: "
				        + vspConfig.toString() + ".");
				actionStatus = true;
				
			}
			catch (Exception e)
			{
				// Reached when vspConfig.save or a later step throws; actionStatus stays false and
				// no success message or audit entry is added.
				MessageDisplayUtil
				                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
				                                                  facesMessages,
				                                                  "vsp_configure_saving_failed",
				                                                  "System Configuration couldn't be saved.",
				                                                  null,
				                                                  null);
				logger.error("System Configuration failed:"
				        + vspConfig.toString() + ". IOException:"
				        + e.getMessage());

			}
		}

	}

	/**
	 * Starts the application named "WebLM" through the deploy helper; a failure only adds an error
	 * message and a log line, so save continues.
	 */
	private void startWebLM()
	{
		WarDeployHelper helper = WarDeployHelperFactory.getInstance();
		helper.setAppname("WebLM");
		try
		{
			helper.startApp();
		}
		catch (Exception e)
		{
			MessageDisplayUtil
			                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
			                                                  facesMessages,
			                                                  "vsp_configure_weblm_start_failed",
			                                                  "WebLM couldn't be started.",
			                                                  null,
			                                                  null);
			logger.error("WebLM couldn't be started: " + e.getMessage());
		}
	}

	/**
	 * Mirrors startWebLM but stops the application; a failure is reported the same way and doesn't
	 * end save.
	 */
	private void stopWebLM()
	{
		WarDeployHelper helper = WarDeployHelperFactory.getInstance();
		helper.setAppname("WebLM");
		try
		{
			helper.stopApp();
		}
		catch (Exception e)
		{
			MessageDisplayUtil
			                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
			                                                  facesMessages,
			                                                  "vsp_configure_weblm_stop_failed",
			                                                  "WebLM couldn't be stopped.",
			                                                  null,
			                                                  null);
			logger.error("WebLM couldn't be stopped: " + e.getMessage());
		}
	}

	/**
	 * Return a new VspConfigurationBean or if in unit testing a modified one.
	 * 
	 * @return the mock bean if one was injected, otherwise a new bean
	 */
	private VspConfigurationBean getNewConfigurationBean()
	{
		// With a bean injected through the test constructor, load works on that bean instead of
		// creating one.
		if (mockConfigBean != null)
		{
			return mockConfigBean;
		}
		return new VspConfigurationBean();
	}

	public boolean getFromInstallTemplate()
	{
		return fromInstallTemplate;
	}

	public boolean getFromPlatformUpgrade()
	{
		return fromPlatformUpgrade;
	}

	public boolean getFromPatchSearch()
	{
		return fromPatchSearch;
	}

	/**
	 * Joins the current long-running conversation or begins one. A new bean is created only when
	 * none was injected, but loadFromFile always runs, so values already in an existing bean are
	 * replaced by the file's. Without a statistics collector, statisticCollection keeps its
	 * previous value.
	 */
	@Begin(join = true)
	public String load()
	{
		this.fromInstallTemplate = false;
		this.fromPlatformUpgrade = false;
		this.fromPatchSearch = false;

		if (vspConfig == null)
		{
			vspConfig = getNewConfigurationBean();

		}
		vspConfig.loadFromFile();

		// Get Statistics collection flag
		StatisticsCollector scoll = VspStatistics.getStatisticsCollector();
		if (scoll != null)
		{
			statisticCollection = scoll.isCollectionOn();
		}
		else
		{
			logger
			        .error("Error occured while trying to get the statistics collector.");
		}

		loadKeyboardLayout();
		
		loadAlarmConfigure();
		
		setPageLoaded(true);
		return "/sysmaint/system-configuration.action";
	}

	@Begin(join = true)
	public String loadFromInstallation()
	{
		// load runs first because it clears all three flags; setting this flag afterwards is what
		// makes it survive to the page.
		String page = load();
		this.fromInstallTemplate = true;
		return page;
	}

	@Begin(join = true)
	public String loadFromPlatformUpgrade()
	{
		String page = load();
		this.fromPlatformUpgrade = true;
		return page;
	}

	@Begin(join = true)
	public String loadFromPatchSearch()
	{
		String page = load();
		this.fromPatchSearch = true;
		return page;
	}
	
	private void loadAlarmConfigure()
	{
		try
		{
			// On a StorageException only the stack trace is printed and the assignment doesn't
			// happen, so alarmConfiguration keeps its earlier value, which may be null.
			alarmConfiguration = DataManager.getInstance().getAlarmDataset().load();
			UIDecoratorBeanConvertor.convert(alarmConfiguration);
		}
		catch (StorageException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the alarm configuration
	 */
	private void saveAlarmConfigure()
	{
		try
		{
			// Any exception gets the same generic saving-failed message and log line as save's own
			// catch, and save continues with the keyboard layout.
			DataManager.getInstance().getAlarmDataset().save(alarmConfiguration);
		}
		catch (Exception e)
		{
			MessageDisplayUtil
			                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
			                                                  facesMessages,
			                                                  "vsp_configure_saving_failed",
			                                                  "System Configuration couldn't be saved.",
			                                                  null,
			                                                  null);
			logger.error("System Configuration failed:"
			        + vspConfig.toString() + ". IOException:"
			        + e.getMessage());
		}
	}
	
	private void loadKeyboardLayout()
	{
		// A new bean on each load, filled from the keyboard layout dataset with the current layout
		// and the list of available ones.
		keyboardLayout = new KeyboardLayoutBean();
		keyboardLayout.setCurrentKeyboardLayout(DataManager.getInstance().getKeyboardLayoutDataset().getCurrentKeyboardLayout());
		keyboardLayout.setAvailableKeyboardLayout(DataManager.getInstance().getKeyboardLayoutDataset().getAvailableKeyboardLayouts());
	}

	private void saveKeyboardLayout()
	{
		try
		{
			if (logger.isInfoEnabled())
			{
				logger.info("change keyboard layout to: "  + keyboardLayout.getCurrentKeyboardLayout());
			}
			
			// Writes the layout the page selected; only StorageException is caught here, so any
			// other exception reaches save's catch.
			DataManager.getInstance().getKeyboardLayoutDataset().updateKeyboardLayout(keyboardLayout.getCurrentKeyboardLayout());
		}
		catch (StorageException e)
		{
			MessageDisplayUtil
			                  .displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
			                                                  facesMessages,
			                                                  "vsp_configure_saving_failed",
			                                                  "System Configuration couldn't be saved.",
			                                                  null,
			                                                  null);
			logger.error("System Configuration failed:"
			        + vspConfig.toString() + ". IOException:"
			        + e.getMessage());
		}
	}
	public KeyboardLayoutBean getKeyboardLayout()
	{
	    return keyboardLayout;
    }

	/**
	 * Lets the page bind the bean whose current layout saveKeyboardLayout writes.
	 */
	public void setKeyboardLayout(KeyboardLayoutBean keyboardLayout)
	{
	    this.keyboardLayout = keyboardLayout;
    }

	public AlarmConfigurationBean getAlarmConfiguration()
	{
	    return alarmConfiguration;
    }

	public void setAlarmConfiguration(AlarmConfigurationBean alarmConfiguration)
	{
	    // Lets the page bind the alarm settings that saveAlarmConfigure passes to the alarm
	    // dataset.
	    this.alarmConfiguration = alarmConfiguration;
    }
}
