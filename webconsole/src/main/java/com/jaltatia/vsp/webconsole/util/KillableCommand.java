/*
 * Contract for a running command that a caller can stop by calling kill.
 */
package com.jaltatia.vsp.webconsole.util;

public interface KillableCommand {

    public void kill();
}
