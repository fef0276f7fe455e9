package com.jetbrains.bundle.exceptions;

import org.jetbrains.annotations.Nullable;

/**
 * The bundle configuration is invalid or inconsistent. The message is shown to the user.
 */
public class BadConfigurationException extends RuntimeException {

    /**
     * Unchecked, so configuration code can throw it without declaring it.
     */
    public BadConfigurationException(@Nullable String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying error; only the message is meant for the user.
     */
    public BadConfigurationException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
