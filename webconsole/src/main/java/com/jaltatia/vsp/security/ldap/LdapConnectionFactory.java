/*
 * Declares an empty public class with no fields or methods.
 */
package com.jaltatia.vsp.security.ldap;

public class LdapConnectionFactory  {
}
