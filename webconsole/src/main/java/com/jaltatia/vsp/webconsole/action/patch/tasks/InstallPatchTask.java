/*
 * Installs one patch through the shared patch dataset and reports the result or error to the
 * observer. Its name "install" maps to the Install action, which lets the base class wait before
 * running when a webconsole reboot follows.
 */
package com.jaltatia.vsp.webconsole.action.patch.tasks;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchEvent;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.Observer;

public class InstallPatchTask extends PatchTask {

    private static final long   serialVersionUID = 1L;

    /**
     * @param observer receives the events of this task
     * @param patch the patch to install
     */
    public InstallPatchTask(final Observer observer, final PatchBean patch) {
        super(observer);
        setPatch(patch);
    }

    @Override
    protected void processIt() {
        try {
            // On success the event holds the patch the dataset returns. On a PatchException the
            // event has no patch and the exception.
            final PatchBean patch = DataManager.getInstance().getPatchDataset().installPatch(getPatch());
            notifyObservers(new PatchEvent(this, patch, null));
        } catch (final PatchException e) {
            notifyObservers(new PatchEvent(this, null, e));
        }
    }

    @Override
    public String getName() {
        return "install";
    }

}
