package com.pb.spectrum.platform.server.runtime.core.process;

import com.pb.spectrum.platform.server.common.ClassPath;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * A child JVM, configured before {@link #start()}.
 */
public interface JavaProcess {

    void setWorkingDirectory(File directory);

    void addVmArg(String vmArg);

    void setClassPath(ClassPath classPath);

    /** Adds a system property of the child JVM. */
    void addProperty(String name, String value);

    /** Sets the environment variables of the child process. */
    void setEnvironment(Properties variables);

    /** Adds an argument of the main class. */
    void addArgument(String argument);

    void addCallback(JavaProcessCallback callback);

    void start() throws IOException;

    /**
     * Returns 0 while the process runs, otherwise its exit code.
     */
    int getExitCode();

    /** Stops the process if it was started and still runs. */
    void destroy();
}
