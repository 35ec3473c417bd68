package com.jaltatia.vsp.security.roles;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 *
 * Provides access to User Groups and their mappings to Vsp Roles.
 *
 */
public class VspRoleMapper implements RoleMapper {

	private static final Logger logger = LoggerHelper.getLogger(VspRoleMapper.class);

	private Map<String, String> userGroupsToVspRoleMapping;

	private static volatile VspRoleMapper instance = null;

	private Properties authRolesProps;

	private static final String AUTH_ROLES_PROPERTIES_FILE = "authroles.properties";

	/**
	 * Constructor that invokes the loadAuthRoles and parseAuthRoles methods.
	 *
	 */
	private VspRoleMapper() throws RoleMapperException {

		loadAuthRoles(); // Load data into properties object
		parseAuthRoles(); // Parse the properties object

	}

	/**
	 * Rechecks instance under the lock, so threads that both saw null in getInstance create only
	 * one mapper.
	 */
	private static synchronized void createInstance() throws RoleMapperException {
		if (instance == null) {
			logger.info("Creating an instance of VspRoleMapper");
			// The constructor loads and parses the properties file. A RoleMapperException
			// propagates and leaves instance null, so a later call retries.
			instance = new VspRoleMapper();
		}
	}

	/**
	 * If instance is not created (null), then create it. Return instance.
	 *
	 */
	public static RoleMapper getInstance() throws RoleMapperException {

		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	/**
	 * Returns the Vsp Role(s) corresponding to the given list of User Groups
	 *
	 * @param userGroups
	 *            the user groups to map
	 * @return List of VSP Role names.
	 */
	@Override
	public List<String> getVspRoles(List<String> userGroups) {

		List<String> vspRoles = null;

		if (logger.isFineEnabled())
			logger.fine("getVspRole called.");

		// Null or empty input returns null rather than an empty list. Any other input returns a
		// non-null list, which may be empty.
		if (userGroups == null || userGroups.size() == 0) {
			return null;
		}

		// Keys are looked up under the "linux" authentication system type only
		StringBuffer authRolesBuf = new StringBuffer();
		// Only keys under the linux type are consulted. For group "vsp-craft" the key becomes
		// "user.role.linux.vsp-craft".
		StringBuffer authRoleKeyBuf = new StringBuffer(USER_ROLE_KEY).append(".")
				.append(RoleMapper.AUTH_SYSTEM_TYPE_LINUX).append(".");
		String authRoleKey = null;

		if (userGroups.size() > 0) {
			vspRoles = new ArrayList<String>();
		}

		String vRole = null;
		boolean firstEntry = true;
		for (String authRole : userGroups) {
			authRolesBuf.append(firstEntry ? "" : ",").append("[userGroup:").append(authRole).append(" - ")
					.append("vspRole:");
			authRoleKey = authRoleKeyBuf.toString() + authRole;
			// Groups without a mapping are skipped. Two groups mapped to the same role add that
			// role twice.
			if ((vRole = userGroupsToVspRoleMapping.get(authRoleKey)) != null) {
				vspRoles.add(vRole);
				authRolesBuf.append(vRole);
			}
			authRolesBuf.append("]");
			firstEntry = false;
		}

		if (vspRoles == null || vspRoles.size() == 0) {
			logger.error("Could not find a vsp role for any of the User groups: [" + authRolesBuf.toString() + "]");
		} else {
			logger.info("List of User groups and their corresponding Vsp roles: [" + authRolesBuf + "] ");
		}

		return vspRoles;
	}

	/**
	 * Returns a unique set of user groups defined in authroles.properties file. This set contains the set of
	 * <User group names> only.
	 *
	 * @param authSysType
	 *            authentication system type (not used for filtering)
	 * @return Set<String> User groups
	 */
	@Override
	public Set<String> getUserGroups(AuthenticationSystemTypes authSysType) {

		// Includes keys of every authentication type, so a group named under both linux and ldap
		// appears once.
		Set<String> userGroups = userGroupsToVspRoleMapping.keySet();
		Set<String> userGroupsSet = new HashSet<String>();

		// Add only <User group name> portion
		for (String userGroup : userGroups) {
			// Keeps the text after the last dot, so "user.role.ldap.a.b" yields "b". Keys without
			// a dot are skipped.
			int li = userGroup.lastIndexOf(".");
			if (li != -1)
				userGroupsSet.add(userGroup.substring(li + 1));
		}

		return userGroupsSet;
	}

	/**
	 * Loads AuthRoles properties into an in-memory Properties object
	 *
	 * @throws RoleMapperException
	 */
	private void loadAuthRoles() throws RoleMapperException {

		if (logger.isFineEnabled())
			logger.fine("loadAuthRoles called.");

		logger.info("loadAuthRoles called.");
		InputStream is = null;
		try {
			is = this.getClass().getClassLoader().getResourceAsStream(AUTH_ROLES_PROPERTIES_FILE);
			if (is == null) {
				throw new IOException(AUTH_ROLES_PROPERTIES_FILE + " not found on classpath");
			}

			Properties props = new Properties();
			// If a key appears more than once in the file, Properties.load keeps the last value.
			props.load(is);
			logger.info("User group to Vsp Role mapping: " + props.toString());

			authRolesProps = props;

		} catch (IOException ioe) {
			throw new RoleMapperException(ioe.getMessage(), ioe);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e)
				// NOSONAR
				{
					logger.error("close failed for : " + AUTH_ROLES_PROPERTIES_FILE, e);
					// NOSONAR
				}
			}
		}
	}

	/**
	 * Parses Properties object and populates the userGroupsToVspRoleMapping Map
	 */
	private void parseAuthRoles() {

		logger.info("parseAuthRoles called.");
		// Rebuilt from scratch, so entries set through setUserGroupsToVspRoleMapping before
		// parsing are discarded.
		userGroupsToVspRoleMapping = new HashMap<String, String>();
		Enumeration<?> keys = authRolesProps.keys();
		logger.info("got keys from properties file: " + keys.toString());
		String key = null;

		while (keys.hasMoreElements()) {
			if ((key = (String) keys.nextElement()) != null) {
				logger.info("populating key: " + key + " into userGroupsToVspRoleMapping");
				if (!userGroupsToVspRoleMapping.containsKey(key)) {
					userGroupsToVspRoleMapping.put(key, authRolesProps.getProperty(key));
				}
			}
		}

		logger.info("Number of entries in userGroupsToVspRoleMapping = " + userGroupsToVspRoleMapping.size());
	}

	public Map<String, String> getUserGroupsToVspRoleMapping() {
		return userGroupsToVspRoleMapping;
	}

	/**
	 * Replaces the map used by both lookups. Keys must carry the full user.role.<type>. prefix to
	 * be found.
	 */
	public void setUserGroupsToVspRoleMapping(Map<String, String> userGroupsToVspRoleMapping) {
		this.userGroupsToVspRoleMapping = userGroupsToVspRoleMapping;
	}

}
