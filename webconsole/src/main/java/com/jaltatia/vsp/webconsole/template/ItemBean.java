/*
 * Holds the six text values of a startup item, set only through setters, with no getters in this
 * class. Two items are equal when all six values match under Comparison.equals, while the hash
 * looks at the id alone.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * One item of the OVF StartupSection, its values kept as text.
 */
public class ItemBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The hash depends on this field, so changing the id of an item already held in a hash set or
     * map leaves it under its old bucket.
     */
    public String id;
    public String order;
    public String startDelay;
    public String startAction;
    public String stopDelay;
    public String stopAction;

    public ItemBean() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setStartDelay(String startDelay) {
        this.startDelay = startDelay;
    }

    public void setStartAction(String startAction) {
        this.startAction = startAction;
    }

    public void setStopDelay(String stopDelay) {
        this.stopDelay = stopDelay;
    }

    public void setStopAction(String stopAction) {
        this.stopAction = stopAction;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        // A null argument fails instanceof, so equals(null) returns false without calling
        // Comparison.
        if (object instanceof ItemBean) {
            ItemBean another = (ItemBean) object;
            if (Comparison.equals(id, another.id) && Comparison.equals(order, another.order)
                    && Comparison.equals(startDelay, another.startDelay)
                    && Comparison.equals(startAction, another.startAction)
                    && Comparison.equals(stopDelay, another.stopDelay)
                    && Comparison.equals(stopAction, another.stopAction)) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Items that differ only in order, delays or actions share a hash, and a null id hashes to
        // 0.
        return (id == null) ? 0 : id.hashCode();
    }
}
