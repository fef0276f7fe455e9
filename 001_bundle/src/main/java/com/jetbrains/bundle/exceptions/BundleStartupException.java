/*
 * Unchecked startup failure that carries the exit code the launcher should use. Constructors that
 * take no exit code fall back to AppExitCode.EXIT. convertToStartupException turns it into the
 * launcher's StartupException with the same code and message.
 */
package com.jetbrains.bundle.exceptions;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.exceptions.StartupException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BundleStartupException extends RuntimeException {

    @NotNull
    private final AppExitCode myExitCode;

    public BundleStartupException(@Nullable String message) {
        this(message, null);
    }

    public BundleStartupException(@Nullable String message, @Nullable Throwable cause) {
        this(AppExitCode.EXIT, message, cause);
    }

    public BundleStartupException(@NotNull AppExitCode exitCode, @Nullable String message) {
        this(exitCode, message, null);
    }

    public BundleStartupException(@NotNull AppExitCode exitCode, @Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
        myExitCode = exitCode;
    }

    @NotNull
    public StartupException convertToStartupException() {
        // This exception becomes the cause, so its stack trace is kept in the converted exception.
        return new StartupException(myExitCode, getMessage(), this);
    }

    @NotNull
    public AppExitCode getExitCode() {
        return myExitCode;
    }
}
