/*
 * Callback receiving each process output line, then stdout completion.
 */
package com.jaltatia.vsp.webconsole.util;

public interface CommandOutputLineObserver {
  public void outputLine(String line);

  public void commandComplete();
}
