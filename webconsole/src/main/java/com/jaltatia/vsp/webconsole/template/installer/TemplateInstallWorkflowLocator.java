/*
 * Keeps the current template install workflow in a static field shared by every locator instance
 * and by the application-scoped Seam component. createNewWorkflow replaces it only when the
 * existing one is not running, cancelling, rolling back or handling a failure. getWorkflow
 * supplies a default workflow on first use, while getLastWorkflow reads the persisted one from
 * workflow history.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.vsp.common.workflow.Workflow;
import com.jaltatia.vsp.common.workflow.WorkflowHistory;
import com.jaltatia.vsp.common.workflow.WorkflowHistoryFactory;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.ManifestData;

import java.util.Properties;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("templateInstallationWorkflowLocator")
@Scope(ScopeType.APPLICATION)
public class TemplateInstallWorkflowLocator
{
    /**
     * Shared by all instances and static calls and replaced by each successful createNewWorkflow.
     */
    public static TemplateInstallWorkflow workflow = null;

    public TemplateInstallWorkflow getWorkflow()
    {
        // A default-constructed workflow gives status queries such as inProgress something to ask
        // before any install has been created.
        if (workflow == null)
        {
            workflow = new TemplateInstallWorkflow();
        }

        return workflow;
    }

    /**
     * Parses the local OVF and delegates to the static overload with no old template, old file
     * name or old properties and no pending VM shutdown decision; it returns the static field the
     * delegate has just set.
     */
    public TemplateInstallWorkflow createNewWorkflow(String localOvfFile,
                              String templateLocationURL, String templateInstallMedia, String user, ManifestData parsedManifest) throws Exception
    {
        TemplateParser templateParser = new TemplateParser();
        TemplateBean templateBean = templateParser.process(localOvfFile);

        createNewWorkflow(localOvfFile, templateLocationURL, templateBean, null, null, null, templateInstallMedia, user, parsedManifest, false);
        return TemplateInstallWorkflowLocator.workflow;

    }

    /**
     *
     * Creates a new TemplateInstallWorkflow and makes it the current one.
     * Fails if the current workflow is still running, cancelling, rolling back or handling a failure.
     *
     * @throws Exception
     */
    public static synchronized TemplateInstallWorkflow createNewWorkflow(String localOvfFile, String templateLocationURL,
                          TemplateBean newTemplateBean, TemplateBean oldTemplateBean, String oldOvfFilename,
                          Properties oldProperties, String templateInstallMedia, String user, ManifestData parsedManifest, boolean waitingForDecisionOnVMShutdownRequested) throws Exception
    {
        // The state check and the replacement run under the class lock together; a workflow in any
        // state other than these four, for instance finished, is replaced.
        if (    workflow != null && (
                   workflow.getState() == Workflow.State.RUNNING
                || workflow.getState() == Workflow.State.CANCELLING
                || workflow.getState() == Workflow.State.ROLLING_BACK
                || workflow.getState() == Workflow.State.HANDLING_FAILURE))
        {
           throw new Exception("Workflow is " + workflow.getState());
        }

        String ovfFileName = FileUtil.getFileNameFromPath(localOvfFile);
        // The repository location comes from the OVF file name alone, so two paths ending in the
        // same file name share a repository directory.
        String templateRepositoryLocation = TemplateConfig.getTemplateRepositoryLocation(ovfFileName);
        workflow = new TemplateInstallWorkflow(localOvfFile, templateLocationURL, newTemplateBean, oldTemplateBean, oldOvfFilename, oldProperties, templateInstallMedia, user, templateRepositoryLocation, parsedManifest, waitingForDecisionOnVMShutdownRequested);
        return workflow;
    }



    /**
     *
     * @return Null if no saved workflow was found.
     */
    public TemplateInstallWorkflow getLastWorkflow()
    {
        TemplateInstallWorkflow workflow = null;
        WorkflowHistory history = WorkflowHistoryFactory.createWorkflowHistory();
        if (history.isLastAvailable())
        {
            // The loaded workflow is cast to TemplateInstallWorkflow, so a persisted workflow of
            // another type would throw ClassCastException.
            workflow = (TemplateInstallWorkflow)history.loadLastPersistedWorkflow();
        }

        return workflow;
    }

    /**
     *
     * @return TRUE if template has been installed (aka, "live"), FALSE otherwise
     */
    public boolean isTemplateInstalled()
    {
        return CurrentlyInstalledTemplateBean.isTemplateInstalled();
    }
}
