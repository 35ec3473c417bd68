/*
 * Workflow task exception for manifest problems; the no-argument form uses a fixed message saying
 * a file is missing from the manifest.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.common.workflow.TaskException;

public class ManifestFileException extends TaskException {
    
    private static final long serialVersionUID = -1317709466666173414L;

    public ManifestFileException() {
        super("file missing from manifest");
    }
    
    public ManifestFileException(String message) {
        super(message);
    }
}
