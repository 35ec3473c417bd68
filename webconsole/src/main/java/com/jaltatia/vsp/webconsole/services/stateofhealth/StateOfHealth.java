package com.jaltatia.vsp.webconsole.services.stateofhealth;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.sp.interfaces.stateOfHealth.StateOfHealthResponseDocument;
import com.jaltatia.sp.interfaces.stateOfHealth.StateOfHealthResponseType;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlOptions;

/**
 * Provides accessor functions to retrieve the State of Health summary.
 *
 */
public class StateOfHealth {

	/** The health cache. */
	private static ArrayList<StatusTuple> healthCache = new ArrayList<StatusTuple>();

	/** The relevant types. */
	private static ArrayList<MatchRuleTuple> relevantTypes = new ArrayList<MatchRuleTuple>();

	/** The reporting rules. */
	private static ArrayList<ReportingRuleTuple> reportingRules = new ArrayList<ReportingRuleTuple>();

	/** The cached summary. */
	private static StateOfHealthResponseType.EnvironmentalSummary.Enum cachedSummary = StateOfHealthResponseType.EnvironmentalSummary.NOT_AVAILABLE;

	/** The health cache time. */
	private static long healthCacheTime = 0;

	/** The default age after which a cache refresh will be attempted. */
	private static final long DEFAULT_CACHE_AGE = 180000; // defaults to 3
															// minutes.

	/** The maximum cache age. */
	private static long maxCacheAge = DEFAULT_CACHE_AGE;

	/** Default match rules file. */
	private static final String DEFAULT_MATCH_RULES_FILE = TemplateConfig.CONFIG_DIR
			+ "/SoHMatchRules.conf";

	/** The match rules file to use. */
	private static String matchRulesFile = DEFAULT_MATCH_RULES_FILE;

	/** Default reporting rules file. */
	private static final String DEFAULT_REPORTING_RULES_FILE = TemplateConfig.CONFIG_DIR
			+ "/SoHReportingRules.conf";

	/** The reporting rules file to use. */
	private static String reportingRulesFile = DEFAULT_REPORTING_RULES_FILE;

	/** The version (time/date) of the match rules file. */
	private static long matchRulesVersion = 0;

	/** The version (time/date) of the reporting rules file. */
	private static long reportingRulesVersion = 0;

	/** The logger. */
	private transient Logger logger = LoggerHelper
			.getLogger(StateOfHealth.class);

	/** The unique instance. */
	private static StateOfHealth uniqueInstance = new StateOfHealth();

	/**
	 * Instantiates a new state of health.
	 */
	private StateOfHealth() {
	}

	/**
	 * Retrieves a reference to the unique StateOfHealth instance.
	 *
	 * @return the sOH
	 */
	public static StateOfHealth getInstance() {
		return uniqueInstance;
	}

	/**
	 * Call from the web layer, this method will always return the cached health
	 * string if it is not too old.
	 *
	 * @return the string
	 */
	public synchronized String getSOHSummary() {
		long curTime = System.currentTimeMillis();

		// The comparison is strict, so a cache exactly maxCacheAge old is still served.
		// healthCacheTime starts at 0, so the first call always refreshes.
		if ((curTime - healthCacheTime) > maxCacheAge) {
			refreshCache();
		}

		return getSummaryAsXml();
	}

	/**
	 * Call to update the health cache.
	 */
	public void refreshCache() {

		// Rules are reloaded before parsing so that new rows are matched and counted against the
		// current files. refreshReportingRules also zeroes the per-group counts.
		refreshMatchRules();
		refreshReportingRules();

		if (logger.isFineEnabled()) {
			logger.fine("refreshing healthCache");
		}

		try {
			healthCache.clear();
			// Until parsing completes the summary reads NOT_AVAILABLE, and it stays that way if
			// PAL returns nothing or parsing fails.
			cachedSummary = StateOfHealthResponseType.EnvironmentalSummary.NOT_AVAILABLE;
		} catch (Exception e) {
			logger.error("caught exception trying to clear healthCache: ", e);
		}

		// Stamped before the command runs, so a failed call is not retried until the cache age has
		// passed again.
		healthCacheTime = System.currentTimeMillis();

		String healthData = askPAL();

		if (healthData == null) {
			if (logger.isInfoEnabled()) {
				logger.info("PAL returned null healthData");
			}
			return;
		}

		// attempt to parse the return value.
		// expected useful lines are formatted like this:
		// <type>|<value>|<OK/NC/CR/NR/NS>
		try {
			// The first '|' ends the type, the second ends the value, and the trimmed rest is the
			// status. "Fan 1 | 5400 | ok" gives type "Fan 1", value "5400" and status OK. Rows
			// with fewer than two '|' are skipped.
			String[] rows = healthData.split("\n");

			for (String row : rows) {
				int index = row.indexOf("|");

				if (index >= 0) {
					String type = row.substring(0, index).trim();
					String sub = row.substring(index + 1);

					index = sub.indexOf("|");

					if (index >= 0) {
						String value = sub.substring(0, index).trim();
						String status = sub.substring(index + 1).trim();

						// Rows whose type matches no rule are dropped from both the cache and the
						// counts.
						String group = checkIfRelevant(type);

						if (group != null) {
							StatusTuple tuple = new StatusTuple(type, value,
									status);
							healthCache.add(tuple);
							updateReportData(tuple, group);
						}

					}
				}
			}

			cachedSummary = getSummary();
		} catch (Exception e) {
			logger.error("error parsing healthData: ", e);

			try {
				// After a parse failure the cache is empty and the summary remains NOT_AVAILABLE.
				healthCache.clear();
			} catch (Exception f) {
				logger.error("caught exception trying to clear healthCache: ",
						f);
			}

		}

	}

	/**
	 * Update report data.
	 *
	 * @param tuple
	 *            the tuple
	 * @param group
	 *            the group
	 */
	public void updateReportData(StatusTuple tuple, String group) {
		// Every reporting rule naming this group is counted, not only the first. CR and NR count
		// as critical, while OK and NS only add to the group size.
		for (ReportingRuleTuple reprule : reportingRules) {
			if (group.equals(reprule.getGroup())) {
				reprule.addToGroupSize(1);

				if ((tuple.getStatus() == StatusTuple.Status.CR)
						|| (tuple.getStatus() == StatusTuple.Status.NR)) {
					reprule.addToCriticalCount(1);
				} else if (tuple.getStatus() == StatusTuple.Status.NC) {
					reprule.addToNonCriticalCount(1);
				}
			}
		}

	}

	/**
	 * Ask pal.
	 *
	 * @return the string
	 */
	public String askPAL() {

		String response = null;

		Dom0CommandExecutor executor = Dom0CommandExecutorFactory
				.createDom0CommandExecutor();

		// Run the command
		String cmd = "/opt/jaltatia/bin/getFilteredSdr";
		if (logger.isInfoEnabled()) {
			logger.info("running command " + cmd + " in dom0");
		}
		CommandExecutorOutput output = executor.runSshCommand(cmd);

		// A non-zero exit yields null. The error text, when present, is logged in place of the
		// exit code.
		if (output.getExitValue() == 0) {
			response = output.getOutput();
		} else {
			String errstr = output.getError();

			String logstr = null;

			if (errstr != null) {
				logstr = cmd + " returned " + errstr;
			} else {
				logstr = cmd + " failed with exit code "
						+ output.getExitValue();
			}

			logger.error(logstr);
		}

		return response;
	}

	/**
	 * Retrieves the XML representation of the SoH summary.
	 *
	 * @return state of health
	 */
	public String getSummaryAsXml() {

		StateOfHealthResponseDocument soh = StateOfHealthResponseDocument.Factory
				.newInstance();

		StateOfHealthResponseType resp = StateOfHealthResponseType.Factory
				.newInstance();

		// Built only from the cached summary; this never triggers a refresh.
		resp.setEnvironmentalSummary(cachedSummary);

		soh.setStateOfHealthResponse(resp);

		XmlOptions options = new XmlOptions();
		options.setSavePrettyPrint();
		options.setSavePrettyPrintIndent(4);

		return soh.xmlText(options);
	}

	/**
	 * Gets the summary.
	 *
	 * @return the summary
	 */
	public StateOfHealthResponseType.EnvironmentalSummary.Enum getSummary() {

		// This is also reached when no row matched any rule, so an empty or mismatched match rules
		// file shows as NOT_AVAILABLE.
		if (healthCache.size() == 0) {
			// Too little information to tell if the system is OK.
			if (logger.isInfoEnabled()) {
				logger.info("The health cache is empty, reporting not-available. Check the match rules file.");
			}
			return StateOfHealthResponseType.EnvironmentalSummary.NOT_AVAILABLE;
		}

		// Default summary, if no reporting rule signals a problem.
		StateOfHealthResponseType.EnvironmentalSummary.Enum summary = StateOfHealthResponseType.EnvironmentalSummary.NORMAL;

		// GRAVE on any rule ends the scan at once. DEGRADED is kept, but scanning continues in
		// case a later rule is grave.
		for (ReportingRuleTuple rrule : reportingRules) {

			if (rrule.isGrave()) {
				summary = StateOfHealthResponseType.EnvironmentalSummary.GRAVE;
				break;
			} else if (rrule.isDegraded()) {
				summary = StateOfHealthResponseType.EnvironmentalSummary.DEGRADED;
			}
		}

		if (logger.isInfoEnabled()) {
			logger.info("health summary is " + summary);
		}

		return summary;
	}

	/**
	 * Refresh match rules.
	 */
	public void refreshMatchRules() {

		if (logger.isFineEnabled()) {
			logger.fine("refreshing health item match rules");
		}

		FileReader fr = null;
		BufferedReader br = null;

		try {
			// check to see if there is a match rules file
			File rfile = new File(matchRulesFile);

			// A missing file keeps the rules loaded earlier and their version stamp. The reporting
			// rules instead reset their version.
			if (!rfile.exists()) {
				logger.error("The health match rules file does not exist: "
						+ matchRulesFile);
				return;
			}

			long modified = rfile.lastModified();
			long current = System.currentTimeMillis();

			// check if the rules file has been modified since we last read it.
			if (modified <= matchRulesVersion) {

				if (logger.isFineEnabled()) {
					logger.fine("match rules file has not changed since last check");
				}

				return;
			} else {
				matchRulesVersion = current;
			}

			fr = new FileReader(matchRulesFile);
			br = new BufferedReader(fr);

			// Old rules are discarded before reading. If a line throws, the rules read before that
			// line remain.
			relevantTypes.clear();

			String line = null;

			while ((line = br.readLine()) != null) {
				// Each line needs at least three ':'-separated fields. A shorter line throws,
				// which ends the read at that line, and the catch below logs it.
				String tokens[] = line.split(":");

				if (tokens[0] != null) {
					MatchRuleTuple rule = new MatchRuleTuple(tokens[0],
							tokens[1], tokens[2]);

					relevantTypes.add(rule);
				}
			}

		} catch (Exception e) {

			logger.error("problem refreshing match rules from "
					+ matchRulesFile + ": ", e);

		} finally {

			if (br != null) {
				try {
					br.close();
				} catch (Exception f) {
					logger.error("closing BufferedReader: ", f);
				}
			}

			if (fr != null) {
				try {
					fr.close();
				} catch (Exception f) {
					logger.error("closing FileReader: ", f);
				}
			}
		}

		if (logger.isFineEnabled()) {
			logger.fine("done refreshing health item match rules");
		}

	}

	/**
	 * Refresh reporting rules.
	 */
	public void refreshReportingRules() {

		if (logger.isFineEnabled()) {
			logger.fine("refreshing health reporting rules");
		}

		// clear all the statistics data, in preparation for refresh.
		for (ReportingRuleTuple rr : reportingRules) {
			rr.clearValues();
		}

		FileReader fr = null;
		BufferedReader br = null;

		try {
			// check to see if there is a reporting rules file
			File rfile = new File(reportingRulesFile);

			if (!rfile.exists()) {
				logger.error("The health reporting rules file does not exist: "
						+ reportingRulesFile);
				// Resetting the version makes the file be read again as soon as it reappears.
				reportingRulesVersion = 0;
				return;
			}

			long modified = rfile.lastModified();
			long current = System.currentTimeMillis();

			// check if the rules file has been modified since we last read it.
			if (modified <= reportingRulesVersion) {

				if (logger.isFineEnabled()) {
					logger.fine("reporting rules file has not changed since last check");
				}

				return;
			} else {
				reportingRulesVersion = current;
			}

			fr = new FileReader(reportingRulesFile);
			br = new BufferedReader(fr);

			reportingRules.clear();

			String line = null;

			while ((line = br.readLine()) != null) {
				String tokens[] = line.split(":");

				if (tokens[0] != null) {
					// A non-numeric threshold throws NumberFormatException, which stops the read
					// at that line.
					int dthresh = Integer.valueOf(tokens[1]);
					int gthresh = Integer.valueOf(tokens[2]);

					ReportingRuleTuple rule = new ReportingRuleTuple(
							tokens[0], dthresh, gthresh);

					reportingRules.add(rule);
				}
			}

		} catch (Exception e) {

			logger.error("problem refreshing match rules from "
					+ reportingRulesFile + ": ", e);

		} finally {

			if (br != null) {
				try {
					br.close();
				} catch (Exception f) {
					logger.error("closing BufferedReader: ", f);
				}
			}

			if (fr != null) {
				try {
					fr.close();
				} catch (Exception f) {
					logger.error("closing FileReader: ", f);
				}
			}
		}

		if (logger.isFineEnabled()) {
			logger.fine("done refreshing health reporting rules");
		}

	}

	/**
	 * Check if relevant.
	 *
	 * @param type
	 *            the type
	 * @return the group of the first matching rule, or null if none matches
	 */
	public String checkIfRelevant(String type) {

		boolean result = false;
		String response = null;

		if (type != null) {

			// Rules are tried in file order and the first match wins. Matching is case-sensitive.
			for (MatchRuleTuple rule : relevantTypes) {

				if (rule.getMatchRule() == MatchRuleTuple.MatchRule.CONTAINS) {
					result = type.indexOf(rule.getEnvType()) >= 0;
				} else if (rule.getMatchRule() == MatchRuleTuple.MatchRule.STARTSWITH) {
					result = type.startsWith(rule.getEnvType());
				} else {
					result = type.equals(rule.getEnvType());
				}

				if (result) {
					response = rule.getGroup();
					break;
				}
			}
		}

		return response;
	}

	/**
	 * Sets the max cache age.
	 *
	 * @param age
	 *            the new max cache age
	 */
	public void setMaxCacheAge(long age) {

		// Zero or a negative value restores the default of 180000 ms, which is 3 minutes.
		if (age <= 0) {
			maxCacheAge = DEFAULT_CACHE_AGE;
		} else {
			maxCacheAge = age;
		}
	}

	/**
	 * Gets the max cache age.
	 *
	 * @return the max cache age
	 */
	public long getMaxCacheAge() {
		return maxCacheAge;
	}

	/**
	 * Sets the match rules file.
	 *
	 * @param filename
	 *            the new match rules file
	 */
	public void setMatchRulesFile(String filename) {

		if (filename == null) {
			matchRulesFile = DEFAULT_MATCH_RULES_FILE;
		} else {
			matchRulesFile = filename;
		}
	}

	/**
	 * Sets the reporting rules file.
	 *
	 * @param filename
	 *            the new reporting rules file
	 */
	public void setReportingRulesFile(String filename) {
		if (filename == null) {
			reportingRulesFile = DEFAULT_REPORTING_RULES_FILE;
		} else {
			reportingRulesFile = filename;
		}
	}

	/**
	 * Gets the health cache.
	 *
	 * @return the health cache
	 */
	public List<StatusTuple> getHealthCache() {
		// Returns the internal list itself, not a copy, so changes made by a caller change the
		// cache.
		return healthCache;
	}

	/**
	 * Gets the match rules list.
	 *
	 * @return the match rules list
	 */
	public List<MatchRuleTuple> getMatchRulesList() {
		// Returns the live rules list; it is cleared and refilled whenever the file changes.
		return relevantTypes;
	}

	/**
	 * Gets the reporting rules list.
	 *
	 * @return the reporting rules list
	 */
	public List<ReportingRuleTuple> getReportingRulesList() {
		// Returns the live rules list, whose counts are zeroed and rebuilt on each refresh.
		return reportingRules;
	}

	/**
	 * Gets the cached summary.
	 *
	 * @return the cached summary
	 */
	public StateOfHealthResponseType.EnvironmentalSummary.Enum getCachedSummary() {
		return cachedSummary;
	}

	/**
	 * Sets the cached summary.
	 *
	 * @param newSummary
	 *            the new cached summary
	 */
	protected void setCachedSummary(
			StateOfHealthResponseType.EnvironmentalSummary.Enum newSummary) {
		cachedSummary = newSummary;
	}

	/**
	 * Resets the file version stamps. Will cause a subsequent call to
	 * refreshCache to re-read the rules files.
	 */
	protected void resetCacheAges() {
		matchRulesVersion = 0;
		reportingRulesVersion = 0;
	}

}
