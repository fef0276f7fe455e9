/*
 * Loads the bundle build configuration file named by the environment into one Properties object.
 * It fills in derived defaults and exposes typed accessors over that object. The constructor runs
 * in a fixed order: version resource, file load, manufacturer default, presentation name, then
 * pinning of the internal services. Every accessor reads the same live Properties, so values
 * written by those steps are what callers see. Service-container queries hand the whole Properties
 * to the shared configuration helper on each call.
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
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleBuildProperties {
  private final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * This is the single store for every build setting. The constructor fills it, and the private
   * process methods write derived keys back into it.
   */
  private final Properties myProperties = new Properties();
  /**
   * Created first in the constructor, so a missing or broken version resource aborts construction
   * before the config file is touched.
   */
  @NotNull
  private final BundleVersion myBundleVersion;

  public BundleBuildProperties(BundleEnvironment environment) {
    myBundleVersion = new BundleVersion();
    Path bundleBuildConfig = environment.getBundleBuildConfig();
    // An unreadable or absent file is not an error: construction continues with empty properties,
    // and only the defaults added below end up set.
    if (Files.isReadable(bundleBuildConfig)) {
      LOG.debug(String.format("Reading config from %s", bundleBuildConfig));
      try (InputStream is = Files.newInputStream(bundleBuildConfig)) {
        myProperties.load(is);
      } catch (IOException e) {
        // Read failures become a StatusException whose message carries the path and the I/O
        // message.
        throw new StatusException("Could not load build properties config from " + bundleBuildConfig + ": " + e.getMessage());
      }
    } else {
      LOG.debug(String.format("Config does not exists at %s", bundleBuildConfig));
    }

    // Order matters: the presentation name is built from the manufacturer, so the default must be
    // in place first, and the service loop below logs the presentation name.
    processProductManufacturerProperty();
    processProductPresentationNameProperty();

    processBundledInInternalServices("adminService");
    processBundledInInternalServices("startingPage");
    processBundledInInternalServices("configurationWizard");
    processBundledInInternalServices("bundleBackend");
    processBundledInInternalServices("bundle-hub-configurator");
  }

  /**
   * For an enabled service, forces its prefixed bundledin key to bundleProcess, overriding any
   * other container given in the file. For a disabled service, the key is dropped so no container
   * is recorded for it.
   */
  private void processBundledInInternalServices(@NotNull String serviceId) {
    final String bundledInDefaultContainerProperty = PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId, "bundledin");

    final boolean isInternalServiceDisabled = !isServiceEnabled(serviceId);
    final String internalServiceBundledInService = myProperties.getProperty(bundledInDefaultContainerProperty);
    if (isInternalServiceDisabled) {
      // If the service is disabled, just remove the "bundledin" entry if it exists
      if (internalServiceBundledInService != null) {
        myProperties.remove(bundledInDefaultContainerProperty);
      }
    } else {
      // A different container in the file is only reported at debug level; the value is replaced
      // regardless.
      if (internalServiceBundledInService != null && !"bundleProcess".equals(internalServiceBundledInService))
      {
        LOG.debug(String.format("Service %s could be started in Default Servlet Container of %s with id [%s] only",
          serviceId, getBundlePresentationName(), "bundleProcess"));
      }
      myProperties.setProperty(bundledInDefaultContainerProperty, "bundleProcess");
    }

  }

  /**
   * Derives a name only when the file gave none: manufacturer, product name and version, e.g.
   * Acme, Tracker and 3.0 give Acme Tracker 3.0. Without a version this yields Acme Tracker;
   * without a product name, a fixed suffix follows the manufacturer.
   */
  private void processProductPresentationNameProperty() {
    if (!myProperties.containsKey("bundle.product.presentation_name")) {
      final String manufacturer = myProperties.getProperty("bundle.product.manufacturer");
      if (manufacturer == null) {
        throw new StatusException(String.format("Mandatory field %s is not defined in bundle_build.properties", "bundle.product.manufacturer"));
      }

      final String bundlePresentationName;
      final String bundleProduct = getBundleProductName();
      if (bundleProduct != null) {
        final String bundleVersion = myProperties.getProperty("bundle.product.version");
        if (bundleVersion != null) {
          bundlePresentationName = manufacturer + " " + bundleProduct + " " + bundleVersion;
        } else {
          bundlePresentationName = manufacturer + " " + bundleProduct;
        }
      } else {
        bundlePresentationName = manufacturer + " Ring Bundle";
      }

      myProperties.setProperty("bundle.product.presentation_name", bundlePresentationName);
    }
  }

  private void processProductManufacturerProperty() {
    if (!myProperties.containsKey("bundle.product.manufacturer")) {
      myProperties.setProperty("bundle.product.manufacturer", "JetBrains");
    }
  }

  @NotNull
  public String getProductFullVersionNumber() {
    // Joins version and build with a dot, e.g. 3.0 and 123 give 3.0.123.
    return myProperties.getProperty("bundle.product.version") + "." + myProperties.getProperty("bundle.product.build");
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
    // Falls back to a fixed placeholder value when the key is missing, so callers get a non-null
    // string.
    return proxyHelpLink != null ? proxyHelpLink : "http://proxy_help_link_is_not_defined";
  }

  /**
   * These three queries each pass the current live properties to the shared helper, so results
   * reflect any later change to them.
   */
  @NotNull
  Map<String, String> getBundledServices() {
    return PropertiesBasedConfigurationHelper.getHelper().getAllBundledServices(this.myProperties);
  }

  @NotNull
  Collection<String> getServicesBundledIn(@NotNull String serviceContainerId) {
    return PropertiesBasedConfigurationHelper.getHelper().getBundledInProcessServices(this.myProperties, serviceContainerId);
  }

  @NotNull
  Set<String> getAllBundledServiceContainers() {
    return PropertiesBasedConfigurationHelper.getHelper().getAllBundleServiceContainers(this.myProperties);
  }

  private boolean isBundledIn(String bundledServiceId, @NotNull String serviceContainer) {
    Map<String, String> serviceMap = getBundledServices();
    // Calling equals on the container keeps this false, rather than throwing, for a service with
    // no entry in the map.
    return serviceContainer.equals(serviceMap.get(bundledServiceId));
  }

  boolean isBundledInDefaultServiceContainer(String bundledServiceId) {
    return isBundledIn(bundledServiceId, "bundleProcess");
  }

  boolean isBundledService(String serviceId) {
    final Map<String, String> serviceMap = PropertiesBasedConfigurationHelper.getHelper().getAllBundledServices(this.myProperties);
    return serviceMap.containsKey(serviceId);
  }

  boolean isDefaultService(@NotNull String serviceId) {
    final String defaultService = myProperties.getProperty("default.service");
    // False when no default service is configured, because equals against a null value returns
    // false.
    return serviceId.equals(defaultService);
  }

  /**
   * Indicates if the service is not disabled.
   *
   * @param serviceId - id of the service
   * @return true if the service is enabled
   */
  boolean isServiceEnabled(@NotNull String serviceId) {
    final String disableKey = BundleProperty.constructDisableServiceProperty(serviceId, false);
    // Boolean.valueOf yields true only for the text true in any case, so a missing key or any
    // other value counts as enabled.
    return !Boolean.valueOf(myProperties.getProperty(disableKey));
  }

  String getDefaultService() {
    return myProperties.getProperty("default.service");
  }

  Properties getProperties() {
    // Returns the internal object itself, not a copy, so changes made through it are seen by every
    // accessor here.
    return myProperties;
  }


  @NotNull
  String getBundleVersion() {
    return myBundleVersion.getBundleVersion();
  }

  public boolean isUpgradeAvailable() {
    return Boolean.valueOf(myProperties.getProperty("bundle.wizard.upgrade_available"));
  }

  public boolean isExternalHubPermitted() {
    // Unlike most flags here, a missing key means permitted; only an explicit value other than
    // true disables it.
    return Boolean.valueOf(myProperties.getProperty("bundle.wizard.external_hub_permitted", Boolean.TRUE.toString()));
  }

  public boolean isListenAddressEditable() {
    // Defaults to not editable when the key is missing.
    return Boolean.valueOf(myProperties.getProperty(BundleBuildPropertyName.BUNDLE_LISTEN_ADDRESS_IS_ENABLED_IN_WIZARD_PROPERTY,
      Boolean.FALSE.toString()));
  }

  String getMinimalHubVersion() {
    return myProperties.getProperty("bundle.minimal-hub-version");
  }

  boolean hubCanBeUsedByExternalServices() {
    return Boolean.valueOf(myProperties.getProperty("bundle.hub-used-by-external-services"));
  }

  boolean isBundleProductEntropyCheckRequired() {
    return Boolean.valueOf(myProperties.getProperty(BundleBuildPropertyName.BUNDLE_PRODUCT_ENTROPY_CHECK));
  }

  boolean isFreePhysicalMemoryCheckRequired() {
    return Boolean.valueOf(myProperties.getProperty("bundle.free.physical.memory.check"));
  }

  public boolean isHttpsInWizardEnabled() {
    // An absent key means enabled. A present value is parsed with Boolean.valueOf, so anything
    // other than true, such as yes, turns it off.
    return Optional.ofNullable(myProperties.getProperty("bundle.wizard.https_feature_flag"))
      .map(Boolean::valueOf)
      .orElse(true);
  }

  public String getLocalesCommunityLink() {
    return myProperties.getProperty("bundle.locales.community.link");
  }
}
