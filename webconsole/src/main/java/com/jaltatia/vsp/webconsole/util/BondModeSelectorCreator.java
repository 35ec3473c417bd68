/*
 * Builds and caches, per Seam conversation, the bonding-mode choices offered to the user. A static
 * table maps each BondMode integer mode to an English label, which create() passes as the fallback
 * text to the resource bundle lookup. The synchronized getter builds the list lazily on first use.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.webconsole.bean.network.BondMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Scope(ScopeType.CONVERSATION)
@Name("bondModeSelectorCreator")
public class BondModeSelectorCreator implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String LABEL_BALANCE_RR = "Round Robin";
	public static final String LABEL_BALANCE_AB = "Active/Backup";
	public static final String LABEL_BALANCE_XOR = "XOR Policy";
	public static final String LABEL_BALANCE_BC = "Broadcast";
	public static final String LABEL_BALANCE_802_3AD = "IEEE 802.3ad";
	public static final String LABEL_BALANCE_TLB = "Adaptive Transmit Load Balancing";
	public static final String LABEL_BALANCE_ALB = "Adaptive Load Balancing";
	/**
	 * Filled once by the static block below and keyed by getIntMode(), while create() looks it up
	 * by loop index, so an index with no matching mode gives a null default label.
	 */
	public static Hashtable<Integer, String> m2lMapping = new Hashtable<Integer, String>();

	static
	{
		m2lMapping.put(new Integer(BondMode.balance_rr.getIntMode()), LABEL_BALANCE_RR);
		m2lMapping.put(new Integer(BondMode.active_backup.getIntMode()), LABEL_BALANCE_AB);
		m2lMapping.put(new Integer(BondMode.balance_xor.getIntMode()), LABEL_BALANCE_XOR);
		m2lMapping.put(new Integer(BondMode.broadcast.getIntMode()), LABEL_BALANCE_BC);
		m2lMapping.put(new Integer(BondMode.i802_3ad.getIntMode()), LABEL_BALANCE_802_3AD);
		m2lMapping.put(new Integer(BondMode.balance_tlb.getIntMode()), LABEL_BALANCE_TLB);
		m2lMapping.put(new Integer(BondMode.balance_alb.getIntMode()), LABEL_BALANCE_ALB);
	}

	private ArrayList<SelectItem> bondModeSelector;

	private void create()
	{
		ArrayList<SelectItem> modeList = new ArrayList<SelectItem>();
		for (int i = 0; i < BondMode.LIT_BONDING_MODES.length; i++)
		{
			// Only index 1 is added, so the list holds at most one item. Its value comes from
			// litModeMapping keyed by the index as a string ("1"), and its label comes from the
			// key bond_mode_1.
			if (i == 1)
			{
				/* currently, only show active-backup */
				modeList.add(new SelectItem(BondMode.litModeMapping.get(i + "").toString(), getLable(i + "", m2lMapping.get(new Integer(i)))));
			}

		}
		bondModeSelector = modeList;
	}

	public String getLable(String key, String defaultValue)
	{
		// Prefixes the key with bond_mode_ and hands defaultValue on to the helper.
		return ResourceBundleHelper.getInstance().getResourceValue("bond_mode_" + key, defaultValue, null);
	}

	public synchronized ArrayList<SelectItem> getBondModeSelector()
	{
		// Also rebuilds after setBondModeSelector(null). It is synchronized so that two concurrent
		// calls do not both build the list.
		if (bondModeSelector == null)
			create();
		return bondModeSelector;
	}

	public void setBondModeSelector(ArrayList<SelectItem> bondModeSelector)
	{
		this.bondModeSelector = bondModeSelector;
	}
}
