/*
 * Writes collected statistic values into RRD files and passes graph, CSV, last-time and VM removal
 * requests straight to an RRD object. StatisticsConfig supplies the layout, a map from RRD file
 * name to an ordered list of variables. createRrdFilesIfNecessary creates each listed file that
 * does not exist yet, and storeStats writes one row per file per call, matching each variable's
 * key against the collected map.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Top level implementation of storing statistics for VSP, including VMs,
 * to RRD databases.
 *
 */
public class StatisticsStoreImpl implements StatisticsStore {

    private static Logger logger = LoggerHelper.getLogger(StatisticsStoreImpl.class);
    private StatisticsConfig statisticsConfig;
    private RRD rrd;
    /**
     * Static, so it is shared by all instances: only the first storeStats call in the JVM, on any
     * instance, skips logging missing data.
     */
    private static boolean firstStoreSinceStartup = true;
    private Set<String> reportedMissing = new HashSet<String>();

    public StatisticsStoreImpl(StatisticsConfig statisticsConfig, RRD rrd) {
        this.statisticsConfig = statisticsConfig;
        this.rrd = rrd;
    }

    @Override
    public void createRrdFilesIfNecessary() {
        Map<String, List<StatVariable>> rrdVars = statisticsConfig.getRrdVars();
        for (String rrdFile : rrdVars.keySet()) {
            if (! rrd.rrdFileExists(rrdFile)) {
                rrd.createRrd(rrdFile, rrdVars.get(rrdFile));
            }
        }
    }

    @Override
    public void storeStats(long collectionTimeMs, Map<String, StatValue> stats) {
        Map<String, List<StatVariable>> rrdVars = statisticsConfig.getRrdVars();
        for (String rrdFile : rrdVars.keySet()) {
            List<StatVariable> vars = rrdVars.get(rrdFile);
            // Slots follow the variable order in the config; a key absent from stats leaves its
            // slot null, and the array still goes to rrd.store at full length.
            String[] values = new String[vars.size()];
            for (int i = 0; i < vars.size(); i++) {
                StatVariable sv = vars.get(i);
                String key = sv.getKey();
                if (stats.containsKey(key)) {
                    values[i] = stats.get(key).toString();
                    // Forgetting the key here lets a later gap in its data be logged again.
                    reportedMissing.remove(key);
                } else {
                    // Each gap is logged once: the key then stays in reportedMissing until a value
                    // for it turns up.
                    if ((! firstStoreSinceStartup) && (! reportedMissing.contains(key))) {
                        logger.info("No data for: " + key);
                        reportedMissing.add(key);
                    }
                }
            }
            rrd.store(collectionTimeMs, rrdFile, values);
        }

        // Do not start logging missing values until
        // the second time storeStats is called.
        firstStoreSinceStartup = false;
    }

    @Override
    public void addVm(String vmName) {
        createRrdFilesIfNecessary();
    }

    @Override
    public void removeVm(String vmName) {
        rrd.deleteRrd(vmName);
    }

    @Override
    public void createGraph(GraphRequest spec) {
        rrd.createGraph(spec);
    }

    @Override
    public void createCsvFile(CsvRequest spec) {
        rrd.createCsvFile(spec);
    }

    @Override
    public long getLastCollectionTime(final String pathToRRD) {
        return rrd.getLastCollectionTime(pathToRRD);
    }
}
