/*
 * Runs the bundle's configuration wizard as an internal service by turning the bundle state, build
 * properties and every bundled service descriptor into one flat Properties set for the base
 * service. The constructor works out the locales that all services share, so a bundle without a
 * common locale fails before the wizard is configured. configure() copies environment, URL, port,
 * folder, license and locale data under wizard-specific keys, adds a set of
 * "jetbrains.<name>.default" keys, and passes only this new set to the superclass. Along the way
 * it creates an auth token, writes it to a file and records both the token and the file path.
 * doStart() clears the "wizard.configuration.finished" entry before the service starts.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code ConfigurationWizard} is a Service, that performs basic configuration of bundle (listenAddress, bundle folders)
 */
public class ConfigurationWizard extends BundledInternalService {

  /**
   * Fallback locale list, used for a non-internal service that declares no locales and when no
   * service contributes any locale at all.
   */
  private static final List<Locale> DEFAULT_SUPPORTED_LOCALES = Collections.singletonList(Locale.forLanguageTag("en-US"));

  private final BundleState myBundleState;
  /**
   * Holds the file whose path is passed to the wizard as "jetbrains.installer.output"; doStart
   * removes the finished marker from it.
   */
  private final WizardConfiguredProperties myWizardConfiguredProperties;
  /**
   * Service whose URL and context are passed to the wizard under the service_for_redirection keys,
   * each forced to end with a slash.
   */
  private final ServiceDescriptor myServiceForRedirection;
  /**
   * Computed once in the constructor from every bundled service and read again on each configure()
   * call.
   */
  @NotNull private final SupportedLocales mySupportedLocales;
  /**
   * The keys become the comma-joined enabled-services list; the values are scanned for release
   * dates, license agreements, license keys and locales.
   */
  private final Map<String, ServiceDescriptor> myAllServicesInBundle;

  public ConfigurationWizard(@NotNull ServiceDescriptor configurationWizardDescriptor,
                             @NotNull BundleState bundleState,
                             @NotNull ServiceDescriptor serviceForRedirection,
                             @NotNull Map<String, ServiceDescriptor> allServicesInBundle,
                             @NotNull String serviceStatusURL,
                             @NotNull ServicesContainer hostingServletContainer) {
    super(configurationWizardDescriptor, serviceStatusURL, bundleState.getEnvironment(), hostingServletContainer, bundleState.getContextHolder());
    myBundleState = bundleState;
    myWizardConfiguredProperties = new WizardConfiguredProperties(bundleState.getEnvironment());
    myServiceForRedirection = serviceForRedirection;
    // Computed eagerly, so the constructor throws IllegalStateException when the services have no
    // locale in common.
    mySupportedLocales = getSupportedLocales(allServicesInBundle);
    myAllServicesInBundle = allServicesInBundle;
  }

  @Override
  public void doStart() throws StartupException {
    // Runs before super.doStart() so the wizard starts with the finished marker already removed
    // from its configured-properties store.
    myWizardConfiguredProperties.removeProperties(Collections.singleton("wizard.configuration.finished"));
    super.doStart();
  }

  /**
   * Creates a token, writes it to the storage file, and publishes both the token and the file
   * path, so the value in the properties matches the file whenever the write succeeds.
   */
  private void setWizardToken(Properties wizardProperties) {
    Path wizardTokenStorage = getWizardTokenStorage(myBundleState.getEnvironment());
    String wizardToken = createAndStoreNewToken(wizardTokenStorage);
    wizardProperties.setProperty("jetbrains.bundle.wizard.auth.token", wizardToken);
    wizardProperties.setProperty("jetbrains.bundle.wizard.auth.token.storage", wizardTokenStorage.toString());
  }

  /**
   * Reads the token from the properties the base service holds. It throws IllegalStateException
   * while those properties are null or lack the token key, for example before the token has been
   * configured.
   */
  public String getWizardToken() {
    if (getProperties() != null && getProperty("jetbrains.bundle.wizard.auth.token") != null) {
      return getProperty("jetbrains.bundle.wizard.auth.token");
    }

    throw new IllegalStateException("Configuration wizard properties has not been configured yet");
  }

  @NotNull
  private String createAndStoreNewToken(@NotNull Path wizardTokenStorage) {

    // Token precedence is the JVM system property first, then the installation config token, then
    // a fresh random 20-character alphanumeric string. With no system property and a null
    // installation token, each call yields a new random token.
    String installationWizardToken = myBundleState.getEnvironment().getInstallationConfig().getWizardToken();
    String wizardToken = System.getProperty(JvmOptions.Bundle.CONFIGURATION_WIZARD_TOKEN,
                                            installationWizardToken != null ? installationWizardToken : ConfiguratorUtils.randomAlphanumeric(20));

    try {
      // The parent directories must exist before Files.write, which creates the file or truncates
      // an existing one.
      Files.createDirectories(wizardTokenStorage.getParent());
      Files.write(wizardTokenStorage, wizardToken.getBytes(Charset.forName("UTF-8")));
    }
    catch (IOException e) {
      // A failed write is only logged. The token is still returned and published, so the wizard
      // can run even when the file is missing.
      LOG.warn(String.format("Failed to store Configuration Wizard auth token [%s] to file %s", wizardTokenStorage, wizardTokenStorage));
    }

    return wizardToken;
  }

  @NotNull
  private static Path getWizardTokenStorage(@NotNull BundleEnvironment environment) {
    // The token file is stored in the internal conf directory reserved for "configurationWizard".
    File confDir = environment.getInternalServiceConfDir("configurationWizard");
    return confDir.toPath().resolve("wizard_token.txt");
  }

  @Override
  public void configure(@NotNull Properties properties)  {
    // Starts from an empty set rather than the incoming one, so only the keys written below (plus
    // "id" and values taken from the input) reach super.configure.
    Properties wizardProperties = new Properties();

    // The "base-url" service property is mandatory in the incoming properties and is passed
    // through as the wizard base URL.
    String configWizardBaseUrl = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, "base-url");
    BundleEnvironment bundleEnvironment = myBundleState.getEnvironment();
    BundleBuildProperties buildProperties = myBundleState.getBuildProperties();

    BundleInstallationType installationType = bundleEnvironment.getInstallationConfig().getInstallationType();

    wizardProperties.setProperty("jetbrains.installer.output", myWizardConfiguredProperties.getPath().toString());
    // Trailing slashes are forced on both the URL and the context, so the wizard can append paths
    // directly to them.
    wizardProperties.setProperty("jetbrains.bundle.wizard.service_for_redirection.url", UrlUtil.ensureEndsWithSlash(myBundleState.getProperties().getServiceUrl(myServiceForRedirection)));
    wizardProperties.setProperty("jetbrains.bundle.wizard.service_for_redirection.context", UrlUtil.ensureEndsWithSlash(myServiceForRedirection.getContext()));
    // Records whether the bundle uses its default base URL, which decides whether the redirection
    // target follows the bundle port.
    wizardProperties.setProperty("jetbrains.bundle.wizard.service_for_redirection.depends_on_bundle_port", String.valueOf(myBundleState.getProperties().isDefaultBaseUrl()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.base_url", configWizardBaseUrl);
    // Optional values go through setPropertyIfNotNull because java.util.Properties rejects null
    // values.
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.wizard.installation.user", bundleEnvironment.getInstallationConfig().getInstallationUser());
    wizardProperties.setProperty("jetbrains.bundle.wizard.locales", LocaleUtil.toLocaleString(mySupportedLocales.getLocales()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.locales.community", LocaleUtil.toLocaleString(mySupportedLocales.getCommunityLocales()));
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.wizard.locales.community.link", buildProperties.getLocalesCommunityLink());
    wizardProperties.setProperty("jetbrains.bundle.product.name", buildProperties.getBundleProductName());
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.product.upgrade.minimal.version", buildProperties.getBundleProductUpgradeMinimalVersion());
    wizardProperties.setProperty("jetbrains.bundle.wizard.product.full_version", buildProperties.getProductFullVersionNumber());
    wizardProperties.setProperty("jetbrains.bundle.wizard.product.presentation_name", buildProperties.getBundlePresentationName());
    wizardProperties.setProperty("jetbrains.bundle.wizard.upgrade_available", Boolean.toString(buildProperties.isUpgradeAvailable()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.external_hub_permitted", Boolean.toString(buildProperties.isExternalHubPermitted()));

    wizardProperties.setProperty("jetbrains.bundle.product.manufacturer", buildProperties.getBundleProductManufacturer());

    wizardProperties.setProperty("jetbrains.bundle.wizard.installation.type", installationType.name());
    wizardProperties.setProperty("jetbrains.bundle.wizard.upgrade_detected", String.valueOf(myBundleState.getUpgradeProperties().isUpgrade()));
    // For MSI installations no default location is produced, so this key is left out.
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.upgrade.default-location", getDefaultUpgradeSourceLocation(properties, installationType));
    // The previously started product version is looked up in the incoming properties and copied
    // only when present.
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.wizard.product.previous_full_version",
                         PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getPrefixedName()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.installation.directory", String.valueOf(myBundleState.getEnvironment().getBundleHome()));
    wizardProperties.setProperty("jetbrains.bundle.wizard.product.script.path", myBundleState.getContextHolder().getBundleScriptFile().toString());
    // Both forms are sent: the absolute path of the hub configurator file, and the relative path
    // used for the copy inside a backup.
    Path hubConfiguratorConfigFile = HubConfiguratorService.getConfigFileAbsolutePath(bundleEnvironment);
    Path relativeHubConfiguratorConfigFile = HubConfiguratorService.getConfigFileRelativePath(bundleEnvironment);
    wizardProperties.setProperty("jetbrains.bundle.wizard.hub-configurator-config-file", hubConfiguratorConfigFile.toString());
    wizardProperties.setProperty("jetbrains.bundle.wizard.configurator-config-file-in-backup", relativeHubConfiguratorConfigFile.toString());
    wizardProperties.setProperty("jetbrains.bundle.upgrade.help-link", buildProperties.getBundleUpgradeHelpLink());
    wizardProperties.setProperty("jetbrains.bundle.whats-new-page-link", buildProperties.getBundleProductWhatsNewLink());
    setPropertyIfNotNull(wizardProperties, "jetbrains.bundle.tls-files-generation-help-page-link", buildProperties.getBundleTlsFilesGenerationPageLink());

    wizardProperties.setProperty("id", properties.getProperty("id"));

    // An id or secret already in the incoming properties is reused; otherwise a new one is
    // generated on each configure() call.
    wizardProperties.setProperty("jetbrains.bundle.hub-service-id", properties.getProperty("bundle-hub-service-id", HubUtil.generateHubServiceId()));
    wizardProperties.setProperty("jetbrains.bundle.hub-service-secret", properties.getProperty("bundle-hub-service-secret", HubUtil.generateHubServiceSecret()));

    // Joins the service ids in the iteration order of the map, for example "a,b" for ids a and b.
    wizardProperties.setProperty("jetbrains.bundle.enabled.product.services", StringUtils.join(myAllServicesInBundle.keySet(), ","));

    wizardProperties.setProperty("jetbrains.bundle.conf-path", bundleEnvironment.getConfDir().toString());
    wizardProperties.setProperty("jetbrains.bundle.logs-path", myBundleState.getProperties().getAbsoluteBundleDirectory(BundleProperties.FolderType.LOGS).toString());
    // Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
    // case; otherwise "false" is written.
    wizardProperties.setProperty("jetbrains.bundle.force-warning-on-invalid-base-url",
                                 String.valueOf(Boolean.getBoolean("service.configurationWizard.force-warning-on-invalid-base-url")));
    // A JVM system property overrides the HTTPS flag from the build properties.
    wizardProperties.setProperty("jetbrains.bundle.https-feature-flag", System.getProperty("bundle.wizard.https_feature_flag",
                                                                         String.valueOf(buildProperties.isHttpsInWizardEnabled())));

    addFirstMajorReleaseDate(wizardProperties);
    setAdditionalKeystoreProperties(wizardProperties);
    setDefaultListenPorts(wizardProperties);
    addLicenseAgreements(wizardProperties);
    addLicenseKeys(wizardProperties);
    // Besides setting properties, this step writes the token file on disk.
    setWizardToken(wizardProperties);
    setServicesInfoAndDefaults(wizardProperties);
    // The superclass gets the assembled wizard set, not the properties that were passed in.
    super.configure(wizardProperties);
  }

  @Nullable
  private String getDefaultUpgradeSourceLocation(@NotNull Properties properties, BundleInstallationType installationType) {
    if (installationType == BundleInstallationType.MSI) {
      return null;
    } else if (installationType == BundleInstallationType.DOCKER) {
      return calculateBundleDefaultFolder(properties, BundleProperties.FolderType.BACKUPS);
    } else {
      return System.getProperty("user.home");
    }
  }

  private void setAdditionalKeystoreProperties(@NotNull Properties wizardProperties) {
    BundleProperties bundleProperties = myBundleState.getProperties();
    wizardProperties.setProperty("jetbrains.bundle.additional-keystore-path", bundleProperties.getAdditionalKeystorePath());
    wizardProperties.setProperty("jetbrains.bundle.additional-keystore-store-password", bundleProperties.getAdditionalKeystorePassword());
  }

  /**
   * With secure mode DISABLE, the plain port is the current listen port and the secure port comes
   * from findFreePort. In any other mode, the secure port is the listen port and the plain port is
   * the redirect port if one is set, else a port from findFreePort. For example, listen port 8080
   * with DISABLE gives non-secure 8080.
   */
  private void setDefaultListenPorts(@NotNull Properties properties) {
    BundleProperties bundleProperties = myBundleState.getProperties();

    properties.setProperty("jetbrains.bundle.default-non-secure-port",
                           SecureMode.DISABLE.getName().equals(bundleProperties.getSecureMode()) ? String.valueOf(bundleProperties.getListenPort()) :
                           bundleProperties.getNonSecureRedirectListenPort() != null ? bundleProperties.getNonSecureRedirectListenPort() :
                           String.valueOf(bundleProperties.findFreePort(bundleProperties.getListenAddress(), false)));

    properties.setProperty("jetbrains.bundle.default-secure-port",
                           String.valueOf(SecureMode.DISABLE.getName().equals(bundleProperties.getSecureMode()) ? bundleProperties.findFreePort(bundleProperties.getListenAddress(), true) : bundleProperties.getListenPort()));
  }

  /**
   * Adds a first-major-release-date key, prefixed with the service id, for each service that
   * declares a date; services without one are skipped.
   */
  private void addFirstMajorReleaseDate(@NotNull Properties properties) {
    for (ServiceDescriptor descriptor : myAllServicesInBundle.values()) {
      if (descriptor.getFirstMajorReleaseDate() != null) {
        properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "first-major-release-date"), descriptor.getFirstMajorReleaseDate());
      }
    }
  }

  /**
   * Publishes the agreement file path and product name per service, and warns once if no service
   * has an agreement file.
   */
  private void addLicenseAgreements(@NotNull Properties properties) {
    boolean licenseAgreementsExists = false;
    for (ServiceDescriptor descriptor : myAllServicesInBundle.values()) {
      File licenseAgreement = descriptor.getLicenseAgreementFile();
      if (licenseAgreement != null) {
        properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license.agreement.path"), licenseAgreement.getPath());
        properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license.agreement.product.name"), descriptor.getLicenseAgreementProductName());
        licenseAgreementsExists = true;
      }
    }

    if (!licenseAgreementsExists) {
      LOG.warn(String.format("No license(s) agreements found for bundle product(s)! Please, set correct '%s' and '%s' properties.", "license.agreement.path", "license.agreement.product.name"));
    }
  }

  /*
   * TODO Must be extended when we have bundles with more than one license key
   * When more than one license key exists we should search for the appropriate one by its vendor
   */
  private void addLicenseKeys(@NotNull Properties properties) {
    // Holds the id of the service whose key was already taken, so a second keyed service can be
    // detected.
    String serviceWithKeyFound = null;
    for (ServiceDescriptor descriptor : myAllServicesInBundle.values()) {
      String licenseKey = descriptor.getLicenseKey();
      if (licenseKey != null) {
        // Only one service may carry a license key. A second one throws, naming the first id found
        // in the map's iteration order and then the current id.
        if (serviceWithKeyFound != null) {
          throw new IllegalStateException(String.format(
            "License keys belonging to different services %s, %s were found. Single service with license key is supported only",
            serviceWithKeyFound, descriptor.getId()));
        }

        /*
         * Override license key and license user name of bundle services with
         * corresponding properties passed as JVM options.
         */
        licenseKey = System.getProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license-key"), licenseKey);

        // The user name follows the same override rule as the key: a system property with the
        // service-prefixed name wins over the descriptor value.
        String licenseName = System.getProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license-user-name"),
                                                descriptor.getLicenseUserName());

        properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license-user-name"),
                               licenseName);
        properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "license-key"), licenseKey);
        // Major and minor versions are published from the first two version parts, and a build
        // number only when there are exactly three. For example, parts [3, 2, 7] give major 3,
        // minor 2 and build 7, while [3, 2] give no build key. Nothing is published when
        // parseVersion returns null.
        Version version = Version.parseVersion(descriptor.getVersion());
        if (version != null) {
          List<Integer> versionParts = version.getVersionParts();
          Integer majorVersion = versionParts.get(0);
          Integer minorVersion = versionParts.get(1);
          properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "product-major-version"),
                                 Integer.toString(majorVersion));
          properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "product-minor-version"),
                                 Integer.toString(minorVersion));
          if (versionParts.size() == 3) {
            Integer buildNumber = versionParts.get(2);
            properties.setProperty(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(descriptor.getId(), "product-build-number"),
                                   Integer.toString(buildNumber));
          }
        }
        serviceWithKeyFound = descriptor.getId();
      }
    }

    // A missing key is only logged and does not stop configuration.
    if (serviceWithKeyFound == null) {
      LOG.warn(String.format("No license(s) keys found for bundle product(s)! Please, set correct '%s' and '%s' properties.", "license-user-name", "license-key"));
    }
  }

  /**
   * Writes values the wizard pre-fills, each under a "jetbrains.<name>.default" key. TLS
   * passwords, alias, redirect port and locale are written only when set.
   */
  private void setBundleDefaults(@NotNull Properties properties) {
    BundleState bundleState = myBundleState;
    setBundleDefaultFolder(properties, BundleProperties.FolderType.DATA);
    setBundleDefaultFolder(properties, BundleProperties.FolderType.BACKUPS);
    setBundleDefaultFolder(properties, BundleProperties.FolderType.LOGS);
    setBundleDefaultFolder(properties, BundleProperties.FolderType.TEMP);

    // The base URL default comes from the bundle root configuration, not from the wizard's own
    // "base-url" property.
    setDefaultForProperty(properties, BundleProperty.BASE_URL, bundleState.getProperties().getBaseUrl()); // Base URL is taken from the bundle root configuration
    setDefaultForProperty(properties, BundleProperty.LISTEN_ADDRESS, bundleState.getProperties().getListenAddress());
    setDefaultForProperty(properties, BundleProperty.LISTEN_PORT, String.valueOf(bundleState.getProperties().getListenPort()));
    setDefaultForProperty(properties, BundleProperty.SECURE_MODE, bundleState.getProperties().getSecureMode());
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

    // The hub service defaults to not disabled.
    setDefaultForDisableServiceProperty(properties, "hub", false);

    // This key is a flag, not a default, so it is written directly without the ".default"
    // wrapping.
    properties.setProperty("jetbrains.bundle.listen_address.is_editable", String.valueOf(bundleState.getBuildProperties().isListenAddressEditable()));

    Boolean anonymousAccessAllowed = bundleState.getProperties().isAnonymousAccessAllowed();
    // An unset anonymous-access setting (null) defaults to "true".
    setDefaultForProperty(properties, BundleProperty.ALLOW_ANONYMOUS_ACCESS, anonymousAccessAllowed == null ? Boolean.TRUE.toString() : String.valueOf(anonymousAccessAllowed));
  }

  /**
   * During an upgrade of any non-JAR installation, the wizard suggests the default folder
   * location; otherwise it suggests the folder currently configured. A JAR installation always
   * gets the current folder.
   */
  private String calculateBundleDefaultFolder(@NotNull Properties properties, @NotNull BundleProperties.FolderType folderType) {
    return myBundleState.getUpgradeProperties().isUpgrade() &&
        BundleInstallationType.JAR != myBundleState.getEnvironment().getInstallationConfig().getInstallationType()
                                ? myBundleState.getProperties().getDefaultAbsoluteBundleDirectory(folderType).toString()
                                : myBundleState.getProperties().getAbsoluteBundleDirectory(folderType).toString();
  }

  /**
   * Resolves the suggested folder for one type and stores it under that folder type's default key.
   */
  private void setBundleDefaultFolder(@NotNull Properties properties, @NotNull BundleProperties.FolderType folderType) {
    String defaultFolderValue = calculateBundleDefaultFolder(properties, folderType);
    setDefaultForProperty(properties, folderType.getBundleProperty(), defaultFolderValue);
  }

  private static void setDefaultForProperty(@NotNull Properties properties, BundleProperty bundleProperty, @NotNull String defaultValue) {
    properties.setProperty(constructDefaultsPropertyName(bundleProperty.getPrefixedName()), defaultValue);
  }

  private static void setDefaultForDisableServiceProperty(@NotNull Properties properties, @NotNull String serviceId, boolean defaultValue) {
    properties.setProperty(constructDefaultsPropertyName(BundleProperty.constructDisableServiceProperty(serviceId)),
                           Boolean.valueOf(defaultValue).toString());
  }

  /**
   * Wraps a property name as "jetbrains." + name + ".default"; for example "x" becomes
   * "jetbrains.x.default".
   */
  private static String constructDefaultsPropertyName(String propertyName) {
    return "jetbrains." + propertyName + ".default";
  }

  /**
   * Currently only delegates to setBundleDefaults.
   */
  private void setServicesInfoAndDefaults(@NotNull Properties properties) {
    setBundleDefaults(properties);
  }

  private static void setPropertyIfNotNull(@NotNull Properties properties, @NotNull String property, @Nullable String value) {
    if (value != null) {
      properties.setProperty(property, value);
    }
  }

  @NotNull
  private static SupportedLocales getSupportedLocales(Map<String, ServiceDescriptor> serviceMap) {
    List<Locale> locales = null;
    List<Locale> allCommunityLocales = new ArrayList<>();
    for (ServiceDescriptor serviceDescriptor : serviceMap.values()) {
      Collection<Locale> serviceCommunityLocales = serviceDescriptor.getSupportedCommunityLocales();
      // Community locales from every service are pooled, so a locale counts as community if any
      // service lists it that way.
      allCommunityLocales.addAll(serviceCommunityLocales);
      Collection<Locale> allServiceSupportedLocales = new ArrayList<>();
      allServiceSupportedLocales.addAll(serviceDescriptor.getSupportedLocales());
      allServiceSupportedLocales.addAll(serviceCommunityLocales);

      if (allServiceSupportedLocales.isEmpty()) {
        if (!serviceDescriptor.isInternal()) {
          allServiceSupportedLocales.addAll(DEFAULT_SUPPORTED_LOCALES);
        }
      }

      if (!allServiceSupportedLocales.isEmpty()) {
        if (locales == null) {
          // The first service that contributes locales seeds the list, and retainAll keeps only
          // locales that later services also list.
          locales = new ArrayList<>(allServiceSupportedLocales);
        } else {
          locales.retainAll(allServiceSupportedLocales);
        }
      }
    }

    SupportedLocales result;
    // Null means no service contributed any locale, so the result is en-US with no community
    // locales.
    if (locales == null) {
      result = new SupportedLocales(DEFAULT_SUPPORTED_LOCALES, Collections.emptyList());
    } else {
      // An empty list means services did contribute, but they share no locale. This is treated as
      // a configuration error.
      if (locales.isEmpty()) {
        throw new IllegalStateException("There is no locale exists that is supported by all services in Bundle");
      }

      // Example: service A has en-US plus community de, and service B has en-US, de and fr. The
      // intersection is [en-US, de], which gives locales [en-US] and community [de].
      result = new SupportedLocales();
      for (Locale locale : locales) {
        result.add(locale, allCommunityLocales.contains(locale));
      }
    }

    return result;
  }

  /**
   * Keeps regular and community locales in separate lists; a locale goes into exactly one of them.
   */
  public static class SupportedLocales {
    private final List<Locale> locales;
    private final List<Locale> localesCommunity;

    private SupportedLocales() {
      this(Collections.emptyList(), Collections.emptyList());
    }

    private SupportedLocales(@NotNull List<Locale> locales, @NotNull List<Locale> localesCommunity) {
      // Copies into ArrayLists so that add() can grow the lists even when immutable lists such as
      // Collections.emptyList() are passed in.
      this.locales = new ArrayList<>(locales);
      this.localesCommunity = new ArrayList<>(localesCommunity);
    }

    /**
     * When isCustom is true the locale goes to the community list, otherwise to the regular list.
     */
    private void add(Locale locale, boolean isCustom) {
      if (isCustom) {
        localesCommunity.add(locale);
      } else {
        locales.add(locale);
      }
    }

    /**
     * Returns the internal list itself, so callers see any later changes and can modify it.
     */
    @NotNull
    List<Locale> getLocales() {
      return locales;
    }

    @NotNull
    List<Locale> getCommunityLocales() {
      return localesCommunity;
    }
  }

}
