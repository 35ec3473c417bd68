package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.EncodingException;
import com.jaltatia.vsp.security.SecurityUtils;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.validators.HostnameValidator;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.jboss.seam.faces.FacesMessages;

/**
 * This holds the enterprise LDAP settings edited in the web console. It converts them to and from
 * a Properties file, with the password stored encoded, and it can test them against a live server.
 */
public class EnterpriseLDAPConfigurationBean
{
    private static Logger logger = LoggerHelper.getLogger(EnterpriseLDAPConfigurationBean.class);

    private static final String ENCRYPTION_KEY_FOR_ENTERPRISE_LDAP_PASSWORD = "ENCRYPTION_KEY_PLACEHOLDER";
    private String mockEncryptionKey;
 
    private final String map_key_enterpriseLDAPEnabled = "entLDAPONOFF";
    private final String map_key_tlsEnabled = "tlsONOFF";

    private final String map_key_providerURL = "providerURL";
    private final String map_key_portNo = "port";
    private final String map_key_baseDN = "baseDN";
    private final String map_key_userName = "userName";
    private final String map_key_user_attribute = "userAttribute";
    private final String map_key_adminAttrs = "adminAttrs";
    private final String map_key_adAdminAttrs = "adAdminAttrs";
    private final String map_key_userPassword = "userPassword";
    /**
     * These keys are public because the stored property names for the group-search settings are
     * shared with other code. Renaming them breaks reading existing files.
     */
    public static String differentGroupSearchBaseOnOffKey   = "differentGroupSearchBaseOnOff";
    public static String differentGroupSearchBaseKey = "differentGroupSearchBase";
    public static String useFullUserDnKey = "useFullUserDn";
    public static String currentLdapSearchScopeKey = "currentLdapSearchScope";
    
    private FacesContext facesContext = null;
    
    private String providerURL;
    /**
     * "389" is the standard plain-LDAP port. It is not adjusted when TLS is switched on.
     */
    private String port = "389";
    private String baseDN;
    private String userName;
    private String userPassword;
    private boolean enterpriseLDAPEnabled = false;
    private boolean tlsEnabled = false;
    private String adminAttrs;
    private String adAdminAttrs;
    private String userAttribute;
    
    private boolean differentSearchBaseForGroupSearchEnabled;
    private String differentSearchBaseForGroupSearch;
    private boolean fullUserDnSubstitution;
    private List<SelectItem> availableLdapSearchScopes;
    private Integer currentLdapSearchScope;
    
    /* Creates a new instance of EnterpriseLDAPconfigurationBean */
    public EnterpriseLDAPConfigurationBean() {
    	// The scope list is built at construction time, so its labels use the locale of the
    	// request that created the bean.
    	availableLdapSearchScopes = initAvailableLdapSearchScopesList();
    }

    /**
     * The scheme prefix is chosen by tlsEnabled alone. The provider URL field holds only a host
     * name or IP address, as validateFields requires.
     */
    private static String LDAP_VAL = "ldap://";
    private static String LDAPS_VAL = "ldaps://";
    public static String TLS_STATUS_ON = "ON";
    public static String TLS_STATUS_OFF = "OFF";
    public static String LDAP_STATUS_ON = "ON";
    public static String LDAP_STATUS_OFF = "OFF";
    
    /**
     * Creates a configuration that uses the specified key instead of the built-in one.
     * @param mockEncryptionKey - un-encrypted master key
     */
    public EnterpriseLDAPConfigurationBean(String mockEncryptionKey) {
    	this();
    	this.mockEncryptionKey = mockEncryptionKey;
    }
    
    /**
     * Creates a fully populated configuration that uses the specified key instead of the built-in one.
     * @param providerURL
     * @param port
     * @param userAttribute
     * @param baseDN
     * @param userName
     * @param userPassword
     * @param enterpriseLDAPEnabled
     * @param differentSearchBaseForGroupSearchEnabled
     * @param differentSearchBaseForGroupSearch
     * @param useFullUserDnSubstitution
     * @param currentLdapSearchScope
     * @param adminAttrs
     * @param adAdminAttrs
     * @param mockEncryptionKey - un-encrypted mockEncryptionKey
     */
    public EnterpriseLDAPConfigurationBean(
    		String providerURL, 
    		String port,
    		String userAttribute,
    		String baseDN, 
    		String userName, 
    		String userPassword, 
    		boolean enterpriseLDAPEnabled, 
    		boolean differentSearchBaseForGroupSearchEnabled,
    		String differentSearchBaseForGroupSearch,
    		boolean useFullUserDnSubstitution,
    		Integer currentLdapSearchScope,
    		String adminAttrs,
    		String adAdminAttrs,
    		String mockEncryptionKey) {
    	// This chains through the one-argument constructor to the no-argument one, so the scope
    	// list is built before the fields are assigned.
    	this(mockEncryptionKey);
    	this.providerURL = providerURL;
    	this.port = port;
    	this.userAttribute = userAttribute;
    	this.baseDN = baseDN;
    	this.userName = userName;
    	this.userPassword = userPassword;
    	this.enterpriseLDAPEnabled = enterpriseLDAPEnabled;
    	this.differentSearchBaseForGroupSearchEnabled=differentSearchBaseForGroupSearchEnabled;
    	this.differentSearchBaseForGroupSearch = differentSearchBaseForGroupSearch;
    	this.fullUserDnSubstitution = useFullUserDnSubstitution;
    	this.currentLdapSearchScope = currentLdapSearchScope;
    	this.tlsEnabled = tlsEnabled;
    	this.adminAttrs = adminAttrs;
    	this.adAdminAttrs = adAdminAttrs;
    }

    /**
     * Returns the available ldap search scope strings, localized when defined,
     * wrapped in <code>SelectItem</code> instances according to the current <code>Locale</code>.
     *
     * @return a <code>List</code> of <code>SelectItem</code>, for example, subtree, onelevel, object.
     */
    protected List<SelectItem> initAvailableLdapSearchScopesList() {
        // The item values 0, 1 and 2 are the JNDI SearchControls constants OBJECT_SCOPE,
        // ONELEVEL_SCOPE and SUBTREE_SCOPE, so a stored scope can be passed straight to
        // setSearchScope.
        List<SelectItem> availableSearchScopes = new ArrayList<SelectItem>();
        // Locale.US is used when there is no current FacesContext, for example when the bean is
        // built outside a request. In that case the labels come from the US bundle or the given
        // default text. If facesContext was already set before the call, the locale also stays US.
        Locale locale = Locale.US;
        // Don't re-grab a facesContext if one is already provided.
        if (facesContext == null) {
        	facesContext = FacesContext.getCurrentInstance();
            if (facesContext != null) {
                locale = facesContext.getViewRoot().getLocale();
            }
        }
        // OBJECT scope.
        availableSearchScopes.add(
            new SelectItem(
                new Integer(0),
                ResourceBundleHelper.getInstance().getResourceValue("ldap_search_OBJECT_SCOPE", "OBJECT_SCOPE", locale)));
        // ONELEVEL scope
        availableSearchScopes.add(
            new SelectItem(
                new Integer(1),
                ResourceBundleHelper.getInstance().getResourceValue("ldap_search_ONELEVEL_SCOPE", "ONELEVEL_SCOPE", locale)));
        // SUBTREE scope.
        availableSearchScopes.add(
            new SelectItem(
                new Integer(2),
                ResourceBundleHelper.getInstance().getResourceValue("ldap_search_SUBTREE_SCOPE", "SUBTREE_SCOPE", locale)));
        return availableSearchScopes;
    }
    
    /**
     * A non-null key given to a constructor takes precedence over the built-in key for both
     * encoding and decoding.
     */
    private String getEncryptionKey() {

       if (mockEncryptionKey != null) {
    	   return mockEncryptionKey;
       }
  
       return ENCRYPTION_KEY_FOR_ENTERPRISE_LDAP_PASSWORD;
    }

    public String getProviderURL() {
        return providerURL;
    }
    
    public void setProviderURL(String providerURL) {
        this.providerURL = providerURL;
    }
    
    public String getBaseDN() {
        return baseDN;
    }
    
    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getUserPassword() {
        return userPassword;
    }
    
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
    
    public boolean isEnterpriseLDAPEnabled() {
        return enterpriseLDAPEnabled;
    }
    
    public void setEnterpriseLDAPEnabled(boolean enterpriseLDAPEnabled) {
        this.enterpriseLDAPEnabled = enterpriseLDAPEnabled;
    }

    public boolean isTlsEnabled() {
        return tlsEnabled;
    }
    
    public void setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    public String getAdminAttrs() {
    	return adminAttrs;
    }
    
    public void setAdminAttrs(String adminAttrs) {
        this.adminAttrs = adminAttrs;
    }

    public String getAdAdminAttrs() {
        return adAdminAttrs;
    }
    
    public void setAdAdminAttrs(String adAdminAttrs) {
        this.adAdminAttrs = adAdminAttrs;
    }

    public String getUserAttribute() {
        return userAttribute;
    }
    
    public void setUserAttribute(String userAttribute) {
        this.userAttribute = userAttribute;
    }
    
    /**
     * Validate the enterprise LDAP configuration fields for required data.
     * If data is missing, an error message is displayed.
     * 
     * @param facesMessages for any error message.
     * @return true only if all configuration fields have data, otherwise false.
     */
    public boolean validateFields(FacesMessages facesMessages) {

        // Every check runs and records its own message instead of stopping at the first failure,
        // so the user sees all problems at once. Each getter is dereferenced with length(), so all
        // text fields, and the group search base when its flag is on, must be non-null before this is called. An
        // empty string counts as missing.
        boolean isValid = true;
        
        // Validate enterprise LDAP configuration.
        if ( getProviderURL().length() < 1 ) {
            logger.error("LDAP server is missing");
            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                  facesMessages,  
                                                  "ent_ldap_server_missing", 
                                                  "LDAP server is missing",
                                                  null /* No params */,
                                                  null /* No exception to log*/ );
            isValid = false;
        }
        if ( getUserAttribute().length() < 1 ) {
            logger.error("User attribute is missing");
            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                  facesMessages,  
                                                  "ent_ldap_user_attr_missing", 
                                                  "User attribute is missing",
                                                  null /* No params */,
                                                  null /* No exception to log*/ );
            isValid = false;
        }
        if ( getPort().length() < 1 ) {
            logger.error("LDAP port is missing");
            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                  facesMessages,  
                                                  "ent_ldap_port_missing", 
                                                  "LDAP port is missing",
                                                  null /* No params */,
                                                  null /* No exception to log*/ );
            isValid = false;
        }
        if ( getBaseDN().length() < 1 ) {
            logger.error("Base DN is missing");
            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                  facesMessages,  
                                                  "ent_ldap_basedn_missing", 
                                                  "Base DN is missing",
                                                  null /* No params */,
                                                  null /* No exception to log*/ );
            isValid = false;
        }
        if ( getUserName().length() < 1 ) {
            logger.error("User DN is missing");
            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                  facesMessages,  
                                                  "ent_ldap_userdn_missing", 
                                                  "User DN is missing",
                                                  null /* No params */,
                                                  null /* No exception to log*/ );
            isValid = false;
        }
        if ( getUserPassword().length() < 1 ) {
            logger.error("User password is missing");
            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                  facesMessages,  
                                                  "ent_ldap_password", 
                                                  "User password is missing",
                                                  null /* No params */,
                                                  null /* No exception to log*/ );
            isValid = false;
        }
        
        logger.error(
            "\n\n\nDifferent search base for group search CheckBox = ["+
            isDifferentSearchBaseForGroupSearchEnabled()+
            "], getDifferentSearchBaseForGroupSearch() = ["+
            getDifferentSearchBaseForGroupSearch()+"]\n\n");
        // This logs at error level on every call, whether or not the check fails.
        if (isDifferentSearchBaseForGroupSearchEnabled() &&  getDifferentSearchBaseForGroupSearch().length() <= 0) {
            logger.error("A different search base for group search needs to be provided if the checkbox for it is enabled.");
            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                  facesMessages,  
                                                  "enterprise_ldap_different_group_search_base_required", 
                                                  "A different search base is required if its checkbox is enabled.",
                                                  null    /* No params */,
                                                  null    /* No exception to log */);           
            isValid = false;
        }
        
        // Format checks run only on non-empty values, so a blank field yields just its "missing"
        // message and not also a "not valid" one.
        if ( getProviderURL().length() >= 1 ) {
            if ( (! IpAddressValidator.validate( getProviderURL() ) ) && (! HostnameValidator.validate( getProviderURL() )) ) {
                logger.error("LDAP Server address is not valid");
                MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                      facesMessages,  
                                                      "ent_ldap_server_addr_not_valid", 
                                                      "LDAP Server address is not valid",
                                                      null  /* No params */,
                                                      null  /* No exception to log*/ );
                isValid = false;
            }
        }
        
        if ( getPort().length() >= 1 ) {
            // The range accepted is decided by IpAddressValidator.validatePort. The messages here
            // only describe it.
            if ( ! IpAddressValidator.validatePort( getPort() ) ) {
                logger.error("LDAP port is not valid. It is not in range 0-65535.");
                MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                      facesMessages,  
                                                      "ent_ldap_port_not_valid", 
                                                      "LDAP port must be assigned an integer value. It cannot be negative or greater than 65535.",
                                                      null  /* No params */,
                                                      null  /* No exception to log*/ );
                isValid = false;
            }
        }
        
        if ( getBaseDN().length() >= 1 ) {
        	if ( ! validateEqualAndOneChBeforeAfter( getBaseDN() ) ) {
        		logger.error("Base DN not in valid format");
        		MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
        				facesMessages,  
                        "ent_ldap_base_dn_not_valid", 
                        "Base DN is not in valid format",
                        null  /* No params */,
                        null  /* No exception to log*/ );
        		isValid = false;
        	}
        }
        if ( getUserName().length() >= 1 ) {
        	if ( ! validateEqualAndOneChBeforeAfter( getUserName() ) ) {
        		logger.error("User DN not in valid format");
        		MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                        facesMessages,  
                        "ent_ldap_user_dn_not_valid", 
                        "User DN is not in valid format",
                        null  /* No params */,
                        null  /* No exception to log*/ );
        		isValid = false;
        	}
        }
        
        
        // At least one of the two administrator filters must be filled. Either one alone is
        // enough, and each non-empty one is then format-checked below.
        if ( ( getAdminAttrs().length() < 1 ) && ( getAdAdminAttrs().length() < 1 ) ) {
        	// One of the attributes must be filled.
            logger.error("Atleast one of the attribute map field is required.");
            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                  facesMessages,  
                                                  "enterprise_ldap_attr_map_required", 
                                                  "Atleast one of the attribute map field is required.",
                                                  null    /* No params */,
                                                  null    /* No exception to log */);           
            isValid = false;
        }
           
        // Look for an '=' with characters both before and after it in the input string.
        if ( getAdAdminAttrs().length() >= 1 ) {
            if ( ! validateEqualAndOneChBeforeAfter( getAdAdminAttrs() )  ) {
                logger.error("Advanced administrator filter " + getAdAdminAttrs() + " is not valid");
                MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                      facesMessages,  
                                                      "enterprise_ldap_adv_admin_filter_invalid", 
                                                      "Advanced administrator filter is not valid.",
                                                      null    /* No params */,
                                                      null    /* No exception to log */);           
                isValid = false;
            }
        }

        // Look for an '=' with characters both before and after it in the input string.
        if ( getAdminAttrs().length() >= 1 ) {
            if ( ! validateEqualAndOneChBeforeAfter( getAdminAttrs() )  ) {
                logger.error("Administrator filter " + getAdminAttrs() + " is not valid");
                MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                      facesMessages,  
                                                      "enterprise_ldap_admin_filter_invalid", 
                                                      "Administrator filter is not valid.",
                                                      null    /* No params */,
                                                      null    /* No exception to log */);           
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Validates that the specified string contains one or more equal '=' characters,
     * and that each equal character has at least one leading character and trailing character.
     * Assumes the start of the specified string is leading and the end of the string is trailing.
     * Consider '=' <-- invalid
     * Consider = <-- invalid.
     * Consider = = <-- invalid
     * Consider abc = xyz <-- valid
     * 
     * @param input - non-null, non-empty string.
     * @return true when '=' found with leading and trailing characters, otherwise false.
     */
	public static boolean validateEqualAndOneChBeforeAfter( String input ) {
	    
	    // The input is trimmed before any check, so surrounding blanks do not count as leading or
	    // trailing characters: " = x" becomes "= x" and fails on the '=' at index 0. A null input
	    // throws here.
	    input = input.trim();
	    
		if ( ! input.contains("=") ) {
			return false;
		}
		
		// An '=' with a character before and after it needs at least three characters.
		if ( input.length() < 3 ) {
			 return false;
		}
		int startIndex = 0;
		int index = startIndex;
		boolean flag = false;
		// Worked example: "a=b" trims to length 3, and indexOf finds '=' at 1, which is neither 0
		// nor 2, so flag becomes true. index then moves to 2, and 2 < 2 ends the loop. For "a=b=",
		// the second pass searches from 2, finds '=' at 3 (the last position) and returns false.
		while ( index < input.length() - 1  ) {
			
			index = input.indexOf("=", startIndex);
			
			if ( index == -1 ) {
				break;
			}
			
			if ( index == 0 ) {
				return false;
			}
			if ( index == input.length() - 1 ) {
				return false;
			}
			if ( index > 0 && index < input.length() - 1 )  {
				flag = true;
			}
			// The next search starts one past the '=' just found, so consecutive '=' are each
			// visited. "a==b" finds 1 and then 2, both inner, and passes.
			index++;
			startIndex = index;
		}
		
		return flag;
	}
  
	/**
	 * Validate the admin info such as:
     * <ul>
     * <li> The Advanced Admin attributes can be used to search.
     * <li> Similarly, the Admin attributes can be used to search.
     * <li> The Base DN can be used to to do a look up.
     * <li> LDAP Connection to server is successful
     * </ul>
	 * 
	 * 
	 * @param facesMessages for any error message.
     * @return true only if enterprise LDAP configuration is complete and correct,
     *             i.e. all required fields are provided and valid,
     *             a connection to the server is successful with the LDAP context created,
     *             the attributes can be used in a search.
	 */
    public boolean validate(FacesMessages facesMessages) {

        boolean isValid = true;
        
        if (! enterpriseLDAPEnabled ) {
            // Nothing to verify when enterprise LDAP is disabled.
            return isValid;
        }

        // This repeats the required-field part of validateFields without the format checks. The
        // two administrator filters are not required here.
        if ( getProviderURL().length() < 1    || getPort().length() < 1
          || getBaseDN().length() < 1         || getUserName().length() < 1
          || getUserPassword().length() < 1   
          || getUserAttribute().length() < 1
          || (isDifferentSearchBaseForGroupSearchEnabled() && getDifferentSearchBaseForGroupSearch().length() < 1)
        ) { 
             logger.error("Configuration is missing for enterprise LDAP, connection test failed");
             MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                   facesMessages,  
                                                   "enterprise_ldap_config_info_missing_connection_failed", 
                                                   "Configuration is missing, connection test failed",
                                                   null    /* No params */,
                                                   null    /* No exception to log */);           
             return false;
        }
        // Configuration is complete, now verify the connection to the server.
        DirContext dirCtx=null;
        try {
            dirCtx = retrieveLDAPContext ();
            
            try {
	            // The lookup runs under the bound user's credentials. Failure ends validation at
	            // once, because the filter searches below depend on this base DN. The finally
	            // block still closes the context.
	            dirCtx.lookup (getBaseDN());
	        } catch (NamingException e) {
	            logger.error("Base DN " + getBaseDN() + " is not valid:" + e.getMessage());
	            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
        				facesMessages,
        				"enterprise_ldap_base_DN_invalid", 
        				"Base DN is not valid.",
        				null    /* No params */,
        				e );
	            return false;
	        }
	        
	        // Verify both admin fields are valid.
            SearchControls  searchCtls = new SearchControls();
            // Set the search scope: onelevel=1 
            searchCtls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

            // Find out whether the Advanced Admin filter field has data that is valid.
            if ( getAdAdminAttrs().length() > 0 ) {
            	try {
	            	// Only an exception thrown by search() marks the filter invalid. The results
	            	// are never read, so a well-formed filter that matches no entries still
	            	// passes.
	            	dirCtx.search(getBaseDN(), getAdAdminAttrs(), searchCtls);
	            } catch (NamingException e) {
	                logger.error("Advanced administrator filter " + getAdAdminAttrs() + " is not valid:" + e.getMessage());
	                MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                            facesMessages,  
                            "enterprise_ldap_adv_admin_filter_invalid", 
                            "Advanced administrator filter is not valid.",
                            null    /* No params */,
                            e );
	            	isValid = false;
	            }
            } 
            
            // Find out whether the Admin filter field has data that is valid.
            if ( getAdminAttrs().length() > 0 ) {
            	try {
	            	dirCtx.search(getBaseDN(), getAdminAttrs(), searchCtls);
	            } catch (NamingException e) {
	                logger.error("Administrator filter " + getAdminAttrs() + " is not valid:" + e.getMessage());
	                MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                            facesMessages,  
                            "enterprise_ldap_admin_filter_invalid", 
                            "Administrator filter is not valid.",
                            null    /* No params */,
                            e );
	            	isValid = false;
	            }
            } 
            
        } catch (NamingException e) {
             logger.error("Error in creating Connection to Enterprise LDAP:" + e.getMessage());
             MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, 
                                                   facesMessages,  
                                                   "enterprise_ldap_connection_failed", 
                                                   "Connection to Enterprise LDAP Server failed.",
                                                   null    /* No params */,
                                                   e       /* Exception to log */ );
             return false;
        }
        finally {
        	// The close runs on every exit path, including the early return after a base DN
        	// failure.
        	if (dirCtx != null) {
        		try {
        			dirCtx.close();
        		} catch (NamingException e) {
        			e.printStackTrace();
        		}
        	}
        }
        return isValid;
    }
    
    /**
     * Retrieves LDAP context, based on the settings of the associated data.
     * The LdapContext is used to establish a connection with the LDAP provider based on the settings
     * of the LDAP attributes, username, password, port, etc. When TLS is enabled, ldaps is used.
     * ex., ldap://host:389
     * 
     * @return LdapContext
     * @throws NamingException
     */
    protected LdapContext retrieveLDAPContext () throws NamingException {

    	LdapContext result = null;

        // Set up the environment for creating the initial context
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        
        // Set the security level to "simple" authentication, i.e. only supports Bind, no SASL  
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
                
        // Set the username to use for authentication.
        env.put(Context.SECURITY_PRINCIPAL, getUserName());
        
        // Set the password to use for authentication.
        env.put(Context.SECURITY_CREDENTIALS, getUserPassword());
        
        StringBuilder ldapUrlBuffer = new StringBuilder();
        if ( isTlsEnabled() ) {
        	ldapUrlBuffer.append(LDAPS_VAL).append(getProviderURL()).append(":").append(getPort());
        } else {
        	ldapUrlBuffer.append(LDAP_VAL).append(getProviderURL()).append(":").append(getPort());
        }
        env.put(Context.PROVIDER_URL, ldapUrlBuffer.toString());
        
        // Specify the JNDI property to timeout quickly should the provider not respond, i.e. 10 seconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");

        // The InitialLdapContext constructor connects and performs the simple bind, so wrong
        // credentials surface here as a NamingException. The caller owns the returned context and
        // must close it.
        result = new InitialLdapContext(env, null); // no connection request controls
   
        return result;
    }
   
    /**
     * Load the specified properties into the enterprise ldap configuration.
     * 
     * @param props to be loaded, typically read from file.
     */
    public void loadFromProperties(Properties props) {
        setProviderURL(PropertyHelper.getStringProperty(props, map_key_providerURL));
        setPort(PropertyHelper.getStringProperty(props, map_key_portNo));
        setBaseDN(PropertyHelper.getStringProperty(props, map_key_baseDN));
        setUserName(PropertyHelper.getStringProperty(props, map_key_userName));
        String userAttribute = PropertyHelper.getStringProperty(props, map_key_user_attribute);
        if ( userAttribute != null ) {
            setUserAttribute(userAttribute);
        }
        else {
            // A missing user attribute defaults to "cn", so validateFields never sees it as
            // missing after a load.
            setUserAttribute("cn");
        }
        
        String diffSearchBaseEnabledResult = PropertyHelper.getStringProperty(props, differentGroupSearchBaseOnOffKey);
        setDifferentSearchBaseForGroupSearchEnabled(Boolean.parseBoolean(diffSearchBaseEnabledResult == null?"false":diffSearchBaseEnabledResult));
        // The search base, full-DN flag and scope are read only when the different-base flag is
        // true, matching what getProperties writes. When the flag is false, those three fields
        // keep their previous values.
        if (isDifferentSearchBaseForGroupSearchEnabled()) {
	        logger.info("\ndifferentGroupSearch = ["+PropertyHelper.getStringProperty(props, differentGroupSearchBaseKey)+"]\n");
	        setDifferentSearchBaseForGroupSearch(PropertyHelper.getStringProperty(props, differentGroupSearchBaseKey));

	        String fullUserDnResult = PropertyHelper.getStringProperty(props, useFullUserDnKey);
	        logger.info("\nfullUserDnResult = ["+fullUserDnResult+"]\n");
	        setFullUserDnSubstitution(Boolean.parseBoolean(fullUserDnResult==null?"false": fullUserDnResult));
	        
	        String ldapSearchScopeResult = PropertyHelper.getStringProperty(props, currentLdapSearchScopeKey);
	        logger.info("\nldapSearchScopeResult = ["+ldapSearchScopeResult+"]\n");
	        // A missing scope defaults to 0, the OBJECT entry in the scope list. A non-numeric
	        // value throws NumberFormatException out of this method.
	        setCurrentLdapSearchScope( Integer.parseInt( ldapSearchScopeResult == null?"0":PropertyHelper.getStringProperty(props, currentLdapSearchScopeKey) ));
        } else {
        	setDifferentSearchBaseForGroupSearchEnabled(false);
        }
        
        // The stored password is expected to be encoded with getEncryptionKey(). If decoding
        // fails, the raw stored value is used as the password, so a value that was never encoded
        // is still accepted.
        try {
            String maskedPassword = PropertyHelper.getStringProperty(props, map_key_userPassword);
            String unMaskedPassword = SecurityUtils.decodeString(getEncryptionKey(),maskedPassword);
            setUserPassword(unMaskedPassword);
        } catch (EncodingException e) {
            logger.error("An error occurred while trying to decode the Enterprise Ldap Password:" + e);
            setUserPassword( PropertyHelper.getStringProperty(props, map_key_userPassword));
        }
        
        String ldapStatus = PropertyHelper.getStringProperty(props, map_key_enterpriseLDAPEnabled);
        // The on/off key must be present, because equals() is called on the loaded value. The
        // comparison is case-sensitive: only "ON" enables, and any other value disables.
        if ( ldapStatus.equals(LDAP_STATUS_ON) ) {
            setEnterpriseLDAPEnabled(true);
        } else {
            setEnterpriseLDAPEnabled(false);
        }
        
        // property for TLS enable status may not be in the property file so first check.
        String tlsStatus = PropertyHelper.getStringProperty(props, map_key_tlsEnabled);
        // When the TLS key is absent, tlsEnabled keeps whatever value the bean already had and is
        // not reset to false.
        if (tlsStatus != null)
        {
            if ( tlsStatus.equals(TLS_STATUS_ON) ) {
                setTlsEnabled(true);
            } else {
            	setTlsEnabled(false);
            }
        }
        
        setAdminAttrs(PropertyHelper.getStringProperty(props, map_key_adminAttrs));
        setAdAdminAttrs(PropertyHelper.getStringProperty(props,  map_key_adAdminAttrs));
        
    }
    
    /**
     * This writes the counterpart of loadFromProperties and uses the same keys. Properties rejects
     * null values, so every field written here must be non-null, including the group search base
     * when its flag is on.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put(map_key_providerURL, getProviderURL());
        properties.put(map_key_portNo, getPort());        
        properties.put(map_key_baseDN, getBaseDN());
        properties.put(map_key_userName, getUserName());
        properties.put(map_key_user_attribute, getUserAttribute());
        try {
            // The password is encoded with the same key loadFromProperties decodes with. A bean
            // built with a different mock key cannot read back what this writes. If encoding
            // fails, the plain password is stored instead.
            String encryptedData = SecurityUtils.encodeString(getEncryptionKey(),getUserPassword());
            properties.put(map_key_userPassword, encryptedData);
        } catch (EncodingException e) {
            logger.error("An error occurred while trying to encode the Enterprise Ldap Password:" + e);
            properties.put(map_key_userPassword, getUserPassword());
        }
        
        if ( isEnterpriseLDAPEnabled() ) {
            properties.put(map_key_enterpriseLDAPEnabled, LDAP_STATUS_ON);
        } else {
            properties.put(map_key_enterpriseLDAPEnabled, LDAP_STATUS_OFF);
        }
        if ( isTlsEnabled() ) {
            properties.put(map_key_tlsEnabled, TLS_STATUS_ON);
        } else {
            properties.put(map_key_tlsEnabled, TLS_STATUS_OFF);
        }
        // The group-search sub-keys are written only when the flag is on. A null scope is stored
        // as "0" so that Integer.parseInt on reload succeeds.
        if (isDifferentSearchBaseForGroupSearchEnabled()) {
        	properties.put(differentGroupSearchBaseOnOffKey,Boolean.TRUE.toString());
        	properties.put(differentGroupSearchBaseKey, getDifferentSearchBaseForGroupSearch());
        	properties.put(useFullUserDnKey, isFullUserDnSubstitution()==true?Boolean.TRUE.toString():Boolean.FALSE.toString());
        	properties.put(currentLdapSearchScopeKey, getCurrentLdapSearchScope()==null?"0":String.valueOf(getCurrentLdapSearchScope()));
        } else {
        	properties.put(differentGroupSearchBaseOnOffKey,Boolean.FALSE.toString());
        }
        
         logger.info(
            "differentGroupSearchBaseOnOff = ["+isDifferentSearchBaseForGroupSearchEnabled()+"]"+
            "differentGroupSearchBase = ["+getDifferentSearchBaseForGroupSearch()+"]"+
            "useFullUserDn = ["+isFullUserDnSubstitution()+"]"+
            "currentLdapSearchScope = ["+getCurrentLdapSearchScope()+"]");
        
        properties.put(map_key_adminAttrs, getAdminAttrs());
        properties.put(map_key_adAdminAttrs,getAdAdminAttrs());
        
        return properties;
    }
    
    /**
     * Compare the specified configuration with this one and determine if the contents are equal.
     * Note that if all data fields are null for both this and the specified configuration,
     * true will be returned as the two are equal
     * 
     * @param configuration for comparison.
     * @return true iif the specified configuration has the same field data as this one, otherwise false.
     */
    public boolean equals(EnterpriseLDAPConfigurationBean configuration) {
    	
    	if ( configuration == null ) {
    		return false;
    	}
    	
    	// The toString() object does not include the password, TLS or group-search fields, so.. concatenate.
    	String configA = this.toString() + "|" + this.getUserPassword() + "|" + this.isTlsEnabled()
    		+ "|" + this.isDifferentSearchBaseForGroupSearchEnabled() + "|" + this.getDifferentSearchBaseForGroupSearch()
    		+ "|" + this.isFullUserDnSubstitution() + "|" + this.getCurrentLdapSearchScope();
    	String configB = configuration.toString() + "|" + configuration.getUserPassword() + "|" + configuration.isTlsEnabled()
    		+ "|" + configuration.isDifferentSearchBaseForGroupSearchEnabled() + "|" + configuration.getDifferentSearchBaseForGroupSearch()
    		+ "|" + configuration.isFullUserDnSubstitution() + "|" + configuration.getCurrentLdapSearchScope();
    	
    	return configA.equals( configB );
    }

    @Override
    public String toString() {
        StringBuilder ldapInfo = new StringBuilder();
        ldapInfo.append("LDAP Configuration:");
        ldapInfo.append( isEnterpriseLDAPEnabled() ).append("|");
        ldapInfo.append( getProviderURL() ).append("|");
        ldapInfo.append( getPort() ).append("|");        
        ldapInfo.append( getUserAttribute() ).append("|");
        ldapInfo.append( getBaseDN() ).append("|");
        ldapInfo.append( getUserName() ).append("|");
        ldapInfo.append( getAdAdminAttrs() ).append("|");
        ldapInfo.append( getAdminAttrs() );
        
        return ldapInfo.toString();
    }
    
    public String getPort() {
        return port;
    }
    
    public void setPort(String port) {
        this.port = port;
    }
    
    public boolean isDifferentSearchBaseForGroupSearchEnabled() {
        return differentSearchBaseForGroupSearchEnabled;
    }

    public void setDifferentSearchBaseForGroupSearchEnabled( boolean differentSearchBaseForGroupSearchEnabled ) {
        this.differentSearchBaseForGroupSearchEnabled = differentSearchBaseForGroupSearchEnabled;
    }
        
    public String getDifferentSearchBaseForGroupSearch() {
        return differentSearchBaseForGroupSearch;
    }
    
    public void setDifferentSearchBaseForGroupSearch( String differentSearchBaseForGroupSearch ) {
        this.differentSearchBaseForGroupSearch = differentSearchBaseForGroupSearch;
    }
    
    public boolean isFullUserDnSubstitution() {
        return fullUserDnSubstitution;
    }
    
    public void setFullUserDnSubstitution( boolean fullUserDnSubstitution ) {
        this.fullUserDnSubstitution = fullUserDnSubstitution;
    }
    
    public List<SelectItem> getAvailableLdapSearchScopes() {
    	return availableLdapSearchScopes;
    }
    
    public void setAvailableLdapSearchScopes( List<SelectItem> availableLdapSearchScopes ) {
    	this.availableLdapSearchScopes = availableLdapSearchScopes;
    }

    public Integer getCurrentLdapSearchScope() {
    	return currentLdapSearchScope;
    }

    public void setCurrentLdapSearchScope( Integer currentLdapSearchScope ) {
    	this.currentLdapSearchScope = currentLdapSearchScope;
    }
}
