/*
 * Serializable holder for a downloaded plugin's name, style, type, parameter string and FileBean.
 * One of the two constructors fills it, then plain setters edit it.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.template.FileBean;

import java.io.Serializable;

/**
 * A bean data object that represents a downloaded plugin
 */
public class DownloadedPluginBean implements Serializable {

    private static final long serialVersionUID = -6603236171192345576L;

    private String pluginName;
    private String pluginStyle;
    private String pluginType;
    private String parameterString;
    private FileBean fileBean;

    /**
     * Sets every String field to "" and creates a new FileBean, so no getter returns null unless a
     * setter is later given null.
     */
    public DownloadedPluginBean () {
        this.pluginName = "";
        this.pluginStyle = "";
        this.pluginType = "";
        this.parameterString = "";
        this.fileBean = new FileBean();
    }

    /**
     * Sets only the name, the file and the parameter string. pluginStyle and pluginType stay null
     * here, unlike the no-arg constructor, so their getters can return null.
     */
    public DownloadedPluginBean (String pluginName, FileBean pluginBean) {
        this.pluginName = pluginName;
        this.fileBean = pluginBean;
        this.parameterString = "";
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginStyle() {
        return this.pluginStyle;
    }

    public void setPluginStyle(String pluginStyle) {
        this.pluginStyle = pluginStyle;
    }

    public String getPluginType() {
        return this.pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public FileBean getFileBean() {
        return this.fileBean;
    }

    /**
     * Keeps the reference passed in; no copy of the FileBean is made.
     */
    public void setFileBean(FileBean pluginBean) {
        this.fileBean = pluginBean;
    }

    public String getParameterString() {
        return this.parameterString;
    }

    public void setParameterString(String parmString) {
        this.parameterString = parmString;
    }
}
