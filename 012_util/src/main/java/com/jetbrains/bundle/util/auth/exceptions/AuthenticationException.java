/*
 * Signals a failed authentication and carries the token storage file that the failed result
 * reported, so callers can find it.
 */
package com.jetbrains.bundle.util.auth.exceptions;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/*todo analyze is it exception or result object*/
public class AuthenticationException extends Exception {
  @NotNull
  private final File myTokenStorage;

  public AuthenticationException(@NotNull File tokenStorage) {
    myTokenStorage = tokenStorage;
  }

  @NotNull
  public File getTokenStorage() {
    return myTokenStorage;
  }
}
