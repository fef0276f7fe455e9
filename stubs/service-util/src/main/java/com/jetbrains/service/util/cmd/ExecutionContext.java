/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.cmd;

import java.util.EnumMap;

/**
 * Options of {@link CmdUtil#executeCommandWithExitCode}: timeouts in milliseconds (Integer) and console echo (Boolean).
 */
public class ExecutionContext extends EnumMap<ExecutionContext.Param, Object> {
    public enum Param {
        /** How long the command may run before it is killed (default 10 minutes). */
        executionTimeoutInMillis,
        /** How long to wait for the rest of the output once the command has ended (default 1 second). */
        outputWaitTimeoutInMillis,
        /** Whether the output is echoed to the console while the command runs (default true). */
        logOutputToConsole
    }

    public ExecutionContext() {
        super(Param.class);
    }
}
