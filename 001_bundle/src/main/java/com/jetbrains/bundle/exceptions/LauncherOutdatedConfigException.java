/*
 * Unchecked exception carrying only a message, which may be null.
 */
package com.jetbrains.bundle.exceptions;

import org.jetbrains.annotations.Nullable;

public class LauncherOutdatedConfigException extends RuntimeException {

  public LauncherOutdatedConfigException(@Nullable String message) {
    super(message);
  }
}
