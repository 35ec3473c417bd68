package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole.CommandExecutionException;
import com.jaltatia.vsp.webconsole.util.CommandExecutorImpl;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.libvirt.Domain;
import org.libvirt.LibvirtException;

/**
 * Fills DomainBean instances from libvirt and from the text output of xm and xenpm commands. Each
 * header pattern below must match the whole first output line, because data columns are then read
 * by position.
 */
public class LibvirtHelperImpl implements LibvirtHelper {

	private LibvirtConnection connect;
	/**
	 * Compared with String.matches, so these patterns must match the entire header line, not just
	 * part of it.
	 */
	public static String expectedCapWeightHeader		= "Name\\s+ID\\s+Weight\\s+Cap"; //$NON-NLS-1$
	public static String expectedVCPUsHeader 			= "Name\\s+ID\\s+Mem\\s+VCPUs\\s+State\\s+Time\\(s\\)"; //$NON-NLS-1$
	public static String expectedTotalCPUsHeader		= "CPU\\s+core\\s+socket"; //$NON-NLS-1$
	public static String expectedAffinityHeader			= "Name\\s+ID\\s+VCPU\\s+CPU\\s+State\\s+Time\\(s\\)\\s+CPU\\s+Affinity"; //$NON-NLS-1$

	public LibvirtHelperImpl(LibvirtConnection connect) {
		super();
		this.connect = connect;
	}

	/**
	 * Returns information about all domains
	 * @return List<DomainBean>
	 * @throws CommandExecutionException in case it fails to retrieve some information  
	 */
	@Override
	public List<DomainBean> retrieveAllDomains() throws CommandExecutionException, InvalidPinningExeception {

		List<DomainBean> domainBeanList = new ArrayList<DomainBean>();
		try {
			int []domainIds = this.connect.listDomains();
			for (int i = 0; i < domainIds.length; i++) {
				Domain domain = this.connect.domainLookupByID(domainIds[i]);
				DomainBean domainBean = new DomainBean();
				domainBean.setId( domain.getID() );
				domainBean.setMaxMemory( domain.getMaxMemory() );
				domainBean.setMemoryAllocUnits("KiloBytes");
				// TODO fails with the test driver
				try {
					domainBean.setMaxVcpus( domain.getMaxVcpus() );
				} catch (LibvirtException e) {
					// Only the hypervisor's "not supported" message is swallowed, and max VCPUs
					// stays unset. Any other LibvirtException propagates and is wrapped below.
					if ( e.getMessage().matches("this function is not supported by the hypervisor: virDomainGetMaxVcpus") ) {
						e.printStackTrace();
						System.out.println("We swallowed this libvirt exception. Assuming that this happened with the test driver.");
					} else {
						throw e;
					}
				}
				domainBean.setName( domain.getName() );
				domainBean.setOsType( domain.getOSType() );
				domainBean.setUuidString( domain.getUUIDString() );
				// Affinity is retrieved first. An InvalidPinningExeception from it aborts the
				// whole listing, so no partial list is returned.
				retrieveAffinity(domainBean);
				retrieveCapWeight(domainBean);
				retrieveVCPUNum(domainBean);
				domainBeanList.add(domainBean);
			}
			return domainBeanList;
		} catch (LibvirtException e) {
			// Libvirt failures leave this method unchecked. Only the command helpers raise
			// CommandExecutionException.
			throw new RuntimeException("caught a LibvirtException", e);
		}
	}

	/**
	 * Retrieves the cap and weight for the parameters domainBean instance by running a shell command 
	 * @param domainBean DomainBean instance that we want to fill the information for 
	 * @throws CommandExecutionException in case it fails to retrieve some information
	 */
	protected void retrieveCapWeight( DomainBean domainBean ) throws CommandExecutionException {

		CommandExecutorImpl comEx = new CommandExecutorImpl();
		try {
			String []command = getWeightCapCommand( domainBean.getName() );
			CommandExecutorOutput out = comEx.execute(command);
			String output = out.getOutput();
			String []outputLines = output.split("\n");
			// At least one data row is required after the header, otherwise there is nothing to
			// parse.
			if ( outputLines.length <= 1 || !outputLines[0].matches(expectedCapWeightHeader)) {
				throw new CommandExecutionException("Could not retrieve Cap and Weight information for " + domainBean.getName());
			}
			String result = outputLines[1];
			// Collapses runs of spaces so split(" ") yields one token per column. For example "vm1
			// 3   256    0" becomes "vm1 3 256 0", giving weight 256 and cap 0.
			while (result.indexOf("  ") >= 0) {
				result = result.replace("  ", " ");
			}
			String []splitResult = result.split(" ");
			domainBean.setvCPUWeight( splitResult[2]);
			domainBean.setVCPUCap( splitResult[3] );
		} catch (Exception e) {
			// Shallow catch and throw 
			e.printStackTrace();
			// Every failure, including a missing column, surfaces as CommandExecutionException
			// carrying only the message.
			throw new CommandExecutionException(e.getMessage());
		}
	}

	/**
	 * Retrieves the number of virtual CPUs for the parameters domainBean instance by running a shell command
	 * @param domainBean DomainBean instance that we want to fill the information for
	 * @throws CommandExecutionException in case it fails to retrieve some information
	 */
	protected void retrieveVCPUNum(DomainBean domainBean) throws CommandExecutionException {

		CommandExecutorImpl comEx = new CommandExecutorImpl();
		try {
			String []command = getVCPUNumCommand( domainBean.getName() );
			System.out.println("Executing: " + command[2]);
			CommandExecutorOutput out = comEx.execute(command);
			String output = out.getOutput();
			System.out.println("got: " + output);
			String []outputLines = output.split("\n");
			if ( outputLines.length <= 1 || !outputLines[0].matches(expectedVCPUsHeader)) {
				throw new CommandExecutionException("Could not retrieve virtual cpus information for " + domainBean.getName());
			}
			String result = outputLines[1];
			while (result.indexOf("  ") >= 0) {
				result = result.replace("  ", " ");
			}
			String []splitResult = result.split(" ");
			// Token 3 is the VCPUs column of "Name ID Mem VCPUs State Time(s)".
			domainBean.setvCPUNum( splitResult[3]);
		} catch (Exception e) {
			// Shallow catch and throw 
			e.printStackTrace();
			throw new CommandExecutionException(e.getMessage());
		}
	}

	/**
	 * Retrieves the affinity for the parameters domainBean instance by running a shell command.
	 * Domains "udom" and "Domain-0" are skipped.
	 * @param domainBean DomainBean instance that we want to fill the information for
     * @throws CommandExecutionException in case it fails to retrieve some information
     * @throws InvalidPinningExeception in case the affinity pins CPUs in the lower half of the machine  
	 */
	protected void retrieveAffinity(DomainBean domainBean) throws CommandExecutionException, InvalidPinningExeception {

		// These domains keep a null affinity, so processAffinity is never reached for them.
		if ( domainBean.getName().equals("udom") || domainBean.getName().equals("Domain-0")) {
			return;
		}
		try {
			CommandExecutorImpl comEx = new CommandExecutorImpl();
			String []command = getAffinityCommand( domainBean.getName() );
			System.out.println("Executing: " + command[2]);
			CommandExecutorOutput out = comEx.execute(command);
			String output = out.getOutput();
			System.out.println("got: " + output);
			String []outputLines = output.split("\n");
			// Both sides are trimmed so padding around the header does not break the match.
			if ( outputLines.length <= 1 || !outputLines[0].trim().matches(expectedAffinityHeader.trim())) {
				throw new CommandExecutionException("Could not retrieve affinity information for " + domainBean.getName());
			}
			for (int i = 1; i < outputLines.length; i++)
			{
				String result = outputLines[i];
				while (result.indexOf("  ") >= 0) {
					result = result.replace("  ", " ");
				}
				String []splitResult = result.split(" ");
				// Tokens are Name 0, ID 1, VCPU 2, CPU 3, State 4, Time 5, Affinity 6. A row is
				// skipped when its affinity is "any" or its CPU column is "-".
				if (splitResult[6].toLowerCase().contains("any") || splitResult[3].matches("-")) {
					continue;
				}
				// Affinities of all VCPUs are joined with commas. For example "2-3" and "5" give
				// "2-3,5".
				if ( domainBean.getVCPUAffinity() != null && domainBean.getVCPUAffinity().length() != 0 ) {
					domainBean.setVCPUAffinity( domainBean.getVCPUAffinity() + "," + splitResult[6] );
				} else {
					domainBean.setVCPUAffinity( splitResult[6] );
				}

			}
			System.out.println( domainBean.getVCPUAffinity() );
			int totalCPUs = getTotalCPUs();
			// Stays null when every row was skipped, and then no pinning check is made.
			if ( domainBean.getVCPUAffinity() != null )
			{
				processAffinity(domainBean, totalCPUs);
			}
		} catch ( InvalidPinningExeception e) {
			// The affinity is cleared on any failure so a partly built string is not left on the
			// bean.
			domainBean.setVCPUAffinity(null);
			throw e;
		} catch (Exception e) {
			domainBean.setVCPUAffinity(null);
			// Shallow catch and throw 
			e.printStackTrace();
			throw new CommandExecutionException(e.getMessage());
		}
	}

	/**
	 * Retrieves the total number of CPUs on this machine
	 * @return number of cpus
	 * @throws CommandExecutionException
	 */
	protected int getTotalCPUs() throws CommandExecutionException {
		// GET TOTAL CPUS
		CommandExecutorImpl comEx = new CommandExecutorImpl();
		try {
			String []command = getTotalCPUsCommand();
			System.out.println("Executing: " + command[2]);
			CommandExecutorOutput out = comEx.execute(command);
			String output = out.getOutput();
			System.out.println("got: " + output);
			String []outputLines = output.split("\n");
			if ( outputLines.length <= 1
					|| !outputLines[0].matches(expectedTotalCPUsHeader) ) {
				throw new CommandExecutionException("Could not retrieve the number of total cpus for this machine");
			}
			// Every line after the header counts as one CPU. split drops a trailing empty line, so
			// "CPU core socket\nCPU0 0 0\nCPU1 1 0\n" gives 2.
			return outputLines.length - 1;
		} catch (Exception e) {
			// Shallow catch and throw 
			e.printStackTrace();
			throw new CommandExecutionException(e.getMessage());
		}
	}

	/**
	 * Processes VM affinity given the total number of CPUs in the machine
	 * We accept affintities with indication such as:
	 * 1 and 1-4 
	 * @param domainBean
	 * @param totalCPUs
	 * @throws InvalidPinningExeception in case the affinity pins CPUs in the lower half of the machine  
	 */
	protected void processAffinity(DomainBean domainBean, int totalCPUs) throws InvalidPinningExeception {

		// CPUs below totalCPUs/2 form the lower half. With 8 CPUs: "4-7" is accepted unchanged.
		// "0-3" is rewritten to "^4,^5,^6,^7". "0-7" and "2,5" throw.
		String []affinityInfo = domainBean.getVCPUAffinity().split(",");
		ArrayList<Integer> pinnedCPUs = new ArrayList<Integer>();
		HashMap<Integer, String> topHalfUnpinnedCPUs = new HashMap<Integer, String>();
		HashMap<Integer, String> bottomHalfUnpinnedCPUs = new HashMap<Integer, String>();
		boolean isPinned[] = new boolean[totalCPUs];

		for (int i = 0; i < totalCPUs/2 ; i++)
		{
			bottomHalfUnpinnedCPUs.put( new Integer(i), "");
			isPinned[i] = false;
		}
		for (int i = totalCPUs/2; i < totalCPUs; i++)
		{
			topHalfUnpinnedCPUs.put( new Integer(i), "");
			isPinned[i] = false;
		}

		for (int i = 0; i < affinityInfo.length; i++)
		{
			String affinityItem = affinityInfo[i];
			// Ranges are inclusive. Their ends are not checked against totalCPUs, so an index past
			// the array throws, and retrieveAffinity wraps that.
			if ( affinityItem.contains("-"))
			{
				String min = affinityItem.substring(0, affinityItem.indexOf("-"));
				String max = affinityItem.substring(affinityItem.indexOf("-")+1);
				Integer minNum = new Integer(min);
				Integer maxNum = new Integer(max);

				for ( int j = minNum; j <= maxNum; j++)
				{
					if ( isPinned[j] == false )
					{
						pinnedCPUs.add(new Integer(j));
						isPinned[j] = true;
						if ( j < totalCPUs/2) {
							// The int is boxed, so this removes by key. Duplicates are ignored
							// through isPinned.
							bottomHalfUnpinnedCPUs.remove(j);
						}
						if ( j >= totalCPUs/2) {
							topHalfUnpinnedCPUs.remove(j);
						}
					}
				}
			}
			else
			{
				int affinity;
				try {
					affinity = new Integer(affinityInfo[i]).intValue();
				} catch (Exception e) {
					throw new RuntimeException("Found ilegal data in Affinity for: " +
							domainBean.getName() + " :" + affinityInfo[i] +
							". Could not convert to integer." );
				}
				if ( affinity >= totalCPUs )
				{
					throw new RuntimeException("Found ilegal data in Affinity for: " +
							domainBean.getName() + " :" + affinityInfo[i] +
							" is not a valid CPU number for this machine" );
				}
				if ( isPinned[affinity] == false )
				{
					isPinned[affinity] = true;
					pinnedCPUs.add( new Integer( affinity ));
					if ( affinity < totalCPUs/2) {
						bottomHalfUnpinnedCPUs.remove(affinity);
					}
					if ( affinity >= totalCPUs/2) {
						topHalfUnpinnedCPUs.remove(affinity);
					}
				}
			}
		}

		// The whole lower half is pinned. This is accepted only if at least one CPU stays free.
		if (bottomHalfUnpinnedCPUs.size() == 0)
		{
			if (pinnedCPUs.size() >= totalCPUs)
			{
				throw new InvalidPinningExeception("VM " + domainBean.getName() + 
						" explicitly pinned a CPU in the lower half: " + domainBean.getVCPUAffinity());
			}
			// Every CPU in the lower half is pinned; list the unpinned upper-half CPUs as exclusions
			domainBean.setVCPUAffinity("");
			// Only upper-half CPUs can be unpinned here, because the lower half is fully pinned.
			for (int j = totalCPUs/2; j < totalCPUs; j++)
			{
				if (isPinned[j] == false)
				{
					if (domainBean.getVCPUAffinity().length() == 0) {
						domainBean.setVCPUAffinity("^" + j);
					} else {
						domainBean.setVCPUAffinity(domainBean.getVCPUAffinity() + ",^" + j);
					}
				}
			}
		}
		else if (totalCPUs/2 > bottomHalfUnpinnedCPUs.size())
		{
			throw new InvalidPinningExeception("VM " + domainBean.getName() + 
					" explicitly pinned a CPU in the lower half: " + domainBean.getVCPUAffinity());
		}
	}

	protected String[] getWeightCapCommand(String name) {
		// The name is quoted because the command line goes through sh -c.
		String[] ret = {"/bin/sh", "-c", "xm sched-credit -d " + shellQuote(name)};
		return ret;
	}
	protected String[] getVCPUNumCommand(String name) {
		String[] ret = {"/bin/sh", "-c", "xm list " + shellQuote(name)};
		return ret;
	}
	protected String[] getAffinityCommand(String name) {
		String[] ret = {"/bin/sh", "-c", "xm vcpu-list " + shellQuote(name)};
		return ret;
	}
	protected String[] getTotalCPUsCommand() {
		// Reports host topology, so no domain argument is needed.
		String[] ret = {"/bin/sh", "-c", "xenpm get-cpu-topology"};
		return ret;
	}

	// Wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String value) {
		if (value == null) {
			return "''";
		}
		// Each quote ends the quoted run, adds an escaped quote, and reopens it. For example a'b
		// becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
