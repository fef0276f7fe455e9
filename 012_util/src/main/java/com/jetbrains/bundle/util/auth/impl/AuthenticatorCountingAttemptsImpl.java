/*
 * Wraps the inherited token check with a failure counter kept on the instance. Each failed check
 * adds one to the counter and records the time, and a successful check resets the counter to zero.
 * Once the counter has reached the limit, calls are refused before the token is checked at all.
 * The counter and the time are shared by every caller of the same instance.
 */
package com.jetbrains.bundle.util.auth.impl;

import com.jetbrains.bundle.api.internal.auth.AuthService;
import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;
import com.jetbrains.bundle.util.auth.exceptions.TooManyFailedAuthAttemptsException;

import org.jetbrains.annotations.NotNull;

/**
 * Checks tokens like {@link SimpleAuthenticator}; after {@link #MAX_FAILED_ATTEMPTS} failures in a row
 * it refuses every attempt until {@link #BLOCK_INTERVAL_MILLIS} has passed since the last failure.
 */
public class AuthenticatorCountingAttemptsImpl extends SimpleAuthenticator {
  static final int MAX_FAILED_ATTEMPTS = 5;
  static final long BLOCK_INTERVAL_MILLIS = 60 * 1000L;

  private int failedAttemptsCount;
  private long lastFailureTime;

  public AuthenticatorCountingAttemptsImpl(@NotNull AuthService authService) {
    super(authService);
  }

  /**
   * Synchronized so that reading the counter, checking the token and updating the counter happen
   * as one step, even when callers run on several threads.
   */
  @Override
  public synchronized void authenticate(final String awcToken) throws AuthenticationException, TooManyFailedAuthAttemptsException {
    if (failedAttemptsCount >= MAX_FAILED_ATTEMPTS) {
      // The wait counts from the last failure, not from when the limit was first reached. For
      // example, a fifth failure at 10 000 ms blocks calls until 70 000 ms. The counter is not
      // reset when the wait ends, so one more failure after it blocks again at once.
      long intervalToWait = lastFailureTime + BLOCK_INTERVAL_MILLIS - System.currentTimeMillis();
      if (intervalToWait > 0) {
        throw new TooManyFailedAuthAttemptsException(intervalToWait, failedAttemptsCount);
      }
    }
    try {
      super.authenticate(awcToken);
      failedAttemptsCount = 0;
    } catch (AuthenticationException e) {
      failedAttemptsCount++;
      lastFailureTime = System.currentTimeMillis();
      throw e;
    }
  }
}
