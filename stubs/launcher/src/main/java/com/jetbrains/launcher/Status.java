/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum Status {
    STARTING, RUNNING, CONFIGURING, SHUTTING_DOWN, SHUT_DOWN, ERROR;

    /** The constant whose name is the given text (case and surrounding blanks ignored); ERROR for anything else. */
    @NotNull
    public static Status parse(@Nullable String text) {
        for (Status status : values()) {
            if (text != null && status.name().equalsIgnoreCase(text.trim())) {
                return status;
            }
        }
        return ERROR;
    }
}
