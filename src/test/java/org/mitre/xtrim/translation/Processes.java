package org.mitre.xtrim.translation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the project's scripts and main classes as their own processes, as the README does. */
public final class Processes {
    public static final String CLASSPATH = "target/classes" + File.pathSeparator + "target/lib/*";

    private Processes() {
    }

    public static String[] java(String mainClass, String... args) {
        List command = new ArrayList(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", CLASSPATH, mainClass));
        command.addAll(Arrays.asList(args));
        return (String[]) command.toArray(new String[0]);
    }

    /** Starts the command in the background, its output going to the log file. */
    public static Process start(File log, String... command) throws IOException {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** Runs the command to its end with the given input, checks its exit code, returns its output. */
    public static String run(int exitCode, String input, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        OutputStream in = p.getOutputStream();
        in.write(input.getBytes(StandardCharsets.UTF_8));
        in.close();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, exitCode, p.waitFor());
        return output;
    }

    public static void stop(Process p) {
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
    }
}
