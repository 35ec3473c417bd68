/*
 * Maps bonding mode names and their numbers to enum constants and back. A static table built at
 * class load lets parseMode accept either the hyphenated name, in any letter case, or the digit
 * string. toString(int) turns a number back into its name by array index.
 */
package com.jaltatia.vsp.webconsole.bean.network;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public enum BondMode implements Serializable {
    balance_rr(0),
    active_backup(1),
    balance_xor(2),
    broadcast(3),
    i802_3ad(4),
    balance_tlb(5),
    balance_alb(6);

    /**
     * The order must follow the constants' numbers, because index i is both the name of mode i and
     * the key used to build the digit entries.
     */
    public final static String[] LIT_BONDING_MODES = new String[] { "balance-rr", "active-backup", "balance-xor",
            "broadcast", "802.3ad", "balance-tlb", "balance-alb" };

    public static Map<String, BondMode> litModeMapping = new Hashtable<String, BondMode>();
    static {
        int i = 0;
        // Add in text mode
        litModeMapping.put(LIT_BONDING_MODES[i++].toLowerCase(), BondMode.balance_rr);
        litModeMapping.put(LIT_BONDING_MODES[i++].toLowerCase(), BondMode.active_backup);
        litModeMapping.put(LIT_BONDING_MODES[i++].toLowerCase(), BondMode.balance_xor);
        litModeMapping.put(LIT_BONDING_MODES[i++].toLowerCase(), BondMode.broadcast);
        litModeMapping.put(LIT_BONDING_MODES[i++].toLowerCase(), BondMode.i802_3ad);
        litModeMapping.put(LIT_BONDING_MODES[i++].toLowerCase(), BondMode.balance_tlb);
        litModeMapping.put(LIT_BONDING_MODES[i++].toLowerCase(), BondMode.balance_alb);
        // Add in int mode
        for (i = 0; i < LIT_BONDING_MODES.length; i++) {
            // The names are already lowercase, so the name lookup finds each constant. For
            // example, "4" is mapped to i802_3ad, the entry for "802.3ad".
            litModeMapping.put(i + "", litModeMapping.get(LIT_BONDING_MODES[i]));
        }
    }

    private int intMode;

    BondMode(int mode) {
        this.intMode = mode;
    }

    public int getIntMode() {
        return intMode;
    }

    /**
     * Enum constants are shared instances, so changing the number here changes what toStringValue
     * returns everywhere.
     */
    public void setIntMode(int mode) {
        this.intMode = mode;
    }

    public String toStringValue() {
        return toString(intMode);
    }

    /**
     * Only 0 to 6 are valid; for example, 1 gives "active-backup".
     */
    public static String toString(int mode) {
        if ((mode < 0) || (mode > 6)) {
            throw new IllegalArgumentException("Bond mode string is not supported");
        }
        return LIT_BONDING_MODES[mode];
    }

    public static BondMode parseMode(String modeStr) {
        if (modeStr == null) {
            throw new NullPointerException("Bond mode string is null");
        }
        // Lowercasing lets "Balance-RR" match. Unknown text and numbers above 6 are rejected.
        if (false == litModeMapping.containsKey(modeStr.toLowerCase())) {
            throw new IllegalArgumentException("Bond mode string is not supported");
        }
        return litModeMapping.get(modeStr.toLowerCase());
    }
}
