/*
 * Creates an LDAP context from the given environment properties: a real InitialLdapContext with no
 * request controls, or, when a test class name is set, an instance of that class built by
 * reflection.
 */
package com.jaltatia.vsp.security.ldap;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LdapContextFactory {
    static Logger logger = LoggerHelper.getLogger(LdapContextFactory.class);
    /**
     * When non-null, getLdapContext builds this class instead; it needs a public (Hashtable,
     * Control[]) constructor, which a Properties argument fits because Properties extends
     * Hashtable.
     */
    public static String mockLdapContextClassName = null; // set during testing

    public static LdapContext getLdapContext(Properties env) throws NamingException {
        if (mockLdapContextClassName != null) {
            try {
                Constructor<?> c =
                        Class.forName(mockLdapContextClassName).getConstructor(new Class[] { Hashtable.class,
                                Control[].class });
                return (LdapContext) c.newInstance(new Object[] { env, null });
            } catch (Exception e) {
                // Any reflection failure prints the stack trace and returns null rather than
                // throwing NamingException, so callers must handle null.
                e.printStackTrace();
                return null;
            }
        }

        return new InitialLdapContext(env, null);

    }
}
