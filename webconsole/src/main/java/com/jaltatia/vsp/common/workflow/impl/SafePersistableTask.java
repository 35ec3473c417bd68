/*
 * Wraps a Serializable Callable so a task can be persisted and restored. Beside the live callable
 * it keeps a deep copy made by an in-memory serialization round trip, and only that copy is
 * serialized. Each delegating method first rebuilds the live callable from the copy if it is null,
 * as it is after deserialization. It then forwards the call when the callable implements the
 * matching interface. Calling update after the live callable changes refreshes the copy, so what
 * is persisted reflects its latest state.
 */
package com.jaltatia.vsp.common.workflow.impl;

import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.Undoable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.Callable;

public class SafePersistableTask implements Callable<Boolean>, Serializable, Undoable, Cancelable, ReportsProgress {

    private static final long serialVersionUID = 1L;


    // The live callable is not serialized; after deserialization it is rebuilt from the stored copy
    private transient Callable<Boolean> callable;

    // Deep copy of the callable, made via serialization in memory
    private Callable<Boolean> callableInitialState;


    public SafePersistableTask(Callable<Boolean> callable) {
        // The callable must be Serializable, or the copy fails with an IllegalStateException.
        this.callable = callable;

        // Keep a deep copy so the task state can be persisted
        this.callableInitialState = deepCopy(callable);
    }


    public void update() {
        // Replaces the stored copy with a new snapshot of the live callable; without this, a
        // restored task starts again from the older snapshot.
        callableInitialState = deepCopy(callable);
    }

    @Override
    public Boolean call() throws Exception {
        if (callable == null) {
            callable = deepCopy(callableInitialState);
        }

        return this.callable.call();
    }


    @Override
    public void clearUndoState() {
        if (callable == null) {
            callable = deepCopy(callableInitialState);
        }

        // For a callable without undo support this does nothing.
        if (callable instanceof Undoable) {
            ((Undoable) callable).clearUndoState();
        }
    }

    @Override
    public void undo() {
        if (callable == null) {
            callable = deepCopy(callableInitialState);
        }

        if (callable instanceof Undoable) {
            ((Undoable) callable).undo();
        }
    }

    @Override
    public void cancel() {
        if (callable == null) {
            callable = deepCopy(callableInitialState);
        }

        if (callable instanceof Cancelable) {
            ((Cancelable) callable).cancel();
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        if (callable == null) {
            callable = deepCopy(callableInitialState);
        }

        if (callable instanceof ReportsProgress) {
            ((ReportsProgress) callable).setProgressListener(progressListener);
        }
    }


    @Override
    public String getUndoProblem() {
        if (callable == null) {
            callable = deepCopy(callableInitialState);
        }

        if (callable instanceof Undoable) {
            return ((Undoable) callable).getUndoProblem();
        }
        // A callable that is not Undoable reports no problem, in line with the Undoable rule that
        // null means nothing went wrong.
        return null;
    }

    private Callable<Boolean> deepCopy(Callable<Boolean> original) {
        Object obj = null;
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            // Writing the object out and reading it back gives an independent object graph, so
            // later changes to the live callable do not alter the copy.
            out.writeObject(original);
            out.flush();
            out.close();

            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));

            obj = in.readObject();

        } catch (IOException e) {
            throw new IllegalStateException("Callable could not be copied", e);
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalStateException("Callable could not be copied", cnfe);
        }
        // Any IOException or ClassNotFoundException is rethrown as an IllegalStateException.
        return (Callable<Boolean>) obj;
    }

    public Callable<Boolean> getCallable() {
        // Restores the live callable on demand, so callers doing instanceof checks see the
        // restored object instead of null.
        if (callable == null) {
            callable = deepCopy(callableInitialState);
        }
        return this.callable;
    }

}
