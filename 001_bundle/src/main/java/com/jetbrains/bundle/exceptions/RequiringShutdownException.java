/*
 * Unchecked exception asking for a shutdown with a given exit code and soft flag. The three
 * constructors differ only in how message and cause are set.
 */
package com.jetbrains.bundle.exceptions;

import com.jetbrains.launcher.AppExitCode;

public class RequiringShutdownException extends RuntimeException {

  private final AppExitCode shutdownExitCode;
  private final boolean mySoftFlag;

  public RequiringShutdownException(String message, AppExitCode shutdownExitCode, boolean soft) {
    super(message);
    this.shutdownExitCode = shutdownExitCode;
    mySoftFlag = soft;
  }

  public RequiringShutdownException(String message, Throwable cause, AppExitCode shutdownExitCode, boolean soft) {
    super(message, cause);
    this.shutdownExitCode = shutdownExitCode;
    mySoftFlag = soft;
  }

  public RequiringShutdownException(Throwable cause, AppExitCode shutdownExitCode, boolean soft) {
    // With only a cause, Throwable takes the message from the cause's toString, or null if the
    // cause is null.
    super(cause);
    this.shutdownExitCode = shutdownExitCode;
    mySoftFlag = soft;
  }

  public AppExitCode getShutdownExitCode() {
    return shutdownExitCode;
  }

  public boolean isSoftFlag() {
    return mySoftFlag;
  }
}
