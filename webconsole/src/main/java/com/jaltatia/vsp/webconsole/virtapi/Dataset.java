package com.jaltatia.vsp.webconsole.virtapi;

/**
 * A dataset is a local recreation of data managed and held elsewhere.
 *
 * The local recreation may be very partial.
 */
public class Dataset {

}
