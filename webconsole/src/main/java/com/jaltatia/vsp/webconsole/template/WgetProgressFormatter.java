package com.jaltatia.vsp.webconsole.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to make the wget output easier to parse.
 * wget prints its output using a progress bar that may contain spaces making 
 * parsing the output difficult.
 * 
 * This class provides methods to format the output and to parse a percentage 
 * complete value from the output of wget as it is downloading a file.
 *
 */
public class WgetProgressFormatter {
    /**
     * This method formats the output of wget by replacing spaces inside the progress bar with underscores.
     * 
     * @param line  the text that need to be formatted
     * @return      the formatted output
     */
    public String format(String line) {
        // Null input gives null output.
        if( line == null ) {
            return null;
        }
        StringBuffer strBuffer = new StringBuffer(line.length());
        boolean firstBrace = false;
        for( int i = 0; i < line.length(); i++ ) {
            char ch = line.charAt(i);
            // Inside a bracket run, spaces become underscores. The first ']' ends the run and is
            // kept, and a second '[' does not nest. Example: "45% [==>   ] 1,234" becomes "45%
            // [==>___] 1,234".
            if( firstBrace ) {
                if( ch == ']' ) {
                    firstBrace = false;
                }
                if( ch == ' ' ) {
                    strBuffer.append('_');
                }
                else {
                    strBuffer.append(ch);
                }
            }
            else {
                if( ch == '[' ) {
                    firstBrace = true;
                }
                strBuffer.append(ch);
            }
            
        }
        return strBuffer.toString();
    }
    
    /**
     * This method parses a percentage complete value from a line of output from wget.
     * 
     * @param line  the text from which percentage is to be parsed
     * @return      the percentage complete value if found in the line otherwise -1
     */
    public int parsePercentComplete(String line) {
        
        int percentPos = line.indexOf("%");
        if( percentPos != -1 ) {
            try {
                // The number must begin the line and run up to the first '%'. "45% ..." gives 45,
                // but " 45%" fails parseInt and gives -1.
                return Integer.parseInt(line.substring(0, percentPos));
            }
            catch( Exception ex ) {
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * This method parses an estimated time of completion value from a line of output from wget.
     * 
     * @param line  the text from which the eta is to be parsed
     * @return      the eta string if found in the line otherwise null
     */
    public String parseEta(String line) {
        // Upper-case "ETA" is looked for before lower-case "eta".
        int pos = line.indexOf("ETA");
        if( pos == -1 ) {
             pos = line.indexOf("eta");
        }
        if( pos != -1 ) {
            // The offset skips the three letters plus one separator. "eta 1m 30s" gives "1m 30s".
            return line.substring(Math.min(pos+4, line.length())).trim();
        }
        return null;
    }
    
    /**
     * This method parses an estimated time of completion value from a line of output from wget.
     * It returns the value as a count of seconds.
     * 
     * @param line  the text from which the eta seconds are to be parsed
     * @return      the eta value in seconds if found in the line otherwise -1
     */
    public int parseEtaSeconds(String line) {
        
        String timeStr = parseEta(line);
        if( timeStr == null ) {
            return -1;
        }
        // Each pattern must match the whole ETA string, tried in this order. "1m 30s" gives 90,
        // "01:30" gives 90 and "45s" gives 45. Anything else, such as "1:02:03", gives -1.
        Pattern pattern = Pattern.compile("(\\d+)m (\\d+)s");
        Matcher matcher = pattern.matcher(timeStr);
        if( matcher.matches() ) {
            return Integer.parseInt(matcher.group(1))*60 + Integer.parseInt(matcher.group(2));
        }
        
        pattern = Pattern.compile("(\\d+):(\\d+)");
        matcher = pattern.matcher(timeStr);
        if( matcher.matches() ) {
            return Integer.parseInt(matcher.group(1))*60 + Integer.parseInt(matcher.group(2));
        }
        
        pattern = Pattern.compile("(\\d+)s");
        matcher = pattern.matcher(timeStr);
        if( matcher.matches() ) {
            return Integer.parseInt(matcher.group(1));
        }
        
        return -1;
    }
}
