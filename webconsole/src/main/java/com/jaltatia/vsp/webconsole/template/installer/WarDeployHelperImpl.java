package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

/*
 * Base implementation of a deployer.
 */
public class WarDeployHelperImpl implements WarDeployHelper,  Serializable {
    private static final long serialVersionUID = 1L;
    private static transient Logger logger = LoggerHelper.getLogger(WarDeployHelperImpl.class);

    // default properties that can be configured per pojo instance
    private String address     =  "localhost:8080";
    private String appname     =  "preweb";
    private String warfile     =  "";
    /**
     * This value is placed after "Basic " unchanged, so it must already be the base64 encoding of
     * the user and password.
     */
    private String credentials =  "BASE64_CREDENTIALS_PLACEHOLDER";
    private UrlHelper urlHelper = new VspUrlHelper();

    // see interface
    @Override
    public void deployWar() throws Exception {
        // The leading "&" is needed because this is appended after the path parameter. An empty
        // warfile still sends "war=file:" with nothing after it.
        manageWar("deploy", "&war=file:" + warfile);
    }

    // see interface
    @Override
    public void unDeployWar() throws Exception {
        manageWar("undeploy", "");
    }

    // see interface
    @Override
    public void startApp() throws Exception {
        manageWar("start", "");
    }

    // see interface
    @Override
    public void stopApp() throws Exception {
        manageWar("stop", "");
    }

    /*
     * All of the web app management verbs (deploy, undeploy, start, stop) are similar,
     * encapsulate the core behavior in one place.  The parameters to the url supplied
     * by the various verbs are the only thing that changes.
     */
    protected void manageWar(String command, String paramString) throws Exception {
    	HttpURLConnection connection = null;
    	String target = "http://" + address + "/manager/" + command + "?path=/" + appname + paramString;
        logger.info("invoking " + target);
    	try {
	        urlHelper.setURL(target);
	    	connection = (HttpURLConnection) urlHelper.openConnection();
	    	connection.setDoOutput(true);

            // add basic auth header with the base64-encoded credentials
	    	String basicAuth = "Basic " + credentials;
	        connection.setRequestProperty("Authorization", basicAuth);
	        connection.setRequestProperty("Accept-Language", "en-us");
	        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
	        // connect and log the response
	        long startTime = System.currentTimeMillis();
	        connection.connect();
	        long optime = System.currentTimeMillis() - startTime;

            // check the proper return code
            int code = connection.getResponseCode();
            if (logger.isFineEnabled()) {
                logger.fine(command + " response = " + code + ", duration = " + optime);
            }
            // Any status other than exactly 200 is a failure, including other 2xx codes. The
            // message carries the full target URL.
            if (code != 200) {
                String message = target + " returned " + code;
                logger.error("attempt to " + command + " " + appname + " web app got " + code + " response");
                throw new Exception(message);
            }

            // test for specific text patterns in the response
            FilterInputStream handler = (FilterInputStream) connection.getContent();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte buf[] = new byte[4096];
            int numChars;
            while ((numChars = handler.read(buf)) != -1) {
                body.write(buf, 0, numChars);
            }
            String resp = new String(body.toByteArray());
            if (resp != null) {
	            // Only a body beginning with "OK" counts as success. A 200 reply with any other
	            // text is still turned into an exception below.
	            if (resp.startsWith("OK")) {
	                logger.info(command + " 200 response text = " +  resp);
	            } else if (command.matches("undeploy") && resp.indexOf("No context exists") > 0) {
	                logger.info("Tomcat says the context does not exist - assuming it was already undeployed");
	            } else {
	                logger.error(command + " 200 response text = " +  resp);
	                throw new Exception(command + " 200 response text = " +  resp);
	            }
            }
    	} finally {
    		// connection is still null if setURL or openConnection threw, so the disconnect must
    		// be guarded.
    		if (connection != null)
    			connection.disconnect();
    	}
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getAppname() {
        return appname;
    }

    @Override
    public void setAppname(String appname) {
        this.appname = appname;
    }

    @Override
    public String getWarfile() {
        return warfile;
    }

    @Override
    public void setWarfile(String warfile) {
        this.warfile = warfile;
    }

    @Override
    public String getCredentials() {
        return credentials;
    }

    @Override
    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    @Override
    public UrlHelper getUrlHelper() {
        return urlHelper;
    }
    @Override
    public void setUrlHelper(UrlHelper url) {
        this.urlHelper = url;
    }

    /* just use the deploy url to verify how the parameters get resolved in case logs get reviewed */
    @Override
    public String getDeployUrl() {
        // This must build the same URL that deployWar passes through manageWar. Change both
        // together.
        return "http://" + address + "/manager/deploy?path=/" + appname + "&war=file:" + warfile;
    }

    /* just use the undeploy url to verify how the parameters get resolved in case logs get reviewed */
    @Override
    public String getUndeployUrl() {
        return "http://" + address + "/manager/undeploy?path=/" + appname;
    }
}
