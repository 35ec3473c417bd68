package com.jaltatia.vsp.webconsole.action.security.loginBanner;

/**
 * Holds banner file paths, length limits and shell commands. Both paths are the same file,
 * /etc/issue.
 */
public class LoginBannerConstants
{
    /** Login Banner File on cdom.  This login_banner file is the copy of the tmp banner file */
    public static String CDOM_LOGIN_BANNER_FILE         = "/etc/issue";     // Information put into login_banner text file.

    /** Temporary Login Banner File on cdom, copied over the real login banner file. */
    public static String CDOM_TEMP_LOGIN_BANNER_FILE    = "/tmp/temp_login_banner.txt";

    public static String DOM0_LOGIN_BANNER_FILE         = "/etc/issue";
    
    public static final short MAX_LOGIN_BANNER_HEADER_LINES                =  1;
    public static final short MAX_LOGIN_BANNER_HEADER_CHARACTERS           = 80;
    /**
     * The formatter cuts runs of non-whitespace at this length.
     */
    public static final short MAX_LOGIN_BANNER_CONTINUOUS_CHARACTERS_PER_LINE = 80;
    public static final short MAX_LOGIN_BANNER_LINES                       = 19;  // This limit value is without including header.
    public static final short MAX_LOGIN_BANNER_CHARACTERS                  = 1500;
    
    /**
     * These command strings are built once when the class initializes. Later assignments to the
     * non-final path fields do not change them.
     */
    public static final String DELETE_LOGIN_BANNER_ON_DOM0 = "rm -f " + DOM0_LOGIN_BANNER_FILE;
    public static final String DELETE_LOGIN_BANNER_ON_CDOM = "sudo rm -f " + CDOM_LOGIN_BANNER_FILE;
    public static final String COPY_TEMP_TO_REAL_LOGIN_BANNER_ON_CDOM  = "sudo cp -fp " + CDOM_TEMP_LOGIN_BANNER_FILE
                                                                                 + " " + CDOM_LOGIN_BANNER_FILE;
}
