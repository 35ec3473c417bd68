package com.jaltatia.vsp.webconsole.util;

import java.io.Serializable;

/**
 * Copies the beans of the configuration pages, so that edits can be cancelled.
 */
public class CloneUtil {

    /**
     * @param object a serializable object
     * @return a deep copy of the object, or null if it could not be copied
     */
    public static Object copy(Object object) {
        return ObjectCloner.deepCopy((Serializable) object);
    }
}
