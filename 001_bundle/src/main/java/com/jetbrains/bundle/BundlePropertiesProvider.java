/*
 * Copies every bundle runtime property into a service's properties, prefixing each name with
 * bundle. and converting its value to external form. It then marks each enabled service in the
 * known list as not disabled, unless that key is already present.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.BundleProperty;

import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class BundlePropertiesProvider implements PropertiesProvider {

  private final BundleProperties myBundleProperties;
  private final BundleEnvironment myBundleEnvironment;
  private final List<ServiceDescriptor> myServices;

  BundlePropertiesProvider(@NotNull BundleEnvironment environment,
                                  @NotNull BundleProperties bundleProperties,
                                  @NotNull List<ServiceDescriptor> services) {
    myBundleEnvironment = environment;
    myBundleProperties = bundleProperties;
    myServices = services;
  }

  @Override
  public void addToServiceProperties(@NotNull final ServiceDescriptor descriptor, @NotNull final Properties serviceProperties) {
    Properties bundleProperties = myBundleProperties.getAllProperties();
    for (String name : bundleProperties.stringPropertyNames()) {
      // The root password is passed only to the two service ids named here; every other service
      // skips it.
      if (BundleProperty.ROOT_PASSWORD.getName().equals(name) &&
        !"hub".equals(descriptor.getId()) &&
        !"youtrack".equals(descriptor.getId())) {
        continue;
      }
      serviceProperties.setProperty("bundle." + name,
        BundleProperties.getPropertyValueInExternalFormat(name, bundleProperties.getProperty(name), myBundleEnvironment));
    }

    for (ServiceDescriptor someServiceDescriptor : myServices) {
      final String disableServicePropertyName = BundleProperty.constructDisableServiceProperty(someServiceDescriptor.getId());
      // Existing disable entries are kept as they are. Only missing entries for enabled services
      // are set to false, and disabled services get no entry from this loop.
      if (!serviceProperties.containsKey(disableServicePropertyName) &&
        myBundleProperties.isServiceEnabled(someServiceDescriptor.getId())) {
        serviceProperties.setProperty(disableServicePropertyName, Boolean.FALSE.toString());
      }
    }
  }

}
