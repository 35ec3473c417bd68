package com.jaltatia.vsp.webconsole.action.security.loginBanner;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Class to split banner text into lines and break overly long words into lines of the max allowed length.
 */
public class LoginBannerFormatterImpl implements LoginBannerFormatter
{
    private static Logger logger = LoggerHelper.getLogger(LoginBannerFormatterImpl.class);
    
    private static String WHITESPACE_CHARS_FOR_HTML = " \n\r\t";  // \t : ctrl+i *enter
    
    /** 
     * Resulting formatted and separated lines of banner text.
     */
    List<String> bannerTextLines = new ArrayList<String>();

    
    public LoginBannerFormatterImpl()
    {
    }
    
    
    /**
     * Format the banner text lines.
     * 
     * Any run of non-whitespace characters longer than the max allowed length is broken into
     * multiple lines of exactly the max allowed length. The text is then split into separate
     * tokens at the line separators, which are kept as tokens of their own.
     * 
     * @param bannerText the raw banner text.
     * @param nl2br when true, line separators are replaced by html <br/> elements.
     * 
     * @return the split lines of banner text, including the line separator tokens.
     */
    public List<String> format(String bannerText, boolean nl2br)
    {
        // normalize CRLF line endings to LF
        String banner = new String(bannerText).replaceAll("\r\n", "\n");
        
        // Long words are broken before splitting, so the newlines inserted there also become
        // separator tokens below.
        banner  = formatLines(banner);

        
        // Delimiters are returned as tokens. CRLF is already reduced to LF, so "ab\n\ncd" gives
        // ["ab", "\n", "\n", "cd"], and a lone "\r" still becomes its own token. A null bannerText
        // has already thrown at new String.
        StringTokenizer strtok = new StringTokenizer(banner, "\r\n", true);
        String token = "";
        while (strtok.hasMoreTokens())
        {
            token = strtok.nextToken();
            if (   token.equals("\r")
                || token.equals("\n")
              )
            {
                if (nl2br)
                {
                    token = "<br/>";
                }
            }
            
            // The list is never cleared, so a second format call on the same instance appends to
            // the first result.
            bannerTextLines.add(token);
        }

        return bannerTextLines;
    }
    
    
    private String formatLines(String line)
    {
        String resultStr = line;
        
        logger.info("formatLines");
        
        // Text of 80 characters or fewer in total is returned unchanged, even if it contains no
        // whitespace.
        if (line.length() > LoginBannerConstants.MAX_LOGIN_BANNER_CONTINUOUS_CHARACTERS_PER_LINE)
        {
            
            
            // Tokenize the string at the hidden characters (' ', '\n', '\r', '\t')  and determine the max char per line.
            // Include the white space as part of the token since for formatting lines we do care.
            StringTokenizer strtok = new StringTokenizer (line, WHITESPACE_CHARS_FOR_HTML, true);
            
            logger.info("Strings split on whitespaces are:");
            StringBuffer strbuf = new StringBuffer();
            while (strtok.hasMoreTokens())
            {
                String token = strtok.nextToken();
                // Whitespace delimiters come back as one-character tokens, so they always take
                // this branch.
                if (token.length() <= LoginBannerConstants.MAX_LOGIN_BANNER_CONTINUOUS_CHARACTERS_PER_LINE)
                {
                    strbuf.append(token);
                    logger.fine("Whitespace or line of text = [" + token + "]");
                }
                else
                {
                    // Line split into separate strings of at most 80 (MAX_LOGIN_BANNER_CONTINUOUS_CHARACTERS_PER_LINE) characters per line.
                    // I.e. token longer then valid Line and break tokens into lines.
                    logger.info("line of text greater then " + LoginBannerConstants.MAX_LOGIN_BANNER_CONTINUOUS_CHARACTERS_PER_LINE
                                +" chars:\n[" + token + "]");
                    int index = 0;
                    int count = 0;
                    // For a 170-character token, this adds [0,80) and [80,160), each followed by
                    // "\n", and then the 10-character rest with no newline. For exactly 160
                    // characters the rest is empty, so the output ends in "\n".
                    for (index = 0, count = 0; (index+LoginBannerConstants.MAX_LOGIN_BANNER_CONTINUOUS_CHARACTERS_PER_LINE) <= token.length(); count++)
                    {
                        String formattedLine = token.substring(index, index+LoginBannerConstants.MAX_LOGIN_BANNER_CONTINUOUS_CHARACTERS_PER_LINE);
                        strbuf.append(formattedLine).append("\n");  // the new line will be converted by nl2br when enabled.
                        logger.fine( "formatted line of text[" + count + "] = [" + formattedLine + "\n" + "]");
                        
                        index += LoginBannerConstants.MAX_LOGIN_BANNER_CONTINUOUS_CHARACTERS_PER_LINE;
                    }
                    
                    // now the remaining data in the split token, add into the string buffer.
                    strbuf.append(token.substring(index, token.length()));
                    
                }
            } // end while
            
            resultStr = strbuf.toString();
            logger.info("Final Formatted line:\n[" + resultStr + "]");
        }
        
        
        return resultStr;
    }
}
