/*
 * Contract for saving TaskProgressInfo records and loading them back as a list, either of which
 * may throw file I/O exceptions. WORKFLOW_PERSISTENCE_DIR is the "workflow" subdirectory under the
 * common data repository location.
 */
package com.jaltatia.vsp.common.vspworkflow.persistence;

import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public interface WorkflowPersistenceManager {
	public static final String WORKFLOW_PERSISTENCE_DIR = TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN + "/workflow";

	String persist(TaskProgressInfo taskInfo) throws FileNotFoundException, IOException;

	List<TaskProgressInfo> load() throws FileNotFoundException, IOException;
}
