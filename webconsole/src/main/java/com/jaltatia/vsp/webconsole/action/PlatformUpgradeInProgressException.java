/*
 * Checked exception with no state of its own; all four constructors pass their message and cause
 * directly to Exception.
 */
package com.jaltatia.vsp.webconsole.action;

public class PlatformUpgradeInProgressException extends Exception
{
    public PlatformUpgradeInProgressException()
    {
        super();
    }

    public PlatformUpgradeInProgressException(String message)
    {
        super(message);
    }

    public PlatformUpgradeInProgressException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PlatformUpgradeInProgressException(Throwable cause)
    {
        super(cause);
    }
}
