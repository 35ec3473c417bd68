package com.jaltatia.vsp.common.workflow.impl;

import java.util.EventObject;

/**
 * Event fired when a task's progress changes.
 *
 */
public class ProgressEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Source is the ManagedTask whose percent or remaining time changed.
	 */
	public ProgressEvent(Object source) {
		super(source);
	}

}
