/*
 * Backs a conversation-scoped page that edits log4j and syslog rotation settings.
 * getLog4jAttributes parses the log4j.xml found on the classpath and copies the ALLFILE and
 * EVENTLOG appender params, plus the com.jaltatia.vsp and root levels, into the fields; it then
 * runs the rotate script with no arguments to load the syslog size and count. The page edits those
 * fields, and updateLog4j writes the sizes, backup counts and levels back into the same file
 * before calling the script again with the new syslog values. The fields are the only state shared
 * between the two passes, so the read pass is expected to run first: updateLog4j writes both
 * levels even when they were never loaded. Failures surface as faces messages rather than
 * exceptions.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Log4jReader;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jdom.Document;
import org.jdom.Element;

@Scope(ScopeType.CONVERSATION)
@Name("loggingConfiguration")
public class LoggingConfiguration extends VABaseAction
{
    /**
     * Run with no arguments, the script prints the current syslog size and count; run with a byte
     * size and a count, it applies them.
     */
    public static final String VSP_RSYSLOG_ROTATE_SCRIPT = "/opt/jaltatia/vsp/bin/vsp_rsyslog_rotate.sh";
	
    /**
     * Each key is a resource-bundle lookup paired with the default label text that getLevelList
     * falls back to.
     */
    public static final String LOGGING_LEVEL_FATAL = "logging_configuration_level_fatal";
    public static final String LOGGING_LEVEL_FATAL_DEF = "FATAL";
    public static final String LOGGING_LEVEL_ERROR = "logging_configuration_level_error";
    public static final String LOGGING_LEVEL_ERROR_DEF = "ERROR";
    public static final String LOGGING_LEVEL_WARN  = "logging_configuration_level_warn";
    public static final String LOGGING_LEVEL_WARN_DEF  = "WARN";
    public static final String LOGGING_LEVEL_INFO  = "logging_configuration_level_info";
    public static final String LOGGING_LEVEL_INFO_DEF  = "INFO";
    public static final String LOGGING_LEVEL_FINE  = "logging_configuration_level_fine";
    public static final String LOGGING_LEVEL_FINE_DEF  = "FINE";
    private static Logger logger = LoggerHelper.getLogger(LoggingConfiguration.class);

    /**
     * serial version id generated
     */
    private static final long serialVersionUID = -362405745567895405L;

    /**
     * Classpath resource name, resolved once per instance by the initializer of log4jfilename.
     */
    private static final String log4jPath = "log4j.xml";
    /**
     * One factor serves both conversions, so a value read as bytes and written back loses anything
     * below a whole KB.
     */
    private static final int  KILOBYTES =  1024;
    protected static URL logConfigUrl;
    /**
     * Holds null when the resource is absent; isFileValid then returns false, and both passes
     * report the file as missing.
     */
    private String log4jfilename = getURL(log4jPath);
    /**
     * @return the log4jfilename
     */
    public String getLog4jfilename()
    {
        return log4jfilename;
    }

    /**
     * @param log4jfilename
     *            the log4jfilename to set
     */
    public void setLog4jfilename(String log4jfilename)
    {
        this.log4jfilename = log4jfilename;
    }

    /**
     * Param values kept as the strings found in the XML; the MaxFileSize fields hold the number
     * with its KB suffix stripped. File and Append are only read for display, because updateLog4j
     * writes neither back.
     */
    private String fileAll;
    private String maxBackupIndexAll;
    private String maxFileSizeAll;
    private String appendAll;

    /**
     * @return the fileAll
     */
    public String getFileAll()
    {
        return fileAll;
    }

    /**
     * @param fileAll
     *            the fileAll to set
     */
    public void setFileAll(String fileAll)
    {
        this.fileAll = fileAll;
    }

    /**
     * @return the maxBackupIndexAll
     */
    public String getMaxBackupIndexAll()
    {
        return maxBackupIndexAll;
    }

    /**
     * @param maxBackupIndexAll
     *            the maxBackupIndexAll to set
     */
    public void setMaxBackupIndexAll(String maxBackupIndexAll)
    {
        this.maxBackupIndexAll = maxBackupIndexAll;
    }

    /**
     * @return the maxFileSizeAll
     */
    public String getMaxFileSizeAll()
    {
        return maxFileSizeAll;
    }

    /**
     * @param maxFileSizeAll
     *            the maxFileSizeAll to set
     */
    public void setMaxFileSizeAll(String maxFileSizeAll)
    {
        this.maxFileSizeAll = maxFileSizeAll;
    }

    /**
     * Copied to the level element of the com.jaltatia.vsp logger on every update, whether or not
     * it changed.
     */
    private String levelVsp;

    /**
     * @return the levelVsp
     */
    public String getLevelVsp()
    {
        return levelVsp;
    }

    /**
     * @param levelVsp
     *            the levelVsp to set
     */
    public void setLevelVsp(String levelVsp)
    {
        this.levelVsp = levelVsp;
    }

    /**
     * @return the appendAll
     */
    public String getAppendAll()
    {
        return appendAll;
    }

    /**
     * @param appendAll
     *            the appendAll to set
     */
    public void setAppendAll(String appendAll)
    {
        this.appendAll = appendAll;
    }

    /**
     * Same roles as the ALLFILE fields, but for the EVENTLOG appender.
     */
    private String fileEvent;
    private String maxBackupIndexEvent;
    private String maxFileSizeEvent;
    private String appendEvent;

    /**
     * @return the fileEvent
     */
    public String getFileEvent()
    {
        return fileEvent;
    }

    /**
     * @param fileEvent
     *            the fileEvent to set
     */
    public void setFileEvent(String fileEvent)
    {
        this.fileEvent = fileEvent;
    }

    /**
     * @return the maxBackupIndexEvent
     */
    public String getMaxBackupIndexEvent()
    {
        return maxBackupIndexEvent;
    }

    /**
     * @param maxBackupIndexEvent
     *            the maxBackupIndexEvent to set
     */
    public void setMaxBackupIndexEvent(String maxBackupIndexEvent)
    {
        this.maxBackupIndexEvent = maxBackupIndexEvent;
    }

    /**
     * @return the maxFileSizeEvent
     */
    public String getMaxFileSizeEvent()
    {
        return maxFileSizeEvent;
    }

    /**
     * @param maxFileSizeEvent
     *            the maxFileSizeEvent to set
     */
    public void setMaxFileSizeEvent(String maxFileSizeEvent)
    {
        this.maxFileSizeEvent = maxFileSizeEvent;
    }

    /**
     * Copied to the root element's level on every update.
     */
    private String levelRoot;

    /**
     * @return the levelRoot
     */
    public String getLevelRoot()
    {
        return levelRoot;
    }

    /**
     * @param levelRoot
     *            the levelRoot to set
     */
    public void setLevelRoot(String levelRoot)
    {
        this.levelRoot = levelRoot;
    }

    /**
     * @return the appendEvent
     */
    public String getAppendEvent()
    {
        return appendEvent;
    }

    /**
     * @param appendEvent
     *            the appendEvent to set
     */
    public void setAppendEvent(String appendEvent)
    {
        this.appendEvent = appendEvent;
    }

    /**
     * Set true only after log4j.xml is saved and the script exits with zero.
     */
    private Boolean updated = false;

    /**
     * @return the updated
     */
    public Boolean getUpdated()
    {
        return updated;
    }

    /**
     * @param updated
     *            the updated to set
     */
    public void setUpdated(Boolean updated)
    {
        this.updated = updated;
    }

    private String status;

    /**
     * @return the status
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(String status)
    {
        this.status = status;
    }





    // default syslog rotation values, used until they are read from the system
    private int maxSyslogSize = 4096;
    /**
     * The size is kept in KB and converted to bytes only when passed to the script: the default
     * 4096 becomes 4194304. The count is passed to the script unchanged as a string.
     */
    private String maxVspSyslogCount = "20";
    
	public int getMaxSyslogSize()
	{
		return maxSyslogSize;
	}

	public void setMaxSyslogSize(int maxSyslogSize)
	{
		this.maxSyslogSize = maxSyslogSize;
	}

	public String getMaxVspSyslogCount()
	{
		return maxVspSyslogCount;
	}

	public void setMaxVspSyslogCount(String maxVspSyslogCount)
	{
		this.maxVspSyslogCount = maxVspSyslogCount;
	}


	/**
	 * Prefers toURI().getPath(), which decodes escapes such as %20 into a space; getFile() is the
	 * fallback and keeps the raw escaped form. Returns null when the class loader cannot find the
	 * resource.
	 */
	protected String getURL(String name)
    {
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        String url_getFile = null;
        if (url != null)
        {
            try
            {
                url_getFile = url.toURI().getPath();
            }
            catch (URISyntaxException e)
            {
                url_getFile = url.getFile();
            }
        }
        return url_getFile;
    }

    /**
     * Edits the parsed document in memory and saves it, then applies the syslog values. Any
     * exception on the way, including a failing script, lands in the single catch and shows the
     * failure message.
     */
    public void updateLog4j()
    {
        try
        {
            Document doc = null;

            if (logger.isInfoEnabled())
                logger.info("*******Log4jFilename=" + getLog4jfilename());

            // A missing file skips both the XML write and the syslog update.
            if (isFileValid(getLog4jfilename()))
            {

                // Parse the log4j file
                Log4jReader sax = new Log4jReader();
                doc = sax.saxInitialise(getLog4jfilename());

                // Get the root node, Iterate to reach children
                Iterator<Element> item = sax.getRootElement(doc);

                // read the tags and child tags
                while (item.hasNext())
                {
                    Element el = item.next();

                    // reached child node
                    if ("ALLFILE".equals(el.getAttributeValue("name")))
                    {
                        List<Element> pr = sax.getChildren(el, "ALLFILE", "param");

                        // Set MaxBackups for AllFile
                        if (sax.getParam(pr, "MaxBackupIndex", "name").equals("MaxBackupIndex"))
                        {
                            // Null means the page supplied no value, so the existing value stays
                            // in the file.
                            if (getMaxBackupIndexAll() != null)
                            {
                                sax.setParam(pr, "MaxBackupIndex", getMaxBackupIndexAll());
                                if (logger.isInfoEnabled())
                                    logger.info("MaxBackups is changed: " + getMaxBackupIndexAll());
                            }
                        }

                        // Set MaxFileSize for AllFile
                        if (sax.getParam(pr, "MaxFileSize", "name").equals("MaxFileSize"))
                        {
                            if (maxFileSizeAll != null)
                            {
                                // Restores the suffix that getLog4jAttributes stripped: a field
                                // value of 512 is written as 512KB.
                                sax.setParam(pr, "MaxFileSize", getMaxFileSizeAll()+"KB");
                                if (logger.isInfoEnabled())
                                    logger.info("MaxFileSize: " + getMaxFileSizeAll());
                            }

                        }

                    }
                    else if ("EVENTLOG".equals(el.getAttributeValue("name")))
                    {
                        List<Element> pr = sax.getChildren(el, "EVENTLOG", "param");

                        // Set MaxBackups for EventLog
                        if (sax.getParam(pr, "MaxBackupIndex", "name").equals("MaxBackupIndex"))
                        {
                            if (maxBackupIndexEvent != null)
                            {
                                sax.setParam(pr, "MaxBackupIndex", getMaxBackupIndexEvent());
                                if (logger.isInfoEnabled())
                                    logger.info("MaxBackups is changed: " + getMaxBackupIndexEvent());
                            }

                        }

                        // Set MaxFileSize for EventLog
                        if (sax.getParam(pr, "MaxFileSize", "name").equals("MaxFileSize"))
                        {
                            if (maxFileSizeEvent != null)
                            {
                                sax.setParam(pr, "MaxFileSize", getMaxFileSizeEvent()+"KB");
                                if (logger.isInfoEnabled())
                                    logger.info("MaxFileSize: " + getMaxFileSizeEvent());
                            }

                        }

                    }
                    else if ("com.jaltatia.vsp".equals(el.getAttributeValue("name")))
                    {
                        // JDOM's getChild returns null when no level child exists; the
                        // setAttribute call then throws, and the catch reports failure.
                        Element level = el.getChild("level");
                        // Set Level for com.jaltatia.vsp
                        level.setAttribute("value", getLevelVsp());
                        if (logger.isInfoEnabled())
                            logger.info("com.jaltatia.vsp Level: " + getLevelVsp());
                    }

                    // Get the root level
                    else if ("root".equals(el.getName()))
                    {
                        Element level = el.getChild("level");
                        // Set Level for root
                        level.setAttribute("value", getLevelRoot());
                        if (logger.isInfoEnabled())
                            logger.info("root Level: " + getLevelRoot());
                    }

                }

                // Call the writeXML method
                Log4jReader.writeXmlFile(doc, getLog4jfilename());
                
                // write configuration values for script for syslog acquired from page to system
                writeSyslogConfValues();

                // Reached only after log4j.xml has been written and the syslog script has run. A
                // non-zero script exit throws, so the failure message is shown instead.
                this.setUpdated(true);
                addAuditLog("Configuration Updated Successfully");
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                        "logging_configuration_success", message_not_found, null, null);
                logger.info("Configuration Updated Successfully");
            }
            else
            {
                logger.error(new EventMsg(MsgCodes.A_LOG4JNOTFOUND));
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "logging_configuration_failure", message_not_found, null, null);
            }
        }
        catch (Exception e)
        {
            // Every failure logs the same not-found event code, whatever its real cause.
            logger.error("Error updating logging configuration: " + e.getStackTrace());
            logger.error(new EventMsg(MsgCodes.A_LOG4JNOTFOUND));
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "logging_configuration_failure", message_not_found, null, null);
        }
    }

    /**
     * Loads the form fields from disk and always returns null. Fields for params the file lacks
     * keep their earlier values.
     */
    public String getLog4jAttributes()
    {
        Document doc = null;
        String value = null;

        if (isFileValid(getLog4jfilename()))
        {

            // Parse the log4j file
            Log4jReader sax = new Log4jReader();
            doc = sax.saxInitialise(getLog4jfilename());

            // Get the root node, Iterate to reach children
            Iterator<Element> item = sax.getRootElement(doc);

            // read the tags and child tags
            while (item.hasNext())
            {

                // reached child node
                Element el = item.next();

                // Appenders are told apart by their name attribute; elements that match no branch
                // are skipped.
                if ("ALLFILE".equals(el.getAttributeValue("name")))
                {
                    List<Element> pr = sax.getChildren(el, "ALLFILE", "param");

                    // Get Name for AllFile
                    if (sax.getParam(pr, "File", "name").equals("File"))
                    {
                        value = sax.getParam(pr, "File", "value");
                        logger.fine("Name: " + value);
                        setFileAll(value);
                    }

                    // Get MaxBackups for AllFile
                    if (sax.getParam(pr, "MaxBackupIndex", "name").equals("MaxBackupIndex"))
                    {
                        value = sax.getParam(pr, "MaxBackupIndex", "value");
                        logger.fine("MaxBackups: " + value);
                        setMaxBackupIndexAll(value);
                    }

                    // Get Append for AllFile
                    if (sax.getParam(pr, "Append", "name").equals("Append"))
                    {
                        value = sax.getParam(pr, "Append", "value");
                        logger.fine("Append: " + value);
                        setAppendAll(value);
                    }

                    // Get MaxFileSize for AllFile
                    if (sax.getParam(pr, "MaxFileSize", "name").equals("MaxFileSize"))
                    {
                        value = sax.getParam(pr, "MaxFileSize", "value");
                        // Strips the suffix so the page edits a bare number: 2048KB becomes 2048.
                        // A value without KB, such as 10MB, is stored as it is.
                        if (value.indexOf("KB") != -1)
                        {
                            logger.fine("MaxFileSize: " + value);
                            value = value.substring(0, value.indexOf("KB"));
                        }
                        setMaxFileSizeAll(value);
                    }
                }

                else if ("EVENTLOG".equals(el.getAttributeValue("name")))
                {
                    List<Element> pr = sax.getChildren(el, "EVENTLOG", "param");

                    // Get Name for EventLog
                    if (sax.getParam(pr, "File", "name").equals("File"))
                    {
                        value = sax.getParam(pr, "File", "value");
                        logger.fine("Name: " + value);
                        setFileEvent(value);
                    }

                    // Get MaxBackups for EventLog
                    if (sax.getParam(pr, "MaxBackupIndex", "name").equals("MaxBackupIndex"))
                    {
                        value = sax.getParam(pr, "MaxBackupIndex", "value");
                        logger.fine("MaxBackups: " + value);
                        setMaxBackupIndexEvent(value);
                    }

                    // Get Append for EventLog
                    if (sax.getParam(pr, "Append", "name").equals("Append"))
                    {
                        value = sax.getParam(pr, "Append", "value");
                        logger.fine("Append: " + value);
                        setAppendEvent(value);
                    }

                    // Get MaxFileSize for EventLog
                    if (sax.getParam(pr, "MaxFileSize", "name").equals("MaxFileSize"))
                    {
                        value = sax.getParam(pr, "MaxFileSize", "value");
                        // Same suffix stripping as for ALLFILE.
                        if (value.indexOf("KB") != -1)
                        {
                            logger.fine("MaxFileSize: " + value);
                            value = value.substring(0, value.indexOf("KB"));
                        }
                        setMaxFileSizeEvent(value);
                    }
                }

                else if ("com.jaltatia.vsp".equals(el.getAttributeValue("name")))
                {
                    Element level = el.getChild("level");
                    // Get Level for com.jaltatia.vsp
                    value = level.getAttributeValue("value");
                    logger.fine("com.jaltatia.vsp Level: " + value);
                    setLevelVsp(value);
                }

                // Get the root level
                else if ("root".equals(el.getName()))
                {
                    Element level = el.getChild("level");
                    // Get Level for root
                    value = level.getAttributeValue("value");
                    logger.fine("root Level: " + value);
                    setLevelRoot(value);
                }
            }

        }
        else
        {
            // Only logged; the syslog values are still loaded below.
            logger.error(new EventMsg(MsgCodes.A_LOG4JNOTFOUND));
        }

        // After reading log4j, read the configuration for syslog
        getSyslogConfValues();

		return null;
    }

    /**
     * Expects the script's first output line to be a size in bytes and its second to be a count.
     * On a non-zero exit the error is logged and both fields keep their defaults or earlier
     * values.
     */
    public void getSyslogConfValues()
    {
        CommandExecutor ce = new CommandExecutor();
 		CommandExecutorOutput out = ce.execute(VSP_RSYSLOG_ROTATE_SCRIPT);
 		
 		if (out.getExitValue() != 0)
 		{
 			logger.error(new EventMsg(MsgCodes.A_SYSLOG_ROTATE_CONF));
 		}
 		else
 		{
 			// Fewer than two lines, or a first line that is not a plain integer (a trailing
 			// carriage return counts), throws out of this method to the caller.
 			String[] result = out.getOutput().split("\n");

            String value = result[0];
            logger.fine("Max syslog size: BEFORE " + value);
            logger.fine("Max syslog size: AFTER conversion" + bytesToKb(value));
            logger.fine("Max syslog size:" + value);
            // Stored in KB, truncated: 4194304 gives 4096, and 5000 gives 4.
            setMaxSyslogSize(bytesToKb(value));
	
            value = result[1];
            logger.fine("Max syslog count:" + value);
            setMaxVspSyslogCount(value);
 		}	
        
    }
    
    /**
     * Passes the size converted back to bytes, plus the count, as script arguments. A non-zero
     * exit is logged and then thrown as an IllegalStateException.
     */
    protected void writeSyslogConfValues()
    {
    	// call the vsp_rsyslog_rotate.sh script that will update the configuration
        CommandExecutor ce = new CommandExecutor();
        // Arguments are passed as an array, one per element: a size of 4096 KB goes out as 4194304
        // next to the count string.
        String[] cmd = {VSP_RSYSLOG_ROTATE_SCRIPT, Long.toString(kbToBytes(getMaxSyslogSize())), getMaxVspSyslogCount()};
        CommandExecutorOutput out = ce.execute(cmd);
    	if (out.getExitValue() != 0)
    	{
    		logger.error(new EventMsg(MsgCodes.A_SYSLOG_ROTATE_CONF));
    		throw new IllegalStateException("Syslog rotation script exited with " + out.getExitValue());
    	}
    }
    
    /**
     * Integer division truncates: 1500 gives 1. Input that parseInt rejects throws
     * NumberFormatException.
     */
    public static int bytesToKb(String bytes)
    {
    	return (Integer.parseInt(bytes) / KILOBYTES);
    }
    
    /**
     * The parameter is a long, so an int KB value is widened first and the product cannot overflow
     * int: 2097152 KB gives 2147483648.
     */
    public static long kbToBytes(long kb)
    {
    	return (kb * KILOBYTES);
    }

    /**
     * Builds a new array on each call, ordered from FATAL to FINE. The stored values are the fixed
     * level names and only the labels are localized.
     */
    public SelectItem[] getLevelList()
    {
        SelectItem[] levelList =   { new SelectItem("FATAL", MessageDisplayUtil.constructMessageFromResourceBundle(LOGGING_LEVEL_FATAL, LOGGING_LEVEL_FATAL_DEF)),
        		                     new SelectItem("ERROR", MessageDisplayUtil.constructMessageFromResourceBundle(LOGGING_LEVEL_ERROR, LOGGING_LEVEL_ERROR_DEF)),
        		                     new SelectItem("WARN", MessageDisplayUtil.constructMessageFromResourceBundle(LOGGING_LEVEL_WARN, LOGGING_LEVEL_WARN_DEF)),
        		                     new SelectItem("INFO", MessageDisplayUtil.constructMessageFromResourceBundle(LOGGING_LEVEL_INFO, LOGGING_LEVEL_INFO_DEF)),
                                     new SelectItem("FINE", MessageDisplayUtil.constructMessageFromResourceBundle(LOGGING_LEVEL_FINE, LOGGING_LEVEL_FINE_DEF)) };

        return levelList;
    }

    /**
     * new File(null) throws NullPointerException, which leaves f null and returns false. The
     * message is logged only when fine logging is on, and then at error level.
     */
    protected Boolean isFileValid(String file)
    {
        
        File f = null;
        try {            
        	f = new File(file);
        }
        catch (Exception e) {
            if (logger.isFineEnabled()) {
                logger.error("Problem accessing the file" + e.getMessage());
            } 
        }
        if (f != null) return f.exists();
        else return false;

    }

    
   
    /**
     * Returns the view path for this page.
     */
    public String load()
    {
        return "/sysmaint/logging-configuration.action";
    }
    
    /**
     * Injected by Seam and passed to every message display call in this class.
     */
    @In
    FacesMessages facesMessages;
    /**
     * Passed as the not-found text argument to each message display call in this class.
     */
    public static String message_not_found = "Message to display not found.";
}
