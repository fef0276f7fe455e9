/*
 * Declares reading, validating and updating named string properties; each call may throw
 * BundleBackendException carrying a property name and ErrorInfo.
 */
package com.jetbrains.bundle.api.properties;

import com.jetbrains.bundle.api.exceptions.BundleBackendException;

import org.jetbrains.annotations.NotNull;

public interface BundlePropertiesService {

  void updateProperty(@NotNull String propertyName, @NotNull String value)
    throws BundleBackendException;

  /**
   * Same as the two-argument update, plus a flag for skipping validation.
   */
  void updateProperty(@NotNull String propertyName, @NotNull String value, boolean skipValidation)
    throws BundleBackendException;

  void validateProperty(@NotNull String propertyName, @NotNull String value)
    throws BundleBackendException;

  String getProperty(@NotNull String propertyName) throws BundleBackendException;
}
