/*
 * Models a bonded network interface on top of the inherited interface fields. It holds up to two
 * slave interface names, a BondOpts set of bonding options and an optional list of VifBean
 * entries. The slaves and the options' primary are kept in step: setting the first slave, reading
 * options while both slaves are set, and assigning options all move the primary to the first
 * slave. Because getOptions and setSlave1 write into the shared BondOpts, the order in which
 * slaves and options are assigned decides which name ends up first.
 */
package com.jaltatia.vsp.webconsole.bean.network;

import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A bond interface, modeled as a sub class of PhysicalNetworkInterface.
 */
public class BondBean extends PhysicalNetworkInterface implements Serializable {

    private static final long serialVersionUID = 1L;
    private String slave1;
    private String slave2;
    /**
     * Starts as a fresh BondOpts so the primary can be synced as soon as a slave is set.
     * setOptions may replace it with null, after which all syncing is skipped.
     */
    private BondOpts options = new BondOpts();
    private List<VifBean> vifBeans;

    public BondBean() {
    }

    /**
     * Builds a new list on each call and skips null slots, so it holds zero, one or two names in
     * slave1, slave2 order. Changes to the returned list do not reach the bean.
     */
    public List<String> getSlaves() {
        final List<String> list = new ArrayList<String>();
        if (slave1 != null) {
            list.add(slave1);
        }
        if (slave2 != null) {
            list.add(slave2);
        }

        return list;
    }

    /**
     * Only the first two entries are used. A null or empty list changes nothing, and a one-entry
     * list leaves the current second slave in place.
     */
    public void setSlaves(List<String> slaves) {
        if (slaves != null) {
            if (slaves.size() > 0) {
                setSlave1(slaves.get(0));
                if (options != null) {
                    options.setPrimary(slaves.get(0));
                }
            }
            if (slaves.size() > 1) {
                setSlave2(slaves.get(1));
            }
        }
    }

    public BondOpts getOptions() {
        // With fewer than two slaves the options are returned as they are, and the primary is not
        // touched.
        if ((slave1 == null) || (slave2 == null)) {
            return options;
        }
        if (options != null) {
            // primary slave must be slave1
            options.setPrimary(slave1);
        }
        return options;
    }

    /**
     * Example: with slaves eth0 and eth1, new options whose primary is eth1 end as slave1 eth1,
     * slave2 eth0 and primary eth1, by way of reorder and then setSlave1.
     */
    public void setOptions(BondOpts options) {
        this.options = options;
        if ((options != null) && (options.getPrimary() != null)) {
            reorder(options.getPrimary());
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();

        sb.append("name = " + getName() + ", " + ", ip = " + getIp() + ", netmask = " + getNetmask() + ", gateway = "
                + getGateway() + ", bridge = " + getBridge());

        return sb.toString();
    }

    /**
     * Joins each bridge's own toString with a newline after every entry. An empty list gives an
     * empty string.
     */
    public static String toString(List<BridgeBean> beans) {
        final StringBuffer sb = new StringBuffer();
        for (BridgeBean bean : beans) {
            sb.append(bean).append("\n");
        }

        return sb.toString();
    }

    public List<VifBean> getVifBeans() {
        return vifBeans;
    }

    public void setVifBeans(List<VifBean> vifBeans) {
        this.vifBeans = vifBeans;
    }

    // Reorder the slaves -- primary slave MUST be slave1
    public void reorder() {
        if (options != null) {
            reorder(options.getPrimary());
        }
    }

    /**
     * Swaps only when the given name equals the current second slave. A null name, or one that
     * matches slave1 or neither slave, leaves the order as it is.
     */
    public void reorder(String primary) {
        if ((primary != null) && primary.equals(getSlave2())) {
            // The second slave is written first so the old first slave is not lost. setSlave1 then
            // also resets the options' primary.
            setSlave2(getSlave1());
            setSlave1(primary);
        }
    }

    /**
     * @return the slave1
     */
    public String getSlave1() {
        return slave1;
    }

    /**
     * @param slave1
     *            the slave1 to set
     */
    public void setSlave1(String slave1) {
        this.slave1 = slave1;

        // Fetching through getOptions rather than the field may first set the primary to slave1
        // when both slaves exist. Either way, the primary ends equal to the new slave1, including
        // when it is null.
        final BondOpts opts = getOptions();
        if (opts != null) {
            opts.setPrimary(this.slave1);
        }
    }

    /**
     * @return the slave2
     */
    public String getSlave2() {
        return slave2;
    }

    /**
     * @param slave2
     *            the slave2 to set
     */
    public void setSlave2(String slave2) {
        this.slave2 = slave2;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeds with the superclass hash so inherited fields take part, then folds in the options,
        // both slaves and the VIF list with 31. These are the same fields equals compares.
        int result = super.hashCode();
        result = prime * result + ((options == null) ? 0 : options.hashCode());
        result = prime * result + ((slave1 == null) ? 0 : slave1.hashCode());
        result = prime * result + ((slave2 == null) ? 0 : slave2.hashCode());
        result = prime * result + ((vifBeans == null) ? 0 : vifBeans.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass compares the inherited interface fields first, and only when they match
        // are the bond's own fields checked.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BondBean other = (BondBean) obj;
        if (options == null) {
            if (other.options != null) {
                return false;
            }
        } else if (!options.equals(other.options)) {
            return false;
        }
        if (slave1 == null) {
            if (other.slave1 != null) {
                return false;
            }
        } else if (!slave1.equals(other.slave1)) {
            return false;
        }
        if (slave2 == null) {
            if (other.slave2 != null) {
                return false;
            }
        } else if (!slave2.equals(other.slave2)) {
            return false;
        }
        if (vifBeans == null) {
            if (other.vifBeans != null) {
                return false;
            }
        } else if (!vifBeans.equals(other.vifBeans)) {
            return false;
        }
        return true;
    }

}
