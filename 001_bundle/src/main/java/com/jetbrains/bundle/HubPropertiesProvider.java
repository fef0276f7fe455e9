/*
 * Supplies Hub credentials and connection settings to services. The constructor decides whether
 * Hub is configured, meaning the bundled "hub" service is enabled or an external Hub URL is set.
 * If it is, the constructor loads hub.properties from the internal conf dir, generates any missing
 * ids and secrets, and saves the file back; if not, it fails when another service needs Hub.
 * addToServiceProperties then spreads those stored values into each service's Properties. The
 * wizard update and the start-finished listener rewrite the same file.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.listener.OnePerClassListener;
import com.jetbrains.bundle.listener.event.StartFinishedEvent;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubPropertiesProvider implements PropertiesProvider {

  private static final Logger LOG = LoggerFactory.getLogger(HubPropertiesProvider.class);
  private static final String ADMIN_UUID_PROPERTY = "admin.uuid";
  private static final String SERVICE_ID_PROPERTY = "service.id";
  private static final String SERVICE_SECRET_PROPERTY = "service.secret";
  private static final String HUB_PROPERTIES_FILE_NAME = "hub.properties";
  /**
   * Computed once when the class loads, from the shared configuration helper.
   */
  private static final String HUB_BASE_URL_PREFIXED_PROPERTY = PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName("hub", "base-url");
  /**
   * Legacy keys; ensureAllProperties deletes them from the stored file whenever they are present.
   */
  @Deprecated
  private static final String DEFAULT_CONFIGURATION_MODE = "configuration.mode.default";
  @Deprecated
  private static final String CONFIGURATION_MODE = "configuration.mode";

  /**
   * Flag kept in hub.properties and passed to Hub-related services as "hub-reset". The start
   * listener writes false after each successful start.
   */
  private static final String RESET_PROPERTY = "reset";

  private final Properties myProperties;
  private final Collection<ServiceDescriptor> myAllServices;
  private final BundleEnvironment myBundleEnvironment;
  private final boolean myIsInternalHubEnabled;
  private final boolean myHubCanBeUsedByExternalServices;
  /**
   * When false, myProperties is empty and addToServiceProperties adds nothing.
   */
  private boolean myHubConfigured;

  public HubPropertiesProvider(BundleEnvironment bundleEnvironment,
                               Collection<ServiceDescriptor> allServices,
                               BundleProperties bundleProperties) {
    myAllServices = allServices;
    myBundleEnvironment = bundleEnvironment;
    // The internal Hub needs both a descriptor with id "hub" and that service enabled in the
    // bundle properties.
    myIsInternalHubEnabled = hasHubService(allServices) && bundleProperties.isServiceEnabled("hub");

    /* If internal Hub enabled then Hub is configured */
    myHubConfigured = myIsInternalHubEnabled || bundleProperties.getHubUrl() != null;

    // Only a configured Hub reads or creates the config file at construction.
    if (myHubConfigured) {
      myProperties = ensureAllProperties(bundleEnvironment, allServices);
    }
    else {
      /* Check if internal services which depend on Hub exists */
      final List<ServiceDescriptor> hubServices = getHubServices(myAllServices);
      // With no Hub available, every service that needs it is listed in the error, e.g. " [a]
      // [b]".
      if (!hubServices.isEmpty()) {
        StringBuilder serviceNames = new StringBuilder();
        for (ServiceDescriptor hubService : hubServices) {
          serviceNames.append(" [").append(hubService.getId()).append(']');
        }
        throw new IllegalStateException("Bundled Hub service is disabled, and no external Hub URL is configured, but hub is required for service(s): " + serviceNames);
      }

      myProperties = new Properties();
    }
    // Reached only when no exception was thrown above.
    myHubCanBeUsedByExternalServices = bundleProperties.hubCanBeUsedByExternalServices();
  }

  /* Check if the bundle contains the Hub service itself */
  private static boolean hasHubService(Collection<ServiceDescriptor> allServices) {
    for (ServiceDescriptor descriptor : allServices) {
      if (descriptor.getId().equals("hub")) {
        return true;
      }
    }
    return false;
  }


  /**
   * Returns, in collection order, the descriptors flagged as hub services, excluding the one with
   * id "hub". Generation and distribution both call it, so they work on the same set.
   */
  private static List<ServiceDescriptor> getHubServices(Collection<ServiceDescriptor> allServices) {
    List<ServiceDescriptor> result = new ArrayList<ServiceDescriptor>();
    for (ServiceDescriptor descriptor : allServices) {
      if (descriptor.getId().equals("hub")) {
        /* Skip Hub itself */
        continue;
      }
      if (descriptor.isHubService()) {
        result.add(descriptor);
      }
    }
    return result;
  }

  /**
   * Existing values are never replaced; only missing ones are generated. The file is written only
   * when something changed, so later starts reuse the same ids and secrets.
   */
  private static Properties ensureAllProperties(BundleEnvironment bundleEnvironment, Collection<ServiceDescriptor> allServices) {
    final File configFile = getConfigFile(bundleEnvironment);

    Properties properties = configFile.exists() ? ConfiguratorUtils.loadPropertiesFile(configFile) : new Properties();

    boolean dirty = false;

    if (properties.get(ADMIN_UUID_PROPERTY) == null) {
      properties.setProperty(ADMIN_UUID_PROPERTY, UUID.randomUUID().toString());
      dirty = true;
    }

    if (properties.get("bundle-hub-service-id") == null) {
      properties.setProperty("bundle-hub-service-id", UUID.randomUUID().toString());
      dirty = true;
    }

    if (properties.get("bundle-hub-service-secret") == null) {
      properties.setProperty("bundle-hub-service-secret", ConfiguratorUtils.randomAlphanumeric(50));
      dirty = true;
    }

    // remove returns the old value, so a non-null result means the key existed and the file must
    // be rewritten; |= keeps dirty true once it is set.
    dirty |= properties.remove(DEFAULT_CONFIGURATION_MODE)!=null;
    dirty |= properties.remove(CONFIGURATION_MODE)!=null;

    for (ServiceDescriptor descriptor : getHubServices(allServices)) {
      // A service that belongs to another service gets no id or secret of its own.
      // addToServiceProperties reads the owner's "x.service.id" instead.
      if (descriptor.getHubServiceBelongsTo() != null) {
        continue;
      }
      // For id "a" the key is "a.service.id".
      final String serviceIdProperty = descriptor.getId() + "." + SERVICE_ID_PROPERTY;
      if (properties.getProperty(serviceIdProperty) == null) {
        properties.setProperty(serviceIdProperty, UUID.randomUUID().toString());
        dirty = true;
      }
      dirty |= setSecretFields(properties, descriptor);
    }

    if (dirty) {
      LOG.debug("Saving Hub Properties provider settings to {}", configFile);
      saveConfig(configFile, properties);
    }

    return properties;
  }

  private static File getConfigFile(BundleEnvironment bundleEnvironment) {
    return bundleEnvironment.getInternalConfDir().resolve(HUB_PROPERTIES_FILE_NAME).toFile();
  }

  /**
   * Returns true only when it had to generate a secret, so the caller can fold the result into its
   * dirty flag.
   */
  private static boolean setSecretFields(final Properties properties, final ServiceDescriptor descriptor) {
    final String secretPropertyName = descriptor.getId() + "." + SERVICE_SECRET_PROPERTY;
    String secret = properties.getProperty(secretPropertyName);
    if (secret == null) {
      secret = ConfiguratorUtils.randomAlphanumeric(50);
      properties.setProperty(secretPropertyName, secret);
      return true;
    }
    return false;
  }

  private static void saveConfig(File configFile, Properties properties) {
    ConfiguratorUtils.savePropertiesFile(configFile, properties);
  }

  @Override
  public void addToServiceProperties(@NotNull ServiceDescriptor descriptor, @NotNull Properties serviceProperties) {
    if (!myHubConfigured) {
      return;
    }

    // Internal services get the bundle's own Hub client credentials.
    if (descriptor.isInternal()) {
      serviceProperties.setProperty("bundle-hub-service-id", myProperties.getProperty("bundle-hub-service-id"));

      serviceProperties.setProperty("bundle-hub-service-secret", myProperties.getProperty("bundle-hub-service-secret"));
    }

    // Boolean.valueOf turns a missing or non-"true" reset value into "false".
    if (descriptor.isHubService() || "hub".equals(descriptor.getId()) || "bundle-hub-configurator".equals(descriptor.getId())) {

      serviceProperties.setProperty("hub-admin-uuid", myProperties.getProperty(ADMIN_UUID_PROPERTY));
      serviceProperties.setProperty("hub-reset", Boolean.valueOf(myProperties.getProperty(RESET_PROPERTY)).toString());
    }

    // Collects the Hub ids that Hub should treat as verified, starting with the bundle's own id.
    // Being a HashSet, it drops duplicates, and its output order is unspecified.
    final Set<String> verifiedServiceIds = new HashSet<>();
    String hostServiceIdInHub = null;
    String hostServiceIdInBundle = null;
    verifiedServiceIds.add(myProperties.getProperty("bundle-hub-service-id"));

    for (ServiceDescriptor serviceDescriptor : getHubServices(myAllServices)) {

      final String serviceBelongsTo = serviceDescriptor.getHubServiceBelongsTo();
      // Owned services resolve their id and secret through the owner's entries.
      final String serviceIdForHubPropertyResolution = serviceBelongsTo != null ? serviceBelongsTo : serviceDescriptor.getId();

      final String serviceIdInHub = myProperties.getProperty(serviceIdForHubPropertyResolution + "." + SERVICE_ID_PROPERTY);
      final String serviceSecretInHub = myProperties.getProperty(serviceIdForHubPropertyResolution + "." + SERVICE_SECRET_PROPERTY);
      // The receiving service gets its own entries without a prefix and its peers' entries with
      // one. For example, "a" receiving peer "b" gets "service.b.hub-service-id".
      final String servicePropPrefix = descriptor.getId().equals(serviceDescriptor.getId()) ? "" : "service." + serviceDescriptor.getId() + ".";

      // Properties rejects null values, so this relies on the id having been generated, or on its
      // owner's id, by ensureAllProperties.
      serviceProperties.setProperty(servicePropPrefix + "hub-service-id", serviceIdInHub);

      // Secret, application name and Hub URL go only to the service itself, the configurator and
      // "adminService"; every other service sees only the peer ids.
      if (descriptor.getId().equals(serviceDescriptor.getId()) ||
          descriptor.getId().equals("bundle-hub-configurator") ||
          descriptor.getId().equals("adminService")) {

        setPropertyIfNotNull(serviceProperties, servicePropPrefix + "hub-service-secret", serviceSecretInHub);
        setPropertyIfNotNull(serviceProperties, servicePropPrefix + "hub-service-application-name", serviceDescriptor.getHubApplicationName());
        // The URL is read from serviceProperties, so it must already be present there. It is then
        // written under both "hub-url" and the base-url key.
        final String hubUrl = getHubUrl(serviceProperties);

        setPropertyIfNotNull(serviceProperties, "hub-url", hubUrl);
        setPropertyIfNotNull(serviceProperties, HUB_BASE_URL_PREFIXED_PROPERTY, hubUrl);
      }

      // Redirect URIs also reach the owning service, joined with spaces.
      if (descriptor.getId().equals(serviceDescriptor.getId()) ||
          descriptor.getId().equals("bundle-hub-configurator") ||
          descriptor.getId().equals(serviceBelongsTo)) {

        final Collection<String> redirectUris = serviceDescriptor.getAdditionalRedirectUris();
        if (!redirectUris.isEmpty()) {
          serviceProperties.setProperty(servicePropPrefix + "hub-additional-redirectUris",
                                        ConfiguratorUtils.join(redirectUris, " "));
        }
      }

      // The configurator receives name, owner and manufacturer for every hub service.
      if (descriptor.getId().equals("bundle-hub-configurator")) {
        serviceProperties.setProperty(servicePropPrefix + "hub-service-name", serviceDescriptor.getHubServiceName());
        setPropertyIfNotNull(serviceProperties, servicePropPrefix + "hub-service-belongs-to", serviceBelongsTo);
        serviceProperties.setProperty(servicePropPrefix + "manufacturer", serviceDescriptor.getManufacturer());
      }
      verifiedServiceIds.add(serviceIdInHub);
      // When the bundled Hub is limited to bundle use, at most one hub service may carry a license
      // key, and its Hub id becomes the host id. A second licensed service throws.
      if (myIsInternalHubEnabled && !myHubCanBeUsedByExternalServices && serviceDescriptor.getLicenseKey() != null) {
        if (hostServiceIdInHub != null) {
          throw new IllegalStateException(
            String.format(
              "Hub in the bundle configured to work with the only one service with license key. But at least 2 services have license keys: " +
              "'%s' and '%s'. Set '%s=true' in bundle_build.properties and check Hub license key limitations if bundle contains several services with license keys.",
              hostServiceIdInBundle,
              serviceDescriptor.getId(),
              "bundle.hub-used-by-external-services"));
        }
        hostServiceIdInHub = serviceIdInHub;
        hostServiceIdInBundle = serviceDescriptor.getId();
      }
    }
    // Only Hub itself receives the verified id list and the host service id.
    if ("hub".equals(descriptor.getId())) {
      if (!verifiedServiceIds.isEmpty()) {
        serviceProperties.setProperty("hub-verified-service-ids", toCommaSeparatedString(verifiedServiceIds));
      }
      if (myIsInternalHubEnabled && !myHubCanBeUsedByExternalServices) {
        if (hostServiceIdInHub != null) {
          serviceProperties.setProperty("hub-host-service-id", hostServiceIdInHub);
        }
        else {
          LOG.warn("Property '{}' is not set or set to 'false' in bundle_build.properties, but service with license key was not found!",
                   "bundle.hub-used-by-external-services");
        }
      }
    }
  }

  /**
   * An internal Hub uses the base-url value; an external Hub uses the configured Hub URL property.
   * Either may be null.
   */
  protected String getHubUrl(@NotNull Properties serviceProperties) {
    final String hubUrl;
    if (myIsInternalHubEnabled) {
      hubUrl = serviceProperties.getProperty(HUB_BASE_URL_PREFIXED_PROPERTY);
    }
    else {
      hubUrl = serviceProperties.getProperty(BundleProperty.HUB_URL.getPrefixedName());
    }
    return hubUrl;
  }

  /**
   * Joins with commas and no trailing separator, e.g. {x, y} gives "x,y" in HashSet iteration
   * order.
   */
  private String toCommaSeparatedString(Set<String> verifiedServiceIds) {
    StringBuilder sb = new StringBuilder();
    for (String hubServiceId : verifiedServiceIds) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(hubServiceId);
    }
    return sb.toString();
  }

  /**
   * Takes keys starting with "hub_config." and strips that prefix, so "hub_config.reset" becomes
   * "reset". It writes the changed values into hub.properties and saves only when something
   * changed. It returns the original prefixed names and does not touch any instance's
   * myProperties.
   */
  @NotNull
  static Collection<String> updatePropertiesByWizard(@NotNull Properties properties, @NotNull BundleEnvironment bundleEnvironment) {
    final Set<String> overriddenHubProperties = new HashSet<>();
    for (String propName : properties.stringPropertyNames()) {
      if (propName.startsWith("hub_config.")) {
        overriddenHubProperties.add(propName);
      }
    }
    final File configFile = getConfigFile(bundleEnvironment);
    final Properties hubConfigProperties = configFile.exists() ? ConfiguratorUtils.loadPropertiesFile(configFile) : new Properties();
    boolean isDirty = false;
    for (String propName : overriddenHubProperties) {
      String hubPropertyName = propName.substring("hub_config".length() + 1);
      String oldValue = hubConfigProperties.getProperty(hubPropertyName);
      String newValue = properties.getProperty(propName);
      // Treats a key as changed when it is new or its value differs. For example, stored "false"
      // and wizard "true" triggers a write, while equal values are skipped.
      if (oldValue == null && newValue != null || oldValue != null && !oldValue.equals(newValue)) {
        hubConfigProperties.setProperty(hubPropertyName, newValue);
        isDirty = true;
      }
    }
    if (isDirty) {
      saveConfig(configFile, hubConfigProperties);
    }
    return overriddenHubProperties;
  }

  private static void setPropertyIfNotNull(@NotNull Properties properties, @NotNull String property, @Nullable String value) {
    if (value != null) {
      properties.setProperty(property, value);
    }
  }

  /**
   * After a successful start, writes reset=false to the file if it is not already false, so the
   * next start passes hub-reset=false. A failed start leaves the file unchanged.
   */
  static class BundleStartFinishedListener extends OnePerClassListener<StartFinishedEvent> {

    @Override
    public void onSuccess(@NotNull StartFinishedEvent event) {
      final File configFile = getConfigFile(event.getBundleState().getEnvironment());
      if (configFile.exists()) {
        final Properties properties = ConfiguratorUtils.loadPropertiesFile(configFile);
        boolean isDirty = updateResetFlag(properties, false);
        if (isDirty) {
          saveConfig(configFile, properties);
        }
      }
    }

    @Override
    public void onFailure(@NotNull StartFinishedEvent event, @NotNull Throwable t) {
    }
  }

  /**
   * Updates the in-memory copy and saves the file only if the value changed, returning whether it
   * did.
   */
  public boolean updateResetFlag(boolean reset) {
    boolean updated = updateResetFlag(myProperties, reset);
    if (updated) {
      saveConfig(getConfigFile(myBundleEnvironment), myProperties);
    }
    return updated;
  }

  /**
   * A missing flag counts as a change even for false, so false is written explicitly. For example,
   * a missing flag with reset=false stores "false" and returns true.
   */
  private static boolean updateResetFlag(@NotNull Properties properties, boolean reset) {
    String resetFlag = properties.getProperty(RESET_PROPERTY);
    if (resetFlag != null && reset == Boolean.valueOf(resetFlag)) {
      return false;
    }
    properties.setProperty(RESET_PROPERTY, Boolean.valueOf(reset).toString());
    return true;
  }
}
