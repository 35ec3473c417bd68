package com.jaltatia.vsp.webconsole.statistics;

import java.util.List;

/**
 * Store and export of statistics in RRD files. Callers pass short file names, and the
 * implementation decides the full path.
 */
public interface RRD {

    // Does the file hold past stats in and RRD format?
    boolean rrdFileExists(String rrdFile);

    // Create a new RRD file with the given name. Data source in the file is taken
    // from the given StatVariables.
    void createRrd(String rrdFile, List<StatVariable> vars);

    // Delete any RRD file with the given name
    void deleteRrd(String rrdFile);

    // Insert values into the given RRD file
    void store(long collectionTime, String name, String[] values);

    // Create a PNG graph of the given RRD stats
    void createGraph(GraphRequest graphRequest);

    // Create a CSV file of the given RRD stats
    void createCsvFile(CsvRequest csvRequest);

    // Return the time the last collection was made or zero if no collections have yet
    // been made.
    long getLastCollectionTime(String rrdFile);
}
