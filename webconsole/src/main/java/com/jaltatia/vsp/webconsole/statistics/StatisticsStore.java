package com.jaltatia.vsp.webconsole.statistics;

import java.util.Map;

/**
 *
 * This interface describes a class that can store statistics and create
 * RRD stores and manage graphs and their data.
 *
 */
public interface StatisticsStore {
    void createRrdFilesIfNecessary();
    /**
     * collectionTimeMs is in milliseconds. stats maps each variable key to its sampled value.
     */
    void storeStats(long collectionTimeMs, Map<String, StatValue> stats);
    void addVm(String vmName);
    void removeVm(String vmName);
    void createGraph(GraphRequest spec);
    void createCsvFile(CsvRequest spec);
    long getLastCollectionTime(String pathToRRD);
}
