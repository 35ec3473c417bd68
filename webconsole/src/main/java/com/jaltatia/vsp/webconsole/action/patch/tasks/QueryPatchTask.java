/*
 * Refreshes the system's patch status from the shared dataset and sends it to the observer. No
 * patch is set, so needReboot is false and the task never waits before it runs.
 */
package com.jaltatia.vsp.webconsole.action.patch.tasks;

import com.jaltatia.vsp.webconsole.bean.patch.PatchEvent;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.bean.patch.SystemPatchStatus;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.Observer;

public class QueryPatchTask extends PatchTask {

    private static final long   serialVersionUID = 1L;

    public QueryPatchTask(final Observer observer) {
        super(observer);
    }

    @Override
    public String getName() {
        return "queryList";
    }

    @Override
    protected void processIt() {
        try {
            // A success event carries the SystemPatchStatus in place of a patch. A PatchException
            // gives an event with only the error.
            final SystemPatchStatus patchStatus = DataManager.getInstance().getPatchDataset().refreshPatchStatus();
            notifyObservers(new PatchEvent(this, patchStatus, null));

        } catch (final PatchException e) {
            notifyObservers(new PatchEvent(this, null, e));
        }
    }

}
