package com.jaltatia.vsp.webconsole.action.logviewer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.ServerConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 * This is a helper class for searching log files. Based on user's search
 * criteria, the log messages are searched linearly, and matched messages are
 * recorded into a temporary search result file, from which parsed search
 * results can be read back.
 *******************************************************************************/
public class LogSearchEngine {
	private BufferedReader reader;
	private BufferedWriter writer;
	private Pattern pattern;
	private Matcher matcher;
	private SearchCriteria searchCriteria;
	private String messageFormat = "[<>\\|]{1}";
	private String timestampFormat = "\\w{3}\\s+[\\d\\s]{1}\\d{1}\\s+\\d{2}:\\d{2}:\\d{2}";
	public static int MAX_MESSAGES = 10000;
	public static int MAX_SIZE = 50000000;
	private List<File> logFiles;
	private File searchResultsFile;
	private int numberOfMatchedMessages = 0;
	private boolean tooManyMatches = false;
	private static Logger logger = LoggerHelper.getLogger(LogSearchAction.class);

	public LogSearchEngine() {
		searchCriteria = new SearchCriteria();
		readProperties();
	}

	/**
	 * This constructor skips the server configuration and keeps whatever static limits are
	 * currently set.
	 */
	public LogSearchEngine(boolean testing) {
		searchCriteria = new SearchCriteria();
	}

	private void readProperties() {
		ServerConfig serverConfig = AppRuntime.getInstance().getServerConfig();
		// The limits are static, so reading them here changes them for every instance.
		MAX_MESSAGES = new Integer(serverConfig.getMaxNumberOfLogsDisplayedPerSearch());
		MAX_SIZE = new Integer(serverConfig.getMaxSizeOfLogsDisplayedPerSearch());
		if (logger.isFineEnabled()) {
			logger.fine("Up to " + MAX_MESSAGES + " log messages are displayed per search.");
			logger.fine("Up to " + MAX_SIZE + " bytes of" + " log messages are displayed per search.");
		}
	}

	/*******************************************************************
	 * Creates a temporary file to store matched search results.
	 *******************************************************************/
	public void createSearchResultsFile() throws IOException {
		// The file is removed at JVM exit if clear() has not already deleted it.
		setSearchResultsFile(File.createTempFile("search", "log"));
		getSearchResultsFile().deleteOnExit();
	}

	/*************************************************************************
	 * Searches a single log file for messages with the search criteria.
	 *************************************************************************/
	public void searchLogFile(String filename, boolean reverse) {
		String logMessage;
		String line;
		int sizeOfMatches = 0;
		List<String> matchedMessages = new ArrayList<String>();

		if (logger.isFineEnabled()) {
			logger.fine("Searching file " + filename + "...");
		}

		try {
			if (this.getSearchResultsFile() == null) {
				this.createSearchResultsFile();
			}

			reader = new BufferedReader(new FileReader(filename));

			// The first message is gathered before the loop, and its first line is taken as a
			// message start without being checked. Each message is its start line plus all
			// following continuation lines. Afterwards line holds the start of the next message,
			// or null.
			if ((logMessage = reader.readLine()) != null) {
				while (((line = reader.readLine()) != null) && !isNewLogMessage(line)) {
					logMessage = logMessage + "\n" + line;
				}

				if (searchMessage(logMessage)) {
					matchedMessages.add(logMessage);
					// The size is counted in bytes of the platform default encoding, not in
					// characters.
					sizeOfMatches += logMessage.getBytes().length;

					// If the number of matched messages reaches set limit or the
					// size of matched messages is too large,
					// quicken the search by recording matched messages and
					// clearing the List.
					if (matchedMessages.size() == MAX_MESSAGES || sizeOfMatches >= MAX_SIZE) {
						// Flushing a full batch bounds memory. In reverse mode each batch is
						// placed ahead of everything already recorded, so later batches are read
						// first.
						recordMatchedMessages(matchedMessages, reverse);
						matchedMessages.clear();
						sizeOfMatches = 0;
					}
				}

				logMessage = line;

				while (logMessage != null) {
					while (((line = reader.readLine()) != null) && !isNewLogMessage(line)) {
						logMessage = logMessage + "\n" + line;
					}

					if (searchMessage(logMessage)) {
						matchedMessages.add(logMessage);
						sizeOfMatches += logMessage.getBytes().length;
						if (matchedMessages.size() == MAX_MESSAGES || sizeOfMatches >= MAX_SIZE) {
							recordMatchedMessages(matchedMessages, reverse);
							matchedMessages.clear();
							sizeOfMatches = 0;
						}
					}

					// The loop ends only after the last message has been gathered and tested.
					if (line == null) {
						break;
					}

					logMessage = line;
				}

				// Matches still below the limits are written here once the file is exhausted.
				if (matchedMessages.size() > 0) {
					recordMatchedMessages(matchedMessages, reverse);
					matchedMessages.clear();
					sizeOfMatches = 0;
				}

				reader.close();
			}
		}
		catch (FileNotFoundException fnfe) {
			logger.error("Cannot locate file, " + fnfe);
		}
		catch (Exception e) {
			// Any error ends this file's search, and matches not yet flushed are dropped. The
			// caller still goes on to the next file.
			logger.error("Error searching log file, " + e);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ioe) {
					logger.error("Error closing log file, " + ioe);
				}
			}
		}
	}

	public void searchLogFile(String filename) {
		// Single-file searches default to reverse order.
		this.searchLogFile(filename, true);
	}

	/*********************************************************************
	 * Given a list of filenames, searches all the files for messages
	 * matching the search criteria.<br>
	 * Messages that matched the search criteria are recorded in the
	 * searchResultsFile.<br>
	 * If reverse flag is specified to be true, the messages will printed in the
	 * searchResultsFile with the newest messages (last matched) printed first.
	 *********************************************************************/
	public void searchLogFiles(List<String> files, boolean reverse) {
		if (files != null) {
			// Files are taken from the end of the list, so with reverse set, matches from earlier
			// list entries end up first in the results.
			for (int i = files.size() - 1; i >= 0; i--) {
				searchLogFile(files.get(i), reverse);
			}
		}
	}

	/*************************************************************************
	 * Finds the file baseFilename and its rotated files baseFilename.1,
	 * baseFilename.2, ...<br>
	 * Then searches all the these files for messages matching the search
	 * criteria.<br>
	 * The files are searched in the order such that if reverse flag is
	 * specified to be true, the messages will printed in the searchResultsFile
	 * with the newest messages (last matched) printed first.
	 *************************************************************************/
	public void searchLogFiles(String baseFilename, boolean reverse) {
		List<File> files = this.getLogFiles(baseFilename);

		if (files != null && files.size() > 0) {
			this.setLogFiles(files);

			// The search starts with the highest-numbered rotated file and ends with baseFilename
			// itself, so in reverse mode the base file's newest matches end up at the top.
			int i = this.getLogFiles().size() - 1;

			do {
				searchLogFile(this.getLogFiles().get(i).getAbsolutePath(), reverse);

				// Verifies that no log file rotation happened to obsolete the
				// current files.
				files = this.getLogFiles(baseFilename);
				// If the number of files changed, i is left as is, and the same index is searched
				// again in the refreshed list. Only an unchanged count moves on to the next newer
				// file.
				if (this.getLogFiles().size() != files.size()) {
					// Next searches for a new set of log files which includes
					// the recently rotated log files.
					this.setLogFiles(files);

					if (logger.isInfoEnabled()) {
						logger.warn("Log file rotation happened during log file search.");
					}
				}
				else {
					i--;
				}
			}
			while (i >= 0);
		}
	}

	/*************************************************************************************
	 * Writes matched log messages to the search results file, either in
	 * the order found or in reverse order.
	 *************************************************************************************/
	public void recordMatchedMessages(List<String> matchedMessages, boolean reverse) throws IOException {
		if (!reverse) {
			this.recordMatchedMessages(matchedMessages);
		}
		else {
			this.recordMatchedMessagesInReverseOrder(matchedMessages);
		}
	}

	/*******************************************************************
	 * Writes matched log messages to the search results file in an
	 * appending fashion.<br>
	 * Useful when dealing with a list of log files to ensure proper
	 * order of log messages in search results.
	 *******************************************************************/
	private void recordMatchedMessages(List<String> matchedMessages) throws IOException {
		// Append mode keeps earlier batches and earlier files. The file is recreated at the same
		// path if clear() deleted it.
		writer = new BufferedWriter(new FileWriter(this.getSearchResultsFile(), true));

		for (int i = 0; i < matchedMessages.size(); i++) {
			// The counter counts written messages across all batches and files until clear().
			this.setNumberOfMatchedMessages(this.getNumberOfMatchedMessages() + 1);
			writer.write(matchedMessages.get(i) + "\n");
		}

		writer.close();
	}

	/*******************************************************************************
	 * Records the matched log messages newest first: previously recorded
	 * search results (if any) are copied into a temporary file, the new
	 * matches are written to the search results file in reverse order, and
	 * the temporary file is then appended after them.
	 *******************************************************************************/
	private void recordMatchedMessagesInReverseOrder(List<String> matchedMessages) throws IOException {
		File helpInReversing = File.createTempFile("reverse", "log");
		helpInReversing.deleteOnExit();

		// Everything recorded so far is copied aside. The file is then rewritten with the new
		// batch newest first, and the copy is appended, so the results stay newest first across
		// batches and files.
		if (getSearchResultsFile().length() > 0) {
			if (logger.isFineEnabled()) {
				logger.fine("Copying previously recorded matched log messages into a temporary file...");
			}

			BufferedReader helpReader = new BufferedReader(new FileReader(this.getSearchResultsFile()));
			BufferedWriter helpWriter = new BufferedWriter(new FileWriter(helpInReversing));

			String copyLine;

			while ((copyLine = helpReader.readLine()) != null) {
				helpWriter.write(copyLine + "\n");
			}

			helpReader.close();
			helpWriter.close();
		}

		if (logger.isFineEnabled()) {
			logger.fine("Recording newly found matched log messages...");
		}

		// This opens without append, which truncates the file. The earlier content survives only
		// in helpInReversing.
		writer = new BufferedWriter(new FileWriter(this.getSearchResultsFile()));

		for (int i = matchedMessages.size() - 1; i >= 0; i--) {
			this.setNumberOfMatchedMessages(this.getNumberOfMatchedMessages() + 1);
			writer.write(matchedMessages.get(i) + "\n");
		}

		if (helpInReversing.length() > 0) {
			if (logger.isFineEnabled()) {
				logger.fine("Appending the temporary file to the log file search results...");
			}

			BufferedReader helpReader = new BufferedReader(new FileReader(helpInReversing));

			String copyLine;

			while ((copyLine = helpReader.readLine()) != null) {
				writer.write(copyLine + "\n");
			}

			helpReader.close();
		}

		helpInReversing.delete();
		writer.close();
	}

	/*************************************************************************************
	 * Checks to see if the starting of a line has a new log'ed message.
	 *************************************************************************************/
	public boolean isNewLogMessage(String line) {
		try {
			pattern = Pattern.compile(messageFormat);
			matcher = pattern.matcher(line);

			// Loop to count the matches without doing anything with it.
			int numberOfMatches = 0;
			while (matcher.find())
				numberOfMatches++;

			// A line starts a new message only if it begins with "<" and holds at least three of
			// the characters <, > and |, as in "<13>header|text". Any other line is joined to the
			// previous message as a continuation line.
			if (numberOfMatches >= 3 && line.startsWith("<"))
				return true;
			else
				return false;
		}
		catch (Exception e) {
			logger.error("Error searching log file, " + e);
		}

		return false;
	}

	/*************************************************************************************
	 * Determines if a log message matches the search criteria.
	 *************************************************************************************/
	public boolean searchMessage(String logMessage) {
		// Parsing runs before any criterion is checked, even when isEverything is true.
		JaltatiaLogMessage parsedMessage = this.parseLogMessage(logMessage);

		if (getSearchCriteria().isEverything()) {
			return true;
		}
		else if (getSearchCriteria().getSeverity() < parsedMessage.getSeverity()) {
			return false;
		}
		else if (!this.isMessageInSpecifiedTimestampRange(parsedMessage, getSearchCriteria())) {
			return false;
		}
		else if (getSearchCriteria().isPerFieldSearch()) {
			return searchMessagePerField(parsedMessage);
		}
		else if (getSearchCriteria().isCaseSensitive()) {
			return searchMessageCaseSensitive(logMessage);
		}
		else {
			return searchMessageIgnoreCase(logMessage);
		}
	}

	/*************************************************************************************
	 * Helper method to searchMessage. This performs a search per fields.
	 *************************************************************************************/
	private boolean searchMessagePerField(JaltatiaLogMessage parsedMessage) {
		boolean match = false;

		// A null or empty event ID criterion is skipped. Otherwise the parsed event ID must
		// contain it.
		if (!(getSearchCriteria().getEventID() == null) && !"".equals(getSearchCriteria().getEventID())) {
			if (parsedMessage.getEventID() == null) {
				return false;
			}
			else if (parsedMessage.getEventID().contains(getSearchCriteria().getEventID())) {
				match = true;
			}
			else {
				return false;
			}
		}

		// The keyword check is skipped when the parsed text is null, and an empty keyword matches
		// any text. The method returns true only if at least one check ran and none failed.
		if (parsedMessage.getMessage() != null && getSearchCriteria().getKeyword() != null) {
			if (getSearchCriteria().isCaseSensitive()) {
				if (parsedMessage.getMessage().contains(getSearchCriteria().getKeyword())) {
					match = true;
				}
				else {
					return false;
				}
			}
			else {
				if (parsedMessage.getMessage().toLowerCase().contains(getSearchCriteria().getKeyword().toLowerCase())) {
					match = true;
				}
				else {
					return false;
				}
			}
		}

		return match;
	}

	/*************************************************************************************
	 * Helper method to searchMessage. This performs a case
	 * insensitive search on the entire message.
	 *************************************************************************************/
	private boolean searchMessageIgnoreCase(String logMessage) {
		if (logMessage == null)
			return false;
		else if (logMessage.toLowerCase().contains(getSearchCriteria().getKeyword().toLowerCase()))
			return true;
		else
			return false;
	}

	/*************************************************************************************
	 * Helper method to searchMessage. This performs a case sensitive search on
	 * the entire message.
	 *************************************************************************************/
	private boolean searchMessageCaseSensitive(String logMessage) {
		if (logMessage == null)
			return false;
		else if (logMessage.contains(getSearchCriteria().getKeyword()))
			return true;
		else
			return false;
	}

	/*************************************************************************************
	 * Parses the JaltatiaLogMessage and populates the fields of the new
	 * parsedMessage.
	 *************************************************************************************/
	public JaltatiaLogMessage parseLogMessage(String logMessage) {
		int beginIndex;
		JaltatiaLogMessage parsedMessage = new JaltatiaLogMessage();

		pattern = Pattern.compile(messageFormat);
		// Splitting "<13>header|text" on these characters gives "", "13", "header" and "text". So
		// items[1] is the priority, items[2] the header and items[3] the message, and fewer than
		// four items make the reads below throw.
		String[] items = pattern.split(logMessage);

		parsedMessage.setPriority(items[1]);
		parsedMessage.setExtendedHeader(items[2]);
		parsedMessage.setExtendedMessage(items[3]);

		// If items.length > 4 --> there are more | in the message
		// And we want the rest of the messages to be the extended message.
		if (items.length > 4) {
			// Find the index of the substring items[3] in the composed
			// logMessage, and add the substring from that index to the end
			// of the logMessage.
			beginIndex = logMessage.indexOf(items[3]);
			// The extended message then runs from the first occurrence of items[3] to the end, so
			// any later <, > or | characters stay in the text.
			String fullExtendedMessage = logMessage.substring(beginIndex);
			parsedMessage.setExtendedMessage(fullExtendedMessage);
		}

		pattern = Pattern.compile(timestampFormat);
		matcher = pattern.matcher(parsedMessage.getExtendedHeader());
		boolean found = false;
		// The loop keeps the last timestamp-shaped match in the header, for example "Jan  5
		// 08:30:00", where the day is padded by a space or a digit.
		while (matcher.find()) {
			parsedMessage.setTimestamp(matcher.group());
			found = true;
		}

		if (!found) {
			// The partly filled message is returned with only priority, header and extended
			// message set.
			logger.error("No timestamp found, error parsing log message: \n" + logMessage);
			return parsedMessage;
		}

		pattern = Pattern.compile("\\s");
		// The header must start with the timestamp followed by one separator. The +1 skips that
		// separator, so the remainder begins at the hostname.
		beginIndex = parsedMessage.getTimestamp().length() + 1;
		String extendedHeaderWithoutTimestamp = parsedMessage.getExtendedHeader().substring(beginIndex);

		// This splits on single whitespace characters, so two adjacent separators produce an empty
		// item and shift every later field. Items 0 to 6 must exist.
		items = pattern.split(extendedHeaderWithoutTimestamp);

		parsedMessage.setHostname(items[0]);
		// A tag like "proc[123]" yields process ID "123" and keeps all of "proc[123]" as the tag.
		// Without brackets, the item is taken as the tag unchanged.
		if (items[1].contains("[") && items[1].contains("]")) {
			int beginProcessID = items[1].indexOf("[") + 1;
			int endProcessID = items[1].indexOf("]");
			parsedMessage.setProcessID(items[1].substring(beginProcessID, endProcessID));
			parsedMessage.setTag(items[1].substring(0, endProcessID + 1));
		}
		else {
			parsedMessage.setTag(items[1]);
		}

		// <UTC offset> <YEAR> <milliseconds> <log format> <product type>
		// <optional custom headers>
		parsedMessage.setUtcOffset(items[2]);
		parsedMessage.setYear(items[3]);
		parsedMessage.setMilliseconds(items[4]);
		parsedMessage.setLogFormat(items[5]);
		parsedMessage.setProductType(items[6]);

		if (items.length > 7) {
			// Only the first whitespace-separated custom header is kept.
			parsedMessage.setCustomHeaders(items[7]);
		}

		// Extended Message Parsing
		// <message type> <sequence number> <AVPC.AVEN.Namespace>
		// <EventIDNumber> <Free Format Message>

		pattern = Pattern.compile("\\s");
		items = pattern.split(parsedMessage.getExtendedMessage());

		parsedMessage.setMessageFormat(items[1]);
		// Event fields are set only when a fourth token exists and contains "AVPC". Otherwise
		// eventID stays unset, and a per-field search with an event ID rejects the message.
		if (items.length > 3 && items[3].contains("AVPC")) {
			parsedMessage.setEventNamespace(items[2]);
			parsedMessage.setEventID(items[3]);
			// This is the offset of the separator after the fourth token. Tokens "T", "F", "N" and
			// "ID" give 1+1+1+2+3 = 8, so the message text starts at index 8, including that
			// separator.
			beginIndex = (items[0] + items[1] + items[2] + items[3]).length() + 3;
		}
		else {
			// Without an event ID, the text starts at the separator after the second token.
			beginIndex = (items[0] + items[1]).length() + 1;
		}

		parsedMessage.setMessage(parsedMessage.getExtendedMessage().substring(beginIndex));

		return parsedMessage;
	}

	public int getNumberOfMatchedMessages() {
		return numberOfMatchedMessages;
	}

	public void setNumberOfMatchedMessages(int numberOfMatchedMessages) {
		this.numberOfMatchedMessages = numberOfMatchedMessages;
	}

	public File getSearchResultsFile() {
		return searchResultsFile;
	}

	public void setSearchResultsFile(File tempSearchResultsFile) {
		searchResultsFile = tempSearchResultsFile;
	}

	public SearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(SearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public boolean isTooManyMatches() {
		return tooManyMatches;
	}

	public void setTooManyMatches(boolean tooManyMatches) {
		this.tooManyMatches = tooManyMatches;
	}

	public static int getMAX_MESSAGES() {
		return MAX_MESSAGES;
	}

	public static void setMAX_MESSAGES(int max_messages) {
		MAX_MESSAGES = max_messages;
	}

	public List<File> getLogFiles() {
		return logFiles;
	}

	public static int getMAX_SIZE() {
		return MAX_SIZE;
	}

	public static void setMAX_SIZE(int max_size) {
		MAX_SIZE = max_size;
	}

	/*********************************************************************************************
	 * Finds the file baseFilename and its consecutively numbered rotated files
	 * baseFilename.1, baseFilename.2, ...
	 *********************************************************************************************/
	public List<File> getLogFiles(String baseFilename) {
		String filename = baseFilename;
		File file = new File(baseFilename);
		int index = 0;

		if (logger.isFineEnabled()) {
			logger.fine("Looking for files " + baseFilename + "*");
		}

		List<File> logFiles = new ArrayList<File>();

		// The scan stops at the first missing number, so baseFilename.3 is not found when
		// baseFilename.2 is absent. A missing base file gives an empty list.
		while (file.exists()) {
			if (logger.isFineEnabled()) {
				logger.fine("Found file " + file.getAbsolutePath());
			}

			logFiles.add(file);

			index++;
			filename = baseFilename + "." + index;
			file = new File(filename);
		}

		return logFiles;
	}

	public void setLogFiles(List<File> logFiles) {
		this.logFiles = logFiles;
	}

	/*************************************************************************************
	 * Given number of log messages needed, this method parses up to that number
	 * of log messages from searchResultsFile and returns the parsed messages in
	 * a List. It returns an empty result set if searchResultsFile is empty.
	 * Reading stops early, flagging too many matches, once MAX_MESSAGES or
	 * MAX_SIZE is reached.
	 * 
	 * @param numberOfLogMessages
	 *               the number of log messages to return
	 * @return a List of JaltatiaLogMessages
	 *************************************************************************************/
	public List<JaltatiaLogMessage> getParsedSearchResults(int numberOfLogMessages) {
		String logMessage;
		String line;
		JaltatiaLogMessage parsedLogMessage;
		List<JaltatiaLogMessage> parsedSearchResults = new ArrayList<JaltatiaLogMessage>();
		int readMatches = 0;
		int sizeOfMatches = 0;

		if (logger.isFineEnabled()) {
			logger.fine("Retrieving " + numberOfLogMessages + " matching log messages...");
		}

		// A count of zero or less returns an empty list without opening the file.
		if (numberOfLogMessages > 0) {
			try {
				reader = new BufferedReader(new FileReader(this.getSearchResultsFile().getAbsolutePath()));

				if ((logMessage = reader.readLine()) != null) {
					while (logMessage != null) {
						while (((line = reader.readLine()) != null) && !isNewLogMessage(line)) {
							logMessage = logMessage + "\n" + line;
						}

						parsedLogMessage = this.parseLogMessage(logMessage);
						parsedSearchResults.add(parsedLogMessage);
						sizeOfMatches += logMessage.getBytes().length;
						readMatches++;

						logMessage = line;

						// The limit check comes before the requested count. Reaching MAX_MESSAGES
						// or MAX_SIZE therefore flags too many matches even when exactly that many
						// were asked for.
						if (readMatches >= MAX_MESSAGES || sizeOfMatches >= MAX_SIZE) {
							setTooManyMatches(true);
							break;
						}

						if (readMatches == numberOfLogMessages) {
							break;
						}
					}

				}
				reader.close();
			}
			catch (Exception e) {
				logger.error("Error retrieving search results, " + e);
			}
		}

		return parsedSearchResults;
	}

	/*************************************************************************************
	 * Clears the temporary searchResultsFile and resets its matched line
	 * counter.
	 *************************************************************************************/
	public void clear() {
		if (logger.isFineEnabled()) {
			logger.fine("Clearing log file search results with " + this.numberOfMatchedMessages + " log messages...");
		}

		// The field keeps the deleted path, so later searches write to a new file at that path
		// rather than creating another temporary file.
		getSearchResultsFile().delete();
		this.setTooManyMatches(false);
		this.setNumberOfMatchedMessages(0);
	}

	/*************************************************************************************
	 * Determines whether a parsedMessage has a timestamp that is between the
	 * search's fromTimestamp and toTimestamp.
	 *************************************************************************************/
	public boolean isMessageInSpecifiedTimestampRange(JaltatiaLogMessage parsedMessage, SearchCriteria searchCriteria) {
		// The check is skipped only when both bounds are empty. With one bound empty, only the
		// other bound is checked.
		if ("".equals(searchCriteria.getFromTimestamp()) && "".equals(searchCriteria.getToTimestamp()))
			return true;

		if (parsedMessage.getTimestamp() == null)
			return false;

		// The pattern has no year, so comparison is by month, day and time only.
		SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM dd HH:mm:ss");
		Date messageTimestamp = null;
		Date fromTimestamp = null;
		Date toTimestamp = null;

		try {
			messageTimestamp = timestampFormat.parse(parsedMessage.getTimestamp());
			if (!"".equals(searchCriteria.getFromTimestamp()))
				fromTimestamp = timestampFormat.parse(searchCriteria.getFromTimestamp());
			if (!"".equals(searchCriteria.getToTimestamp()))
				toTimestamp = timestampFormat.parse(searchCriteria.getToTimestamp());
			// Both bounds are inclusive.
			if ((fromTimestamp != null && messageTimestamp.compareTo(fromTimestamp) < 0) ||
					(toTimestamp != null && messageTimestamp.compareTo(toTimestamp) > 0))
				return false;
			else
				return true;
		}
		catch (ParseException e) {
			logger.error("Error reading timestamps, " + e);
		}

		return false;
	}

	/*************************************************************************************
	 * Determines whether the timestamps in the search criteria are valid.
	 *************************************************************************************/
	public boolean validateTimestampFormat(SearchCriteria criteria) {
		SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM dd HH:mm:ss");

		Date fromTimestamp = null;
		Date toTimestamp = null;

		try {
			// Empty bounds count as valid. The parsed values only test the format.
			if (!"".equals(criteria.getFromTimestamp()))
				fromTimestamp = timestampFormat.parse(criteria.getFromTimestamp());

			if (!"".equals(criteria.getToTimestamp()))
				toTimestamp = timestampFormat.parse(criteria.getToTimestamp());
		}
		catch (ParseException e) {
			return false;
		}

		return true;
	}
}
