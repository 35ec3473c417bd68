package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Workflow;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Setter {

  public static Logger logger = LoggerHelper.getLogger(Setter.class); 
  
  private final String dom0NetworkRestartCmd = "/opt/jaltatia/bin/restart-network.sh";
  
  private Dom0CommandExecutor dom0CommandExecutor;
  private DomUCommandExecutor cdomCommandExecutor;

  public Setter() {
    // initialize command executors via their factories
    dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
    cdomCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
  }

  public Dom0CommandExecutor getDom0CommandExecutor() {
    return dom0CommandExecutor;
  }

  public void setDom0CommandExecutor(Dom0CommandExecutor commandExecutor) {
    this.dom0CommandExecutor = commandExecutor;
  }

  public DomUCommandExecutor getCDomCommandExecutor() {
    return cdomCommandExecutor;
  }

  public void setCDomCommandExecutor(DomUCommandExecutor localCommandExecutor) {
    this.cdomCommandExecutor = localCommandExecutor;
  }

  public CommandExecutorOutput executeCommand(String command) {
    final Domain dom0 = Domain.DOM0;

    return executeCommand(command, dom0);
  }

  /**
   * Executes command on the given domain
   * 
   * @param command
   *            - command to be executed
   * @param domain
   *            - the command will be executed on this domain
   * @return - the output of executed command
   */
  public CommandExecutorOutput executeCommand(String command, Domain domain) {

    CommandExecutorOutput output;

    if(domain == Domain.CDOM) {
      output = cdomCommandExecutor.runCommand(command);
    }
    else {
      output = dom0CommandExecutor.runSshCommand(command);
    }

    log(command, output, domain);

    return output;
  }

  /**
   * Copies file within cdom (via cp) or to dom0 (via scp)
   * 
   * @param sourceFile
   *            - path to the source file
   * @param destinationFile
   *            - path to the destination file
   * @param domain
   *            - the domain the file is copied to
   * @return - the result of command
   */
  public CommandExecutorOutput copyFile(String sourceFile,
    String destinationFile, Domain domain) {
    String command;
    CommandExecutorOutput output;
    if(domain == Domain.CDOM) {
      command = "sudo cp -f " + sourceFile + " " + destinationFile;
      output = executeCommand(command, domain);
    }
    else {
      output =
        getDom0CommandExecutor().runScpToDom0(sourceFile, destinationFile);
      command =
        "scp " + sourceFile + " root@"
          + getDom0CommandExecutor().getDom0IpAddress() + ":" + destinationFile;
    }

    log(command, output, domain);
    return output;
  }

  public CommandExecutorOutput removeFiles(String files, Domain domain) {
    String sudo = (domain == Domain.CDOM ? "sudo " : "");

    String cmd = sudo + " rm -rf " + files;
    return executeCommand(cmd, domain);
  }

  protected CommandExecutorOutput serviceNetworkRestartCommand(Domain domain) {
    String cmd;

    // Restart network on cdom0
    if(domain == Domain.CDOM) {
      cmd = "sudo service network restart";
    }
    // Restart dom0 network
    else {
      cmd = dom0NetworkRestartCmd;
    }

    return executeCommand(cmd, domain);
  }

  /**
   * Logs the output from command execution
   * 
   * @param command
   *            - executed command
   * @param output
   *            - the output from execution
   * @param domain
   *            - the domain the command was executed in
   */
  public void log(String command, CommandExecutorOutput output, Domain domain) {
    if(logger.isInfoEnabled()) {
      logger.info("Command [" + command + "], on " + domain.toString()
        + " Exit Value " + output.getExitValue() + ", Output: \n"
        + output.getOutput());

      // Error code handling
      if(output.getExitValue() != 0) {
        if(output.getError().length() > 0) {
          logger.info("Command returned error code, error: "
            + output.getError());
        }
      }
    }
  }

  /**
   * Updates the environment properties of the installed template, unless a
   * template install workflow is running
   * @return false if updating failed, otherwise true
   */
  public boolean notifyVMs() {

    boolean success = true;

    TemplateInstallWorkflowLocator locator = new TemplateInstallWorkflowLocator();
    boolean workflowInProgress = locator.getWorkflow().getState() == Workflow.State.RUNNING;
    if(!workflowInProgress) {
      if(TemplateBean.getOvfEnvProps() != null
        && TemplateBean.getOvfEnvProps().size() > 0) {

        if(logger.isInfoEnabled()) {
          logger.info("Going to update enviroment properties for VMs.");
        }

        CurrentlyInstalledTemplateBean template =
          new CurrentlyInstalledTemplateBean();
        Properties props = TemplateBean.getOvfEnvProps();

        try {
          if(setProperties(props)) {
            template.getParsedTemplate().updateProperties(props);
          }
        } catch(Exception e) {
          success = false;
          logger.error("Failed to update environment properties.", e);
        }
      }
      else {

        if(logger.isInfoEnabled()) {
          logger.info("No template installed, enviroment properties are not updated.");
        }
      }

    }

    return success;
  }

  public boolean setProperties(Properties props) {
    // Always fail by default
    return false;
  }

  /**
   * Synchronises services within the HA cluster if configured
   */

  public boolean notifyHA() {

    boolean result = true;

    HaCommandExecutor executor =
      HaCommandExecutorFactory.getCommandExecutor();

    try {
    if(executor.isConfigured()) {

      if(logger.isInfoEnabled()) {
        logger.info("Going to propagate settings within the HA cluster");
      }

      executor.synchroniseServices();

      if(logger.isInfoEnabled()) {
        logger.info("Settings were successfully propagated within the HA cluster");
      }
    }
    else {
      if(logger.isInfoEnabled()) {
        logger.info("HA is not running, settings are not propagating");
      }
    }
    } catch(ClusteringException e) {
      logger.error("An error occured while trying to synchronise settings", e);
      result = false;
    }

    return result;
  }
  
  
  
  /**
   * Execute the command on the second member of the HA
   * @param command the command to be executed
   * @return true if OK, false if not
   */
  public boolean executeCommandOnSecondary(String command)
  {
    logger.info("executeCommandOnSecondary()-> command = " + command);
    boolean result = true;
    HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
    Dom0CommandExecutor dom0CommandExecutor = getDom0CommandExecutor();
    try 
    {
      if(haExecutor.isConfigured()) 
      {
        HaDataProvider provider = HaDataProviderFactory.getDataProvider();
        String secondaryNodeIpAddr = provider.getHaInfoBean().getRemoteNetworkAddress();
        // get the second HA node ip address
        if (secondaryNodeIpAddr != null)
        {
          String cmd = "ssh root@" + secondaryNodeIpAddr + " " + command;
          logger.info("executeCommandOnSecondary()-> cmd = " + cmd);
          CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);
          if ( output.getExitValue() != 0 )
          {
            logger.error("executeCommandOnSecondary()-> Error on executing dom0 command: "
                  + cmd + ": " + output.getError());
            result = false;
          }
        }
        else
        {
          logger.info("executeCommandOnSecondary()-> secondary node ip is not set");
        }
      }
      else 
      {
        logger.info("executeCommandOnSecondary()-> HA is not configured");
      }
    } catch(ClusteringException ce) 
    {
      result = false;
      logger.error("An error occurred while trying to execute command on secondary node: " 
          + ce.getMessage());
    }
    return result;
  }
  
  /**
   * notify VMs and HA 
   * @return false if something went wrong otherwise true
   */
  public boolean notifyListeners() 
  {
    boolean success = true;
    // notify VMs
    if(!notifyVMs()) 
    {
      success=false;
    }
    // notify HA
    if(!notifyHA()) 
    {
      success=false;
    }
    return success;
  }
  
  /**
   * generate string array from string which will be in different lines
   * @param jointLines - string to be parsed
   * @return - parsed string
   */
  public List<String> readLines(String jointLines) {
    String[] lines = jointLines.split("\n");
    List<String> readLines = new ArrayList<String>();
    for(int i = 0; i < lines.length; i++){
    readLines.add(lines[i].trim());
    }
    return readLines;
  }
  
  /**
   * Write text to file
   * 
   * @param file
   *            - file to which the text is written
   * @param text
   *            - text to be written
   * @return - true on success, false otherwise
   */
  protected boolean writeToFile(File file, String text) {
    try {
      BufferedWriter writer = new BufferedWriter(new FileWriter(file));
      writer.write(text);
      writer.close();
      logger.info("Text [" + text + "] written to file "
        + file.getAbsolutePath());

      return true;
    } catch(Exception e) {
      logger.error("Error writting text [" + text + "] to file "
        + file.getAbsolutePath(), e);

      return false;
    }
  }
  
  /**
   * Creates file and writes text to it
   * 
   * @param filepath
   *            - full path to file
   * @param text
   *            - text that will be written to created file
   */
  public boolean recordToRequestFile(String filepath, String text) {
    File file;

    try {
      file = new File(filepath);
    } catch(Exception e) {
      logger.error("Error creating file " + filepath, e);
      
      file = null;
    }

    // Write text in created file
    if(file != null) {
      return writeToFile(file, text);
    }
    else {
      return false;
    }
  }

}
