/*
 * Maps a short RRD file name to its full file path.
 */
package com.jaltatia.vsp.webconsole.statistics;

public interface RRDFileLocator {

    String fullRrdPath(String rrdFile);

}
