/*
 * Builds a GenericMountable for a logical volume by running utils_script.sh steps over SSH on Dom0
 * and parsing their line output. getVolume lists entries (-m) and runs -c. For each entry it then
 * resolves a name (-g), renames it with a _backup suffix in backup mode (-r), activates it (-a)
 * and lists its devices (-l). Non-swap devices fill three parallel lists: device paths, /mnt mount
 * points, and DomU names xvdc1, xvdc2… or xvdd1, xvdd2…. A step that exits above zero ends in a
 * TaskException, sometimes after extra diagnostic commands run.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MountableFactory {

	private final String scriptDir = "/opt/jaltatia/vsp/template/scripts/";
	
	private MountableFactory ()
	{
		
	}
	public static Mountable getVolume(String volumeName, boolean backup) throws TaskException
	{
		Logger log = Logger.getLogger("Mounting LVs");

		// prepare Dom0Command executor 
		Dom0CommandExecutor commex = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -m "+volumeName);
		String cmdOutput = out.getOutput();
		
		log.error("got value from script -m "+out.getExitValue()+out.getOutput());

		// Only positive exit values count as failure. Before throwing, lvscan output is appended
		// to a temp file and fdisk -l output for the volume is added to the message.
		if (out.getExitValue() > 0)
		{
			Dom0CommandExecutorFactory.createDom0CommandExecutor().runSshCommand("lvscan >>/tmp/that_broke");

			CommandExecutorOutput temp = commex.runSshCommand("fdisk -l " + volumeName);
			throw new TaskException("got nonzero exit value from script -m " + cmdOutput + "fdisk -l : " + temp.getError() + temp.getOutput());

		}
		ArrayList<String> listData = new ArrayList<String>();
		// Each non-empty output line becomes one entry. The first entry is the mountable's device location.
		for (String temp : cmdOutput.split("\n"))
		{
			if (temp.isEmpty())
			{
				continue;
			}
			listData.add(temp);
			log.error("recieved" + temp);
		}
		// With no non-empty lines there is nothing to mount, and control falls through to the
		// TaskException at the end.
		if (listData.size() > 0)
		{
			// The type is fixed to "Linux LVM" whatever the listed entries are.
			GenericMountable mountableVol = new GenericMountable (listData.get(0), "Linux LVM");
			ArrayList<String> volumeMountPoints = new ArrayList<String>();
			ArrayList<String> volumeDevices = new ArrayList<String>();
			ArrayList<String> uDomDevices = new ArrayList<String> ();
		
			
			out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -c "+volumeName);
			cmdOutput = out.getOutput().replace("\n", "");
			int exit = out.getExitValue();
			// On failure, lvscan output is written to a temp file and the script's -d step runs
			// for the same volume before the exception is thrown.
			if (exit > 0)
			{
				Dom0CommandExecutorFactory.createDom0CommandExecutor().runSshCommand("lvscan >/tmp/that_broke");
				commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -d "+volumeName);
				throw new TaskException("got nonzero exit value from script -c "+exit+" "+cmdOutput);
			}
			// One counter spans all entries, so DomU names keep counting across them: two entries
			// with two non-swap devices each give xvdc1 to xvdc4.
			int devCounter = 1;
			if (backup)
			{
				DomUCommandExecutorFactory.createDomUCommandExecutor().runCommand("MAKEDEV xvdc");
				for(String temp : listData)
				{
					out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -g "+temp);
					checkExit(out, "-g");
					// The -g output, with newlines stripped, is the name that the rename, activate
					// and list steps of this entry use.
					cmdOutput = out.getOutput().replace("\n", "");
					log.error("renaming "+cmdOutput+" to "+cmdOutput+"_backup");
					out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -r "+cmdOutput+" "+cmdOutput+"_backup");
					checkExit(out, "-r");
					
					log.error("activating "+cmdOutput+"_backup");
					out= commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -a "+cmdOutput+"_backup");
					checkExit(out, "-a");
					
					out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -l "+cmdOutput+"_backup");
					checkExit(out, "-l");
					for (String device : out.getOutput().split("\n"))
					{
						// Lines containing "swap" anywhere are skipped and take no number.
						if (!(device.contains("swap")))
						{
							uDomDevices.add("xvdc"+(devCounter++));
							log.error("Device "+device+" found");
							volumeDevices.add(device);
							// The mount point uses the fourth "/"-separated field. "/dev/vg/lv"
							// splits into "", "dev", "vg", "lv", which gives /mnt/lv_backup. A
							// line with fewer than three slashes throws
							// ArrayIndexOutOfBoundsException.
							volumeMountPoints.add("/mnt/"+device.split("/")[3]+"_backup");
						}
					}
				}
			}
			else
			{
				// Same flow without renaming: devices become xvdd1, xvdd2 and so on, and mount
				// points get no _backup suffix.
				DomUCommandExecutorFactory.createDomUCommandExecutor().runCommand("MAKEDEV xvdd");

				for(String temp : listData)
				{
					out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -g "+temp);
					checkExit(out, "-g");
					cmdOutput = out.getOutput().replace("\n", "");
					log.error("activating "+cmdOutput);
					out= commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -a "+cmdOutput);
					checkExit(out, "-a");
					out = commex.runSshCommand("/opt/jaltatia/vsp/template/scripts/utils_script.sh -l "+cmdOutput);
					checkExit(out, "-l");
					for (String device : out.getOutput().split("\n"))
					{
						if (!device.contains("swap"))
						{
							log.error("Device "+device+" found");
							uDomDevices.add("xvdd"+(devCounter++));
							volumeDevices.add(device);
							volumeMountPoints.add("/mnt/"+device.split("/")[3]);
						}
					}
				}
			}
			// This is checked only when assertions are enabled. uDomDevices grows in the same
			// branches, so it has the same size as well.
			assert volumeDevices.size() == volumeMountPoints.size() : "size of lists for mountable are not equal--postcondition is not met";
			mountableVol.setDevices(volumeDevices);
			mountableVol.setMountPoints(volumeMountPoints);
			mountableVol.setUDomDevices(uDomDevices);
			return mountableVol;
		}
		throw new TaskException ("did not recieve any mountable volumes");
	}

	/**
	 * Throws on positive exit values only; zero and negative exits pass. The step argument names
	 * the script flag in the message.
	 */
	private static void checkExit(CommandExecutorOutput out, String step) throws TaskException
	{
		if (out.getExitValue() > 0)
		{
			throw new TaskException("got nonzero exit value from script "+step+" "+out.getExitValue()+" "+out.getOutput());
		}
	}

	private static List<String> matches (String fdiskData)
	{
		ArrayList<String> list = new ArrayList<String> (Arrays.asList(fdiskData.split("\n")));
		ArrayList<String> returnList = new ArrayList<String>();
		
		Iterator<String> iter = list.iterator();
		
		while(iter.hasNext())
		{
			String currString = iter.next();
	
			String currDevice = currString.split(" ", 2)[0];
			
			final String currType = "Linux LVM";
			
			returnList.add(currType);
			returnList.add(currDevice);

		}
		return returnList;
	}	
}
