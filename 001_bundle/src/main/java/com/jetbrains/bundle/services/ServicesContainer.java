/*
 * Contract for a container that starts a service by id and returns that service's class loader,
 * and later stops it by the same id.
 */
package com.jetbrains.bundle.services;

import com.jetbrains.launcher.exceptions.StartupException;

import org.jetbrains.annotations.NotNull;

public interface ServicesContainer {
  @NotNull ClassLoader startServiceInContainer(@NotNull final String serviceId) throws StartupException;

  void stopServiceInContainer(@NotNull final String serviceId);

}
