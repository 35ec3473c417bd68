/*
 * Thread subclass whose only member is a no-argument constructor calling Thread's.
 */
package com.jaltatia.vsp.webconsole.debug;

public class DebugCommandListener extends Thread {

    public DebugCommandListener() {
        super();
    }
}
