package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.ServerConfig;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Static helpers that run shell commands, either locally or on dom0 over ssh, and parse their text
 * output. The parsing depends on fixed column counts and on exact message text in that output.
 */
public class VspSystemUtilities {
	
	private static Logger logger = LoggerHelper.getLogger(VspSystemUtilities.class);
	
	/**
	 * Thrown if there are Image creation resource problems
	 * 
	 */
	public static class VspTemplateImageResourceException extends Exception {
		/**
		 * Only this type extends Exception directly. A catch of VspTemplateResourceException does
		 * not catch it.
		 */
		protected VspTemplateImageResourceException(final String msg) {
			super(msg);
		}
	} // End of class VspTemplateImageResourceException

	/**
	 * Thrown if there are Image creation resource problems
	 * 
	 */
	public static class VspTemplateResourceException extends Exception {
		/**
		 * Base of the Invalid, FileSpace, ImageSpace and MemorySpace exceptions, so one catch of
		 * this type covers all four.
		 */
		protected VspTemplateResourceException(final String msg) {
			super(msg);
		}
	} // End of class VspTemplateResourceException

	/**
	 * Thrown if there are Image creation resource problems
	 * 
	 */
	public static class VspTemplateInvalidResourceException extends VspTemplateResourceException {
		public VspTemplateInvalidResourceException(final String msg) {
			super(msg);
		}
	} // End of class VspTemplateInvalidResourceException

	public static class VspTemplateFileSpaceException extends VspTemplateResourceException {
		public VspTemplateFileSpaceException(final String msg) {
			super(msg);
		}
	} // End of class VspTemplateFileSpaceException

	public static class VspTemplateImageSpaceException extends VspTemplateResourceException {
		public VspTemplateImageSpaceException(final String msg) {
			super(msg);
		}
	} // End of class VspTemplateImageSpaceException

	public static class VspTemplateMemorySpaceException extends VspTemplateResourceException {
		public VspTemplateMemorySpaceException(final String msg) {
			super(msg);
		}
	} // End of class VspTemplateMemorySpaceException
	
	/**
	 * Returns the free disk space of the given volume, in bytes
	 * 
	 * @param volumeName
	 * @throws VspTemplateResourceException
	 */
	public static long getImageDiskSpace(final String volumeName) throws VspTemplateResourceException {
		HashMap<String, String> df = getImageDiskSpaceInfo(volumeName);

		final String free = df.get("free"); // in 1K blocks, base 10
		// treat free as K bytes instead
		final long bytesFree = Long.parseLong(free) * 1024L;
		
		// For example, free "2048" gives 2,097,152 bytes. A non-numeric value throws
		// NumberFormatException, which is not wrapped here.
		return bytesFree;
	} // end of getImageDiskSpace API
	
	/**
	 * Checks that the given volume has at least requestedImageSize bytes free
	 * 
	 * @param requestedImageSize
	 * @param volumeName
	 * @throws VspTemplateResourceException
	 */
	public static void getImageDiskSpace( final long requestedImageSize, final String volumeName ) throws VspTemplateResourceException {
		//If free disk space for the image is less, throw an exception
		final long bytesFree = getImageDiskSpace(volumeName);
		// Equal sizes pass. The message uses integer division by 1048576, so 5,767,168 bytes
		// (5.5M) shows as "5M".
		if (bytesFree < requestedImageSize) {
			final String msg = "Insufficient disk space left on "+ volumeName +". (Requested="
					+ requestedImageSize/1048576 + "M Available="
					+ bytesFree/1048576 + "M)";
			logger.info(msg);
			throw new VspTemplateImageSpaceException(msg);
		}
	} // End of the API
	

	public static HashMap<String, String> getImageDiskSpaceInfo(final String volumeName)throws VspTemplateResourceException {
		
		HashMap<String, String> df = new HashMap<String, String>();
		
		// The command is split on single spaces, so a volumeName containing a space becomes
		// several df arguments.
		final String command = "df -a "
				+ volumeName;
		try {
			// Run df locally
			final String commandOutput = executeCommandExecutor(command.split(" "));

			//Tokenizer for each line
			StringTokenizer tokenizer = new StringTokenizer(commandOutput, "\n");
			
			//Tokenize until you find the line with the volume name
			String line = tokenizer.nextToken();
			// Takes the first line that contains volumeName anywhere, even as part of a longer
			// path. If no line matches, nextToken throws NoSuchElementException, which the catch
			// below rewraps.
			while (!line.contains(volumeName)) {
				line = tokenizer.nextToken();
			}

			//Now tokenize this line to get all the blocks
			StringTokenizer tokenizerSecond = new StringTokenizer(line, " ");
			
			//Create output df hashmap which we will use in getImageDiskSpace
			if (tokenizerSecond.countTokens() == 6) {
			    // A df line has six fields: filesystem, size, used, available, use% and mount
			    // point. Only the fourth is kept. A line with any other field count leaves the map
			    // empty.
			    tokenizerSecond.nextToken();
				tokenizerSecond.nextToken();
				tokenizerSecond.nextToken();
				final String free = tokenizerSecond.nextToken(); // in 1K blocks, base 10
				
				tokenizerSecond.nextToken();
				tokenizerSecond.nextToken();
				
				df.put("free", free);
			}
			
			// The map is empty only when the matched line did not have exactly six fields.
			if (df.size() == 0) {
				logger.info("Can not read the free space of "
						+ volumeName + " path.");
				throw new VspTemplateImageSpaceException(
						"Can not read the free space of " + volumeName
								+ " path.");
			}
			return df;

		} catch (Exception e) {
			logger.info("Unexpected exception: " + e.getMessage());
			e.printStackTrace();
			// Every failure, including the ImageSpace exception thrown above, is rewrapped here as
			// a plain VspTemplateResourceException that carries only the message.
			throw new VspTemplateResourceException(e.getMessage());
		}
	} // end of getImageDiskSpaceInfo API
	
	/**
	 * Helper API to invoke getFreeDiskSpace(ServerConfig.getDom0ip())
	 * 
	 * @return the amount of free disk space available, in bytes
	 * @throws VspTemplateResourceException
	 *             Thrown if there are resource problems
	 */
	public static long getFreeDiskSpace()
			throws VspTemplateResourceException {
		return getFreeDiskSpace(ServerConfig.getDom0ip());
	} // End of getFreeDiskSpace API

	/**
	 * Helper API to invoke getFreeDiskSpace(dom0IpAddress, "root")
	 * 
	 * @param dom0IpAddress
	 * @throws VspTemplateResourceException
	 */
	public static long getFreeDiskSpace(final String dom0IpAddress)
			throws VspTemplateResourceException {
		return getFreeDiskSpace(dom0IpAddress, "root");
	} // End of the API

	/**
	 * Helper API to invoke
	 * getFreeDiskSpace(dom0IpAddress, user, TemplateConfig.lvBaseVolumeName)
	 * 
	 * @param dom0IpAddress
	 * @param user
	 * @throws VspTemplateResourceException
	 */
	public static long getFreeDiskSpace(final String dom0IpAddress, final String user)
			throws VspTemplateResourceException {
		return getFreeDiskSpace(dom0IpAddress, user,
				TemplateConfig.lvBaseVolumeName);		
	} // End of the API

	/**
	 * Check for free disk space on dom0
	 * 
	 * @param dom0IpAddress
	 * @param user
	 * @param volumeName
	 * @throws VspTemplateResourceException
	 */
	public static long getFreeDiskSpace(final String dom0IpAddress,
			final String user, final String volumeName)
			throws VspTemplateResourceException {
		
		HashMap<String, String> df = getDiskSpaceInfo(dom0IpAddress, user,
				volumeName);

		final String free = df.get("free"); // in bytes
		// Zero or negative free space throws VspTemplateFileSpaceException instead of returning 0.
		final long bytesFree = Long.parseLong(free);

		// If there is no free disk space, throw an exception
		if (bytesFree > 0) {
			return bytesFree;
		}
		logger.info("No disk space left on dom0.");
		throw new VspTemplateFileSpaceException("No disk space left on dom0.");		
	} // end of the API

	public static HashMap<String, String> getDiskSpaceInfo(final String dom0IpAddress,
			final String user, final String volumeName)
			throws VspTemplateResourceException {
		HashMap<String, String> df = new HashMap<String, String>();
		// ssh joins the remote arguments with spaces, so the remote command is the vgs call
		// followed by volumeName. It prints sizes as plain byte counts with no header.
		final String[] command = new String[] {
				"ssh",
				user + "@" + dom0IpAddress,
				"vgs --noheading --nosuffix --units B",
				volumeName };
		
		try {
			// Create Executable Command to ssh to dom0 server
			final String commandOutput = executeCommandExecutor(command);
			
			//Tokenizer for each line
			StringTokenizer tokenizer = new StringTokenizer(commandOutput, "\n");
			
			//Tokenize until you find the line with the volume name
			String line = tokenizer.nextToken();
			while (!line.contains(volumeName)) {
				line = tokenizer.nextToken();
			}
			
			//Now tokenize this line to get all the blocks
			StringTokenizer tokenizerSecond = new StringTokenizer(line, " ");
			
			//Create output df hashmap which we will use in getFreeDiskSpace
			if (tokenizerSecond.countTokens() == 7) {
				// vgs prints seven default columns: VG, #PV, #LV, #SN, Attr, VSize and VFree. Only
				// the seventh, VFree, is kept.
				tokenizerSecond.nextToken();
				tokenizerSecond.nextToken();
				tokenizerSecond.nextToken();
				tokenizerSecond.nextToken();
				tokenizerSecond.nextToken();
				tokenizerSecond.nextToken();
				final String free = tokenizerSecond.nextToken(); // in bytes
				df.put("free", free);
			}
			
			if (df.size() == 0) {
				logger.info("Can not read the free space of "
						+ volumeName + " path.");
				throw new VspTemplateFileSpaceException(
						"Can not read the free space of " + volumeName
								+ " path.");
			}
			return df;

		} catch (Exception e) {
			logger.info("Unexpected exception: " + e.getMessage());
			e.printStackTrace();
			// Every failure here, including a failed ssh or an unmatched volume, becomes
			// VspTemplateFileSpaceException.
			throw new VspTemplateFileSpaceException(e.getMessage());
		}
	} // end of getDiskSpaceInfo API

	/**
	 * Helper API to invoke getFreeMemorySpace(ServerConfig.getDom0ip(), "root")
	 * 
	 * @return the amount of free memory available, in bytes
	 * @throws VspTemplateResourceException
	 *             Thrown if there are resource problems
	 */
	public static long getFreeMemorySpace()
			throws VspTemplateResourceException {
		return getFreeMemorySpace(ServerConfig.getDom0ip(), "root");
	} // End of getFreeMemorySpace API

	/**
	 * Helper API to invoke getFreeMemorySpace(dom0IpAddress, "root")
	 * 
	 * @param dom0IpAddress
	 *            Network name (or IP address) of VM host
	 * @throws VspTemplateResourceException
	 *             Thrown if there are resource problems
	 */
	public static long getFreeMemorySpace(final String dom0IpAddress)
			throws VspTemplateResourceException {
		return getFreeMemorySpace(dom0IpAddress, "root");
	} // End of the API

	/**
	 * Check for free memory space on dom0
	 * 
	 * @param dom0IpAddress
	 *            Network name (or IP address) of VM host
	 * @param user
	 *            VM host user name
	 * @return the amount of free memory available, in bytes
	 * @throws VspTemplateResourceException
	 *             Thrown if there are resource problems
	 */
	public static long getFreeMemorySpace(final String dom0IpAddress, final String user)
			throws VspTemplateResourceException {
		
		HashMap<String, String> xentop = getMemorySpaceInfo(dom0IpAddress, user);		
		// getMemorySpaceInfo returns a map even when parsing failed. A null value here is
		// reported as VspTemplateMemorySpaceException.
		long used;
		long available;
		try {
			used = Long.parseLong(xentop.get("used"));
			available = Long.parseLong(xentop.get("available"));
		} catch (NumberFormatException e) {
			logger.info("Can not read the memory space of dom0.");
			throw new VspTemplateMemorySpaceException(
					"Can not read the memory space of dom0.");
		}

		// With total_memory 4096 and free_memory 1024, available is 4,194,304 and used is
		// 3,145,728. So bytesFree = 1,048,576 * 1024 = 1,073,741,824. When both lines parse, the
		// difference equals free_memory * 1024.
		final long bytesFree = (available - used) * 1024L;
		logger.info("getFreeMemorySpace: used="+used+"K available="+available+"K");
		if (bytesFree > 0) {
			return bytesFree;
		}
		logger.info("No memory space left on dom0.");
		throw new VspTemplateMemorySpaceException(
				"No memory space left on dom0.");		
	} // end of the API


	/**
	 * Check for free memory space on dom0 using xm info
	 * 
	 * @param dom0IpAddress
	 *            Network name (or IP address) of VM host
	 * @param user
	 *            VM host user name
	 * @return HashMap containing string representations of the total
	 *         free mem, total used mem, and total available mem
	 * @throws VspTemplateResourceException
	 *             Thrown if there are resource problems
	 */
	public static HashMap<String, String> getMemorySpaceInfo(final String dom0IpAddress, final String user)
			throws VspTemplateResourceException {
		
		HashMap<String, String> xentop = new HashMap<String, String>();		
		final String[] command = new String[] { "ssh",
				user + "@" + dom0IpAddress,				
				"xm info"};
		String commandOutput = "";
		try {
			// Create Executable Command to ssh to dom0 server				
			commandOutput = executeCommandExecutor(command);
			logger.info("xm info output:\n"+commandOutput);
			
			String[] lines = commandOutput.split("\n");
			long usedMem = 0;
			long freeMem = 0;
			long totalMem = 0;
			String totalString = null;
			String freeString = null;
			String usedString = null;
			
			// Only lines starting with total_memory or free_memory are read. The text after the
			// first colon is scaled by 1024. A value that fails to parse is logged, leaving its
			// number at 0 and its string at null.
			for (int i = 0; i<lines.length; i++)
			{			
				if (lines[i].startsWith("total_memory"))
				{
					String[] flds = lines[i].split(":");
					logger.info("getMemorySpaceInfo: in line "+lines[i]+", flds[1] = |"+flds[1]+"|");
					try
					{						
						Long value = Long.valueOf(flds[1].trim());
						totalMem = value * 1024;
						totalString = Long.toString(totalMem);
					}
					catch (Exception e)
					{
						logger.info("caught exception trying to extract total_memory: ", e);
					}
				}
				else if (lines[i].startsWith("free_memory"))
				{
					String[] flds = lines[i].split(":");
					logger.info("getMemorySpaceInfo: in line "+lines[i]+", flds[1] = |"+flds[1]+"|");
					try
					{
						Long value = Long.valueOf(flds[1].trim());
						freeMem = value * 1024;
						freeString = Long.toString(freeMem);						
					}
					catch (Exception e)
					{
						logger.info("caught exception trying to extract free_memory: ", e);
					}
				}
			}
			// If free_memory is missing, used equals the total. If total_memory is missing, used
			// is negative.
			usedMem = totalMem - freeMem;	
			usedString = Long.toString(usedMem);
			xentop.put("available", totalString);
			xentop.put("used", usedString);
			xentop.put("free", freeString);
		}						
		catch (Exception ex)
		{
			// Failures are logged, not thrown. The caller gets the map as far as it was filled,
			// possibly empty.
			logger.error("Error parsing xm info output:" + commandOutput, ex);
		}
		return xentop;
	}
	
	private static String isNumeric(final String input) {
		try {
			Integer.parseInt(input);
			return input;
		}
		catch (Exception e) {
			return "-1";
		}
	}

	private static String executeCommandExecutor(final String[] command)
			throws Exception {
		final CommandExecutor exec = new CommandExecutor();
				
		final CommandExecutorOutput output = exec.execute(command);
		// The output is trimmed, so blank leading and trailing lines are gone before callers
		// tokenize it. Any non-zero exit throws with the exit code and stderr.
		if (0 == output.getExitValue()) {			
			return output.getOutput().trim();
		} else {
			logger.warn("Failed to execute command: errorCode: "
							+ output.getExitValue()
							+ " - "
							+ output.getError());
			throw new VspTemplateResourceException(
					"Failed to execute command: errorCode: "
							+ output.getExitValue()
							+ " - " + output.getError());
		}

	}

	public static void unmountAndDetachUSB(
			Dom0CommandExecutor dom0CommandExecutor,
			DomUCommandExecutor domUCommandExecutor, long waitMillisBetweenAction) {
		CommandExecutorOutput output = domUCommandExecutor.umountUsb();
		// Exit 1 with "not mounted" counts as done. Exit 1 with other text falls through to the
		// error branch. Errors are only logged, and the detach runs regardless.
		switch (output.getExitValue()) {
			case 0:
				logger.info("usb umounted");
				break;
			case 1:
				if (output.getOutput().contains("not mounted")) {
					logger.info("/dev/xvdf not mounted");
					break;
				}
			default:
				logger.error("Error occurred trying to unmount usb device");
				logger.error(output.getOutput() + " - " + output.getError());
				break;
			}
				
			// Wait between unmount and detach
			try{
				// An interrupted sleep is swallowed and the next step runs at once.
				Thread.sleep(waitMillisBetweenAction);
			}catch(Exception e){}
				
			output = dom0CommandExecutor.udomDetachUsb();
			switch (output.getExitValue()) {
				case 0:
					logger.info("usb detached from udom");
					break;
				case 1:
					if (output.getOutput().contains("not connected")) {
						logger.info("Attempted to block-detach usb device which was already connected");
						break;
					}
				default:
					logger.error("Error occurred trying to detach usb from udom");
					logger.error(output.getOutput() + " - " + output.getError());
					break;
				}			
	}

	public static boolean attachAndMountUSB(
			Dom0CommandExecutor dom0CommandExecutor,
			DomUCommandExecutor domUCommandExecutor, long waitMillisBetweenAction) {
		boolean success = false;
		
		// Every path that reaches udomAttachUsb overwrites this default with locateUsb output.
		// Failure returns false before that.
		String usbDev = TemplateConfig.USB_DEV_1;

		// Attach the USB Drive and Mount on UDOM
		CommandExecutorOutput output = dom0CommandExecutor.locateUsb();
		switch (output.getExitValue()) {
			case 0:
				logger.info("- usb dev found -" + output.getOutput());
				usbDev = output.getOutput();
				break;
			case 1:
				// Exit 1 means the device is already attached, and its name is in the output.
				// Output starting with "No new partition" falls through to the failure branch.
				if (!output.getOutput().startsWith("No new partition")) {
					logger.info("- usb dev already attached -"
							+ output.getOutput());
					usbDev = output.getOutput();
					break;
				}
			default:
				logger.error("No USB Device connected");
				logger.error(output.getOutput() + output.getError());
				return false;
			}
	
			// Now add it to DomU following the usbDev
			output = dom0CommandExecutor.udomAttachUsb(usbDev);
			// Exit 1 with "already connected" is treated as success. Any other exit 1 falls
			// through and returns false.
			switch (output.getExitValue()) {
				case 0:
					logger.info("usb attached to udom");
					break;
				case 1:
					if (output.getOutput().contains("already connected")) {
						logger.info("Attempted to block-attach device which was already connected");
						break;
					}
				default:
					logger.error("Error occurred trying to attach usb to udom");
					logger.error(output.getOutput() + " - " + output.getError());
					return false;
			}
	
			// Wait after blockattach before trying to mount
			try {
				Thread.sleep(waitMillisBetweenAction);
			} catch (Exception e) {
			}
	
			// Mount in domU
			output = domUCommandExecutor.mountUsb();
			// success ends true on every path that reaches the final return. Every failure returns
			// false early.
			switch (output.getExitValue()) {
				case 0:
					logger.info("usb mounted");
					success = true;
					break;
				case 1:
					if (output.getOutput().contains("already mounted")) {
						logger.info("/dev/xvdf already mounted");
						success = true;
						break;
					}
				default:
					logger.error("Error occurred trying to mount usb");
					logger.error(output.getOutput() + " - " + output.getError());
					return false;
			}	
		return success;
	}

	public static void ejectCd(Dom0CommandExecutor dom0CommandExecutor) {		
		// The exit value of eject is not checked. The log line is written whatever happens.
		dom0CommandExecutor.runSshCommand("eject");
		logger.info("The CD has been ejected");
	}

	public static boolean attachAndMountCD(
			Dom0CommandExecutor dom0CommandExecutor,
			DomUCommandExecutor domUCommandExecutor, final int numOfTries, long waitMillisBetweenAction) {
		// Attach CDrom
		CommandExecutorOutput output = dom0CommandExecutor.udomAttachCd();
		// Exit 1 with "already connected" counts as attached. Other exit 1 output falls through to
		// the failure return.
		switch (output.getExitValue()) {
			case 0:
				logger.info("cd/dvd attached to udom");
				break;
			case 1:
				if (output.getOutput().contains("already connected")) {
					logger.info("Attempted to block-attach device which was already connected");
					break;
				}
			default:
				logger.error("Error occurred trying to attach cd to udom");
				logger.error(output.getOutput() + " - " + output.getError());
				return false;
		}
	
		boolean mountedCdDvd = false;
		int ii = 0;
		// Make numOfTries attempts to mount the cd
		for( ii=0; ii< numOfTries ; ii++ )
		{
			if( !mountedCdDvd )
			{
				try{ Thread.sleep(waitMillisBetweenAction); }
				catch(Exception e){}
				
				logger.info("Tring to Mount Cd: Try #"+(ii+1));
				output = domUCommandExecutor.mountCd();
				switch (output.getExitValue()) {
					case 0:
						logger.info("cd mounted");
						mountedCdDvd = true;						
						break;
					case 1:
						if (output.getOutput().contains("already mounted")) {
							logger.info("/dev/xvde already mounted");
							mountedCdDvd = true;						
							break;
						}
					// A failed attempt does not return, so the loop tries again.
					default:
						logger.error("Error occurred trying to mount cd");
						logger.error(output.getOutput() + " - " + output.getError());
						
				}
			}
		}		
		return mountedCdDvd;
	}

	public static void unmountAndDetachCD(
			Dom0CommandExecutor dom0CommandExecutor,
			DomUCommandExecutor domUCommandExecutor, long waitMillisBetweenAction) {
		CommandExecutorOutput output = domUCommandExecutor.umountCd();
		// As with the USB path, exit 1 with "not mounted" counts as done. Errors are only logged,
		// and the detach always follows.
		switch (output.getExitValue()) {
			case 0:
				logger.info("cd umounted");
				break;
			case 1:
				if (output.getOutput().contains("not mounted")) {
					logger.info("/dev/xvde not mounted");
					break;
				}
			default:
				logger.error("Error occurred trying to unmount cd/dvd");
				logger.error(output.getOutput() + " - " + output.getError());
				break;
			}
	
			// Wait between umount and detach
			try {
				Thread.sleep(waitMillisBetweenAction);
			} catch (Exception e) {
			}
	
			output = dom0CommandExecutor.udomDetachCd();
			switch (output.getExitValue()) {
				case 0:
					logger.info("cd detached from udom");
					break;
				case 1:
					if (output.getOutput().contains("not connected")) {
						logger.info("Attempted to block-detach device which was already connected");
						break;
					}
				default:
					logger.error("Error occurred trying to detach cd from udom");
					logger.error(output.getOutput() + " - " + output.getError());
				break;
		}			
	}
	
	public static String getEth1Ip(Dom0CommandExecutor dom0CommandExecutor) {
		try {
			CommandExecutorOutput output = dom0CommandExecutor
					.runSshCommand("ifconfig eth1 | grep 'inet addr:' | awk '{print $2}'");
			if (output.getExitValue() != 0) {
				return "";
			}
			// awk prints the second field, which starts with "addr:", and substring(5) drops that
			// prefix. Output shorter than five characters throws and yields "".
			return output.getOutput().substring(5).trim();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getHwaddr(Dom0CommandExecutor dom0CommandExecutor, String nic) {
		
		// A null nic, a non-zero exit and any exception all yield "".
		if (nic == null) {
			return "";
		}
		
		String cmd = "ifconfig " + nic + " | grep HWaddr | awk '{print $5}'";
		
		String response = ""; 
		try {
			CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);
			
			if (output.getExitValue() == 0) {
				response = output.getOutput().trim();
			}
		} catch (Exception e) {
			response = "";
		}
				
		return response;		
	}
	
}
