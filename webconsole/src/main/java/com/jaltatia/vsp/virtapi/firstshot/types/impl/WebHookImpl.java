/*
 * Adapts a WebHookType binding to the WebHook interface, passing the file reference, plugin type,
 * URL and run-on-upgrade flag straight to the wrapped binding, which getUnderlyingJavaBinding
 * returns for use in an enclosing document.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.WebHookType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.WebHook;

public class WebHookImpl implements WebHook, Binding
{
    private WebHookType webHookType;

    public WebHookImpl(WebHookType webHookType)
    {
        this.webHookType=webHookType;
    }

    public String getFileRef()
    {
        return webHookType.getFileRef();
    }

    public String getPluginType()
    {
        // Unlike the sanity hook wrapper, the plugin type here maps to the binding's own
        // pluginType property.
        return webHookType.getPluginType();
    }

    public String getUrl()
    {
        return webHookType.getUrl();
    }

    public void setFileRef(String fileRef)
    {
        webHookType.setFileRef(fileRef);
    }

    public void setPluginType(String plugin)
    {
        webHookType.setPluginType(plugin);
    }

    public void setUrl(String url)
    {
        webHookType.setUrl(url);
    }

    @Override
    public Object getUnderlyingJavaBinding()
    {
        return webHookType;
    }

    @Override
    public void setrunOnUpgrade(boolean on)
    {
        webHookType.setRunOnUpgrade(on);
    }
}
