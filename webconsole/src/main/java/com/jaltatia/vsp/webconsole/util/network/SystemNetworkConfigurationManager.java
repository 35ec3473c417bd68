package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProviderFactory;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Wrapper for dom0 and cdom network configuration setup manipulation.
 * 
 */
public class SystemNetworkConfigurationManager {
	private static Logger logger = LoggerHelper.getLogger(SystemNetworkConfigurationManager.class);
	public static final String NETWORKCONFIG_FILENAME = "/tmp/vspnetwork.properties";
	public static final String RETRIEVE_COMMAND = "/opt/jaltatia/vsp/bin/network/network-retrieve.sh";
	public static final String APPLY_COMMAND = "/opt/jaltatia/vsp/bin/network/network-apply.sh";
	private String networkConfigureFileName = NETWORKCONFIG_FILENAME;
	/**
	 * save and load run the commands held in these fields, so the setters replace the scripts they
	 * call.
	 */
	private String retrieveCommand = RETRIEVE_COMMAND;
	private String applyCommand = APPLY_COMMAND;

	/**
	 * Writes the Dom0 and CDOM network configuration to a temp file and calls out to
	 * the Apply shell script to save it.
	 * @param network The NetworkConfigurationBean to be saved
	 */	
	public void save(NetworkConfigurationBean network, NetworkConfigurationBean oldNetwork) {
	    
        // The finally block makes networkChangeNotify run even when writing the file or running
        // the apply script throws.
        try {
        	//store the bean (input) into a property file(/tmp/vspnetwork.properties), which is a temp file, 
            //and later this file will be used as the input parameter to invoke 
            //apply.sh to save the network configuration
            createDataFile(NETWORKCONFIG_FILENAME, network);
            
            //call apply.sh to save network configuration
            if(logger.isInfoEnabled()){
                logger.info("Going to call " + getApplyCommand());
            }
            CommandExecutor cmdExecutor = new CommandExecutor();
            CommandExecutorOutput output = cmdExecutor.execute(getApplyCommand());
			// A nonzero exit is only logged; save does not report it to its caller.
			if(output.getExitValue() !=0){
			    logger.error("Failed to call "+ getApplyCommand() +" to retrieve network configuration for dom0 and cdom. errorCode: " + output.getExitValue());
			}
			else {
			    logger.info("Succ to call "+ getApplyCommand() +" to retrieve network configuration for dom0 and cdom. errorCode: " + output.getExitValue());
			}
            
        } finally {
            // Recache the ip address found within /etc/hosts, which might have been changed by the hostname
            // change. Note that it is still the user's responsibility to save the web server's key store file,
            // put the new hostname into it, and reboot to cause the Web Server to listen on new IP adress using
            // new hostname.
            IPAddressProviderFactory.getIpAddressProviderInstance().networkChangeNotify();
        }
	}

	/**
	 * Calls out to the Retrieve shell script to
	 * retrieve SP network configuration for dom0 and cdom, and supply result as a bean.
	 * @param network The NetworkConfigurationBean to be populated
	 */
	public void load(NetworkConfigurationBean network) {
        CommandExecutor cmdExecutor = new CommandExecutor();
        if(logger.isInfoEnabled()){
            logger.info("Going to call " + getRetrieveCommand());
        }
        CommandExecutorOutput output = cmdExecutor.execute(getRetrieveCommand(), null, "/opt/jaltatia/vsp/bin/network", true);
		// On a nonzero exit the bean is left untouched. The file is read only after the script
		// exits with 0.
		if(output.getExitValue() !=0){
		    logger.error("Failed to call "+ getRetrieveCommand() +" to retrieve network configuration for dom0 and cdom. errorCode: " + output.getExitValue());
		    return;
		}
		else {
			if(logger.isInfoEnabled()){
			    logger.info("Succ to call "+ getRetrieveCommand() +" to retrieve network configuration for dom0 and cdom. errorCode: " + output.getExitValue());
			}
            // Reads the fixed NETWORKCONFIG_FILENAME, not networkConfigureFileName.
            output = cmdExecutor.execute("cat " + NETWORKCONFIG_FILENAME);
            if(output.getExitValue() !=0){
                logger.error("Failed to display " + NETWORKCONFIG_FILENAME + ". errorCode: " + output.getExitValue());
            }
    		else {
    			if(logger.isInfoEnabled()){
    			    logger.info("Succ to get the content of " + NETWORKCONFIG_FILENAME + " is: " + output.getOutput());
    			}
    			
    			SystemNetworkConfigurationParser parser = new SystemNetworkConfigurationParser();
    			// Only the dom0 and cdom parts of the bean are filled, from keys prefixed "dom0_"
    			// and "cdom_".
    			parser.parse(network, output.getOutput());
    		}
		}
	}
	
	
    /**
     * Writes the given network configuration as properties into the specified file.
     * 
     * @param fileName The file to write
     * @param network The network configuration to store
     */
    public void createDataFile(String fileName, NetworkConfigurationBean network) {
        // Each call overwrites fileName. Keys carry the bean keys as prefixes: HOSTNAME of a bean
        // keyed "dom0" becomes "dom0_HOSTNAME".
        Properties properties = new Properties();
 
        SystemNetworkConfigurationParser.updateProperties(properties, network);
        SystemNetworkConfigurationParser parser = new SystemNetworkConfigurationParser();
        String parameter = parser.toString(properties);
                 
        File file = new File(fileName);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(parameter.getBytes(), 0, parameter.getBytes().length);
        } catch (Exception e) {
            logger.error("Error during processing file " + file.getName(), e);
            throw new IllegalStateException("Error during processing file " + file.getName(), e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                logger.error("Failed to close file" + file.getName(), e);
            }
        }
    }
    
    public String getRetrieveCommand() {
        return retrieveCommand;
    }
    
    public void setRetrieveCommand(String retrieveCommand) {
        this.retrieveCommand = retrieveCommand;
    }
    
    public String getApplyCommand() {
        return applyCommand;
    }
    
    public void setApplyCommand(String applyCommand) {
        this.applyCommand = applyCommand;
    }

    public String getNetworkConfigureFileName() {
        return networkConfigureFileName;
    }
    
    public void setNetworkConfigureFileName(String networkConfigureFileName) {
        this.networkConfigureFileName = networkConfigureFileName;
    }
}
