/*
 * Declares a holder that pairs one version data object with one post-install data object, each
 * readable and replaceable.
 */
package com.jaltatia.vsp.webconsole.template.plugin.data;

public interface PluginDataContainer {
    public VersionPluginData getVersionPluginData();
    public void setVersionPluginData(VersionPluginData versionData);
    public PostinstallPluginData getPostinstallPluginData();
    public void setPostinstallPluginData(PostinstallPluginData postInstallData);
}
