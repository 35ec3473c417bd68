/*
 * Removes the given patch through the dataset and reports the outcome to the observer. The name
 * "remove" maps to the Remove action, so the base class waits before this runs if the patch says
 * removal reboots the webconsole.
 */
package com.jaltatia.vsp.webconsole.action.patch.tasks;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchEvent;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.Observer;

/**
 * This task removes the given patch.
 */
public class RemovePatchTask extends PatchTask {

    private static final long   serialVersionUID = 1L;

    public RemovePatchTask(final Observer observer, final PatchBean patch) {
        super(observer);
        setPatch(patch);
    }

    @Override
    protected void processIt() {
        try {
            // On success the event has the patch the dataset returns. On a PatchException it has
            // only the exception.
            final PatchBean patch = DataManager.getInstance().getPatchDataset().removePatch(getPatch());
            setChanged();
            notifyObservers(new PatchEvent(this, patch, null));
        } catch (final PatchException e) {
            setChanged();
            notifyObservers(new PatchEvent(this, null, e));
        }
    }

    @Override
    public String getName() {
        return "remove";
    }

}
