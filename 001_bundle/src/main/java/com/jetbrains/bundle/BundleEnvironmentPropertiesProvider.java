/*
 * Adds two environment-derived entries to a service's properties: the configuration directory path
 * and the name of the installation type.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.BundleEnvironmentProperty;

import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class BundleEnvironmentPropertiesProvider implements PropertiesProvider {
  private final BundleEnvironment myBundleEnvironment;

  public BundleEnvironmentPropertiesProvider(BundleEnvironment bundleEnvironment) {
    myBundleEnvironment = bundleEnvironment;
  }

  @Override
  public void addToServiceProperties(@NotNull ServiceDescriptor descriptor, @NotNull Properties serviceProperties) {
    Path bundleConfigPath = myBundleEnvironment.getConfDir();
    // Both entries overwrite any values already present under these prefixed names. The
    // installation type is written as its enum constant name.
    serviceProperties.setProperty(BundleEnvironmentProperty.CONF_DIR.getPrefixedName(), bundleConfigPath.toString());
    serviceProperties.setProperty(BundleEnvironmentProperty.INSTALLATION_TYPE.getPrefixedName(), myBundleEnvironment.getInstallationConfig().getInstallationType().name());
  }
}
