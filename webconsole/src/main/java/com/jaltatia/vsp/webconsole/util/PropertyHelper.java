package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Property utility functions.
 */
public class PropertyHelper {
    private static final Logger logger = LoggerHelper.getLogger(PropertyHelper.class);
    
    private PropertyHelper() {
        // prevent instantiation
    }
    
    /**
     * String to Properties conversion helper method
     * @param strProperties properties as an ASCII String.
     * @return properties object from String
     */
    public static Properties readPropFromString( String strProperties) {
        Properties props = new Properties();
        // Null or empty input gives an empty Properties, never null.
        if (!StringUtils.isEmpty(strProperties)) {
            try {
                props.load(new StringReader(strProperties));
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("Error while reading properties", e);
            }
        }
        return props;
    }

    /**
     * String to Properties conversion helper method.
     * Caveat: this method is _NOT_ able to deal with any escaping / quoting.
     * Its goal is just to parse very simple properties files.
     * 
     * @param strProperties properties as an ASCII String.
     * @return properties object from String
     */
    public static Properties readPropFromStringNoEscape( String strProperties) {
        Properties props = new Properties();
        
        if (!StringUtils.isEmpty(strProperties)) {
            // Splits on "\n" only. A "\r" left over from CRLF input is removed by the trim below.
            // Lines without "=" are skipped, and a repeated key keeps its last value.
            String[] lines = strProperties.split("\\n");
            for (String l : lines) {
                int eqPos = l.indexOf("=");
                if (eqPos != -1) {
                    // Only the first "=" separates, e.g. " a = b=c " gives key "a" and value
                    // "b=c".
                    String name = l.substring(0, eqPos);
                    String value = "";
                    // eqPos is at most length-1, so this holds. "key=" gives an empty value.
                    if (l.length() > eqPos) {
                        value = l.substring(eqPos + 1);
                    }
                    props.put(name.trim(), value.trim());
                }
            }
        }
        return props;
    }

    /**
     * @param props properties to get the value from
     * @param key the key for the property to get
     * @param defaultValue value used when the property is not set
     * @return the value for the property named "key" is returned, defaultValue if nothing else was found
     */
    public static String getStringProperty(Properties props, String key, String defaultValue) {
    	// With null props the defaultValue comes back untrimmed. Values that are found are
    	// trimmed.
    	String property = defaultValue;
    	if (null != props) {
    		property = props.getProperty(key, defaultValue);
    		if (null != property) {
    			property = property.trim();
    		}
    	}
    	return property;
    }
    
    public static String getStringProperty(Properties props, String key) {
    	String property = null;
    	if (null != props) {
    		property = props.getProperty(key);
    		if (null != property) {
    			property = property.trim();
    		}
    	}
    	return property;
    }
    
    public static boolean getBoolProperty(Properties props, String key) {
        // A missing key reads as "no", i.e. false. Only yes, true, 1 and up, in any case, count as
        // true.
        String property = getStringProperty(props, key, "no");
        property = property.toLowerCase();
        if (("yes".equals(property)) || ("true".equals(property)) || ("1".equals(property)) || ("up".equals(property))) {
            return true;
        }
        return false;
    }
    
    public static long getLongProperty(Properties props, String key) {
        // A missing key and an unparsable value both give -1, indistinguishable from an explicit
        // -1. Only the parse failure is logged.
        String property = getStringProperty(props, key, "-1");
        long res = -1;
        property = property.toLowerCase();
        try {
            res = Long.parseLong(property);
        } catch (Exception ex) {
            logger.error("Error reading property " + key, ex);
        }
        return res;
    }
    
    /**
     * ["a","b"] gives "a,b"; null or empty gives "". Empty elements keep their commas (["","x"]
     * gives ",x"), and null elements appear as "null".
     */
    public static String listToCommaSeparatedString(List<String> l) {
    	if(l == null) {
    		return "";
    	}
    	
    	StringBuffer ret = new StringBuffer();
    	for(String s : l) {
    		ret.append(s);
    		ret.append(',');
    	}
    	if(ret.length() > 0) {
    		return ret.substring(0, ret.length() - 1);    		
    	} else {
    		return "";
    	}
    }
    
    /**
     * Unlike readPropFromString, this returns null, not an empty Properties, when the file is
     * missing or unreadable.
     */
    public static Properties loadProperties(String filePath) {
        Properties props = new Properties();
        FileInputStream inStream = null;

        try {
            inStream = new FileInputStream(filePath);
            props.load(inStream);
        } catch (FileNotFoundException e) {
            logger.error("File " + filePath + " doesn't exist.");
            return null;
        } catch (IOException ioe) {
            logger.error("Exception occured when reading the property files " + filePath + ":" + ioe.getMessage());
            return null;
        } finally {
            // The stream is closed on every path. Close errors are ignored so they cannot replace
            // the result.
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (Exception ex) {
                    // ignore error
                }
                inStream = null;
            }
        }
        return props;
    }
}
