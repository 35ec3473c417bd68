/*
 * Base class for the console's action beans. It holds an action status flag and a page loaded
 * flag, writes audit log lines, reads request parameters, and returns command executors obtained
 * from their factories on each call. notifyHA propagates configuration to the HA cluster only when
 * the HA executor reports that the cluster is running; UserOperations calls it after changing the
 * manager password.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;

import java.io.Serializable;

import javax.faces.context.FacesContext;

import org.jboss.seam.security.Identity;

public class VABaseAction implements Serializable {

    private static final long serialVersionUID = -3624057455264332115L;
    private static Logger logger = LoggerHelper.getLogger(VABaseAction.class);
    protected boolean actionStatus;
    /**
     * Defaults to true; subclasses may reset it, as UserOperations does in its constructor.
     */
    private boolean pageLoaded = true;

    public boolean getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(boolean status) {
        actionStatus = status;
    }

    /**
     * Prefixes the message with the audit marker and the current Seam username, using an empty
     * name when none is set. Any exception is printed and swallowed, so auditing never interrupts
     * the calling action.
     */
    public void addAuditLog(String message) {
        try {
            Identity identity = Identity.instance();
            String user = identity.getUsername();
            if (user == null) {
                user = "";
            }
            logger.info(TemplateConfig.VSP_WEBCONSOLE_AUDIT_LOG + "- User : " + user + " -" + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value of the named request parameter of the current faces request.
     */
    public static String getRequestParameter(String name) {
        FacesContext context = FacesContext.getCurrentInstance();

        // Needs an active faces request. The value is null when the parameter is absent.
        return context.getExternalContext().getRequestParameterMap().get(name);
    }


    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public Dom0CommandExecutor getDom0CommandExecutor() {
        return Dom0CommandExecutorFactory.createDom0CommandExecutor();
    }
    
    public DomUCommandExecutor getDomUCommandExecutor() {
        return DomUCommandExecutorFactory.createDomUCommandExecutor();
    }

    public HaCommandExecutor getHaCommandExecutor(){
        return HaCommandExecutorFactory.getCommandExecutor();
    }
    /**
     * Retrieve the TemplateEnvInteractor instance to be used to perform operations on the Template Environments.
     * If in doubt, use this instance of TemplateEnvInteractor over using TemplateEnvInteractorFactory directly.
     * 
     */
    public TemplateEnvInteractor getTemplateEnvInteractor(){
        return TemplateEnvInteractorFactory.createTemplateEnvInteractor();
    }
    /**
     *Notify the HA System about a configuration change.
     * @throws ClusteringException 
     * 
     */
    public void notifyHA() throws ClusteringException{
        // The executor is taken from the factory directly rather than through
        // getHaCommandExecutor.
        HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
        // When HA is not running the method only logs; any ClusteringException from
        // synchroniseServices propagates to the caller.
        if (executor.isRunning()) {
            logger.info("Going to propagate settings within the HA cluster");
            executor.synchroniseServices();
            logger.info("Settings were successfully propagated within the HA cluster");
        } else {
            logger.info("HA is not running, so settings are not propagate.");
        }
    }
}
