/*
 * Internal service that, before the base start, creates the bundle facade and registers it with
 * BundleFacadeDelegate. The facade is given the backend API token from the service properties and
 * the token storage file. The nested provider puts that same token into every service's properties
 * when a bundleBackend descriptor is present. It reads the token from a file in bundleBackend's
 * internal conf dir and regenerates it when needed. The file also records the run id that produced
 * the token, which decides whether a fresh start may reuse it.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.PropertiesProvider;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.api.internal.backend.impl.BundleFacadeDelegate;
import com.jetbrains.bundle.api.internal.backend.impl.BundleFacadeImpl;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class BundleBackendService extends BundledInternalService {
  /**
   * Stored next to the token so a later start can tell whether the token came from the current
   * run.
   */
  private static final String RUN_ID_PROPERTY = "runId";

  @NotNull private final BundleState myBundleState;

  public BundleBackendService(@NotNull ServiceDescriptor serviceDescriptor,
                              String serviceStatusURL,
                              @NotNull BundleState bundleState,
                              @NotNull ServicesContainer hostingServletContainer) {
    super(serviceDescriptor, serviceStatusURL, bundleState.getEnvironment(), hostingServletContainer,
          bundleState.getContextHolder());
    myBundleState = bundleState;
  }


  @Override
  public void doStart() throws StartupException {
    Properties properties = getProperties();
    // The token is a mandatory prefixed property here, which the provider below puts into the
    // service properties.
    BundleFacadeImpl bundleFacade = new BundleFacadeImpl(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(
      properties, BundleProperty.BACKEND_API_TOKEN.getPrefixedName()), myBundleState,
      BundleBackendPropertyProvider.getBundleBackendStorage(myBundleState.getEnvironment()));

    // Set before super.doStart(), so the facade is available through the delegate during the base
    // start.
    BundleFacadeDelegate.setBundleFacade(bundleFacade);

    super.doStart();
  }


  public static class BundleBackendPropertyProvider implements PropertiesProvider {
    private final BundleState myBundleState;
    private final List<ServiceDescriptor> myServices;

    public BundleBackendPropertyProvider(@NotNull BundleState bundleState,
                                         @NotNull List<ServiceDescriptor> services) {
      myBundleState = bundleState;
      myServices = services;
    }

    @Override
    public void addToServiceProperties(@NotNull ServiceDescriptor descriptor, @NotNull Properties serviceProperties) {
      // Runs for every descriptor; the token file is read, and possibly rewritten, on each call.
      if (findService(myServices, "bundleBackend") != null) {
        serviceProperties.setProperty(BundleProperty.BACKEND_API_TOKEN.getPrefixedName(), getBundleBackendToken(myBundleState.getEnvironment()));
      }
    }

    @NotNull
    private static File getBundleBackendStorage(@NotNull final BundleEnvironment environment) {
      // The same file is used by doStart and by the provider, so both see one token.
      File confDir = environment.getInternalServiceConfDir("bundleBackend");
      return new File(confDir, "backendToken.properties");
    }

    @NotNull
    private String getBundleBackendToken(@NotNull final BundleEnvironment environment) {
      return getToken(regenerateTokenIfNeeded(getBundleBackendStorage(environment)));
    }

    @NotNull
    private Properties regenerateTokenIfNeeded(@NotNull final File bundleBackendStorageFile) {
      Properties properties =
        bundleBackendStorageFile.exists() ? ConfiguratorUtils.loadPropertiesFile(bundleBackendStorageFile) : new Properties();
  
      String oldToken = getToken(properties);
      String oldRunId = properties.getProperty(RUN_ID_PROPERTY);
      // New token if none is stored, or on a non-restart whose run id differs from the stored one.
      // A restart keeps any stored token; a fresh start with the same run id keeps it; a missing
      // run id on a fresh start forces a new one.
      if (oldToken == null || (!myBundleState.getContextHolder().isRestart() && !myBundleState.getRunId().equals(oldRunId))) {
        createAndStoreNewToken(bundleBackendStorageFile, properties, myBundleState.getRunId());
      }
  
      return properties;
    }
  
    private static String getToken(@NotNull final Properties properties) {
      // Inside the file, the token uses the unprefixed name; service properties use the prefixed
      // name.
      return properties.getProperty(BundleProperty.BACKEND_API_TOKEN.getName());
    }
  
    @NotNull
    private String createAndStoreNewToken(@NotNull final File bundleBackendStorageFile,
                                          @NotNull final Properties properties,
                                          @NotNull final String currentRunId) {
      // Replaces the token and run id in the loaded properties and saves all of them back to the
      // file.
      String bundleBackendToken = ConfiguratorUtils.randomAlphanumeric(200);
      properties.setProperty(BundleProperty.BACKEND_API_TOKEN.getName(), bundleBackendToken);
      properties.setProperty(RUN_ID_PROPERTY, currentRunId);
      ConfiguratorUtils.savePropertiesFile(bundleBackendStorageFile, properties, String.format(
        "Property %s token contains a key that could be used to call internal Bundle backend API", BundleProperty.BACKEND_API_TOKEN.getName()));
  
      return bundleBackendToken;
    }
  
    /**
     * Linear scan; returns the first descriptor with the given id, or null.
     */
    private static ServiceDescriptor findService(@NotNull final List<ServiceDescriptor> allServices, @NotNull final String serviceId) {
      for (ServiceDescriptor descriptor : allServices) {
        if (serviceId.equals(descriptor.getId())) {
          return descriptor;
        }
      }
  
      return null;
    }
  }
}
