/*
 * Holds the transport value "iso" used for virtual hardware.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl.translators;

public class Constants {

    public static final String VIRTUAL_HARDWARE_TRANSPORT = "iso";
}
