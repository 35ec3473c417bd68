package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.EnterpriseLDAPConfigurationBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Enterprise LDAP Utility class.
 */
public class EnterpriseLdapUtil {
    /**
     * Logging
     */
    private static Logger logger = LoggerHelper.getLogger(EnterpriseLdapUtil.class);
    
    private static String USER_SUBSTITUTION_VARIABLE="%LDAP_USER%";
    
    /** 
     * Change the LDAP configuration
     *
     * If disable is true, the configuration will be disable LDAP with the 
     * previous configuration.
     * 
     * @param disable true will indicate to disable LDAP with the previous configuration
     * @param newLdapConfiguration the new LDAP configuration to save when disable is false
     * @return true if the LDAP can be changed
     */
    static public synchronized boolean changeLDAPConfiguration(boolean disable,
            EnterpriseLDAPConfigurationBean newLdapConfiguration) {
    	 OutputStream enterpriseLdapFile = null;
        try {
            EnterpriseLDAPConfigurationBean previousConfig = loadLDAPConfiguration();
            
            
            if (!disable && newLdapConfiguration != null && newLdapConfiguration.equals(previousConfig)
            		 && previousConfig.isTlsEnabled()==newLdapConfiguration.isTlsEnabled() 
            		 && previousConfig.isDifferentSearchBaseForGroupSearchEnabled() == newLdapConfiguration.isDifferentSearchBaseForGroupSearchEnabled()
            		 && StringUtils.equals(previousConfig.getDifferentSearchBaseForGroupSearch(), newLdapConfiguration.getDifferentSearchBaseForGroupSearch())
            		 && previousConfig.isFullUserDnSubstitution() == newLdapConfiguration.isFullUserDnSubstitution()
                     && ObjectUtils.equals(previousConfig.getCurrentLdapSearchScope(), newLdapConfiguration.getCurrentLdapSearchScope())
            		 ) {
                logger.info("The LDAP configuration has not changed. No need to save.");
                return true;
            }
            Properties props;
            if (disable) {
                props = previousConfig.getProperties();
                props.put("entLDAPONOFF", 
                         EnterpriseLDAPConfigurationBean.LDAP_STATUS_OFF);
            } else {
                props = newLdapConfiguration.getProperties();
                // only the keys are logged, the values contain the bind password
                logger.info("\n\n\nnewLdapConfiguration props = { "+props.stringPropertyNames()+"]\n\n");
            }
             
            enterpriseLdapFile = new FileOutputStream(TemplateConfig.ENTERPRISE_LDAP_CONFIG_FILE);
            
            props.storeToXML(enterpriseLdapFile, null);
            
            if (disable) {
                logger.info("Enterprise LDAP has been disabled successfully in "
                        + TemplateConfig.ENTERPRISE_LDAP_CONFIG_FILE);
            } else {
                logger.info("LDAP Configuration has been saved successfully in "
                        + TemplateConfig.ENTERPRISE_LDAP_CONFIG_FILE);
            }
            
            DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory
                    .createDomUCommandExecutor();
            
            CommandExecutorOutput op =
                domUCommandExecutor.runCommand("chmod 600 "
                        + TemplateConfig.ENTERPRISE_LDAP_CONFIG_FILE);
            
            if (op.getExitValue() != 0) {
                logger.error("Error changing mode of enterprise LDAP cnf file");
                logger.error("Output: "+op.getOutput());
                logger.error("Error: "+op.getError());
            }
            
            if (!updateTemplateEnvProps(disable ? new EnterpriseLDAPConfigurationBean() : newLdapConfiguration)) {
                logger.error("An error occurred while updating the environment file: " +
                                "Rollback the LDAP Configuration");
                Properties previousProperties = previousConfig.getProperties();
                try {
                    // rewrite the file from the start instead of appending to the new configuration
                    enterpriseLdapFile.close();
                    enterpriseLdapFile = new FileOutputStream(TemplateConfig.ENTERPRISE_LDAP_CONFIG_FILE);
                    previousProperties.storeToXML(enterpriseLdapFile, null);
                } catch (IOException ioerr) {
                    logger.error("An error occurred during the rollback:"+ioerr.getMessage());
                }
                return false;
            }

            return true;
        } catch (IOException ioe) {
            logger.error("An error occurred while trying to change file " +
                "enterpriseLdap.cnf:"+ioe.toString(), ioe);
            return false;
        }finally {
        	if (enterpriseLdapFile != null) {
	        	try {
					enterpriseLdapFile.close();
				} catch (IOException ioe) {
					logger.error("Error in closing EnterpriseLDAP config File");
				}
        	}
			
		}
    }
    
    /**
     * Load the LDAP Configuration from the enterpriseLdap.cnf file.
     * <p>
     * If file enterpriseLdap.cnf is not found, this method will
     * return a new instance of EnterpriseLDAPConfigurationBean.
     * @return the EnterpriseLDAPConfigurationBean from the file or a new instance
     *          if the file does not exist.
     */
    static public EnterpriseLDAPConfigurationBean loadLDAPConfiguration() {
        
        EnterpriseLDAPConfigurationBean ldapConfiguration = new EnterpriseLDAPConfigurationBean();
        Properties props = null;
        InputStream enterpriseLdapFile = null;
        
        try {
            props = new Properties();
            
            File entLdapFile = new File(TemplateConfig.ENTERPRISE_LDAP_CONFIG_FILE);
            
            if(!entLdapFile.exists()) {
                if (logger.isFineEnabled()) {
                    logger.fine("Returning default EnterpriseLDAPConfigurationBean");
                }
                return new EnterpriseLDAPConfigurationBean();
            }
            
            enterpriseLdapFile = new FileInputStream(TemplateConfig.ENTERPRISE_LDAP_CONFIG_FILE);
            
            props.loadFromXML(enterpriseLdapFile);
            
            ldapConfiguration.loadFromProperties(props);
        } catch (IOException ioe) {
            logger.error("An error occurred while trying to load the ldap " +
                        "configuration file: " + ioe.toString(), ioe);
            return new EnterpriseLDAPConfigurationBean();
        }finally {
        	if (enterpriseLdapFile != null) {
	        	try {
					enterpriseLdapFile.close();
				} catch (IOException e) {
					logger.error("Error in closing EnterpriseLDAP config File");
				}
        	}
			
		}
        
        return ldapConfiguration;
    }
    
    
    /**
     * Store the LDAP configuration into the Template environment properties,
     * or remove the LDAP properties from them when Enterprise LDAP is disabled.
     * @param ldapConfiguration the current LDAP configuration
     * @return true if the ovf-env properties in the template are updated with LDAP config successfully.
     */
    static public boolean updateTemplateEnvProps(EnterpriseLDAPConfigurationBean ldapConfiguration) {
    	
        logger.info("Updating Template Env Props");
        
        if (TemplateBean.getOvfEnvProps() != null && 
                TemplateBean.getOvfEnvProps().size() > 0) {
            
            CurrentlyInstalledTemplateBean template = new CurrentlyInstalledTemplateBean();
            
            Properties ovfEnvProps = TemplateBean.getOvfEnvProps();
            
            if (ldapConfiguration.isEnterpriseLDAPEnabled()) {
            	
                if (ldapConfiguration.isTlsEnabled()) {
                	String providerURL="ldaps://" + ldapConfiguration.getProviderURL() +
                            ":" + ldapConfiguration.getPort();
                    
                	ovfEnvProps.put("ent_ldap_providerURL",providerURL);
                }else {
                    String providerURL="ldap://" + ldapConfiguration.getProviderURL() +
                                                ":" + ldapConfiguration.getPort();
                        
                    ovfEnvProps.put("ent_ldap_providerURL",providerURL);
                }
           

                ovfEnvProps.put("ent_ldap_baseDN",
                               ldapConfiguration.getBaseDN());   
                ovfEnvProps.put("ent_ldap_userName",
                               ldapConfiguration.getUserName());
                ovfEnvProps.put("ent_ldap_userPassword",
                               ldapConfiguration.getUserPassword());                             
                ovfEnvProps.put("ent_ldap_userAttribute",
                               ldapConfiguration.getUserAttribute());
                ovfEnvProps.put("ent_ldap_adminAttrs",
                               ldapConfiguration.getAdminAttrs());
                ovfEnvProps.put("ent_ldap_advancedAdminAttrs",
                               ldapConfiguration.getAdAdminAttrs());
                
                // Set Group Search prooperties in template
                logger.info("updateTemplateEnvProps() - ldapConfiguration.isDifferentSearchBaseForGroupSearchEnabled()=["+ldapConfiguration.isDifferentSearchBaseForGroupSearchEnabled()+"]");
                ovfEnvProps.put("ent_ldap_groupSearchBaseEnabled",
                		String.valueOf(ldapConfiguration.isDifferentSearchBaseForGroupSearchEnabled()));
                logger.info("updateTemplateEnvProps() - ldapConfiguration.getDifferentSearchBaseForGroupSearch()=["+ldapConfiguration.getDifferentSearchBaseForGroupSearch()+"]");
                ovfEnvProps.put("ent_ldap_groupSearchBase",
                               ldapConfiguration.getDifferentSearchBaseForGroupSearch());
                logger.info("updateTemplateEnvProps() - ldapConfiguration.isFullUserDnSubstitution()=["+ldapConfiguration.isFullUserDnSubstitution()+"]");
                ovfEnvProps.put("ent_ldap_groupSearchUseFullUserDn",String.valueOf(ldapConfiguration.isFullUserDnSubstitution()));
                logger.info("updateTemplateEnvProps() - ldapConfiguration.getCurrentLdapSearchScope()=["+ldapConfiguration.getCurrentLdapSearchScope()+"]");
                ovfEnvProps.put("ent_ldap_groupSearchChosenSearchScope",String.valueOf(ldapConfiguration.getCurrentLdapSearchScope().intValue()));
            } else {
                logger.info("updateTemplateEnvProps() - Enterprise LDAP disabled."); 
                ovfEnvProps.remove("ent_ldap_providerURL");
                ovfEnvProps.remove("ent_ldap_baseDN");
                ovfEnvProps.remove("ent_ldap_userName");
                ovfEnvProps.remove("ent_ldap_userPassword");
                ovfEnvProps.remove("ent_ldap_userAttribute");
                ovfEnvProps.remove("ent_ldap_adminAttrs");
                ovfEnvProps.remove("ent_ldap_advancedAdminAttrs");
                
                // remove group search properties in template
                ovfEnvProps.remove("ent_ldap_groupSearchBaseEnabled");
                ovfEnvProps.remove("ent_ldap_groupSearchBase");
                ovfEnvProps.remove("ent_ldap_groupSearchUseFullUserDn");
                ovfEnvProps.remove("ent_ldap_groupSearchChosenSearchScope");
            }
            
            try {
                template.getParsedTemplate().updateProperties(ovfEnvProps);
            } catch (Exception e) {
            	logger.error("An error occurred while trying to update the LDAP " +
                        "Configuration in the environment file:"+e.getMessage());
            	return false;
            }
        } 
        logger.info("updateTemplateEnvProps()  H E R E     6 ..... ");
        return true;
    }
    

    /**
     *  get Enterprise LDAP orefered roles in SP if available for the specified user and password 
     * @param userName  a User name for authentication
     * @param password password  
     * @return an empty list if Enterprise LDAP is disabled or user specified is not found in Enterprise LDAP
     */
    static public List<String> getVspRoleInEnterpriseLDAP(String userName,String password)
    {
     EnterpriseLDAPConfigurationBean ldapConfiguration	= EnterpriseLdapUtil.loadLDAPConfiguration();
     List<String> vspRoles = new ArrayList<String>();
    	
    	String tlsOnOff="ldap://";
    	
    	if(ldapConfiguration.isTlsEnabled()) {tlsOnOff="ldaps://";} else {tlsOnOff="ldap://";}
    	
    	String searchDn="";
    	
           if(ldapConfiguration.isEnterpriseLDAPEnabled())
            {
        	logger.info("Starting authenticating from Enterprise-LDAP");
            if (StringUtils.isEmpty(password)) {
              // a simple bind without a password is an anonymous bind and proves nothing
              logger.warn("Empty password for user " + userName + ", authentication refused.");
              return vspRoles;
            }
        	    	 
        	String adminDn = ldapConfiguration.getUserName();
            String adminPassword = ldapConfiguration.getUserPassword();
            
            String hostUrl = tlsOnOff+ldapConfiguration.getProviderURL() +":"+ldapConfiguration.getPort();
            String adminFilter = ldapConfiguration.getAdminAttrs();
            String advancedAdminFilter = ldapConfiguration.getAdAdminAttrs();
            String dn = getUserDn(ldapConfiguration.getUserAttribute(), userName,
            		    adminDn,
                        adminPassword,
                        hostUrl,
                        ldapConfiguration.getBaseDN());
           
            if (StringUtils.isBlank(dn)){
              logger.warn("User " + userName + " is not in enterprise LDAP.");
              return vspRoles;
            }
            
            if ( ldapConfiguration.isDifferentSearchBaseForGroupSearchEnabled() ){
            	searchDn = ldapConfiguration.getDifferentSearchBaseForGroupSearch();
            	if (StringUtils.isBlank(searchDn)) {
            		logger.warn("Searchbase for group search is not available, failing user authentication.");
            		return vspRoles;
            	}
            	
            	logger.info("Searchbase for group search is ["+searchDn+"], trying to retrive user group information");
            	
            	vspRoles = getLdapRolesForUserWithDifferentGroupSearchBase(dn,
            			password,            			
            			adminDn,
            			adminPassword,
            			hostUrl,
            			ldapConfiguration.getDifferentSearchBaseForGroupSearch(),
            			ldapConfiguration.isFullUserDnSubstitution(),
            			ldapConfiguration.getCurrentLdapSearchScope(),
            			adminFilter,
            			advancedAdminFilter,
            			ldapConfiguration.getUserAttribute());
            		
            } else {
            	 searchDn = dn;
            	 logger.info("Searchbase is userDN ["+searchDn+"], trying to retrive user group information");
            	 
            	 vspRoles = getLdapRolesForUser(searchDn,
                     password,
                     hostUrl,                  
                     adminFilter,
                     advancedAdminFilter);
            }
           
          
            if(vspRoles.size()==0) {
             logger.error("User is not a SP user or password is incorrect: " + userName);
             }
        	
            } else {
        	     logger.error("LDAP configuration is disabled");
               }
      return vspRoles;
    }
    
    
    /**
     * Returns the user distinguished name of the first found object (should be only one result unless a match is too broad)
     */
    private static  String getUserDn (String userAttribute,
                                      String username,
                                      String adminDn,
                                      String adminPassword,
                                      String host,
                                      String dn ){
        String userDn = null;
        // the user name is passed as a filter argument so that it gets escaped
        String searchFilter = userAttribute + "={0}";
        
        SearchControls searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        LdapContext ctxSearchDN = null;
        
        try 
        	{
        	ctxSearchDN = getLdapContext(host,
        			adminDn,
        			adminPassword);
        			// Search for the user
            NamingEnumeration<SearchResult> searchResults = ctxSearchDN.search(dn, searchFilter,
                    new Object[] { username }, searchCtls);
            
            // Get first result
            if (searchResults.hasMoreElements())
                {
            	SearchResult sr = searchResults.next();
                userDn = sr.getNameInNamespace();
                logger.info("User has been found in enterprise LDAP" + " - dn:" + userDn);
                }
        	} catch (NamingException e)
        	{
                logger.error("Error in getting user from Enterprise LDAP" +e.getMessage());
        	} finally {
            try {
				if (ctxSearchDN != null) {
					ctxSearchDN.close();
				} 
			} catch (NamingException e) {				
				e.printStackTrace();
			}
        	}
  
        return userDn;
    }
    
    
    /** 
     * Auth User in LDAP using DN.(Distinguished name)
     * Get Ldap roles for a user with the groups attributes base searching. 
     * @param dn Distinguished name which obtained from a user name.
     * @param password 
     * @return an empty list if the user cannot be authenticated or has no role
     */
    public static List<String> getLdapRolesForUser(String dn,
                                                    String password, 
                                                    String host,                
                                                    String adminFilter,
                                                    String advAdminFilter)
    {
      List<String> vspRoles = new ArrayList<String>();
      SearchControls searchCtls = new SearchControls();
      searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
      
      LdapContext ctxGC = null;
      try 
      	{
          // first get an LDAP Context using the user credentials
    	  ctxGC = getLdapContext(host, dn, password);      
          //check if the user has administrator role
    	  if (adminFilter!=null && adminFilter.length()>0)
          {
              NamingEnumeration<SearchResult> answer = ctxGC.search(dn, adminFilter, searchCtls);
              if (answer.hasMoreElements()){
                SearchResult sr = answer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs!=null){
                  logger.info("User"+ " "+ dn + " " + "has administrator role");
                  vspRoles.add("administrator");
                 }
                }
          }
          //check if the user has advanced administrator role
          if (advAdminFilter!=null && advAdminFilter.length()>0)
          {
              NamingEnumeration<SearchResult> answer = ctxGC.search(dn, advAdminFilter, searchCtls);
              if (answer.hasMoreElements()){
                SearchResult sr = answer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs!=null){
                  logger.info("User"+ " "+ dn + " " + "has advanced administrator role");
                  vspRoles.add("advancedadministrator");
                 }
                }
          }
          
          
      	} catch (NamingException e)
      	{
            logger.error("Error in Authenticating user from Enterprise LDAP" +e.getMessage());
      	} finally {
      		  if (ctxGC != null) {
      			  try {
      				ctxGC.close();
      			} catch (NamingException e) {
      				e.printStackTrace();
      			}
      		  }  			
      	}
        return vspRoles;
    }
    
    /**
	 * Authenticate user (dn) & get user roles for a user with the group search
	 * base specified.
	 * 
	 * This signature is provided to support Group Search functionality. The adminDn
	 * should provide read access (search & compare) for the provided
	 * group search base.
	 * 
	 * The adminFilter and advAdminFilter should be valid LDAP search filters,
	 * e.g. a memberOf condition combined with a user attribute condition. The
	 * user is written in the filter as %LDAP_USER% and gets substituted either
	 * with the full user DN or with the value of userAttr taken from the user DN.
	 */

	static public List<String> getLdapRolesForUserWithDifferentGroupSearchBase(String userDn, String userPassword,
			String adminDn, String adminPassword, String host, String diffSearchBaseForGroupSearch,
			boolean useFullUserDnSubstitution, Integer searchScope, String adminFilter, String advAdminFilter,
			String userAttr) {

		logger.info("getLdapRolesForUserWithDifferentGroupSearchBase() called.....");
		List<String> vspRoles = new ArrayList<String>();

		SearchControls searchCtls = getChosenSearchControl(searchScope);

		LdapContext ctxGC = null;
		LdapContext mgrCtxGC = null;

		try {
			// 1st Auth. Verify that the dn & userPassword are a good match .......
			ctxGC = getLdapContext(host, userDn, userPassword);
			logger.info("getLdapRolesForUserWithDifferentGroupSearchBase() User has been authenticated.....");

			// Now use a Mgr. User (adminDn, adminPassword ) to Auth. & search for
			// attributes UNDER the diffSearchBaseForGroupSearch
			// if the user displayed in userDN is authorized to access the group
			// information.
			mgrCtxGC = getLdapContext(host, adminDn, adminPassword);
			logger.fine(
					"getLdapRolesForUserWithDifferentGroupSearchBase() Mgr User CONTEXT has been retrieved to search under user provided different search base for group search.....");

			// check if the user has administrator role
			if (adminFilter != null && adminFilter.length() > 0) {
				// First substitute userDn / substitutedDn into userFilter
				adminFilter = getUserSubstitutedFilter(adminFilter, useFullUserDnSubstitution, userDn,userAttr);
				logger.info("User substituted adminFilter = ["+adminFilter+"]");
				NamingEnumeration<SearchResult> answer = mgrCtxGC.search(diffSearchBaseForGroupSearch, adminFilter,
						searchCtls);
				if (answer.hasMoreElements()) {
					SearchResult sr = answer.next();
					Attributes attrs = sr.getAttributes();
					if (attrs != null) {
						logger.info("\nUser" + " " + userDn + " " + "has administrator role\n");
						vspRoles.add("administrator");
					}
				}
			}
			
			// check if the user has advanced administrator role
			if (advAdminFilter != null && advAdminFilter.length() > 0) {
				// First substitute userDn / substitutedDn into userFilter
				advAdminFilter = getUserSubstitutedFilter(advAdminFilter, useFullUserDnSubstitution, userDn,userAttr);
				logger.info("User substituted advAdminFilter = ["+advAdminFilter+"]");

				NamingEnumeration<SearchResult> answer = mgrCtxGC.search(diffSearchBaseForGroupSearch, advAdminFilter,
						searchCtls);
				if (answer.hasMoreElements()) {
					SearchResult sr = answer.next();
					Attributes attrs = sr.getAttributes();
					if (attrs != null) {
						logger.info("\nUser" + " " + userDn + " " + "has advanced administrator role\n");
						vspRoles.add("advancedadministrator");
					}
				}
			}

		} 
		catch (NamingException e) {
			logger.error("Error in Authenticating user from Enterprise LDAP" + e.getMessage());
		} 
		finally {
			if (ctxGC != null) {
				try {
					ctxGC.close();
				} catch (NamingException e) {
					e.printStackTrace();
				}
			}
			if (mgrCtxGC != null) {
				try {
					mgrCtxGC.close();
				} catch (NamingException e) {
					e.printStackTrace();
				}
			}
		}
		return vspRoles;
	}
    
    /**
     * Replaces %LDAP_USER% in the filter with the user: either the full user DN,
     * or the value of the userAttr attribute taken from the user DN.
     * @param filter the search filter
	 * @param useFullUserDnSubstitution true to substitute the full user DN
	 * @param userDn the user distinguished name
	 * @param userAttr the attribute whose value is used when the full DN is not substituted
     * @return the filter with the user substituted
     */
	
	private static String getUserSubstitutedFilter(String filter,
			boolean useFullUserDnSubstitution, String userDn,String userAttr) {
		String user= userDn;
		if (!useFullUserDnSubstitution){
			// the full user DN is kept when userAttr is not an RDN of the user DN
			try {
				List<Rdn> rdns = new LdapName(userDn).getRdns();
				for (int i = rdns.size() - 1; i >= 0; i--) {
					if (rdns.get(i).getType().equalsIgnoreCase(userAttr)) {
						user = rdns.get(i).getValue().toString();
						break;
					}
				}
			} catch (InvalidNameException e) {
				logger.error("getUserSubstitutedFilter: cannot parse user DN " + e.getMessage());
			}
			logger.info("getUserSubstitutedFilter: userAttr = ["+userAttr+"], user = ["+user+"]");
		}
		if (filter.contains(USER_SUBSTITUTION_VARIABLE)) {
			filter=filter.replace(USER_SUBSTITUTION_VARIABLE,escapeFilterValue(user));
		}
		return filter;
	}

	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
    
    
    private static SearchControls getChosenSearchControl(
			Integer currentSearchScope) {
    	SearchControls searchCtls= new SearchControls();
        switch (currentSearchScope) {
        case (SearchControls.OBJECT_SCOPE):
            searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
            break;
        case (SearchControls.ONELEVEL_SCOPE):
            searchCtls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            break;
        case (SearchControls.SUBTREE_SCOPE):
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            break;
        default:
            searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
            break;
        }
		return searchCtls;
	}


	/**
     * Return a new Initial LDAP Context
     * @param host the LDAP provider URL
     * @param username the username
     * @param password the password
     * @return the LDAP Context
     * @throws NamingException when the context cannot be created
     */
    private static LdapContext getLdapContext(String host, String username, String password) throws NamingException {
        Hashtable<String, String> environment =
            new Hashtable<String, String>();

        environment.put(Context.INITIAL_CONTEXT_FACTORY,
              "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, host);

        environment.put(Context.SECURITY_AUTHENTICATION, "simple");

        environment.put(Context.SECURITY_PRINCIPAL, username);
        environment.put(Context.SECURITY_CREDENTIALS, password);

        return new InitialLdapContext(environment, null);
    }
    
	// END OF ENTERPRISE LDAP UTILITY CLASS
}
