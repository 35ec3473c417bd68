/*
 * A login module whose validate rejects every login and whose startAuthentication does nothing.
 */
package com.jaltatia.vsp.security.jaas.loginmodules;

public class LdapLoginModule extends AbstractLoginModule {

    public void startAuthentication(String userName) {
    }

    @Override
    public boolean validate(String userName, char[] password) {

        return false;
    }
}
