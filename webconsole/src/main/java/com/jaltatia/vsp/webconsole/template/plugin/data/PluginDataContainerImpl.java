/*
 * Holds one VersionPluginData and one PostinstallPluginData in plain fields. Both start null and
 * stay null until set, and each getter returns exactly the reference last set, with no copying or
 * checks.
 */
package com.jaltatia.vsp.webconsole.template.plugin.data;

public class PluginDataContainerImpl implements PluginDataContainer {

	private VersionPluginData versionData = null;
	private PostinstallPluginData postInstallData = null;

	@Override
	public VersionPluginData getVersionPluginData() {
		return versionData;
	}

	@Override
	public void setVersionPluginData(VersionPluginData versionData) {
		this.versionData = versionData;
	}

	@Override
	public PostinstallPluginData getPostinstallPluginData() {
		return postInstallData;
	}

	@Override
	public void setPostinstallPluginData(PostinstallPluginData postInstallData) {
		this.postInstallData = postInstallData;
	}

}
