/*
 * Configures networking on a Xen Domain-0 host and on a DomU (called "udom" or cdom here) by
 * building shell command lines and running them. Domain-0 commands go over SSH through
 * Dom0CommandExecutor, and DomU commands run through DomUCommandExecutor; a new executor is made
 * on each call. Each method joins fixed script paths and flag fields with caller values, runs the
 * result, and reads the exit value, output and error text of CommandExecutorOutput. Many methods
 * hand that result to processOutput, which logs it and throws RuntimeException on failure unless
 * the error reports SIGTERM. getBridges feeds getBridgeDetails, setBridge and
 * removeAllTemplateBridges, and the NIC speed helpers all go through getNicProperties and
 * parseEthtoolOutput.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.EthernetSettingsBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.NicBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class XenNetworkUtilities implements NetworkUtilities {
	/**
	 * Marked transient so Java serialization skips the logger.
	 */
	private transient Logger logger = LoggerHelper.getLogger(XenNetworkUtilities.class);
    private final String scriptDir = "/opt/jaltatia/vsp/template/scripts/";
    private final String cdomScriptDir = "/opt/jaltatia/vsp/bin/network/";
	private final String addCmd = scriptDir + "addTemplateBridge";
	private final String rmvCmd = scriptDir + "removeTemplateBridge";
    private final String rmvAllCmd = scriptDir + "removeBridges";
    private final String updateCmd = scriptDir + "updateBridge.py";
    private final String nicCmd = scriptDir + "updateNic";
    /**
     * The DomU variant of the NIC script is run through sudo, while the Domain-0 variant (nicCmd)
     * runs as given over SSH.
     */
    private final String cdomNicCmd = "sudo " + cdomScriptDir + "updateNic";
    private final String udomNetworkRestartCmd = "sudo /sbin/service network restart";
    public static final String dom0NetworkRestartCmd = "/opt/jaltatia/bin/restart-network.sh";
    /**
     * nohup plus the trailing & detaches the restart script and throws its output away, so the SSH
     * call can return without waiting for the restart to finish.
     */
    private final String dom0NohupNetworkRestartCmd = "nohup " + dom0NetworkRestartCmd + " &>/dev/null &";
    private final String tomcatRestartCmd = "sudo nohup /sbin/service tomcat restart";
    private final String netScriptsDir = "/etc/sysconfig/network-scripts/";
    private final String netScriptPrefix = "ifcfg-";
    /**
     * Fixed limit returned by getMaxVifs; nothing else in the class reads it.
     */
    private final int maxVifs = 8;
    private final String cdomNetworkUtils = "sudo " + cdomScriptDir + "network_utils_cdom";
    private final String dom0NetworkUtils = scriptDir + "network_utils_dom0";
    /**
     * Reads /proc/net/dev, keeps only tokens of the form " ethN", strips spaces and line breaks
     * from each, and sorts them, so the output is one interface name per line.
     */
    private final String LIST_OF_ALL_INTERFACES_ON_DOM0 = "cat /proc/net/dev | grep -o -E \" (eth[0-9]*)\" | sed -e \"s/[ \\r\\n]*//g\" | sort";
    /**
     * Ends in a space so an interface name can be appended directly, as
     * getDom0PhysicalInterfaceIpv4Address does.
     */
    private final String IF_INFO_COMMAND = scriptDir + "brtest.sh -i ";
    private final String removeDnsFlag = " -rd ";
    private final String dnsFlag = " -d ";
    private final String gatewayFlag = " -g ";
    private final String ipv6GatewayFlag = " -g6 ";
    private final String searchStringFlag = " -s ";
    private final String etcHostsFlag = " -h ";
    private final String SYSLOG_CONF_FLAG = " -l ";
    private final String HOSTNAME = "/bin/hostname";
    private final String sshKeyFlag = " -k ";
    private final String hostnameFlag = " -o ";
    private final String dom0EntryFlag = " -o2 ";
    /**
     * grep over many files puts the file name and a colon before each match, which
     * getBridgeToPhysicalInterfaceMap relies on to recover the interface name.
     */
    private final String PHYS_IF_TO_BRIDGE_CMD = "grep \"^BRIDGE=\" " + netScriptsDir + "ifcfg-*"; 
    
  
    /**
     * Runs the add-bridge script with the bridge name and device as two arguments. It returns true
     * only on exit code 0; on any other exit it logs stderr, or the exit code when there is no
     * stderr, and returns false rather than throwing.
     */
    @Override
    public boolean addBridge(String bridgeName, String device) {
		boolean response = false;

		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		String cmd = addCmd + " " + bridgeName + " " + device;
		CommandExecutorOutput output = executor.runSshCommand(cmd);
		
		if (output.getExitValue() == 0) {
			String text = output.getOutput();
			if (text != null) {
				logger.info(cmd + " output:\n" + text);
			}
			
            if (logger.isInfoEnabled()) {
                logger.info("created bridge " + bridgeName + " connected to " + device);
            }
            response = true;
		} else {
			String message = null;
			String errorText = output.getError();
			if (errorText != null) {
				message = cmd + " failed:\n" + errorText;
			} else {
				message = cmd + " failed with exit code " + output.getExitValue();
			}			
			logger.error(message);
			response = false;
		}
		
		return response;
	}

    /**
     * Parses "brctl show" output. The header row is skipped, and for every other row the text
     * before the first tab is taken as a bridge name. A null output or a non-zero exit throws
     * TaskException, while a parse exception is only logged and the names found so far are
     * returned.
     */
    @Override
	public List<String> getBridges() throws TaskException {
	    ArrayList<String> bridges = new ArrayList<String>();
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		String cmd = "/usr/sbin/brctl show";

        if (logger.isInfoEnabled()) {
            logger.info("run command " + cmd);
        }

		CommandExecutorOutput output = executor.runSshCommand(cmd);
		
		if (output.getExitValue() == 0) {
			String response = output.getOutput();
			if (response == null) {
				String message = cmd + " provided no bridge information";
				logger.error(message);
				throw new TaskException(message);
			} else {
                try {
                    String[] rows = response.split("\n");
                    for (String row : rows) {
                        if (row.startsWith("bridge name")) {
                            // ignore header line
                        } else {
                            // Continuation rows that list further interfaces of the same bridge
                            // begin with tabs, so indexOf returns 0 and they are skipped; e.g.
                            // "br1\t8000.0a\tno\teth0" yields "br1", but "\t\t\t\teth1" yields
                            // nothing.
                            int index = row.indexOf("\t");
                            if (index > 0) {
                                String name = row.substring(0, index);
                                if (logger.isInfoEnabled()) {
                                    logger.info("found existing bridge " + name);
                                }
                                bridges.add(name);
                            }
                        }
                    }

                }  catch (Exception e) {
                    logger.error("trying to parse data from " + cmd + ": ", e);
                }
			}
		} else {
			String errstr = output.getError();
			String logstr = null;
			
			if (errstr != null) {
				logstr = cmd + " returned " + errstr;
			} else {
				logstr = cmd + " failed with exit code " + output.getExitValue();				
			}
			
			logger.error(logstr);
			throw new TaskException(logstr);
		}
		return bridges;
	}

    /**
     * TaskException from getBridges is rethrown as RuntimeException carrying only its message. For
     * each bridge, the ifcfg file is read over SSH and loaded as KEY=VALUE properties, and IPADDR,
     * GATEWAY and NETMASK are copied into a BridgeBean; keys missing from the file stay null. A
     * failure on any one bridge ends the whole call, so no partial list is returned.
     */
    @Override
    public List<BridgeBean> getBridgeDetails() throws RuntimeException {
        List<String> bridges = null;
        try {
           bridges = getBridges();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        
        List<BridgeBean> bblist = new ArrayList<BridgeBean>();
        
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
        try {
            for (String bridge : bridges) {
                BridgeBean bb = new BridgeBean();
                bb.setName(bridge);
                
                String cmd = "cat " + netScriptsDir + netScriptPrefix + bridge;
                
                if (logger.isInfoEnabled()) {
                    logger.info("run command " + cmd);
                }
                CommandExecutorOutput output = executor.runSshCommand(cmd);
                
                if (output.getExitValue() == 0) {
                    String text = output.getOutput();
                    // Properties.load(InputStream) decodes the bytes as ISO 8859-1. A null output
                    // throws here and reaches the Throwable handler below.
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(text.getBytes());
                    Properties props = new Properties();
                    props.load(inputStream);
                    
                    bb.setIp(props.getProperty("IPADDR"));
                    bb.setGateway(props.getProperty("GATEWAY"));
                    bb.setNetmask(props.getProperty("NETMASK"));
                    
                    bblist.add(bb);
                } else {
                    // error
                    String errstr = output.getError();
                    String logstr = null;
                    
                    if (errstr != null) {
                        logstr = cmd + " returned " + errstr;
                    }
                    else {
                        logstr = cmd + " failed with exit code " + output.getExitValue();				
                    }
                    // This TaskException is caught by the Throwable handler of the same method,
                    // logged, and turned into a RuntimeException.
                    throw new TaskException(logstr);
                }
            }
        } catch (Throwable t) {
            logger.error("caught exception trying to read bridge config: ", t);
            throw new RuntimeException(t.getMessage());
        }
        
        return bblist;
    }

    private void addCommandLineOption(StringBuffer sb, String optionName, String value) {
        if (value != null && value.length() > 0) {
            sb.append(" " + optionName + " " + value);
        } else {
            sb.append(" " + optionName + " NONE");
        }
    }
    
    /**
     * The bean must carry a name and that name must be listed by getBridges; otherwise a
     * RuntimeException is thrown and nothing runs.
     */
    @Override
    public void setBridge(BridgeBean bb) throws RuntimeException {
        if (bb.getName() == null) {
            String error = "request to update bridge is missing required data: " + bb.toString();
            throw new RuntimeException(error);            
        }
        
        List<String> bridges = null;
        try {
           bridges = getBridges();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    
        if (bridges.contains(bb.getName())) {
            Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();

            StringBuffer options = new StringBuffer();
            addCommandLineOption(options,"-i",bb.getIp());
            addCommandLineOption(options,"-n",bb.getNetmask());
            
            // The gateway option is left out for the bridge named avpublic, so the script gets no
            // -g at all for it, not even NONE.
            if (!"avpublic".equals(bb.getName())) {
                addCommandLineOption(options,"-g",bb.getGateway());
            }
            
            addCommandLineOption(options, "-I", bb.getIpv6());
            addCommandLineOption(options, "-P", bb.getIpv6Init());

            
            if (options.length() == 0) {
                options.append(" -Z");
            }
            
            // -d is appended on every call, after all value options and before the bridge name.
            options.append(" -d");
            
            String cmd = updateCmd + " " + options.toString() + " " + bb.getName();
            cmd = cmd.trim(); // because we start with the space " -i ..."
            
            if (logger.isInfoEnabled()) {
                logger.info("run command " + cmd);
            }
            CommandExecutorOutput output = executor.runSshCommand(cmd);
		
            if (output.getExitValue() == 0) {
                // success
                logger.info("updated bridge " + bb.getName() + " successful, output:\n" + output.getOutput());
            } else {
                // On failure the command, exit status, stdout and stderr are each logged before
                // the exception is thrown.
                logger.error("cmd=" + cmd);
                logger.error("status=" + output.getExitValue());
                logger.error("output=" + output.getOutput());
                logger.error("error=" + output.getError());
                String errstr = output.getError();
                String logstr = null;
                
                if (errstr != null) {
                    logstr = cmd + " returned " + errstr;
                }
                else {
                    logstr = cmd + " failed with exit code " + output.getExitValue();				
                }
                
                throw new RuntimeException(logstr);                    
            }
        } else {
            String error = "cannot update bridge " + bb.getName() + " because it does not exist";   
            throw new RuntimeException(error);            
        }
    }    

    /**
     * Lists the entries under /sys/class/net/<bridge>/brif, one per line, which are the interfaces
     * attached to the bridge. The method returns null both when the command fails and when it
     * prints nothing, so callers must check for null.
     */
    @Override
    public String[] getBrifs(String bridgeName) {
		String[] response = null;
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		String cmd = "/bin/ls -1 /sys/class/net/" + bridgeName + "/brif";
		logger.info("getBrifs: running " + cmd);
		CommandExecutorOutput output = executor.runSshCommand(cmd);
		
		if (output.getExitValue() == 0) {
			logger.info("getBrifs: success");
			String text = output.getOutput();
			if (text != null) {
			    try {
                    response = text.split("\n");
                } catch (Exception e) {
                    logger.info("error parsing output from " + cmd + ":\n" + text);
                }
			} else {
			    if (logger.isInfoEnabled()) {
			        logger.info("no interfaces are associated with the bridge named " + bridgeName);
			    }
			}
		} else {
			String errstr = output.getError();
			String logstr = null;
			
			if (errstr != null) {
				logstr = cmd + " returned " + errstr;
			} else {
				logstr = cmd + " failed with exit code " + output.getExitValue();				
			}
			
			logger.error(logstr);
		}
		
		return response;
	}	
    
    @Override
    public List<String> getNetworkDevices() {
        return null;
    }

    /**
     * Builds a positional argument list "interface ip netmask [gateway] [ipv6 ipv6init]" and runs
     * the NIC script on the side named by where. The value "udom" uses the DomU executor with the
     * sudo script, "Domain-0" uses SSH with the Domain-0 script, and any other value throws before
     * a command is built. A non-zero exit throws RuntimeException with stderr or the exit code.
     */
    @Override
    public void setNic(NicBean nic, String where) throws RuntimeException {
        boolean isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();
        
        logger.info("############# Print nic values ################");
        logger.info("where: " + where);
        logger.info("getNicName(): " + nic.getPhysicalInterface());
        logger.info("nic.getIpaddress(): " + nic.getIpaddress());
        logger.info("nic.getNicMask(): " + nic.getNetmask());
        logger.info("isIPv6Enabled: " + isIPv6Enabled);
        logger.info("getStaticIpv6(): " + nic.getStaticIpv6());
        logger.info("getIpv6Init(): " + nic.getIpv6Init());
        logger.info("###############################################");

        // Interface, netmask and IP address are all required; a missing one throws before any
        // command runs.
        if (nic.getPhysicalInterface() == null
                || nic.getNetmask() == null 
                || nic.getIpaddress() == null) 
        {
            String error = "cannot set configuration for " + nic.getPhysicalInterface() + " because required data is missing from the bean";
            throw new RuntimeException(error);  
        } else {

            String cmd = null;           
            cmd = nic.getPhysicalInterface() + " " + nic.getIpaddress() + " " + nic.getNetmask();
           
            // The gateway is appended only when present; when it is absent nothing takes its
            // place, so the IPv6 values directly follow the netmask.
            if ( nic.getGateway() != null && nic.getGateway() != "" ) {
                cmd = cmd + " " + nic.getGateway();
            }
            
            // get the staticIpv6 if IPv6 enabled
            if ( isIPv6Enabled ) {            	
            	if ( nic.getStaticIpv6() != null && !"".equals(nic.getStaticIpv6().trim()) ) {
            		cmd = cmd + " " + nic.getStaticIpv6();
            	} else {
            		cmd = cmd + " " + "empty/address";
            	}
            }
            
            // get the ipv6init if IPv6 enabled
            if ( isIPv6Enabled ) {
            	if ( nic.getIpv6Init() != null && !"".equals(nic.getIpv6Init().trim())) {
                    cmd = cmd + " " + nic.getIpv6Init();
                } else {
                	cmd = cmd + " " + "empty/address";
                }
            	
            }
                
            cmd = cmd.trim();
            
            CommandExecutorOutput output = null;
            
            // The script prefix is added only after choosing the target, because each side uses a
            // different script path.
            if ("udom".equals(where)) {
                DomUCommandExecutor executor = DomUCommandExecutorFactory.createDomUCommandExecutor();
                cmd = cdomNicCmd + " " + cmd;
                if (logger.isInfoEnabled()) {
                    logger.info("run command " + cmd);
                }
                output = executor.runCommand(cmd);
            } else if ("Domain-0".equals(where)) {
                Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
                cmd = nicCmd + " " + cmd;
                if (logger.isInfoEnabled()) {
                    logger.info("run command " + cmd);
                }
                output = executor.runSshCommand(cmd);               
            } else {
                String error = "setNic can run only in udom or Domain-0";
                throw new RuntimeException(error);  
            }
            
    		if (output.getExitValue() == 0) {
    		    if (logger.isInfoEnabled()) {
    		        logger.info("updated interface " + nic.getPhysicalInterface());
    		    }
    		} else {
    			String errstr = output.getError();
    			String logstr = null;
    			
    			if (errstr != null) {
    				logstr = cmd + " returned " + errstr;
    			} else {
    				logstr = cmd + " failed with exit code " + output.getExitValue();				
    			}
    			
    			throw new RuntimeException(logstr);
    		}
        }    
	}

    @Override
	public int getMaxVifs() {
		return maxVifs;
	}

   	/**
   	 * Runs the remove-bridge script. Success returns true whether or not the script printed
   	 * anything, and failure is logged and returns false.
   	 */
   	@Override
	public boolean removeBridge(String bridgeName) {
		boolean response = true;
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		String cmd = rmvCmd + " " + bridgeName;
		CommandExecutorOutput output = executor.runSshCommand(cmd);
		
		if (output.getExitValue() == 0) {
			String text = output.getOutput();
			if (text == null) {
	            if (logger.isInfoEnabled()) {
	                logger.info(cmd + " completed");
	            }
			} else {
                if (logger.isInfoEnabled()) {
                    logger.info(cmd + " output:\n" + text);
                }
			}		
		} else {
			String message = null;
			String errorText = output.getError();
			if (errorText != null) {
				message = cmd + " failed:\n" + errorText;
			} else {
				message = cmd + " failed with exit code " + output.getExitValue();
			}			
			logger.error(message);
			response = false;
		}
		
		return response;
	}
	
  /**
   * Removes every bridge except avpublic, avprivate and virbr0, one at a time through
   * removeBridge. A single failure does not stop the loop but makes the result false, and an
   * exception from getBridges also gives false, logged without its message.
   */
  @Override
  public boolean removeAllTemplateBridges() {
      if (logger.isInfoEnabled()) {
          logger.info("start removeAllTemplateBridges");
      }

      boolean response = true;
      
      try {
          List<String> bridges = getBridges();
          
          for (String bridge : bridges) {
              if (bridge.equals("avpublic") || bridge.equals("avprivate") || bridge.equals("virbr0")) {
                  if (logger.isInfoEnabled()) {
                      logger.info(bridge + " is a default SP bridge, so will not be removed");
                  }
              } else {
                  boolean removed = removeBridge(bridge);
                  if (removed == false) {
                      logger.error("could not remove bridge " + bridge);
                      response = false;
                  } else {
                      if (logger.isInfoEnabled()) {
                          logger.info("removed bridge " + bridge);
                      }
                  }
              }
          }
      } catch (Exception e) {
          response = false;
          logger.error("could not remove all template bridges");
      }
      
      if (logger.isInfoEnabled()) {
          logger.info("removeAllTemplateBridges done");
      }

      return response;
  }
	
  public String getNetwork(String ipaddr, String netmask) {		
		String answer = null;
				
		try {
			InetAddress addr1 = InetAddress.getByName(ipaddr);
			InetAddress addr2 = InetAddress.getByName(netmask);
			
			byte[] addr1bytes = addr1.getAddress();
			byte[] addr2bytes = addr2.getAddress();
			
			for (int i = 0; i < addr1bytes.length; i++) {
				addr1bytes[i] &= addr2bytes[i];
			}
			
			InetAddress addr3 = InetAddress.getByAddress(addr1bytes);
			
			answer = addr3.getHostAddress();
		}
		catch (Exception e) {
			logger.error("caught exception: ", e);
		} 
				
		return answer;
	}

	/**
	 * A null array throws. Only the first two entries are used: one entry gives "-d a" and two
	 * give "-d a b", and any further entries are ignored.
	 */
	@Override
	public void setDNS(String[] dnsList) throws RuntimeException {
		String message = null;
		String dom0cmd = null;
		String cdomcmd = null;

		if (dnsList == null) {
			message = "No argument specified";
			logger.error(message);
			throw new RuntimeException(message);
		}

		int args = dnsList.length;

		if (args > 0) {
			dom0cmd = dom0NetworkUtils + dnsFlag + dnsList[0];
			cdomcmd = cdomNetworkUtils + dnsFlag + dnsList[0];
			
			if (args > 1) {
				dom0cmd = dom0cmd + " " + dnsList[1];
				cdomcmd = cdomcmd + " " + dnsList[1];
			}			
		}

		// Domain-0 is updated first; processOutput throws when it fails, so the DomU command is
		// then never run.
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput output = executor.runSshCommand(dom0cmd);
		
		processOutput(dom0cmd, output);

		DomUCommandExecutor cdomexec = DomUCommandExecutorFactory.createDomUCommandExecutor();
		output = cdomexec.runCommand(cdomcmd);
		
		processOutput(cdomcmd, output);
	}
	
	/**
	 * Same Domain-0-then-DomU order as setDNS with the remove flag, so a Domain-0 failure leaves
	 * the DomU side unchanged.
	 */
	@Override
	public void removeDNSInfo(String dns) {
		String message = null;
		
		if (dns == null) {
			message = "No argument specified";
			logger.error(message);
			throw new RuntimeException(message);
		}
		
		String dom0cmd = dom0NetworkUtils + removeDnsFlag + dns;
		String cdomcmd = cdomNetworkUtils + removeDnsFlag + dns;

		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput output = executor.runSshCommand(dom0cmd);
		
		processOutput(dom0cmd, output);

		DomUCommandExecutor cdomexec = DomUCommandExecutorFactory.createDomUCommandExecutor();
		output = cdomexec.runCommand(cdomcmd);
		
		processOutput(cdomcmd, output);
	}	

	@Override
	public String[] getDom0PhysicalInterfaceNames() {
	    // The exit code is not checked; the result is the command output split into one interface
	    // name per line.
	    Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput output = executor.runSshCommand(LIST_OF_ALL_INTERFACES_ON_DOM0);
        
        return output.getOutput().split("\n");
	}
	
    @Override
    public String getDom0PhysicalInterfaceIpv4Address(String interfaceName) {
        // Returns the trimmed output of the interface info script, or an empty string when there
        // is no output; the exit code is not checked.
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput output = executor.runSshCommand(IF_INFO_COMMAND + interfaceName);
        // might have something like this:
        //  10.23.156.132          
        String ipv4Address = "";
        if (output.getOutput() != null) {
            ipv4Address = output.getOutput().trim();
        }
        return ipv4Address;
    }
	
	@Override
	public void setGateway(String gateway, String where) throws RuntimeException {
		// A null where defaults to Domain-0, and a null or blank gateway throws. A where other
		// than "Domain-0" or "udom" makes the call do nothing.
		String message = null;
		String cmd = null;
					
		if (where == null) {
			where = "Domain-0";
		}
		
		if (gateway == null || gateway.trim().length() == 0) {
			message = "No argument specified";
			logger.error(message);
			throw new RuntimeException(message);
		}
		
		if (where.equals("Domain-0")) {
			cmd = dom0NetworkUtils + gatewayFlag + gateway;
			Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			CommandExecutorOutput output = executor.runSshCommand(cmd);
			processOutput(cmd, output);
		} else if (where.equals("udom")) {
			cmd = cdomNetworkUtils + gatewayFlag + gateway;
			DomUCommandExecutor executor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			CommandExecutorOutput output = executor.runCommand(cmd);
			processOutput(cmd, output);
		}
	}
	
	@Override
	public void setIpv6Gateway(String gateway, String where) throws RuntimeException {
		// Same target handling as setGateway, but the gateway value is passed on without any
		// check.
		String cmd = null;
					
		if (where == null) {
			where = "Domain-0";
		}
		
		if (where.equals("Domain-0")) {
			cmd = dom0NetworkUtils + ipv6GatewayFlag + gateway;
			Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			CommandExecutorOutput output = executor.runSshCommand(cmd);
			processOutput(cmd, output);
		} else if (where.equals("udom")) {
			cmd = cdomNetworkUtils + ipv6GatewayFlag + gateway;
			DomUCommandExecutor executor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			CommandExecutorOutput output = executor.runCommand(cmd);
			processOutput(cmd, output);
		}
	}
	
    /**
     * Set the DNS search string in Domain-0 and the cdom.
     * @param searchString
     */
	@Override
	public void setSearchString(String searchString) throws RuntimeException {
		// All spaces are removed after trimming, e.g. " example.com " becomes "example.com". The
		// value is applied to Domain-0 and then the DomU, and a Domain-0 failure stops the call
		// before the DomU.
		if (searchString != null) {
			String temp = searchString.trim();
			searchString = temp.replaceAll(" ", "");
		}
		
		String cmd = dom0NetworkUtils + searchStringFlag + searchString;
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput output = executor.runSshCommand(cmd);	
		processOutput(cmd, output);

		cmd = cdomNetworkUtils + searchStringFlag + searchString;
		DomUCommandExecutor cdomexec = DomUCommandExecutorFactory.createDomUCommandExecutor();
		output = cdomexec.runCommand(cmd);	
		processOutput(cmd, output);
	}
	
	/**
	 * The script receives old hostname, new hostname, then IP, which differs from the parameter
	 * order. For "udom" one DomU command runs; for "Domain-0" the Domain-0 hostname is changed
	 * first, then the DomU is told about Domain-0's entry through the -o2 flag. Other domain
	 * values do nothing.
	 */
	@Override
	public void setHostname(String ipAddress, String oldHostname, String newHostname, String domain) throws RuntimeException {
		if (domain.equals("udom")) {
			String cmd = cdomNetworkUtils + hostnameFlag + oldHostname + " " + newHostname + " " + ipAddress;
			DomUCommandExecutor udomExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			processOutput(cmd, udomExecutor.runCommand(cmd));			
		} else if (domain.equals("Domain-0")) {
			String cmd = dom0NetworkUtils + hostnameFlag + oldHostname + " " + newHostname + " " + ipAddress;
			Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			processOutput(cmd, dom0Executor.runSshCommand(cmd));
			
			cmd = cdomNetworkUtils + dom0EntryFlag + oldHostname + " " + newHostname + " " + ipAddress;
			DomUCommandExecutor udomExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			processOutput(cmd, udomExecutor.runCommand(cmd));
		}
	}

	@Override
	public void restartNetwork(String domain) {
		// Non-silent restart, so failures are reported through processOutput.
		restartNetwork(domain, false);
	}
		
	@Override 
	public void restartNetwork(String domain, boolean silent) {
		// For Domain-0 with silent set, the background nohup command is launched and its result
		// ignored, so a failed restart is not reported. Otherwise the call waits for the script
		// and passes its result to processOutput, which can throw. Other domain values do nothing.
		if (domain.equals("udom")) {
			DomUCommandExecutor udomExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			processOutput(udomNetworkRestartCmd, udomExecutor.runCommand(udomNetworkRestartCmd));
		} else if (domain.equals("Domain-0")) {
			Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			if (silent) { // restart in the background without checking the result
				logger.info("'silent' parameter set, using nohup background restart of Dom0 network service");
				dom0Executor.runSshCommand(dom0NohupNetworkRestartCmd);
			} else {
				CommandExecutorOutput out = dom0Executor.runSshCommand(dom0NetworkRestartCmd);
				processOutput(dom0NetworkRestartCmd, out);
			}
		}
	}

	/**
	 * Log the output of a command; throws if the command failed, unless it was stopped by SIGTERM.
	 * @param cmd
	 * @param output
	 * @return the given output
	 */
	private CommandExecutorOutput processOutput(String cmd, CommandExecutorOutput output) {
		// The output is returned unchanged, so callers such as getDom0Hostname can check and read
		// it in one expression.
		if (output.getExitValue() == 0) {
			String text = output.getOutput();
			if (text == null) {
				if (logger.isInfoEnabled()) {
					logger.info(cmd + " completed");
				}
			} else {
				if (logger.isInfoEnabled()) {
					logger.info(cmd + " output:\n" + text);
				}
			}		
		} else {
			String errorText = output.getError();
			String message = "";
			// With a non-zero exit and no stderr, only the exit code can be reported.
			if (errorText == null) {
				message = cmd + " failed with exit code " + output.getExitValue();
				logger.error(message);
				throw new RuntimeException(message);
			} else if (errorText.indexOf("Killed by signal 15") > -1) {
			    // error occurred because command was stopped by SIGTERM: this is OK
			    message = cmd + " stopped by termination signal:\n" + errorText;
			    // Stderr containing "Killed by signal 15" is logged at info level and the output
			    // is returned without throwing.
			    logger.info(message);
			} else {
				message = cmd + " failed:\n" + errorText;			
				logger.error(message);
				throw new RuntimeException(message);
			}
		}

		return output;
	}

	@Override
	public void editEtcHostsFile(String ipaddr, String hostname, String domain) {		
		// The script takes hostname before IP address. Domain values other than "Domain-0" and
		// "udom" do nothing.
		if (domain.equals("Domain-0")) {
			String cmd = dom0NetworkUtils + etcHostsFlag + hostname + " " + ipaddr;
			Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			processOutput(cmd, dom0Executor.runSshCommand(cmd));
		} else if (domain.equals("udom")) {
			String cmd = cdomNetworkUtils + etcHostsFlag + hostname + " " + ipaddr;
			logger.info("executing " + cmd);
			DomUCommandExecutor domUExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			processOutput(cmd, domUExecutor.runCommand(cmd));
		}		
	}	
	
	/**
	 * Create a command that edits /etc/hosts and is run later.
	 * 
	 * @param ipaddr
	 * @param hostname
	 * @param domain
	 * @return the command, or null for an unknown domain
	 */
	@Override
	public CommandToRunLater createEtcHostsFileChangeCommand(String ipaddr, String hostname, String domain) {		
		// Builds the same command line as editEtcHostsFile without running it, tagging it with the
		// host it must run on (DOM0 or CDOM).
		if (domain.equals("Domain-0")) {
			return new CommandToRunLater(dom0NetworkUtils + etcHostsFlag + hostname + " " + ipaddr, CommandToRunLater.HOST.DOM0);
		} else if (domain.equals("udom")) {
			return new CommandToRunLater(cdomNetworkUtils + etcHostsFlag + hostname + " " + ipaddr, CommandToRunLater.HOST.CDOM);
		}
		return null;	
	}

	
	@Override
	public void editSyslogConfigFile(String ipaddr) {
		// Changes only the Domain-0 side; there is no DomU variant.
		String cmd = dom0NetworkUtils + SYSLOG_CONF_FLAG + ipaddr;		
		Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		processOutput(cmd, dom0Executor.runSshCommand(cmd));
	}

	@Override
	public String getCdomHostname() {
		DomUCommandExecutor domUExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		// processOutput throws if the command fails, so a returned name always comes from a
		// successful run; only the first output line is kept.
		CommandExecutorOutput output = processOutput(HOSTNAME, domUExecutor.runCommand(HOSTNAME));
		return output.getOutput().split("\n")[0];   // first line
	}
	
	@Override
	public String getDom0Hostname() {
		Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput output = processOutput(HOSTNAME, dom0Executor.runSshCommand(HOSTNAME));
		return output.getOutput().split("\n")[0];   // first line
	}
	
	@Override
	public void editSshKeysInCdom(String cdomIpAddr) {
		// Both hostnames are fetched first, Domain-0 then DomU, and either lookup can throw before
		// the key command runs. Arguments are Domain-0 hostname, DomU hostname, then DomU IP.
		String cmd = cdomNetworkUtils + sshKeyFlag + this.getDom0Hostname() + " " + this.getCdomHostname() + " " + cdomIpAddr;
		DomUCommandExecutor domUExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		processOutput(cmd, domUExecutor.runCommand(cmd));		
	}

	/**
	 * Restart CDOM Tomcat
	 */
	@Override
	public void restartTomcat() {
		// Runs on the DomU through sudo and nohup; processOutput still checks the result and
		// throws on failure.
		DomUCommandExecutor domUExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		processOutput(tomcatRestartCmd, domUExecutor.runCommand(tomcatRestartCmd));
	}	
	
	/**
	 * Returns the configured speed of a NIC as a string, for instance "100Mb/s"
	 * 
	 * @param nicName
	 * @return
	 */
	public String getNicSpeed(String nicName) {
	    // Value of the "Speed" key from the parsed ethtool output, or null when that key is
	    // missing.
	    Properties properties = getNicProperties(nicName);
        return properties.getProperty("Speed");
	}
	
	/**
	 * Returns the supported link modes of the specified NIC as a string, for instance
	 * "10baseT/Half 10baseT/Full 100baseT/Full"
	 * 
	 * @param nicName
	 * @return
	 */
	public String getNicSupportedLinkModes(String nicName) {
		// The value may span several ethtool lines; parseEthtoolOutput joins them with single
		// spaces.
		Properties properties = getNicProperties(nicName);
		return properties.getProperty("Supported link modes");
	}
	
	/**
	 * Return the last full-duplex mode among the supported link modes of a NIC,
	 * for instance "1000baseT/Full", or null if there is none.
	 * @param nicName
	 * @return
	 */
	public String getNicHighestSupportedLinkMode(String nicName) {
		// Scans modes from last to first and returns the first one ending in "Full"; e.g.
		// "10baseT/Half 10baseT/Full 100baseT/Half" gives "10baseT/Full". Empty tokens from
		// repeated spaces trim to "" and are skipped.
		String supportedModes = getNicSupportedLinkModes(nicName);
		logger.info("getNicHighestSupportedLinkMode()-> nicName = " + nicName + ", supportedModes = " + supportedModes);
		if (supportedModes != null) {
			String[] modes = supportedModes.split(" ");
			for (int i = modes.length-1; i >= 0; i--) {
				logger.info("getNicHighestSupportedLinkMode()-> mode = " + modes[i].trim());
				if (modes[i].trim().endsWith("Full")) {
					return modes[i].trim();
				}
			}				
		}
		
		return null;
	}
	
	/**
	 * Get speed configuration, current duplex configuration, and supported modes for a physical NIC.
	 * Example:
	 *	
	 *     Settings for eth3:
	 *     Supported ports: [ FIBRE ]
	 *     Supported link modes:   1000baseT/Full 
	 *     Supports auto-negotiation: Yes
	 *     Advertised link modes:  1000baseT/Full 
	 *     Advertised auto-negotiation: Yes
	 *     Speed: 1000Mb/s
	 *     Duplex: Full
	 *     Port: FIBRE
	 *     PHYAD: 1
	 *     Transceiver: internal
	 *     Auto-negotiation: on
	 *     Supports Wake-on: d
	 *     Wake-on: g
	 *     Current message level: 0x00000003 (3)
	 *     Link detected: yes
	 *     
	 * @param nicName
	 * @return
	 */
	@Override
	public Properties getNicProperties(String nicName) {
		// Runs ethtool on Domain-0 over SSH. A non-zero exit throws RuntimeException with stderr
		// as its message, which may be null.
		String cmd = "/sbin/ethtool " + nicName;
		Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput result = dom0Executor.runSshCommand(cmd);
		String output = result.getOutput();
		String error = result.getError();
		if (result.getExitValue() == 0) {
			logger.info("error = " + error);
			logger.info("output = " + output);
			return parseEthtoolOutput(output);
		} else {
			throw new RuntimeException(error);
		}
	}
	
	/**
	 * Parse the specified output of the ethtool utility into a Properties object
	 * @param str
	 * @return
	 */
	public Properties parseEthtoolOutput(String str) {
		// A line containing a colon starts a new key: the pending pair is stored first, and the
		// text after the colon becomes the value only when the split gives exactly two tokens. A
		// line without a colon is appended to the current value after a space. Any exception is
		// logged and the properties gathered so far are returned.
		System.out.println("str = " + str);
		Properties properties = new Properties();
		
		try {
			BufferedReader reader = new BufferedReader(new StringReader(str));
			
			String line = null;
			
			String value = null;
			String key = null;
			
			while ((line = reader.readLine()) != null) {
				System.out.println("line = " + line);
				line = line.trim();
				
				if (line.contains(":")) {
					// line is a key-value pair
					String[] tokens = line.split(":");
					// A header like "Settings for eth3:" splits to a single token, so its key has
					// no value and is not stored when the next key line arrives.
					if (key != null && value != null) {
						properties.put(key, value);
						key = null;
						value = null;
					} 				
					key = tokens[0];
					if (tokens.length == 2) {
						value = tokens[1].trim();
					}
				} else {
					// Example: "Supported link modes: 10baseT/Half" followed by "100baseT/Full"
					// gives the value "10baseT/Half 100baseT/Full".
					value = value + " " + line;
				}
			}
			
			// The last pair has no following key line to flush it, so it is stored here.
			if (key != null && value != null) {
				properties.put(key, value);				
			}
		} catch (Throwable t) {
			logger.error("parseEthtoolOutput() caught exception", t);
		}
						
		return properties;
	}
	
	@Override
	public boolean applyNicProperties(String nicName, String ethtoolProperties) {
		// Four steps run in order, each only if the previous one exited 0: ethtool -s with the
		// given options, switching ONBOOT=no to ONBOOT=yes in the NIC's ifcfg file, deleting any
		// ETHTOOL_OPTS line, and appending a new one. Because cmd and output always hold the last
		// step run, the final check reports the step that failed and returns false.
		boolean success = true;

		logger.info("Applying ethtool properties " + ethtoolProperties + " for NIC " + nicName);
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		CommandExecutorOutput output = null;
		String cmd = "ethtool -s " + nicName + " " + ethtoolProperties;
		output = executor.runSshCommand(cmd);
		
		// Update 'ONBOOT' so that NIC can be brought up if machine is rebooted
		if (output != null && output.getExitValue() == 0) {			
			cmd = "sed -i -e \"s/ONBOOT=no/ONBOOT=yes/\" /etc/sysconfig/network-scripts/ifcfg-" + nicName;
			output = executor.runSshCommand(cmd);	
			
			// Update ETHTOOL_OPTS in ifcfg-emxx file
			if (output != null && output.getExitValue() == 0) {				
				// First delete any existing ETHTOOL_OPTS entry
				cmd = "sed -i -e \"/ETHTOOL_OPTS=/d\" /etc/sysconfig/network-scripts/ifcfg-" + nicName;
				output = executor.runSshCommand(cmd);	
				
				// The default auto-negotiation option is not written back, so the file is left
				// with no ETHTOOL_OPTS line; any other value, e.g. "speed 100 duplex full", is
				// appended as ETHTOOL_OPTS='speed 100 duplex full'.
				if (output != null && output.getExitValue() == 0 && !ethtoolProperties.equals(EthernetSettingsBean.DEFAULT_AUTONEGOTIATION_OPTION)) {
					// Append ETHTOOL_OPTS entry to file
					cmd = "echo \"ETHTOOL_OPTS='" + ethtoolProperties + "'\" >>  /etc/sysconfig/network-scripts/ifcfg-" + nicName;
					output = executor.runSshCommand(cmd);	
				}
			}
		} 
		if (output != null && output.getExitValue() != 0) {
			logger.error("An error occurred while executing " + cmd + ":" + output.getError());
			success = false;
		}				
		
		return success;
	}

	/**
	 * Form the bond_utils command line for the given bond
	 * @param bond
	 * @param cmd
	 * @return
	 */
	private static String formBondCmd(BondBean bond, String cmd) {
		cmd = cmd + " -i " + bond.getName() + (bond.getOptions() == null ? "" : " -o " + "\"" + bond.getOptions() + "\"");
        for (String pif: bond.getSlaves())
        {
        	cmd = cmd + " -s " + pif;
        }

        if (bond.getName() != null && bond.getName().length() > 0) {
            cmd = cmd + " -p " + "\"DEVICE=" + bond.getName() + "\"";
        }
        
        if (bond.getIp() != null && bond.getIp().length() > 0) {
            cmd = cmd + " -p " + "\"IPADDR=" + bond.getIp() + "\"";
        }
        
        if (bond.getNetmask() != null && bond.getNetmask().length() > 0) {
            cmd = cmd + " -p " + "\"NETMASK=" + bond.getNetmask() + "\"";
        }    

        if (bond.getGateway() != null && bond.getGateway().length() > 0) {
            cmd = cmd + " -p " + "\"GATEWAY=" + bond.getGateway() + "\"";
        }
        
        if (bond.getBridge() != null && bond.getBridge().length() > 0) {
            cmd = cmd + " -p " + "\"BRIDGE=" + bond.getBridge() + "\"";
        }
		return cmd;
	}
	
	/**
	 * Create a new bond
	 * @param bond
	 */
	@Override
	public void addBond(BondBean bond) {
		// Unlike addBridge, a failed bond creation throws RuntimeException instead of returning
		// false.
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		String cmd = "/opt/jaltatia/vsp/template/scripts/bond_utils -m bond -a add";
		cmd = formBondCmd(bond, cmd);
		CommandExecutorOutput output = executor.runSshCommand(cmd);
		
		if (output.getExitValue() == 0) {
			String text = output.getOutput();
			if (text != null) {
				logger.info(cmd + " output:\n" + text);
			}
			
            if (logger.isInfoEnabled()) {
                logger.info("created bond " + bond.getName());
            }
		} else {
			String message = null;
			String errorText = output.getError();
			if (errorText != null) {
				message = cmd + " failed:\n" + errorText;
			} else {
				message = cmd + " failed with exit code " + output.getExitValue();
			}			
			logger.error(message);
			throw new RuntimeException(message);
		}
	}
	
	/**
	 * Remove a bond
	 * @param bond
	 */
	@Override
	public void removeBond(BondBean bond) {
		boolean response = true;
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		// Only the bond name is passed; slaves and addresses in the bean are not used when
		// deleting.
		String cmd = "/opt/jaltatia/vsp/template/scripts/bond_utils -m bond -a delete -i " + bond.getName();
		CommandExecutorOutput output = executor.runSshCommand(cmd);
		
		if (output.getExitValue() == 0) {
			String text = output.getOutput();
			if (text == null) {
	            if (logger.isInfoEnabled()) {
	                logger.info(cmd + " completed");
	            }
			} else {
                if (logger.isInfoEnabled()) {
                    logger.info(cmd + " output:\n" + text);
                }
			}		
		} else {
			String message = null;
			String errorText = output.getError();
			if (errorText != null) {
				message = cmd + " failed:\n" + errorText;
			} else {
				message = cmd + " failed with exit code " + output.getExitValue();
			}			
			logger.error(message);
			throw new RuntimeException(message);
		}
    }
    
	/**
	 * Update values for an existing bond
	 * @param bond
	 * @throws RuntimeException
	 */
    @Override
    public void updateBond(BondBean bond) throws RuntimeException {
        // Sends the full option set from formBondCmd with the update action, so fields left empty
        // in the bean are simply not passed as -p values.
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        
        String cmd = "/opt/jaltatia/vsp/template/scripts/bond_utils -m bond -a update";
        cmd = formBondCmd(bond, cmd);
        CommandExecutorOutput output = executor.runSshCommand(cmd);
        
        if (output.getExitValue() == 0) {
            String text = output.getOutput();
            if (text != null) {
                logger.info(cmd + " output:\n" + text);
            }
            
            if (logger.isInfoEnabled()) {
                logger.info("created bond " + bond.getName());
            }
        } else {
            String message = null;
            String errorText = output.getError();
            if (errorText != null) {
                message = cmd + " failed:\n" + errorText;
            } else {
                message = cmd + " failed with exit code " + output.getExitValue();
            }           
            logger.error(message);
            throw new RuntimeException(message);
        }
    }

	/**
	 * Enslave a physical interface to an existing bridge
	 * 
	 * @param bridgeName
	 * @param nic
	 * @return
	 */
	@Override
	public boolean enslaveNic(String bridgeName, String nic) {
		// Uses the bridge mode of the bond script; returns true on exit 0 and false, with the
		// error logged, otherwise.
		boolean response = false;
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		String cmd = "/opt/jaltatia/vsp/template/scripts/bond_utils -m bridge -a enslave -i " + bridgeName + " -s " + nic;
		CommandExecutorOutput output = executor.runSshCommand(cmd);
		
		if (output.getExitValue() == 0) {
			String text = output.getOutput();
			if (text != null) {
				logger.info(cmd + " output:\n" + text);
			}
			
            if (logger.isInfoEnabled()) {
                logger.info("bridge " + bridgeName + " connected to " + nic);
            }
            response = true;
		} else {
			String message = null;
			String errorText = output.getError();
			if (errorText != null) {
				message = cmd + " failed:\n" + errorText;
			} else {
				message = cmd + " failed with exit code " + output.getExitValue();
			}			
			logger.error(message);
			response = false;
		}
		return response;
	}
	
	/**
	 * Unenslave a physical interface from a bridge
	 * @param bridgeName
	 * @param nic
	 * @return
	 */
	@Override
	public boolean unenslaveNic(String bridgeName, String nic) {
		// Same flow as enslaveNic with the unenslave action, so failures come back as false rather
		// than as an exception.
		boolean response = false;
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		
		String cmd = "/opt/jaltatia/vsp/template/scripts/bond_utils -m bridge -a unenslave -i " + bridgeName + " -s " + nic;
		CommandExecutorOutput output = executor.runSshCommand(cmd);
		
		if (output.getExitValue() == 0) {
			String text = output.getOutput();
			if (text != null) {
				logger.info(cmd + " output:\n" + text);
			}
			
            if (logger.isInfoEnabled()) {
                logger.info("bridge " + bridgeName + " connected to " + nic);
            }
            response = true;
		} else {
			String message = null;
			String errorText = output.getError();
			if (errorText != null) {
				message = cmd + " failed:\n" + errorText;
			} else {
				message = cmd + " failed with exit code " + output.getExitValue();
			}			
			logger.error(message);
			response = false;
		}
		
		return response;
	}

	@Override
	public Map<String, String> getBridgeToPhysicalInterfaceMap() {
		// The map is keyed by bridge name, so when several ifcfg files name the same bridge only
		// the last line read is kept.
		Map<String,String> ret = new HashMap<String,String>();
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput output = executor.runSshCommand(PHYS_IF_TO_BRIDGE_CMD);
		// lines like:
		// /etc/sysconfig/network-scripts/ifcfg-em1.6:BRIDGE=avpublic
		String[] lines = output.getOutput().split("\n");
		// Length of the path prefix plus "ifcfg-" (31 + 6 = 37), where each interface name starts
		// in a grep output line.
		int nameStartPos = netScriptsDir.length() + netScriptPrefix.length();
		for (String l : lines) {
			int colonPos = l.indexOf(":");
			// Example: "/etc/sysconfig/network-scripts/ifcfg-em1.6:BRIDGE=avpublic" has its colon
			// at 42, giving interface "em1.6" from positions 37 to 42. Skipping the 8 characters
			// ":BRIDGE=" gives "avpublic". A line whose colon is not past the prefix, including
			// the single empty line from empty output, is logged and skipped.
			if (colonPos > nameStartPos) {
				String ifName = l.substring(nameStartPos, colonPos);
				String bridgeName = l.substring(colonPos + 8).trim();
				ret.put(bridgeName, ifName);
			} else {
				logger.warn("getPhysicalInterfaceToBridgeMapping: Could not parse: " + l);
			}
		}
		return ret;
	}
}
