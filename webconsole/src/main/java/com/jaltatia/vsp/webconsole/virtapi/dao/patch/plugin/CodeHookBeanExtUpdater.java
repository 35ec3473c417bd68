/*
 * Callback contract for changing a CodeHookBeanExt in place.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;

public interface CodeHookBeanExtUpdater {
	void update(CodeHookBeanExt codeHookBean);
}
