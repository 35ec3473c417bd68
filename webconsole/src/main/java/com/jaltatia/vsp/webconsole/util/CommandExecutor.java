/*
 * Forwards every call to a CommandExecutorImpl created when the wrapper is constructed. The class
 * used is read from a public static field, so it can be swapped for a subclass. If that instance
 * cannot be created, the error is only logged and impl stays null, so every later call throws
 * NullPointerException.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.InputStream;
import java.util.concurrent.TimeoutException;

/**
 * Wrapper class for the {@link CommandExecutorImpl}.  This class exists as a level of
 * indirection, so that the class {@link CommandExecutorImpl} can be replaced through
 * {@link #commandExecutorImplClass}.
 */
public class CommandExecutor implements KillableCommand {

	private static Logger logger = LoggerHelper.getLogger(CommandExecutor.class);

	/**
	 * Must name CommandExecutorImpl or a subclass with a public no-argument constructor. It is
	 * read at each construction, so a change only affects wrappers created afterwards.
	 */
	public static Class<?> commandExecutorImplClass = CommandExecutorImpl.class;

	private CommandExecutorImpl impl;

	public CommandExecutor() {
		try {
			impl = (CommandExecutorImpl) commandExecutorImplClass.newInstance();
		} catch (Exception ex) {
			logger.error("Error creating CommandExecutorImpl", ex);
		}
	}

	public void setInput(InputStream is) {
		impl.setInput(is);
	}

	public void setOutputLineObserver(CommandOutputLineObserver outputLineObserver) {
		impl.setOutputLineObserver(outputLineObserver);
	}

	public CommandExecutorOutput execute(String[] cmds) {
		return impl.execute(cmds);
	}

	public CommandExecutorOutput execute(String[] cmds, String[] envp) {
		return impl.execute(cmds, envp);
	}

	public CommandExecutorOutput execute(String[] cmds, String[] envp, String dir, boolean wait) {
		return impl.execute(cmds, envp, dir, wait);
	}

	public CommandExecutorOutput execute(String cmd) {
		return impl.execute(cmd);
	}

	public CommandExecutorOutput execute(String cmd, String[] envp) {
		return impl.execute(cmd, envp);
	}

	public CommandExecutorOutput execute(String cmd, String[] envp, String dir,boolean wait) {
		return impl.execute(cmd, envp, dir, wait);
	}

	/**
	 * timeout is in milliseconds. cmds is passed as null, so the single-string form is run.
	 */
	public CommandExecutorOutput execute(String cmd, String[] envp, String dir, long timeout) throws TimeoutException, Exception {
		return impl.execute(null, cmd, envp, dir,timeout);
	}

	/**
	 * cmd is passed as null, so the argument-array form is run.
	 */
	public CommandExecutorOutput execute(String[] cmds, String[] envp, String dir, long timeout) throws TimeoutException, Exception {
		return impl.execute(cmds, null, envp, dir,timeout);
	}

	public CommandExecutorOutput execdom0(String cmd) {
		return impl.execdom0(cmd);
	}

	protected CommandExecutorOutput doit(String[] cmds, String cmd, String[] envp, String dir, boolean wait) {
		return impl.doit(cmds, cmd, envp, dir, wait);
	}

	@Override
	public void kill() {
		impl.kill();
	}

	/**
	 * The logger is static, so resetting it affects every instance.
	 */
	public static void resetLogger() {
		CommandExecutorImpl.resetLogger();
	}
}
