package com.jaltatia.vsp.webconsole.action;

import java.io.Serializable;

/**
 * Progress of a FileManagerCopyFilesTask, sent to its observers. The result is the disk label
 * (disklabel), the destination path of a file (begincopyfile, endcopyfile) or the exception that
 * stopped the copy (error).
 */
public class FileManagerCopyFilesEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type{started, completed, error, disklabel, begincopyfile, endcopyfile, resetmessage}

    private Type eventType;
    private Object result;

    public FileManagerCopyFilesEvent() {
        super();
    }

    public FileManagerCopyFilesEvent(Type eventType) {
        super();
        this.eventType = eventType;
    }

    public Type getEventType() {
        return this.eventType;
    }

    public void setEventType(Type eventType) {
        this.eventType = eventType;
    }

    public Object getResult() {
        return this.result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
