/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.cmd;

import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.SystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs service and launcher scripts as external processes.
 */
public final class CmdUtil {
    private static final int DEFAULT_EXECUTION_TIMEOUT_MS = 10 * 60 * 1000;
    private static final int DEFAULT_OUTPUT_WAIT_TIMEOUT_MS = 1000;

    private CmdUtil() {
    }

    /**
     * The platform's form of a script under the folder: {@code <script>.bat} or {@code <script>.cmd} on Windows,
     * {@code <script>.sh} elsewhere, whichever exists, else the script path as given.
     *
     * @return absolute path of the script
     */
    @NotNull
    public static String getScriptName(@NotNull Path folder, @NotNull String script) {
        Path path = folder.resolve(script).toAbsolutePath();
        String[] extensions = SystemUtil.isWindows() ? new String[]{".bat", ".cmd", ".exe"} : new String[]{".sh"};
        for (String extension : extensions) {
            Path candidate = path.resolveSibling(path.getFileName() + extension);
            if (!path.toString().endsWith(extension) && Files.isRegularFile(candidate)) {
                return candidate.toString();
            }
        }
        return path.toString();
    }

    @NotNull
    public static String buildCommand(@NotNull String command, @Nullable List<String> arguments) {
        StringBuilder result = new StringBuilder(command);
        if (arguments != null) {
            for (String argument : arguments) {
                result.append(' ').append(argument);
            }
        }
        return result.toString();
    }

    /**
     * Runs the command with the arguments and then the additional arguments in the working folder, and waits for it.
     * A non-zero exit code is returned, not thrown.
     *
     * @param logName prefix of the lines echoed to the console
     * @param context options, null for the defaults
     * @throws ExecuteServiceCommandException if the command does not end within the execution timeout (it is killed then)
     * @throws StatusException if the command can not be started
     */
    @NotNull
    public static ExecutionResult executeCommandWithExitCode(@NotNull String command,
                                                             @NotNull Path workingDir,
                                                             @NotNull String logName,
                                                             @NotNull List<String> arguments,
                                                             @NotNull List<String> additionalArguments,
                                                             @Nullable ExecutionContext context) {
        List<String> commandLine = new ArrayList<>();
        if (SystemUtil.isWindows() && (command.endsWith(".bat") || command.endsWith(".cmd"))) {
            commandLine.add("cmd.exe");
            commandLine.add("/c");
        } else if (!SystemUtil.isWindows() && command.endsWith(".sh") && !Files.isExecutable(workingDir.resolve(command))) {
            commandLine.add("/bin/sh");
        }
        commandLine.add(command);
        commandLine.addAll(arguments);
        commandLine.addAll(additionalArguments);

        boolean echo = !Boolean.FALSE.equals(get(context, ExecutionContext.Param.logOutputToConsole, true));
        Process process;
        try {
            process = new ProcessBuilder(commandLine).directory(workingDir.toFile()).start();
        } catch (IOException e) {
            throw new StatusException(String.format("Can not run [%s]: %s", String.join(" ", commandLine), e.getMessage()), e);
        }
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
            // the command gets no input either way
        }
        StringBuilder output = new StringBuilder();
        StringBuilder error = new StringBuilder();
        Thread outputReader = startReader(process.getInputStream(), output, logName, echo);
        Thread errorReader = startReader(process.getErrorStream(), error, logName, echo);
        try {
            int executionTimeout = ((Number)get(context, ExecutionContext.Param.executionTimeoutInMillis, DEFAULT_EXECUTION_TIMEOUT_MS)).intValue();
            int outputWaitTimeout = ((Number)get(context, ExecutionContext.Param.outputWaitTimeoutInMillis, DEFAULT_OUTPUT_WAIT_TIMEOUT_MS)).intValue();
            boolean finished = process.waitFor(executionTimeout, TimeUnit.MILLISECONDS);
            if (!finished) {
                process.destroyForcibly();
            }
            outputReader.join(outputWaitTimeout);
            errorReader.join(outputWaitTimeout);
            ExecutionResult result;
            synchronized (output) {
                synchronized (error) {
                    result = new ExecutionResult(finished ? process.exitValue() : -1, output.toString(), error.toString());
                }
            }
            if (!finished) {
                throw new ExecuteServiceCommandException(String.format("[%s] did not finish within %s ms and was killed",
                                                                       String.join(" ", commandLine), executionTimeout), result);
            }
            return result;
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new StatusException(String.format("Interrupted while waiting for [%s]", String.join(" ", commandLine)), e);
        }
    }

    @NotNull
    private static Object get(@Nullable ExecutionContext context, @NotNull ExecutionContext.Param param, @NotNull Object defaultValue) {
        Object value = context != null ? context.get(param) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * Collects the stream's lines (separated by the line separator), echoing them to the console if asked.
     */
    @NotNull
    private static Thread startReader(@NotNull InputStream stream, @NotNull StringBuilder collected, @NotNull String logName, boolean echo) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (collected) {
                        if (collected.length() > 0) {
                            collected.append(System.lineSeparator());
                        }
                        collected.append(line);
                    }
                    if (echo) {
                        System.out.println("[" + logName + "] " + line);
                    }
                }
            } catch (IOException ignored) {
                // the process has gone
            }
        }, "output of " + logName);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
