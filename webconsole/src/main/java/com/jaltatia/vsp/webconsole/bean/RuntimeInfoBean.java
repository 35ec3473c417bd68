package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.system.AppRuntime;

import java.io.Serializable;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * A bean for providing run-time information.
 * Provides a GUI binding to the AppRuntime class.
 */
@Scope(ScopeType.APPLICATION)
@Name("runtimeInfo")
public class RuntimeInfoBean implements Serializable {
    /**
     * Holds no state. Each call returns AppRuntime.getInstance(), so nothing from the runtime is
     * serialized with this bean.
     */
    public AppRuntime getRuntimeInfo() {
        return AppRuntime.getInstance();
    }
}
