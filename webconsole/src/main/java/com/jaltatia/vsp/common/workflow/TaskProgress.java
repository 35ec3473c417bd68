/*
 * Read-only view of one task's progress for display: start time, localized description and state,
 * percent done, time left, duration and warnings.
 */
package com.jaltatia.vsp.common.workflow;

import java.util.Locale;

public interface TaskProgress {

	public String startedAtFormatted();

	public String getDescriptionHtml(Locale locale);

	public String getDisplayState(Locale locale);

	public int getPercentComplete();

	public String getEstimatedTimeRemaining(Locale locale);

	public String getDuration();

	public String getStateString();

	public boolean isTaskHadWarnings();

}
