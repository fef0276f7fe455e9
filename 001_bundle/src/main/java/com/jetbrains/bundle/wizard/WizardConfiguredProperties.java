/*
 * Keeps the properties that the configuration wizard wrote to a file in the bundle's internal
 * configuration directory, and uses them to decide whether the wizard still has to run. The file
 * is read once in the constructor, and the in-memory set stays null when the file is missing. On a
 * clean install the wizard is due only while no file was loaded. On an upgrade it is due only
 * while the current product full version is absent from a comma-separated list stored under one
 * key. reloadProperties re-reads the file, converts values to internal format and writes them back
 * if any changed; the other mutators save after editing in place.
 */
package com.jetbrains.bundle.wizard;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.BundleProperties;
import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.listener.OnePerClassListener;
import com.jetbrains.bundle.listener.event.StartFinishedEvent;
import com.jetbrains.bundle.util.BundleJvmOption;
import com.jetbrains.service.util.ConfiguratorUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not synchronized
 * Keeps wizard-configured properties.
 */
public class WizardConfiguredProperties
{
  private final Logger LOG = LoggerFactory.getLogger(getClass());

  /**
   * Null means the file was absent at construction and has not been reloaded since.
   * reloadProperties swaps in a whole new set, while registerConfiguredProductVersion and
   * removeProperties edit the current one in place.
   */
  private volatile Properties myProperties;
  private final Path myPath;
  private final BundleEnvironment myBundleEnvironment;
  public static final String WIZARD_CONFIGURED_PROP_FILE = "wizard-configured.properties";
  public static final String PRODUCT_VERSIONS_CONFIGURED_BY_WIZARD = "configured.product.versions";

  public WizardConfiguredProperties(@NotNull final BundleEnvironment bundleEnvironment)
  {
    myBundleEnvironment = bundleEnvironment;
    // Fixed for the life of the object, so every later load and save targets the same file.
    myPath = getConfigFilePath(myBundleEnvironment);

    if (Files.exists(myPath))
    {
      myProperties = ConfiguratorUtils.loadPropertiesFile(myPath.toFile());
    } else
    {
      LOG.debug(String.format("Wizard has not been run yet. The file [%s] does not exist", myPath));
      myProperties = null;
    }
  }

  public static Path getConfigFilePath(final BundleEnvironment environment)
  {
    return environment.getInternalConfDir().resolve(WIZARD_CONFIGURED_PROP_FILE);
  }

  public boolean isConfigured(@NotNull BundleState bundleState)
  {
    return !shouldShowWizard(bundleState);
  }

  private boolean shouldShowWizard(@NotNull BundleState bundleState)
  {
    // Both branches also need the configurationWizard service enabled. For example, a clean
    // install with no file, the option unset and the service enabled gives true, so isConfigured
    // returns false. An upgrade to 2.0 with "1.0,2.0" stored gives false.
    return ((bundleState.getUpgradeProperties().isCleanInstallationInProgress() && shouldShowWizardOnCleanInstall(bundleState)) ||
      (bundleState.getUpgradeProperties().isUpgrade() && shouldShowWizardOnUpgrade(bundleState))) && (bundleState.getProperties().isServiceEnabled("configurationWizard"));
  }

  private boolean shouldShowWizardOnCleanInstall(@NotNull BundleState bundleState)
  {
    // Boolean.valueOf is true only for "true" in any letter case, so any other option value,
    // including null, leaves the wizard enabled.
    return myProperties == null && !Boolean.valueOf(BundleJvmOption.DISABLE_CONFIGURATION_WIZARD_ON_CLEAN_INSTALL.get());
  }

  private boolean shouldShowWizardOnUpgrade(@NotNull BundleState bundleState)
  {
    // Matching is by exact string equality against the split list, with no trimming, so "1.0, 2.0"
    // does not contain "2.0".
    return !getConfiguredProductVersions().contains(bundleState.getBuildProperties().getProductFullVersionNumber()) && !Boolean.valueOf(BundleJvmOption.DISABLE_CONFIGURATION_WIZARD_ON_UPGRADE.get());
  }


  @NotNull
  private List<String> getConfiguredProductVersions()
  {
    // Returns an empty list both when no file was loaded and when the key is missing, so an
    // upgrade then always counts as unconfigured.
    List<String> configuredProductVersions = Collections.emptyList();

    if (myProperties != null)
    {
      final String value = myProperties.getProperty(PRODUCT_VERSIONS_CONFIGURED_BY_WIZARD);
      if (value != null)
      {
        configuredProductVersions = Arrays.asList(value.split(","));
      }
    }

    return configuredProductVersions;
  }

  public void registerConfiguredProductVersion(@NotNull final BundleState bundleState)
  {
    // Does nothing until a file has been loaded, so no version is recorded before the wizard's
    // file exists.
    if (myProperties != null)
    {
      final String productFullVersion = bundleState.getBuildProperties().getProductFullVersionNumber();
      final String value = myProperties.getProperty(PRODUCT_VERSIONS_CONFIGURED_BY_WIZARD);
      if (value == null)
      {
        myProperties.setProperty(PRODUCT_VERSIONS_CONFIGURED_BY_WIZARD, productFullVersion);
      } else
      {
        // Appends without checking for duplicates; for example, "1.0" with version 2.0 becomes
        // "1.0,2.0".
        myProperties.setProperty(PRODUCT_VERSIONS_CONFIGURED_BY_WIZARD, value + "," + productFullVersion);
      }
      saveConfig();
    }
  }

  private static void saveConfig(@NotNull File configPath, @NotNull Properties properties)
  {
    ConfiguratorUtils.savePropertiesFile(configPath, properties, "Wizard configured properties overriding product defaults.");
  }

  private void saveConfig()
  {
    saveConfig(myPath.toFile(), myProperties);
  }

  private static void checkServices(@NotNull Collection<ServiceDescriptor> allServices)
  {
    for (ServiceDescriptor descriptor : allServices)
    {
      if ("configurationWizard".equals(descriptor.getId()))
      {
        // Rejects a collection that includes the wizard's own service descriptor.
        throw new RuntimeException("Actual Bundle services should have been passed, Configuration Wizard can not be among those");
      }
    }
  }

  public boolean reloadProperties()
  {
    if (!Files.exists(myPath))
    {
      LOG.debug(String.format("Can not reload Wizard properties: file [%s] doesn't exist", myPath));
      return false;
    } else
    {
      LOG.debug(String.format("Reloading properties from existing file [%s]", myPath));

      Properties tmpProperties = ConfiguratorUtils.loadPropertiesFile(myPath.toFile());

      LOG.debug(String.format("There are %s properties found", tmpProperties.size()));
      for (String propName : tmpProperties.stringPropertyNames())
        LOG.debug(String.format("Loaded property [%s]", propName));

      // Values are converted before the new set is published, so callers never see the unconverted
      // form. The file is rewritten only when at least one value actually changed.
      boolean isDirty = processProperties(tmpProperties);
      if (isDirty)
      {
        saveConfig(myPath.toFile(), tmpProperties);
      }

      // Assigned only after a successful load, so a missing file keeps the previous in-memory
      // state.
      myProperties = tmpProperties;
      return true;
    }
  }

  private boolean processProperties(@NotNull Properties properties)
  {
    boolean isDirty = false;

    for (String propertyName : properties.stringPropertyNames())
    {
      String value = properties.getProperty(propertyName);
      String adaptedValue = BundleProperties.getPropertyValueInInternalFormat(propertyName, value, myBundleEnvironment);
      // stringPropertyNames lists only keys whose values are strings, so value is not null here.
      if (!value.equals(adaptedValue))
      {
        properties.setProperty(propertyName, adaptedValue);
        isDirty = true;
      }
    }
    return isDirty;
  }

  @Nullable
  String getPropertyValueInExternalFormat(@NotNull String propertyName)
  {
    String propertyValue = myProperties.getProperty(propertyName);
    return BundleProperties.getPropertyValueInExternalFormat(propertyName, propertyValue, myBundleEnvironment);
  }

  public Properties getProperties()
  {
    return myProperties;
  }

  public boolean exists()
  {
    return myProperties != null;
  }

  public Path getPath()
  {
    return myPath;
  }

  public void removeProperties(@NotNull Collection<String> propertyNames)
  {
    // An empty name list or a missing file returns without touching the disk.
    if (propertyNames.isEmpty() || !exists())
      return;

    boolean isDirty = false;
    for (String propName : propertyNames)
    {
      Object removedValue = myProperties.remove(propName);
      // Properties.remove returns the previous value, so the file is saved only if at least one
      // named key was actually present.
      isDirty |= (removedValue != null);
    }

    if (isDirty)
    {
      saveConfig(myPath.toFile(), myProperties);
    }
  }

  public static class BundleStartFinishedListener extends OnePerClassListener<StartFinishedEvent>
  {
    @Override
    public void onSuccess(@NotNull StartFinishedEvent eventObject)
    {
      // Builds a fresh instance so the two URL keys are removed from what is currently on disk,
      // not from any other instance's copy.
      WizardConfiguredProperties properties = new WizardConfiguredProperties(eventObject.getBundleState().getEnvironment());
      properties.removeProperties(Arrays.asList("wizard-url", "wizard-actual-client-url"));
    }

    @Override
    public void onFailure(@NotNull StartFinishedEvent eventObject, @NotNull Throwable t)
    {
    }
  }

}
