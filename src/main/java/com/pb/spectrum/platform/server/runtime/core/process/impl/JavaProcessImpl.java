/*
 * Collects a child JVM's settings through the setters and launches it in start, which builds the
 * command line, starts the process, streams its merged output into this log and hooks the
 * callbacks to its exit. The settings must be set before start, because start reads them only
 * then. The launched process is kept in a volatile field so getExitCode and destroy can read it
 * from other threads.
 */
package com.pb.spectrum.platform.server.runtime.core.process.impl;

import com.pb.spectrum.platform.server.common.ClassPath;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcess;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A child JVM: {@code java <vm args> -D<properties> -cp <class path> <main class> <arguments>}. Its
 * output goes to this server's log; its standard input stays open while this server runs, so the
 * child can tell when the server is gone.
 */
public class JavaProcessImpl implements JavaProcess {

    private static final Logger logger = LoggerFactory.getLogger(JavaProcessImpl.class);

    private final String id;
    private final String mainClass;
    private final String javaHome;
    private final List<String> vmArgs = new ArrayList<>();
    /**
     * Stored already as -Dname=value, one command-line argument each.
     */
    private final List<String> properties = new ArrayList<>();
    private final List<String> arguments = new ArrayList<>();
    /**
     * Copy-on-write, so a callback added while the exit handler iterates does not disturb it.
     */
    private final List<JavaProcessCallback> callbacks = new CopyOnWriteArrayList<>();
    private File workingDirectory;
    private ClassPath classPath;
    private Properties environment;
    private volatile Process process;

    JavaProcessImpl(String id, String mainClass, String javaHome) {
        this.id = id;
        this.mainClass = mainClass;
        this.javaHome = javaHome;
    }

    @Override
    public void setWorkingDirectory(File directory) {
        this.workingDirectory = directory;
    }

    @Override
    public void addVmArg(String vmArg) {
        vmArgs.add(vmArg);
    }

    @Override
    public void setClassPath(ClassPath classPath) {
        this.classPath = classPath;
    }

    @Override
    public void addProperty(String name, String value) {
        properties.add("-D" + name + "=" + value);
    }

    @Override
    public void setEnvironment(Properties variables) {
        this.environment = variables;
    }

    @Override
    public void addArgument(String argument) {
        arguments.add(argument);
    }

    @Override
    public void addCallback(JavaProcessCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void start() throws IOException {
        // Options must come before the main class, since the JVM passes everything after it to the
        // program; e.g. home /opt/jdk, vm arg -Xmx1g and property a=b give /opt/jdk/bin/java
        // -Xmx1g -Da=b -cp <path> Main <args>.
        List<String> command = new ArrayList<>();
        command.add(javaHome + File.separator + "bin" + File.separator + "java");
        command.addAll(vmArgs);
        command.addAll(properties);
        if (classPath != null) {
            command.add("-cp");
            command.add(classPath.toString());
        }
        command.add(mainClass);
        command.addAll(arguments);

        // Standard error is merged into standard output so one reader thread drains both; a null
        // working directory means this server's own.
        ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true);
        if (environment != null) {
            Map<String, String> env = builder.environment();
            // When an environment is given it replaces, not extends, the inherited one; null keeps
            // this server's variables.
            env.clear();
            for (String name : environment.stringPropertyNames()) {
                env.put(name, environment.getProperty(name));
            }
        }
        logger.debug("Starting process {}: {}", id, command);
        Process started = builder.start();
        process = started;

        // Reads until end of stream; draining the output keeps the child from blocking on a full
        // pipe.
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), Charset.defaultCharset()))) {
                reader.lines().forEach(line -> logger.info("[{}] {}", id, line));
            } catch (IOException | RuntimeException e) {
                logger.debug("Output of process {} ended", id, e);
            }
        }, "output of " + id);
        // A daemon thread does not keep this server's JVM alive.
        output.setDaemon(true);
        output.start();

        // Runs once when the child exits, handing each callback its exit value.
        started.onExit().thenAccept(ended -> {
            callbacks.forEach(callback -> callback.processEnded(id, ended.exitValue()));
        });
    }

    @Override
    public int getExitCode() {
        Process current = process;
        // Before start and while running this gives 0, the same value as a clean exit.
        return current == null || current.isAlive() ? 0 : current.exitValue();
    }

    @Override
    public void destroy() {
        Process current = process;
        // Before start there is no process, so nothing happens.
        if (current != null) {
            current.destroy();
        }
    }
}
