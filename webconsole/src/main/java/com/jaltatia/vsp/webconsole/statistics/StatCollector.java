package com.jaltatia.vsp.webconsole.statistics;

import java.util.Map;

/**
 * Collects one sample of statistics, keyed by variable key.
 */
public interface StatCollector {
    /**
     * Collectors here return an empty map, not null, when nothing could be gathered.
     */
    public Map<String, StatValue> collectASample();
}
