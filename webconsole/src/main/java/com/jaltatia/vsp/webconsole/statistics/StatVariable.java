/*
 * Describes one recorded statistic: the file or domain it belongs to (rrdFile), a short name, its
 * units, and whether it is a gauge or a counter. It also holds display settings such as label,
 * colour, format and upper limit. Its key, rrdFile/name, has the same form the collectors use in
 * their sample maps, for example udom/loadAverage.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.awt.Color;

public class StatVariable {

    private static Logger logger = LoggerHelper.getLogger(StatVariable.class);

    public enum Type { GAUGE, COUNTER };

    private String rrdFile;
    private String name;
    private String description;
    private Color colour = null;
    private Type type;
    private String units = "";
    private String label = "";
    private String format = "%.0f";
    /**
     * -1 is the value held until setUpperLimit is called.
     */
    private long upperLimit = -1;
    private Object info = null;


    public StatVariable(String rrdFile, String name, String description, String units, Type type) {
        this(rrdFile, name, description, units, type, null);
    }

    public StatVariable(String rrdFile, String name, String description, String units, Type type, Object info) {
        this.rrdFile = rrdFile;
        // Names longer than 19 characters are cut to their first 19, and getKey and toString use
        // the shortened name, so sample keys have to use that shortened form to match.
        if (name.length() > 19) {
            logger.error("name " + name + " too long, truncated");
            this.name = name.substring(0,19);
        } else {
            this.name = name;
        }
        this.description = description;
        this.type = type;
        this.units = units;
        // The label is built once, here, from the display name and description; later setters do
        // not change it.
        this.label = getVmDisplayName() + " " + description;
        this.info = info;
    }

    public String getRrdFile() {
        return rrdFile;
    }

    public String getVmDisplayName() {
        // An rrdFile of udom is shown as cdom; any other value, including null, is returned
        // unchanged.
        if (rrdFile != null && rrdFile.equals("udom")) {
            return "cdom";
        } else {
            return rrdFile;
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Color getColour() {
        return colour;
    }

    public Type getType() {
        return type;
    }

    public String getUnits() {
        return units;
    }
    
    public String getKey() {
        return rrdFile + "/" + name;
    }

    public String getLabel() {
        return label;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public long getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(long upperLimit) {
        this.upperLimit = upperLimit;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return rrdFile + "/" + name;
    }
}
