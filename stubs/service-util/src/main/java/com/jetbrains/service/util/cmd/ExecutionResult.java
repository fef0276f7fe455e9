/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.cmd;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of a finished external command.
 */
public class ExecutionResult {
    public final int exitCode;
    @NotNull
    public final String myCommandOutput;
    @NotNull
    public final String myCommandError;

    public ExecutionResult(int exitCode, @NotNull String commandOutput, @NotNull String commandError) {
        this.exitCode = exitCode;
        myCommandOutput = commandOutput;
        myCommandError = commandError;
    }
}
