/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public class LogSettings {
    private final LogLevel myLogLevel;

    public LogSettings(@NotNull LogLevel logLevel) {
        myLogLevel = logLevel;
    }

    @NotNull
    public LogLevel getLogLevel() {
        return myLogLevel;
    }
}
