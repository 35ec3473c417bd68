package com.jaltatia.vsp.webconsole.action.patch;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.action.patch.tasks.QueryPatchTask;
import com.jaltatia.vsp.webconsole.bean.patch.PatchEvent;
import com.jaltatia.vsp.webconsole.bean.patch.SystemPatchStatus;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

/**
 * The Class PatchListAction.
 */
@Scope(ScopeType.CONVERSATION)
@Name("patchList")
public class PatchListAction extends VABaseAction implements MessageConstants, Serializable {

    private static final long serialVersionUID = 1L;
    
    /** The logger. */
    private static Logger logger = LoggerHelper.getLogger(PatchListAction.class);
    
    /** The facesmessages. */
    @In
    FacesMessages facesMessages;

    // helper class to get status of query
    /** The query status. */
    private static QueryObserver queryStatus = new QueryObserver();

    /**
     * Instantiates a new patch list action.
     */
    public PatchListAction() {
	super();
    }

    /**
     * Load.
     *
     * @return the string
     */
    public String load() {

	// queryStatus is static, so every conversation shares one query state. A query started from
	// any session blocks new ones until its data event arrives.
	synchronized (queryStatus) {
	    if (!this.isInProcess()) {
		queryStatus.setInProcess(true);
		QueryPatchTask task = new QueryPatchTask(queryStatus);
		task.start();
	    }
	}
	// The view path is returned whether or not a new query was started.
	return "/sysmaint/patch/patchlist.action";
    }

    /**
     * Reload.
     */
    public void reload() {
	this.load();
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public SystemPatchStatus getStatus() {
	// The persisted status is used when no query has produced a result or the result is empty.
	if (queryStatus.getStatus() != null && !queryStatus.getStatus().isEmpty()) {
	    return queryStatus.getStatus();
	} else {
	    return DataManager.getInstance().getPatchDataset().getPersistedPatchStatus();
	}
    }

    /**
     * Helper class to observing patch query status.
     */
    public static class QueryObserver implements Observer {
	
	/** The in process. */
	private volatile boolean inProcess = false;
	
	/** The status. */
	private volatile SystemPatchStatus status;

	/**
	 * Instantiates a new query observer.
	 */
	public QueryObserver() {
	}

	/**
	 * Updates the class whenever the patchEvent task has been started or its data has arrived.
	 * 
	 * @param o the observable object.
	 * @param arg the patchEvent object
	 */
	@Override
	public void update(Observable o, Object arg) {
	    // Arguments other than PatchEvent are ignored. inProcess is cleared only by a data event,
	    // not by any other event type.
	    if (arg instanceof PatchEvent) {
		PatchEvent event = (PatchEvent) arg;
		PatchEvent.Type eventType = event.getEventType();
		if (eventType == PatchEvent.Type.started) {
		    this.setInProcess(true);
		} else if (eventType == PatchEvent.Type.data) {
		    // The data event's result must be a SystemPatchStatus.
		    this.setStatus((SystemPatchStatus) event.getResult());
		    this.setInProcess(false);
		}
	    }
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public SystemPatchStatus getStatus() {
	    return status;
	}

	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(SystemPatchStatus status) {
	    this.status = status;
	}

	/**
	 * Checks if is in process.
	 *
	 * @return true, if is in process
	 */
	public boolean isInProcess() {
	    return inProcess;
	}

	/**
	 * Sets the in process.
	 *
	 * @param inProcess the new in process
	 */
	public void setInProcess(boolean inProcess) {
	    this.inProcess = inProcess;
	}
    }

    /**
     * Checks if is in process.
     *
     * @return true, if is in process
     */
    public boolean isInProcess() {
	return queryStatus.isInProcess();
    }
}
