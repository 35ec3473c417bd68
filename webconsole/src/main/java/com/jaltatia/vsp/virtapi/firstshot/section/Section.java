/*
 * The base type for every section: one info string, read and written.
 */
package com.jaltatia.vsp.virtapi.firstshot.section;

public interface Section {

	public String getInfo();

	public void setInfo(String info);

}
