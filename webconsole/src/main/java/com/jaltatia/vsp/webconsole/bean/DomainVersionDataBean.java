/*
 * Serializable holder of a domain's version details: a version string, a version file path, a
 * String array, an executable directory and a domain type. Each field is read and written through
 * plain accessors, with no validation and no link between fields.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;

import java.io.Serializable;

/**
 * A bean data object that represents domain detailed version data
 */
public class DomainVersionDataBean implements Serializable {

    private static final long serialVersionUID = 5756496787841471966L;

    /**
     * Starts as "Unknown Version", so getVersion returns that text until setVersion is called. The
     * other fields start as null.
     */
    private String version = "Unknown Version";
    private String versionFile = null;
    private String[] detailedVersionExecutable = null;
    private String execDirectory = null;

    /**
     * Package-private with no initializer, so it is null until setVmDomainType is called.
     */
    VersionPluginData.VmDomainType vmDomainType;

    public String getVersion() {
        return version;
    }

    public void setVersion(String aVersion) {
        version = aVersion;
    }

    public String getVersionFile() {
        return versionFile;
    }

    public void setVersionFile(String vFile) {
        versionFile = vFile;
    }

    public String[] getDetailedVersionExecutable() {
        return detailedVersionExecutable;
    }

    /**
     * Stores the caller's array reference itself. Later changes to that array, or to the one
     * returned by getDetailedVersionExecutable, show through this bean.
     */
    public void setDetailedVersionExecutable(String[] detailedVersionExec) {
        detailedVersionExecutable = detailedVersionExec;
    }

    public String getVersionExecutableDirectory() {
        return execDirectory;
    }

    public void setVersionExecutableDirectory(String execDir) {
        this.execDirectory = execDir;
    }

    public VersionPluginData.VmDomainType getVmDomainType() {
        return vmDomainType;
    }

    public void setVmDomainType(VersionPluginData.VmDomainType vmDomainType) {
        this.vmDomainType = vmDomainType;
    }
}
