/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

public enum LogLevel {
    INFO, DEBUG;

    public boolean isDebugEnabled() {
        return this == DEBUG;
    }
}
