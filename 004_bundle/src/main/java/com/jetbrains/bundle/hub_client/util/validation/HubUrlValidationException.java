/*
 * Unchecked validation failure that carries a credentials validation status along with the usual
 * message and optional cause. Callers can read the status through getStatus.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubUrlValidationException extends RuntimeException {

  private ServiceCredentialsValidationResult.Status status;

  public HubUrlValidationException(@Nullable String message,
                                   @NotNull ServiceCredentialsValidationResult.Status status,
                                   @Nullable Throwable cause) {
    super(message, cause);

    this.status = status;
  }

  public HubUrlValidationException(@Nullable String message,
                                   @NotNull ServiceCredentialsValidationResult.Status status) {
    // The shorter constructor passes a null cause, so getCause returns null.
    this(message, status, null);
  }

  public ServiceCredentialsValidationResult.Status getStatus() {
    return status;
  }
}
