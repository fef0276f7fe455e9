/*
 * Builds the full property set for the bundled configuration wizard service and passes it to the
 * base internal service. The constructor stores the bundle state, the service the wizard redirects
 * to, the supported locales and the map of all bundled services. configure() reads a few values
 * from the incoming properties and copies bundle, build and installation details into a fresh
 * Properties object. It then runs helpers in a fixed order to add keystore, port, license,
 * auth-token and default values before calling super.configure. The auth token is also written to
 * a file under the wizard's internal conf directory, and getWizardToken reads it back from the
 * configured properties.
 */
package com.jetbrains.bundle.wizard;

import com.jetbrains.bundle.BundleBuildProperties;
import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.BundleProperties;
import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.hub_client.util.HubUtil;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.bundle.services.impl.BundledInternalService;
import com.jetbrains.bundle.services.impl.HubConfiguratorService;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.LocaleUtil;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.Version;
import com.jetbrains.service.util.contract.JvmOptions;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All state is final and set once in the constructor; configure() and doStart() come from the
 * BundledInternalService lifecycle and read from that state.
 */
public class ConfigurationWizard extends BundledInternalService {
  private final BundleState myBundleState;
  /**
   * Built from the environment rather than passed in; configure() gives its path to the wizard as
   * the installer output, and doStart() removes a key from it.
   */
  private final WizardConfiguredProperties myWizardConfiguredProperties;
  /**
   * Its service URL and context become the wizard's redirection properties, both forced to end
   * with a slash.
   */
  private final ServiceDescriptor myServiceForRedirection;
  private final ServiceDescriptor myConfigurationWizardDescriptor;
  private final List<Locale> mySupportedLocales;
  /**
   * Keys are joined into the enabled-services list, and values are iterated for license agreement
   * and license key data.
   */
  private final Map<String, ServiceDescriptor> myAllServicesInBundle;

  public ConfigurationWizard(@NotNull ServiceDescriptor configurationWizardDescriptor,
                             @NotNull BundleState bundleState,
                             @NotNull ServiceDescriptor serviceForRedirection,
                             @NotNull List<Locale> supportedLocales,
                             @NotNull Map<String, ServiceDescriptor> allServicesInBundle,
                             @NotNull String serviceStatusURL,
                             @NotNull ServicesContainer hostingServletContainer) {
    // The base service gets its environment and context holder from bundleState, so bundleState
    // must already expose both when the wizard is constructed.
    super(configurationWizardDescriptor, serviceStatusURL, bundleState.getEnvironment(), hostingServletContainer, bundleState.getContextHolder());
    myConfigurationWizardDescriptor = configurationWizardDescriptor;
    myBundleState = bundleState;
    myWizardConfiguredProperties = new WizardConfiguredProperties(bundleState.getEnvironment());
    myServiceForRedirection = serviceForRedirection;
    mySupportedLocales = supportedLocales;
    myAllServicesInBundle = allServicesInBundle;
  }

  @Override
  public void doStart() throws StartupException {
    // The key is removed before super.doStart(), so the started wizard never sees a leftover
    // "wizard.configuration.finished" entry in the configured-properties store.
    myWizardConfiguredProperties.removeProperties(Collections.singleton("wizard.configuration.finished"));
    super.doStart();
  }

  /**
   * Runs on each configure() call, so the token file is rewritten each time; both the token and
   * the file path are published to the wizard.
   */
  private void setWizardToken(Properties wizardProperties) {
    final Path wizardTokenStorage = getWizardTokenStorage(myBundleState.getEnvironment());
    final String wizardToken = createAndStoreNewToken(wizardTokenStorage);
    wizardProperties.setProperty("jetbrains.bundle.wizard.auth.token", wizardToken);
    wizardProperties.setProperty("jetbrains.bundle.wizard.auth.token.storage", wizardTokenStorage.toString());
  }

  public String getWizardToken() {
    // getProperties() is null until configure() has run, so this check separates the
    // not-yet-configured state and throws instead of returning null.
    if (getProperties() != null && getProperty("jetbrains.bundle.wizard.auth.token") != null) {
      return getProperty("jetbrains.bundle.wizard.auth.token");
    }
    throw new IllegalStateException("Configuration wizard properties has not been configured yet");
  }

  @NotNull
  private String createAndStoreNewToken(@NotNull Path wizardTokenStorage) {
    // The installation config token may be null, in which case only the JVM option or a fresh
    // random 20-character alphanumeric token remain.
    final String installationWizardToken = myBundleState.getEnvironment().getInstallationConfig().getWizardToken();
    // JVM option wins over the installation token; a random token is generated if neither is set
    String wizardToken = System.getProperty(
      JvmOptions.Bundle.CONFIGURATION_WIZARD_TOKEN,
      installationWizardToken != null ? installationWizardToken : ConfiguratorUtils.randomAlphanumeric(20)
    );
    // createDirectories is safe to call when the directory already exists, and the parent is never
    // null because the path is resolved inside the conf directory.
    try {
      Files.createDirectories(wizardTokenStorage.getParent());
      // Files.write with default options creates or truncates the file, so the stored token always
      // replaces the old one; the token is encoded as UTF-8.
      Files.write(wizardTokenStorage, wizardToken.getBytes(Charset.forName("UTF-8")));
    }
    catch (IOException e) {
      // A write failure is only logged: the token is still returned and set as a property, so the
      // wizard still gets a token even when the file was not updated.
      LOG.warn(String.format("Failed to store Configuration Wizard auth token [%s] to file %s", wizardTokenStorage, wizardTokenStorage));
    }
    return wizardToken;
  }

  @NotNull
  private static Path getWizardTokenStorage(@NotNull BundleEnvironment environment) {
    final File confDir = environment.getInternalServiceConfDir("configurationWizard");
    // The token file is "wizard_token.txt" inside the internal conf directory for
    // "configurationWizard".
    return confDir.toPath().resolve("wizard_token.txt");
  }

  @Override
  public void configure(@NotNull Properties properties) {
    final Properties wizardProperties = new Properties();
    // base-url is read through the mandatory lookup, unlike the optional previous-version lookup
    // further down.
    final String configWizardBaseUrl = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, "base-url");
    // The wizard gets the path of the same store that doStart() clears.
    wizardProperties.setProperty("jetbrains.installer.output", myWizardConfiguredProperties.getPath().toString());

    wizardProperties.setProperty("jetbrains.bundle.wizard.service_for_redirection.url", UrlUtil.ensureEndsWithSlash(myBundleState.getProperties().getServiceUrl(myServiceForRedirection)));
    wizardProperties.setProperty("jetbrains.bundle.wizard.service_for_redirection.context", UrlUtil.ensureEndsWithSlash(myServiceForRedirection.getContext()));
    // Stored as "true" or "false" from isDefaultBaseUrl().
    wizardProperties.setProperty("jetbrains.bundle.wizard.service_for_redirection.depends_on_bundle_port", String.valueOf(myBundleState.getProperties().isDefaultBaseUrl()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.base_url", configWizardBaseUrl);

    final BundleEnvironment bundleEnvironment = myBundleState.getEnvironment();
    // Optional values go through setPropertyIfNotNull. The plain setProperty calls require
    // non-null getter results, because Properties rejects null values with a NullPointerException.
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.wizard.installation.user", bundleEnvironment.getInstallationConfig().getInstallationUser());
    wizardProperties.setProperty("jetbrains.bundle.wizard.locales", LocaleUtil.toLocaleString(mySupportedLocales));

    final BundleBuildProperties buildProperties = myBundleState.getBuildProperties();
    wizardProperties.setProperty("jetbrains.bundle.product.name", buildProperties.getBundleProductName());
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.product.upgrade.minimal.version", buildProperties.getBundleProductUpgradeMinimalVersion());
    wizardProperties.setProperty("jetbrains.bundle.wizard.product.full_version", buildProperties.getProductFullVersionNumber());
    wizardProperties.setProperty("jetbrains.bundle.wizard.product.presentation_name", buildProperties.getBundlePresentationName());
    wizardProperties.setProperty("jetbrains.bundle.wizard.upgrade_available", Boolean.toString(buildProperties.isUpgradeAvailable()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.external_hub_permitted", Boolean.toString(buildProperties.isExternalHubPermitted()));
    wizardProperties.setProperty("jetbrains.bundle.product.manufacturer", buildProperties.getBundleProductManufacturer());

    final BundleInstallationType installationType = bundleEnvironment.getInstallationConfig().getInstallationType();
    wizardProperties.setProperty("jetbrains.bundle.wizard.installation.type", installationType.name());
    // MSI installations leave the default upgrade location unset; every other installation type
    // defaults it to the user's home directory.
    if (installationType != BundleInstallationType.MSI) {
      wizardProperties.setProperty("jetbrains.bundle.upgrade.default-location", System.getProperty("user.home"));
    }
    wizardProperties.setProperty("jetbrains.bundle.wizard.upgrade_detected", String.valueOf(myBundleState.getUpgradeProperties().isUpgrade()));
    // The previous product version is optional, so it is read with the non-mandatory lookup under
    // the prefixed bundle property name.
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.wizard.product.previous_full_version", PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getPrefixedName()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.installation.directory", String.valueOf(myBundleState.getEnvironment().getBundleHome()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.product.script.path", myBundleState.getContextHolder().getBundleScriptFile().toString());

    final Path hubConfiguratorConfigFile = HubConfiguratorService.getConfigFileAbsolutePath(bundleEnvironment);
    final Path relativeHubConfiguratorConfigFile = HubConfiguratorService.getConfigFileRelativePath(bundleEnvironment);
    wizardProperties.setProperty("jetbrains.bundle.wizard.hub-configurator-config-file", hubConfiguratorConfigFile.toString());
    wizardProperties.setProperty("jetbrains.bundle.wizard.configurator-config-file-in-backup", relativeHubConfiguratorConfigFile.toString());
    wizardProperties.setProperty("jetbrains.bundle.upgrade.help-link", buildProperties.getBundleUpgradeHelpLink());
    wizardProperties.setProperty("jetbrains.bundle.whats-new-page-link", buildProperties.getBundleProductWhatsNewLink());
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.tls-files-generation-help-page-link", buildProperties.getBundleTlsFilesGenerationPageLink());

    // The incoming "id" must be present, since a null value would make setProperty throw.
    wizardProperties.setProperty("id", properties.getProperty("id"));
    // Java evaluates the default argument eagerly, so a new hub service id and secret are
    // generated on every call even when the incoming properties already hold them; the incoming
    // values still win.
    wizardProperties.setProperty("jetbrains.bundle.hub-service-id", properties.getProperty("bundle-hub-service-id", HubUtil.generateHubServiceId()));
    wizardProperties.setProperty("jetbrains.bundle.hub-service-secret", properties.getProperty("bundle-hub-service-secret", HubUtil.generateHubServiceSecret()));
    // Service keys are joined with commas in the map's iteration order.
    wizardProperties.setProperty("jetbrains.bundle.enabled.product.services", StringUtils.join(myAllServicesInBundle.keySet(), ","));
    wizardProperties.setProperty("jetbrains.bundle.conf-path", bundleEnvironment.getConfDir().toString());
    wizardProperties.setProperty("jetbrains.bundle.logs-path", myBundleState.getProperties().getAbsoluteBundleDirectory(BundleProperties.FolderType.LOGS).toString());
    // Boolean.getBoolean gives true only when the system property is set to "true" (any case), so
    // the flag is "false" by default.
    wizardProperties.setProperty("jetbrains.bundle.force-warning-on-invalid-base-url", String.valueOf(Boolean.getBoolean("service.configurationWizard.force-warning-on-invalid-base-url")));
    // The system property overrides the build flag; when it is absent, the build's
    // isHttpsInWizardEnabled value is used as a string.
    wizardProperties.setProperty("jetbrains.bundle.https-feature-flag", System.getProperty("bundle.wizard.https_feature_flag", String.valueOf(buildProperties.isHttpsInWizardEnabled())));

    // Helpers run after the direct settings, so any key they set replaces an earlier value.
    // setWizardToken writes the token file here, and super.configure receives the set only after
    // all helpers have added to it.
    setAdditionalKeystoreProperties(wizardProperties);
    setDefaultListenPorts(wizardProperties);
    addLicenseAgreements(wizardProperties);
    addLicenseKeys(wizardProperties);
    setWizardToken(wizardProperties);
    setServicesInfoAndDefaults(wizardProperties);
    super.configure(wizardProperties);
  }

  /**
   * Keystore path and password are copied as they are, so both getters must return non-null
   * values.
   */
  private void setAdditionalKeystoreProperties(@NotNull final Properties wizardProperties) {
    final BundleProperties bundleProperties = myBundleState.getProperties();

    wizardProperties.setProperty("jetbrains.bundle.additional-keystore-path",
                                 bundleProperties.getAdditionalKeystorePath());
    wizardProperties.setProperty("jetbrains.bundle.additional-keystore-store-password",
                                 bundleProperties.getAdditionalKeystorePassword());
  }

  /**
   * With TLS enabled, the secure default is the current listen port. The non-secure default is the
   * configured HTTP redirect port if present, otherwise a free port looked up with the non-secure
   * flag.
   */
  private void setDefaultListenPorts(@NotNull final Properties properties) {
    final BundleProperties bundleProperties = myBundleState.getProperties();
    // With TLS disabled the current listen port is the non-secure one and a free port is suggested for TLS
    properties.setProperty("jetbrains.bundle.default-non-secure-port",
        SecureMode.DISABLE.getName().equals(bundleProperties.getSecureMode()) ?
              String.valueOf(bundleProperties.getListenPort()) : bundleProperties.getNonSecureRedirectListenPort() != null ?
                bundleProperties.getNonSecureRedirectListenPort() : String.valueOf(bundleProperties.findFreePort(bundleProperties.getListenAddress(), false)));
    // Example: with secure mode equal to DISABLE's name and listen port 8080, the non-secure
    // default is "8080" and the secure default is whatever free port findFreePort returns for the
    // listen address.
    properties.setProperty("jetbrains.bundle.default-secure-port",
        String.valueOf(SecureMode.DISABLE.getName().equals(bundleProperties.getSecureMode()) ?
                bundleProperties.findFreePort(bundleProperties.getListenAddress(), true) : bundleProperties.getListenPort()));
  }

  /**
   * Each descriptor with a license agreement file adds a path key and a product-name key under its
   * own id prefix, and the product name must be non-null.
   */
  private void addLicenseAgreements(@NotNull final Properties properties) {
    boolean licenseAgreementsExists = false;
    for (final ServiceDescriptor descriptor : myAllServicesInBundle.values()) {
      final File licenseAgreement = descriptor.getLicenseAgreementFile();

      if (licenseAgreement != null) {
        properties.setProperty(
          PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license.agreement.path"),
          licenseAgreement.getPath()
        );
        properties.setProperty(
          PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license.agreement.product.name"),
          descriptor.getLicenseAgreementProductName()
        );
        licenseAgreementsExists = true;
      }
    }
    // One warning is logged if no descriptor had an agreement file; the wizard is still
    // configured.
    if (!licenseAgreementsExists) {
      LOG.warn(String.format("No license(s) agreements found for bundle product(s)! Please, set correct '%s' and '%s' properties.",
                             "license.agreement.path", "license.agreement.product.name"));
    }
  }

  /**
   * Only descriptors that declare a license key are published. For each one, the key, user name
   * and parsed version numbers are set under that descriptor's id prefix.
   */
  private void addLicenseKeys(@NotNull final Properties properties) {
    boolean licenseKeysExists = false;
    for (final ServiceDescriptor descriptor : myAllServicesInBundle.values()) {
      String licenseKey = descriptor.getLicenseKey();
      if (licenseKey != null) {

        // A system property with the same prefixed name overrides the descriptor's key; the user
        // name is looked up the same way, and the resolved name must not be null.
        licenseKey = System.getProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license-key"), licenseKey);
        final String licenseName = System.getProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license-user-name"), descriptor.getLicenseUserName());
        properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license-user-name"), licenseName);

        properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license-key"), licenseKey);

        // If parseVersion returns null, the version keys are skipped but the license is still
        // counted. Otherwise at least two parts are required for major and minor. Example: parts
        // [5, 2, 7] give major "5", minor "2" and build "7".
        Version version = Version.parseVersion(descriptor.getVersion());
        if (version != null) {
          List<Integer> versionParts = version.getVersionParts();
          Integer majorVersion = versionParts.get(0);
          Integer minorVersion = versionParts.get(1);

          properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "product-major-version"), Integer.toString(majorVersion));
          properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "product-minor-version"), Integer.toString(minorVersion));
          // A build number is published only when there are exactly three parts; two or four parts
          // leave it out.
          if (versionParts.size() == 3) {
            Integer buildNumber = versionParts.get(2);
            properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "product-build-number"), Integer.toString(buildNumber));
          }
        }
        licenseKeysExists = true;
      }
    }
    if (!licenseKeysExists) {
      LOG.warn(String.format("No license(s) keys found for bundle product(s)! Please, set correct '%s' and '%s' properties.",
                             "license-user-name", "license-key"));
    }
  }

  /**
   * Every default goes through constructDefaultsPropertyName. TLS keystore values, the redirect
   * port and the locale are added only when non-null, and a null anonymous-access setting defaults
   * to "true".
   */
  private void setBundleDefaults(@NotNull final Properties properties) {
    final BundleState bundleState = myBundleState;
    setBundleDefaultFolder(properties, BundleProperties.FolderType.DATA);
    setBundleDefaultFolder(properties, BundleProperties.FolderType.BACKUPS);
    setBundleDefaultFolder(properties, BundleProperties.FolderType.LOGS);
    setBundleDefaultFolder(properties, BundleProperties.FolderType.TEMP);
    setDefaultForProperty(properties, BundleProperty.BASE_URL, bundleState.getProperties().getBaseUrl());
    setDefaultForProperty(properties, BundleProperty.LISTEN_ADDRESS, String.valueOf(bundleState.getProperties().getListenAddress()));
    setDefaultForProperty(properties, BundleProperty.LISTEN_PORT, String.valueOf(bundleState.getProperties().getListenPort()));
    setDefaultForProperty(properties, BundleProperty.SECURE_MODE, String.valueOf(bundleState.getProperties().getSecureMode()));
    if (bundleState.getProperties().getNonSecureRedirectListenPort() != null) {
      setDefaultForProperty(properties, BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT, bundleState.getProperties().getNonSecureRedirectListenPort());
    }
    if (bundleState.getProperties().getTlsServerCertKeyStorePassword() != null) {
      setDefaultForProperty(properties, BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD, bundleState.getProperties().getTlsServerCertKeyStorePassword());
    }
    if (bundleState.getProperties().getTlsServerCertKeyStoreAlias() != null) {
      setDefaultForProperty(properties, BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS, bundleState.getProperties().getTlsServerCertKeyStoreAlias());
    }
    if (bundleState.getProperties().getTlsServerCertKeyStoreKeyPassword() != null) {
      setDefaultForProperty(properties, BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD, bundleState.getProperties().getTlsServerCertKeyStoreKeyPassword());
    }
    setDefaultForProperty(properties, BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG, String.valueOf(bundleState.getProperties().isTlsRedirectionFromHttpEnabled()));
    setDefaultForProperty(properties, BundleProperty.ROOT_USER, bundleState.getProperties().getRootUser());
    if (bundleState.getProperties().getLocale() != null) {
      setDefaultForProperty(properties, BundleProperty.LOCALE, bundleState.getProperties().getLocale());
    }
    // The hub service defaults to not disabled, stored as "false".
    setDefaultForDisableServiceProperty(properties, "hub", false);
    // This key is set directly without the ".default" suffix, since it comes from build properties
    // and is not a bundle property default.
    properties.setProperty("jetbrains.bundle.listen_address.is_editable", String.valueOf(bundleState.getBuildProperties().isListenAddressEditable()));
    final Boolean anonymousAccessAllowed = bundleState.getProperties().isAnonymousAccessAllowed();
    setDefaultForProperty(properties, BundleProperty.ALLOW_ANONYMOUS_ACCESS, anonymousAccessAllowed == null ? Boolean.TRUE.toString() : String.valueOf(anonymousAccessAllowed));
  }

  private void setBundleDefaultFolder(@NotNull final Properties properties, @NotNull final BundleProperties.FolderType folderType) {
    String defaultFolderValue;
    // During an upgrade of a non-JAR installation the standard default directory is offered; a
    // fresh install, or any JAR installation, gets the currently configured absolute directory.
    if (myBundleState.getUpgradeProperties().isUpgrade() && BundleInstallationType.JAR != myBundleState.getEnvironment().getInstallationConfig().getInstallationType())
      defaultFolderValue = myBundleState.getProperties().getDefaultAbsoluteBundleDirectory(folderType).toString();
    else
      defaultFolderValue = myBundleState.getProperties().getAbsoluteBundleDirectory(folderType).toString();
    setDefaultForProperty(properties, folderType.getBundleProperty(), defaultFolderValue);
  }

  private static void setDefaultForProperty(@NotNull final Properties properties, BundleProperty bundleProperty, @NotNull String defaultValue) {
    properties.setProperty(constructDefaultsPropertyName(bundleProperty.getPrefixedName()), defaultValue);
  }

  private static void setDefaultForDisableServiceProperty(@NotNull final Properties properties, @NotNull String serviceId, boolean defaultValue) {
    properties.setProperty(constructDefaultsPropertyName(BundleProperty.constructDisableServiceProperty(serviceId)), Boolean.valueOf(defaultValue).toString());
  }

  private static String constructDefaultsPropertyName(String propertyName) {
    // Example: a property name "a.b" becomes "jetbrains.a.b.default".
    return "jetbrains." + propertyName + ".default";
  }

  /**
   * Currently only the bundle-wide defaults are added here.
   */
  private void setServicesInfoAndDefaults(@NotNull final Properties properties) {
    setBundleDefaults(properties);
  }

  private static void setPropertyIfNotNull(@NotNull final Properties properties, @NotNull final String property, @Nullable final String value) {
    // Null values are skipped because Properties rejects null values, so optional values leave the
    // key absent.
    if (value != null) {
      properties.setProperty(property, value);
    }
  }

}
