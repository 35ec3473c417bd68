/*
 * Adapts a CodeHookType from the OVF extension schema, passing the file reference, plugin type,
 * name, return type, parameter string and run-on-upgrade flag straight through to it.
 * getUnderlyingJavaBinding returns that same object, so changes made through this wrapper appear
 * wherever the object is stored.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.CodeHookType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.CodeHook;

public class CodeHookImpl implements CodeHook, Binding {

    private CodeHookType codeHookType;

    public CodeHookImpl(CodeHookType codeHookType) {
        this.codeHookType = codeHookType;
    }

    public String getFileRef() {
        return codeHookType.getFileRef();
    }

    public String getPluginType() {
        return codeHookType.getPluginType();
    }

    public String getName() {
        return codeHookType.getName();
    }

    public void setFileRef(String ref) {
        codeHookType.setFileRef(ref);
    }

    public void setPluginType(String plugin) {
        codeHookType.setPluginType(plugin);
    }

    public void setName(String name) {
        codeHookType.setName(name);
    }

    @Override
    public Object getUnderlyingJavaBinding() {
        return codeHookType;
    }

    public String getReturnType() {
        return codeHookType.getReturnType();
    }

    public void setReturnType(String returnType) {
        codeHookType.setReturnType(returnType);
    }

    public void setParameterString(String paramString) {
        codeHookType.setParameterString(paramString);
    }

    public String getParameterString() {
        return codeHookType.getParameterString();
    }

    /**
     * This class offers only a setter for the run-on-upgrade flag, with no matching getter.
     */
    public void setrunOnUpgrade(boolean run) {
        codeHookType.setRunOnUpgrade(run);
    }

}
