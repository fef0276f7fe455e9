package com.jetbrains.bundle.api.internal.auth;

import org.jetbrains.annotations.NotNull;

/**
 * BundleFacade extends this interface. The credentials arrive as one string.
 */
public interface AuthService {

    /**
     * Tries to authenticate a user with passed credentials.
     *
     * @param credentials the user credentials
     *
     * @return {@link AuthResult}
     */
    @NotNull
    AuthResult authenticate(@NotNull String credentials);

}
