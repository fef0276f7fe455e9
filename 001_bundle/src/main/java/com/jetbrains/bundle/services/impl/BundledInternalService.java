/*
 * Service whose configuration lives in the bundle's internal conf dir for its descriptor id.
 * configure runs the base configuration, then saves every given property to the service config
 * file.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.service.util.ConfiguratorUtils;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class BundledInternalService extends BundledService {
  private final BundleEnvironment myBundleEnvironment;

  public BundledInternalService(final ServiceDescriptor serviceDescriptor,
                                final String serviceStatusURL,
                                final BundleEnvironment environment,
                                @NotNull final ServicesContainer hostingServletContainer,
                                @NotNull final ApplicationContextHolder applicationContextHolder) {
    super(serviceDescriptor, serviceStatusURL, hostingServletContainer, applicationContextHolder);
    myBundleEnvironment = environment;
  }

  /**
   * Stores all given properties in the service config file.
   */
  @Override
  public void configure(@NotNull final Properties properties) {
    super.configure(properties);
    File configFile = getServiceConfigFile();

    // Saves the full Properties set passed in, after base configuration has run.
    ConfiguratorUtils.savePropertiesFile(configFile, properties);
  }

  @NotNull
  @Override
  public File getServiceConfLocation() {
    // Keyed by descriptor id; for bundleBackend this is the same dir that holds
    // backendToken.properties.
    return myBundleEnvironment.getInternalServiceConfDir(getDescriptor().getId());
  }
}
