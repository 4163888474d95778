/*
 * Launches a test main class in a separate JVM that reuses this JVM's java binary and class path.
 * The class runs in the given working directory, and its merged stdout and stderr go to a file
 * there.
 */
package com.ixvovia.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a main class of the tests in a new JVM, in the given working directory.
 */
public final class ChildJvm {
    private ChildJvm() {
    }

    public static Process start(File directory, List<String> jvmOptions, Class<?> main, String... args) throws IOException {
        final List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout and written to <SimpleName>.out in the working directory,
        // which is where callers look for console output.
        return new ProcessBuilder(command).directory(directory).redirectErrorStream(true)
                .redirectOutput(new File(directory, main.getSimpleName() + ".out")).start();
    }
}
