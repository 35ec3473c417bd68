/*
 * Tracks the state of a disc file copy and pushes every change to browser listeners. The copy task
 * calls update() on its own thread for each FileManagerCopyFilesEvent. update() records the event
 * as lastEvent, adjusts inProcess, the disk label, the copied-file list or the disk list, and then
 * calls sendEvent(). sendEvent() passes each registered listener an EventObject whose source is
 * this object, so listeners read the state back through the getters. reset(), resetDiskList() and
 * resetMessage() are called separately to clear state between copies.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.faces.model.SelectItem;

import org.ajax4jsf.event.PushEventListener;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Seam keeps one application-scoped instance, so every user sees the same copy state and the same
 * listener list.
 */
@Name("fileCopyStatus")
@Scope(ScopeType.APPLICATION)
public class FileManagerCopyFilesStatus implements Serializable, Observer {

	private static final long	serialVersionUID	= 1L;

	Logger							logger			= LoggerHelper.getLogger(FileManagerCopyFilesStatus.class);

	/**
	 * True from a started or begincopyfile event until a completed or error event.
	 */
	private boolean					inProcess		= false;

	/**
	 * The event pushed listeners inspect; reset() sets it to null.
	 */
	private FileManagerCopyFilesEvent		lastEvent;

	/**
	 * Synchronized so that listeners can register or unregister while the copy thread is
	 * notifying.
	 */
	private List<EventListener>		listeners		= Collections.synchronizedList(new ArrayList<EventListener>());

	/**
	 * The list is replaced rather than changed in place on each endcopyfile, so a reader holding
	 * the old list never sees it grow.
	 */
	private ArrayList<String>						filesCopied 	= new ArrayList<String>();

    private String diskLabel;
   
    /**
     * For example, two unlabeled discs in a row become "Unlabeled Disk 1" and "Unlabeled Disk 2";
     * resetDiskList() restarts the count at 1.
     */
    protected int unlabeledDisks = 1;  // Used just to ensure uniqueness of
                                      // unlabeled disks
    
    private ArrayList<SelectItem> copiedDisks = new ArrayList<SelectItem>();
    

	/**
	 * Arguments that are not FileManagerCopyFilesEvent are ignored and trigger no push.
	 */
	public void update(Observable o, Object arg) {
		if (arg instanceof FileManagerCopyFilesEvent) {
			FileManagerCopyFilesEvent event = (FileManagerCopyFilesEvent) arg;
			FileManagerCopyFilesEvent.Type eventType = event.getEventType();
			if (eventType == FileManagerCopyFilesEvent.Type.started) {
				logger.info("Copy started.");
				setInProcess(true);
				setLastEvent(event);
			} else if (eventType == FileManagerCopyFilesEvent.Type.disklabel) {
                logger.info("Disk label.");
                String readLabel = (String) event.getResult();
                // A null or empty label gets a generated name, and the counter advances only in
                // this case.
                if (readLabel == null || readLabel.length() == 0 ) {

                    setDiskLabel("Unlabeled Disk " + unlabeledDisks);

                    unlabeledDisks = unlabeledDisks + 1;
                } else
                    setDiskLabel(readLabel);
                
                setLastEvent(event);
            } else if (eventType == FileManagerCopyFilesEvent.Type.completed) {
				// Stores the label from the most recent disklabel event, before lastEvent changes.
				addCurrentDiskToList();
				logger.info("Copy completed.");
				setLastEvent(event);
				setInProcess(false);
			} else if (eventType == FileManagerCopyFilesEvent.Type.error) {
				logger.info("Copy error");
				setLastEvent(event);
				setInProcess(false);
			} else if (eventType == FileManagerCopyFilesEvent.Type.endcopyfile) {
				logger.info("End File copy.");
				setLastEvent(event);
				// Builds a new list with the finished path appended and swaps it in under the same
				// lock reset() uses.
				synchronized (this) {
					ArrayList<String> copied = new ArrayList<String>(filesCopied);
					copied.add((String) ((FileManagerCopyFilesEvent)arg).getResult());
					filesCopied = copied;
				}
				
			} else if (eventType == FileManagerCopyFilesEvent.Type.begincopyfile) {				
				logger.info("Begin file copy.");
				setLastEvent(event);
				setInProcess(true);
			}
			// Runs for every copy event, including types not matched above.
			logger.info("Sending Event to Ajax: " + event + " - " + event.getEventType());
			sendEvent();
		}
	}

	public boolean isInProcess() {
		return inProcess;
	}

	public void setInProcess(boolean inProcess) {
		this.inProcess = inProcess;
	}

	public FileManagerCopyFilesEvent getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(FileManagerCopyFilesEvent lastEvent) {
		this.lastEvent = lastEvent;
	}

	/**
	 * Clears only the per-copy state; the disk list, disk label and unlabeled counter survive
	 * until resetDiskList().
	 */
	public void reset(){
		this.inProcess = false;
		this.lastEvent = null;
		synchronized (this) {
			filesCopied = new ArrayList<String>();
		}
	}
	
	public void resetDiskList(){
        this.copiedDisks = new ArrayList<SelectItem>();
        
        this.unlabeledDisks = 1;
	}
	public void addCurrentDiskToList() {
	    
	    
	    copiedDisks.add(new SelectItem(diskLabel));
	    
	}
	
    public void addListener(EventListener listener){
        // The contains check keeps a listener from being registered twice and so pushed twice per
        // event.
        if(!listeners.contains(listener))
            listeners.add(listener);
    }
    
    public void removeListener(EventListener listener){
        if(listeners.contains(listener))
            listeners.remove(listener);
    }
    
    public void removeAllListeners(){
        listeners.clear();
    }
    
    public void sendEvent(){
        // Iterates over a copy, so listeners added or removed during the loop do not disturb it.
        Iterator<EventListener> iter = new ArrayList<EventListener>(listeners).iterator();
        EventListener listener;
        // Every listener must be a PushEventListener, because each one is cast to that type before
        // onEvent is called.
        while(iter.hasNext()){
            listener = iter.next();
            logger.info("Sending event to PushEventListener:" + listener);
            ((PushEventListener) listener).onEvent(new EventObject(this));
        }
    }

    public List<EventListener> getListeners() {
        return listeners;
    }

    public void setListeners(List<EventListener> listeners) {
        this.listeners = listeners;
    }

    public void setCopiedDisks(ArrayList<SelectItem> copiedDisks) {
        this.copiedDisks = copiedDisks;
    }

    public ArrayList<SelectItem> getCopiedDisks() {
        return copiedDisks;
    }

    public ArrayList<String> getFilesCopied() {
        return filesCopied;
    }

    public void setFilesCopied(ArrayList<String> filesCopied) {
        this.filesCopied = filesCopied;
    }

    public void setDiskLabel(String diskLabel) {
        this.diskLabel = diskLabel;
    }

    public String getDiskLabel() {
        return diskLabel;
    }
    
    /**
     * Pushes a resetmessage event without touching inProcess or the lists.
     */
    public void resetMessage(){
        logger.info("Resetting Messages");
        FileManagerCopyFilesEvent event = new FileManagerCopyFilesEvent();
        event.setEventType(FileManagerCopyFilesEvent.Type.resetmessage);
        setLastEvent(event);
        sendEvent();
    }
}
