package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.libvirt.NodeInfo;

public class CpuPinningUtil {

	private static Logger logger = LoggerHelper.getLogger(CpuPinningUtil.class);

	public static String CPU_RESOURCE_TYPE = "3";
	
	public static final int PINNING_OK = 0;
	
	public static final int NO_CORES_AVAILABLE_FOR_PINNING = 1;
	
	public static final int INVALID_CORE_NUMBER_SPECIFIED = 2;
	
	public static final int INVALID_PINNING_SYNTAX = 3;
	
	public static final String COMMA_SEPARATOR = ",";
	
	public static final String HYPHEN_SEPARATOR = "-";

	public CpuPinningUtil() {

	}

	/**
	 * Changes each VM's CPU address in place and returns the same bean.
	 */
	public TemplateBean setCpuPinningOnTemplateVms(TemplateBean t) {

		String vmCpus = null;

		SortedSet<Integer> templateCpuPins = new TreeSet<Integer>();

		int coreSize = CpuPinningUtil.getNumberOfCpuCores();

		// The first pass builds one set across all VMs, so every VM is remapped through the same
		// shared core map.
		for (VMBean vm : t.getVmBeans()) {
			if (vm.getHardwareItemBean(CPU_RESOURCE_TYPE) != null) {
				vmCpus = vm.getHardwareItemBean(CPU_RESOURCE_TYPE).getAddressOnParent();
				if (vmCpus == null || "".equals(vmCpus.trim())) {
					continue;
				} else
					createTemplateCpuPinList(templateCpuPins, vmCpus);
			}
		}

		logger.info("templateCpuPins=" + templateCpuPins);

		// No VM pins any core, so the template is returned unchanged.
		if (templateCpuPins == null || templateCpuPins.size() == 0) {
			logger.info("No CPU Pinning specified in Tempate returning back");
			return t;
		}

		SortedMap<Integer, Integer> templateCpuPinsToSysCoreMap = mapTemplateCpuCoresToSystemCpuCores(coreSize,
				templateCpuPins);

		logger.info("templateCpuPinsToSysCoreMap=" + templateCpuPinsToSysCoreMap);

		String modifiedVmCpus = "";

		for (VMBean vm : t.getVmBeans()) {
			if (vm.getHardwareItemBean(CPU_RESOURCE_TYPE) != null) {
				vmCpus = vm.getHardwareItemBean(CPU_RESOURCE_TYPE).getAddressOnParent();
				modifiedVmCpus = "";
				if ((vmCpus == null) || ("".equals(vmCpus.trim()))) {
					continue;
				}
				// Each number is rewritten as a whole: a number found in the map is replaced by
				// its system core, and separators such as ',', '-' and '^' fall to the catch or
				// else-branch and are copied unchanged.
				for (int i = 0; i < vmCpus.length(); i++) {
					try {
						Integer.parseInt(String.valueOf(vmCpus.charAt(i)));
						int end = i;
						while (end < vmCpus.length() && Character.isDigit(vmCpus.charAt(end)))
							end++;
						Integer core = Integer.valueOf(vmCpus.substring(i, end));
						// If the Cpu core number 1, is specified vm config as 1 and the pinning has core 1specified 
						// in the template as 15 then change the Cpu Pinning on VM as 15.
						if (templateCpuPinsToSysCoreMap.containsKey(core)) {
							modifiedVmCpus += templateCpuPinsToSysCoreMap.get(core);
						} else
							modifiedVmCpus += vmCpus.substring(i, end);
						i = end - 1;
					} catch (Exception e) {
						modifiedVmCpus += String.valueOf(vmCpus.charAt(i));
					}
				}

				// This is stored before the negation check because setPinningForNegationOnlyVm may
				// overwrite it with the widened expression.
				vm.getHardwareItemBean(CPU_RESOURCE_TYPE).setAddressOnParent(modifiedVmCpus);
				
				setPinningForNegationOnlyVm(coreSize, modifiedVmCpus, vm, templateCpuPinsToSysCoreMap);

				logger.info("VM=" + vm.getName() + ", ModifiedCores="
						+ vm.getHardwareItemBean(CPU_RESOURCE_TYPE).getAddressOnParent());
			}
		}

		return t;
	}

	/**
	 * Falls back to 4 when libvirt reports a non-positive count or throws.
	 */
	public static int getNumberOfCpuCores() {
		try {
			NodeInfo nodeInfo = DataManager.getInstance().getDomainDataset().getNodeInfo();
			int cpus = nodeInfo.cpus;
			if (cpus <= 0)
				cpus = 4;
			return cpus;
		} catch (Exception e) {
			logger.warn("Returning Default CPU CoreSize ->4", e);
		}

		return 4;
	}

	public int isCPUCoreNumberValid(String vmCpus) {
		logger.info("NumberOfCpuCores=" + getNumberOfCpuCores());
		// A blank expression means no pinning, so it passes without looking at the core count.
		if (vmCpus == null || "".equals(vmCpus.trim())) {
			return PINNING_OK;
		}

		return isCPUCoreNumberValid(getNumberOfCpuCores(), vmCpus);
	}

	public int isCPUCoreNumberValid(int coreSize, String vmCpus) {
		// A single-core host rejects any expression here, even an empty one. Only the one-argument
		// overload lets blank input through first.
		if (coreSize == 1) {
			logger.error("Cannot pin the Cpu to the VM as the system has only one CPU core");
			return NO_CORES_AVAILABLE_FOR_PINNING;
		}

		Matcher myMatcher = CpuPinningUtil.getDigitMatcher(vmCpus);
		while (myMatcher.find()) {
			String num_str = myMatcher.group();
			int num = Integer.parseInt(num_str);
			// Valid cores run from 0 to coreSize - 1. Every number is checked, including range
			// ends and excluded cores, so on 4 cores "0-4" fails on 4.
			if (num > coreSize - 1) {
				System.err.println("Cannot specify CPU core " + num + " as it is greater than the "
						+ "available System Core Size");
				logger.error("Cannot specify CPU core " + num + " as it is greater than the "
						+ "available System Core Size");
				return INVALID_CORE_NUMBER_SPECIFIED;
			}
		}

		return PINNING_OK;
	}

	/**
	 * Gets the matcher for all the digits present in a particular regular
	 * expression string which in this case is cpupinning specified for each vm.
	 * 
	 * @param cpusExp,
	 *            cpu pinning regular expression.
	 * @return matcher for all the digits.
	 */
	public static Matcher getDigitMatcher(String cpusExp) {
		String regex = "\\d+";
		Pattern myPattern = Pattern.compile(regex);
		return myPattern.matcher(cpusExp);
	}

	/**
	 * Null or blank input gives false. Otherwise every comma-separated term must contain '^'.
	 */
	public static boolean checkStringHasNegationTermsOnly(String str) {
		if(str==null || "".equals(str.trim()))
			return false;
		
		StringTokenizer st = new StringTokenizer(str, COMMA_SEPARATOR);
		int j = st.countTokens();
		for (int i = 0; i < j; i++) {
			String term = st.nextToken();
			if (term.contains("^")==false)
				return false;
		}
		return true;
	}

	public void setPinningForNegationOnlyVm(int noOfCores, String modifiedVmCpus, VMBean vm,
			SortedMap<Integer, Integer> templateCpuPinsToSysCoreMap) {
		
		if(checkStringHasNegationTermsOnly(modifiedVmCpus)==false)
			return;
		
		// A list made only of exclusions has nothing to exclude from, so the full host range goes
		// in front. With 4 cores, "^3" becomes "0-3,^3".
		modifiedVmCpus = "0-"+(noOfCores - 1)+","+modifiedVmCpus;
		vm.getHardwareItemBean(CPU_RESOURCE_TYPE).setAddressOnParent(modifiedVmCpus);
	}

	public SortedSet<Integer> createTemplateCpuPinList(SortedSet<Integer> cpuPinsSpecifiedInOvf, String vmPinningExp) {
		StringTokenizer st = new StringTokenizer(vmPinningExp, COMMA_SEPARATOR);
		int j = st.countTokens();

		String term = null;

		for (int i = 0; i < j; i++) {
			term = st.nextToken();
			if (term.contains(HYPHEN_SEPARATOR)) {
				handleRangeSets(cpuPinsSpecifiedInOvf, term);
			}
		}

		// Every number in the expression is added, including range ends and excluded cores, so
		// "0-2,^5" adds 0, 1, 2 and 5.
		Matcher myMatcher = CpuPinningUtil.getDigitMatcher(vmPinningExp);
		while (myMatcher.find()) {
			cpuPinsSpecifiedInOvf.add(new Integer(myMatcher.group(0)));
		}

		return cpuPinsSpecifiedInOvf;
	}

	private void handleRangeSets(SortedSet<Integer> cpuPinsSpecifiedInOvf, String term) {
		StringTokenizer st;// splits a range term into its bounds, e.g. 0-8 into 0 and 8
		st = new StringTokenizer(term, HYPHEN_SEPARATOR);
		int k = st.countTokens();

		// Only a term with exactly two bounds is expanded. Terms like "1-2-3" give no range,
		// though their numbers are still collected from the whole expression.
		if (k == 2) {
			int rangeStart = Integer.parseInt(st.nextToken().trim());
			int rangeEnd = Integer.parseInt(st.nextToken().trim());
			// core numbers above the last system core cannot be pinned; the
			// bounds themselves are still collected from the expression
			int lastCore = getNumberOfCpuCores() - 1;
			if (rangeEnd > lastCore)
				rangeEnd = lastCore;
			for (int l = rangeStart; l <= rangeEnd; l++) {
				cpuPinsSpecifiedInOvf.add(l);
			}
		} else
			System.err.println("Invalid Syntax " + k);
	}

	private static SortedMap<Integer, Integer> mapTemplateCpuCoresToSystemCpuCores(int noOfCores,
			SortedSet<Integer> templateCpuPins) {
		SortedMap<Integer, Integer> templateCpuPinsToSysCoreMap = new TreeMap<Integer, Integer>();
		// Template cores are taken in ascending order and given consecutive system cores from the
		// middle of the host upward, the ones past the last core getting the last core. With 6 cores
		// and template pins {0,1,2}, the map is 0->3, 1->4, 2->5; with 4 cores, 0->2, 1->3, 2->3.
		int exclusiveVmCoresStartFrom = noOfCores / 2; // Eg.
														// if 6
														// cpus
														// then
														// 3-5
														// are
														// exclusive
		for (Iterator<Integer> iterator = templateCpuPins.iterator(); iterator.hasNext();) {
			templateCpuPinsToSysCoreMap.put(iterator.next(), Math.min(exclusiveVmCoresStartFrom++, noOfCores - 1));
		}
		return templateCpuPinsToSysCoreMap;
	}

	public static void main(String args[]) throws Exception {
		CpuPinningUtil cpu = new CpuPinningUtil();
		TemplateParser app = new TemplateParser();
		TemplateBean t = app.process("c:/tmp/MBT.ovf");
		t = cpu.setCpuPinningOnTemplateVms(t);

		for (VMBean vm : t.getVmBeans()) {
			if (vm.getHardwareItemBean(CPU_RESOURCE_TYPE) != null) {
				System.out.println(vm.getName() + " CpuPinning="
						+ vm.getHardwareItemBean(CPU_RESOURCE_TYPE).getAddressOnParent());
				System.out.println("CoreNumber valid-" + cpu.isCPUCoreNumberValid(CpuPinningUtil.getNumberOfCpuCores(),
						vm.getHardwareItemBean(CPU_RESOURCE_TYPE).getAddressOnParent()));
			}
		}
	}

}
