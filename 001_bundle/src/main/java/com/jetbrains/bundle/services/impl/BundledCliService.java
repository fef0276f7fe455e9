/*
 * External bundled service that also holds a CliService built from the same descriptor and context
 * holder. Configuration goes to both the base class and the CliService. The system properties
 * needed for launch come only from the CliService.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.services.ServicesContainer;

import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class BundledCliService extends BundledExternalService {
  private final CliService myCliService;

  public BundledCliService(@NotNull final ServiceDescriptor serviceDescriptor,
                           final String serviceStatusURL,
                           @NotNull final ServicesContainer hostingContainer,
                           @NotNull final ApplicationContextHolder applicationContextHolder) {
    super(serviceDescriptor, serviceStatusURL, hostingContainer, applicationContextHolder);
    myCliService = new CliService(serviceDescriptor, applicationContextHolder);
  }

  @Override
  public void configure(@NotNull final Properties properties) {
    // Base configuration runs first; the CliService then receives the same Properties object.
    super.configure(properties);
    myCliService.configure(properties);
  }

  @Override
  @NotNull
  public Map<String, String> listSystemProperties() {
    return myCliService.listSystemProperties();
  }
}
