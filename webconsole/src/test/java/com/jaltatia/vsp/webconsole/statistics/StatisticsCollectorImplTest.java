/*
 * Checks the statistics collection end to end and one command by hand: the first test starts the
 * console server, collects one sample at the current time and reads each domain's RRD file back
 * with rrdtool lastupdate; the second builds an update command directly.
 */
package com.jaltatia.vsp.webconsole.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The statistics collection: a sample of every collector stored with Debian's rrdtool, missing
 * values as unknown.
 */
public class StatisticsCollectorImplTest {

    @Test
    public void storesASampleOfEveryDomain() throws Exception {
        ConsoleServer.start();
        StatisticsCollector collector = VspStatistics.getStatisticsCollector();
        long now = System.currentTimeMillis();
        collector.collectASample(now);
        for (String domain : new String[] { "Domain-0", "udom" }) {
            Process last = new ProcessBuilder("rrdtool", "lastupdate", RRDImpl.RRD_DIR + domain + "-V15.rrd").start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(last.getInputStream()));
            String line = null;
            String sample = null;
            while ((line = reader.readLine()) != null) {
                // Keeps only the last line that has a colon, the sample row with its timestamp
                // before the colon; if none appears, sample stays null and the assertion's
                // substring throws.
                sample = line.contains(":") ? line : sample;
            }
            assertEquals(domain + ": " + sample, String.valueOf(now / 1000), sample.substring(0, sample.indexOf(':')));
        }
    }

    @Test
    public void writesMissingValuesAsUnknown() {
        RRDImpl rrd = new RRDImpl(null, "V15");
        // Milliseconds are cut to seconds (1336722000123 becomes 1336722000), and both null and -1
        // become U, giving 5:U:7:U:U.
        assertArrayEquals(new String[] { "rrdtool", "update", "/vspdata/perf/udom-V15.rrd", "1336722000:5:U:7:U:U" },
            rrd.formUpdateCommand(1336722000123L, "udom", new String[] { "5", null, "7", "-1", null }));
    }
}
