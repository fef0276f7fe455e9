/*
 * Copies every bundle build property into the Properties of one service. A key that starts with
 * that service's own "service.<id>." prefix is copied without the prefix. Each service that the
 * build enables is then marked as not disabled, unless a value for that key already exists.
 * Finally the bundle version is stamped onto the result.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.BundleProperty;

import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class BundledBuildTimePropertyProvider implements PropertiesProvider {

  private final BundleBuildProperties myBundleBuildProperties;
  private final List<ServiceDescriptor> myServices;

  public BundledBuildTimePropertyProvider(@NotNull BundleBuildProperties bundleBuildProperties, @NotNull List<ServiceDescriptor> services) {
    this.myBundleBuildProperties = bundleBuildProperties;
    this.myServices = services;
  }

  @Override
  public void addToServiceProperties(@NotNull final ServiceDescriptor descriptor, @NotNull final Properties serviceProperties) {
    // For id "auth" the prefix is "service.auth.", so a build key for another service, such as
    // "service.other.x", is copied unchanged.
    final String servicePropertyPrefix = "service." + descriptor.getId() + ".";
    Properties allBuildProperties = myBundleBuildProperties.getProperties();
    for (String buildPropName : allBuildProperties.stringPropertyNames()) {
      // A default virtual hosts value already present in serviceProperties is kept, while every
      // other build key overwrites what is there.
      if (BundleProperty.VIRTUAL_HOSTS_DEFAULT.getPrefixedName().equals(buildPropName) && serviceProperties.containsKey(buildPropName)) {
        continue;
      }
      String servicePropName;
      if (buildPropName.startsWith(servicePropertyPrefix)) {
        //service.auth.some.property=1 should be passed as some.property=1
        servicePropName = buildPropName.substring(servicePropertyPrefix.length());
      }
      else {
        servicePropName = buildPropName;
      }
      String value = allBuildProperties.getProperty(buildPropName);
      serviceProperties.setProperty(servicePropName, value);
    }

    // Loops over all known services, not just descriptor, so each service also receives the
    // disable flags of its peers. A key already set, whether by the copy above or by the caller,
    // is left alone, and disabled services get no entry.
    for (ServiceDescriptor someServiceDescriptor : myServices) {
      String disableServicePropertyName = BundleProperty.constructDisableServiceProperty(someServiceDescriptor.getId(), false);
      if (!serviceProperties.containsKey(disableServicePropertyName) && myBundleBuildProperties.isServiceEnabled(someServiceDescriptor.getId())) {
        serviceProperties.setProperty(disableServicePropertyName, Boolean.FALSE.toString());
      }
    }

    // Set last, so it overrides any "bundle.version" copied from the build properties.
    serviceProperties.setProperty("bundle.version", myBundleBuildProperties.getBundleVersion());
  }
}
