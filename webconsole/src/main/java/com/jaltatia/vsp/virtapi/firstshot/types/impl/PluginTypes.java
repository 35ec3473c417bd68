package com.jaltatia.vsp.virtapi.firstshot.types.impl;

/*
 * Contains a list of pre-defined plug-in types (Extendable content types).
 */
public class PluginTypes
{
    /* A console page to be displayed by the console*/
    public static final String CONSOLE_PAGE = "consolepage";
}
