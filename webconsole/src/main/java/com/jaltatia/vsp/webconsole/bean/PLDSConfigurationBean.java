package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.httputils.HttpCredentials;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;

/**
 * Used to store the necessary configuration data for performing license requests
 * to the PLDS system.  Includes a utility for loading the data from a properties file.
 */
@Name("pldsConfig")
@Scope(ScopeType.SESSION)
public class PLDSConfigurationBean implements Serializable {
    
    private static final long serialVersionUID = -1903605755044790342L;

    /** The path/name of the file from which PLDS configuration settings are read */
    public static String PLDS_CONFIG_FILE = "/opt/jaltatia/vsp/conf/plds.conf";

    /** Transaction ID for the PLDS Service */
    private String xid;

    /** Language code */
    private String languageCode;

    /** URL of the PLDS web service */
    private String wsUrl;

    /** Integration password for sso */
    private String ssoCredentialsPassword;

    /** client id for integration with PLDS to which login is occurring */
    private String ssoCredentialsUserID;

    /** single sign-on page */
    private String ssoUrl;

    /** The URL to be used to perform logout from PLDS services */
    private String logoutUrl;

    /** The method by which we are trusting the PLDS Server's SSL certificate, i.e.  local file, JVM Trust Store, etc **/
    private HttpCredentials.TrustType trustType;

	private String truststoreName;

    private String truststorePassword;
    
    public HttpCredentials.TrustType getTrustType() {
      return trustType;
    }
     
    public void setTrustType(HttpCredentials.TrustType trustType) {
      this.trustType = trustType;
    }   
    
    private static Logger logger = LoggerHelper.getLogger(PLDSConfigurationBean.class);
    /**
     * This is static, so one instance is shared by every caller in this class loader, whatever the
     * session scope. Once it is set, getComponent never consults the session context again.
     */
    private static PLDSConfigurationBean bean;

    /**
     * Defaults are assigned first so they survive when the file is missing. A file that loads
     * replaces them.
     */
    public PLDSConfigurationBean() {
    	/* default values */
        xid = "1234";
        /* default locale */
        languageCode = "EN";

        wsUrl = "https://licensing.example/xml/xmlreceiver";

        /* SSO credentials */
        ssoCredentialsPassword="";
        // The SSO user ID and password are never read from the file. Only the setters change them.
        ssoCredentialsUserID="";
        ssoUrl="https://licensing.example/xml/getUserID.jsp";
        logoutUrl = "https://sso.example/logout.jsp";
        
        /* default to trusting the trust store */
        trustType = HttpCredentials.TrustType.TRUSTSTORE;
        truststoreName = "";
        truststorePassword = "";
        
        // Every construction reads the file, including construction by the container.
        loadFromFile();
    }

    /**
     * This never throws. A missing file is logged at info and leaves the current values, and any
     * other failure is logged at error. The stream is closed in finally, and close errors are
     * dropped.
     */
    public void loadFromFile() {
        InputStream propsFile = null;
        try {
            Properties props = new Properties();

            propsFile = getInputStream();
            props.load(propsFile);

            setFromProperties(props);

        } catch (FileNotFoundException e) {
            // This catch must stay above the generic one, because Java rejects a subclass catch
            // placed after its superclass.
            logger.info("Could not load PLDS configuration. File: " + PLDS_CONFIG_FILE + ". Loading the default configuration.");
        } catch (Exception e) {
            logger.error(e.getClass().getName() + ": " + e.getMessage());
        } finally {
            if (propsFile != null) {
                try {
                    propsFile.close();
                } catch (IOException ioe) {
                    // Ignore.
                }
            }
        }
    }

    /**
     * Keys absent from the file set their field to null. trustType must name an enum constant
     * exactly. If it is missing or unknown, valueOf throws after xid through logoutUrl were
     * already replaced, and the truststore fields keep their previous values.
     */
    private void setFromProperties(Properties props) {
    	this.xid = props.getProperty("xid");
    	this.languageCode = props.getProperty("languageCode");
    	this.wsUrl = props.getProperty("wsUrl");
    	this.ssoUrl = props.getProperty("ssoUrl");
    	this.logoutUrl = props.getProperty("logoutUrl");
    	this.trustType = HttpCredentials.TrustType.valueOf(props.getProperty("trustType"));
    	this.truststoreName = props.getProperty("truststoreName");
    	this.truststorePassword = props.getProperty("truststorePassword");
    }

    /**
     * This is protected so a subclass can supply another stream. The path is read on each call, so
     * reassigning PLDS_CONFIG_FILE affects the next load.
     */
    protected InputStream getInputStream() throws IOException {
        return new FileInputStream(PLDS_CONFIG_FILE);
    }

    /**
     * Gets the actual bean instance, unless there is an error, in which case
     * a generic default bean is returned.
     */
    public static PLDSConfigurationBean getComponent() {
        // The first call looks up "pldsConfig" in the session context. Any failure falls back to a
        // new instance, including a null result that makes loadFromFile throw. Every later call
        // reloads the file into the same cached instance.
        if (bean == null) {
            try {
                logger.info("Retrieving PLDSConfigurationBean");
                bean = (PLDSConfigurationBean) Contexts.getSessionContext().get("pldsConfig");
                bean.loadFromFile();
                logger.info("Found PLDSConfigurationBean in context: " + bean);
            } catch (Exception e) {
                logger.info("Could not find component: " + e.getMessage()
                        + ". Providing a default for testing");
                bean = new PLDSConfigurationBean();
            }
        } else {
            bean.loadFromFile();
        }

        return bean;
    }



    public String getSsoCredentialsPassword() {
        return ssoCredentialsPassword;
    }

    public void setSsoCredentialsPassword(String ssoCredentialsPassword) {
        this.ssoCredentialsPassword = ssoCredentialsPassword;
    }
    public String getXid() {
        return xid;
    }
    public void setXid(String xid) {
        this.xid = xid;
    }

    /**
     * Gets the language code
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Sets the language code
     */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getWsUrl() {
        return wsUrl;
    }
    public void setWsUrl(String wsUrl) {
        this.wsUrl = wsUrl;
    }



    public String getSsoCredentialsUserID() {
        return ssoCredentialsUserID;
    }



    public void setSsoCredentialsUserID(String ssoCredentialsUserID) {
        this.ssoCredentialsUserID = ssoCredentialsUserID;
    }



    public String getSsoUrl() {
        return ssoUrl;
    }



    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }



    public String getLogoutUrl() {
        return logoutUrl;
    }



    public void setLogoutUrl(String logoutURL) {
        this.logoutUrl = logoutURL;
    }

	public void setTruststoreName(String truststoreName) {
		this.truststoreName = truststoreName;
	}

	public String getTruststoreName() {
		return truststoreName;
	}

	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}
}
