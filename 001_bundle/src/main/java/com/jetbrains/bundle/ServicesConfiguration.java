/*
 * Builds the Properties a service is started with. For every known service it writes network
 * settings, directories, URLs and optional license data, either under no prefix (the service being
 * configured) or under the other service's prefix. Descriptor details go in only for the service
 * itself, or for every service when the target is internal. After that pass, a fixed list of
 * PropertiesProvider instances adds to or overwrites the same object in list order. Ports come
 * from the bundle state's port allocator, so each configuration request can allocate port ranges.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.services.impl.BundleBackendService;
import com.jetbrains.bundle.wizard.WizardConfiguredProperties;
import com.jetbrains.bundle.wizard.WizardPropertiesProvider;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class ServicesConfiguration {
  private static final String LOCALHOST = "127.0.0.1";
  private static final String DEFAULT_LISTEN_VALUE = LOCALHOST;

  /**
   * Every service whose keys are written into each configuration; if two entries share the
   * target's id, both write unprefixed keys and the later one wins.
   */
  private final List<ServiceDescriptor> myAllServices;
  private final WizardConfiguredProperties myWizardConfiguredProperties;
  private final BundleState myBundleState;

  public ServicesConfiguration(List<ServiceDescriptor> allServices, @NotNull BundleState bundleState) {
    myAllServices = allServices;
    // Built once per instance and handed to the wizard provider on every call, so all
    // configurations read the same wizard state.
    myWizardConfiguredProperties = new WizardConfiguredProperties(bundleState.getEnvironment());

    myBundleState = bundleState;
  }

  /**
   * Writes one service's keys into the target's properties. Prefix choice, e.g. configuring "a":
   * adding "a" writes "port", while adding "b" writes the helper's prefix for "b" followed by
   * "port".
   */
  private void addServiceConfiguration(Properties properties, ServiceDescriptor beingConfiguredService,
                              ServiceDescriptor serviceWhichPropertiesWeAdding) {
    boolean areTheSameServices = beingConfiguredService.getId().equals(serviceWhichPropertiesWeAdding.getId());

    String propertyPrefix = areTheSameServices
                            ? ""
                            : PropertiesBasedConfigurationHelper.getHelper().constructServicePrefix(serviceWhichPropertiesWeAdding.getId());

    String id = serviceWhichPropertiesWeAdding.getId();

    // Network settings go first; the directory calls below pass the added service's internal flag,
    // so internal and non-internal services can resolve to different locations.
    setNetworkSettings(properties, propertyPrefix, id, myBundleState);
    properties.setProperty(propertyPrefix + ServiceProperties.DATA_DIR_PROPERTY,
                           myBundleState.getProperties().getDataDirectory(id, serviceWhichPropertiesWeAdding.isInternal()).toString());
    properties.setProperty(propertyPrefix + ServiceProperties.BACKUPS_DIR_PROPERTY,
                           myBundleState.getProperties().getBackupsDirectory(id, serviceWhichPropertiesWeAdding.isInternal()).toString());
    properties.setProperty(propertyPrefix + ServiceProperties.LOGS_DIR_PROPERTY,
                           myBundleState.getProperties().getLogsDirectory(id, serviceWhichPropertiesWeAdding.isInternal()).toString());
    properties.setProperty(propertyPrefix + ServiceProperties.TEMP_DIR_PROPERTY,
                           myBundleState.getProperties().getTempDirectory(id, serviceWhichPropertiesWeAdding.isInternal()).toString());

    properties.setProperty(propertyPrefix + "id", serviceWhichPropertiesWeAdding.getId());
    properties.setProperty(
            propertyPrefix + "context",
            myBundleState.getProperties().getFullServiceUrlPath(serviceWhichPropertiesWeAdding)
    );
    // Uses the same lookup as the public getServiceUrl, so base-url matches what callers of that
    // method get.
    properties.setProperty(propertyPrefix + "base-url", getServiceUrl(serviceWhichPropertiesWeAdding));
    properties.setProperty(propertyPrefix + "service-folder-in-bundle", serviceWhichPropertiesWeAdding.getFullPath().toString());
    setIfNotNull(properties, propertyPrefix + "pre-compressed-formats", serviceWhichPropertiesWeAdding.getPreCompressedFormats());

    // License data is copied only until UpgradeProperties has a previously started product version
    // recorded, i.e. on the first run.
    if (myBundleState.getUpgradeProperties().isCleanInstallationInProgress()) {
      setIfNotNull(properties, propertyPrefix + "license-key", serviceWhichPropertiesWeAdding.getLicenseKey());
      setIfNotNull(properties, propertyPrefix + "license-user-name", serviceWhichPropertiesWeAdding.getLicenseUserName());
    }

    // Written unprefixed and only in the target's own pass, so it applies to the target alone;
    // default and bundled containers keep their access log.
    if (areTheSameServices) {
      if (!myBundleState.isDefaultServiceContainer(serviceWhichPropertiesWeAdding.getId()) && !myBundleState.getBuildProperties().getAllBundledServiceContainers().contains(id)) {
        properties.setProperty("disable-access-log", Boolean.TRUE.toString());
      }
    }

    // Internal targets receive every service's descriptor details; non-internal targets receive
    // only their own.
    if(beingConfiguredService.isInternal() || areTheSameServices) {
      addInternalServiceProperties(properties, propertyPrefix, serviceWhichPropertiesWeAdding);
    }
  }

  private static void setNetworkSettings(Properties properties,
                                         String propertyPrefix,
                                         String id,
                                         BundleState bundleState) {
    String port;
    String listen;
    String host;
    String bundleListenAddress = bundleState.getProperties().getListenAddress();
    // Services inside the default container share the bundle port but listen only on loopback; the
    // container itself does the external listening.
    if (bundleState.getBuildProperties().isBundledInDefaultServiceContainer(id)) {
      port = Integer.toString(bundleState.getProperties().getListenPort());
      listen = LOCALHOST;
      host = ("0.0.0.0".equals(bundleListenAddress)) ? LOCALHOST : bundleListenAddress;
    } else if (bundleState.isDefaultServiceContainer(id)) {
      port = Integer.toString(bundleState.getProperties().getListenPort());
      listen = bundleListenAddress;
      host = ("0.0.0.0".equals(bundleListenAddress)) ? LOCALHOST : bundleListenAddress;
    } else if (bundleState.getBuildProperties().isBundledService(id)) {
      // Allocated under the container's id rather than the service's own, so services in one
      // container ask for the same range key.
      String serviceContainer = bundleState.getBuildProperties().getBundledServices().get(id);
      port = Integer.toString(bundleState.getPortAllocator().allocateRange(serviceContainer));
      listen = LOCALHOST;
      host = LOCALHOST;
    } else {
      port = Integer.toString(bundleState.getPortAllocator().allocateRange(id));
      listen = LOCALHOST;
      host = LOCALHOST;
    }
    properties.setProperty(propertyPrefix + "port", port);
    properties.setProperty(propertyPrefix + "listen", listen);
    properties.setProperty(propertyPrefix + "host", host);
  }

  /**
   * Booleans are written as "true" or "false"; the callback classes and status page path are
   * written only when present.
   */
  private static void addInternalServiceProperties(Properties serviceProperties, String propertyPrefix, ServiceDescriptor anotherServiceDescriptor) {
    serviceProperties.setProperty(propertyPrefix + "is-parent-first-class-loading", String.valueOf(anotherServiceDescriptor.isParentFirstClassLoading()));
    serviceProperties.setProperty(propertyPrefix + "is-internal-service", String.valueOf(anotherServiceDescriptor.isInternal()));
    serviceProperties.setProperty(propertyPrefix + "presentation-service-name", anotherServiceDescriptor.getPresentableName());
    serviceProperties.setProperty(propertyPrefix + "manufacturer", anotherServiceDescriptor.getManufacturer());
    serviceProperties.setProperty(propertyPrefix + "is-annotation-based", String.valueOf(anotherServiceDescriptor.isAnnotationBased()));
    serviceProperties.setProperty(propertyPrefix + "is-web-app", String.valueOf(anotherServiceDescriptor.isWebApp()));
    setIfNotNull(serviceProperties, propertyPrefix + "before-start-callback-class", anotherServiceDescriptor.getBeforeStartCallbackClass());
    setIfNotNull(serviceProperties, propertyPrefix + "after-start-callback-class", anotherServiceDescriptor.getAfterStartCallbackClass());
    setIfNotNull(serviceProperties, propertyPrefix + "status-page-context-path", anotherServiceDescriptor.getStatusPageContextPath());
    setGzipSettings(serviceProperties, propertyPrefix, anotherServiceDescriptor);
  }

  private static void setGzipSettings(Properties serviceProperties, String propertyPrefix, ServiceDescriptor anotherServiceDescriptor) {
    // gzip-enable is always written, because String.valueOf never yields null; the detailed keys
    // below appear only when settings exist, and each is skipped individually when null.
    setIfNotNull(serviceProperties, propertyPrefix + "gzip-enable", String.valueOf(anotherServiceDescriptor.getGzipSettings() != null));

    if (anotherServiceDescriptor.getGzipSettings() != null) {
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-included-mime-types", anotherServiceDescriptor.getGzipSettings().getIncludedMimeTypes());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-excluded-mime-types", anotherServiceDescriptor.getGzipSettings().getExcludedMimeTypes());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-included-methods", anotherServiceDescriptor.getGzipSettings().getIncludedMethods());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-excluded-methods", anotherServiceDescriptor.getGzipSettings().getExcludedMethods());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-included-paths", anotherServiceDescriptor.getGzipSettings().getIncludedPaths());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-excluded-paths", anotherServiceDescriptor.getGzipSettings().getExcludedPaths());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-included-agent-patterns", anotherServiceDescriptor.getGzipSettings().getIncludedAgentPatterns());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-excluded-agent-patterns", anotherServiceDescriptor.getGzipSettings().getExcludedAgentPatterns());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-min-size", anotherServiceDescriptor.getGzipSettings().getMinGzipSize());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-compression-level", anotherServiceDescriptor.getGzipSettings().getCompressionLevel());
      setIfNotNull(serviceProperties, propertyPrefix + "gzip-sync-flush", anotherServiceDescriptor.getGzipSettings().isSyncFlush());
    }
  }

  /**
   * Properties rejects null values with NullPointerException, so optional descriptor values are
   * filtered here instead of at every call site.
   */
  private static void setIfNotNull(Properties serviceProperties, String propertyName, String propertyValue) {
    if (propertyValue != null) {
      serviceProperties.setProperty(propertyName, propertyValue);
    }
  }

  @NotNull
  public String getServiceUrl(@NotNull ServiceDescriptor descriptor) {
    return myBundleState.getProperties().getServiceUrl(descriptor);
  }

  /**
   * Returns a fresh object per call. Base keys are written first and the providers afterwards, so
   * a provider overrides a base key of the same name and later providers override earlier ones.
   * With an empty service list only provider entries remain.
   */
  @NotNull
  public Properties getServiceConfiguration(@NotNull ServiceDescriptor descriptor) {
    Properties properties = new Properties();
    for (ServiceDescriptor service : myAllServices) {
      addServiceConfiguration(properties, descriptor, service);
    }

    for (PropertiesProvider propertiesProvider : getPropertiesProvider()) {
      propertiesProvider.addToServiceProperties(descriptor, properties);
    }

    return properties;
  }

  @NotNull
  public BundleState getBundleState() {
    return myBundleState;
  }

  public WizardConfiguredProperties getWizardConfiguredProperties() {
    return myWizardConfiguredProperties;
  }

  public BundleProperties getBundleProperties() {
    return myBundleState.getProperties();
  }

  public boolean isBundledService(String serviceId) {
    return myBundleState.getBuildProperties().isBundledService(serviceId);
  }

  /**
   * Recreated on every call from the current bundle state; the order of this list is the override
   * order used by getServiceConfiguration.
   */
  private List<PropertiesProvider> getPropertiesProvider() {
    return Arrays.asList(
        new BundlePropertiesProvider(myBundleState.getEnvironment(), myBundleState.getProperties(), myAllServices),
        new UpgradePropertiesProvider(myBundleState.getUpgradeProperties(), myAllServices),
        new HubPropertiesProvider(myBundleState.getEnvironment(), myAllServices, myBundleState.getProperties()),
        new BundledBuildTimePropertyProvider(myBundleState.getBuildProperties(), myAllServices),
        new WizardPropertiesProvider(myWizardConfiguredProperties, myAllServices),
        new BundleEnvironmentPropertiesProvider(myBundleState.getEnvironment()),
        new BundleBackendService.BundleBackendPropertyProvider(myBundleState, myAllServices)
    );
  }
}
