package com.jaltatia.vsp.webconsole.system;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * What the host stand-ins were asked: their log /var/lib/vsp-stubs/calls.log, one line
 * "<side> <program> <args>" per call (side dom0 or cdom). Other tests and consoles log there too,
 * so a test takes a mark first and looks only at the lines after it.
 */
public class StandInCalls {

    private static final File LOG = new File("/var/lib/vsp-stubs/calls.log");

    /**
     * @return the mark: where the next call will be logged
     */
    public static long mark() {
        return LOG.length();
    }

    /**
     * @return the calls logged since the mark
     */
    public static List<String> since(long mark) throws IOException {
        RandomAccessFile log = new RandomAccessFile(LOG, "r");
        try {
            byte[] text = new byte[(int) (log.length() - mark)];
            log.seek(mark);
            log.readFully(text);
            return Arrays.asList(new String(text, "UTF-8").split("\n"));
        } finally {
            log.close();
        }
    }

    /**
     * Waits until the call is logged after the mark, at most the given time.
     *
     * @return whether it was
     */
    public static boolean await(long mark, String call, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!since(mark).contains(call)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}
