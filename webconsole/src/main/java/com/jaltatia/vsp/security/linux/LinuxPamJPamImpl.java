package com.jaltatia.vsp.security.linux;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.identity.PamIdentity;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import javax.security.auth.login.LoginException;

import net.sf.jpam.Pam;
import net.sf.jpam.PamReturnValue;

/*
 *	This class performs linux authentication using JPam.
 */
public class LinuxPamJPamImpl implements LinuxPam {
	
	private static final Logger logger = LoggerHelper.getLogger(LinuxPamJPamImpl.class);
	public static String DEFAULT_SERVICE_NAME = "passwd";
    private Object identity;
    /**
     * Pam.class means a real Pam built with the service name; any other class is created through
     * its no-argument constructor and cast to Pam, so it must extend Pam.
     */
    private static Class<?> pamInstance = Pam.class;
	
	public LinuxPamJPamImpl(PamIdentity identity){
		this.identity = identity;
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.linux.LinuxPam#authenticate(java.lang.String, java.lang.String, java.lang.String)
	 * 
	 * this is a blocking method
	 */
	@Override
	public PamReturnValue authenticate(String username, String pw, String serviceName) throws LoginException {
		PamReturnValue retval = null;
		
		// A null service name falls back to DEFAULT_SERVICE_NAME.
		if(serviceName==null){
			logger.warn("No serviceName supplied. Using default service name of "+DEFAULT_SERVICE_NAME);
			serviceName = DEFAULT_SERVICE_NAME;
		}

		try {
    		// Create an instance of a Pam object, setting the service
    		// name for the calls
    		Pam pam;
            if (pamInstance == Pam.class) {
                pam = new Pam(serviceName);
            } else {
                pam = (Pam) pamInstance.newInstance();
            }

	        // Call the Pam authenticate method, which will call
    		// authentication methods as defined in the "/etc/pam.d"
            // directory for the service name we passed in.
    		logger.info("\n\nAuthenticating User: ["+username+"]\n");

			retval = pam.authenticate(username, pw);
			logger.info("\n\npam.authenticate return value = ["+retval.toString()+"]");
		} catch (Throwable e) {
			logger.error("Error occured trying to create Pam for Linux authentication. Error: "+e.toString());
			System.out.println("\n\nError occured trying to create Pam for Linux authentication. Error: "+e.toString());
			throw new LoginException(e.toString());
		}
		logger.info("LinuxPamJPamImpl.authenticate return value is: ["+retval+"]");

		return retval;		
	}

	@Override
	public PamReturnValue authenticate(String username, String pw) throws LoginException {
		throw new LoginException("commandline authentication not supported for JPam");
	}


    /**
     * Static and shared by all instances; set it back to Pam.class to return to real PAM calls.
     */
    public static void setPamInstance(Class<?> pamInstance) {
         LinuxPamJPamImpl.pamInstance = pamInstance;
     }

     public static Class<?> getPamInstance() {
         return pamInstance;
     }

}
