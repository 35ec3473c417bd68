package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.PluginRetriever;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

public class PluginRetrieverImpl implements PluginRetriever{

    private CommandExecutor commandExecutor;
    public  PluginRetrieverImpl(CommandExecutor commandExecutor) {
       this.commandExecutor = commandExecutor;
    }
    /**
     * A failed copy is printed and thrown unchecked. Otherwise the base name after the last '/' is
     * returned, and the whole name when there is no '/'.
     */
    public String copyPluginToOVA(String fileName, String ova) {
        // cp filename ova
        String []cmd = new String[3];
        cmd[0] = "/bin/sh";
        cmd[1] = "-c";
        // Both paths are quoted so spaces and shell characters reach cp as single arguments.
        cmd[2] = "/bin/cp " + shellQuote(fileName)  + " " + shellQuote(ova);
        try{

            CommandExecutorOutput ceo = commandExecutor.execute(cmd);
            if (ceo.getExitValue() != 0 )
                throw new Exception("Copy Failed");
        } catch (Exception e){
            System.out.println();
            System.out.println("Could not copy plugin to OVA: " + fileName);
            throw new RuntimeException("Could not copy plugin to OVA: " + fileName, e);
        }
        
        fileName =  fileName.substring(fileName.lastIndexOf("/")+1);
        return fileName;
        
    }

    // wraps an argument in single quotes so the shell takes it literally
    private static String shellQuote(String arg) {
        // Example: a'b becomes 'a'\''b'. A null argument becomes 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }
}
