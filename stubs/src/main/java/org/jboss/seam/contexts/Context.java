// Stand-in for Seam 2's Context: only get(String), plus set(String, Object), remove(String) and
// getNames() for the component container that fills and ends it.
package org.jboss.seam.contexts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The named values (components and outjected variables) of one context.
 */
public class Context implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Object> values = new HashMap<String, Object>();

    /**
     * @return the value of the name, or null if it has none
     */
    public synchronized Object get(String name) {
        return values.get(name);
    }

    /**
     * Sets the value of the name.
     */
    public synchronized void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Drops the value of the name.
     */
    public synchronized void remove(String name) {
        values.remove(name);
    }

    /**
     * @return the names that have a value
     */
    public synchronized List<String> getNames() {
        return new ArrayList<String>(values.keySet());
    }
}
