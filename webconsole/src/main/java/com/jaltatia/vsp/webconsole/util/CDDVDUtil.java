/*
 * Static helpers that attach, mount, unmount, detach and eject the CD/DVD and read its volume
 * label. Each creates fresh Dom0 and DomU command executors from their factories and hands them to
 * VspSystemUtilities.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.CDDVDAttachMountException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class CDDVDUtil
{
	private static Logger logger = LoggerHelper.getLogger(CDDVDUtil.class);

	public static void mountCDDVD() throws CDDVDAttachMountException
	{
		logger.info("Mounting cd/dvd - BEGIN");
		// Clears any earlier attachment first. Failures there are only logged, so mounting goes
		// ahead either way.
		unmountCDDVD();
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();

		if (!VspSystemUtilities.attachAndMountCD(dom0CommandExecutor, domUCommandExecutor, 3, 2000))
		{
			logger.error("Could not mount cd/dvd.");
			// A false result is logged and then thrown as an exception with an empty message.
			throw new CDDVDAttachMountException("");
		}
		logger.info("Mounting cd/dvd - END");
	}

	public static void unmountCDDVD()
	{
		logger.info("Unmounting cd/dvd - BEGIN");
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		try
		{
			VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor, domUCommandExecutor, 2000);
		}
		catch (Exception e)
		{
			// Errors are swallowed here, and the finally block logs END in every case.
			logger.error("Could not unmount and detach cd", e);
		}
		finally
		{
			logger.info("Unmounting cd/dvd - END");
		}

	}

	public static void ejectCDDVD()
	{
		logger.info("Ejecting the CD");
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();

		// Not wrapped in a try, so an exception here propagates and the eject never runs.
		VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor, domUCommandExecutor, 1000);

		try
		{
			// Pauses one second between detaching and ejecting. An interrupt is ignored and the
			// eject still runs.
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
			// Do nothing
		}
		VspSystemUtilities.ejectCd(dom0CommandExecutor);

	}

	public static String getDevXVDELabel()
	{
		logger.info("Getting CD Label");
		String label = "";
		try
		{
			DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			CommandExecutorOutput ceo = domUCommandExecutor.runCommand("sudo volname /dev/xvde");
			// A nonzero exit or any exception yields the fixed fallback label. Otherwise the
			// output is trimmed.
			if (ceo.getExitValue() != 0)
			{
				logger.warn("Could not read dvd/cd label" + ceo.getError());
				label = "Unlabeled Disk #";
			}
			else
			{
				label = ceo.getOutput().trim();
			}

			logger.info("Current dvd/cd label is: " + label);
		}
		catch (Exception e)
		{
			logger.warn("Could not read dvd/cd label", e);
			label = "Unlabeled Disk #";
		}

		return label;
	}
}
