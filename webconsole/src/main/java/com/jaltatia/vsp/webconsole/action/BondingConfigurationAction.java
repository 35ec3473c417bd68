/*
 * Session-scoped Seam component behind the bond page: it lists interfaces for the selectors, adds
 * and deletes bonds on the shared NetworkDataBean, edits one bond's options and reads one bond's
 * live status over SSH. Row actions take the clicked bond from bondDataTable, so the page must
 * bind that table before any of them fire. Editing runs configureBond, then saveBondParameters or
 * cancelBondParameters. Monitoring stores bondUnderMonitoring, which getBondStatus reads.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.util.CloneUtil;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.MessagesUtil;
import com.jaltatia.vsp.webconsole.util.network.NetworkDataBeanValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.html.HtmlDataTable;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.faces.FacesMessages;

/**
 * Seam serializes calls on this session component and waits without a time limit for the lock, so
 * concurrent requests from one session run these actions one after another.
 */
@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.SESSION)
@Name("bondingAction")
public class BondingConfigurationAction implements Serializable, MessageConstants {

	private static Logger logger = LoggerHelper.getLogger(BondingConfigurationAction.class);

	private HtmlDataTable bondDataTable;
	private NetworkDataBean network;

	private BondBean bondUnderConfiguration;
	private BondBean originalBond;
	private BondBean bondUnderMonitoring;

	private boolean startedBondStatusMonitoring = false;

	/**
	 * required = false lets the component be created when no FacesMessages is available;
	 * deleteBond checks for null before showing its error.
	 */
	@In(required = false)
	FacesMessages facesMessages;

	public BondingConfigurationAction() {
	}

	/**
	 * The no-arg constructor leaves network null until setNetwork is called, and every list and
	 * bond method dereferences it.
	 */
	public BondingConfigurationAction(NetworkDataBean networkData) {
		network = networkData;
	}

	public List<SelectItem> getAvailableNetworks() {
		ArrayList<SelectItem> availableNetworks = new ArrayList<SelectItem>();
		List<String> nics = getAvailableNics();
		for (String nic : nics) {
			availableNetworks.add(new SelectItem(nic, nic, nic));
		}
		return availableNetworks;
	}

	// Only those which can be enslaved to bridge
	public List<String> getAvailableNics() {
		List<PhysicalNetworkInterface> availableNics = network.getBridgeEnslavableInterfaces();
		List<String> ret = new ArrayList<String>();
		for (PhysicalNetworkInterface nic : availableNics) {
			ret.add(nic.getName());
		}
		return ret;
	}

	/*
	 * jsp action
	 */
	public void addBond() {
		getNetwork().addNewBond();
	}

	/*
	 * jsp action
	 */
	public void deleteBond() {
		BondBean selectedBond = (BondBean) bondDataTable.getRowData();
		// Deletion is refused only when the bond is in use and not duplicated; a duplicated bond
		// in use, or any unused bond, goes on to deleteBond.
		if (getNetwork().isBondInuse(selectedBond)
				&& !getNetwork().isBondDuplicated(selectedBond)) {
			// bond is in use, we prohibit deletion
			String errMsg = "Bond '" + selectedBond.getName()
					+ "' cannot be deleted as it is being used by some bridges.";
			logger.info(errMsg);
			if (facesMessages != null) {
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"action_network_bond_delete_in_use",
						"Bond '{0}' cannot be deleted as it is being used by some bridges",
						new String[] { selectedBond.getName() }, null);

			}
		} else {
			getNetwork().deleteBond(selectedBond);
		}
	}

	/*
	 * jsp action
	 */
	public void configureBond() {
		// originalBond keeps the live row object while the form edits what CloneUtil.copy
		// returned; only saveBondParameters writes anything back to originalBond.
		originalBond = (BondBean) bondDataTable.getRowData();
		setBondUnderConfiguration((BondBean) CloneUtil.copy(bondDataTable
				.getRowData()));
	}

	/*
	 * jsp action
	 */
	public void saveBondParameters() {
		NetworkDataBeanValidator validator = new NetworkDataBeanValidator(null,
				facesMessages);
		// On validation failure both fields stay set, so the form stays open with the user's
		// values; on success only the options are copied back and other edited fields are dropped.
		if (validator.validateBondPingarameters(getBondUnderConfiguration())) {
			originalBond.setOptions(getBondUnderConfiguration().getOptions());
			cancelBondParameters();
		}
	}

	/*
	 * jsp action
	 */
	public void cancelBondParameters() {
		originalBond = null;
		setBondUnderConfiguration(null);
	}

	/*
	 * jsp action
	 */
	public void startBondStatusMonitoring() {
		// Stores the row bond itself, so getBondStatus uses the name the bond has when it is
		// called.
		setBondUnderMonitoring((BondBean) bondDataTable.getRowData());
		setStartedBondStatusMonitoring(true);
	}

	/*
	 * jsp action
	 */
	public void stopBondStatusMonitoring() {
		// Only the flag is cleared; bondUnderMonitoring keeps the last bond, so getBondStatus
		// still answers for it.
		setStartedBondStatusMonitoring(false);
	}

	public String getBondStatus() {
		if (getBondUnderMonitoring() == null) {
			if (logger.isFinestEnabled()) {
				logger.finest("Cannot return bond status as no bond has been selected.");
			}
			return "";
		}
		Dom0CommandExecutor exec = Dom0CommandExecutorFactory
				.createDom0CommandExecutor();
		String quotedBondName = shellQuote(getBondUnderMonitoring().getName());
		// The test passes only if both the ifcfg file and the /proc/net/bonding entry exist, e.g.
		// for bond0 it runs [ -f /etc/sysconfig/network-scripts/ifcfg-'bond0' -a -f
		// /proc/net/bonding/'bond0' ], where the shell joins quoted and unquoted parts into one
		// word.
		String cmd = "[ -f /etc/sysconfig/network-scripts/ifcfg-"
				+ quotedBondName
				+ " -a -f /proc/net/bonding/"
				+ quotedBondName + " ]";
		if (logger.isFinestEnabled()) {
			logger.finest("Going to execute " + cmd);
		}
		CommandExecutorOutput output = exec.runSshCommand(cmd);
		// A nonzero exit means a file is missing or the command failed; the page then gets a
		// localized not-found text in place of status.
		if (output.getExitValue() != 0) {
			if (logger.isInfoEnabled()) {
				logger.info("Failed to execute '" + cmd + "'. exitCode:"
						+ output.getExitValue() + ", stderr:"
						+ output.getError());
			}
			return MessagesUtil.getMessage(
					"head_network_bond_status_no_found",
					"No bond status returned - the bond probably hasn't been created.",
					null);
		}

		cmd = "cat /proc/net/bonding/" + quotedBondName;
		if (logger.isFinestEnabled()) {
			logger.finest("Going to execute " + cmd);
		}
		output = exec.runSshCommand(cmd);

		if (logger.isFinestEnabled()) {
			logger.finest("bond status: " + output.getOutput());
		}
		return output.getOutput();

	}

	/**
	 * Wraps the value in single quotes so the shell takes it literally; each embedded quote
	 * becomes '\'' (close, escaped quote, reopen), e.g. a'b gives 'a'\''b', and null gives ''.
	 */
	private static String shellQuote(String value) {
		String text = (value == null) ? "" : value;
		return "'" + text.replace("'", "'\\''") + "'";
	}

	public List<SelectItem> getBondingEnslaveablePhysicalNics() {
		List<PhysicalNetworkInterface> pifs = getNetwork()
				.getBondingEnslaveablePhysicalNics();
		List<SelectItem> list = new ArrayList<SelectItem>();

		for (PhysicalNetworkInterface pif : pifs) {
			list.add(new SelectItem(pif.getName(), pif.getName()));
		}
		return list;
	}

	public void onModeChanged() {

	}

	public void onSlaveChange() {

	}

	public HtmlDataTable getBondDataTable() {
		return bondDataTable;
	}

	public void setBondDataTable(HtmlDataTable bondDataTable) {
		this.bondDataTable = bondDataTable;
	}

	public NetworkDataBean getNetwork() {
		return network;
	}

	public void setNetwork(NetworkDataBean networkData) {
		this.network = networkData;
	}

	public BondBean getBondUnderConfiguration() {
		return bondUnderConfiguration;
	}

	public void setBondUnderConfiguration(BondBean bondUnderConfiguration) {
		this.bondUnderConfiguration = bondUnderConfiguration;
	}

	public BondBean getBondUnderMonitoring() {
		return bondUnderMonitoring;
	}

	public void setBondUnderMonitoring(BondBean bondUnderMonitoring) {
		this.bondUnderMonitoring = bondUnderMonitoring;
	}

	public boolean isStartedBondStatusMonitoring() {
		return startedBondStatusMonitoring;
	}

	public void setStartedBondStatusMonitoring(boolean startedBondStatusMonitoring) {
		this.startedBondStatusMonitoring = startedBondStatusMonitoring;
	}

}
