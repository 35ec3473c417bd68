/*
 * Session-scoped Seam component whose precomplete action lets a pre-install plugin report that it
 * has finished. It reads the caller's address from the current JSF request and calls
 * WebappNotifier's completed only when that address is exactly 127.0.0.1. Any other caller is
 * logged and ignored. The returned string tells the caller which of the two happened.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Receives the completion notification of a pre-install plugin.
 *
 */
@Scope(ScopeType.SESSION)
@Name("preInstallPluginCompleted")
public class PreInstallPluginCompleted extends VABaseAction {

    private static final long serialVersionUID = -3191397584667711623L;

    private transient Logger logger = LoggerHelper
            .getLogger(PreInstallPluginCompleted.class);
    @SuppressWarnings("unused")
    String precomplete = "";

    /**
     * Notifies the webapp notifier when the request comes from localhost.
     *
     * @return result of the request.
     */
    public String precomplete() {
        System.out.println("precomplete invoked");
        FacesContext context = FacesContext.getCurrentInstance();
        HttpServletRequest request = (HttpServletRequest) context
                .getExternalContext().getRequest();
        logger.info("received webapp complete message from "
                + request.getRemoteAddr());
        // This is an exact string comparison with the IPv4 loopback address, so a request reported
        // under any other address form is ignored.
        if ("127.0.0.1".equals(request.getRemoteAddr())) { // only allow
                                                                // request if
                                                                // from
                                                                // localhost
            WebappNotifier.getInstance().completed();
            return "request processed";
        }
        logger
                .info("ignoring webapp complete message since it did not originate from localhost");
        return "request ignored";
    }
}
