package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.TaskCancelledException;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.KillableCommand;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Task responsible for waiting until the system is stable.
 * The task pings each VM repeatedly until it is reachable. If not all VMs are reachable
 * within a certain amount of time then the unreachable VMs are logged and the task continues.
 * The assumption is that each node will bring itself into a known state, so it is not up to
 * this task to set this, only check that it is in the correct state.
 */
public class WaitUntilSystemStabilisedTask implements Serializable, Callable<Boolean>, Cancelable, ReportsProgress
{
    private static transient Logger logger = LoggerHelper.getLogger(WaitUntilSystemStabilisedTask.class);

    private static final long serialVersionUID = 1L;

    /**
     * Given in seconds. It sets both the progress duration and the reachability deadline: 180 s
     * means 180000 ms in the check below.
     */
    private static final int FAKE_WAIT_TIME = 180;

    private TemplateBean templateBean;

    private KillableCommand commandToKillOnCancel;

    private boolean cancelling;

    private ProgressListener progressListener;

	public WaitUntilSystemStabilisedTask(TemplateBean templateBean){
		super();
		this.templateBean = templateBean;
	}

	public Boolean call() throws TaskException{
		logger.info("WaitUntilSystemStabilisedTask");
		logger.info("Starting executeTaskLogic()");

		try
		{
			FakeTaskProgress progress = new FakeTaskProgress(progressListener, FAKE_WAIT_TIME, false);
			// Keeping the progress as the command to kill lets the finally block stop it on every
			// exit path.
			commandToKillOnCancel = progress;
			progress.start();

			Vector<VMBean> vmListToCheck = new Vector<VMBean>();
			vmListToCheck.addAll(templateBean.getVmBeans());

			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();

			long startTime = System.currentTimeMillis();

			for(;;)
			{
				if ( vmListToCheck.size() > 0 )
				{
					Enumeration<VMBean> vmList = new Vector<VMBean>(vmListToCheck).elements();
					while (vmList.hasMoreElements())
					{
						VMBean vm = vmList.nextElement();

						// Check if vm is reachable
						PropertyBean ipProperty = templateBean.getPropertyBean(vm.getName() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "ip");
						boolean isVMup = false;
						
						if (ipProperty != null)
						{
							String ip = ipProperty.getValue();
							logger.finer("Check if vm " + vm.getName() + " with IP " + ip + " is up.");
	
							// Quote the address so it is not interpreted by the shell
							CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("ping -W 1 -c 1 '" + String.valueOf(ip).replace("'", "'\\''") + "'");
							
							if (output.getExitValue() == 0)
							{
								logger.info("VM " + vm.getName() + " is UP.");
								isVMup = true;
							}
						}
						else
						{
							logger.info("IP value can't be found for VM " + vm.getName() + ". Don't check if it's reachable.");
							isVMup = true;
						}
						
						if (isVMup)
						{
							vmListToCheck.remove(vm);
						}
					}
	
					// Cancellation is seen only after a full pass over the list, so it can lag by
					// one ping per remaining VM.
					checkIfCancelled();
				}

				if (vmListToCheck.size() > 0)
				{
					// Passes repeat with no pause between them. After 180 s with VMs still
					// unreachable, they are logged and the task returns true, so unreachable VMs
					// never fail it.
					if (System.currentTimeMillis() - startTime > FAKE_WAIT_TIME * 1000)
					{
						StringBuffer vmsFailing = new StringBuffer(); 
						Enumeration<VMBean> vmListFailing = vmListToCheck.elements();
						while (vmListFailing.hasMoreElements())
						{
							VMBean vmBean = vmListFailing.nextElement();
							vmsFailing.append(" ").append(vmBean.getName());
						}
						logger.error("The following vms couldn't be reached:" + vmsFailing.toString() );			
						break; //give up, continue with the template install
						
					}
				}
				else
				{
					// No more vms to check
					break;
				}
			}
		}
		catch (TaskException te)
		{
			throw te;
		}
		catch (Exception e)
		{
			// Other exceptions become a TaskException carrying only the class and message.
			throw new TaskException("Exception " + e.getClass() + ": " + e.getLocalizedMessage());
		}
		finally
		{
			if( null != commandToKillOnCancel )
			{
				commandToKillOnCancel.kill();
				commandToKillOnCancel = null;
			}
		}
		logger.info("Ending executeTaskLogic()");
		return true;
	}

	public void cancel()
	{
		// Only sets a flag; the running call sees it at its next check.
		this.cancelling = true;
	}

	private void checkIfCancelled() throws TaskException
	{
		if (cancelling)
		{
			logger.info("checkIfCancelled: Task has been cancelled");
			throw new TaskCancelledException("Cancelled");
		}
	}

	public void setProgressListener(ProgressListener progressListener) 
	{
		this.progressListener = progressListener;
	}

}
