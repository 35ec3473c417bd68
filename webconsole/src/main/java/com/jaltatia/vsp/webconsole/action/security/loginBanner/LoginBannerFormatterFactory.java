/*
 * Each call returns a fresh formatter, because a formatter's line list keeps growing across format
 * calls.
 */
package com.jaltatia.vsp.webconsole.action.security.loginBanner;

public class LoginBannerFormatterFactory
{
    public static LoginBannerFormatter createLoginBannerFormatter()
    {
        return new LoginBannerFormatterImpl();
    }
}
