/*
 * Carries the settings of one code hook as text, plus the runOnUpgrade flag. Only some fields have
 * accessors; the others are read and written directly. Two beans compare on every field but hash
 * on name alone, and toString prints a short summary.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * One code hook (plugin) of the Jaltatia section. The fields are public so that subclasses in
 * other packages (CodeHookBeanExt) can copy them from another instance.
 */
public class CodeHookBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String info;
    public String pluginType;
    public String name;
    public String fileRef;
    public String parameterString;
    public String returnType;
    public String startDelay;
    public String responseDelay;
    public String frequency;
    public String recoveryCount;
    public String recoveryAction;
    public String faultCount;
    public String faultAction;
    public boolean runOnUpgrade;

    public CodeHookBean() {
    }

    public String getFileRef() {
        return fileRef;
    }

    public void setFileRef(String fileRef) {
        this.fileRef = fileRef;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParameterString() {
        return parameterString;
    }

    public void setParameterString(String parameterString) {
        this.parameterString = parameterString;
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    /**
     * returnType has a setter but no getter here; callers read the public field.
     */
    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public boolean isRunOnUpgrade() {
        return runOnUpgrade;
    }

    public void setRunOnUpgrade(boolean runOnUpgrade) {
        this.runOnUpgrade = runOnUpgrade;
    }

    @Override
    public String toString() {
        // Covers only type, name, file, parameters, return type and runOnUpgrade. The trailing
        // newline puts each bean of a printed list on its own line.
        return "(CodeHookBean- PluginType=" + pluginType + " -name=" + name + " -FileRef=" + fileRef
                + " -ParameterString=" + parameterString + " -ReturnType=" + returnType + " -RunOnUpgrade="
                + runOnUpgrade + " )" + "\n";
    }

    /**
     * Equal when every field matches.
     */
    @Override
    public boolean equals(Object object) {
        // Starts false, so null or any object of another type gives false; instanceof is false for
        // null.
        boolean equal = false;
        // instanceof rather than a class check lets a subclass instance equal a base instance when
        // all these fields match.
        if (object instanceof CodeHookBean) {
            CodeHookBean another = (CodeHookBean) object;
            // Comparison.equals treats null and an empty string alike, so a hook with info null
            // equals one with info "" when the other fields match.
            if (Comparison.equals(info, another.info) && Comparison.equals(pluginType, another.pluginType)
                    && Comparison.equals(name, another.name) && Comparison.equals(fileRef, another.fileRef)
                    && Comparison.equals(parameterString, another.parameterString)
                    && Comparison.equals(returnType, another.returnType)
                    && Comparison.equals(startDelay, another.startDelay)
                    && Comparison.equals(responseDelay, another.responseDelay)
                    && Comparison.equals(frequency, another.frequency)
                    && Comparison.equals(recoveryCount, another.recoveryCount)
                    && Comparison.equals(recoveryAction, another.recoveryAction)
                    && Comparison.equals(faultCount, another.faultCount)
                    && Comparison.equals(faultAction, another.faultAction) && runOnUpgrade == another.runOnUpgrade) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Only name is hashed, so beans that differ in other fields still land in the same bucket.
        // Equal beans have equal names, and a null name gives 0 just as "" does, so hashCode stays
        // consistent with equals.
        return (name == null) ? 0 : name.hashCode();
    }
}
