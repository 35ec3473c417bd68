package com.jaltatia.vsp.webconsole.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a main class in a JVM of its own, as the README runs it with mvn exec:java: on the tests'
 * class path, in the given working folder, with the given folder in front of PATH.
 */
public class MainRunner {

    /**
     * @param dir the working folder
     * @param path put in front of PATH, or null
     * @param until a text: once a line holds it, the JVM is stopped; null to let it end
     * @param javaArgs system properties, the main class and its arguments
     * @return the lines it printed, on stdout and stderr, up to the one holding until
     */
    public static List<String> run(File dir, String path, String until, String... javaArgs) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(Arrays.asList(javaArgs));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        if (path != null) {
            builder.environment().put("PATH", new File(path).getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        }
        Process process = builder.start();
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
            if (until != null && line.contains(until)) {
                break;
            }
        }
        process.destroy();
        process.waitFor();
        return lines;
    }
}
