/*
 * Holds one web hook's settings (plugin type, URL, file reference, parameter string and an upgrade
 * flag) as a serializable bean whose equality covers all five fields while its hash uses only the
 * flag.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

public class WebHookBean implements Serializable {
    /**
     * Fixed at 1 so Java serialization matches stored instances against this class without a
     * computed id.
     */
    private static final long serialVersionUID = 1L;
    public String pluginType;
    public String url;
    public String fileRef;
    public String parameterString;
    /**
     * Defaults to false in a newly constructed bean, just as the string fields default to null.
     */
    public boolean runOnUpgrade;

    public String getFileRef() {
        return fileRef;
    }

    public void setFileRef(String fileReference) {
        fileRef = fileReference;
    }

    public WebHookBean() {
        super();
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Only plugin type and URL appear, so beans differing in file reference, parameters or
        // flag print identically; the result ends with a newline.
        StringBuilder str = new StringBuilder();
        str
                .append("(WebPageBean- PluginType=")
                .append(getPluginType())
                .append(" -Url=")
                .append(getUrl())
                .append(" )")
                .append("\n");

        return str.toString();
    }

    public String getParameterString() {
        return parameterString;
    }

    public void setParameterString(String parameterString) {
        this.parameterString = parameterString;
    }

    public boolean isRunOnUpgrade() {
        return runOnUpgrade;
    }

    public void setRunOnUpgrade( boolean runOnUpgrade ) {
        this.runOnUpgrade = runOnUpgrade;
    }
    
    @Override
    
    public boolean equals(Object object) {
        boolean equal = false;
        // instanceof is false for null and for unrelated types, so both fall through to false,
        // while subclasses of WebHookBean can still match.
        if (object instanceof WebHookBean) {
            WebHookBean anotherWebHook = (WebHookBean) object;
            // All five fields must agree; the strings go through Comparison.equals and the flag is
            // compared directly.
            if (Comparison.equals(this.pluginType, anotherWebHook.pluginType)
                && Comparison.equals(this.url, anotherWebHook.url)
                && Comparison.equals(this.fileRef,
                                anotherWebHook.fileRef)
                && Comparison.equals(this.parameterString,
                                anotherWebHook.parameterString)
                && (this.runOnUpgrade == anotherWebHook.runOnUpgrade)) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Only the upgrade flag is hashed, since the string fields are matched through
        // Comparison.equals, whose notion of equality may be looser than String.equals.
        return runOnUpgrade ? 1231 : 1237;
    }
}
