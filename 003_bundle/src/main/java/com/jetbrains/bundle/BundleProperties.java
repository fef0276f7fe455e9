/*
 * Keeps the bundle's settings in one in-memory Properties map, loaded from the bundle config file,
 * and writes it back through saveConfig. The constructor loads the file if it is readable.
 * consoleConfigure then applies command-line values, fills defaults, realigns the base URL with a
 * changed port, checks required and port settings, and merges TLS material into the additional
 * keystore, saving only if something changed. At runtime, only the base URL and the backups
 * directory can be updated; the wizard path reloads the file first. Listeners strip transient and
 * computable entries after configure and start. Most getters call assertConfigured first and throw
 * until every required property is present.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.api.exceptions.BundleBackendException;
import com.jetbrains.bundle.api.internal.backend.impl.ErrorInfoCreator;
import com.jetbrains.bundle.client.error.BundleBackendErrorCode;
import com.jetbrains.bundle.exceptions.BadConfigurationException;
import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.listener.OnePerClassListener;
import com.jetbrains.bundle.listener.event.ConfigureFinishedEvent;
import com.jetbrains.bundle.listener.event.StartFinishedEvent;
import com.jetbrains.bundle.util.tls.KeyStoreGenerationException;
import com.jetbrains.bundle.util.tls.KeyStoreGenerator;
import com.jetbrains.bundle.util.tls.ServerCertStorageType;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.DeleteFileVisitor;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.ServiceUtil;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleProperties {
  /**
   * Properties whose names start with this prefix hold a port base for an id. checkPortPrefixValue
   * requires the decimal value to end in '0', so "10100" is accepted and "10105" is rejected.
   */
  private static final String ALLOCATED_PORT_PREFIX = "port-base.";
  /**
   * Internal property to forcibly shutdown services during configuration
   */
  static final String FORCE_SHUTDOWN_INTERNAL_PROPERTY = "force.services.shutdown";

  /**
   * Stored by setDefaultValues only when no root user is configured yet.
   */
  private static final String DEFAULT_ROOT_USER = "admin";

  /**
   * Checked by notConfiguredProperties and, through it, by assertConfigured. Entries whose
   * isComputable() is true are skipped, so only the non-computable ones must actually be present
   * in myProperties.
   */
  private static final BundleProperty[] ALL_REQUIRED_PROPERTIES = {
    BundleProperty.LISTEN_PORT,
    BundleProperty.LISTEN_ADDRESS,
    BundleProperty.BASE_URL,
    // directories
    FolderType.DATA.getBundleProperty(),
    FolderType.BACKUPS.getBundleProperty(),
    FolderType.LOGS.getBundleProperty(),
    FolderType.TEMP.getBundleProperty(),
    // uuid
    BundleProperty.INSTALLATION_UUID,
    //bundle
    BundleProperty.INSTALLATION_DIR,
    BundleProperty.CURRENT_PRODUCT_VERSION,
    BundleProperty.ROOT_USER,
    BundleProperty.ADDITIONAL_KEYSTORE_PATH,
    BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD,
    BundleProperty.SECURE_MODE
  };

  /**
   * Uses getClass(), so a subclass logs under its own class name.
   */
  private final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * The single store for all settings; changes reach disk only through saveConfig.
   * reloadProperties refills this same object, so the final reference never changes.
   */
  private final Properties myProperties = new Properties();
  private final BundleEnvironment myEnvironment;
  private final BundleBuildProperties myBuildProperties;
  private final ApplicationContextHolder myContextHolder;

  /**
   * If the config file is missing or unreadable, the map starts empty. Every getter that calls
   * assertConfigured then throws until consoleConfigure has filled the required properties.
   */
  public BundleProperties(BundleEnvironment environment, ApplicationContextHolder contextHolder, BundleBuildProperties buildProperties) {
    myEnvironment = environment;
    myContextHolder = contextHolder;
    myBuildProperties = buildProperties;

    Path bundleConfig = myEnvironment.getBundleConfig();
    if (Files.isReadable(bundleConfig)) {
      LOG.debug(String.format("Reading config from %s", bundleConfig));
      reloadProperties();
    } else {
      LOG.debug(String.format("config either does not exists or is not readable at %s", bundleConfig));
    }
  }

  /**
   * Loads into a separate object first and swaps the contents in only on success. A failed load
   * therefore leaves the current values untouched and surfaces as BadConfigurationException.
   */
  private void reloadProperties() {
    try {
      Properties reloadedProperties = ConfiguratorUtils.loadPropertiesFile(myEnvironment.getBundleConfig().toFile());
      myProperties.clear();
      myProperties.putAll(reloadedProperties);
    } catch (StatusException e) {
      throw new BadConfigurationException("Could not load config from " + myEnvironment.getBundleConfig() + ": " + e.getMessage(), e);
    }
  }

  /**
   * The order is required: the snapshot is taken before anything changes; argument values go in
   * before defaults, so user values win; and inconsistencies are resolved once port and address
   * exist. A null argument set only fills defaults and merges TLS files from the stored settings.
   */
  void consoleConfigure(@Nullable Properties unattendedProperties) {
    if (!myContextHolder.isRestart()) {
      BundleConsoleLogger.get().info(String.format("Configuring %s", myBuildProperties.getBundlePresentationName()));
    }

    // Snapshot of the state before this run. Both the base-URL reconciliation and the final
    // changed-check compare against it.
    Properties oldProperties = (Properties) myProperties.clone();
    if (unattendedProperties != null) {
      setNewValues(unattendedProperties);
    }
    // Fills only the keys that are still null, so values given on the command line are never
    // overwritten.
    setDefaultValues();
    // Runs after the defaults because rebuilding the base URL needs both the listen port and the
    // listen address to be set.
    detectAndResolveInconsistencies(unattendedProperties, oldProperties);

    // A non-null list here means the defaults failed to supply a required property. It is reported
    // as an internal error, not as a user mistake.
    List<String> notConfiguredProperties = notConfiguredProperties();
    if (notConfiguredProperties != null) {
      throw new BadConfigurationException("Internal Error: required properties" + notConfiguredProperties + "where not" +
                                          " configured on #configure phase");      //should not happen
    }
    //validate listen port as it's a property users may set explicitly
    if (unattendedProperties != null) {
      // Only values given in this run are probed; a port and address kept from the file are not
      // rechecked.
      validateUnattendedPortAndAddress(unattendedProperties);
    }

    // Runs after the required-property check, because getSecureMode inside it calls
    // assertConfigured.
    mergeSecureFiles(unattendedProperties);

    // Skips rewriting the file when a run leaves every key and value as it was.
    if (isConfigurationChanged(oldProperties)) {
      saveConfig();
    }

    BundleConsoleLogger.get().info("{} runtime environment is successfully configured", myBuildProperties.getBundlePresentationName());
  }

  private void validateUnattendedPortAndAddress(@NotNull Properties unattendedProperties) {
    String port = unattendedProperties.getProperty(BundleProperty.LISTEN_PORT.getName());
    String address = unattendedProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
    if (port != null && address != null) {
      if (!ServiceUtil.isPortAvailable(address, Integer.parseInt(port), true)) {
        throw new BadConfigurationException(
          String.format("Could not listen on address {%s} and port {%s}. Please specify another listen address in property %s "
                        + "and port in property %s", address, port,
                        BundleProperty.LISTEN_ADDRESS.getName(), BundleProperty.LISTEN_PORT.getName()));
      }
    } else if (port != null && !ServiceUtil.isPortAvailable(myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()), Integer.parseInt(port),
                                                true)) {
      throw new BadConfigurationException(
        String.format("Could not listen on port {%s}. Please specify another listen port in property %s", port,
                      BundleProperty.LISTEN_PORT.getName()));
    } else if (address != null && !ServiceUtil.isPortAvailable(address, Integer.parseInt(myProperties.getProperty(BundleProperty.LISTEN_PORT.getName())), true)) {
      throw new BadConfigurationException(
        String.format("Could not listen on address {%s} %s. Please specify another listen address in property %s", address,
                      "0.0.0.0".equals(address) ? "(any port)" : "", BundleProperty.LISTEN_ADDRESS.getName()));
    }
  }

  /**
   * A size difference catches added or removed keys at once. Otherwise each current key must exist
   * in the snapshot with an equal value.
   */
  private boolean isConfigurationChanged(@NotNull Properties oldProperties) {
    if (myProperties.size() != oldProperties.size()) {
      return true;
    }
    for (String name : myProperties.stringPropertyNames()) {
      if (!oldProperties.containsKey(name)) {
        return true;
      }
      if (!oldProperties.getProperty(name).equals(myProperties.getProperty(name))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each key is validated before it is stored. An unknown key, other than the internal
   * force-shutdown flag, or a computable property aborts with BadConfigurationException, but keys
   * handled before it stay in memory unsaved. A key "bundle.X" is stored as "X".
   */
  void setNewValues(@NotNull Properties unattendedProperties) {
    for (final String key : unattendedProperties.stringPropertyNames()) {
      if (!BundleProperty.isBundleProperty(key)) {
        if (!FORCE_SHUTDOWN_INTERNAL_PROPERTY.equals(key)) {
          throw new BadConfigurationException(String.format("The property %s is unknown and could not be set by configure command",
                                                            key));
        }
      } else {
        final BundleProperty property = BundleProperty.getSimplePropertyByName(key);
        // A name that passes isBundleProperty but has no simple property (null) is accepted
        // without the computable check.
        if (property != null && property.isComputable()) {
          throw new BadConfigurationException(String.format("The property %s is computable and could not be set by configure command",
                                                            key));
        }
      }

      //each pair key=value comes like ``bundle.property`` or ``property``
      String shortBundlePropertyName =
        key.startsWith("bundle.") ? key.substring("bundle.".length(), key.length()) : key;

      // secret values are not written to the console
      String loggedValue = isSecretProperty(shortBundlePropertyName) ? "******" : unattendedProperties.getProperty(key);
      BundleConsoleLogger.get().info(String.format("Setting property '%s' to '%s' from arguments",
                                                   shortBundlePropertyName, loggedValue));
      // Only the console output is masked; the real value is stored.
      myProperties.setProperty(shortBundlePropertyName, unattendedProperties.getProperty(key));
    }
  }

  /**
   * Compares short names, so callers must strip the "bundle." prefix before asking.
   */
  private static boolean isSecretProperty(String propertyName) {
    return BundleProperty.ROOT_PASSWORD.getName().equals(propertyName) ||
           BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName().equals(propertyName) ||
           BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName().equals(propertyName) ||
           BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName().equals(propertyName) ||
           BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE.getName().equals(propertyName);
  }

  /**
   * The order matters. Secure mode is set first because the port search and the URL scheme depend
   * on it. The listen address comes before the port because findFreePort probes on that address.
   * Both come before the base URL because constructDefaultBaseUrl reads them.
   */
  void setDefaultValues() {
    if (myProperties.getProperty(BundleProperty.SECURE_MODE.getName()) == null) {
      myProperties.setProperty(BundleProperty.SECURE_MODE.getName(), SecureMode.DISABLE.getName());
    }

    String secureMode = myProperties.getProperty(BundleProperty.SECURE_MODE.getName());

    if (myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()) == null) {
      String installationListenAddress = myEnvironment.getInstallationConfig().getListenAddress();
      if (installationListenAddress != null) {
        myProperties.setProperty(BundleProperty.LISTEN_ADDRESS.getName(), installationListenAddress);
      } else {
        // The wildcard address; constructDefaultBaseUrl later swaps it for a real host name when
        // building the URL.
        myProperties.setProperty(BundleProperty.LISTEN_ADDRESS.getName(), "0.0.0.0");
      }
    }
    if (myProperties.getProperty(BundleProperty.LISTEN_PORT.getName()) == null) {
      Integer installationPort = myEnvironment.getInstallationConfig().getInstallationPort();
      int resolvedPort;
      // A port from the installation config takes precedence over probing for a free one.
      if (installationPort != null) {
        resolvedPort = installationPort;
      } else {
        String baseUrl = myProperties.getProperty(BundleProperty.BASE_URL.getName());
        //if baseurl provided by user make sure it is valid - contains protocol/host/port
        if (!isBundleUrlNotSetOrContainsContextOnly(baseUrl)) {
          String infoMessage =
            String.format("Property %s was set but %s was not, %s should be set either by calling command %s configure " +
                          "--listen-port=<xxxxx> --base-url=<yyyyy>",
                          BundleProperty.BASE_URL.getName(),
                          BundleProperty.LISTEN_PORT.getName(),
                          BundleProperty.LISTEN_PORT.getName(),
                          myContextHolder.getBundleScriptFile().toString());
          throw new BadConfigurationException(infoMessage);
        }

        String listenAddress = myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
        // In TLS mode the search starts at 443 or 8443 instead of 80 or 8080.
        resolvedPort = findFreePort(listenAddress, SecureMode.TLS.getName().equals(secureMode));
      }
      myProperties.setProperty(BundleProperty.LISTEN_PORT.getName(), String.valueOf(resolvedPort));
    }
    // A redirect port is allocated only when secure mode is TLS, the redirect flag is true and no
    // redirect port is stored yet. The search always uses the plain-HTTP starting points.
    if (myProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName()) == null &&
        SecureMode.TLS.getName().equals(secureMode) && isTlsRedirectionFromHttpEnabled()) {
      String listenAddress = myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
      int port = findFreePort(listenAddress, false);
      myProperties.setProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName(), String.valueOf(port));
    }

    String existingBaseUrl = myProperties.getProperty(BundleProperty.BASE_URL.getName());
    // A context-only value such as "/app" becomes the path of a full URL, built with the current
    // scheme, host and listen port.
    if (isBundleUrlNotSetOrContainsContextOnly(existingBaseUrl)) {
      String baseUrl = constructDefaultBaseUrl(true, existingBaseUrl);
      myProperties.setProperty(BundleProperty.BASE_URL.getName(), baseUrl);
    }

    // The folder defaults are relative names; getAbsoluteBundleDirectory resolves them against the
    // application data root.
    if (myProperties.getProperty(FolderType.DATA.getBundleProperty().getName()) == null) {
      myProperties.setProperty(FolderType.DATA.getBundleProperty().getName(), FolderType.DATA.getDefaultFolderName());
    }
    if (myProperties.getProperty(FolderType.BACKUPS.getBundleProperty().getName()) == null) {
      myProperties.setProperty(FolderType.BACKUPS.getBundleProperty().getName(), FolderType.BACKUPS.getDefaultFolderName());
    }
    if (myProperties.getProperty(FolderType.LOGS.getBundleProperty().getName()) == null) {
      myProperties.setProperty(FolderType.LOGS.getBundleProperty().getName(), FolderType.LOGS.getDefaultFolderName());
    }
    if (myProperties.getProperty(FolderType.TEMP.getBundleProperty().getName()) == null) {
      myProperties.setProperty(FolderType.TEMP.getBundleProperty().getName(), FolderType.TEMP.getDefaultFolderName());
    }
    if (myProperties.getProperty(BundleProperty.INSTALLATION_UUID.getName()) == null) {
      // Generated once and then saved, so the UUID stays stable across later configure runs.
      myProperties.setProperty(BundleProperty.INSTALLATION_UUID.getName(), UUID.randomUUID().toString());
    }
    if (myProperties.getProperty(BundleProperty.ROOT_USER.getName()) == null) {
      myProperties.setProperty(BundleProperty.ROOT_USER.getName(), DEFAULT_ROOT_USER);
    }
    if (myProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName()) == null) {
      // A random 10-character alphanumeric password is generated only when none exists, so an
      // existing additional keystore keeps its password.
      myProperties.setProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName(), ConfiguratorUtils.randomAlphanumeric(10));
    }
  }

  /**
   * Find free port for bundle application
   * @param listenAddress address
   * @param tls is secured connection
   * @return free port
   */
  public int findFreePort(@NotNull String listenAddress, boolean tls) {
    // Delegates with no start port, so the search begins at the standard defaults.
    return findFreePort(listenAddress, tls, null);
  }

  /**
   * On Windows, 80 or 443 is returned at once if free. Otherwise the search scans upward from
   * portToStartFrom, or from 8080 (8443 for TLS), and returns the first available port. For
   * example, if 8080 is busy and 8081 is free, the result is 8081. The scan has no upper bound.
   */
  int findFreePort(@NotNull String listenAddress, boolean tls, Integer portToStartFrom) {
    int defaultPort = tls ? 443 : 80;
    if (SystemUtil.isWindows() && ServiceUtil.isPortAvailable(listenAddress, defaultPort, false)) {
      return defaultPort;
    }
    int port;
    if (portToStartFrom != null) {
      port = portToStartFrom;
    } else {
      port = tls ? 8443 : 8080;
    }
    while (!ServiceUtil.isPortAvailable(listenAddress, port, false)) {
      port++;
    }
    return port;
  }

  /**
   * True for null or a value starting with "/", meaning no scheme, host or port was given.
   */
  private boolean isBundleUrlNotSetOrContainsContextOnly(@Nullable String baseUrl) {
    return baseUrl == null || baseUrl.startsWith("/");
  }

  private void detectAndResolveInconsistencies(@Nullable Properties unattendedProperties,
                                               @NotNull Properties oldProperties) {

    if (unattendedProperties != null &&
        unattendedProperties.containsKey(BundleProperty.LISTEN_PORT.getName()) &&
        isBundleUrlNotSetOrContainsContextOnly(unattendedProperties.getProperty(BundleProperty.BASE_URL.getName())) &&
        oldProperties.containsKey(BundleProperty.LISTEN_PORT.getName())) {

      //baseURL was not given; check whether the old one was the default for the old port
      boolean wasDefaultBaseUrl = isDefaultBaseUrl(
        Integer.parseInt(oldProperties.getProperty(BundleProperty.LISTEN_PORT.getName())),
        oldProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()));

      if (wasDefaultBaseUrl) {
        //set new computed baseUrl with specified properties only in this case
        //default url should be printed
        String baseUrl = constructDefaultBaseUrl(true, getContext());
        myProperties.setProperty(BundleProperty.BASE_URL.getName(), baseUrl);
      }
    }
  }

  /**
   * Validation and conversion happen in tryUpdatePropertyInRuntime. Entries equal to the stored
   * value are dropped through the iterator's remove, which is safe during iteration, so the
   * returned map lists only values that actually changed. The file is written once, and only if
   * something changed.
   */
  @NotNull
  public Map<BundleProperty, String> updatePropertyInRuntime(@NotNull String property,
                                                             @NotNull String value,
                                                             boolean skipValidation) throws BundleBackendException {
    Map<BundleProperty, String> updatedProperties = tryUpdatePropertyInRuntime(property, value, skipValidation);
    for (Iterator<BundleProperty> it = updatedProperties.keySet().iterator(); it.hasNext();) {
      final BundleProperty updatedProperty = it.next();
      String oldPropertyValue = myProperties.getProperty(updatedProperty.getName());
      String newPropertyValue = updatedProperties.get(updatedProperty);
      if (!Objects.equals(oldPropertyValue, newPropertyValue)) {
        myProperties.setProperty(updatedProperty.getName(), newPropertyValue);
      } else {
        it.remove();
      }
    }

    if (!updatedProperties.isEmpty()) {
      saveConfig();
    }

    return updatedProperties;
  }

  /**
   * Computes the new values without touching the stored ones. Only BASE_URL and BACKUPS_DIR are
   * changeable here; any other known property throws. Skipping validation is allowed only for
   * BASE_URL, and even then it skips just the context check, not the malformed-URL or query
   * checks.
   */
  @NotNull
  public Map<BundleProperty, String> tryUpdatePropertyInRuntime(@NotNull String property,
                                                                @NotNull String value,
                                                                boolean skipValidation) throws BundleBackendException {
    BundleProperty bundleProperty = BundleProperty.getSimplePropertyByName(property);
    if (bundleProperty == null) {
      throw new BundleBackendException(property, BundleBackendErrorCode.UNKNOWN_PROPERTY.toError(Collections.singletonMap("property", property), ErrorInfoCreator.get()));
    }
    if (skipValidation && bundleProperty != BundleProperty.BASE_URL) {
      throw new BundleBackendException(property, BundleBackendErrorCode.SKIPPING_VALIDATION_IS_NOT_ALLOWED.toError(Collections.singletonMap("property", property), ErrorInfoCreator.get()));
    }
    Map<BundleProperty, String> updatedProperties = new HashMap<>();
    if (bundleProperty == BundleProperty.BASE_URL) {
      URL newBaseUrl;
      try {
        newBaseUrl = new URL(value);
      } catch (MalformedURLException e) {
        throw new BundleBackendException(bundleProperty.getPrefixedName(), BundleBackendErrorCode.MALFORMED_URL.toError(ErrorInfoCreator.get()));
      }

      String queryString = newBaseUrl.getQuery();
      if (!StringUtils.isEmpty(queryString)) {
        throw new BundleBackendException(bundleProperty.getPrefixedName(), BundleBackendErrorCode.BASE_URL_SHOULD_NOT_CONTAIN_QUERY_PARAMETERS.toError(ErrorInfoCreator.get()));
      }

      if (!skipValidation) {
        validateBaseUrlContextOnUpdate(newBaseUrl);
      }

      String newBaseUrlAsString = newBaseUrl.toString();
      if (!newBaseUrlAsString.equals(getBaseUrl())) {
        updatedProperties.put(BundleProperty.BASE_URL, newBaseUrlAsString);
      }
    } else if (bundleProperty == BundleProperty.BACKUPS_DIR) {
      Path newPath;

      try {
        newPath = Paths.get(value);
      } catch (InvalidPathException e) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("path", value);
        throw new BundleBackendException(bundleProperty.getPrefixedName(), BundleBackendErrorCode.INVALID_PATH.toError(parameters, ErrorInfoCreator.get()));
      }

      // The current directory is absolute. The new value is stored in internal format, which
      // relativizes it against the application data root.
      Path currentBackupsDir = getAbsoluteBundleDirectory(FolderType.BACKUPS);
      if (!currentBackupsDir.equals(newPath)) {
        updatedProperties.put(BundleProperty.BACKUPS_DIR, getPropertyValueInInternalFormat(BundleProperty.BACKUPS_DIR.getName(), newPath.toString(), myEnvironment));
      }
    } else {
      throw new BundleBackendException(bundleProperty.getPrefixedName(), BundleBackendErrorCode.UNCHANGEABLE_AT_RUNTIME_PROPERTY.toError(Collections.singletonMap("property", bundleProperty.getPrefixedName()), ErrorInfoCreator.get()));
    }
    return updatedProperties;
  }

  /**
   * The context cannot change at runtime. The comparison ignores leading and trailing slashes, so
   * "/app/" matches "app", while "/app" and "/other" do not.
   */
  private void validateBaseUrlContextOnUpdate(@NotNull URL newBaseUrl) throws BundleBackendException {
    String newContext = newBaseUrl.getPath();
    String currentBundleContext = getContext();
    if (!UrlUtil.trimSlashes(newContext).equals(UrlUtil.trimSlashes(currentBundleContext))) {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("currentContext", currentBundleContext);
      // An empty new path is reported as "empty context" rather than as a blank string.
      parameters.put("newContext", UrlUtil.trimSlashes(newContext).isEmpty() ? "empty context" : newContext);
      throw new BundleBackendException(BundleProperty.BASE_URL.getPrefixedName(), BundleBackendErrorCode.BASE_URL_CONTEXT_DOES_NOT_MATCH.toError(parameters, ErrorInfoCreator.get()));
    }
  }

  /**
   * Remove legacy bundle.productVersion.
   * @return old value
   */
  String removeLegacyProductVersion() {
    // The file is saved only if the legacy key was actually present.
    String value = (String)myProperties.remove(BundleProperty.PRODUCT_VERSION.getName());
    if (value != null) {
      saveConfig();
    }
    return value;
  }

  /**
   * The boolean result feeds the dirty flags that decide whether saveConfig runs.
   */
  private boolean removeProperty(String propertyName) {
    return myProperties.remove(propertyName) != null;
  }

  /**
   * Returns true only if a root password was stored, so callers save only when something was
   * removed.
   */
  private boolean removeRootCredentials() {
    Object removedValue = myProperties.remove(BundleProperty.ROOT_PASSWORD.getName());
    return removedValue != null;
  }


  /**
   * Reloads from disk first, which discards any unsaved in-memory changes. Only wizard keys
   * starting with "bundle" are applied, with "bundle" and one following separator character
   * stripped. The returned set contains every such wizard key, changed or not.
   */
  @NotNull
  Collection<String> updatePropertiesByWizard(final Properties properties) {
    reloadProperties();

    //collect bundle properties set by the wizard (names keep the 'bundle' prefix)
    Set<String> overriddenBundleProperties = new HashSet<>();

    for (String propName : properties.stringPropertyNames()) {
      if (propName.startsWith("bundle")) {
        overriddenBundleProperties.add(propName);
      }
    }

    // Must be computed before the loop, because the loop may change the port that this check
    // depends on.
    final boolean defaultBaseURLWasSetBefore = isDefaultBaseUrl();
    boolean isDirty = false;

    for (final String propName : overriddenBundleProperties) {
      String bundlePropertyName = propName.substring("bundle".length() + 1);
      String oldValue = myProperties.getProperty(bundlePropertyName);
      String newValue = properties.getProperty(propName);
      // The new value comes from stringPropertyNames and is never null, so this is simply "value
      // differs".
      if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
        myProperties.setProperty(bundlePropertyName, newValue);
        isDirty = true;
        // The port is carried into the base URL only if the base URL was the default before and
        // the wizard did not supply one itself.
        if (defaultBaseURLWasSetBefore && !overriddenBundleProperties.contains(BundleProperty.BASE_URL.getPrefixedName())) {
          recalculateBaseUrl(bundlePropertyName);
        }
      }
    }

    if (isDirty) {
      saveConfig();
    }

    return overriddenBundleProperties;
  }

  /**
   * Without a stored port and address, the base URL is treated as default, so it may be
   * recomputed.
   */
  public boolean isDefaultBaseUrl() {
    if (myProperties.containsKey(BundleProperty.LISTEN_PORT.getName()) && myProperties.containsKey(BundleProperty.LISTEN_ADDRESS.getName())) {
      return isDefaultBaseUrl(Integer.parseInt(myProperties.getProperty(BundleProperty.LISTEN_PORT.getName())),
                              myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()));
    }
    //in case port/address were not specified, treat as default
    return true;
  }

  private boolean isDefaultBaseUrl(int port, String listenAddress) {
    //check if user  provided custom context path. context path as base url is totally OK
    if (isBundleUrlNotSetOrContainsContextOnly(myProperties.getProperty(BundleProperty.BASE_URL.getName()))) {
      return true;
    }

    URL currentBaseUrl;
    try {
      currentBaseUrl = new URL(myProperties.getProperty(BundleProperty.BASE_URL.getName()));
    } catch (MalformedURLException e) {
      return true;
    }

    try {
      String defaultBaseUrl = constructDefaultBaseUrl(false, port, listenAddress, currentBaseUrl.getFile());
      return UrlUtil.trimSlashes(currentBaseUrl.toString()).equalsIgnoreCase(UrlUtil.trimSlashes(defaultBaseUrl));
    } catch (BadConfigurationException e) {
      return true;
    }
  }

  private void recalculateBaseUrl(String propertyName) {
    if (!BundleProperty.LISTEN_PORT.getName().equals(propertyName)) {
      // we care just about port in base url
      return;
    }

    // getBaseUrl asserts that the bundle is configured.
    final String baseUrl = getBaseUrl();
    URL url;
    try {
      url = new URL(baseUrl);
    }
    catch (MalformedURLException e) {
      LOG.error("Can not parse base url [{}]", baseUrl, e);
      return;
    }

    String newBaseUrl = baseUrl;
    String newPort = myProperties.getProperty(BundleProperty.LISTEN_PORT.getName());

    try {
      url = new URL(url.getProtocol(), url.getHost(), Integer.parseInt(newPort), url.getFile());
      newBaseUrl = url.toString().toLowerCase();
    }
    catch (MalformedURLException | NumberFormatException e) {
      LOG.error("Can not set new port [{}] in base url [{}]. ", newPort, baseUrl, e);
    }


    if (!baseUrl.equalsIgnoreCase(newBaseUrl)) {
      myProperties.setProperty(BundleProperty.BASE_URL.getName(), newBaseUrl);
    }
  }

  /**
   * Writes the whole map with a header telling readers to use the configure command instead of
   * editing the file.
   */
  private void saveConfig() {
    PropertiesUtil.saveConfig(myEnvironment.getBundleConfig(), myProperties,
               String.format("Bundle Settings. Don't update this file manually, use command line API instead: %s configure " +
                             "--propertyName=newValue", myContextHolder.getBundleScriptFile().toString()), true);
  }

  /**
   * @return list of property names that are not configured or null if all required properties are configured.
   */
  List<String> notConfiguredProperties() {
    // Returns null rather than an empty list when nothing is missing; callers test for null.
    List<String> properties = new ArrayList<>();
    for (BundleProperty property : ALL_REQUIRED_PROPERTIES) {
      if (!property.isComputable() && myProperties.getProperty(property.getName()) == null) {
        properties.add(property.getName());
      }
    }
    return properties.isEmpty() ? null : properties;
  }

  /**
   * Validates each stored port base before parsing it. A value that ends in '0' but is not numeric
   * still makes parseInt throw.
   */
  Set<Integer> getAllocatedPorts() {
    final Set<Integer> result = new HashSet<>();
    for (String name : myProperties.stringPropertyNames()) {
      if (name.startsWith(ALLOCATED_PORT_PREFIX)) {
        final String value = myProperties.getProperty(name);
        checkPortPrefixValue(name, value);
        result.add(Integer.parseInt(value));
      }
    }
    return result;
  }

  /**
   * Takes the bare id; the prefix is added here. Returns null when no base is stored for that id.
   */
  Integer getAllocatedPort(String id) {
    final String value = myProperties.getProperty(ALLOCATED_PORT_PREFIX + id);
    if (value == null) {
      return null;
    }
    checkPortPrefixValue(id, value);
    return Integer.valueOf(value);
  }

  /**
   * The id is used only in the error message.
   */
  private void checkPortPrefixValue(String id, String value) {
    if (!value.endsWith("0")) {
      throw new BadConfigurationException("Port base should end with '0' for id " + id);
    }
  }

  /**
   * Validates before storing and saves immediately, so the allocation persists even without a
   * configure run.
   */
  void setAllocatedPort(String id, int port) {
    final String value = Integer.toString(port);
    checkPortPrefixValue(id, value);
    myProperties.setProperty(ALLOCATED_PORT_PREFIX + id, value);
    saveConfig();
  }

  /**
   * Needs both the listen port and the listen address; a missing one throws
   * BadConfigurationException instead of producing a partial URL.
   */
  String constructDefaultBaseUrl(boolean shouldBeLogged, String context) throws BadConfigurationException {
    if (!myProperties.containsKey(BundleProperty.LISTEN_PORT.getName())) {
      throw new BadConfigurationException(String.format("Failed to calculate default base URL, property [%s] is undefined", BundleProperty.LISTEN_PORT.getName()));
    }
    if (!myProperties.containsKey(BundleProperty.LISTEN_ADDRESS.getName())) {
      throw new BadConfigurationException(String.format("Failed to calculate default base URL, property [%s] is undefined", BundleProperty.LISTEN_ADDRESS.getName()));
    }
    return constructDefaultBaseUrl(shouldBeLogged,
                                   Integer.parseInt(myProperties.getProperty(BundleProperty.LISTEN_PORT.getName())),
                                   myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()),
                                   context);
  }

  /**
   * The host is the listen address itself, unless it is 0.0.0.0. In that case it is "localhost"
   * when the installation type is DOCKER, otherwise SystemUtil's most suitable host name. The
   * scheme is https only when secure mode is TLS, and a null context becomes "/".
   */
  @NotNull
  String constructDefaultBaseUrl(boolean shouldBeLogged, int listenPort, String listenAddress, String context) {
    String hostname = "0.0.0.0".equals(listenAddress) ? isDockerInstallation() ? "localhost" : SystemUtil.getMostSuitableHostName()
                                                      : listenAddress;
    String scheme = SecureMode.TLS.getName().equals(myProperties.getProperty(BundleProperty.SECURE_MODE.getName())) ? "https" : "http";
    String baseUrl = UrlUtil.constructUrl(scheme, hostname, listenPort, context != null ? context : "/");
    if (shouldBeLogged) {
      BundleConsoleLogger.get().info("Made default {} '{}' from hostname '{}' and listen port '{}'",
                                     BundleProperty.BASE_URL.getName(), baseUrl, hostname, listenPort);
    }
    return baseUrl;
  }

  private boolean isDockerInstallation() {
    return BundleInstallationType.DOCKER == myEnvironment.getInstallationConfig().getInstallationType();
  }

  @NotNull
  public String getBaseUrl() {
    // Throws until all required properties are present, so callers never receive a null base URL.
    assertConfigured();
    return myProperties.getProperty(BundleProperty.BASE_URL.getName());
  }

  @NotNull
  public String getRootUser() {
    assertConfigured();
    return myProperties.getProperty(BundleProperty.ROOT_USER.getName());
  }

  @NotNull
  public String getInstallationUuid() {
    assertConfigured();
    return myProperties.getProperty(BundleProperty.INSTALLATION_UUID.getName());
  }

  @Nullable
  public String getLocale() {
    // Does not check configuration; returns null when no locale is stored.
    return myProperties.getProperty(BundleProperty.LOCALE.getName());
  }

  /**
   * The check that guards most getters below.
   */
  private void assertConfigured() {
    if (notConfiguredProperties() != null) {
      throw new BadConfigurationException(myBuildProperties.getBundlePresentationName() + " is not configured yet");
    }
  }

  /**
   * @param serviceId id of a service
   * @return path to service data directory
   */
  @NotNull
  Path getDataDirectory(@NotNull String serviceId, boolean isInternalService) {
    // Fails before any path is built if the bundle is unconfigured; getDirectory asserts again.
    assertConfigured();
    return getDirectory(serviceId, FolderType.DATA, isInternalService);
  }
  /**
   * Get service-specific backups directory
   * @param serviceId id of the service
   * @return path to service backups directory
   * @throws BadConfigurationException if bundle is not configured
   */
  @NotNull
  Path getBackupsDirectory(@NotNull String serviceId, boolean isInternalService) {
    assertConfigured();
    return getDirectory(serviceId, FolderType.BACKUPS, isInternalService);
  }

  @NotNull
  private Path getDirectory(@NotNull String serviceId, @NotNull FolderType folderType, boolean isInternalService) {
    assertConfigured();
    Path bundleDirectory = getAbsoluteBundleDirectory(folderType);

    return resolveRelativeServicePath(bundleDirectory, serviceId, isInternalService);
  }

  /**
   * An external service's directory is <root>/<serviceId>. An internal service's directory is
   * resolved under the environment's internal-services directory for that root.
   */
  private Path resolveRelativeServicePath(@NotNull Path rootPath, @NotNull String serviceId, boolean isInternalService) {
    return !isInternalService ? rootPath.resolve(serviceId) : myEnvironment.getInternalServicesDir(rootPath).resolve(serviceId);
  }

  /**
   * Reads the configured folder value and makes it absolute; a relative value such as "data" ends
   * up under the application data root.
   */
  @NotNull
  public Path getAbsoluteBundleDirectory(@NotNull FolderType folderType) {
    assertConfigured();
    Path bundleDirPath = Paths.get(myProperties.getProperty(folderType.getBundleProperty().getName()));
    return getAbsoluteBundleDirectory(bundleDirPath, myEnvironment);
  }

  @NotNull
  private static Path getAbsoluteBundleDirectory(@NotNull Path path, @NotNull BundleEnvironment bundleEnvironment) {
    // Absolute paths are kept unchanged; relative ones are resolved against the application data
    // root.
    return path.isAbsolute() ? path : bundleEnvironment.getApplicationDataRootDirectory().resolve(path);
  }

  /**
   * Ignores the configured value and does not require configuration; it always uses the folder
   * type's default name.
   */
  @NotNull
  public Path getDefaultAbsoluteBundleDirectory(@NotNull FolderType folderType) {
    Path bundleDirPath = Paths.get(folderType.getDefaultFolderName());
    return getAbsoluteBundleDirectory(bundleDirPath, myEnvironment);
  }

  String getHubUrl() {
    assertConfigured();
    return myProperties.getProperty(BundleProperty.HUB_URL.getName());
  }

  /**
   * A service counts as enabled only if the build allows it and the stored disable flag is not
   * "true". A missing flag gives Boolean.valueOf(null), which is false, so the service is enabled.
   */
  public boolean isServiceEnabled(@NotNull String serviceId) {
    return myBuildProperties.isServiceEnabled(serviceId) &&
           !Boolean.valueOf(myProperties.getProperty(BundleProperty.constructDisableServiceProperty(serviceId, false)));
  }

  /**
   * A stored flag overrides the build-time default in either direction.
   */
  boolean isBundleProductEntropyCheckRequired() {
    String entropyCheckBundleProperty = myProperties.getProperty(BundleProperty.ENTROPY_CHECK_FLAG.getName());

    return entropyCheckBundleProperty != null ? Boolean.valueOf(entropyCheckBundleProperty) :
           myBuildProperties.isBundleProductEntropyCheckRequired();
  }

  /**
   * @return bundle property {@see {@link BundleProperty#ALLOW_ANONYMOUS_ACCESS}}
   *         or null if user has not explicitly selected behavior.
   */
  @Nullable
  public Boolean isAnonymousAccessAllowed() {
    // Distinguishes "not chosen" (null) from an explicit true or false.
    final String propertyValue = myProperties.getProperty(BundleProperty.ALLOW_ANONYMOUS_ACCESS.getName());
    return propertyValue != null ? Boolean.valueOf(propertyValue) : null;
  }

  boolean hubCanBeUsedByExternalServices() {
    return myBuildProperties.hubCanBeUsedByExternalServices();
  }


  @NotNull
  public String getAdditionalKeystorePath() {
    // Comes from the environment, not from the stored properties.
    return myEnvironment.getAdditionalKeystorePath().toString();
  }

  @NotNull
  public String getAdditionalKeystorePassword() {
    return myProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName());
  }

  /**
   * stringPropertyNames returns a set that is not backed by the map, so removing entries during
   * the loop is safe. Nothing is saved here.
   */
  void resetInternalPortsProperties() {
    final Set<String> propertiesName = myProperties.stringPropertyNames();
    for (String name : propertiesName) {
      if (name.startsWith(ALLOCATED_PORT_PREFIX)) {
        removeProperty(name);
      }
    }
  }

  /**
   * Links each bundle folder to its property and its default relative folder name.
   */
  public enum FolderType {
    DATA(BundleProperty.DATA_DIR, "data"),
    TEMP(BundleProperty.TEMP_DIR, "temp"),
    LOGS(BundleProperty.LOGS_DIR, "logs"),
    BACKUPS(BundleProperty.BACKUPS_DIR, "backups");

    private final BundleProperty myBundleProperty;
    private final String myDefaultFolderName;

    FolderType(BundleProperty bundleProperty, String defaultFolderName) {
      myBundleProperty = bundleProperty;
      myDefaultFolderName = defaultFolderName;
    }

    @NotNull
    public BundleProperty getBundleProperty() {
      return myBundleProperty;
    }

    @NotNull
    public String getDefaultFolderName() {
      return myDefaultFolderName;
    }

    private static final String BUNDLE_PREFIX_WITH_DOT = "bundle.";

    /**
     * Strips a "bundle." prefix, or otherwise a service id prefix if the helper finds one, then
     * matches the remainder against the folder property names. For example, "bundle." followed by
     * the DATA property name resolves to DATA. Returns null for a non-folder property.
     */
    public static FolderType resolve(String propertyName) {
      if (propertyName.startsWith(BUNDLE_PREFIX_WITH_DOT)) {
        propertyName = propertyName.substring(BUNDLE_PREFIX_WITH_DOT.length(), propertyName.length());
      } else {
        String serviceIdPrefix =
          PropertiesBasedConfigurationHelper.getHelper().parseServiceIdPrefix(propertyName);
        if (serviceIdPrefix != null) {
          propertyName = propertyName.substring(serviceIdPrefix.length(), propertyName.length());
        }
      }

      for (FolderType folderType : FolderType.values()) {
        if (folderType.getBundleProperty().getName().equals(propertyName)) {
          return folderType;
        }
      }
      return null;
    }
  }

  /**
   * Get service-specific logs directory
   * @param serviceId id of the service
   * @return path to service logs directory
   * @throws BadConfigurationException if bundle is not configured
   */
  @NotNull
  public Path getLogsDirectory(@NotNull String serviceId, boolean isInternalService) {
    assertConfigured();
    return getDirectory(serviceId, FolderType.LOGS, isInternalService);
  }

  /**
   * Get service-specific temp directory
   * @param serviceId id of the service
   * @return path to service temp directory
   * @throws BadConfigurationException if bundle is not configured
   */
  @NotNull
  Path getTempDirectory(@NotNull String serviceId, boolean isInternalService) {
    assertConfigured();
    return getDirectory(serviceId, FolderType.TEMP, isInternalService);
  }

  /**
   * @return the port number Bundle uses for bundle application
   * @throws BadConfigurationException if bundle is not configured
   */
  public int getListenPort() {
    // An unparseable stored port is turned into BadConfigurationException with the property name.
    assertConfigured();
    try {
      return Integer.parseInt(myProperties.getProperty(BundleProperty.LISTEN_PORT.getName()));
    }
    catch(NumberFormatException e) {
      throw new BadConfigurationException("Can not parse port number from property [" + BundleProperty.LISTEN_PORT.getName() + "]", e);
    }
  }

  public String getNonSecureRedirectListenPort() {
    // Does not check configuration; null unless a redirect port was allocated or set.
    return myProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName());
  }

  /**
   * @return the secure mode property value
   */
  @NotNull
  public String getSecureMode() {
    assertConfigured();
    return myProperties.getProperty(BundleProperty.SECURE_MODE.getName());
  }

  public boolean isTlsRedirectionFromHttpEnabled() {
    // A missing flag parses as false.
    return Boolean.valueOf(myProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName()));
  }

  @Nullable
  public String getTlsServerCertKeyStorePassword() {
    return myProperties.getProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName());
  }

  @Nullable
  public String getTlsServerCertKeyStoreAlias() {
    return myProperties.getProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName());
  }

  @Nullable
  public String getTlsServerCertKeyStoreKeyPassword() {
    return myProperties.getProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName());
  }

  /**
   * @return address to listen by application
   * @throws BadConfigurationException if bundle is not configured
   */
  @NotNull
  public String getListenAddress() {
    assertConfigured();
    return myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
  }

  /**
   * @return application context name used in url to the bundle
   * @throws BadConfigurationException if failed to parse context of base url
   */
  @NotNull
  public String getContext() {
    assertConfigured();
    final String baseUrl = getBaseUrl();
    try {
      final URL parsed = new URL(baseUrl);
      final String path = parsed.getPath();
      return "/" + UrlUtil.trimSlashes(path);
    }
    catch (MalformedURLException e) {
      throw new BadConfigurationException("Could not parse base url: " + baseUrl);
    }
  }

  /**
   * A detached copy of the stored values. The keystore path, installation directory and current
   * version are then set from the environment and build data, overriding any stored keys with
   * those names.
   */
  Properties getAllProperties() {
    final Properties properties = new Properties();
    for (String name : myProperties.stringPropertyNames()) {
      properties.setProperty(name, myProperties.getProperty(name));
    }

    properties.setProperty(BundleProperty.ADDITIONAL_KEYSTORE_PATH.getName(), getAdditionalKeystorePath());
    properties.setProperty(BundleProperty.INSTALLATION_DIR.getName(), myEnvironment.getBundleHome().toString());
    properties.setProperty(BundleProperty.CURRENT_PRODUCT_VERSION.getName(), myBuildProperties.getProductFullVersionNumber());

    return properties;
  }

  /**
   * @return url path to the service combining bundle context and service context name
   */
  @NotNull
  public String getFullServiceUrlPath(@NotNull ServiceDescriptor descriptor) {
    // Combines the bundle context with the descriptor's own context.
    return getFullServiceUrlPath(descriptor.getContext());
  }

  @NotNull
  public String getFullServiceUrlPath(String serviceContextPath) {
    // getContext asserts configuration, so this throws for an unconfigured bundle.
    return UrlUtil.combineContexts(getContext(), serviceContextPath);
  }

  boolean shouldShutdownServicesOnConfigure() {
    // True only while the internal force-shutdown flag is stored as "true"; the configure-finished
    // listener removes it on success.
    return Boolean.valueOf(myProperties.getProperty(FORCE_SHUTDOWN_INTERNAL_PROPERTY));
  }

  /**
   * Construct full url to the service combining bundle base url and service context name
   * @return full url to the service
   */
  @NotNull
  public String getServiceUrl(@NotNull ServiceDescriptor descriptor) {
    return UrlUtil.trimSlashes(UrlUtil.ensureEndsWithSlash(getBaseUrl()) + UrlUtil.trimSlashes(descriptor.getContext()));
  }

  /**
   * Stores the external URL, disables the bundled "hub" service, and saves at once.
   */
  public void switchToExternalHub(@NotNull String externalHubUrl) {
    myProperties.setProperty(BundleProperty.HUB_URL.getName(), externalHubUrl);
    myProperties.setProperty(BundleProperty.constructDisableServiceProperty("hub", false), Boolean.TRUE.toString());
    saveConfig();
  }

  public void switchToInternalHub() {
    // Fails before any change if the build disables the "hub" service; otherwise it re-enables it
    // and drops the external URL.
    if (!myBuildProperties.isServiceEnabled("hub")) {
      throw new RuntimeException(String.format("Can not enable internal Hub. It is disabled in at build time config: %s",
                                               myEnvironment.getBundleBuildConfig()));
    }
    myProperties.setProperty(BundleProperty.constructDisableServiceProperty("hub", false), Boolean.FALSE.toString());
    myProperties.remove(BundleProperty.HUB_URL.getName());
    saveConfig();
  }

  /**
   * Starts two threads that bind server sockets on ports 80 and 8080, each waiting for one
   * connection, then joins both. A bind or accept failure is only printed.
   */
  public static void main(String[] args) throws Exception {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ServerSocket serverSocket = new ServerSocket(80);
          serverSocket.accept();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    t.start();
    Thread t2 = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ServerSocket serverSocket = new ServerSocket(8080);
          serverSocket.accept();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    t2.start();
    t.join();
    t2.join();
  }

  /**
   * After a successful start, removes the stored root password and all computable properties, and
   * saves only if something was removed. A failed start changes nothing.
   */
  static class BundleStartFinishedListener extends OnePerClassListener<StartFinishedEvent> {
    @Override
    public void onSuccess(@NotNull StartFinishedEvent event) {
      final BundleProperties bundleProperties = event.getBundleState().getProperties();
      boolean isDirty = bundleProperties.removeRootCredentials();
      isDirty |= removeComputableProperties(bundleProperties);

      if (isDirty) {
        bundleProperties.saveConfig();
      }
    }

    @Override
    public void onFailure(@NotNull StartFinishedEvent event, @NotNull Throwable t) {

    }
  }


  /**
   * After a successful configure, drops the force-shutdown flag, the temporary TLS settings and
   * the computable properties. After a failed one, only the TLS settings are removed. Either way,
   * the file is saved only when something was actually removed.
   */
  static class BundleConfigureFinishedListener extends OnePerClassListener<ConfigureFinishedEvent> {
    @Override
    public void onSuccess(@NotNull ConfigureFinishedEvent event) {
      final BundleProperties bundleProperties = event.getBundleState().getProperties();
      // The non-short-circuit |= ensures each removal runs even after an earlier one already
      // returned true.
      boolean isDirty = bundleProperties.removeProperty(FORCE_SHUTDOWN_INTERNAL_PROPERTY);
      isDirty |= bundleProperties.removeTemporaryTlsSettings();
      isDirty |= removeComputableProperties(bundleProperties);

      if (isDirty) {
        bundleProperties.saveConfig();
      }
    }

    @Override
    public void onFailure(@NotNull ConfigureFinishedEvent event, @NotNull Throwable t) {
      final BundleProperties bundleProperties = event.getBundleState().getProperties();
      boolean isDirty = bundleProperties.removeTemporaryTlsSettings();

      if (isDirty) {
        bundleProperties.saveConfig();
      }
    }
  }

  /**
   * Visits every computable property and reports whether any of them was stored.
   */
  private static boolean removeComputableProperties(@NotNull BundleProperties bundleProperties) {
    boolean isDirty = false;
    for (BundleProperty property : BundleProperty.values()) {
      if (property.isComputable()) {
        isDirty |= bundleProperties.removeProperty(property.getName());
      }
    }
    return isDirty;
  }

  /**
   * Uses the stored value for the named property.
   */
  public String getPropertyValueInExternalFormat(@NotNull String propertyName) {
    String value = myProperties.getProperty(propertyName);
    return getPropertyValueInExternalFormat(propertyName, value, myEnvironment);
  }

  /**
   * Returns null for a null value. A folder property is made absolute against the application data
   * root; any other value is returned as is.
   */
  public static String getPropertyValueInExternalFormat(@NotNull String propertyName,
                                                        String propertyValue,
                                                        @NotNull BundleEnvironment bundleEnvironment) {
    if (propertyValue == null) {
      return null;
    }

    FolderType folderType = FolderType.resolve(propertyName);

    if (folderType == null) {
      return propertyValue;
    } else {
      return getAbsoluteBundleDirectory(Paths.get(propertyValue), bundleEnvironment).toString();
    }
  }

  /**
   * @return for folder properties the path relative to application data root, otherwise the value unchanged
   */
  @NotNull
  public static String getPropertyValueInInternalFormat(@NotNull String propertyName,
                                                        @NotNull String propertyValue,
                                                        @NotNull BundleEnvironment bundleEnvironment) {
    // Only folder properties are rewritten; their paths are relativized against the application
    // data root by SystemUtil.
    String newValue = propertyValue;

    FolderType folderType = FolderType.resolve(propertyName);
    if (folderType != null) {
      final Path applicationDataRootDirectory = bundleEnvironment.getApplicationDataRootDirectory();
      newValue = SystemUtil.relativizePath(applicationDataRootDirectory, Paths.get(propertyValue)).toString();
    }
    return newValue;
  }

  /**
   * Merges server cert. It could be provided in two formats:
   *  1. keystore in jks format. Then we import alias for this keystore to our keystore.
   *  2. private key and certificate to build keystore. Then we build new keystore with this data.
   */
  void mergeSecureFiles(@Nullable Properties unattendedProperties) {
    // getSecureMode asserts configuration. With TLS disabled, nothing is merged.
    String secureMode = getSecureMode();
    if (SecureMode.DISABLE.getName().equals(secureMode)) return;

    // Errors are only logged unless TLS settings were given on the command line,
    // in which case incomplete or broken TLS configuration fails the configuration.
    boolean isTlsConfiguredFromCli = containsAtLeastOneTlsProperty(unattendedProperties);
    // When TLS values came from arguments, missing required TLS properties fail the configuration
    // before any file is read.
    if (isTlsConfiguredFromCli) {
      HashSet<String> missingTlsProperties = resolveMissingTlsProperties(myProperties);
      if (!missingTlsProperties.isEmpty()) {
        String message = missingTlsProperties.size() == 1
                         ? String.format("Property [%s] is missing", missingTlsProperties.iterator().next())
                         : String.format("The following properties are missing: %s", missingTlsProperties.toString());
        throw new BadConfigurationException(message);
      }
    }

    String serverCertStorageType = myProperties.getProperty(BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE.getName());
    // Without a storage type there is nothing to import. That is also the case once an earlier
    // merge removed the temporary TLS settings.
    if (serverCertStorageType == null) {
      return;
    }

    Path additionalKeyStorePath = myEnvironment.getAdditionalKeystorePath();
    String additionalKeyStorePassword = myProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName());
    // With a certificate folder, fixed file names inside it are used; without one, the
    // environment's upload paths are used.
    Path tlsServerCertFolder =
      myProperties.containsKey(BundleProperty.TLS_SERVER_CERT_FOLDER.getName()) ? Paths.get(myProperties.getProperty(
        BundleProperty.TLS_SERVER_CERT_FOLDER.getName())) : null;

    if (ServerCertStorageType.KEYSTORE.getName().equals(serverCertStorageType)) {
      Path keyStoreForMergePath =
        tlsServerCertFolder != null ? tlsServerCertFolder.resolve("keystore.jks") : myEnvironment.getUploadKeyStorePath();
      String keyStoreForMergePassword = getTlsServerCertKeyStorePassword();
      String keyStoreForMergeKeyAlias = getTlsServerCertKeyStoreAlias();
      String keyStoreForMergeKeyPassword = getTlsServerCertKeyStoreKeyPassword();

      // Each check stops the merge. processTlsError throws only in command-line mode; otherwise
      // the problem is just logged and the method returns.
      if (!Files.exists(keyStoreForMergePath)) {
        processTlsError(isTlsConfiguredFromCli, String.format("HTTPS is configured, but server cert keystore file [%s] is not found",
                                                              keyStoreForMergePath));
        // we should interrupt merge on any error
        return;
      }

      if (keyStoreForMergePassword == null) {
        processTlsError(isTlsConfiguredFromCli,
                        String.format("Property %s that defines server cert keystore integrity password is not set",
                                      BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName()));
        return;
      }

      if (keyStoreForMergeKeyAlias == null) {
        processTlsError(isTlsConfiguredFromCli,
                        String.format("Property %s that defines private key alias in server cert keystore is not set",
                                      BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName()));
        return;
      }

      // Stays null when loading fails outside command-line mode, which skips the copy below.
      KeyStore keyStoreForMerge = null;
      try (FileInputStream fileInputStream = new FileInputStream(keyStoreForMergePath.toFile())) {
        keyStoreForMerge = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStoreForMerge.load(fileInputStream, keyStoreForMergePassword.toCharArray());
      }
      catch (Exception e) {
        processTlsError(isTlsConfiguredFromCli, String.format("Error loading keystore %s: %s", keyStoreForMergePath, e.getMessage()), e);
      }

      if (keyStoreForMerge != null) {
        try {
          AdditionalKeystore additionalKeystore = new AdditionalKeystore(additionalKeyStorePath, additionalKeyStorePassword);
          // The key entry is copied under a fixed alias. When the key password is empty, the
          // keystore password is used for the key.
          additionalKeystore.copyKeyEntryFromAnotherKeyStore("secureKeyStoreAlias",
                                                             keyStoreForMerge,
                                                             keyStoreForMergePassword,
                                                             keyStoreForMergeKeyAlias,
                                                             !StringUtils.isEmpty(keyStoreForMergeKeyPassword)
                                                             ? keyStoreForMergeKeyPassword :
                                                             keyStoreForMergePassword);
          additionalKeystore.saveKeyStore();
          // On success, the temporary TLS properties are dropped from memory, and the upload
          // folder too when no custom folder was set. consoleConfigure's change check then saves
          // the result.
          removeTemporaryTlsSettings();
        }
        catch (Exception e) {
          processTlsError(isTlsConfiguredFromCli, String.format("KeyStore merge error: %s", e.getMessage()), e);
        }
      }
    }
    else if (ServerCertStorageType.PRIVATE_KEY_AND_CERT.getName().equals(serverCertStorageType)) {
      Path privateKeyPath =
        tlsServerCertFolder != null ? tlsServerCertFolder.resolve("privateKey.pem") : myEnvironment.getUploadPrivateKeyPath();
      Path certificatePath =
        tlsServerCertFolder != null ? tlsServerCertFolder.resolve("certificate.crt") : myEnvironment.getUploadCertificatePath();
      Path certificateChainPath =
        tlsServerCertFolder != null ? tlsServerCertFolder.resolve("certificateChain.crt") : myEnvironment.getUploadCertificateChainPath();
      String privateKeyPassphrase = myProperties.getProperty(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE.getName());

      if (!Files.exists(privateKeyPath)) {
        processTlsError(isTlsConfiguredFromCli,
                        String.format("HTTPS is configured, but private key file [%s] is not found", privateKeyPath));
        return;
      }
      if (!Files.exists(certificatePath)) {
        processTlsError(isTlsConfiguredFromCli,
                        String.format("HTTPS is configured, but certificate file [%s] is not found", certificatePath));
        return;
      }
      try {
        // Only the private key and the certificate are checked for existence above; the chain path
        // is passed as resolved.
        KeyStoreGenerator.generate(additionalKeyStorePath, additionalKeyStorePassword,
                                   "secureKeyStoreAlias",
                                   privateKeyPath, privateKeyPassphrase,
                                   certificatePath, certificateChainPath, true);
        removeTemporaryTlsSettings();
      }
      catch (KeyStoreGenerationException e) {
        processTlsError(isTlsConfiguredFromCli, String.format("KeyStore generation error: %s", e.getCause().getMessage()), e);
      }
    }
    else {
      // An unknown storage type always fails, whether or not TLS came from arguments.
      throw new BadConfigurationException(
        String.format("Unsupported TLS server cert storage type: %s. Supported types are %s",
                      serverCertStorageType,
                      ServerCertStorageType.getAllNames().toString()));
    }
  }

  private void processTlsError(boolean isTlsConfiguredFromCli, @NotNull String errorMessage) {
    processTlsError(isTlsConfiguredFromCli, errorMessage, null);
  }

  /**
   * The error is always logged at debug level. It becomes BadConfigurationException only when TLS
   * was configured from the command line.
   */
  private void processTlsError(boolean isTlsConfiguredFromCli, @NotNull String errorMessage, @Nullable Throwable t) {
    if (t != null) {
      LOG.debug(errorMessage, t);
    } else {
      LOG.debug(errorMessage);
    }

    if (isTlsConfiguredFromCli) {
      throw new BadConfigurationException(errorMessage, t);
    }
  }

  /**
   * A null argument set, or one with no TLS key and no TLS secure mode, means TLS errors are only
   * logged.
   */
  private static boolean containsAtLeastOneTlsProperty(@Nullable Properties properties) {
    if (properties == null) return false;

    return SecureMode.TLS.getName().equals(properties.getProperty(BundleProperty.SECURE_MODE.getName())) ||
           properties.containsKey(BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE.getName()) ||
           properties.containsKey(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE.getName()) ||
           properties.containsKey(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName()) ||
           properties.containsKey(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName()) ||
           properties.containsKey(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName()) ||
           properties.containsKey(BundleProperty.TLS_SERVER_CERT_FOLDER.getName()) ||
           properties.containsKey(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName()) ||
           properties.containsKey(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName());
  }

  /**
   * The storage type and the certificate folder are always required. The keystore type also needs
   * its password and key alias. When the redirect flag is true and no redirect port is stored,
   * that port is reported as missing.
   */
  @NotNull
  private static HashSet<String> resolveMissingTlsProperties(Properties properties) {
    HashSet<String> missingProperties = new HashSet<>();
    HashSet<BundleProperty> requiredProperties = new HashSet<>();
    requiredProperties.add(BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE);
    requiredProperties.add(BundleProperty.TLS_SERVER_CERT_FOLDER);

    if (ServerCertStorageType.KEYSTORE.getName()
          .equals(properties.getProperty(BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE.getName()))) {
      requiredProperties.add(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD);
      requiredProperties.add(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS);
    }
    if (Boolean.valueOf(properties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName())) &&
        !properties.containsKey(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName())) {
      requiredProperties.add(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT);
    }

    for (BundleProperty property : requiredProperties) {
      if (!properties.containsKey(property.getName())) {
        missingProperties.add(property.getName());
      }
    }
    return missingProperties;
  }

  /**
   * The folder value is read before the removals. The non-short-circuit | makes all six removals
   * run. With no custom folder, the upload folder is deleted as well; a failed delete is only
   * logged. Only removed properties count toward the returned dirty flag.
   */
  private boolean removeTemporaryTlsSettings() {
    String tlsServerCertFolder = myProperties.getProperty(BundleProperty.TLS_SERVER_CERT_FOLDER.getName());

    boolean isDirty =
      removeProperty(BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE.getName()) |
      removeProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName()) |
      removeProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName()) |
      removeProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName()) |
      removeProperty(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE.getName()) |
      removeProperty(BundleProperty.TLS_SERVER_CERT_FOLDER.getName());

    // if tls server cert folder is set it means that it was provided by user and should be kept safe forever
    // otherwise remove it together with temporary properties that refer to it
    if (tlsServerCertFolder == null) {
      Path uploadedServerCertPath = myEnvironment.getUploadServerCertPath();
      if (Files.exists(uploadedServerCertPath)) {
        try {
          Files.walkFileTree(uploadedServerCertPath, new DeleteFileVisitor());
        }
        catch (IOException e) {
          LOG.debug(String.format("Failed to remove folder %s after server certificate was successfully imported",
                                  uploadedServerCertPath.toString()), e);
        }
      }
    }
    return isDirty;
  }
}
