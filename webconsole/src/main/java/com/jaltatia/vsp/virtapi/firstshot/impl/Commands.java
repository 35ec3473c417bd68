/*
 * Holds a shared constant with the command text xm list -l.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

public class Commands
{
    public static final String XM_LIST_MINUS_L = "xm list -l";
}
