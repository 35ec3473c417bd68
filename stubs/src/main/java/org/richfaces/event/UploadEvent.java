// Stand-in for RichFaces 3's UploadEvent: only getUploadItem() (and getPhaseId() of FacesEvent),
// and the constructor the upload handling uses.
package org.richfaces.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

import org.richfaces.model.UploadItem;

/**
 * Tells an upload listener method about a file that was uploaded through a component.
 */
public class UploadEvent extends FacesEvent {
    private static final long serialVersionUID = 1L;

    private UploadItem uploadItem;

    /**
     * @param component the upload component the file came through
     * @param uploadItem the uploaded file
     */
    public UploadEvent(UIComponent component, UploadItem uploadItem) {
        super(component);
        this.uploadItem = uploadItem;
    }

    public UploadItem getUploadItem() {
        return uploadItem;
    }

    /**
     * The event goes to listener methods, never to a FacesListener.
     */
    @Override
    public boolean isAppropriateListener(FacesListener listener) {
        return false;
    }

    @Override
    public void processListener(FacesListener listener) {
        throw new IllegalArgumentException("UploadEvent is not delivered to FacesListeners: " + listener);
    }
}
