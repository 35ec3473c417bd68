package com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole;

import com.jaltatia.common.logging.client.Logger;

/**
 * This class provides a uniform way of getting a logger.
 */

public class LoggerHelper extends Logger {

    /**
     * Keyed by the fully qualified class name, so this returns the same logger as a lookup by that
     * name.
     */
    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
