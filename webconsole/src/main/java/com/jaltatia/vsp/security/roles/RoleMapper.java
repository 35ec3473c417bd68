/*
 * Defines the contract for turning user groups into role names, along with the key constants and
 * the file header that describe the properties file holding the mapping.
 */
package com.jaltatia.vsp.security.roles;

import java.util.List;
import java.util.Set;

public interface RoleMapper {

	/**
	 * Mapping keys are this prefix, a dot, an authentication system type, a dot and the group
	 * name, e.g. user.role.linux.vsp-craft.
	 */
	public static final String USER_ROLE_KEY = "user.role";
	public static final String AUTH_SYSTEM_TYPE_LINUX = "linux";
	public static final String LINUX_GROUP_VSP_CRAFT = "vsp-craft";
	public static final String LINUX_GROUP_VSP_ADMIN = "vsp-admin";
	public static final String AUTH_SYSTEM_TYPE_LDAP = "ldap";

	/**
	 * The constant names match the values of AUTH_SYSTEM_TYPE_LINUX and AUTH_SYSTEM_TYPE_LDAP,
	 * which appear inside mapping keys.
	 */
	public enum AuthenticationSystemTypes {
		linux, ldap;
	};

	// Header written to the properties file
	public static final String propFileComments = "#*******************************************************************************" +
													"\n#" +
													"                        User group to Vsp Role mapping                        *" +
													"\n# These groups can be either Linux groups or roles                             *" +
													"\n# defined in Ldap.                                                             *" +
													"\n#                                                                              *" +
													"\n# Convention used for defining these mappings:                                 *" +
													"\n# user.role.<Authentication System Type>.<User group name>=<Vsp Role name>     *" +
													"\n#                                                                              *" +
													"\n# Currently supported values for <Authentication System Type> are:             *" +
													"\n# 1) 'linux'  for linux based user authentication                              *" +
													"\n# 2) 'ldap'   for Ldap based user authentication.                              *" +
													"\n#                                                                              *" +
													"\n# e.g:                                                                         *" +
													"\n# 1) user.role.linux.vsp-craft=advancedadministrator                           *" +
													"\n#                                                                              *" +
													"\n# 2) user.role.ldap.project_admin=administrator                                *" +
													"\n#                                                                              *" +
													"\n#*******************************************************************************\n";

	/**
	 * Takes plain group names, not full keys; VspRoleMapper looks them up under the linux type
	 * only, returns null for a null or empty list and skips groups that have no mapping.
	 */
	public List<String> getVspRoles(List<String> userGroups);

	/**
	 * VspRoleMapper ignores the type and returns the text after the last dot of every key, so
	 * groups from all types are merged into one set.
	 */
	public Set<String> getUserGroups(AuthenticationSystemTypes authSysType);

}
