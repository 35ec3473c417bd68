package com.jaltatia.vsp.virtapi.firstshot;

/**
 * Contains default values for VSP
 */
public class DefaultVSPConstants {
	/**
	 * These are literal names, so case and the hyphen are part of each value.
	 */
	public static final String DOMAIN_ZERO = "Domain-0";
	public static final String UDOM = "udom";
	public static final String UDOM_SWAP = "udomswap";
}
