/*
 * Holds shared string constants that name configuration property keys.
 */
package com.jaltatia.vsp.virtapi.firstshot;

/**
 * Contains property keys definitions
 */
public class PropertyKeys {
    public static final String LIBVIRTD = "libvirtd";
    public static final String IP_ADDR = "dom0ip";
}
