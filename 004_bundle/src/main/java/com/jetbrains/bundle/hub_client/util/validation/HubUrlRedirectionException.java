/*
 * Validation failure caused by an HTTP redirect, exposing where the redirect points.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import java.net.URI;

import javax.ws.rs.RedirectionException;

import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubUrlRedirectionException extends HubUrlValidationException {

  public HubUrlRedirectionException(String message, ServiceCredentialsValidationResult.Status status, @NotNull RedirectionException cause) {
    super(message, status, cause);
  }

  @Nullable
  public URI getLocation() {
    // The constructor accepts only a RedirectionException as cause, and a cause passed to the
    // constructor cannot be replaced later, so this cast succeeds; the location may be null.
    return ((RedirectionException) getCause()).getLocation();
  }
}
