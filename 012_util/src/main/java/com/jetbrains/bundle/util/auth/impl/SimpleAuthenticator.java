/*
 * Checks a token by passing it to the AuthService given at construction. An unsuccessful
 * AuthResult becomes an AuthenticationException that carries that result's token storage file.
 */
package com.jetbrains.bundle.util.auth.impl;

import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.api.internal.auth.AuthService;
import com.jetbrains.bundle.util.auth.Authenticator;
import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;
import com.jetbrains.bundle.util.auth.exceptions.TooManyFailedAuthAttemptsException;

import org.jetbrains.annotations.NotNull;

public class SimpleAuthenticator implements Authenticator {
  @NotNull
  private final AuthService authService;

  public SimpleAuthenticator(@NotNull AuthService authService) {
    this.authService = authService;
  }

  @Override
  public void authenticate(final String awcToken) throws AuthenticationException, TooManyFailedAuthAttemptsException {
    // A null token is sent as an empty string and any other token is trimmed, so the service never
    // receives null or surrounding whitespace.
    final AuthResult authResult = authService.authenticate(awcToken != null ? awcToken.trim() : "");
    if (!authResult.isSuccessful()) {
      throw new AuthenticationException(authResult.getTokenStorage());
    }
  }

  /**
   * Package-private, so only code in this package can reach the delegate service.
   */
  @NotNull
  AuthService getAuthService() {
    return authService;
  }
}
