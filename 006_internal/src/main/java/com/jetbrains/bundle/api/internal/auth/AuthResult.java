/*
 * Immutable outcome of an authentication attempt returned by AuthService.authenticate. It holds a
 * success or failure code, a message that is not marked @NotNull, and a token storage file that
 * must be non-null even when authentication fails.
 */
package com.jetbrains.bundle.api.internal.auth;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AuthResult {

    public enum Code { SUCCESS, FAILED }

    @NotNull
    private final Code code;
    private final String message;
    @NotNull
    private final File tokenStorage;

    public AuthResult(@NotNull Code code, String message, @NotNull File tokenStorage) {
        this.code = code;
        this.message = message;
        this.tokenStorage = tokenStorage;
    }

    @NotNull
    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @NotNull
    public File getTokenStorage() {
        return tokenStorage;
    }

    /**
     * Identity comparison is enough because enum constants are singletons.
     */
    public final boolean isSuccessful() {
        return Code.SUCCESS == code;
    }

}
