/*
 * Extends the bundled external service so that after the base configuration, a configure callback
 * class named in the service descriptor is loaded from the service's lib directory. Its perform
 * method is then invoked with a parameter map. The map carries a copy of the stored properties,
 * the service home path, the canonical config location and the debug flag as a string. Any failure
 * while building the map or making the call is rethrown as a StatusException carrying the original
 * message and cause.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.service.util.ClazzLoader;
import com.jetbrains.service.util.StatusException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundled external service that calls the configure callback of the service after configuration.
 *
 * @see ServiceBase
 */
@SuppressWarnings("UnusedDeclaration")
public class BundledNonCliService extends BundledExternalService {

  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  public BundledNonCliService(@NotNull final ServiceDescriptor serviceDescriptor,
                              final String serviceStatusURL,
                              @NotNull final ServicesContainer hostingContainer,
                              @NotNull final ApplicationContextHolder applicationContextHolder) {
    super(serviceDescriptor, serviceStatusURL, hostingContainer, applicationContextHolder);
  }

  @Override
  public void configure(@NotNull final Properties properties) {
    // The base configuration runs first, and the callback is reached only if that call returns
    // normally.
    super.configure(properties);
    executeConfigureCallback();
  }

  private void executeConfigureCallback() {
    try {
      final Map<String, Object> parameters = new HashMap<String, Object>();
      // clone() hands the callback a separate Properties table, so entries it adds or removes do
      // not change this service's own properties.
      parameters.put("jetbrains.service.config.properties.map", getProperties().clone());
      parameters.put("jetbrains.service.home.path", getServiceHome().toString());
      parameters.put("jetbrains.service.config.path", getServiceConfLocation().getCanonicalPath());
      parameters.put("jetbrains.debug.enabled", String.valueOf(getApplicationContextHolder().isDebugEnabled()));

      // The callback class is resolved against the lib folder under the service home and must
      // expose a method named perform that takes a single Map.
      ClazzLoader.callMethod(new File[]{getServiceHome().resolve("lib").toFile()}, getDescriptor().getConfigureCallbackClass(),
                             "perform", new Class<?>[]{Map.class}, new Object[]{parameters});
    } catch (Exception e) {
      throw new StatusException("Error during service configuration: " + e.getMessage(), e);
    }
  }
}
