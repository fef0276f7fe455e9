/*
 * Copies the upgrade state into one service's configuration. Bundle-wide keys become
 * "bundle."-prefixed entries. Per-service keys are stripped to the target's own namespace, or kept
 * prefixed for internal targets. Current and previously started versions are then added for
 * non-internal services. Internal targets see every service's entries; other targets see only
 * their own and the previous product version.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.Collection;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class UpgradePropertiesProvider implements PropertiesProvider {
  @NotNull
  private final Collection<ServiceDescriptor> myAllServices;
  @NotNull
  private final UpgradeProperties myProperties;

  UpgradePropertiesProvider(@NotNull UpgradeProperties upgradeProperties, @NotNull Collection<ServiceDescriptor> allServices) {
    myAllServices = allServices;
    myProperties = upgradeProperties;
  }

  @Override
  public void addToServiceProperties(@NotNull ServiceDescriptor descriptor, @NotNull Properties serviceProperties) {
    final String servicePropertyPrefix = PropertiesBasedConfigurationHelper.getHelper().constructServicePrefix(descriptor.getId());
    for (String propName : myProperties.getProperties().stringPropertyNames()) {
      // Keys without a service prefix are bundle-wide: internal targets get all of them, others
      // only the previous product version.
      if (!hasServicePropertyFormat(propName)) {
        if (descriptor.isInternal() || propName.equals(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName())) {
          serviceProperties.setProperty("bundle." + propName, myProperties.getProperties().getProperty(propName));
        }
        continue;
      }
      if (descriptor.isInternal() || propName.startsWith(servicePropertyPrefix)) {
        // The target's own keys lose their prefix; other services' keys, seen only by internal
        // targets, keep it.
        String servicePropName = propName.startsWith(servicePropertyPrefix) ? propName.substring(servicePropertyPrefix.length()) : propName;
        serviceProperties.setProperty(servicePropName, myProperties.getProperties().getProperty(propName));
      }
    }

    // Internal services are never reported on; an internal target gets entries for every
    // non-internal service, and a non-internal target gets only its own.
    for (final ServiceDescriptor someServiceDescriptor : myAllServices) {
      if (someServiceDescriptor.isInternal()) continue;
      if (descriptor.isInternal() || someServiceDescriptor.getId().equals(descriptor.getId())) {
        String prefixedPreviouslyStartedVersionPropertyName =
            PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(someServiceDescriptor.getId(),
                                                                                   "previously-started-version");
        // "unknown" marks a service that has never recorded a start; the target's own entry is
        // unprefixed by cutting the target prefix from the full name.
        if (!myProperties.getProperties().containsKey(prefixedPreviouslyStartedVersionPropertyName)) {
          String previouslyStartedVersionPropertyName =
              someServiceDescriptor.getId().equals(descriptor.getId())
              ? prefixedPreviouslyStartedVersionPropertyName.substring(servicePropertyPrefix.length())
              : prefixedPreviouslyStartedVersionPropertyName;
          serviceProperties.setProperty(previouslyStartedVersionPropertyName, "unknown");
        }

        // e.g. the target itself gets "version", while another service's version goes under that
        // service's prefixed name.
        String currentVersionPropertyName =
            someServiceDescriptor.getId().equals(descriptor.getId())
            ? "version"
            : PropertiesBasedConfigurationHelper.getHelper()
                .getPrefixedPropertyName(someServiceDescriptor.getId(), "version");
        serviceProperties.setProperty(currentVersionPropertyName, someServiceDescriptor.getVersion());
      }
    }
  }

  /**
   * A key is per-service when the helper can parse a service id prefix from it.
   */
  private boolean hasServicePropertyFormat(String propName) {
    return PropertiesBasedConfigurationHelper.getHelper().parseServiceIdPrefix(propName) != null;
  }
}
