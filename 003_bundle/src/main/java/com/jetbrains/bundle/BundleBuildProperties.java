/*
 * Loads the bundle's build-time settings from the build config file that the environment names,
 * fills in derived defaults, and answers lookups against the result. The constructor reads the
 * file if it is readable. It then runs the normalising steps in a fixed order: manufacturer
 * default, then presentation name, then each listed internal service is either pinned to the
 * "bundleProcess" container or has its placement removed when disabled. After construction the
 * getters read the shared Properties object, and the bundled-service queries hand it to
 * PropertiesBasedConfigurationHelper. A BundleVersion read from the bundle home is kept alongside
 * to supply the bundle version number.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.BundleBuildPropertyName;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties based on bundle_build.properties file
 */
public class BundleBuildProperties {

  private final Logger LOG = LoggerFactory.getLogger(this.getClass());
  /**
   * Holds both the entries loaded from the file and the values derived in the constructor;
   * getProperties hands out this same object.
   */
  private final Properties myProperties = new Properties();
  private final BundleVersion myBundleVersion;

  /**
   * An absent or unreadable file is not an error: the properties stay empty and only the defaults
   * are filled in. A read failure on a readable file is rethrown as StatusException with the path
   * and the cause message.
   */
  public BundleBuildProperties(BundleEnvironment env) {
    Path bundleBuildConfig = env.getBundleBuildConfig();
    this.myBundleVersion = new BundleVersion(env);
    if (Files.isReadable(bundleBuildConfig)) {
      LOG.debug(String.format("Reading config from %s", bundleBuildConfig));
      try (InputStream inputStream = Files.newInputStream(bundleBuildConfig)) {
        myProperties.load(inputStream);
      } catch (IOException e) {
        throw new StatusException("Could not load build properties config from " + bundleBuildConfig + ": " + e.getMessage());
      }
    } else {
      LOG.debug(String.format("Config does not exists at %s", bundleBuildConfig));
    }
    // Order matters here. The manufacturer default must exist before the presentation name is
    // built from it, and the presentation name must exist before the service step logs it through
    // getBundlePresentationName.
    processProductManufacturerProperty();
    processProductPresentationNameProperty();
    processBundledInInternalServices("adminService");
    processBundledInInternalServices("startingPage");
    processBundledInInternalServices("configurationWizard");
    processBundledInInternalServices("bundleBackend");
    processBundledInInternalServices("bundle-hub-configurator");
  }

  /**
   * Derives the service's "bundledin" property name through the helper's prefix rule. For a
   * disabled service any placement is dropped. For an enabled one the placement is forced to
   * "bundleProcess", overriding any other value from the file after logging it at debug level.
   */
  private void processBundledInInternalServices(@NotNull String serviceId) {
    String bundledInDefaultContainerProperty = PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId, "bundledin");
    boolean isInternalServiceDisabled = !isServiceEnabled(serviceId);
    String internalServiceBundledInService = myProperties.getProperty(bundledInDefaultContainerProperty);
    if (isInternalServiceDisabled) {
      if (internalServiceBundledInService != null) {
        myProperties.remove(bundledInDefaultContainerProperty);
      }
    } else {
      if (internalServiceBundledInService != null && !"bundleProcess".equals(internalServiceBundledInService)) {
        LOG.debug(String.format("Service %s could be started in Default Servlet Container of %s with id [%s] only",
                                serviceId, getBundlePresentationName(), "bundleProcess"));
      }
      myProperties.setProperty(bundledInDefaultContainerProperty, "bundleProcess");
    }
  }

  /**
   * Runs only when the file gave no presentation name. Builds "<manufacturer> <product name>
   * <version>", dropping the version when it is absent and using "Ring Bundle" when there is no
   * product name. For example, manufacturer "M", name "P" and version "2.1" give "M P 2.1", while
   * manufacturer "M" alone gives "M Ring Bundle".
   */
  private void processProductPresentationNameProperty() {
    if (!myProperties.containsKey("bundle.product.presentation_name")) {
      final String manufacturer = myProperties.getProperty("bundle.product.manufacturer");
      if (manufacturer == null) {
        throw new StatusException(String.format("Mandatory field %s is not defined in bundle_build.properties", "bundle.product.manufacturer"));
      }
      String bundleProduct = getBundleProductName();
      String bundlePresentationName;
      if (bundleProduct != null) {
        String bundleVersion = myProperties.getProperty("bundle.product.version");
        if (bundleVersion != null) {
          bundlePresentationName = manufacturer + " " + bundleProduct + " " + bundleVersion;
        } else {
          bundlePresentationName = manufacturer + " " + bundleProduct;
        }
      } else {
        bundlePresentationName = manufacturer + " " + "Ring Bundle";
      }
      myProperties.setProperty("bundle.product.presentation_name", bundlePresentationName);
    }
  }

  /**
   * Defaults the manufacturer only when the key is absent, so a value from the file, even an empty
   * one, is kept.
   */
  private void processProductManufacturerProperty() {
    if (!myProperties.containsKey("bundle.product.manufacturer")) {
      myProperties.setProperty("bundle.product.manufacturer", "JetBrains");
    }
  }

  /**
   * @return string in format of "<version_value>.<build_value>" e.g. "4.1.1234.56"
   */
  @NotNull
  public String getProductFullVersionNumber() {
    return myProperties.getProperty("bundle.product.version") +
      "." +
      myProperties.getProperty("bundle.product.build");
  }

  @NotNull
  public String getBundlePresentationName() {
    return myProperties.getProperty("bundle.product.presentation_name");
  }

  public String getBundleProductName() {
    return myProperties.getProperty("bundle.product.name");
  }

  @Nullable
  public String getBundleProductUpgradeMinimalVersion() {
    return myProperties.getProperty("bundle.product.upgrade.minimal.version");
  }

  @NotNull
  public String getBundleProductManufacturer() {
    return myProperties.getProperty("bundle.product.manufacturer");
  }

  @NotNull
  public String getBundleUpgradeHelpLink() {
    return myProperties.getProperty("bundle.upgrade.help-link");
  }

  @Nullable
  public String getBundleProductWhatsNewLink() {
    return myProperties.getProperty("bundle.product.whats-new-link");
  }

  @Nullable
  public String getBundleTlsFilesGenerationPageLink() {
    return myProperties.getProperty("bundle.product.tls-files-generation-help-link");
  }

  @NotNull
  public String getBundleProductProxyHelpLink() {
    String proxyHelpLink = myProperties.getProperty("bundle.product.proxy-help-link");
    // Falls back to a fixed placeholder URL so the @NotNull contract holds when the file has no
    // proxy help link.
    return (proxyHelpLink != null) ? proxyHelpLink : "http://proxy_help_link_is_not_defined";
  }

  /**
   * @return all bundled services
   */
  @NotNull
  public Map<String, String> getBundledServices() {
    // The helper decides from the current properties, including the placements set in the
    // constructor, which entries count as bundled services; isBundledIn reads the map's values as
    // container ids.
    return PropertiesBasedConfigurationHelper.getHelper().getAllBundledServices(myProperties);
  }

  /**
   * @return bundled services that runs inside Default Servlet Container of {@code serviceContainerId}.
   */
  @NotNull
  public Collection<String> getServicesBundledIn(@NotNull String serviceContainerId) {
    return PropertiesBasedConfigurationHelper.getHelper().getBundledInProcessServices(myProperties, serviceContainerId);
  }

  /**
   * Get service ids of containers where Standalone Default Servlet Containers could be deployed
   * @return all bundled services that run as {@code webAppPath} in their own Default Servlet Containers
   */
  @NotNull
  public Set<String> getAllBundledServiceContainers() {
    return PropertiesBasedConfigurationHelper.getHelper().getAllBundleServiceContainers(myProperties);
  }

  public boolean isBundledIn(String bundledServiceId, @NotNull String serviceContainer) {
    Map<String, String> serviceMap = getBundledServices();
    // Calling equals on the container argument keeps this null-safe for an unknown service id,
    // which yields false.
    return serviceContainer.equals(serviceMap.get(bundledServiceId));
  }

  public boolean isBundledInDefaultServiceContainer(String bundledServiceId) {
    return isBundledIn(bundledServiceId, "bundleProcess");
  }

  public boolean isBundledService(String serviceId) {
    return PropertiesBasedConfigurationHelper.getHelper().getAllBundledServices(myProperties).containsKey(serviceId);
  }

  public boolean isDefaultService(@NotNull String serviceId) {
    String defaultService = myProperties.getProperty("default.service");
    return serviceId.equals(defaultService);
  }

  boolean isServiceEnabled(@NotNull String serviceId) {
    // Boolean.valueOf is true only for "true" in any letter case, so a missing, empty or other
    // value leaves the service enabled. The false argument is passed through to BundleProperty
    // when it builds the property name.
    return !Boolean.valueOf(myProperties.getProperty(BundleProperty.constructDisableServiceProperty(serviceId, false)));
  }

  public String getDefaultService() {
    return myProperties.getProperty("default.service");
  }

  /**
   * @return all bundle build properties
   */
  Properties getProperties() {
    // Returns the live object, not a copy, so a caller's changes are seen by every getter here.
    return myProperties;
  }

  public String getBundleVersion() {
    // Null when version.properties was missing or lacked the build number key.
    return myBundleVersion.getBundleVersion();
  }

  public boolean isUpgradeAvailable() {
    // A missing or non-"true" value reads as false here, as in the other flag getters that give no
    // default.
    return Boolean.valueOf(myProperties.getProperty("bundle.wizard.upgrade_available"));
  }

  public boolean isExternalHubPermitted() {
    // The default string "true" keeps external hub permission on unless the file sets the flag to
    // something else.
    return Boolean.valueOf(myProperties.getProperty("bundle.wizard.external_hub_permitted", Boolean.TRUE.toString()));
  }

  public boolean isListenAddressEditable() {
    // Off unless the file sets the flag to "true".
    return Boolean.valueOf(myProperties.getProperty(BundleBuildPropertyName.BUNDLE_LISTEN_ADDRESS_IS_ENABLED_IN_WIZARD_PROPERTY, Boolean.FALSE.toString()));
  }

  public String getMinimalHubVersion() {
    return myProperties.getProperty("bundle.minimal-hub-version");
  }

    public boolean hubCanBeUsedByExternalServices() {
        return Boolean.valueOf(myProperties.getProperty("bundle.hub-used-by-external-services"));
    }

    public boolean isBundleProductEntropyCheckRequired() {
      return Boolean.valueOf(myProperties.getProperty(BundleBuildPropertyName.BUNDLE_PRODUCT_ENTROPY_CHECK));
    }

    public boolean isFreePhysicalMemoryCheckRequired() {
      return Boolean.valueOf(myProperties.getProperty("bundle.free.physical.memory.check"));
    }

  /**
   * https feature flag management
   */
  public boolean isHttpsInWizardEnabled() {
    String value = myProperties.getProperty("bundle.wizard.https_feature_flag");
    // Unlike the other flags, an absent value enables the feature; only an explicit non-"true"
    // value turns it off.
    return value == null || Boolean.valueOf(value);
  }


}
