/*
 * Error body for the too-many-failed-logins case, built by RequestErrorHandler. It copies the
 * code, message and parameters of a base ErrorJSON and adds the wait time in milliseconds and the
 * failure count, which are serialized through their getters.
 */
package com.jetbrains.bundle.backend.model.error;

import com.jetbrains.bundle.client.model.ErrorJSON;

import org.jetbrains.annotations.NotNull;

public class TooManyFailedAuthAttemptsResult extends ErrorJSON {
  private final long timeToWaitInMillis;
  private final int failedAttemptsCount;

  public TooManyFailedAuthAttemptsResult(@NotNull ErrorJSON errorInfo, final long timeToWaitInMillis, final int failedAttemptsCount) {
    super(errorInfo);
    this.timeToWaitInMillis = timeToWaitInMillis;
    this.failedAttemptsCount = failedAttemptsCount;
  }

  public long getTimeToWaitInMillis() {
    return timeToWaitInMillis;
  }

  public int getFailedAttemptsCount() {
    return failedAttemptsCount;
  }
}
