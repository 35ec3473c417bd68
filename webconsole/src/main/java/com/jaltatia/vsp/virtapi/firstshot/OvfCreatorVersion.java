package com.jaltatia.vsp.virtapi.firstshot;

/**
 * Demoware class for keeping the version of OvfPackage. ovfcreator must set this value.
 *
 */
public class OvfCreatorVersion {
    /**
     * This is null until ovfcreator assigns it, and one value is shared by every reader in the
     * JVM.
     */
    public static String version;
}
