package com.jaltatia.vsp.webconsole.action.security.loginBanner;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

/**
 * This is a conversation-scoped Seam component named "loginBanner". The text it has read stays
 * cached for the whole conversation.
 */
@Scope(ScopeType.CONVERSATION)
@Name("loginBanner")
public class LoginBannerReaderImpl implements LoginBannerReader, Serializable
{
    private static Logger logger = Logger.getLogger(LoginBannerReaderImpl.class);
    
    /**
     * This can be null when no Faces context injects it, which is why the error path checks it.
     */
    @In
    @Out(required = false, value = "facesMessages")
    FacesMessages facesMessages;
    
    private String   bannerText         = "";
    /**
     * bannerText starts at the first "\n" and keeps it. "Title\nLine1" gives header "Title" and
     * text "\nLine1".
     */
    private String   bannerHeaderText   = "";  // header is 1st line of Login Banner text read from the file.
    
    private List<String>   bannerTextLines = new ArrayList<String>();
    
    
    
    public LoginBannerReaderImpl()
    {
    }
    
    
    /**
     *  Check that the login banner text file exists. 
     *  Notes:
     *  - If does not exist then not configured else it is configured. 
     * 
     * @return true if login banner text file exists.
     */
    public boolean isLoginBannerConfigured()
    {
        File bannerFile = new File(LoginBannerConstants.CDOM_LOGIN_BANNER_FILE);
        return bannerFile.exists();
    }
    
    /**
     * Reads the file first, if needed. getBannerText does not; it formats whatever readLoginBanner
     * last stored, which is "" until that has run.
     */
    public String getBannerHeaderText()
    {
        readLoginBanner();
        return bannerHeaderText;
    }
    
    /**
     * Get all of the banner text  as one string.  I.e. every line is returned.
     * 
     * @return the banner text without the header.
     */
    public String getBannerText()
    {
        // split text into lines.
        // The new lines are NOT converted into <br/>
        getBannerTextLines(false, true);

        // append all the banner text lines into one string and than return the string.
        StringBuffer strbuf = new StringBuffer();
        for (String str: bannerTextLines)
        {
            strbuf.append(str);
        }

        return strbuf.toString();
    }
    
    /**
     * Return all the split lines of login banner text.
     * 
     * Also convert all carraige returns to html <br/> if enabled.
     * 
     * @param nl2br - When true convert new lines into <br/> html elements. When false leave carraige return \r and newline \n unchanged.
     * @param checkIfBannerConfigured - the lines are only recomputed when this is true and the banner file exists.
     * 
     * @return the split out formatted lines of configured login banner text.  (1st line is in header)
     */
    public List<String> getBannerTextLines(boolean nl2br, boolean checkIfBannerConfigured)
    {
        logger.info("Entering getBannerTextLines: ");
        // If the check is off or the file is missing, this returns the previously stored list,
        // which starts empty.
        if (checkIfBannerConfigured && isLoginBannerConfigured())
        {
            LoginBannerFormatter bannerFormatter = LoginBannerFormatterFactory.createLoginBannerFormatter();
            // A new formatter each time replaces the list instead of adding to it.
            bannerTextLines = bannerFormatter.format(bannerText, nl2br);            
        }
        
        return bannerTextLines;
    }
    
    
    /**
     * Populate the member variable bannerHeaderText and bannerText with contents from configured banner text file.
     */
    public void readLoginBanner()
    {
        logger.info("Entering readLoginBanner: ");
        
        // no point in reading the login banner text from a file if a file does not exist.
        if (isLoginBannerConfigured())
        {
            // Only non-blank text counts as cached. An empty or whitespace-only file is read again
            // on every call, and edits to a non-blank file are not seen during the conversation.
            if ( StringUtils.isNotBlank(this.bannerText) )
            {
                // If the banner text has already been read from the file then don't read the file again.
                logger.info("Login banner already Read.  Not reading it again.");
                return;
            }
            
            try
            {
                logger.info("reading banner text from login_banner.txt file.");
                String text = readFileToString(LoginBannerConstants.CDOM_LOGIN_BANNER_FILE);
                
                if ( StringUtils.isNotBlank(text) )
                {
                    int firstNewLineIndex = text.indexOf("\n");
                    // With no newline the whole text is header and bannerText becomes "".
                    if (firstNewLineIndex < 0)
                    {
                        // single line without a line separator: it is all header.
                        firstNewLineIndex = text.length();
                    }
                    
                    bannerHeaderText = text.substring(0, firstNewLineIndex);
                    bannerText = text.substring(firstNewLineIndex, text.length());
                }
                else
                {
                    // A blank file leaves header and text at their previous values.
                    logger.warn("Cdom Login Banner File: [" + LoginBannerConstants.CDOM_LOGIN_BANNER_FILE + "] is Empty."
                                 + "  The Login banner file should either exist or not.");
                }
            }
            catch (IOException ioe)
            {
                logger.error("Error: Unable to read the login banner text from file: [" + LoginBannerConstants.CDOM_LOGIN_BANNER_FILE + "]\n"
                             + ioe.toString());
                ioe.printStackTrace();
                
                if (this.facesMessages != null)
                {
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                                                     facesMessages,
                                                                    "security_login_banner_cannot_be_read",
                                                                    "Unable to read Login banner." 
                                                                    , null
                                                                    , null
                                                                   );
                }
            }
        }
        logger.info("\n\n\nLogin Banner Header:\n[" + bannerHeaderText + "]");
        logger.info("\n\nLogin Banner:\n[" + bannerText + "]");
    }
    
    
    
    /**
     * Read a file into a string.
     * 
     * @param filename
     * @return the text content of file.
     * @throws IOException
     */
    public String readFileToString(String filename) throws IOException
    {
        // The single-argument commons-io overload decodes with the platform default charset.
        return FileUtils.readFileToString(new File(filename));
    }
    
    
    public void setFacesMessages(FacesMessages facesMessages)
    {
        this.facesMessages = facesMessages;
    }
}
