/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.cmd;

import org.jetbrains.annotations.NotNull;

/**
 * A service command ended in an unexpected way; keeps what it printed.
 */
public class ExecuteServiceCommandException extends RuntimeException {
    @NotNull
    private final ExecutionResult myResult;

    public ExecuteServiceCommandException(String message, @NotNull ExecutionResult result) {
        super(message);
        myResult = result;
    }

    @NotNull
    public ExecutionResult getCommandExecutionResult() {
        return myResult;
    }
}
