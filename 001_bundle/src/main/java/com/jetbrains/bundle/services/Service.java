/*
 * Contract for a managed service: it is configured from properties, started and stopped with a
 * forced flag and an exit code, and reports its status and descriptor. It also lists the system
 * properties needed to launch it.
 */
package com.jetbrains.bundle.services;

import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.exceptions.StartupException;

import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public interface Service {
  void start() throws StartupException;

  void stop(boolean forced, @NotNull AppExitCode appExitCode);

  @NotNull StatusDescriptor status();

  void configure(@NotNull Properties properties);

  @NotNull ServiceDescriptor getDescriptor();

  /**
   * list System Properties which should be set to launch the service
   */
  @NotNull Map<String, String> listSystemProperties();
}
