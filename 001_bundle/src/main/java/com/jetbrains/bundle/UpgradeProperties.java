/*
 * Keeps a persisted properties file, located by the environment, that records the previously
 * started product version, product name and per-service previously started versions, and derives
 * upgrade mode from it. Construction and wizard updates both reload the file, migrate a version
 * left in the legacy location, and then recompute the upgrade flag. Nested listeners record a
 * non-internal service's version after it starts and the product info after startup finishes,
 * saving the file when a write happened. The in-memory map is shared with
 * UpgradePropertiesProvider through getProperties.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.exceptions.BadConfigurationException;
import com.jetbrains.bundle.listener.OnePerClassListener;
import com.jetbrains.bundle.listener.event.ConfigureFinishedEvent;
import com.jetbrains.bundle.listener.event.ServiceStartedEvent;
import com.jetbrains.bundle.listener.event.StartFinishedEvent;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeProperties {
  @NotNull
  private final Properties myProperties = new Properties();
  @NotNull
  private final BundleBuildProperties myBuildProperties;
  @NotNull
  private final Path myPropertiesPath;
  /**
   * Cached result; recomputed only by updateUpgradeModeFlag, which runs after each reload and
   * whenever the previous-version key is set.
   */
  private boolean myUpgradeFlag = false;

  public UpgradeProperties(@NotNull BundleEnvironment bundleEnvironment,
                           @NotNull BundleBuildProperties bundleBuildProperties,
                           @NotNull BundleProperties bundleProperties) {
    myBuildProperties = bundleBuildProperties;
    myPropertiesPath = getServicesVersionsFile(bundleEnvironment);
    reloadProperties(bundleProperties);
  }

  /**
   * Upgrade mode needs a stored version that differs from this build's: stored 2.0 with build 2.1
   * gives true, no stored value gives false. The log line is written only when the flag changes.
   */
  private void updateUpgradeModeFlag() {
    final String productVersion = myBuildProperties.getProductFullVersionNumber();
    final String oldProductVersion = myProperties.getProperty(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName());
    boolean isUpgrade = oldProductVersion != null && !oldProductVersion.equals(productVersion);

    if (isUpgrade && !myUpgradeFlag) {
      BundleConsoleLogger.get().info(String.format("%s is running in upgrade mode ( %s -> %s )",
                                             myBuildProperties.getBundlePresentationName(),
                                             oldProductVersion,
                                             productVersion));
    } else if (!isUpgrade && myUpgradeFlag) {
      BundleConsoleLogger.get().info(String.format("Upgrade mode of %s has been switched off",
                                             myBuildProperties.getBundlePresentationName()));
    }
    myUpgradeFlag = isUpgrade;
  }

  /**
   * The legacy value is adopted only when the current file has no version yet, and is saved at
   * once so the migration persists.
   */
  private void migrateLegacyProperties(@NotNull BundleProperties bundleProperties) {
    String oldProductVersionFromLegacyLocation = bundleProperties.removeLegacyProductVersion();
    if (oldProductVersionFromLegacyLocation != null &&
        !myProperties.containsKey(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName())) {
      setProperty(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName(), oldProductVersionFromLegacyLocation);
      saveConfig();
    }
  }

  /**
   * An unreadable file leaves the in-memory map as it is; a load error becomes
   * BadConfigurationException. Migration runs after loading so a value in the file wins over the
   * legacy one, and the flag is recomputed last.
   */
  private void reloadProperties(@NotNull BundleProperties bundleProperties) {
    if (Files.isReadable(myPropertiesPath)) {
      getLogger().debug(String.format("Reading config from %s", myPropertiesPath));
      try {
        final Properties reloadedProperties = ConfiguratorUtils.loadPropertiesFile(myPropertiesPath.toFile());
        // this is needed for methods to not targeted for public use, such as getProperties,
        // and to make them work with actual changes
        myProperties.clear();
        myProperties.putAll(reloadedProperties);
      } catch (StatusException e) {
        throw new BadConfigurationException("Could not load config from " + myPropertiesPath + ": " + e.getMessage(), e);
      }
    } else {
      getLogger().debug(String.format("config does not exists at %s", myPropertiesPath));
    }
    migrateLegacyProperties(bundleProperties);
    updateUpgradeModeFlag();
  }

  @NotNull
  Collection<String> updatePropertiesByWizard(@NotNull Properties properties, @NotNull BundleProperties bundleProperties) {
    reloadProperties(bundleProperties);
    final Set<String> overriddenUpgradeProperties = new HashSet<>();
    for (String propName : properties.stringPropertyNames()) {
      if (propName.startsWith("upgrade")) {
        overriddenUpgradeProperties.add(propName);
      }
    }
    boolean isDirty = false;
    for (String propName : overriddenUpgradeProperties) {
      // Drops "upgrade" and one separator character, so "upgrade.foo" updates key "foo".
      final String upgradePropertyName = propName.substring("upgrade".length() + 1);
      final String oldValue = myProperties.getProperty(upgradePropertyName);
      final String newValue = properties.getProperty(propName);
      if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
        setProperty(upgradePropertyName, newValue);
        isDirty = true;
      }
    }
    if (isDirty) {
      saveConfig();
    }
    return overriddenUpgradeProperties;
  }

  /**
   * Recomputing on the version key keeps isUpgrade in step with in-memory writes; e.g.
   * updateProductInfo storing the current version turns upgrade mode off.
   */
  private void setProperty(String upgradePropertyName, String newValue) {
    myProperties.setProperty(upgradePropertyName, newValue);
    if (BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName().equals(upgradePropertyName)) {
      updateUpgradeModeFlag();
    }
  }

  public boolean isUpgrade() {
    return myUpgradeFlag;
  }

  /**
   * True until the version key exists, which migration, a wizard update or updateProductInfo can
   * provide.
   */
  public boolean isCleanInstallationInProgress() {
    return !myProperties.containsKey(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName());
  }

  @NotNull
  Properties getProperties() {
    return myProperties;
  }

  @NotNull
  private static Path getServicesVersionsFile(@NotNull BundleEnvironment bundleEnvironment) {
    return bundleEnvironment.getUpgradePropertiesFile();
  }

  @NotNull
  private static Logger getLogger() {
    return LoggerFactory.getLogger(UpgradePropertiesProvider.class);
  }

  private void saveConfig() {
    saveConfig(myPropertiesPath, myProperties);
  }

  private static void saveConfig(@NotNull Path propertiesPath, @NotNull Properties properties) {
    PropertiesUtil.saveConfig(propertiesPath, properties, "Versions of services from Bundle. Don't update this file manually.",
                              true);
  }

  /**
   * Stores the product name and current version; it always reports a change, so the caller always
   * saves.
   */
  private boolean updateProductInfo() {
    setProperty("bundle.product.name", myBuildProperties.getBundleProductName());
    final String productVersion = myBuildProperties.getProductFullVersionNumber();
    setProperty(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName(), productVersion);
    return true;
  }

  /**
   * Returns false when the stored version already matches, so the listener skips rewriting the
   * file.
   */
  private boolean updatePreviouslyStartedVersionForService(@NotNull String serviceId, @NotNull String version) {
    final String property = PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId,
                                                                                                   "previously-started-version");
    final String oldValue = myProperties.getProperty(property);
    if (oldValue != null && oldValue.equals(version)) return false;
    setProperty(property, version);
    return true;
  }

  /**
   * Internal services are skipped, so only non-internal services get a previously started version
   * recorded.
   */
  public static class ServiceStartedListener extends OnePerClassListener<ServiceStartedEvent> {
    @Override
    public void onSuccess(@NotNull ServiceStartedEvent event) {
      if (!event.getServiceDescriptor().isInternal()) {
        final UpgradeProperties upgradeProperties = event.getBundleState().getUpgradeProperties();
        if (upgradeProperties.updatePreviouslyStartedVersionForService(event.getServiceDescriptor().getId(),
                                                                       event.getServiceDescriptor().getVersion())) {
          upgradeProperties.saveConfig();
        }
      }
    }

    @Override
    public void onFailure(@NotNull ServiceStartedEvent event, @NotNull final Throwable t) {
    }
  }

  /**
   * Runs after startup finishes and stamps the current product, which ends upgrade mode and
   * clean-installation mode for the next run.
   */
  static class StartFinishedListener extends OnePerClassListener<StartFinishedEvent> {
    @Override
    public void onSuccess(@NotNull StartFinishedEvent event) {
      final UpgradeProperties upgradeProperties = event.getBundleState().getUpgradeProperties();
      final boolean isDirty = upgradeProperties.updateProductInfo();
      if (isDirty) {
        upgradeProperties.saveConfig();
      }
    }

    @Override
    public void onFailure(@NotNull StartFinishedEvent event, @NotNull final Throwable t) {
    }
  }

  static class ConfigureFinishedListener extends OnePerClassListener<ConfigureFinishedEvent> {
    @Override
    public void onSuccess(@NotNull ConfigureFinishedEvent event) {
      final UpgradeProperties upgradeProperties = event.getBundleState().getUpgradeProperties();
      final boolean isDirty = false;
      if (isDirty) {
        upgradeProperties.saveConfig();
      }
    }

    @Override
    public void onFailure(@NotNull ConfigureFinishedEvent event, @NotNull final Throwable t) {
    }
  }
}
