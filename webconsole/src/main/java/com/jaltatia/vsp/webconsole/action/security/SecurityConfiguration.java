/*
 * Holds the security settings edited through the web console as a serializable bean: boolean
 * switches, three passwords, host allow and deny lists for cdom and dom0, and login banner text.
 * Most fields are public and also reachable through getter and setter pairs, so both paths read
 * and write the same state. Two editability checks combine hasEnabled with the current deny lists
 * to decide whether those lists may still be changed. toString builds a line-per-setting summary
 * that masks the passwords.
 */
package com.jaltatia.vsp.webconsole.action.security;

import java.io.Serializable;

public class SecurityConfiguration implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 8892648317046874190L;

    // -------------------------------------------------------------------------------'
    public boolean hasEnabled = false;
    public boolean enabled = false;
    public boolean loginBannerEnabled = false;
    public boolean hasGrubPassword = false;
    
    public String grubPassword;             // GRUB password
    public String grubPasswordConfirm;      // GRUB password confirm
    public String rootPassword;             // root password
    public String cdomHostsAllow;
    public String cdomHostsDeny;
    public String dom0HostsAllow;
    public String dom0HostsDeny;
    public String loginBannerHeader;
    public String loginBanner;
    
    /**
     * These three flags are private, so unlike the fields above they can only be reached through
     * their accessors.
     */
    private boolean disableDebugging = false;
    private boolean removedDebuggingTools = false;
    private boolean enabledAdvancedPasswords = false;

    // -------------------------------------------------------------------------------
    @Override
    public String toString() {

        // Each entry is written as name=<value> on its own line, for example enabled=<true>, and a
        // null string prints as null. The three password lines print a fixed mask whatever the
        // value, even when it is null. hasEnabled, hasGrubPassword, loginBannerHeader and
        // loginBanner are not included.
        StringBuilder sb = new StringBuilder();
        sb.append("enabled=<" + enabled + ">\n");
        sb.append("enabledAdvancedPasswords=<" + enabledAdvancedPasswords + ">\n");
        sb.append("grubPassword=<****>\n");
        sb.append("grubPasswordConfirm=<****>\n");
        sb.append("rootPassword=<****>\n");
        sb.append("cdomHostsAllow=<" + cdomHostsAllow + ">\n");
        sb.append("cdomHostsDeny=<" + cdomHostsDeny + ">\n");
        sb.append("dom0HostsAllow=<" + dom0HostsAllow + ">\n");
        sb.append("dom0HostsDeny=<" + dom0HostsDeny + ">\n");
        sb.append("disableDebugging=<" + disableDebugging + ">\n");
        sb.append("removedDebugingTools=<" + removedDebuggingTools + ">\n");
        sb.append("loginBannerEnabled=<" + loginBannerEnabled + ">\n");
        return sb.toString();
    }

    // -------------------------------------------------------------------------------
    public String getGrubPassword() {
        return grubPassword;
    }

    /**
     * Stores the value as given; nothing in this class compares it with grubPasswordConfirm or
     * updates hasGrubPassword.
     */
    public void setGrubPassword(String grubPassword) {
        this.grubPassword = grubPassword;
    }

    // -------------------------------------------------------------------------------
    public String getGrubPasswordConfirm() {
        return grubPasswordConfirm;
    }

    public void setGrubPasswordConfirm(String grubPasswordConfirm) {
        this.grubPasswordConfirm = grubPasswordConfirm;
    }

    // -------------------------------------------------------------------------------
    public String getRootPassword() {
        return rootPassword;
    }

    public void setRootPassword(String rootPassword) {
        this.rootPassword = rootPassword;
    }

    // -------------------------------------------------------------------------------
    public String getCdomHostsAllow() {
        return cdomHostsAllow;
    }

    public void setCdomHostsAllow(String cdomHostsAllow) {
        this.cdomHostsAllow = cdomHostsAllow;
    }

    // -------------------------------------------------------------------------------
    // Not editable once hasEnabled is set and the deny list already holds ALL:ALL.
    public boolean isCdomHostsDenyEditable() {

        // Trace: with hasEnabled true and a deny list of ALL:ALL the result is false; with the
        // list "sshd: ALL" it is true. The null test comes first so that a null list returns true
        // instead of throwing. contains is a case-sensitive substring test, so "all:all" does not
        // lock the list, while ALL:ALL anywhere inside a longer list does.
        if (((hasEnabled == true) && (cdomHostsDeny != null)
            && (cdomHostsDeny.contains("ALL:ALL")))) {
            return false;
        } else {
            return true;
        }
    }

    // -------------------------------------------------------------------------------
    public String getCdomHostsDeny() {
        return cdomHostsDeny;
    }

    /**
     * This setter does not consult isCdomHostsDenyEditable, so the lock applies only to callers
     * that check it first.
     */
    public void setCdomHostsDeny(String cdomHostsDeny) {
        this.cdomHostsDeny = cdomHostsDeny;
    }

    // -------------------------------------------------------------------------------
    public String getDom0HostsAllow() {
        return dom0HostsAllow;
    }

    public void setDom0HostsAllow(String dom0HostsAllow) {
        this.dom0HostsAllow = dom0HostsAllow;
    }

    // -------------------------------------------------------------------------------
    public String getDom0HostsDeny() {
        return dom0HostsDeny;
    }

    public void setDom0HostsDeny(String dom0HostsDeny) {
        this.dom0HostsDeny = dom0HostsDeny;
    }

    // -------------------------------------------------------------------------------
    // Not editable once hasEnabled is set and the deny list already holds ALL:ALL.
    public boolean isDom0HostsDenyEditable() {

        // Same rule as the cdom check but reading only dom0HostsDeny, so each list locks on its
        // own contents.
        if (((hasEnabled == true) && (dom0HostsDeny != null)
            && (dom0HostsDeny.contains("ALL:ALL")))) {
            return false;
        } else {
            return true;
        }
    }

    // -------------------------------------------------------------------------------
    public boolean getEnabled() {
        // Boolean accessors here mix get and is prefixes; bean introspection accepts both, giving
        // properties named enabled, hasGrubPassword and hasEnabled.
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // -------------------------------------------------------------------------------
    public boolean getHasGrubPassword() {
        // This flag is kept apart from grubPassword; setting or clearing the password does not
        // change it.
        return this.hasGrubPassword;
    }

    public void setHasGrubPassword(boolean hasGrubPassword) {
        this.hasGrubPassword = hasGrubPassword;
    }

    // -------------------------------------------------------------------------------
    
    public boolean getHasEnabled()
    {
        return this.hasEnabled;
    }
    
    public void setHasEnabled(boolean hasEnabled)
    {
        // Changing this flag immediately changes what both deny-list editability checks return.
        this.hasEnabled = hasEnabled;
    }

    // -------------------------------------------------------------------------------
    public boolean isEnabledAdvancedPasswords() {
        return enabledAdvancedPasswords;
    }

    public void setEnabledAdvancedPasswords(boolean enabledAdvancedPasswords) {
        this.enabledAdvancedPasswords = enabledAdvancedPasswords;
    }
    // -------------------------------------------------------------------------------
    public boolean isDisableDebugging() {
        return disableDebugging;
    }

    public void setDisableDebugging(boolean disableDebugging) {
        this.disableDebugging = disableDebugging;
    }

    // -------------------------------------------------------------------------------
    public boolean isRemovedDebuggingTools() {
        return removedDebuggingTools;
    }

    public void setRemovedDebuggingTools(boolean removedDebuggingTools) {
        this.removedDebuggingTools = removedDebuggingTools;
    }

    // -------------------------------------------------------------------------------
    public String getLoginBannerHeader() {
        return loginBannerHeader;
    }

    /**
     * The banner text is stored independently of loginBannerEnabled and is left out of toString.
     */
    public void setLoginBannerHeader(String loginBannerHeader) {
        this.loginBannerHeader = loginBannerHeader;
    }

    // -------------------------------------------------------------------------------
    public String getLoginBanner() {
        return loginBanner;
    }

    public void setLoginBanner(String loginBanner) {
        this.loginBanner = loginBanner;
    }

    // -------------------------------------------------------------------------------
    public boolean isLoginBannerEnabled() {
        return loginBannerEnabled;
    }

    public void setLoginBannerEnabled(boolean loginBannerEnabled) {
        this.loginBannerEnabled = loginBannerEnabled;
    }

}
