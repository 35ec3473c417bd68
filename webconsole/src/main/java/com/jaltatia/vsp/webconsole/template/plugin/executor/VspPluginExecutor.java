/*
 * Declares ways to run an external command: script and command forms, each with or without a
 * working directory, plus quiet variants that declare no exception.
 */
package com.jaltatia.vsp.webconsole.template.plugin.executor;

public interface VspPluginExecutor {
    public String executeShellScriptQuietly(String[] pluginExecutable);
    public String executeShellScript(String[] pluginExecutable) throws Exception;
    public String executeShellScript(String[] pluginExecutable, String execDir) throws Exception;

    public String executeShellCommandQuietly(String[] command);
    public String executeShellCommand(String[] command) throws Exception;
    public String executeShellCommand(String[] command, String execDir) throws Exception;

}
