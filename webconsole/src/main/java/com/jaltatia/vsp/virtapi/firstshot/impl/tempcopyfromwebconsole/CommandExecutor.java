package com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole;

import java.io.InputStream;

/**
 * Runs a command in a separate process, and captures the stdout, stderr, and
 * the return code. The stderr, stdout can be retrieved as a string value. The
 * return code can be retrieved as an integer.
 */
public interface CommandExecutor {

    /**
     * The stream is copied to the stdin of the next command that is executed.
     */
    public void setInput(InputStream is);

    public CommandExecutorOutput execute(String[] cmdarray) throws Exception;

    public CommandExecutorOutput execute(String[] cmdarray, String[] envp) throws Exception;

    public CommandExecutorOutput execute(String[] cmdarray, String[] envp, String currentDir, boolean join) throws Exception;

}
