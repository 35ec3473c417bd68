/*
 * Runs the web console's startup and shutdown sequence. contextInitialized configures logging and
 * AppRuntime first, then brings the installed template's env properties in line with the current
 * dom0 address and pending IPv6 settings, then runs crash cleanup, certificate, LDAP and EULA
 * checks, starts statistics if rrdtool is present, finds the avpublic NIC, cleans up after a
 * platform-upgrade rollback, and finally starts the backup schedule and AutoInstall. Most steps
 * sit in their own try so a failure is logged and the next step still runs; the logging setup,
 * AppRuntime init, statistics start, rollback cleanup and backup-file load are not wrapped, so an
 * exception there ends startup early. contextDestroyed stops statistics, the lifecycle manager and
 * HA command execution.
 */
package com.jaltatia.vsp.webconsole.system;

import com.jaltatia.vsp.common.backup.BackupSchedulerTask;
import com.jaltatia.vsp.common.backup.QuartzSchedulerWrapper;
import com.jaltatia.vsp.common.workflow.WorkflowCrashCleaner;
import com.jaltatia.vsp.security.license.EulaLicensePageManagerImpl;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.ScheduleBackupBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationDataRetrieverUtilImpl;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.statistics.StatisticsCollectionScheduler;
import com.jaltatia.vsp.webconsole.statistics.VspStatistics;
import com.jaltatia.vsp.webconsole.system.lifecycle.VALifeCycleManager;
import com.jaltatia.vsp.webconsole.template.CheckCdomCertInFuture;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.AutoInstall;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.LdapManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.xml.DOMConfigurator;

public class WebContextListener implements ServletContextListener {
	
   public void contextInitialized(ServletContextEvent servletContextEvent) {
      
	  String appRootPath = servletContextEvent.getServletContext().getRealPath("/");
	  // log4j.xml must be on the classpath: getResource returns null when it is absent, and the
	  // getPath call then throws before any later step runs.
	  URL logConfigUrl  = this.getClass().getClassLoader().getResource("log4j.xml");
	   
	  // configureAndWatch also keeps checking the file, so edits to log4j.xml take effect without
	  // a restart.
	  DOMConfigurator.configureAndWatch(logConfigUrl.getPath());
	  AppRuntime.getInstance().init(appRootPath);
	  
	  /*
      * Keep the dom0 address stored in the template env props in line with the
      * current dom0 address, and add the IPv6 props if they are pending
      */
      try {

         // The whole sync is skipped when no template is installed.
         if (CurrentlyInstalledTemplateBean.isTemplateInstalled()) {

            String dom0Vsp = TemplateBean.getOvfEnvProps().getProperty("dom0.vsp");

            CurrentlyInstalledTemplateBean template = new CurrentlyInstalledTemplateBean();
            Properties ovfEnvProps =  TemplateBean.getOvfEnvProps();

            boolean updateEnvProps = false;

            if (!ServerConfig.getDom0ip().equals(dom0Vsp)) {
               System.out.println("Updating dom0.vsp in template env iso");

               ovfEnvProps.setProperty("dom0.vsp", ServerConfig.getDom0ip());

               // ldapUri and base1_ip are only rewritten when already present, so templates
               // without them do not gain these keys.
               if (TemplateBean.getOvfEnvProps().getProperty("ldapUri") != null) {
                  System.out.println("Updating ldapUri in template env iso");
                  ovfEnvProps.setProperty("ldapUri", "ldap://" + ServerConfig.getDom0ip() + ":389/");
               }
               if (TemplateBean.getOvfEnvProps().getProperty("base1_ip") != null) {
                  System.out.println("Updating base1_ip in template env iso");
                  ovfEnvProps.setProperty("base1_ip", ServerConfig.getDom0ip());
               }
               updateEnvProps = true;
               
            }
            
            // This file marks pending IPv6 properties; it is deleted after they are added so a
            // later startup does not add them again.
            File f = new File("/opt/jaltatia/vsp/template/ovf-env-ipv6.txt");
            if(f.exists()){
            	
                 template.getParsedTemplate().addIPV6Props(ovfEnvProps);
                 
                 updateEnvProps = true;
                 
                 f.delete();
            	
            }

            // One write covers both the dom0 change and the IPv6 additions; when neither applied,
            // nothing is written.
            if(updateEnvProps){
                template.getParsedTemplate().updateProperties(ovfEnvProps);

                System.out.println("Updated template env iso");
            	
            }
            
         }

      } catch(Exception e) {
    	  // Any failure in the sync, including a null dom0 address from the provider, is logged
    	  // and startup carries on.
    	  System.out.println("Error while trying to load template env props for dom0.vsp check -" + e.getMessage());   
      }
      
	   
	   
	  try {
		  // Runs after the sync block whether or not that block wrote anything.
		  TemplateBean.reloadOvfEnvProps();
	  } catch (Exception e) {
		  System.out.println("Error Block attaching perhaps no template is installed -" + e.getMessage());   
	  }


      try {
         // From here each check has its own try, so a failure in one does not skip the ones after
         // it.
         WorkflowCrashCleaner.cleanupAfterCrashIfNecessary();
      } catch (Exception e) {
        
         System.err.println("- ERROR Deleting Failed Install artifacts -"+ e.getMessage());
         
      }

      try{
    	  
    	  CheckCdomCertInFuture.checkCertInFuture();
    	  
      }catch(Exception e){
    	  
    	  System.err.println("- ERROR while checking cdom cert date -"+ e.getMessage());
    	  
      }
      
	  try{
		  
	      LdapManager.loadLDAPGroupIdsOnStartup();
	      
	  }catch(Exception e){
      
		  System.err.println("- Error while loading the LDAP Groups ID on startup "+ e.getMessage());
	  }
	  
	  
	  try{
		  
		  // Only a true result is logged; false passes silently, and an exception logs the failure
		  // without its message.
		  if (LdapManager.assignSusersAndUsersAlsoAsSecondaryGroupsToAdminAndCust()) {

				System.out.println("Assigning Susers and users to admin and cust user as secondary group successful");

		   }
		  
  	  } catch(Exception e){
  	  
		  System.err.println("Assigning Susers and users to admin and cust user as secondary group failed" );
  	  
  	  }
	  
	  try {

		// The static eulaFileExist flag mirrors whether the accepted-EULA file exists, and is
		// forced to false if the check itself throws.
		File licenseFile  = new File(EulaLicensePageManagerImpl.EULA_ACCEPTED_FILENAME_WITH_FULL_PATH);

		if (licenseFile.exists()){

				EulaLicensePageManagerImpl.eulaFileExist = true;
				

		}else {

				EulaLicensePageManagerImpl.eulaFileExist = false;
				

		   }
		   
	   }catch(Exception e) {

		   EulaLicensePageManagerImpl.eulaFileExist = false;
			
		   System.err.println(" - Error in checking license exist -  " + e.getMessage());

	   }
	  
      // Statistics collection starts only when the rrdtool binary exists at this exact path.
      if (new File("/usr/bin/rrdtool").exists()) {
         System.out.println("/usr/bin/rrdtool"
               + " exists, will start collecting performance statistics");
         startStatisticsCollection();
      } else {
         System.out.println("/usr/bin/rrdtool"
               + " does not exists, will not start collecting performance statistics");
      }
      try {
         // getting nic port for avpublic network
        NetworkConfigurationDataRetrieverUtilImpl networkUtil = new NetworkConfigurationDataRetrieverUtilImpl();
        // The physical device behind the avpublic bridge is stored in a static TemplateConfig
        // field for later use; any failure falls back to "eth0".
        TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0 = networkUtil.getPhyNetwkDevAssociatedWithBridge("avpublic");
        System.out.println("Getting nic port for avpublic--"+TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0);
      } catch (Exception ex) {
         System.err.println("Unable to figure out the physical interface used by avpublic on the Dom0 - "+ex.getMessage());
         TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0 = "eth0";       
      }
      
      
      /*
       * Platform Upgrade cleanups 
       */
      // Check for existence of PUROLLBACK file
      File rollback = new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH);
      System.out.println("Checking for PUROLLBACK: ");
      String message = "";
      // The rollback marker file decides whether post-rollback cleanup runs at all.
      if (rollback.exists()) {
    	  System.out.println("PUROLLBACK: Cleaning up after Platform Upgrade Rollback"); 
    	  
    	  // Remove a la carte directory
    	  File alc = new File("/vspdata/alc/");
    	  if (alc.exists()) {
    		  System.out.println("PUROLLBACK: Removing a la carte directory");    		  
    		  // The a la carte directory is removed with rm -rf through the DomU executor; exit 0
    		  // logs success only when output is non-null, otherwise the message uses stderr, or
    		  // the exit code when stderr is null.
    		  DomUCommandExecutor c_executor = DomUCommandExecutorFactory.createDomUCommandExecutor();
    		  String cmd = "rm -rf " + alc.getPath();
              CommandExecutorOutput output = c_executor.runCommand(cmd);
              if (output.getExitValue() == 0) {
                 String text = output.getOutput();
                 if (text != null) {
                    System.out.println("PUROLLBACK: a la carte directory was removed"); 
                 }
              } else {
                 String errorText = output.getError();
                 if (errorText != null) {
                    message = cmd + " failed:\n" + errorText;
                 } else {
                    message = cmd + " failed with exit code " + output.getExitValue();
                 }
                 System.out.println("PUROLLBACK: "+message); 
              } 
    	  } else {
    		  System.out.println("PUROLLBACK: /vspdata/alc/does not exist"); 
    	  }

    	  // Tell Dom0 to clean up by executing a script over ssh
          Dom0CommandExecutor d0_executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
       	  d0_executor.lvDelete("");	  
          // The Dom0 cleanup script is run over ssh and its result handled the same way as the rm
          // command: output logged on exit 0, stderr or exit code logged otherwise.
          String cmd = TemplateConfig.dom0ScriptPath + "rbcleanup.sh ";
          System.out.println("PUROLLBACK: Executing: "+cmd); 
          CommandExecutorOutput output = d0_executor.runSshCommand(cmd);
          if (output.getExitValue() == 0) {
             String text = output.getOutput();
             if (text != null) {
                System.out.println("PUROLLBACK: "+cmd + " output:\n" + text);
             }
          } else {
             String errorText = output.getError();
             if (errorText != null) {
                message = cmd + " failed:\n" + errorText;
             } else {
                message = cmd + " failed with exit code " + output.getExitValue();
             }
             System.out.println("PUROLLBACK: "+message);
          }
      } else {
    	  System.out.println("PUROLLBACK: "+PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH+" does not exist"); 
      }

      // The backup schedule and AutoInstall are started last, after all the checks and cleanups
      // above.
      startSheduleBackup();
      
      AutoInstall autoInstall = new AutoInstall();
      autoInstall.start();
      
   }

   /**
    * Create the schedule for statistics collection from the VM names of the installed template.
    */
   private void startStatisticsCollection() {
      CurrentlyInstalledTemplateBean citb = new CurrentlyInstalledTemplateBean();
      List<String> vmNames = new ArrayList<String>();
      // If parsing fails or no template is parsed, the name list stays empty and the scheduler is
      // still created and started with it.
      try {
         TemplateBean tb = citb.getParsedTemplate();
         if (tb != null) {
            for (VMBean v : tb.getVmBeans()) {
               vmNames.add(v.getName());
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      StatisticsCollectionScheduler statCollSched = VspStatistics
            .createStatisticsCollectionScheduler(vmNames);

      statCollSched.start();
   }
   
   /**
    * Public and static so it can be called outside startup. loadFromFile is not guarded, but a
    * failure creating the job is only logged. The job is registered under a fixed name and group
    * only when the saved schedule is active, using the schedule's date expression.
    */
   public static void startSheduleBackup() {

      ScheduleBackupBean schedule =  new ScheduleBackupBean(false);
      
	  schedule.loadFromFile();
	  
	  if(schedule.isScheduleActive()) {
		  
      	String dateExpression = schedule.getScheduleTime().getDateExpression();
		
    	try{

    		QuartzSchedulerWrapper.getInstance().createScheduleJob(QuartzSchedulerWrapper.BackupSch_JOB_NAME,QuartzSchedulerWrapper.BackupSch_JOB_GROUP,BackupSchedulerTask.class,dateExpression);
    		
    	}catch(Exception e){
    		 System.err.println("- ERROR Impossible to start the backup schedule -"+ e.getMessage());
        }
      
	  }
   }

   /**
    * Shuts down in order: statistics collection, the lifecycle manager, then HA command execution.
    * None of these calls is guarded, so an exception in one skips the rest.
    */
   public void contextDestroyed(ServletContextEvent servletContextEvent) {
     VspStatistics.getStatisticsCollectionScheduler().stopCollecting();
     VALifeCycleManager.getInstance().stop();
     HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
     haExecutor.suppressExecution();
   }
}
