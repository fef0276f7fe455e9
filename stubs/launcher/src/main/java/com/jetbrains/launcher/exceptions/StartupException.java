/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher.exceptions;

import com.jetbrains.launcher.AppExitCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StartupException extends Exception {
    private final AppExitCode myExitCode;

    public StartupException(@Nullable String message, @Nullable Throwable cause) {
        this(AppExitCode.EXIT, message, cause);
    }

    public StartupException(@NotNull AppExitCode exitCode, @Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
        myExitCode = exitCode;
    }

    @NotNull
    public AppExitCode getExitCode() {
        return myExitCode;
    }
}
