package com.jaltatia.common.download.agent;

/**
 * Creates the download agent for a kind of source.
 */
public class DownloadAgentFactory {

    public enum Type { LocalFile, HTTP, DVD, USB, PLDS, Server };

    /**
     * Where the console mounts a CD/DVD and a USB disk; the DVD and USB agents take relative
     * locations under these.
     */
    public static String DVD_MOUNT_POINT = "/cdrom";
    public static String USB_MOUNT_POINT = "/usb";

    /**
     * Each call returns a new agent, so a cancel reaches only the task that agent serves.
     */
    public static DownloadAgent getDownloadAgent(Type type) {
        switch (type) {
            case HTTP:
                return new HTTPDownloadAgent();
            case PLDS:
                return new PLDSDownloadAgent();
            case DVD:
                return new LocalDownloadAgent(DVD_MOUNT_POINT);
            case USB:
                return new LocalDownloadAgent(USB_MOUNT_POINT);
            default:
                // LocalFile and Server: files on the console's own disks.
                return new LocalDownloadAgent(null);
        }
    }
}
