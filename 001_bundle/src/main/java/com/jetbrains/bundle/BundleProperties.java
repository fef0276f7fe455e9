/*
 * Reads, defaults, validates and saves the bundle's key/value configuration. All of it lives in
 * one Properties map that is loaded from the bundle config file and written back whole by
 * saveConfig. consoleConfigure drives the configure phase: it lays command-line values over the
 * stored ones, fills defaults, checks required keys and port availability, imports TLS key
 * material into the additional keystore, optionally trusts an external hub certificate, and saves
 * only when the map changed. Getters guarded by assertConfigured serve values once every required
 * key exists, and runtime edits go through tryUpdatePropertyInRuntime and then
 * updatePropertyInRuntime. The two nested listeners strip computable, transient and temporary TLS
 * keys after configure and start events.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.api.exceptions.BundleBackendException;
import com.jetbrains.bundle.api.internal.backend.impl.ErrorInfoCreator;
import com.jetbrains.bundle.api.model.ErrorInfo;
import com.jetbrains.bundle.client.error.BundleBackendErrorCode;
import com.jetbrains.bundle.exceptions.BadConfigurationException;
import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.bundle.hub_client.util.validation.UntrustedServerCertificateException;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.listener.OnePerClassListener;
import com.jetbrains.bundle.listener.event.ConfigureFinishedEvent;
import com.jetbrains.bundle.listener.event.StartFinishedEvent;
import com.jetbrains.bundle.util.tls.KeyStoreGenerationException;
import com.jetbrains.bundle.util.tls.KeyStoreGenerator;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.DeleteFileVisitor;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.ServiceUtil;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.VirtualHostsDefault;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;
import com.jetbrains.service.util.ssl.KeystoreUtil;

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
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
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

  private final Logger LOG = LoggerFactory.getLogger(getClass());

  /**
   * Prefix of keys that hold a per-id port base. getAllocatedPorts and
   * resetInternalPortsProperties scan every key that starts with it, and each stored value must
   * end in '0'.
   */
  private static final String ALLOCATED_PORT_PREFIX = "port-base.";

  /**
   * Key that is not a BundleProperty, yet setNewValues still accepts it.
   * shouldShutdownServicesOnConfigure reads it, and BundleConfigureFinishedListener removes it
   * after a successful configure.
   */
  static final String FORCE_SHUTDOWN_INTERNAL_PROPERTY = "force.services.shutdown";

  private static final String DEFAULT_ROOT_USER = "admin";

  /**
   * Alias prefix for imported external hub certificates. trustExternalHubIfRequested deletes every
   * entry whose lower-cased alias starts with it before it imports a new chain.
   */
  private static final String EXTERNAL_HUB_CERT_ALIAS_PREFIX = "hubext-";

  /**
   * Keys that notConfiguredProperties checks. Computable entries are skipped there, so only the
   * non-computable ones must be present in the map for assertConfigured to pass.
   */
  private static final BundleProperty[] ALL_REQUIRED_PROPERTIES = {
    BundleProperty.LISTEN_PORT,
    BundleProperty.LISTEN_ADDRESS,
    BundleProperty.BASE_URL,
    FolderType.DATA.getBundleProperty(),
    FolderType.BACKUPS.getBundleProperty(),
    FolderType.LOGS.getBundleProperty(),
    FolderType.TEMP.getBundleProperty(),
    BundleProperty.INSTALLATION_UUID,
    BundleProperty.INSTALLATION_DIR,
    BundleProperty.CURRENT_PRODUCT_VERSION,
    BundleProperty.ROOT_USER,
    BundleProperty.ADDITIONAL_KEYSTORE_PATH,
    BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD,
    BundleProperty.SECURE_MODE,
  };

  /**
   * The single mutable store. Keys are short names without the "bundle." prefix and values are
   * strings; every mutator writes here and saveConfig persists the whole map.
   */
  private final Properties myProperties = new Properties();

  private final BundleEnvironment myEnvironment;
  private final BundleBuildProperties myBuildProperties;
  private final ApplicationContextHolder myContextHolder;

  public BundleProperties(BundleEnvironment environment, ApplicationContextHolder contextHolder, BundleBuildProperties buildProperties) {
    myEnvironment = environment;
    myContextHolder = contextHolder;
    myBuildProperties = buildProperties;

    // A missing or unreadable file leaves the map empty, so guarded getters throw until
    // consoleConfigure has filled the defaults.
    Path bundleConfig = myEnvironment.getBundleConfig();
    if (Files.isReadable(bundleConfig)) {
      LOG.debug(String.format("Reading config from %s", bundleConfig));
      reloadProperties();
    } else {
      LOG.debug(String.format("config either does not exists or is not readable at %s", bundleConfig));
    }
  }

  private void reloadProperties() {
    try {
      // The file is fully loaded before the map is cleared, so a load failure leaves the current
      // contents intact. A successful reload drops any in-memory key that is absent from the file.
      Properties reloadedProperties = ConfiguratorUtils.loadPropertiesFile(myEnvironment.getBundleConfig().toFile());
      //noinspection UseOfPropertiesAsHashtable
      myProperties.clear();
      myProperties.putAll(reloadedProperties);
    } catch (StatusException e) {
      // Wraps the loader's StatusException so a broken config file surfaces as a configuration
      // error that names the file path.
      throw new BadConfigurationException("Could not load config from " + myEnvironment.getBundleConfig() + ": " + e.getMessage(), e);
    }
  }

  void consoleConfigure(@Nullable Properties unattendedProperties) {
    // The banner is printed only on a fresh configure, not when the configure runs as part of a
    // restart.
    if (!myContextHolder.isRestart()) {
      BundleConsoleLogger.get().info(String.format("Configuring %s", myBuildProperties.getBundlePresentationName()));
    }

    //noinspection UseOfPropertiesAsHashtable
    Properties oldProperties = (Properties)myProperties.clone();
    if (unattendedProperties != null) {
      // Command-line values are applied first, so setDefaultValues fills only the keys that are
      // still unset.
      setNewValues(unattendedProperties);
    }

    // Must run before detectAndResolveInconsistencies, because that method calls getContext, which
    // throws through assertConfigured while any required key is missing.
    setDefaultValues();

    detectAndResolveInconsistencies(unattendedProperties, oldProperties);

    // ensure that we've all required properties configured (after recent major changes)
    List<String> notConfiguredProperties = notConfiguredProperties();
    // null means every required key is present. A non-null list here points to a gap in
    // setDefaultValues rather than to user input.
    if (notConfiguredProperties != null) {
      throw new BadConfigurationException("Internal Error: required properties" + notConfiguredProperties + "where not configured on #configure phase");
    }

    if (unattendedProperties != null) {
      // Runs after the defaults so that a lone port or address given on the command line can be
      // paired with the stored or defaulted counterpart.
      validateUnattendedPortAndAddress(unattendedProperties);
    }

    // Returns at once when secure mode is disabled. It must follow the required-key check because
    // getSecureMode asserts that configuration is complete.
    mergeSecureFiles(unattendedProperties);

    trustExternalHubIfRequested();

    // save config only if it has been changed
    if (isConfigurationChanged(oldProperties)) {
      saveConfig();
    }
    BundleConsoleLogger.get().info("{} runtime environment is successfully configured", myBuildProperties.getBundlePresentationName());
  }

  /**
   * Probes only the values given on the command line. When just one of port and address is given,
   * the other comes from the map, which setDefaultValues has already filled. A non-numeric port
   * makes Integer.parseInt throw NumberFormatException before any probe.
   */
  private void validateUnattendedPortAndAddress(@NotNull Properties unattendedProperties) {
    String port = unattendedProperties.getProperty(BundleProperty.LISTEN_PORT.getName());
    String address = unattendedProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());

    if (port != null && address != null) {
      if (!ServiceUtil.isPortAvailable(address, Integer.parseInt(port), true)) {
        throw new BadConfigurationException(String.format("Could not listen on address {%s} and port {%s}. Please specify " +
                                                          "another listen address in property %s and port in property %s",
                                                          address, port, BundleProperty.LISTEN_ADDRESS.getName(),
                                                          BundleProperty.LISTEN_PORT.getName()));
      }
    } else if (port != null) {
      String listenAddress = myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
      if (!ServiceUtil.isPortAvailable(listenAddress, Integer.parseInt(port), true)) {
        throw new BadConfigurationException(String.format("Could not listen on port {%s}. " +
                                                          "Please specify another listen port in property %s",
                                                          port, BundleProperty.LISTEN_PORT.getName()));
      }
    } else if (address != null) {
      int listenPort = Integer.parseInt(myProperties.getProperty(BundleProperty.LISTEN_PORT.getName()));
      if (!ServiceUtil.isPortAvailable(address, listenPort, true)) {
        throw new BadConfigurationException(String.format("Could not listen on address {%s} %s. " +
                                                          "Please specify another listen address in property %s", address,
                                                          "0.0.0.0".equals(address) ? "(any port)" : "",
                                                          BundleProperty.LISTEN_ADDRESS.getName()));
      }
    }
  }

  /**
   * Equal sizes plus every current key being present with an equal value means the maps are equal.
   * For example, old {a=1} against new {a=2} returns true at the value check, and a removed key is
   * caught by the size check.
   */
  private boolean isConfigurationChanged(@NotNull Properties oldProperties) {
    if (myProperties.size() != oldProperties.size()) return true;
    for (String name: myProperties.stringPropertyNames()) {
      if (!oldProperties.containsKey(name)) return true;
      if (!oldProperties.getProperty(name).equals(myProperties.getProperty(name))) return true;
    }
    return false;
  }

  /**
   * Validates each key and writes it in the same pass. If a later key throws, the earlier keys are
   * already set in the map, but nothing has been saved yet.
   */
  void setNewValues(@NotNull Properties unattendedProperties) {
    for (String key: unattendedProperties.stringPropertyNames()) {
      String unattendedPropertyValue = unattendedProperties.getProperty(key);
      if (!BundleProperty.isBundleProperty(key)) {
        if (!FORCE_SHUTDOWN_INTERNAL_PROPERTY.equals(key)) {
          throw new BadConfigurationException(String.format("The property %s is unknown and could not be set by configure command", key));
        }
      } else {
        // A null lookup skips the computable check, so the key is still accepted as a known bundle
        // property.
        BundleProperty property = BundleProperty.getSimplePropertyByName(key);
        if (property != null && property.isComputable()) {
          throw new BadConfigurationException(String.format("The property %s is computable and could not be set by configure command", key));
        }
      }
      // Keys may arrive with or without the "bundle." prefix and are stored under the short name,
      // so "bundle.x" and "x" both write key "x".
      String shortBundlePropertyName = key.startsWith("bundle.") ? key.substring("bundle.".length()) : key;
      // VirtualHostsDefault.fromName returns null for an unknown name. The error lists the
      // accepted names.
      if (BundleProperty.VIRTUAL_HOSTS_DEFAULT.getName().equals(shortBundlePropertyName) && VirtualHostsDefault.fromName(unattendedPropertyValue) == null) {
        throw new BadConfigurationException(String.format("Property %s has unexpected value %s. The following values are allowed %s",
                                                          key, unattendedPropertyValue, new HashSet<>(VirtualHostsDefault.getNames())));
      }

      // Only "true" or "false", in any letter case, is accepted. A value such as "yes" is rejected
      // here rather than silently read as false later.
      if (BundleProperty.TRUST_EXTERNAL_HUB.getName().equals(shortBundlePropertyName) &&
          !"true".equalsIgnoreCase(unattendedPropertyValue) &&
          !"false".equalsIgnoreCase(unattendedPropertyValue)) {
        throw new BadConfigurationException(String.format("Property %s has unexpected value %s. The following values are allowed %s",
                                                          key, unattendedPropertyValue, Arrays.asList("true", "false")));
      }
      BundleConsoleLogger.get().info(String.format("Setting property '%s' to '%s' from arguments", shortBundlePropertyName, unattendedPropertyValue));
      myProperties.setProperty(shortBundlePropertyName, unattendedPropertyValue);
    }
  }

  /**
   * Fills only unset keys. The order matters: the port search depends on secure mode and the
   * listen address, and the default base URL needs both port and address.
   */
  void setDefaultValues() {
    // secure mode should be resolved before port
    if (myProperties.getProperty(BundleProperty.SECURE_MODE.getName()) == null) {
      myProperties.setProperty(BundleProperty.SECURE_MODE.getName(), SecureMode.DISABLE.getName());
    }
    String secureMode = myProperties.getProperty(BundleProperty.SECURE_MODE.getName());
    if (myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()) == null) {
      String installationListenAddress = myEnvironment.getInstallationConfig().getListenAddress();
      if (installationListenAddress != null) {
        myProperties.setProperty(BundleProperty.LISTEN_ADDRESS.getName(), installationListenAddress);
      } else {
        myProperties.setProperty(BundleProperty.LISTEN_ADDRESS.getName(), "0.0.0.0");
      }
    }
    if (myProperties.getProperty(BundleProperty.LISTEN_PORT.getName()) == null) {
      // A port from the installation config wins. Without one, a full base URL with no port is
      // refused, because the port it was built for cannot be inferred.
      Integer installationPort = myEnvironment.getInstallationConfig().getInstallationPort();
      int resolvedPort;
      if (installationPort != null) {
        resolvedPort = installationPort;
      } else {
        String baseUrl = myProperties.getProperty(BundleProperty.BASE_URL.getName());
        if (!isBundleUrlNotSetOrContainsContextOnly(baseUrl)) {
          String infoMessage =
            String.format("Property %s was set but %s was not, %s should be set either by calling command %s configure --listen-port=<xxxxx> --base-url=<yyyyy>",
                          BundleProperty.BASE_URL.getName(), BundleProperty.LISTEN_PORT.getName(), BundleProperty.LISTEN_PORT.getName(), myContextHolder.getBundleScriptFile().toString());
          throw new BadConfigurationException(infoMessage);
        }
        String listenAddress = myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
        // A TLS secure mode searches from 443 on Windows or from 8443 elsewhere; otherwise the
        // search uses 80 or 8080.
        resolvedPort = findFreePort(listenAddress, SecureMode.TLS.getName().equals(secureMode));
      }
      myProperties.setProperty(BundleProperty.LISTEN_PORT.getName(), String.valueOf(resolvedPort));
    }

    // A redirect port is allocated only when it is unset, secure mode is TLS and the redirect flag
    // is true. It is probed as a plain HTTP port.
    if (myProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName()) == null &&
        SecureMode.TLS.getName().equals(secureMode) &&
        isTlsRedirectionFromHttpEnabled()) {
      String listenAddress = myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
      int port = findFreePort(listenAddress, false);
      myProperties.setProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName(), String.valueOf(port));
    }

    String existingBaseUrl = myProperties.getProperty(BundleProperty.BASE_URL.getName());
    // An unset value or a context-only value such as "/app" is replaced by a full URL built from
    // scheme, host, port and that context. A null value gets the root context.
    if (isBundleUrlNotSetOrContainsContextOnly(existingBaseUrl)) {
      String baseUrl = constructDefaultBaseUrl(true, existingBaseUrl);
      myProperties.setProperty(BundleProperty.BASE_URL.getName(), baseUrl);
    }

    // The folder defaults are relative names. getAbsoluteBundleDirectory later resolves them
    // against the application data root.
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
      // The UUID is generated only while absent, so it stays stable across later configures.
      myProperties.setProperty(BundleProperty.INSTALLATION_UUID.getName(), UUID.randomUUID().toString());
    }
    if (myProperties.getProperty(BundleProperty.ROOT_USER.getName()) == null) {
      myProperties.setProperty(BundleProperty.ROOT_USER.getName(), DEFAULT_ROOT_USER);
    }
    if (myProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName()) == null) {
      // A random ten-character alphanumeric password is generated once and reused by every
      // keystore operation afterwards.
      myProperties.setProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName(), ConfiguratorUtils.randomAlphanumeric(10));
    }
  }

  public int findFreePort(@NotNull String listenAddress, boolean tls) {
    return findFreePort(listenAddress, tls, null);
  }

  /**
   * On Windows the well-known port (443 or 80) is tried first. Otherwise the search counts up by
   * one from the given start, or from 8443 or 8080, until a port is available. For example, with
   * 8080 and 8081 taken it returns 8082.
   */
  int findFreePort(@NotNull String listenAddress, boolean tls, Integer portToStartFrom) {
    int defaultPort = tls ? 443 : 80;
    if (SystemUtil.isWindows() && ServiceUtil.isPortAvailable(listenAddress, defaultPort, false)) {
      return defaultPort;
    }
    int port = portToStartFrom != null ? portToStartFrom : tls ? 8443 : 8080;
    while (!ServiceUtil.isPortAvailable(listenAddress, port, false)) {
      port++;
    }
    return port;
  }

  private boolean isBundleUrlNotSetOrContainsContextOnly(@Nullable String baseUrl) {
    return baseUrl == null || baseUrl.startsWith("/");
  }

  /**
   * Applies when the command line set a port but gave no full base URL, and a port was stored
   * before. If the stored base URL matched the default for the old port and address, it is rebuilt
   * from the new port with the current context. For example, a default URL for 8080 becomes one
   * for 9090.
   */
  private void detectAndResolveInconsistencies(@Nullable Properties unattendedProperties, @NotNull Properties oldProperties) {
    //we have a non-default port in property file but we didn't or asked to use default base URL
    if (unattendedProperties != null &&
        unattendedProperties.containsKey(BundleProperty.LISTEN_PORT.getName()) &&
        isBundleUrlNotSetOrContainsContextOnly(unattendedProperties.getProperty(BundleProperty.BASE_URL.getName())) &&
        oldProperties.containsKey(BundleProperty.LISTEN_PORT.getName())) {

      boolean wasDefaultBaseUrl = isDefaultBaseUrl(Integer.parseInt(oldProperties.getProperty(BundleProperty.LISTEN_PORT.getName())),
                                                   oldProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()));

      if (wasDefaultBaseUrl) {
        String baseUrl = constructDefaultBaseUrl(true, getContext());
        myProperties.setProperty(BundleProperty.BASE_URL.getName(), baseUrl);
      }
    }
  }

  @NotNull
  public Map<BundleProperty, String> updatePropertyInRuntime(@NotNull String property, @NotNull String value, boolean skipValidation) throws BundleBackendException {
    // Works out the candidate changes without touching the map. Entries equal to the stored value
    // are then dropped, so the returned map holds only the changes actually applied.
    Map<BundleProperty, String> updatedProperties = tryUpdatePropertyInRuntime(property, value, skipValidation);
    Iterator<BundleProperty> it = updatedProperties.keySet().iterator();
    while(it.hasNext()) {
      BundleProperty updatedProperty = it.next();
      String oldPropertyValue = myProperties.getProperty(updatedProperty.getName());
      String newPropertyValue = updatedProperties.get(updatedProperty);
      if (!Objects.equals(oldPropertyValue, newPropertyValue)) {
        myProperties.setProperty(updatedProperty.getName(), newPropertyValue);
      } else {
        // Removing through the iterator is what allows the map to be pruned while it is being
        // walked.
        it.remove();
      }
    }
    if (!updatedProperties.isEmpty()) {
      // Saved once for all changes, and only if at least one remained.
      saveConfig();
    }
    return updatedProperties;
  }

  /**
   * Calculates effective changes of bundle properties that will be performed
   * if some bundle property is updated in runtime
   *
   * @param property       is the bundle property name
   *                       that wants to be changed in runtime
   * @param value          is the new bundle property value
   *                       that should be set
   * @param skipValidation if set to true bundle property
   *                       will be updated without standard
   *                       validations
   * @return Map with effective updates
   * @throws BundleBackendException thrown if runtime update
   *                                for this property is
   *                                impossible
   */
  @NotNull
  public Map<BundleProperty, String> tryUpdatePropertyInRuntime(@NotNull String property, @NotNull String value, boolean skipValidation) throws BundleBackendException {
    BundleProperty bundleProperty = BundleProperty.getSimplePropertyByName(property);
    if (bundleProperty == null) {
      throw new BundleBackendException(
        property,
        BundleBackendErrorCode.UNKNOWN_PROPERTY.toError(Collections.singletonMap("property", property), ErrorInfoCreator.get())
      );
    }
    // Only the base URL may bypass validation; asking to skip it for any other property is
    // refused.
    if (skipValidation && bundleProperty != BundleProperty.BASE_URL) {
      throw new BundleBackendException(
        property,
        BundleBackendErrorCode.SKIPPING_VALIDATION_IS_NOT_ALLOWED.toError(Collections.singletonMap("property", property), ErrorInfoCreator.get())
      );
    }

    Map<BundleProperty, String> updatedProperties = new HashMap<>();

    if (bundleProperty == BundleProperty.BASE_URL) {
      URL newBaseUrl;
      try {
        // A malformed value is rejected before any other check.
        newBaseUrl = new URL(value);
      } catch (MalformedURLException e) {
        throw new BundleBackendException(
          bundleProperty.getPrefixedName(),
          BundleBackendErrorCode.MALFORMED_URL.toError(ErrorInfoCreator.get())
        );
      }

      String queryString = newBaseUrl.getQuery();
      // A query string is never allowed in the base URL, even when validation is skipped.
      if (!StringUtils.isEmpty(queryString)) {
        throw new BundleBackendException(
          bundleProperty.getPrefixedName(),
          BundleBackendErrorCode.BASE_URL_SHOULD_NOT_CONTAIN_QUERY_PARAMETERS.toError(ErrorInfoCreator.get())
        );
      }

      if (!skipValidation) {
        // The context path must stay the same unless validation is skipped.
        validateBaseUrlContextOnUpdate(newBaseUrl);
      }

      String newBaseUrlAsString = newBaseUrl.toString();
      // Compared as exact strings with the current value, so a difference of only a trailing slash
      // still counts as a change.
      if (!newBaseUrlAsString.equals(getBaseUrl())) {
        updatedProperties.put(BundleProperty.BASE_URL, newBaseUrlAsString);
      }
    } else if (bundleProperty == BundleProperty.BACKUPS_DIR) {
      Path newPath;
      try {
        // Paths.get throws InvalidPathException for text the file system cannot represent, and
        // that is reported with the offending path.
        newPath = Paths.get(value);
      } catch (InvalidPathException e) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("path", value);
        throw new BundleBackendException(
          bundleProperty.getPrefixedName(),
          BundleBackendErrorCode.INVALID_PATH.toError(parameters, ErrorInfoCreator.get())
        );
      }
      Path currentBackupsDir = getAbsoluteBundleDirectory(FolderType.BACKUPS);
      // The new path as given is compared with the absolute current folder. The value recorded is
      // the internal, root-relative form, which updatePropertyInRuntime then compares with the
      // stored value.
      if (!currentBackupsDir.equals(newPath)) {
        updatedProperties.put(BundleProperty.BACKUPS_DIR,
                              getPropertyValueInInternalFormat(BundleProperty.BACKUPS_DIR.getName(), newPath.toString(), myEnvironment));
      }
    } else {
      // Only the base URL and the backups folder can change at runtime; every other known property
      // is refused.
      throw new BundleBackendException(
        bundleProperty.getPrefixedName(),
        BundleBackendErrorCode.UNCHANGEABLE_AT_RUNTIME_PROPERTY.toError(Collections.singletonMap("property", bundleProperty.getPrefixedName()), ErrorInfoCreator.get())
      );
    }

    return updatedProperties;
  }

  private void validateBaseUrlContextOnUpdate(@NotNull URL newBaseUrl) throws BundleBackendException {
    String newContext = newBaseUrl.getPath();
    String currentBundleContext = getContext();
    // Outer slashes are trimmed on both sides, so "/app/" and "app" match. An empty new context is
    // shown as "empty context" in the error.
    if (!UrlUtil.trimSlashes(newContext).equals(UrlUtil.trimSlashes(currentBundleContext))) {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("currentContext", currentBundleContext);
      parameters.put("newContext", UrlUtil.trimSlashes(newContext).isEmpty()? "empty context" : newContext);
      throw new BundleBackendException(
        BundleProperty.BASE_URL.getPrefixedName(),
        BundleBackendErrorCode.BASE_URL_CONTEXT_DOES_NOT_MATCH.toError(parameters, ErrorInfoCreator.get())
      );
    }
  }

  String removeLegacyProductVersion() {
    // Deletes the legacy key and saves only when it existed. It returns the removed value, or
    // null.
    String value = (String)myProperties.remove(BundleProperty.PRODUCT_VERSION.getName());
    if (value != null) {
      saveConfig();
    }
    return value;
  }

  private boolean removeProperty(String propertyName) {
    // Returning whether the key existed lets callers combine results into a dirty flag and save at
    // most once.
    return myProperties.remove(propertyName) != null;
  }

  private boolean removeRootCredentials() {
    // Drops the root password key. The start listener calls this so the password does not persist
    // after a successful start.
    Object removedValue = myProperties.remove(BundleProperty.ROOT_PASSWORD.getName());
    return removedValue != null;
  }

  @NotNull
  Collection<String> updatePropertiesByWizard(Properties properties) {
    // Reloads from disk first so that edits written outside this instance are seen before the
    // wizard values are applied.
    reloadProperties();
    Set<String> overriddenBundleProperties = new HashSet<>();
    for (String propName : properties.stringPropertyNames()) {
      // Only names starting with "bundle" are applied. The substring below strips that word plus
      // one separator character, so "bundle.x" becomes "x".
      if (propName.startsWith("bundle")) {
        overriddenBundleProperties.add(propName);
      }
    }
    // Captured before any change, so that a port change can still carry through to a base URL that
    // was the default for the old values.
    boolean defaultBaseUrlWasSetBefore = isDefaultBaseUrl();
    boolean isDirty = false;
    for (String propName : overriddenBundleProperties) {
      String bundlePropertyName = propName.substring("bundle".length() + 1);
      String oldValue = myProperties.getProperty(bundlePropertyName);
      String newValue = properties.getProperty(propName);
      if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
        myProperties.setProperty(bundlePropertyName, newValue);
        isDirty = true;
        // recalculateBaseUrl acts only on the port key, and it is skipped when the wizard supplied
        // its own base URL.
        if (defaultBaseUrlWasSetBefore &&
            !overriddenBundleProperties.contains(BundleProperty.BASE_URL.getPrefixedName())) {
          recalculateBaseUrl(bundlePropertyName);
        }
      }
    }
    if (isDirty) {
      saveConfig();
    }
    // Returns every prefixed name that was supplied, including those whose value was already
    // equal.
    return overriddenBundleProperties;
  }

  /**
   * Copies settings from a service's own configuration onto bundle keys and saves once if anything
   * changed. A plain context that is not the root builds a default URL, which throws when port or
   * address is still absent.
   */
  void restorePropertiesFromServiceConfig(Properties serviceProperties) {
    boolean isDirty = false;
    isDirty |= restoreServiceProperty(serviceProperties, "port", BundleProperty.LISTEN_PORT);
    isDirty |= restoreServiceProperty(serviceProperties, "listen", BundleProperty.LISTEN_ADDRESS);

    String baseUrl = serviceProperties.getProperty("base-url");
    // Only an https base URL is copied as is. Any other value falls back to the service's context
    // setting.
    if (baseUrl != null && baseUrl.startsWith("https")) {
      myProperties.setProperty(BundleProperty.BASE_URL.getName(), baseUrl);
      isDirty = true;
    } else {
      String context = serviceProperties.getProperty("context");
      if (context != null && !context.equals("/")) {
        myProperties.setProperty(BundleProperty.BASE_URL.getName(), constructDefaultBaseUrl(true, context));
        isDirty = true;
      }
    }
    Map<String, BundleProperty> dirPropertiesMapping = new HashMap<>();
    dirPropertiesMapping.put(ServiceProperties.LOGS_DIR_PROPERTY, BundleProperty.LOGS_DIR);
    dirPropertiesMapping.put(ServiceProperties.TEMP_DIR_PROPERTY, BundleProperty.TEMP_DIR);
    dirPropertiesMapping.put(ServiceProperties.DATA_DIR_PROPERTY, BundleProperty.DATA_DIR);
    dirPropertiesMapping.put(ServiceProperties.BACKUPS_DIR_PROPERTY, BundleProperty.BACKUPS_DIR);
    isDirty |= restoreDirectoriesFromServiceConfig(serviceProperties, dirPropertiesMapping);

    isDirty |= restoreServiceProperty(serviceProperties, "jetty.virtualHosts.names", BundleProperty.VIRTUAL_HOSTS);

    // An override value of true switches the virtual hosts default to NONE.
    if (Boolean.parseBoolean(serviceProperties.getProperty("jetty.virtualHosts.override"))) {
      myProperties.setProperty(BundleProperty.VIRTUAL_HOSTS_DEFAULT.getName(), VirtualHostsDefault.NONE.getName());
      isDirty = true;
    }
    if (isDirty) { 
      saveConfig();
    }
  }

  /**
   * Any invalid path aborts the whole directory restore and keeps the current values. Directories
   * are copied only when at least two are given and they do not share one parent. For example,
   * /srv/x/logs and /srv/x/data share /srv/x, so nothing is copied.
   */
  private boolean restoreDirectoriesFromServiceConfig(Properties serviceProperties, Map<String, BundleProperty> map) {
    Map<String, Path> paths = new HashMap<>();
    try {
      for (String serviceProperty : map.keySet()) {
        String dir = serviceProperties.getProperty(serviceProperty);
        if (dir != null) {
          paths.put(serviceProperty, Paths.get(dir));
        }
      }
    } catch (InvalidPathException e) {
      LOG.debug("Failed to resolve directories from service configs. Using default values...");
      return false;
    }
    boolean isDirty = false;
    if (paths.size() > 1 && !hasCommonParent(paths.values())) {
      for (String serviceProperty : paths.keySet()) {
        isDirty |= restoreServiceProperty(serviceProperties, serviceProperty, map.get(serviceProperty));
      }
    }
    return isDirty;
  }

  /**
   * Collects distinct parents and stops at the second one. Null paths are skipped, and a
   * single-name relative path has a null parent that counts as one parent value.
   */
  private static boolean hasCommonParent(Collection<Path> paths) {
    List<Path> parents = new ArrayList<>();
    for (Path path : paths) {
      if (path == null) continue;
      if (!parents.contains(path.getParent())) {
        parents.add(path.getParent());
      }
      if (parents.size() > 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares the raw service value with the stored value. On a difference it stores the internal
   * form, which is root-relative for folder keys, and returns true.
   */
  private boolean restoreServiceProperty(@NotNull Properties serviceProperties, @NotNull String servicePropertyName, @NotNull BundleProperty bundleProperty) {
    String servicePropertyValue = serviceProperties.getProperty(servicePropertyName);
    if (servicePropertyValue != null && !servicePropertyValue.equals(myProperties.getProperty(bundleProperty.getName()))) {
      myProperties.setProperty(bundleProperty.getName(), getPropertyValueInInternalFormat(bundleProperty.getName(), servicePropertyValue, myEnvironment));
      return true;
    }
    return false;
  }

  /**
   * When port or address is missing the result is true, so callers treat the base URL as a default
   * that may be regenerated.
   */
  public boolean isDefaultBaseUrl() {
    if (containsProperty(BundleProperty.LISTEN_PORT) && containsProperty(BundleProperty.LISTEN_ADDRESS)) {
      return isDefaultBaseUrl(
              Integer.parseInt(myProperties.getProperty(BundleProperty.LISTEN_PORT.getName())),
              myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()));
    } else {
      return true;
    }
  }

  /**
   * True when the base URL is unset, context-only or malformed, or when no default can be built.
   * Otherwise the current URL is compared, ignoring case and outer slashes, with the default built
   * from the given port and address plus the current URL's file part.
   */
  private boolean isDefaultBaseUrl(int port, String listenAddress) {
    if (isBundleUrlNotSetOrContainsContextOnly(myProperties.getProperty(BundleProperty.BASE_URL.getName()))) return true;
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
    // Only a port change alters the base URL; all other keys return at once. getBaseUrl throws if
    // configuration is incomplete.
    if (!BundleProperty.LISTEN_PORT.getName().equals(propertyName)) return;
    String baseUrl = getBaseUrl();
    URL url;
    try {
      url = new URL(baseUrl);
    } catch (MalformedURLException e) {
      LOG.error("Can not parse base url [{}]", baseUrl, e);
      return;
    }
    String newBaseUrl = baseUrl;
    final String newPort = myProperties.getProperty(BundleProperty.LISTEN_PORT.getName());

    try {
      url = new URL(url.getProtocol(), url.getHost(), Integer.parseInt(newPort), url.getFile());
      newBaseUrl = url.toString();
    } catch (MalformedURLException | NumberFormatException e) {
      LOG.error("Can not set new port [{}] in base url [{}]. ", newPort, baseUrl, e);
    }

    if (!baseUrl.equalsIgnoreCase(newBaseUrl)) {
      myProperties.setProperty(BundleProperty.BASE_URL.getName(), newBaseUrl);
    }
  }

  /**
   * Writes the whole map, with a header that points users to the configure command of the bundle
   * script.
   */
  private void saveConfig() {
    PropertiesUtil.saveConfig(
      myEnvironment.getBundleConfig(),
      myProperties,
      String.format("Bundle Settings. Don't update this file manually, use command line API instead: %s configure --propertyName=newValue", myContextHolder.getBundleScriptFile().toString()),
      true
    );
  }

  /**
   * @return null if all required properties are configured
   */
  List<String> notConfiguredProperties() {
    // Returns null rather than an empty list; assertConfigured and consoleConfigure test for null.
    List<String> properties = new ArrayList<>();
    for(BundleProperty property: ALL_REQUIRED_PROPERTIES) {
      if (!property.isComputable() && myProperties.getProperty(property.getName()) == null) {
        properties.add(property.getName());
      }
    }
    return  properties.isEmpty()? null : properties;
  }

  /**
   * Throws if any stored port base does not end in '0'. For example, 8100 passes and 8105 fails.
   */
  Set<Integer> getAllocatedPorts() {
    Set<Integer> result = new HashSet<>();
    for (String name : myProperties.stringPropertyNames()) {
      if (name.startsWith(ALLOCATED_PORT_PREFIX)) {
        String value = myProperties.getProperty(name);
        checkPortPrefixValue(name, value);
        result.add(Integer.parseInt(value));
      }
    }
    return result;
  }

  Integer getAllocatedPort(String id) {
    String value = myProperties.getProperty(ALLOCATED_PORT_PREFIX + id);
    // null means no base has been allocated for this id.
    if (value == null) return null;
    checkPortPrefixValue(id, value);
    return Integer.valueOf(value);
  }

  private void checkPortPrefixValue(String id, String value) {
    if (!value.endsWith("0")) {
      throw new BadConfigurationException("Port base should end with '0' for id " + id);
    }
  }

  void setAllocatedPort(String id, int port) {
    String value = Integer.toString(port);
    // The value is validated before it is stored, and it is saved at once.
    checkPortPrefixValue(id, value);
    myProperties.setProperty(ALLOCATED_PORT_PREFIX + id, value);
    saveConfig();
  }

  String constructDefaultBaseUrl(boolean shouldBeLogged, String context) throws BadConfigurationException {
    // Both keys must be present because the other overload needs a parsed port and an address;
    // Integer.parseInt throws for a non-numeric port.
    if (!containsProperty(BundleProperty.LISTEN_PORT)) {
      throw new BadConfigurationException(String.format("Failed to calculate default base URL, property [%s] is undefined",
                                                        BundleProperty.LISTEN_PORT.getName()));
    }
    if (!containsProperty(BundleProperty.LISTEN_ADDRESS)) {
      throw new BadConfigurationException(String.format("Failed to calculate default base URL, property [%s] is undefined",
                                                        BundleProperty.LISTEN_ADDRESS.getName()));
    }
    return constructDefaultBaseUrl(shouldBeLogged, Integer.parseInt(myProperties.getProperty(BundleProperty.LISTEN_PORT.getName())),
                                   myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName()), context);
  }

  @NotNull String constructDefaultBaseUrl(boolean shouldBeLogged, int listenPort, String listenAddress, String context) {
    // For the wildcard address the host is "localhost" in a Docker installation and otherwise
    // SystemUtil's chosen host name. A specific address is used verbatim.
    String hostname = "0.0.0.0".equals(listenAddress) ?
                      (isDockerInstallation() ? "localhost" : SystemUtil.getMostSuitableHostName()) :
                      listenAddress;

    // The scheme is https only when secure mode is TLS, and a null context becomes "/".
    String scheme = SecureMode.TLS.getName().equals(myProperties.getProperty(BundleProperty.SECURE_MODE.getName())) ? "https" : "http";
    String baseUrl = UrlUtil.constructUrl(scheme, hostname, listenPort,
                                          context != null ? context : "/");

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
    return myProperties.getProperty(BundleProperty.LOCALE.getName());
  }

  /**
   * Throws while any non-computable required key is unset, which guards every getter that calls
   * it.
   */
  private void assertConfigured() {
    if (notConfiguredProperties() != null) {
      throw new BadConfigurationException(myBuildProperties.getBundlePresentationName() + " is not configured yet");
    }
  }

  @NotNull
  Path getDataDirectory(@NotNull String serviceId, boolean isInternalService) {
    assertConfigured();
    return getDirectory(serviceId, FolderType.DATA, isInternalService);
  }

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

  private Path resolveRelativeServicePath(@NotNull Path rootPath, @NotNull String serviceId, boolean isInternalService) {
    // External services get a subfolder named by id directly under the bundle folder. Internal
    // ones get it under the directory the environment derives from that folder.
    return !isInternalService ? rootPath.resolve(serviceId) : myEnvironment.getInternalServicesDir(rootPath).resolve(serviceId);
  }

  /**
   * Returns one of the bundle folders
   */
  @NotNull
  public Path getAbsoluteBundleDirectory(@NotNull FolderType folderType) {
    assertConfigured();
    // The configured value may be relative or absolute; the static overload resolves it.
    Path bundleDirPath = Paths.get(myProperties.getProperty(folderType.getBundleProperty().getName()));
    return getAbsoluteBundleDirectory(bundleDirPath, myEnvironment);
  }

  @NotNull
  private static Path getAbsoluteBundleDirectory(@NotNull Path path, @NotNull BundleEnvironment bundleEnvironment) {
    // Relative paths are resolved against the application data root, so "data" becomes that root
    // plus "data"; absolute paths are returned unchanged.
    return path.isAbsolute() ? path : bundleEnvironment.getApplicationDataRootDirectory().resolve(path);
  }

  @NotNull
  public Path getDefaultAbsoluteBundleDirectory(@NotNull FolderType folderType) {
    // Ignores the configured value and always uses the folder type's default name.
    Path bundleDirPath = Paths.get(folderType.getDefaultFolderName());
    return getAbsoluteBundleDirectory(bundleDirPath, myEnvironment);
  }

  /**
   * @return URL of Hub configured in bundle
   */
  String getHubUrl() {
    assertConfigured();
    return myProperties.getProperty(BundleProperty.HUB_URL.getName());
  }

  /**
   * Is service enabled at runtime and at build time
   */
  public boolean isServiceEnabled(@NotNull String serviceId) {
    // The service must be enabled at build time and must not have its runtime disable key set.
    // parseBoolean reads an absent key as false, which leaves the service enabled.
    return myBuildProperties.isServiceEnabled(serviceId) &&
           !Boolean.parseBoolean(myProperties.getProperty(BundleProperty.constructDisableServiceProperty(serviceId, false)));
  }

  /**
   * Product entropy check can be enabled/disabled at run-time and at build time.
   * Method returns `true` if product entropy check should be executed and `false` otherwise
   */
  public boolean isBundleProductEntropyCheckRequired() {
    String entropyCheckBundleProperty = myProperties.getProperty(BundleProperty.ENTROPY_CHECK_FLAG.getName());
    // A runtime value wins when present, and any text other than "true" in any case counts as
    // false. The build setting applies only when the key is absent.
    return entropyCheckBundleProperty != null ? Boolean.parseBoolean(entropyCheckBundleProperty)
                                              : myBuildProperties.isBundleProductEntropyCheckRequired();
  }

  @Nullable
  public Boolean isAnonymousAccessAllowed() {
    String propertyValue = myProperties.getProperty(BundleProperty.ALLOW_ANONYMOUS_ACCESS.getName());
    // Returns null when unset, so callers can tell "not specified" apart from false.
    return propertyValue != null ? Boolean.valueOf(propertyValue) : null;
  }

  boolean hubCanBeUsedByExternalServices() {
    return myBuildProperties.hubCanBeUsedByExternalServices();
  }

  @NotNull
  public String getAdditionalKeystorePath() {
    // Comes from the environment, not from the map. getAllProperties overrides any stored value
    // with it.
    return myEnvironment.getAdditionalKeystorePath().toString();
  }

  @NotNull
  public String getAdditionalKeystorePassword() {
    return myProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName());
  }

  void resetInternalPortsProperties() {
    // stringPropertyNames returns a set that is not backed by the map, so removing keys inside the
    // loop is allowed. The change is not saved here.
    Set<String> propertiesName = myProperties.stringPropertyNames();
    for (String name : propertiesName) {
      if (name.startsWith(ALLOCATED_PORT_PREFIX)) {
        removeProperty(name);
      }
    }
  }

  /**
   * Ties each bundle folder to its property and its default relative folder name.
   */
  public enum FolderType {
    DATA(BundleProperty.DATA_DIR, "data"),
    TEMP(BundleProperty.TEMP_DIR, "temp"),
    LOGS(BundleProperty.LOGS_DIR, "logs"),
    BACKUPS(BundleProperty.BACKUPS_DIR, "backups");


    private final BundleProperty myBundleProperty;
    private final String myDefaultFolderName;

    private static final String BUNDLE_PREFIX_WITH_DOT = "bundle.";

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

    public static FolderType resolve(String propertyName) {
      // Strips either the "bundle." prefix or a service-id prefix found by the helper, then
      // matches the remainder against the folder property names. It returns null when nothing
      // matches, and callers treat null as a non-folder key.
      if (propertyName.startsWith(BUNDLE_PREFIX_WITH_DOT)) {
        propertyName = propertyName.substring(BUNDLE_PREFIX_WITH_DOT.length());
      } else {
        String serviceIdPrefix = PropertiesBasedConfigurationHelper.getHelper().parseServiceIdPrefix(propertyName);
        if (serviceIdPrefix != null) {
          propertyName = propertyName.substring(serviceIdPrefix.length());
        }
      }
      for (FolderType folderType : values()) {
        if (folderType.getBundleProperty().getName().equals(propertyName)) {
          return folderType;
        }
      }
      return null;
    }
  }

  @NotNull
  public Path getLogsDirectory(@NotNull String serviceId, boolean isInternalService) {
    assertConfigured();
    return getDirectory(serviceId, FolderType.LOGS, isInternalService);
  }

  @NotNull
  Path getTempDirectory(@NotNull String serviceId, boolean isInternalService) {
    assertConfigured();
    return getDirectory(serviceId, FolderType.TEMP, isInternalService);
  }

  public int getListenPort() {
    assertConfigured();
    try {
      // A non-numeric value is rethrown as a configuration error that names the port key.
      return Integer.parseInt(myProperties.getProperty(BundleProperty.LISTEN_PORT.getName()));
    } catch (NumberFormatException e) {
      throw new BadConfigurationException(
        "Can not parse port number from property [" + BundleProperty.LISTEN_PORT.getName() + "]", e
      );
    }
  }

  public String getNonSecureRedirectListenPort() {
    // Not guarded by assertConfigured and may be null when no redirect port was allocated.
    return myProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName());
  }

  @NotNull
  public String getSecureMode() {
    assertConfigured();
    return myProperties.getProperty(BundleProperty.SECURE_MODE.getName());
  }

  public boolean isTlsRedirectionFromHttpEnabled() {
    return Boolean.parseBoolean(myProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName()));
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

  @NotNull
  public String getListenAddress() {
    assertConfigured();
    return myProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
  }

  @NotNull
  public String getContext() {
    assertConfigured();
    String baseUrl = getBaseUrl();
    try {
      String path = new URL(baseUrl).getPath();
      return "/" + UrlUtil.trimSlashes(path);
    } catch (MalformedURLException e) {
      throw new BadConfigurationException("Could not parse base url: " + baseUrl);
    }
  }

  Properties getAllProperties() {
    // A copy of the map plus three derived values, which override any stored keys of the same
    // names.
    Properties properties = new Properties();
    for (String name: myProperties.stringPropertyNames()) {
      properties.setProperty(name, myProperties.getProperty(name));
    }
    properties.setProperty(BundleProperty.ADDITIONAL_KEYSTORE_PATH.getName(), getAdditionalKeystorePath());
    properties.setProperty(BundleProperty.INSTALLATION_DIR.getName(), myEnvironment.getBundleHome().toString());
    properties.setProperty(BundleProperty.CURRENT_PRODUCT_VERSION.getName(), myBuildProperties.getProductFullVersionNumber());
    return properties;
  }

  @NotNull
  public String getFullServiceUrlPath(@NotNull ServiceDescriptor descriptor) {
    return getFullServiceUrlPath(descriptor.getContext());
  }

  @NotNull
  public String getFullServiceUrlPath(String serviceContextPath) {
    return UrlUtil.combineContexts(getContext(), serviceContextPath);
  }

  boolean shouldShutdownServicesOnConfigure() {
    return Boolean.parseBoolean(myProperties.getProperty(FORCE_SHUTDOWN_INTERNAL_PROPERTY));
  }

  @NotNull
  public String getServiceUrl(@NotNull ServiceDescriptor descriptor) {
    return UrlUtil.trimSlashes(UrlUtil.ensureEndsWithSlash(getBaseUrl()) + UrlUtil.trimSlashes(descriptor.getContext()));
  }

  public void switchToExternalHub(@NotNull String externalHubUrl) {
    // Sets the external URL and disables the internal hub service in a single save.
    myProperties.setProperty(BundleProperty.HUB_URL.getName(), externalHubUrl);
    myProperties.setProperty(BundleProperty.constructDisableServiceProperty("hub", false), Boolean.TRUE.toString());
    saveConfig();
  }

  public void switchToInternalHub() {
    // Refuses when the build config disables the hub service. Otherwise it re-enables the service
    // and drops the external URL.
    if (!myBuildProperties.isServiceEnabled("hub")) {
      throw new RuntimeException(String.format("Can not enable internal Hub. It is disabled in at build time config: %s", myEnvironment.getBundleBuildConfig()));
    }
    myProperties.setProperty(BundleProperty.constructDisableServiceProperty("hub", false), Boolean.FALSE.toString());
    myProperties.remove(BundleProperty.HUB_URL.getName());
    saveConfig();
  }

  public static void main(String[] args) throws Exception {
    Thread t = new Thread(()-> {
      try {
        ServerSocket serverSocket = new ServerSocket(80);
        serverSocket.accept();
      } catch (IOException e) {
        e.printStackTrace();
      }
    });
    t.start();
    Thread t2 = new Thread(()-> {
      try {
        ServerSocket serverSocket = new ServerSocket(8080);
        serverSocket.accept();
      } catch (IOException e) {
        e.printStackTrace();
      }
    });
    t2.start();
    t.join();
    t2.join();
  }

  /**
   * After a successful start, removes the root password and all temporary keys, and saves only if
   * something was removed. A failed start leaves the file untouched.
   */
  static class BundleStartFinishedListener extends OnePerClassListener<StartFinishedEvent> {
    @Override
    public void onSuccess(@NotNull StartFinishedEvent event) {
      BundleProperties bundleProperties = event.getBundleState().getProperties();

      boolean isDirty = bundleProperties.removeRootCredentials();
      isDirty |= removeTemporaryProperties(bundleProperties);

      if (isDirty) {
        bundleProperties.saveConfig();
      }
    }

    @Override
    public void onFailure(@NotNull StartFinishedEvent event, @NotNull Throwable t) {
      // do nothing
    }
  }

  /**
   * After a successful configure it also drops the force-shutdown key. After a failed one only the
   * temporary keys are removed.
   */
  static class BundleConfigureFinishedListener extends OnePerClassListener<ConfigureFinishedEvent> {
    @Override
    public void onSuccess(@NotNull ConfigureFinishedEvent event) {
      BundleProperties bundleProperties = event.getBundleState().getProperties();

      boolean isDirty = bundleProperties.removeProperty(FORCE_SHUTDOWN_INTERNAL_PROPERTY);
      isDirty |= removeTemporaryProperties(bundleProperties);

      if (isDirty) {
        bundleProperties.saveConfig();
      }
    }

    @Override
    public void onFailure(@NotNull ConfigureFinishedEvent event, @NotNull Throwable t) {
      BundleProperties bundleProperties = event.getBundleState().getProperties();

      boolean isDirty = removeTemporaryProperties(bundleProperties);
      if (isDirty) {
        bundleProperties.saveConfig();
      }
    }
  }

  /**
   * Temporary properties for bundle are :
   *   - all computable bundle properties
   *   - bundle properties marked with {@link BundleProperty#isTransient()}
   *   - temporary TLS settings
   * They are removed from bundle.config after a successful or failed {@link ConfigureFinishedEvent}
   * and after a successful {@link StartFinishedEvent}.
   * @return true if any property was removed
   */
  private static boolean removeTemporaryProperties(@NotNull BundleProperties bundleProperties) {
    boolean isDirty = false;
    for (BundleProperty property : BundleProperty.values()) {
      if (property.isComputable() || property.isTransient()) {
        // The non-short-circuit |= makes every matching key be removed, not just the first.
        isDirty |= bundleProperties.removeProperty(property.getName());
      }
    }
    // Besides removing keys, this also deletes the uploaded server certificate folder.
    isDirty |= bundleProperties.removeTemporaryTlsSettings();
    return isDirty;
  }

  /**
   * Gets bundle property value with folder properties
   * resolved to absolute paths
   */
  public String getPropertyValueInExternalFormat(@NotNull String propertyName) {
    String value = myProperties.getProperty(propertyName);
    return getPropertyValueInExternalFormat(propertyName, value, myEnvironment);
  }

  private boolean containsProperty(@NotNull BundleProperty property) {
    return containsProperty(myProperties, property);
  }

  private static boolean containsProperty(@NotNull Properties properties, @NotNull BundleProperty property) {
    return properties.containsKey(property.getName());
  }

  public static String getPropertyValueInExternalFormat(@NotNull String propertyName,
                                                        String propertyValue,
                                                        @NotNull BundleEnvironment bundleEnvironment) {
    // A null value gives null. Values of folder keys are returned as absolute paths, and all other
    // values are unchanged.
    if (propertyValue == null) return null;
    FolderType folderType = FolderType.resolve(propertyName);
    if (folderType == null) {
      return propertyValue;
    } else {
      return getAbsoluteBundleDirectory(Paths.get(propertyValue), bundleEnvironment).toString();
    }
  }

  /**
   * Rewrites folder property values relative to the application data root directory.
   *
   * Returns rewritten property value, or returns the original value if there is no need to rewrite it
   */
  @NotNull
  public static String getPropertyValueInInternalFormat(@NotNull String propertyName,
                                                        @NotNull String propertyValue,
                                                        @NotNull BundleEnvironment bundleEnvironment) {
    String newValue = propertyValue;
    FolderType folderType = FolderType.resolve(propertyName);
    if (folderType != null) {
      Path applicationDataRootDirectory = bundleEnvironment.getApplicationDataRootDirectory();
      newValue = SystemUtil.relativizePath(applicationDataRootDirectory, Paths.get(propertyValue)).toString();
    }
    return newValue;
  }

  void mergeSecureFiles(@Nullable Properties unattendedProperties) {
    String secureMode = getSecureMode();
    // Nothing happens when secure mode is disabled. isTlsConfiguredFromCli decides whether later
    // errors throw or are only logged.
    if (SecureMode.DISABLE.getName().equals(secureMode)) return;
    boolean isTlsConfiguredFromCli = containsAtLeastOneTlsProperty(unattendedProperties);
    if (isTlsConfiguredFromCli) {
      checkMissingTlsProperties();
    }
    // A keystore file takes precedence over PEM files; when neither is configured nothing is
    // merged.
    if (containsProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_FILE)) {
      mergeSecureSettingsFromKeystore(isTlsConfiguredFromCli);
    } else if (containsProperty(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_FILE) ||
               containsProperty(BundleProperty.TLS_SERVER_CERT_FILE) ||
               containsProperty(BundleProperty.TLS_SERVER_CERT_CHAIN_FILE)) {
      mergeSecureSettingsFromPrivateKeyAndCertFiles(isTlsConfiguredFromCli);
    }
  }

  private void trustExternalHubIfRequested() {
    // Runs only when the trust flag parses as true. It is rejected when the built-in hub service
    // is enabled or when no hub URL is set.
    if (!Boolean.parseBoolean(myProperties.getProperty(BundleProperty.TRUST_EXTERNAL_HUB.getName()))) return;
    String externalHubUrl = getHubUrl();
    if (isServiceEnabled("hub")) {
      throw new BadConfigurationException(String.format("Property %s is not applicable to built-in Hub", BundleProperty.TRUST_EXTERNAL_HUB));
    } else if (externalHubUrl == null) {
      throw new BadConfigurationException(String.format("Property %s designating URL of external Hub is undefined", BundleProperty.HUB_URL));
    }

    KeyStore additionalKeystore;
    try {
      additionalKeystore = KeystoreUtil.loadKeyStore(myEnvironment.getAdditionalKeystorePath(), getAdditionalKeystorePassword());
    } catch (Exception e) {
      throw new BadConfigurationException("Failed to open internal keystore", e);
    }
    HubClientProvider hubClientProvider = new HubClientProvider(additionalKeystore, getAdditionalKeystorePassword());
    try {
      // Opening a client with the additional keystore tests trust. A successful call means the
      // chain is already trusted and nothing is imported.
      hubClientProvider.getHubClient(externalHubUrl);
      // no error occurred -> the Hub certificate is already trusted
    } catch (UntrustedServerCertificateException e) {
      try {
        // remove previously imported hubext-* entries from keystore
        for (String alias : Collections.list(additionalKeystore.aliases())) {
          if (alias != null && alias.toLowerCase().startsWith(EXTERNAL_HUB_CERT_ALIAS_PREFIX)) {
            additionalKeystore.deleteEntry(alias);
          }
        }
        for (X509Certificate cert : e.getCertificateChain()) {
          // Every certificate of the reported chain is stored under the prefix plus a generated
          // alias, then the keystore is saved with the same password.
          additionalKeystore.setCertificateEntry(EXTERNAL_HUB_CERT_ALIAS_PREFIX + AdditionalKeystore.generateCertificateAlias(cert), cert);
        }
        KeystoreUtil.saveKeyStore(additionalKeystore, myEnvironment.getAdditionalKeystorePath(), getAdditionalKeystorePassword());
        LOG.info("TLS certificate of external Hub was imported successfully");
      } catch (Exception ex) {
        LOG.debug("Failed to import TLS certificate of external Hub into internal keystore", e);
        throw new BadConfigurationException("Failed to import TLS certificate of external Hub into keystore", ex);
      }
    }
  }

  /**
   * The private key and the certificate are mandatory and the chain is optional. On success a key
   * entry is written under a fixed alias, and the temporary TLS keys are removed so that paths and
   * the passphrase do not stay in the config.
   */
  private void mergeSecureSettingsFromPrivateKeyAndCertFiles(boolean isTlsConfiguredFromCli) {
    Path privateKeyPath = resolveServerCertFile(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_FILE, isTlsConfiguredFromCli, true);
    Path certificatePath = resolveServerCertFile(BundleProperty.TLS_SERVER_CERT_FILE, isTlsConfiguredFromCli, true);
    Path certificateChainPath = resolveServerCertFile(BundleProperty.TLS_SERVER_CERT_CHAIN_FILE, isTlsConfiguredFromCli, false);
    // When TLS was not set from the command line, processTlsError only logs, so the null paths
    // must be checked here.
    if (privateKeyPath == null || certificatePath == null) {
      // error was already processed, all further checks are impossible
      return;
    }

    if (!Files.exists(privateKeyPath)) {
      processTlsError(isTlsConfiguredFromCli, String.format("Failed configuring TLS: private key file [%s] is not found", privateKeyPath));
    } else if (!Files.exists(certificatePath)) {
      processTlsError(isTlsConfiguredFromCli, String.format("Failed configuring TLS: certificate file [%s] is not found", certificatePath));
    } else {
      String privateKeyPassphrase = myProperties.getProperty(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE.getName());
      try {
        KeyStoreGenerator.generate(
          myEnvironment.getAdditionalKeystorePath(),
          getAdditionalKeystorePassword(),
          "secureKeyStoreAlias",
          privateKeyPath,
          privateKeyPassphrase,
          certificatePath,
          certificateChainPath,
          true
        );
        removeTemporaryTlsSettings();
      } catch (KeyStoreGenerationException e) {
        processTlsError(isTlsConfiguredFromCli, String.format("KeyStore generation error: %s", e.getCause().getMessage()), e);
      }
    }
  }

  /**
   * @return resolved certificate path, or null if it is not resolved
   */
  @Nullable
  private Path resolveServerCertFile(@NotNull BundleProperty serverCertFileProperty, boolean isTlsConfiguredFromCli, boolean isMandatoryFile) {
    // An absolute path is used as is. A relative one is resolved against the certificate folder
    // property, which must itself be absolute; for example, "/etc/certs" and "server.pem" give
    // "/etc/certs/server.pem". Failures return null after processTlsError.
    String serverCertFilePathAsString = myProperties.getProperty(serverCertFileProperty.getName());
    Path resultPath;
    if (serverCertFilePathAsString == null) {
      if (isMandatoryFile) {
        processTlsError(isTlsConfiguredFromCli, String.format("Failed configuring TLS: required property %s is missing", serverCertFileProperty.getName()));
      }
      resultPath = null;
    } else {
      Path serverCertFilePath;
      try {
        serverCertFilePath = Paths.get(serverCertFilePathAsString);
      } catch (InvalidPathException e) {
        processTlsError(isTlsConfiguredFromCli, String.format("Property %s specifies invalid path: %s", serverCertFileProperty, serverCertFilePathAsString));
        return null;
      }
      if (serverCertFilePath.isAbsolute()) {
        resultPath = serverCertFilePath;
      } else {
        String tlsServerCertFolderAsString = myProperties.getProperty(BundleProperty.TLS_SERVER_CERT_FOLDER.getName());
        if (tlsServerCertFolderAsString == null) {
          processTlsError(isTlsConfiguredFromCli, String.format("Property %s specifies relative path: %s. " +
                                                                "Either specify absolute path there or add property %s (all relative paths from command line will be resolved against that path then)",
                                                                serverCertFileProperty, serverCertFilePath.toString(), BundleProperty.TLS_SERVER_CERT_FOLDER.getName()));
          resultPath = null;
        } else {
          Path tlsServerCertFolder;
          try {
            tlsServerCertFolder = Paths.get(tlsServerCertFolderAsString);
          } catch (InvalidPathException e) {
            processTlsError(isTlsConfiguredFromCli, String.format("Property %s specifies invalid path: %s", BundleProperty.TLS_SERVER_CERT_FOLDER.getName(), tlsServerCertFolderAsString));
            return null;
          }
          if (!tlsServerCertFolder.isAbsolute()) {
            processTlsError(isTlsConfiguredFromCli, String.format("Property %s should specify absolute directory path, but it is relative: %s", BundleProperty.TLS_SERVER_CERT_FOLDER.getName(), tlsServerCertFolderAsString));
            resultPath = null;
          } else {
            resultPath = tlsServerCertFolder.resolve(serverCertFilePath);
          }
        }
      }
    }
    return resultPath;
  }

  /**
   * Needs the keystore file, its password and a key alias. An empty key password falls back to the
   * store password, and the store is loaded with the JVM default keystore type.
   */
  private void mergeSecureSettingsFromKeystore(boolean isTlsConfiguredFromCli) {
    Path keyStoreForMergePath = resolveServerCertFile(BundleProperty.TLS_SERVER_CERT_KEYSTORE_FILE, isTlsConfiguredFromCli, true);
    if (keyStoreForMergePath == null) return;
    String keyStoreForMergePassword = getTlsServerCertKeyStorePassword();
    String keyStoreForMergeKeyAlias = getTlsServerCertKeyStoreAlias();
    String keyStoreForMergeKeyPassword = getTlsServerCertKeyStoreKeyPassword();

    if (!Files.exists(keyStoreForMergePath)) {
      processTlsError(isTlsConfiguredFromCli, String.format("Failed configuring TLS: server cert keystore file [%s] is not found",
                                                            keyStoreForMergePath));
    } else if (keyStoreForMergePassword == null) {
      processTlsError(isTlsConfiguredFromCli, String.format("Property %s that defines server cert keystore integrity password is not set",
                                                            BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName()));
    } else if (keyStoreForMergeKeyAlias == null) {
      processTlsError(isTlsConfiguredFromCli, String.format("Property %s that defines private key alias in server cert keystore is not set",
                                                            BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName()));
    } else {
      KeyStore keyStoreForMerge = null;
      try (FileInputStream fileInputStream = new FileInputStream(keyStoreForMergePath.toFile())) {
        keyStoreForMerge = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStoreForMerge.load(fileInputStream, keyStoreForMergePassword.toCharArray());
      } catch (Exception e) {
        processTlsError(isTlsConfiguredFromCli, String.format("Error loading keystore %s: %s", keyStoreForMergePath, e.getMessage()), e);
      }
      // Reaching here with a null store means the load failed and the error was only logged, so
      // merging stops.
      if (keyStoreForMerge == null) {
        // error occurred while processing
        return;
      }

      try {
        AdditionalKeystore additionalKeystore = new AdditionalKeystore(myEnvironment.getAdditionalKeystorePath(), getAdditionalKeystorePassword());
        // Copies the chosen key entry into the additional keystore under the same fixed alias that
        // the PEM route uses.
        additionalKeystore.copyKeyEntryFromAnotherKeyStore(
          "secureKeyStoreAlias",
          keyStoreForMerge,
          keyStoreForMergePassword,
          keyStoreForMergeKeyAlias,
          !StringUtils.isEmpty(keyStoreForMergeKeyPassword) ? keyStoreForMergeKeyPassword : keyStoreForMergePassword
        );
        additionalKeystore.saveKeyStore();
        removeTemporaryTlsSettings();
      } catch (Exception e) {
        processTlsError(isTlsConfiguredFromCli, String.format("KeyStore merge error: %s", e.getMessage()), e);
      }
    }
  }

  /**
   * If TLS is configured from the command line then throw an exception.
   * Otherwise the error is only logged.
   * @param isTlsConfiguredFromCli whether secure settings are configured from the command line
   * @param errorMessage the error description
   */
  private void processTlsError(boolean isTlsConfiguredFromCli, @NotNull String errorMessage) {
    processTlsError(isTlsConfiguredFromCli, errorMessage, null);
  }

  /**
   * Always logs at debug level, and throws only when TLS settings came from the command line.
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
   * The command line counts as configuring TLS when it sets secure mode to TLS or supplies any TLS
   * certificate or redirect key.
   */
  private static boolean containsAtLeastOneTlsProperty(@Nullable Properties unattendedProperties) {
    if (unattendedProperties == null) return false;
    return SecureMode.TLS.getName().equals(unattendedProperties.getProperty(BundleProperty.SECURE_MODE.getName())) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_KEYSTORE_FILE) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_FILE) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_FILE) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_CHAIN_FILE) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_SERVER_CERT_FOLDER) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG) ||
           containsProperty(unattendedProperties, BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT);
  }

  /**
   * The keystore route needs its password and alias, and the PEM route needs the key and
   * certificate files. With neither route present it throws at once. An enabled redirect flag also
   * requires a redirect port.
   */
  private void checkMissingTlsProperties() {
    HashSet<BundleProperty> requiredProperties = new HashSet<>();
    if (containsProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_FILE)) {
      requiredProperties.add(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD);
      requiredProperties.add(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS);
    } else {
      if (!containsProperty(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_FILE) &&
          !containsProperty(BundleProperty.TLS_SERVER_CERT_FILE) &&
          !containsProperty(BundleProperty.TLS_SERVER_CERT_CHAIN_FILE)) {
        throw new BadConfigurationException(String.format("Server certificate files should be specified. Specify path to keystore %s if server certificate is stored in JKS or PKCS#12 format. " +
                                                          "Otherwise, to apply private key and certificate stored in PEM format specify properties %s and %s (and optionally %s defining certificate chain as well)",
                                                          BundleProperty.TLS_SERVER_CERT_KEYSTORE_FILE.getName(),
                                                          BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_FILE.getName(),
                                                          BundleProperty.TLS_SERVER_CERT_FILE.getName(),
                                                          BundleProperty.TLS_SERVER_CERT_CHAIN_FILE.getName()));
      } else {
        requiredProperties.add(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_FILE);
        requiredProperties.add(BundleProperty.TLS_SERVER_CERT_FILE);
      }
    }

    if (Boolean.parseBoolean(myProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName()))) {
      requiredProperties.add(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT);
    }

    HashSet<String> missingProperties = new HashSet<>();
    for (BundleProperty property : requiredProperties) {
      if (!containsProperty(property)) {
        missingProperties.add(property.getName());
      }
    }
    // A single missing key gets a specific message; several are listed together.
    if (!missingProperties.isEmpty()) {
      throw new BadConfigurationException(
        missingProperties.size() == 1
        ? String.format("Property [%s] is missing", missingProperties.iterator().next())
        : String.format("The following properties are missing: %s", missingProperties.toString())
      );
    }
  }

  private boolean removeTemporaryTlsSettings() {
    // Bitwise | instead of || ensures all nine keys are removed. The result reflects only map
    // changes, not the folder deletion.
    boolean isDirty = removeProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_FILE.getName()) |
                      removeProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName()) |
                      removeProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName()) |
                      removeProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName()) |
                      removeProperty(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE.getName()) |
                      removeProperty(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_FILE.getName()) |
                      removeProperty(BundleProperty.TLS_SERVER_CERT_FILE.getName()) |
                      removeProperty(BundleProperty.TLS_SERVER_CERT_CHAIN_FILE.getName()) |
                      removeProperty(BundleProperty.TLS_SERVER_CERT_FOLDER.getName());
    Path uploadedServerCertPath = myEnvironment.getUploadServerCertPath();
    if (Files.exists(uploadedServerCertPath)) {
      try {
        // The uploaded certificate folder is deleted recursively; a failure is only logged and
        // does not affect the result.
        Files.walkFileTree(uploadedServerCertPath, new DeleteFileVisitor());
      } catch (IOException e) {
        LOG.debug(String.format("Failed to remove folder %s after server certificate was successfully imported", uploadedServerCertPath.toString()), e);
      }
    }
    return isDirty;
  }
}
