/*
 * Adapts a SanityHookType binding to the SanityHook interface by passing each getter and setter
 * straight to the matching binding property. Every value, including counts, delays and frequency,
 * is carried as a String, so no parsing or range checks happen here and callers must supply text
 * in whatever form the binding's schema expects. getUnderlyingJavaBinding returns the wrapped
 * binding so it can be placed into an enclosing document.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.SanityHookType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.SanityHook;

public class SanityHookImpl implements SanityHook, Binding
{
    /**
     * The only state; every change made through this wrapper lands directly in this binding.
     */
    private SanityHookType sanityHookType;

    public SanityHookImpl(SanityHookType sanityHookType)
    {
        this.sanityHookType=sanityHookType;
    }

    public String getFaultAction()
    {
        return sanityHookType.getFaultAction();
    }

    /**
     * Returned as the binding's raw string; callers that need a number must parse it themselves
     * and handle text that is not numeric.
     */
    public String getFaultCount()
    {
       return sanityHookType.getFaultCount();
    }

    public String getFileRef()
    {
        return sanityHookType.getFileRef();
    }

    public String getFrequency()
    {
        return sanityHookType.getFrequency();
    }

    public String getName()
    {
        return sanityHookType.getName();
    }

    public String getParameterString()
    {
        return sanityHookType.getParameterString();
    }

    /**
     * The interface's plugin type maps to the binding's type property, not to a property named
     * pluginType.
     */
    public String getPluginType()
    {
        return sanityHookType.getType();
    }

    public String getRecoveryAction()
    {
        return sanityHookType.getRecoveryAction();
    }

    public String getRecoveryCount()
    {
        return sanityHookType.getRecoveryCount();
    }

    public String getResponseDelay()
    {
        return sanityHookType.getResponseDelay();
    }

    public String getReturnType()
    {
        return sanityHookType.getReturnType();
    }

    public String getStartDelay()
    {
        return sanityHookType.getStartDelay();
    }

    public void setFaultAction(String faultAction)
    {
        sanityHookType.setFaultAction(faultAction);
    }

    public void setFaultCount(String faultCount)
    {
        sanityHookType.setFaultCount(faultCount);
    }

    public void setFileRef(String fileRef)
    {
        sanityHookType.setFileRef(fileRef);
    }

    public void setFrequency(String frequency)
    {
        sanityHookType.setFrequency(frequency);

    }

    public void setName(String name)
    {
        sanityHookType.setName(name);
    }

    public void setParameterString(String paramString)
    {
        sanityHookType.setParameterString(paramString);

    }

    /**
     * Writes the binding's type property, the same value getPluginType reads back.
     */
    public void setPluginType(String plugin)
    {
        sanityHookType.setType(plugin);
    }

    public void setRecoveryAction(String recoveryAction)
    {
        sanityHookType.setRecoveryAction(recoveryAction);

    }

    public void setRecoveryCount(String recoveryCount)
    {
        sanityHookType.setRecoveryCount(recoveryCount);

    }

    public void setResponseDelay(String responseDelay)
    {
        sanityHookType.setResponseDelay(responseDelay);
    }

    public void setReturnType(String returnType)
    {
        sanityHookType.setReturnType(returnType);
    }

    public void setStartDelay(String startDelay)
    {
        sanityHookType.setStartDelay(startDelay);
    }

    @Override
    public Object getUnderlyingJavaBinding()
    {
        return sanityHookType;
    }

}
