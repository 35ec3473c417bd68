/*
 * Holds the option set of one network bond, parses it from a whitespace-separated name=value
 * string, and writes it back in the same style through toString. parseOpts starts from a fresh
 * instance, so any option missing from the input keeps its default. Each recognized name sets one
 * field, and some words such as fast or backup are turned into numbers. toString prints only
 * values that differ from the ones it skips, and it picks the link monitoring options by
 * useMiimon, which parsing clears when a positive arp_interval is seen. equals and hashCode cover
 * every field, including useMiimon.
 */
package com.jaltatia.vsp.webconsole.bean.network;

import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BondOpts implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String XMIT_LAYER2 = "layer2";
    public static final String XMIT_LAYER3PLUS4 = "layer3+4";

    /**
     * Defaults to active-backup, whose number 1 is what toString prints as mode=1 for a new
     * instance.
     */
    private BondMode mode = BondMode.active_backup;
    /**
     * Selects which monitoring group toString emits. True gives miimon, use_carrier, downdelay and
     * updelay; false gives arp_interval and arp_ip_target.
     */
    private boolean useMiimon = true;
    /**
     * Kept even while useMiimon is true, but printed only when useMiimon is false and the value is
     * positive.
     */
    private int arp_interval = 2000; // 0 means disable arp monitor
    private int arp_validate = 0; // 0 means none, 1 means active, 2 backup, 3 all
    /**
     * The index in this array is the number stored in arp_validate, so "backup" parses to 2.
     */
    private static String[] ArpValidateStrValues = { "none", "active", "backup", "all" };

    private String arp_ip_target;
    private long downdelay;
    private int lacp_rate;
    /**
     * Printed as miimon=100 by default whenever useMiimon is true, because only zero or less is
     * skipped.
     */
    private int miimon = 100;
    private long updelay;
    private boolean use_carrier = true;
    /**
     * Starts at layer2, which toString leaves out.
     */
    private String xmit_hash_policy = XMIT_LAYER2;
    /**
     * When parsed, this is set from the first name of a comma list. BondBean keeps it equal to its
     * first slave.
     */
    private String primary = null; // the interface's name which slaves[0] is
                                   // pointing at.

    int num_grat_arp = 1;
    /**
     * Together with num_grat_arp, these start at the values toString omits: 1 for the two counts
     * and 0 for the other two. Only changed values are printed.
     */
    int num_unsol_na = 1;
    int fail_over_mac = 0;
    int primary_reselect = 0;

    // 0 means none, 1 means active, 2 follow
    private static String[] FailOverMacStrValues = { "none", "active", "follow" };

    public BondOpts() {
    }

    public BondMode getMode() {
        return mode;
    }

    public void setMode(BondMode mode) {
        this.mode = mode;
    }

    public int getArp_interval() {
        return arp_interval;
    }

    public void setArp_interval(int arp_interval) {
        this.arp_interval = arp_interval;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getArp_ip_target() {
        return arp_ip_target;
    }

    public void setArp_ip_target(String arp_ip_target) {
        this.arp_ip_target = arp_ip_target;
    }

    public long getDowndelay() {
        return downdelay;
    }

    public void setDowndelay(long downdelay) {
        this.downdelay = downdelay;
    }

    public int getLacp_rate() {
        return lacp_rate;
    }

    public void setLacp_rate(int lacp_rate) {
        this.lacp_rate = lacp_rate;
    }

    public int getMiimon() {
        return miimon;
    }

    public void setMiimon(int miimon) {
        this.miimon = miimon;
    }

    public long getUpdelay() {
        return updelay;
    }

    public void setUpdelay(long updelay) {
        this.updelay = updelay;
    }

    public boolean getUse_carrier() {
        return use_carrier;
    }

    public void setUse_carrier(boolean use_carrier) {
        this.use_carrier = use_carrier;
    }

    public String getXmit_hash_policy() {
        return xmit_hash_policy;
    }

    public void setXmit_hash_policy(String xmit_hash_policy) {
        this.xmit_hash_policy = xmit_hash_policy;
    }

    @Override
    public String toString() {
        // The mode is printed as its number, not its name. For a new instance the whole result is
        // "mode=1 miimon=100", because every other option sits at a skipped value.
        String output = "mode=" + mode.getIntMode();
        // In the ARP branch the target is printed only together with a positive interval, so a
        // target on its own is dropped.
        if (useMiimon == false) {
            if (arp_interval > 0) {
                output += " arp_interval=" + arp_interval;
                if ((arp_ip_target != null) && (arp_ip_target.length() > 0)) {
                    output += " arp_ip_target=" + arp_ip_target;
                }
            }
        } else {
            if (miimon > 0) {
                output += " miimon=" + miimon;
            }
            // use_carrier is printed only when it is off, as 0, because on is treated as the
            // default.
            if (use_carrier == false) {
                output += " use_carrier=0";
            }
            if (downdelay > 0) {
                output += " downdelay=" + downdelay;
            }
            if (updelay > 0) {
                output += " updelay=" + updelay;
            }
        }
        if (lacp_rate != 0) {
            output += " lacp_rate=" + lacp_rate;
        }
        // primary is printed only in active-backup mode and only when it is set. primary_reselect
        // is added after it only when positive.
        if (mode == BondMode.active_backup) {
            if (primary != null) {
                output += " primary=" + primary;
                if (primary_reselect > 0) {
                    output += " primary_reselect=" + primary_reselect;
                }
            }
        }
        // The layer2 default is left out by an exact string comparison, and a null policy is also
        // left out.
        if ((xmit_hash_policy != null) && !XMIT_LAYER2.equals(xmit_hash_policy)) {
            output += " xmit_hash_policy=" + xmit_hash_policy;
        }

        if (arp_validate != 0) {
            output += " arp_validate=" + arp_validate;
        }
        if (num_grat_arp != 1) {
            output += " num_grat_arp=" + num_grat_arp;
        }

        if (num_unsol_na != 1) {
            output += " num_unsol_na=" + num_unsol_na;
        }

        if (fail_over_mac != 0) {
            output += " fail_over_mac=" + fail_over_mac;
        }

        return output;
    }

    private static String[] PARAMETERS_NAMES = { "mode", "primary", "xmit_hash_policy", "use_carrier", "updelay",
            "miimon", "max_bonds", "lacp_rate", "downdelay", "arp_ip_target", "arp_interval", "arp_validate",
            "num_grat_arp", "num_unsol_na", "fail_over_mac", "primary_reselect" };

    /**
     * <pre>
     * mode = bondMode
     * miimon = <integer/>
     * primary = primaryNIC
     * xmit_hash_policy = layer3+4 / layer2
     * use_carrier = <bool/>
     * updelay = <integer/>
     * lacp_rate = <integer/> / fast / slow
     * downdelay = <integer/>
     * arp_ip_target=ipv4 address
     * arp_interval = time in milliseconds to make arp snoop check
     * </pre>
     */
    public static BondOpts parseOpts(String opts) {
        // The name is everything before the first '=', and the value is the rest, which may itself
        // contain '=' or be empty.
        final Pattern PATTERN = Pattern.compile("([^=]+)=(.*)");

        // sanitize the opt string
        if (opts.startsWith("'")) {
            // One leading quote is removed, and a trailing one only if a leading one was there. So
            // "'mode=1 miimon=100'" becomes "mode=1 miimon=100".
            opts = opts.substring(1);
            if (opts.endsWith("'")) {
                opts = opts.substring(0, opts.length() - 1);
            }
        }

        // A leading space gives an empty first token, which the pattern does not match and so is
        // skipped. Any token without '=' is skipped the same way.
        String[] optsList = opts.split("[\\s]+"); // tokenized by whitespace

        BondOpts bondOpts = new BondOpts();

        for (String opt : optsList) {
            Matcher matcher = PATTERN.matcher(opt);
            if (matcher.find()) {
                String name = matcher.group(1);
                String value = matcher.group(2);

                if (name == null) {
                    continue;
                }
                name = name.trim();
                if (value != null) {
                    value = value.trim();
                }
                // Names are matched exactly and case-sensitively. An unknown name such as
                // max_bonds throws, which stops the whole parse.
                if (name.equals("mode")) {
                    BondMode mode = BondMode.parseMode(value);
                    bondOpts.setMode(mode);
                } else if (name.equals("miimon")) {
                    // Numeric options go through Integer.parseInt or Long.parseLong, so an empty
                    // or non-numeric value throws NumberFormatException.
                    int intValue = Integer.parseInt(value);
                    bondOpts.setMiimon(intValue);
                } else if (name.equals("primary")) {
                    if (value != null) {
                        // Example: "primary=eth0,eth1" keeps only eth0, while an empty value
                        // leaves primary unset.
                        List<String> bladeIdStringList = parsePrimary(value);
                        if (bladeIdStringList.size() > 0) {
                            // 1st slave eth
                            bondOpts.setPrimary(bladeIdStringList.get(0));
                        }
                    }
                } else if (name.equals("xmit_hash_policy")) {
                    // Accepted in any letter case and stored exactly as written.
                    if (value.equalsIgnoreCase(XMIT_LAYER3PLUS4) || value.equalsIgnoreCase(XMIT_LAYER2)) {
                        bondOpts.setXmit_hash_policy(value);
                    } else {
                        throw new RuntimeException("Unexpected xmit_hash_policy parameters: '" + value + "'");
                    }
                } else if (name.equals("use_carrier")) {
                    // Zero turns carrier use off; any other number turns it on.
                    int intValue = Integer.parseInt(value);
                    if (intValue == 0) {
                        bondOpts.setUse_carrier(false);
                    } else {
                        bondOpts.setUse_carrier(true);
                    }
                } else if (name.equals("updelay")) {
                    long longValue = Long.parseLong(value);
                    bondOpts.setUpdelay(longValue);
                } else if (name.equals("lacp_rate")) {
                    // lacp_rate may be given as an int, or as fast or slow
                    if (value.equalsIgnoreCase("fast")) {
                        // fast maps to 1
                        value = "1";
                    } else if (value.equalsIgnoreCase("slow")) {
                        // slow maps to 0
                        value = "0";
                    }
                    // Example: "lacp_rate=fast" becomes 1 and "slow" becomes 0. Any other text
                    // must be a number.
                    int intValue = Integer.parseInt(value);
                    bondOpts.setLacp_rate(intValue);
                } else if (name.equals("downdelay")) {
                    long longValue = Long.parseLong(value);
                    bondOpts.setDowndelay(longValue);
                } else if (name.equals("arp_ip_target")) {
                    bondOpts.setArp_ip_target(value);
                } else if (name.equals("arp_interval")) {
                    int intValue = Integer.parseInt(value);
                    bondOpts.setArp_interval(intValue);
                    // A positive interval switches toString to the ARP group. Zero or less leaves
                    // useMiimon at its starting value of true.
                    if (intValue > 0) {
                        // ARP monitoring is enabled
                        bondOpts.setUseMiimon(false);
                    }
                } else if (name.equals("arp_validate")) {
                    // Accepts a name from the array or a plain number, so both "all" and "3" give
                    // 3. fail_over_mac below works the same way with none, active and follow.
                    int intValue = parseIntOrStrValue(value, ArpValidateStrValues);
                    bondOpts.setArp_validate(intValue);
                } else if (name.equals("num_grat_arp")) {
                    int intValue = Integer.parseInt(value);
                    bondOpts.setNum_grat_arp(intValue);
                } else if (name.equals("num_unsol_na")) {
                    int intValue = Integer.parseInt(value);
                    bondOpts.setNum_unsol_na(intValue);
                } else if (name.equals("fail_over_mac")) {
                    int intValue = parseIntOrStrValue(value, FailOverMacStrValues);
                    bondOpts.setFail_over_mac(intValue);
                } else if (name.equals("primary_reselect")) {
                    // The words map to 0, 1 and 2 in the order always, better, failure.
                    if (value.equalsIgnoreCase("always")) {
                        value = "0";
                    } else if (value.equalsIgnoreCase("better")) {
                        value = "1";
                    } else if (value.equalsIgnoreCase("failure")) {
                        value = "2";
                    }

                    int intValue = Integer.parseInt(value);
                    // Only 0, 1 and 2 are kept. For example, "5" throws with the attribute name in
                    // the message.
                    if ((intValue < 0) || (intValue >= 3)) {
                        throw new IllegalArgumentException("Unsupported attribute: " + name);
                    }
                    bondOpts.setPrimary_reselect(intValue);
                } else {
                    throw new IllegalArgumentException("Unsupported attribute: " + name);
                }
            }
        }
        return bondOpts;
    }

    /**
     * Returns the index of the first listed name that StrUtil.theSame matches. Otherwise it falls
     * back to reading the value as a number.
     */
    private static int parseIntOrStrValue(String value, String[] validValues) {
        for (int i = 0; i < validValues.length; i++) {
            if (StrUtil.theSame(value, validValues[i])) {
                return i;
            }
        }
        // A value that is neither a listed name nor a number throws NumberFormatException here.
        return Integer.parseInt(value);
    }

    private static List<String> parsePrimary(String eles) {
        List<String> output = new ArrayList<String>();
        if ((eles == null) || (eles.length() == 0)) {
            return output;
        }

        String[] strArray = eles.split(",");

        // This happens when the value is only commas: ",," splits to an empty array, so the whole
        // string becomes the single entry.
        if (strArray.length == 0) {
            output.add(eles);
        } else {
            for (String item : strArray) {
                output.add(item);
            }
        }

        return output;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + arp_interval;
        result = prime * result + ((arp_ip_target == null) ? 0 : arp_ip_target.hashCode());
        result = prime * result + arp_validate;
        // Folds each 64-bit delay into 32 bits by XOR of its two halves, the same way
        // Long.hashCode does.
        result = prime * result + (int) (downdelay ^ (downdelay >>> 32));
        result = prime * result + fail_over_mac;
        result = prime * result + lacp_rate;
        result = prime * result + miimon;
        result = prime * result + ((mode == null) ? 0 : mode.hashCode());
        result = prime * result + num_grat_arp;
        result = prime * result + num_unsol_na;
        result = prime * result + ((primary == null) ? 0 : primary.hashCode());
        result = prime * result + primary_reselect;
        result = prime * result + (int) (updelay ^ (updelay >>> 32));
        // 1231 and 1237 are the hash codes Boolean uses for true and false.
        result = prime * result + (useMiimon ? 1231 : 1237);
        result = prime * result + (use_carrier ? 1231 : 1237);
        result = prime * result + ((xmit_hash_policy == null) ? 0 : xmit_hash_policy.hashCode());
        return result;
    }

    /**
     * Compares every field that hashCode uses, so equal options always hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BondOpts other = (BondOpts) obj;
        if (arp_interval != other.arp_interval) {
            return false;
        }
        if (arp_ip_target == null) {
            if (other.arp_ip_target != null) {
                return false;
            }
        } else if (!arp_ip_target.equals(other.arp_ip_target)) {
            return false;
        }
        if (arp_validate != other.arp_validate) {
            return false;
        }
        if (downdelay != other.downdelay) {
            return false;
        }
        if (fail_over_mac != other.fail_over_mac) {
            return false;
        }
        if (lacp_rate != other.lacp_rate) {
            return false;
        }
        if (miimon != other.miimon) {
            return false;
        }
        if (mode == null) {
            if (other.mode != null) {
                return false;
            }
        } else if (!mode.equals(other.mode)) {
            return false;
        }
        if (num_grat_arp != other.num_grat_arp) {
            return false;
        }
        if (num_unsol_na != other.num_unsol_na) {
            return false;
        }
        if (primary == null) {
            if (other.primary != null) {
                return false;
            }
        } else if (!primary.equals(other.primary)) {
            return false;
        }
        if (primary_reselect != other.primary_reselect) {
            return false;
        }
        if (updelay != other.updelay) {
            return false;
        }
        if (useMiimon != other.useMiimon) {
            return false;
        }
        if (use_carrier != other.use_carrier) {
            return false;
        }
        if (xmit_hash_policy == null) {
            if (other.xmit_hash_policy != null) {
                return false;
            }
        } else if (!xmit_hash_policy.equals(other.xmit_hash_policy)) {
            return false;
        }
        return true;
    }

    public boolean isUseMiimon() {
        return useMiimon;
    }

    public void setUseMiimon(boolean useMiimon) {
        this.useMiimon = useMiimon;
    }

    public int getArp_validate() {
        return arp_validate;
    }

    public void setArp_validate(int arp_validate) {
        this.arp_validate = arp_validate;
    }

    public int getNum_grat_arp() {
        return num_grat_arp;
    }

    public void setNum_grat_arp(int num_grat_arp) {
        this.num_grat_arp = num_grat_arp;
    }

    public int getNum_unsol_na() {
        return num_unsol_na;
    }

    public void setNum_unsol_na(int num_unsol_na) {
        this.num_unsol_na = num_unsol_na;
    }

    public int getFail_over_mac() {
        return fail_over_mac;
    }

    public void setFail_over_mac(int fail_over_mac) {
        this.fail_over_mac = fail_over_mac;
    }

    public int getPrimary_reselect() {
        return primary_reselect;
    }

    public void setPrimary_reselect(int primary_reselect) {
        this.primary_reselect = primary_reselect;
    }

}
