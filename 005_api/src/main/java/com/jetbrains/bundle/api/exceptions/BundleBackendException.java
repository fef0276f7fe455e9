/*
 * Checked exception pairing a property name with an ErrorInfo; its message is the ErrorInfo's
 * error message.
 */
package com.jetbrains.bundle.api.exceptions;

import com.jetbrains.bundle.api.model.ErrorInfo;

import org.jetbrains.annotations.NotNull;

public class BundleBackendException extends Exception {

  private final String myPropertyName;
  private final ErrorInfo myErrorInfo;

  public BundleBackendException(@NotNull String propertyName, @NotNull ErrorInfo errorInfo) {
    // Dereferences errorInfo, so a null argument throws before any field is set.
    super(errorInfo.getErrorMessage());

    myPropertyName = propertyName;
    myErrorInfo = errorInfo;
  }

  public String getPropertyName() {
    return myPropertyName;
  }

  public ErrorInfo getErrorInfo() {
    return myErrorInfo;
  }
}
