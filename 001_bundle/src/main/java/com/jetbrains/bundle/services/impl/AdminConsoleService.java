/*
 * Internal service that, before the base start, builds the admin console extension and registers
 * it with DelegatingAdminConsoleExtension. The extension gets the data dir and a login token kept
 * in a properties file there. It also gets the public and internal hub URLs and whether a hub
 * service belongs to the bundle. The keystore settings and the slash-terminated URL of a chosen
 * service to redirect to after start complete its inputs. The token is regenerated on each start
 * that is not a restart, and on a restart only when none is stored.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.Services;
import com.jetbrains.bundle.api.internal.awc.ext.impl.AdminConsoleExtensionImpl;
import com.jetbrains.bundle.api.internal.awc.ext.impl.DelegatingAdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.KeyStoreSettings;
import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.hub_client.util.BundleHubClient;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class AdminConsoleService extends BundledInternalService {
  /**
   * Key of the token inside awcToken.properties.
   */
  private static final String AWC_TOKEN_PROPERTY_NAME = "token";

  @NotNull private final BundleState myBundleState;
  @NotNull private final ServicesInformationProvider myServicesInformationProvider;
  /**
   * Its service URL, with a trailing slash ensured, is given to the extension as the redirect
   * target.
   */
  @NotNull private final ServiceDescriptor myServiceForRedirectionAfterStart;

  public AdminConsoleService(@NotNull ServiceDescriptor serviceDescriptor,
                             String serviceStatusURL,
                             @NotNull BundleEnvironment environment,
                             @NotNull BundleState bundleState,
                             @NotNull ServicesContainer hostingServletContainer,
                             @NotNull ServicesInformationProvider servicesInformationProvider,
                             @NotNull final ServiceDescriptor serviceForRedirectionAfterStart) {
    super(serviceDescriptor, serviceStatusURL, environment, hostingServletContainer, bundleState.getContextHolder());
    myBundleState = bundleState;
    myServicesInformationProvider = servicesInformationProvider;
    myServiceForRedirectionAfterStart = serviceForRedirectionAfterStart;
  }

  @Override
  public void doStart() throws StartupException {
    Properties properties = getProperties();
    File dataDir = Paths.get(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, ServiceProperties.DATA_DIR_PROPERTY)).toFile();
    // The token file sits in the data dir; getAwcToken later derives the same path from dataDir.
    File awcStorageFile = getAwcTokenStorage(dataDir);

    // Public and internal hub urls differ only when the hub is internal
    String publicHubUrl = null;
    String internalHubUrl = null;

    BundleHubClient bundleHubClient = BundleHubClient.getBundleHubClient(properties);
    // With no hub client, both hub URLs stay null.
    if (bundleHubClient != null) {
      // For an internal hub, the public URL comes from the hub's base-url property and the
      // internal one from the client; otherwise both are the client's URL.
      if (bundleHubClient.isInternalHub()) {
        publicHubUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, "hub", "base-url");
        internalHubUrl = bundleHubClient.getHubUrl();
      } else {
        publicHubUrl = bundleHubClient.getHubUrl();
        internalHubUrl = publicHubUrl;
      }
    }

    // A hub counts as present if the properties carry a hub id or the bundle's services include an
    // entry keyed "hub".
    boolean doesHubServiceExistsInBundle = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, "hub", "id") != null ||
                                           Services.getBundleServices(myBundleState, false).keySet().contains("hub");
    
    String keyStorePassword = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
    // The one password read above is passed for both password arguments of KeyStoreSettings.
    KeyStoreSettings keyStoreSettings = new KeyStoreSettings(Paths.get(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(
      properties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName())).toFile(), keyStorePassword, keyStorePassword);

    AdminConsoleExtensionImpl adminConsoleExtension = new AdminConsoleExtensionImpl(
      dataDir,
      bundleHubClient,
      publicHubUrl,
      internalHubUrl,
      myBundleState,
      getAwcToken(dataDir),
      awcStorageFile,
      properties,
      doesHubServiceExistsInBundle,
      keyStoreSettings,
      myServicesInformationProvider,
      UrlUtil.ensureEndsWithSlash(myBundleState.getProperties().getServiceUrl(myServiceForRedirectionAfterStart))
    );
    // Registered before super.doStart(), so the delegating extension already has its provider when
    // the base start runs.
    DelegatingAdminConsoleExtension.setProvider(adminConsoleExtension);

    super.doStart();
  }

  @NotNull
  private String getAwcToken(@NotNull final File dataDir) {
    // Loads the token file, or starts from empty properties, regenerates the token if required,
    // and returns the stored value.
    return getToken(regenerateTokenIfNeeded(getAwcTokenStorage(dataDir)));
  }

  @NotNull
  private Properties regenerateTokenIfNeeded(@NotNull final File awcStorageFile) {
    Properties properties = awcStorageFile.exists() ? ConfiguratorUtils.loadPropertiesFile(awcStorageFile) : new Properties();

    String oldToken = getToken(properties);
    // A restart with a stored token keeps it; any other start, or a missing token, writes a new
    // one.
    if (oldToken == null || !myBundleState.getContextHolder().isRestart()) {
      createAndStoreNewToken(awcStorageFile, properties);
    }
    return properties;
  }

  @NotNull
  private static File getAwcTokenStorage(@NotNull final File dataDir) {
    return new File(dataDir, "awcToken.properties");
  }

  private static String getToken(@NotNull final Properties properties) {
    return properties.getProperty(AWC_TOKEN_PROPERTY_NAME);
  }

  @NotNull
  private static String createAndStoreNewToken(@NotNull final File awcStorageFile, @NotNull final Properties properties) {
    // Writes a 200-character alphanumeric token into the loaded properties and saves the whole set
    // back, so other keys already in the file are kept.
    String awcToken = ConfiguratorUtils.randomAlphanumeric(200);
    properties.setProperty(AWC_TOKEN_PROPERTY_NAME, awcToken);
    ConfiguratorUtils.savePropertiesFile(awcStorageFile, properties, "Property " + AWC_TOKEN_PROPERTY_NAME + " contains a key that could be used to login into administration console");
    return awcToken;
  }
}
