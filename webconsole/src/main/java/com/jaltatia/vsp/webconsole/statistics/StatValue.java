package com.jaltatia.vsp.webconsole.statistics;

import java.util.Formatter;
import java.util.Queue;

/**
 * Holds either a long or a double, chosen by the constructor. The set flag decides which one the
 * accessors and toString use.
 */
public class StatValue {
    private long longValue;
    private double doubleValue;

    private boolean longSet = false;
    private boolean doubleSet = false;

    public StatValue(long longValue) {
        this.longValue = longValue;
        this.longSet = true;
    }

    public StatValue(double doubleValue) {
        this.doubleValue = doubleValue;
        this.doubleSet = true;
    }

    /**
     * A long widens to double.
     */
    public double doubleValue() {
        if (doubleSet) {
            return doubleValue;
        } else {
            return longValue;
        }
    }

    public long longValue() {
        // longValue truncates a double toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
        if (doubleSet) {
            return (long) doubleValue;
        } else {
            return longValue;
        }
    }

    /**
     * A long ignores doubleFmt and prints as an integer. A double is formatted with doubleFmt in
     * the default locale.
     */
    public String toString(String doubleFmt) {
        if (longSet) {
            return "" + longValue;
        } else if (doubleSet) {
            StringBuilder sb = new StringBuilder();
            Formatter f = new Formatter(sb);
            f.format(doubleFmt, Double.valueOf(doubleValue));
            return sb.toString();
        } else {
            return "";
        }

    }

    @Override
    public String toString() {
        return toString("%.2f");
    }

    /**
     * Utility for returning a double value for a number as a string to 3 significant figures, applying
     * suffixes as appropriate
     *
     * @param base = base for conversion to human-readable values (eg. 1024 or 1000)
     * @return a neatly printable formatted string
     */
    public String niceFormat(int base) {
        return niceFormat(doubleValue(), base);
    }

    /**
     * Utility for returning a double value for a number as a string to 3 significant figures, applying
     * suffixes as appropriate
     *
     * @param v = number
     * @param base = base for conversion to human-readable values (eg. 1024 or 1000)
     * @return a neatly printable formatted string
     */
    public static String niceFormat(double v, int base) {

        // Thresholds compare against int products, and 1024^3 = 1073741824 still fits. Example
        // with base 1024: 1536 gives "1.50K", 20480 gives "20.0K", 3145728 gives "3.00M", 150
        // gives "150" and 7.5 gives "7.50". Negative values fall through to "%.2f".
        Formatter formatter = new Formatter();
        if (v >= base*base*base) {
            return formatter.format("%.2fG", v/(base*base*base)).toString();
        } else if (v >= base*base) {
            return formatter.format("%.2fM", v/(base*base)).toString();
        } else if (v >= 10*base) {
            return formatter.format("%.1fK", v/base).toString();
        } else if (v >= base) {
            return formatter.format("%.2fK", v/base).toString();
        } else if (v >= 100) {
            return formatter.format("%.0f", v).toString();
        } else if (v >= 10) {
            return formatter.format("%.1f", v).toString();
        } else {
            return formatter.format("%.2f", v).toString();
        }
    }

    /**
     * Example: values 1024 and 5 with base 1024 give "[1.00K, 5.00]". An empty queue gives "[]".
     */
    public static String niceFormat(Queue<StatValue> values, int base) {
        if (values.isEmpty()) {
            return "[]";
        }
        StringBuffer sb = new StringBuffer("[");
        for(StatValue v : values) {
            sb.append(v.niceFormat(base) + ", ");
        }
        // Drops the ", " after the last element.
        return sb.substring(0, sb.length()-2) + "]";
    }

}
