/*
 * Startup items are added as objects, removed by string id and read back as an array.
 */
package com.jaltatia.vsp.virtapi.firstshot.section;

import com.jaltatia.vsp.virtapi.firstshot.types.StartupItem;

public interface StartupSection extends Section {

	public void addStartupItem(StartupItem startupItem);

	public void removeStartupItem(String id);

	public StartupItem[] getStartupItemArray();

}
