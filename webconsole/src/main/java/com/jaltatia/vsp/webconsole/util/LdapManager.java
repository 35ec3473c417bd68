/*
 * Reads and writes POSIX user and group entries under the People and Group subtrees, binding over
 * LDAPS as the Manager DN with a password fetched from dom0 on every connection.
 * loadLDAPGroupIdsOnStartup must run first: it fills the static gidNumber fields that the role
 * mapping, user listing and user creation all compare against. A role is one of two description
 * strings tied to the susers or users gidNumber, and each role also implies a fixed set of
 * secondary groups held as memberUid values. Each operation opens its own context through
 * getLdapContext and closes it in finally. The public add, delete and role-change operations chain
 * a People step and a Group step and skip the later steps once one returns false.
 * changeManagerPassword rewrites the secret files, updates slapd's rootpw and restarts the server.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.ldap.LdapContextFactory;
import com.jaltatia.vsp.webconsole.bean.UserDisplay;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.jboss.seam.security.Identity;

/**
 * Manager class used to manage LDAP
 * All operations are done with Manager level permissions.
 */
public class LdapManager implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerHelper.getLogger(LdapManager.class);
	/**
	 * Only peopleContext and groupContext are built from this value; PEOPLE_CONTEXT and LDAP_DN
	 * spell out the same dc literally, so changing basedn alone does not move them.
	 */
	static final String basedn = "vsp";
	public static final String peopleContext = "ou=People,dc=" + basedn;
	public static final String groupContext = "ou=Group,dc=" + basedn;
	/**
	 * This is the JNDI LDAP provider's connect-timeout property, in milliseconds; getLdapContext
	 * sets it to 30000, which is 30 seconds.
	 */
	public static final String TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
	
	
	/**
	 * The command to get the ldap password
	 */
	private static final String LDAP_PWD_CMD = "cat /etc/ldap.secret";

	/**
	 * Default password if none is defined
	 */
	private static final String DEFAULT_LDAP_PASSWORD = "<DEFAULT_LDAP_PASSWORD>";

	/**
	 * The LDAPS url for dom0 ldap server, default port is 636
	 */
	private static final String LDAP_SERVER_URI = "ldaps://" + ServerConfig.getDom0SymbolicName();
	
	/**
	 * Ldap Manager DN
	 */
	private static final String LDAP_DN = "cn=Manager,dc=vsp";
	
	/**
	 * Location of people in LDAP
	 */
	public static final String PEOPLE_CONTEXT = "ou=People,dc=vsp";

	/**
	 * uidNumbers below this bound are never generated: getUniqueUidNumber lifts any random draw
	 * under 1000 by 1000, so generated values fall in 1000..99999.
	 */
	private static final long systemUserIDRange = 1000;
	
	/**
	 * group ID of group with advanced administration privileges
	 */
	public static String VSP_CRAFT_GROUP_ID;

	/**
	 * group ID of group with basic administration privileges
	 */
	public static String VSP_ADMIN_GROUP_ID;

	/**
	 * group ID of group with advanced admin privileges for
	 * pri-ldap
	 */
	public static String VSP_SUSERS_GROUP_ID;

	/**
	 * group ID of group with basic admin privileges for 
	 * pri-ldap
	 */
	public static String VSP_USERS_GROUP_ID;

	/**
	 * group ID of Basic Services Profile (prof18) group with basic privileges
	 */
	public static String VSP_PROF18_GROUP_ID;

	/**
	 * group ID of Basic Services Profile (prof19) group with basic privileges
	 */
	public static String VSP_PROF19_GROUP_ID;

	/**
	 * group ID of securityadmin group with advanced privileges
	 */
	public static String VSP_SECURITYADMIN_GROUP_ID;

	/**
	 * These are group cn values. loadLDAPGroupIdsOnStartup searches for exactly these seven, and
	 * getGroupDN turns each into a relative name such as cn=susers under the Group context.
	 */
	public static String ADMIN_GROUP = "users";
	public static String ADVANCED_ADMIN_GROUP = "susers";
	public static String VSP_CRAFT_GROUP = "vsp-craft";
	public static String VSP_ADMIN_GROUP = "vsp-admin";
	public static String PROF18_GROUP = "prof18";
	public static String PROF19_GROUP = "prof19";
	public static String SECURITYADMIN_GROUP = "securityadmin";

	/**
	 * These are the only two roles recognised anywhere in the class. getGroupIDForRole and
	 * getRoleForGroupID map them to the susers and users gidNumbers, and the membership methods
	 * use them to pick the set of secondary groups.
	 */
	public static String ADV_ADMIN_GROUP_DESC = "user_role_advanced_administrator";
	public static String ADMIN_GROUP_DESC = "user_role_administrator";


	/**
	 * One OR filter fetches all seven groups, and each match stores its gidNumber in the matching
	 * static field. A group absent from the directory leaves its field unchanged, which is null on
	 * a fresh start. Any NamingException is rethrown as SPGenericException.
	 */
	public static void loadLDAPGroupIdsOnStartup()
			throws SPGenericException {
		DirContext dirCtx = null;

		try {
			dirCtx = getLdapContext(LdapManager.groupContext);

			// With the constants as declared, this expands to
			// (&(objectClass=*)(|(cn=susers)(cn=users)(cn=vsp-craft)(cn=vsp-admin)(cn=prof19)(cn=securityadmin)(cn=prof18))).
			// Only constants are concatenated, so no escaping is applied.
			String filters = "(&(objectClass=*)(|(cn="
					+ ADVANCED_ADMIN_GROUP + ")(cn=" + ADMIN_GROUP + ")"
					+ "(cn=" + VSP_CRAFT_GROUP + ")" + "(cn=" + VSP_ADMIN_GROUP
					+ ")" + "(cn=" + PROF19_GROUP + ")" + "(cn="
					+ SECURITYADMIN_GROUP + ")" + "(cn=" + PROF18_GROUP
					+ ")))";

			String[] attrIDs = { "cn", "gidNumber" };
			SearchControls ctl = new SearchControls();
			ctl.setReturningAttributes(attrIDs);
			ctl.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The empty base is relative to the context's provider URL, so with subtree scope the
			// whole Group subtree is searched.
			NamingEnumeration<SearchResult> result = dirCtx.search("", filters,
					ctl);
			while (result.hasMore()) {
				SearchResult sr = result.next();
				Attributes attrs = sr.getAttributes();
				if (attrs != null) {

					// Each returned entry is assumed to carry both cn and gidNumber. The checks
					// are independent ifs, so one entry can set at most one field, because the cns
					// are distinct.
					String cn = attrs.get("cn").get().toString();

					if (cn.equals(ADVANCED_ADMIN_GROUP)) {
						VSP_SUSERS_GROUP_ID = attrs.get("gidNumber").get()
								.toString();
					}
					if (cn.equals(ADMIN_GROUP)) {
						VSP_USERS_GROUP_ID = attrs.get("gidNumber").get()
								.toString();
					}
					if (cn.equals(VSP_CRAFT_GROUP)) {
						VSP_CRAFT_GROUP_ID = attrs.get("gidNumber").get()
								.toString();
					}
					if (cn.equals(VSP_ADMIN_GROUP)) {
						VSP_ADMIN_GROUP_ID = attrs.get("gidNumber").get()
								.toString();
					}
					if (cn.equals(PROF19_GROUP)) {
						VSP_PROF19_GROUP_ID = attrs.get("gidNumber").get()
								.toString();
					}
					if (cn.equals(PROF18_GROUP)) {
						VSP_PROF18_GROUP_ID = attrs.get("gidNumber").get()
								.toString();
					}
					if (cn.equals(SECURITYADMIN_GROUP)) {
						VSP_SECURITYADMIN_GROUP_ID = attrs.get("gidNumber")
								.get().toString();
					}
				}
			}
		} catch (NamingException e) {
			throw new SPGenericException(
					"An error occurred while getting the Groups ID on startup");
		} finally {
			// Closing in finally releases the connection whether the search completes or throws.
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
	}

	
	/**
	 * Retrieves a list of VSP users (except Linux ones).
	 * 
	 * @return userDisplayList the user list with, for each user: username, role, password and editable flag
	 */
	public static List<UserDisplay> getAllUsers() {
		// Only entries whose primary gidNumber equals the susers or users ID are listed. On a
		// NamingException the error is logged and the users collected so far are returned, so the
		// result is never null but may be empty or partial.
		List<UserDisplay> userDisplayList = new ArrayList<UserDisplay>();
		UserDisplay userDisplay = null;
		DirContext dirCtx = null;
		
		try {
			dirCtx = getLdapContext(LdapManager.peopleContext);
			
			// With hypothetical IDs 500 and 100 this gives
			// (&(objectClass=*)(|(gidNumber=500)(gidNumber=100))). If the IDs were never loaded,
			// the text reads gidNumber=null.
			String filter = "(&(objectClass=*)(|"
				                + "(gidNumber="+ VSP_SUSERS_GROUP_ID +")"
				                + "(gidNumber="+ VSP_USERS_GROUP_ID +")"
				                + "))";
				
			String[] attrIDs = { "uid", "uidNumber", "gidNumber", "userPassword"};
			SearchControls ctls = new SearchControls();
			ctls.setReturningAttributes(attrIDs);
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> result = dirCtx.search("", filter, ctls);
			while (result.hasMore()) {
				SearchResult sr = result.next();
				Attributes attrs = sr.getAttributes();
				if (attrs != null) {
					String uid = attrs.get("uid").get().toString();
					// The games account is skipped by name, ignoring case.
					if (!"games".equalsIgnoreCase(uid)) {
						String gidNumber = attrs.get("gidNumber").get().toString();
						Object pwdValue = attrs.get("userPassword").get();
						// userPassword may arrive as a byte array or as a String. A byte array is
						// decoded with the platform default charset.
						String userPwd = (pwdValue instanceof byte[]) ? new String((byte[]) pwdValue) : pwdValue.toString();
						long uidNumber = new Long (attrs.get("uidNumber").get().toString()).longValue();
						// The filter already limits gidNumber to the two role groups, so the role
						// resolved here is one of the two descriptions.
						String role = getRoleForGroupID(gidNumber);
						boolean isEditable = false;
						String loggedInUser ="";
						// Outside an active Seam context the identity lookup can throw. The empty
						// fallback name matches no non-empty uid, so every listed user then
						// becomes editable.
						try {						
							loggedInUser = Identity.instance().getUsername();
						} catch (Exception e) {
							loggedInUser="";
						}
						// Only the row of the currently logged-in user, compared ignoring case, is
						// marked non-editable.
						if (!uid.equalsIgnoreCase(loggedInUser)){
							isEditable = true;
						}
						userDisplay = new UserDisplay(uid, role, userPwd, isEditable);
						userDisplayList.add(userDisplay);
					}		
				}
			}
		} catch (NamingException e) {
			logger.error("An error occurred while trying to get the list of users: "
							+ e.getMessage());
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
		
		return userDisplayList;
	}


	/**
	 * Retrieves a users from the People context.
	 * 
	 * @param userId
	 *            the user identifier
	 * @return userDisplay
	 */
	public static UserDisplay loadUser(String userId) {
		// The result carries only uid and role, with no password. It is null when nothing matches
		// or a NamingException occurs. The role is null when the stored gidNumber matches neither
		// role group, and checkLdapPrimaryGroups relies on that null.
		UserDisplay userDisplay = null;
		DirContext dirCtx = null;
		
		try {
			dirCtx = getLdapContext(LdapManager.peopleContext);
			// Escaping keeps the value literal: userId a*b becomes uid=a\2ab, so the asterisk is
			// not treated as a wildcard.
			String filter = "(&(objectClass=*)"
				                + "(uid="+ escapeFilterValue(userId) +"))";
			String[] attrIDs = { "uid", "uidNumber", "gidNumber", "userPassword"};
			SearchControls ctls = new SearchControls();
			ctls.setReturningAttributes(attrIDs);
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> result = dirCtx.search("", filter, ctls);
			// Only the first match is used; any further entries with the same uid are ignored.
			if (result.hasMore()) {
				SearchResult sr = result.next();
				Attributes attrs = sr.getAttributes();
				if (attrs != null) {
					String uid = attrs.get("uid").get().toString();
					String gidNumber = attrs.get("gidNumber").get().toString();
					String role = getRoleForGroupID(gidNumber);
					userDisplay = new UserDisplay(uid,role);
				}
			}
		} catch (NamingException e) {
			logger.error("An error occurred while trying to load the user " + userId + ":" + e.getMessage());
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
		
		return userDisplay;
	}


	/**
	 * The People entry must exist before memberships are added. If the Group step fails, the
	 * People entry created by the first step is not removed and false is returned.
	 */
	public static boolean addUser(UserDisplay user){
		boolean success = false;
		success = addUserInPeopleContext(user);
		if (success){
			success = addUserInGroupContext(user);
		}
		return success;
	}



	/**
	 * Method for deleting users and their references from LDAP
	 * 
	 * @param deleteUsersList
	 *            the users to delete
	 * @return boolean
	 */
	public static boolean deleteUsers(List<UserDisplay> deleteUsersList) {
		// Group memberships go first because deleteUsersInGroupContext calls loadUser to read each
		// user's role from the People entry. Deleting People entries first would make loadUser
		// return null, and no group cleanup would happen.
		boolean success = deleteUsersInGroupContext(deleteUsersList);
		if (success){
			success = deleteUsersInPeopleContext(deleteUsersList);
		}
		return success;

	}


	public static boolean changeUserPassword(UserDisplay user){
		boolean success = false;
 		ModificationItem[] mods = new ModificationItem[1];
		// REPLACE sets userPassword to exactly the value given; no hashing is done in this method.
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", user.getUserPwd()));
		DirContext dirCtx = null;
		try {
			dirCtx = getLdapContext(LdapManager.peopleContext);
			// The user name is passed through getUserDN, so it is RDN-escaped and resolved under
			// the People context URL.
			dirCtx.modifyAttributes(getUserDN(user.getUid()), mods);
			logger.info("Changing password for user " + user.getUid() + " successful");
			success = true;
		} catch (NamingException e) {
			logger.error("Changing password for user " + user.getUid() + " failed" + e.getMessage());
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					logger.error("An error occurred while closing the ldap connection:" + e.getMessage());
				}
			}
		}
		return success;
		
	}

	
	/**
	 * The order matters. deleteUsersInGroupContext reloads the user and derives the old role from
	 * the still-unchanged gidNumber, so it removes the old role's memberships and ignores the new
	 * role on the argument. The new memberships are then added, and the primary gidNumber is
	 * replaced last. The result of that final replace is not reflected in the return value.
	 */
	public static boolean changeUserRole(UserDisplay user) {
		boolean success = false;
		List<UserDisplay> userList = new ArrayList<UserDisplay>();
		userList.add(user);
		success = deleteUsersInGroupContext(userList);
		if (success) {
			success = addUserInGroupContext(user);
			if (success){
				updateUserGroupID(user);
			}
		}
		return success;		
	}

	public static void checkLdapPrimaryGroups() {
		//Check if admin and cust from groups susers and users
		UserDisplay adminUser = loadUser("admin");
		// Expects loaded group IDs; no admin entry means no migration. A null role means admin's
		// gidNumber matches neither the susers nor the users ID, which triggers the migration below.
		if (adminUser != null && adminUser.getUserRole() == null){
			// Migrating these users if not already done
			logger.info("Changing the LdapPrimaryGroups for admin/cust");
			// The primary gidNumbers are reassigned through the same role mapping used for new
			// users. cust is migrated on the strength of admin's check alone; cust's entry is
			// never loaded here.
			updateUserGroupID(new UserDisplay("admin", LdapManager.ADV_ADMIN_GROUP_DESC));
			updateUserGroupID(new UserDisplay("cust", LdapManager.ADMIN_GROUP_DESC));
			ModificationItem[] mods = new ModificationItem[1];
			DirContext groupCtx = null;
			try {
				groupCtx = getLdapContext(LdapManager.groupContext);
				// An LDAP add fails if the value is already present. Any failure on vsp-craft
				// therefore skips the vsp-admin step and is only logged.
				mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
						new BasicAttribute("memberUid", "admin"));
				groupCtx.modifyAttributes(getGroupDN(LdapManager.VSP_CRAFT_GROUP), mods);
				mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
						new BasicAttribute("memberUid", "cust"));
				groupCtx.modifyAttributes(getGroupDN(LdapManager.VSP_ADMIN_GROUP), mods);				
			} catch (NamingException e) {
				logger.error("An error occurred while trying to update the SP groups with admin and cust users:" + e.getMessage());
			}finally {
				if (groupCtx != null) {
					try {
						groupCtx.close();
					} catch (NamingException e) {
						// Nothing can be done here
					}
				}
			}			
		}
		
	}

	/**
	 * Method for changing password for cn=Manager user.
	 * 
	 * @param newPassword
	 *            the new Manager password
	 * @return boolean
	 */
	public static boolean changeManagerPassword(String newPassword) {
		
		
		// There are four shell steps, and the method returns false at the first non-zero exit, so
		// the later steps never run. The log messages name the first step as Dom0's secret file.
		// The third step hashes /etc/ldap.secret through an execdom0 call, so it must come after
		// that file is written. The restart must come last so slapd loads the new rootpw. Steps
		// already done are not undone on a later failure. getLdapPassword reads the secret again
		// on each connection, so later binds pick up the new value.
		CommandExecutor cdomExecutor = new CommandExecutor();
		String modifyLdapmanagerpwCmd = "cat > /etc/ldap.secret";
		CommandExecutorOutput output;
		
		//Update the Dom0 file with new password
		cdomExecutor.setInput(new ByteArrayInputStream(newPassword
				.getBytes()));
		output = cdomExecutor.execdom0(modifyLdapmanagerpwCmd);
		if (output.getExitValue() != 0) {
			logger.error("An error occurred while trying to modify Dom0:/etc/ldap.secret.");
			logger.error("exit value: " + output.getExitValue());
			logger.error("error: " + output.getError());
			logger.error("output: " + output.getOutput());
			return false;
		}
		else {
			logger.info("Successfully updated Dom0:/etc/ldap.secret");
		}
		
		//Update the file CDOM with new password
		String cmd = "sudo /usr/bin/tee /etc/ldap.secret";
		// The first stream was consumed by the previous command, so a fresh stream carrying the
		// same bytes is installed before the tee call.
		cdomExecutor.setInput(new ByteArrayInputStream(newPassword
				.getBytes()));
		output = cdomExecutor.execute(cmd);
		if (output.getExitValue() != 0) {
			logger.error("An error occurred while updating Cdom /etc/ldap.secret.");
			logger.error("exit value: " + output.getExitValue());
			logger.error("error: " + output.getError());
			logger.error("output: " + output.getOutput());
			return false;
		} else {
			logger.info("Successfully updated CDom:/etc/ldap.secret");
		}
		
		//Replace the ldap secret
		String modifySlapdCmd = "sed -i -e \"/^rootpw/s#rootpw[[:space:]]*.*#rootpw $(slappasswd -T /etc/ldap.secret)#\" /etc/openldap/slapd.conf";
		output = cdomExecutor.execdom0(modifySlapdCmd);
		if (output.getExitValue() != 0) {
			logger.error("An error occurred while modifying slapd.conf.");
			logger.error("exit value: " + output.getExitValue());
			logger.error("error: " + output.getError());
			logger.error("output: " + output.getOutput());
			return false;
		}	

		logger.info("LDAP Manager password has been saved successfully. Restarting LDAP...");
		
		//Restart LDAP
		output = cdomExecutor.execdom0("/sbin/service ldap restart");
		if (output.getExitValue() != 0) {
			logger.error("An error occurred while restarting LDAP.");
			logger.error("exit value: " + output.getExitValue());
			logger.error("error: " + output.getError());
			logger.error("output: " + output.getOutput());
			return false;
		}

		logger.info("LDAP has been restarted successfully.");

		return true;
	}
	
	/**
	 * Method for adding a new system user in LDAP.
	 * 
	 * @param user
	 *            the user with username, password and role
	 * @return boolean
	 */
	@SuppressWarnings("deprecation")
	private static boolean addUserInPeopleContext(UserDisplay user) {
		// The role is mapped before any connection is opened, so an unsupported role returns false
		// without contacting the directory. The role must be non-null, since it is compared with
		// equalsIgnoreCase. Both SPGenericException from uidNumber generation and NamingException
		// are logged and turned into false.
		boolean success = false;
		
		String userName = user.getUid();
		String userRole = user.getUserRole();
		String userPassword = user.getUserPwd();
		
		Attributes container = new BasicAttributes();
		Attribute objClasses = new BasicAttribute("objectClass");
		objClasses.add("top");
		objClasses.add("account");
		objClasses.add("posixAccount");
		objClasses.add("shadowAccount");

		// The attribute holds the role group's static ID. It is null if loadLDAPGroupIdsOnStartup
		// has not run.
		Attribute gidNumber = getGroupIDForRole(userRole);
		if (gidNumber == null) {
			logger.error("The role " + userRole + " is not supported in SP.");
			return success;
		}

		DirContext dirCtx = null;
		try {
			dirCtx = getLdapContext(LdapManager.peopleContext);
			container.put(objClasses);
			container.put(new BasicAttribute("cn", userName));
			container.put(new BasicAttribute("gecos", userName));
			container.put(new BasicAttribute("homeDirectory", "/home/"
					+ userName));
			container.put(new BasicAttribute("loginShell", "/bin/bash"));
			container.put(new BasicAttribute("uid", userName));
			container.put(new BasicAttribute("userPassword", userPassword));
			container.put(new BasicAttribute("shadowWarning", "0"));
			// shadowMax is counted in days, so 99999 leaves password ageing effectively unlimited,
			// and shadowWarning 0 gives no expiry warning.
			container.put(new BasicAttribute("shadowMax", "99999"));
			
			// The uidNumber is drawn and checked on the same People context that then creates the
			// entry.
			container.put(new BasicAttribute("uidNumber", getUniqueUidNumber(dirCtx, 1)));
			container.put(gidNumber);
			
			// The relative name uid=<escaped name> resolves under the People context. An existing
			// entry with that name makes the create throw a NamingException, which yields false.
			dirCtx.createSubcontext(getUserDN(userName), container);
			success = true;
		} catch (SPGenericException e) {
			logger.error("Creation of user " + userName + " in LDAP failed:" + e.getMessage());
		} catch (NamingException e) {
			logger.error("Creation of user " + userName + " in LDAP failed:" + e.getMessage());
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
		
		return success;
	}

	/**
	 * Assign users to the groupContext based on their role.
	 * 
	 * @param user
	 *            the user with username and role
	 * @return boolean
	 */
	private static boolean addUserInGroupContext(UserDisplay user) {
		// One ModificationItem is reused for every group of the role. The advanced role goes into
		// susers, vsp-craft, prof18 and securityadmin; the basic role goes into users, vsp-admin
		// and prof19. Groups are changed one at a time, so a failure partway through keeps the
		// earlier additions and returns false. An unknown role changes nothing and returns false.
		boolean success = false;
		String role = user.getUserRole();
		String userName = user.getUid();
		ModificationItem[] mods = new ModificationItem[1];
		mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
				new BasicAttribute("memberUid", userName));
		DirContext dirCtx = null;
		try {
			dirCtx = getLdapContext(LdapManager.groupContext);

			if (role.equalsIgnoreCase(ADV_ADMIN_GROUP_DESC)) {
				dirCtx.modifyAttributes(getGroupDN(LdapManager.ADVANCED_ADMIN_GROUP), mods);
				dirCtx.modifyAttributes(getGroupDN(LdapManager.VSP_CRAFT_GROUP), mods);
				dirCtx.modifyAttributes(getGroupDN(LdapManager.PROF18_GROUP), mods);
				dirCtx.modifyAttributes(getGroupDN(LdapManager.SECURITYADMIN_GROUP), mods);
				success = true;
				logger.info("User :" + userName + " has been assigned to group " + ADVANCED_ADMIN_GROUP);
				
			} else if (role.equalsIgnoreCase(ADMIN_GROUP_DESC)) {
				dirCtx.modifyAttributes(getGroupDN(LdapManager.ADMIN_GROUP), mods);
				dirCtx.modifyAttributes(getGroupDN(LdapManager.VSP_ADMIN_GROUP), mods);
				dirCtx.modifyAttributes(getGroupDN(LdapManager.PROF19_GROUP), mods);
				success = true;
				logger.info("User :" + userName + " has been assigned to group " + ADMIN_GROUP);
			} else {
				logger.error(" Role " + role + " not Supported");
			}

		} catch (NamingException e) {
			logger.error("Assigning User :" + userName + " to group failed:" + e.getMessage());
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
		return success;
	}

	/**
	 * Makes cust and admin as susers (if highest user) and also members of users, if not.
	 * 
	 */
	public static boolean assignSusersAndUsersAlsoAsSecondaryGroupsToAdminAndCust() {
		// admin and cust each get a memberUid in the group matching their stored role. A user who
		// is not found is skipped. The role here is compared case-sensitively, and a null role
		// throws inside the try. Any exception, including an add of an existing value, ends the
		// method with false; if admin's step fails, cust is not processed. The Group context stays
		// open while loadUser opens its own People contexts.
		boolean success = false;
		DirContext dirCtx = null;
		String userName = "admin";
		ModificationItem[] mods = new ModificationItem[1];

		try {
			dirCtx = getLdapContext(LdapManager.groupContext);
			UserDisplay user = loadUser(userName);

			if (user != null) {

				if (user.getUserRole().equals(ADV_ADMIN_GROUP_DESC)) {
					mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("memberUid", "admin"));
					dirCtx.modifyAttributes(getGroupDN(LdapManager.ADVANCED_ADMIN_GROUP), mods);
				 
				} else if (user.getUserRole().equals(ADMIN_GROUP_DESC)) {
					mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("memberUid", "admin"));
					dirCtx.modifyAttributes(getGroupDN(LdapManager.ADMIN_GROUP), mods);
				}
			}

			user = loadUser("cust");

			if (user != null) {
				ModificationItem[] modsCust = new ModificationItem[1];

				if (user.getUserRole().equals(ADV_ADMIN_GROUP_DESC)) {
					modsCust[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("memberUid", "cust"));
					dirCtx.modifyAttributes(getGroupDN(LdapManager.ADVANCED_ADMIN_GROUP), modsCust);
				 
				} else if (user.getUserRole().equals(ADMIN_GROUP_DESC)) {
					modsCust[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("memberUid", "cust"));
					dirCtx.modifyAttributes(getGroupDN(LdapManager.ADMIN_GROUP), modsCust);
				}
			}

			success = true;
		} catch (NamingException ne) {
	        success = false;
		} catch (Exception e) {
			success = false;
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
		return success;		
	}

	/**
	 * Creates a unique Uid for a user.
	 * 
	 * @return String
	 * @throws SPGenericException
	 */
	private static String getUniqueUidNumber(DirContext dirCtx, int tries) throws NamingException, SPGenericException {
		// Each try makes one random draw and one search. After 3000 tries, SPGenericException is
		// thrown, and addUserInPeopleContext logs it as a failed creation. The retries are
		// recursive, so the bound also limits stack depth.
		if (tries > 3000) {
			logger.error("An error occurred while trying to get a unique UID for user. Infinite loop");
			throw new SPGenericException("An error occurred while trying to get a unique UID for user. Infinite loop");
		}

		Random random = new Random();
		// A draw of 42 becomes 1042, while a draw of 54321 is kept as is. Values from 1000 to 1999
		// are therefore twice as likely as the others.
		long randomNumber = random.nextInt(100000);
		if (randomNumber < systemUserIDRange){
			randomNumber += systemUserIDRange;
		}
		
		String uuidNumber = "" + randomNumber;
		
		String filter = "uidNumber=" + uuidNumber;
				
		String[] attrIDs = { "uidNumber" };
		SearchControls ctls = new SearchControls();
		ctls.setReturningAttributes(attrIDs);
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The search runs over the whole subtree of the context passed in, which is the People
		// context when called from addUserInPeopleContext.
		NamingEnumeration<SearchResult> result = dirCtx.search("", filter, ctls);
		if (result.hasMore()) {
			// Any existing entry with this uidNumber forces a fresh draw. The value from the
			// deepest call that finds no match is returned up the chain.
			uuidNumber = getUniqueUidNumber(dirCtx, tries + 1);
		} 
		
		return uuidNumber;

	}

	/**
	 * @param role
	 *            the role description
	 * @return gidNumber
	 */
	private static Attribute getGroupIDForRole(String role) {
		// Unknown roles give null, and callers treat that as unsupported. The role must be
		// non-null.
		Attribute gidNumber = null;
		if (role.equalsIgnoreCase(ADV_ADMIN_GROUP_DESC)) {
			gidNumber = new BasicAttribute("gidNumber", VSP_SUSERS_GROUP_ID);
		} else if (role.equalsIgnoreCase(ADMIN_GROUP_DESC)) {
			gidNumber = new BasicAttribute("gidNumber", VSP_USERS_GROUP_ID);
		}
		return gidNumber;
	}

	/**
	 * @param groupID
	 *            the gidNumber
	 * @return role
	 */
	private static String getRoleForGroupID(String groupID) {
		// This is the inverse of getGroupIDForRole. If a stored ID is null, equalsIgnoreCase
		// returns false for it, so before the IDs are loaded every groupID maps to a null role.
		// groupID itself must be non-null.
		String role = null;
		if (groupID.equalsIgnoreCase(VSP_SUSERS_GROUP_ID)) {
			role = ADV_ADMIN_GROUP_DESC;
		} else if (groupID.equalsIgnoreCase(VSP_USERS_GROUP_ID)) {
			role = ADMIN_GROUP_DESC;
		} 
		return role;
	}

	/**
	 * Set the groupID of the user based on the roleID.
	 * 
	 * @param user
	 *            the user with username and role
	 * @return boolean
	 */
	private static boolean updateUserGroupID(UserDisplay user) {
		// Only the primary gidNumber on the People entry is replaced; group memberships are left
		// untouched.
		boolean success = false;
		Attribute gidNumber = getGroupIDForRole(user.getUserRole());
		if (gidNumber == null) {
			logger.error("The role " + user.getUserRole() + " is not supported in SP.");
			return success;
		}

		ModificationItem[] mods = new ModificationItem[1];
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, gidNumber);

		DirContext dirCtx = null;
		try {
			dirCtx = getLdapContext(LdapManager.peopleContext);
			dirCtx.modifyAttributes(getUserDN(user.getUid()), mods);
			success = true;
			logger.info("Changing gidNumber for user  " + user.getUid() + " successful");
		} catch (NamingException e) {
			logger.error("An error while trying to change gidNumber of user " + user.getUid() + ":" + e.getMessage());
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
		return success;
	}

	/**
	 * Removes users from the groups of their role.
	 * 
	 * @param deleteUsersList
	 *            the users to remove
	 * @return boolean
	 */
	private static boolean deleteUsersInGroupContext(List<UserDisplay> deleteUsersList) {
		// Roles are read back from the directory through loadUser rather than taken from the list
		// items. Users not found are skipped silently. Removing a value the group does not hold
		// throws, which ends the loop; users already processed stay removed, and false is
		// returned.
		boolean success = false;

		String uid = null;
		String role = null;
		DirContext dirCtx = null;
		try {
			dirCtx = getLdapContext(LdapManager.groupContext);
			for (int i = 0; i < deleteUsersList.size(); i++) {
				uid = deleteUsersList.get(i).getUid();
				UserDisplay userToModify = loadUser(uid);
				
				if (userToModify != null){
					role = userToModify.getUserRole();
					logger.fine("Removing user " + uid + " - " + role + " from groups");
					ModificationItem[] mods = new ModificationItem[1];
					Attribute mod = new BasicAttribute("memberUid", uid);
					mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
					
					if (role.equalsIgnoreCase(ADV_ADMIN_GROUP_DESC)) {
						dirCtx.modifyAttributes(getGroupDN(LdapManager.ADVANCED_ADMIN_GROUP), mods);
						dirCtx.modifyAttributes(getGroupDN(LdapManager.VSP_CRAFT_GROUP), mods);
						dirCtx.modifyAttributes(getGroupDN(LdapManager.PROF18_GROUP), mods);
						dirCtx.modifyAttributes(getGroupDN(LdapManager.SECURITYADMIN_GROUP), mods);
					} else if (role.equalsIgnoreCase(ADMIN_GROUP_DESC)) {
						dirCtx.modifyAttributes(getGroupDN(LdapManager.ADMIN_GROUP), mods);
						dirCtx.modifyAttributes(getGroupDN(LdapManager.VSP_ADMIN_GROUP), mods);
						dirCtx.modifyAttributes(getGroupDN(LdapManager.PROF19_GROUP), mods);
					}
				}
			}
			success = true;
			logger.info("Users removed from group");
		} catch (NamingException e) {
			logger.error("Error in removing users from group:" + e.getMessage());
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
		return success;
	}

	/**
	 * Deletes the list of already deleted users from the People LDAP context.
	 * 
	 * @param deleteUsersList
	 *            the users to delete
	 * @return boolean
	 */
	private static boolean deleteUsersInPeopleContext(List<UserDisplay> deleteUsersList) {
		// Entries are removed one by one. The first failure stops the loop, keeps the earlier
		// deletions and returns false.
		boolean success = false;
		Iterator<UserDisplay> userDisplayIter = deleteUsersList.iterator();
		DirContext dirCtx = null;
		try {
			dirCtx =  getLdapContext(LdapManager.peopleContext) ;
			while (userDisplayIter.hasNext()) {
				String uid = userDisplayIter.next().getUid();
				dirCtx.destroySubcontext(getUserDN(uid));
			}
			success = true;
			logger.info("Users have been deleted from the People");
		} catch (NamingException e) {
			logger.error("Error occurred in deleting Users from the People:" + e.getMessage());
		} finally {
			if (dirCtx != null) {
				try {
					dirCtx.close();
				} catch (NamingException e) {
					// Nothing can be done here
				}
			}
		}
		return success;
	}


	/**
	 * @param username
	 *            the user name
	 * @return String dn
	 */
	private static String getUserDN(String username) {
		// The name is relative to the People context URL. Rdn.escapeValue escapes DN specials, so
		// jo,e becomes uid=jo\,e.
		return new StringBuffer().append("uid=").append(Rdn.escapeValue(username)).toString();
	}

	/**
	 * @param name
	 *            the group cn
	 * @return String dn
	 */
	private static String getGroupDN(String name) {
		// The name is relative to the Group context URL and escaped in the same way as user names.
		return new StringBuffer().append("cn=").append(Rdn.escapeValue(name)).toString();
	}

	/**
	 * Escapes the LDAP filter special characters of a value (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		// A null value is returned as null and then appears in the filter as the text null. Each
		// character is handled once, so a\*( becomes a\5c\2a\28.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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

	/**
	 * The secret is fetched over SSH from dom0 on every call and trimmed to drop the trailing
	 * newline. A non-zero exit or any exception falls back to DEFAULT_LDAP_PASSWORD.
	 */
	private static String getLdapPassword() {
		try {
			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
					.createDom0CommandExecutor();
			CommandExecutorOutput output = dom0CommandExecutor
					.runSshCommand(LDAP_PWD_CMD);
			if (output.getExitValue() == 0) {
				return output.getOutput().trim();
			} else {
				if (logger.isFineEnabled()) {
					logger.fine("Returning default ldap pasword");
				}
				return DEFAULT_LDAP_PASSWORD;
			}
		} catch (Exception e) {
			if (logger.isFineEnabled()) {
				logger.fine("Exception reading LDAP password setting default password");
			}
			return DEFAULT_LDAP_PASSWORD;
		}
	}
	
	private static DirContext getLdapContext(String contextType) throws NamingException {
        DirContext result = null;
        final Properties env = new Properties();
        
        // Initial naming factory
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, LDAP_SERVER_URI + "/" + contextType); 
        env.put(Context.SECURITY_PRINCIPAL, LDAP_DN);
        env.put(Context.SECURITY_CREDENTIALS, getLdapPassword());

        // Connection timeout
        env.put(TIMEOUT, "30000");
        result = LdapContextFactory.getLdapContext(env);

        return result;
    }
	
}
