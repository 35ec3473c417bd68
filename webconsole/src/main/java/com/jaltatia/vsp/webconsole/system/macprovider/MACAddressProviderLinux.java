package com.jaltatia.vsp.webconsole.system.macprovider;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

/**
 * For Linux OS to lookup the mac address
 * <br><br>
 *
 */
public class MACAddressProviderLinux implements MACAddressProvider {

    private static Logger logger = LoggerHelper.getLogger(MACAddressProviderLinux.class);

    /**
     * Command templates run through /bin/sh -c. #URL# and #domainId# are replaced in the third
     * element before each run, so the arrays themselves are never changed.
     */
    protected static String[] masterCmds = {"/bin/sh", "-c", "ssh #URL# xm network-list --l #domainId#"};

    protected static String[] masterCmds2 = {"/bin/sh", "-c", "ssh #URL# ifconfig eth0"};

    protected static String[] masterCmds3 = {"/bin/sh", "-c", "ssh #URL# virsh dumpxml #domainId#"};

    private String url = null;

    /**
     * Constructor that takes in a url format String which is also use to
     * determine the MAC address of a VM
     * @param url the url; only the part after the last '/' is kept
     */
    public MACAddressProviderLinux(String url) {
    	this.url = url.substring(url.lastIndexOf("/")+1, url.length());

    } 

    /**
     * Method to look up the MAC address of a VM domain id.
     * @see com.jaltatia.vsp.webconsole.system.macprovider.MACAddressProvider#getMACAddress(java.lang.String)
     */
    @Override
    public String getMACAddress(String domainId) {
    	String command[] = null;
    	String domainMacAddress = "";
    	final String HW_ADDRESS = "HWaddr";
    	command = new String[3];
    	// Domain "0" reads the host's own eth0 HWaddr instead of xm network-list. domainId must
    	// not be null, because this check is outside the try.
    	if (domainId.equals("0")){
    		command[0] = masterCmds2[0];
    		command[1] = masterCmds2[1];
    		command[2] = masterCmds2[2];
    		command[2] = command[2].replace("#URL#", url);
    	} else{
    		command[0] = masterCmds[0];
    		command[1] = masterCmds[1];
    		command[2] = masterCmds[2];
    		command[2] = command[2].replace("#URL#", url);
    		command[2] = command[2].replace("#domainId#", quoteForRemoteShell(domainId));
    	}    		
 
    	CommandExecutor exec = new CommandExecutor();
    	CommandExecutorOutput output;
    	try{
    	    output = exec.execute(command);
            if (output != null){
                if (output.getExitValue() == 0){
                    logger.fine("Looked up MAC address for: "+ domainId +" :"+ domainMacAddress);
                    logger.fine("Command output: "+ output.getExitValue() +" - "+ output.getError() );
                    domainMacAddress = output.getOutput().trim();
                    if (domainId.equals("0")){
                        // Skips "HWaddr " (6 letters plus a space, hence +7) and cuts from there.
                        domainMacAddress = domainMacAddress.substring(domainMacAddress.indexOf(HW_ADDRESS) + 7 , domainMacAddress.indexOf(HW_ADDRESS) + 24);
                    } else if (domainMacAddress.indexOf("(mac") >= 0){
                        // "(mac " is 5 characters, and ending at +22 keeps 17, the length of a MAC
                        // such as 00:16:3e:aa:bb:cc.
                        domainMacAddress = domainMacAddress.substring(domainMacAddress.indexOf("(mac") + "(mac ".length() , domainMacAddress.indexOf("(mac") + 22);
                    } else {
                    	final String MAC = "<mac";

                    	// fall back to the libvirt domain description
                    	command[0] = masterCmds3[0];
                    	command[1] = masterCmds3[1];
                    	command[2] = masterCmds3[2];
                        command[2] = command[2].replace("#URL#", url);
                        command[2] = command[2].replace("#domainId#", quoteForRemoteShell(domainId));
                        output = exec.execute(command);

                        domainMacAddress = output.getOutput().trim();
                        if(domainMacAddress.indexOf("<mac") > 0){
                        	domainMacAddress = domainMacAddress.substring(domainMacAddress.indexOf(MAC) + "<mac address=\'".length() , domainMacAddress.indexOf(MAC) + "<mac address=\'".length() + 17 );
                        }else {
                        	domainMacAddress = "";
                        }
                    }
                }
                else{
                    domainMacAddress = "";

                }
            }

    	}catch(Exception e){
    		// Any failure, including a failed ssh or an out-of-range substring, yields "". This
    		// method never returns null.
    		domainMacAddress = "";

    	}

        return domainMacAddress;

    }

    /**
     * Quotes a value so that it reaches the remote command as a single literal
     * argument: once for the local shell and once for the shell run by ssh.
     */
    private static String quoteForRemoteShell(String value) {
        // Quoted twice, once for the local shell and once for the shell ssh starts. For example,
        // ab becomes ''\''ab'\''' locally, arrives as 'ab', and the remote shell sees ab.
        String quoted = "'" + value.replace("'", "'\\''") + "'";
        return "'" + quoted.replace("'", "'\\''") + "'";
    }

}
