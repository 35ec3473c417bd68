/*
 * Checks that a network address answers before a form accepts it, and offers a separate ping
 * helper that runs the system ping command through Dom0CommandExecutor. The Faces validate method
 * resolves the entered text and probes it from this JVM, turning a timeout or a lookup failure
 * into an error message. pingServer first screens the address with the IPv4, hostname and IPv6
 * checks, then judges success from the exit code and the ping summary line.
 */
package com.jaltatia.vsp.webconsole.util.validators;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.io.IOException;
import java.net.InetAddress;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

public class IPExistsValidator implements Validator {
	private static Logger logger =  LoggerHelper.getLogger(IPExistsValidator.class); 
	public IPExistsValidator() {
	}

	@Override
	public void validate(FacesContext context, UIComponent uiComp, Object value)
			throws ValidatorException {
		if(logger.isInfoEnabled()) {
			logger.info("Validating IP entered from UI "+(String)value);
		}
		String ipString = (String)value;
		try {
			// Accepts a host name or a literal address. A name that cannot be resolved throws
			// UnknownHostException, which is an IOException and lands in the catch below.
			InetAddress address = InetAddress.getByName(ipString);
			// Waits up to 2000 milliseconds for a reply.
			boolean ipExists = address.isReachable(2000);
			if(!ipExists) {
				logger.error("Timed out trying IP address specified in UI : "+ipString);
				FacesMessage s= new FacesMessage();
				s.setDetail("IP address timed out "+ipString);
				s.setSummary("IP address timed out "+ipString);
				s.setSeverity(FacesMessage.SEVERITY_ERROR);
				// ValidatorException is not an IOException, so it passes the catch below
				// unchanged.
				throw new ValidatorException(s);
			}
		} catch (IOException ioe) {
			logger.error("Couldn't reach IP address specified in UI : "+ipString+ioe.getMessage());
			FacesMessage s= new FacesMessage();
			s.setDetail("IP address unreachable "+ipString);
			s.setSummary("IP address unreachable "+ipString);
			s.setSeverity(FacesMessage.SEVERITY_ERROR);
			throw new ValidatorException(s);
		}
	}

    /**
     * Ping server
     * @param serverAddress Network address of server to ping
     * @param tryNumber The number of packets to be sent
     * @param delay The number of seconds to wait for a response
     * @return true if ping success; false otherwise
     */
    public static boolean pingServer(String serverAddress, int tryNumber, int delay)
    {
        boolean success = false;

        // only plain addresses or host names may reach the shell command
        if (serverAddress == null || !(IpAddressValidator.validate(serverAddress)
                || HostnameValidator.validate(serverAddress)
                || IpAddressValidator.validateIPV6(serverAddress)))
        {
            logger.error("Invalid server address for ping: " + serverAddress);
            return success;
        }

        Dom0CommandExecutor commandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        String cmd = "ping -W " + delay + " -c " + tryNumber + " " + serverAddress;
        CommandExecutorOutput output = commandExecutor.runSshCommand(cmd);
        if (output.getExitValue() == 0)
        {
            // Exit code 0 alone is not taken as success: a summary such as "3 packets transmitted,
            // 0 received," still counts as a failure.
            if (output.getOutput().contains(", 0 received,"))
            {
                success = false;
            }
            else
            {
                success = true;
            }
        }
        else
        {
            logger.error("An error occurred while pinging the server " + serverAddress + ":" + output.getError());
        }

        return success;
    }
}
