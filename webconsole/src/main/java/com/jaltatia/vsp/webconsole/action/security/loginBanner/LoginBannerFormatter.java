/*
 * Declares a single operation that turns banner text and a boolean flag into a list of strings.
 */
package com.jaltatia.vsp.webconsole.action.security.loginBanner;

import java.util.List;

public interface LoginBannerFormatter
{
    public List<String> format(String bannerText, boolean nl2br);
}
