/*
 * A checked exception that carries two values: how many milliseconds the caller should wait and
 * how many failed attempts were counted. No message is passed to the parent class, so getMessage
 * returns null.
 */
package com.jetbrains.bundle.util.auth.exceptions;

public class TooManyFailedAuthAttemptsException extends Exception {
  private final long myIntervalToWaitInMillis;
  private final int myFailedAttemptsCount;

  public TooManyFailedAuthAttemptsException(long intervalToWaitInMillis, int failedAttemptsCount) {
    myIntervalToWaitInMillis = intervalToWaitInMillis;
    myFailedAttemptsCount = failedAttemptsCount;
  }

  public long getIntervalToWaitInMillis() {
    return myIntervalToWaitInMillis;
  }

  public int getFailedAttemptsCount() {
    return myFailedAttemptsCount;
  }
}
