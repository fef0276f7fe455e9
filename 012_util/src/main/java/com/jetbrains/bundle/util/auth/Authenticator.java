package com.jetbrains.bundle.util.auth;

import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;
import com.jetbrains.bundle.util.auth.exceptions.TooManyFailedAuthAttemptsException;

/**
 * Failure is reported by exception, not by a return value.
 */
public interface Authenticator {
  /**
   * @throws AuthenticationException in case of authentication was failed
   */
  void authenticate(final String awcToken) throws AuthenticationException, TooManyFailedAuthAttemptsException;
}
