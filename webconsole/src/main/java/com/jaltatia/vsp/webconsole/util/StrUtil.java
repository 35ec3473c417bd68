package com.jaltatia.vsp.webconsole.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * String related operation helper class
 * 
 */
public class StrUtil {
	// get rid of leading and trailing spaces;
	// return null if null is passed in
	public static String trim(String str) {
		if (str == null)
			return str;
		return str.trim();
	}

	// if str1 and str2 are the same except null and empty string
	public static boolean theSame(String str1, String str2) {
		if (str1 != null && str2 != null)
			return str1.equalsIgnoreCase(str2);
		if (str1 == null && str2 == null)
			return true;
		if (str1 == null && str2.length() == 0)
			return true;
		if (str2 == null && str1.length() == 0)
			return true;

		// Reached only when one value is null and the other is non-empty, so this returns false.
		return str1 == str2;
	}

	/**
	 * Gives the class name, plus ": " and the localized message when there is one.
	 */
	public static String getErrorMessage(Throwable e) {
		String eMsg = e.getClass().getName().toString();
		if (null != e.getLocalizedMessage()) {
			eMsg += ": " + e.getLocalizedMessage();
		}
		return eMsg;
	}

	/**
	 * Integer division truncates, so 1.5 GB gives "1GB".
	 */
	public static String inGb(long fileSize) {
		final long GB = 1024 * 1024 * 1024L;
		long gb = fileSize / GB;
		return gb + "GB";
	}

	public static String inMb(long fileSize) {
		final long MB = 1024 * 1024L;
		long mb = fileSize / MB;
		return mb + "MB";
	}

	public static String inKb(long fileSize) {
		final long KB = 1024L;
		long kb = fileSize / KB;
		return kb + "KB";
	}

	/**
	 * Uses binary units. For example, 1536 gives "1KB" and 1048576 gives "1MB". Negative sizes
	 * fall into the bytes branch.
	 */
	public static String getSizeLabel(long fileSize) {
		final long KB = 1024L;
		final long MB = 1024 * 1024L;
		final long GB = 1024 * 1024 * 1024L;

		if (fileSize < KB)
			return fileSize + "B";
		else if (fileSize >= KB && fileSize < MB)
			return inKb(fileSize);
		else if (fileSize >= MB && fileSize < GB)
			return inMb(fileSize);
		else
			return inGb(fileSize);
	}

	/**
	 * This method will replace password to "***" It does not handle value which
	 * has " " as part of passwd
	 * 
	 * @param command
	 * @param passwordPrefixes
	 * @return
	 */
	public static String maskCommandPasswords(String command,
			String[] passwordPrefixes) {
		// A null command or null prefix array returns the command unchanged.
		if (null == command || null == passwordPrefixes) {
			return command;
		}
		StringBuilder cmdToLog = new StringBuilder(command);

		for (int i = 0; i < passwordPrefixes.length; i++) {
			// A prefix matches only as a token with a space on both sides, so a prefix at the very
			// start of the command is not found. Only the first occurrence of each prefix is
			// masked. For example, "cmd -p secret -u x" with "-p" gives "cmd -p *** -u x".
			String prefix = ' ' + passwordPrefixes[i] + ' ';
			int prefixStart = cmdToLog.indexOf(prefix);
			int prefixEnd = prefixStart + prefix.length();
			if (prefixStart > -1) {
				int passwordEnd = cmdToLog.indexOf(" ", prefixEnd);
				if (passwordEnd == -1) { // no space after password, eg password
											// is the last parameter
					passwordEnd = cmdToLog.length();
				}
				cmdToLog.replace(prefixEnd, passwordEnd, "***");
			}
		}
		return cmdToLog.toString();
	}

	/**
	 * Duration is in seconds. For example, 3725 gives hour 1, minute 2 and second 5, which is "1h
	 * 2m 5s" with the default pattern. Zero leading units are dropped.
	 */
	public static String formatDuration(int duration, Locale locale) {
		int hour = duration / 3600;
		int minute = ((duration - hour * 60 * 60) / 60);
		int second = duration - (hour * 60 * 60 + minute * 60);
		String msg;
		// The pattern indexes are {0} for seconds, {1} for minutes and {2} for hours.
		final String ARGUMENTS[] = { second + "", minute + "", hour + "" };

		if (hour > 0) {
			msg = ResourceBundleHelper.getInstance().getResourceValue(
					"cpu_time_hour", "{2}h {1}m {0}s",
					locale);
			return ResourceBundleHelper.getInstance().formatMessage(msg,
					ARGUMENTS, locale);
		} else if (minute > 0) {
			msg = ResourceBundleHelper.getInstance().getResourceValue(
					"cpu_time_minute", "{1}m {0}s", locale);
			return ResourceBundleHelper.getInstance().formatMessage(msg,
					ARGUMENTS, locale);
		} else {
			msg = ResourceBundleHelper.getInstance().getResourceValue(
					"cpu_time_second", "{0}s", locale);
			return ResourceBundleHelper.getInstance().formatMessage(msg,
					ARGUMENTS, locale);
		}
	}

	/**
	 * A null array gives "null" and an empty array gives "[]". The trailing comma is removed only
	 * when at least one element was appended.
	 */
	public static String prettyPrint(String[] a) {
		StringBuffer sb = new StringBuffer("[");
		if (a == null)
			return "null";
		if (a.length > 0) {
			for (String s : a) {
				sb.append(s);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString() + "]";
	}

	/**
	 * endWith method to see whether a str string is end with one string in strs
	 * 
	 * @param str
	 * @param strs
	 * @return whether a str string is end with one string in strs
	 */
	public static boolean endsWith(String str, String[] strs) {
		if (endedWith(str, strs) != null)
			return true;
		return false;

	}

	/**
	 * get substring of str which extends from first to last if last is not in
	 * str, return str
	 * 
	 * @param str
	 *            , a String, can be null, if null return null
	 * @param last
	 *            , a string which is expected to split str into two halves, if
	 *            it is null, return str
	 * @return possible substring
	 */
	public static String subStrBeforeLast(String str, String last) {
		// A null or blank separator returns str unchanged. The result keeps the separator, so
		// ("a/b/c","/") gives "a/b/".
		if (str == null || last == null || last.trim().length() == 0)
			return str;
		int pos = str.lastIndexOf(last);
		if (pos >= 0)
			return str.substring(0, pos + last.length());
		return str;
	}

	/**
	 * get substring of str which extends from last to end if last is not in
	 * str, return null
	 * 
	 * @param str
	 *            , a String, can be null, if null return null
	 * @param last
	 *            , a string which is expected to split str into two halves, if
	 *            it is null, return null
	 * @return possible substring
	 */
	public static String subStrAfterLast(String str, String last) {
		// ("a/b/c","/") gives "c". A blank separator, or one not found in str, gives null.
		if (str == null || last == null || last.trim().length() == 0)
			return null;
		int pos = str.lastIndexOf(last);
		if (pos >= 0)
			return str.substring(pos + last.length());
		return null;
	}

	/**
	 * endWith method to see whether a str string is end with one string in strs
	 * 
	 * @param str
	 * @param strs
	 * @return the first string in strs if str is ended with that string, null
	 *         otherwise
	 */
	public static String endedWith(String str, String[] strs) {
		// Null or blank entries are skipped, and the first match in array order wins. str must be
		// non-null when strs has a non-blank entry.
		if (strs == null)
			return null;
		for (String aStr : strs) {
			if (aStr != null && aStr.trim().length() != 0 && str.endsWith(aStr))
				return aStr;
		}
		return null;

	}

	/**
	 * contain method to see whether a str string contains one string in strs
	 * 
	 * @param str
	 * @param strs
	 * @return the first string in strs if str contains that string, null
	 *         otherwise
	 */
	public static String contains(String str, String[] strs) {
		if (strs == null)
			return null;
		for (String aStr : strs) {
			if (aStr != null && aStr.trim().length() != 0 && str.indexOf(aStr) >= 0)
				return aStr;
		}
		return null;

	}

	/**
	 * Every element is followed by the delimiter, including the last, so ["a","b"] with "," gives
	 * "a,b,". A null element is appended as "null".
	 */
	public static String concatWithDelimiter(List<String> strings,
			String delimiter) {
		String result = "";

		// If strings is null or empty, return empty string
		if (strings == null || strings.size() == 0) {
			return result;
		}
		if (delimiter == null) {
			delimiter = "";
		}
		StringBuffer allStrings = new StringBuffer();
		for (String str : strings) {
			allStrings.append(str).append(delimiter);
		}
		result = allStrings.toString();
		return result;
	}

	/**
	 * Reads to the end of the stream. readLine strips the line terminators, so lines are joined
	 * with no separator. The reader is not closed here.
	 */
	public static String readOutput(BufferedReader br) throws IOException {
		StringBuffer strbuf = new StringBuffer();
		String line = "";
		while ((line = br.readLine()) != null) {
			strbuf.append(line);
		}
		return strbuf.toString();
	}
	
	public static String removeNewLineChar(String str) {
		if (str == null) {
			return str;
		}
		// Only "\n" is removed; "\r" characters stay.
		return str.replaceAll("\n", "");
	}
}
