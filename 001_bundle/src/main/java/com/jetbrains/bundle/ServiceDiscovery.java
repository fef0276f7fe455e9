/*
 * Scans the "apps" folder under the bundle home for subdirectories that hold a service.properties
 * file, loads each file into a Properties object and wraps it in an anonymous ServiceDescriptor.
 * The descriptors are returned keyed by service id. Only the name is checked while loading. Every
 * other getter reads the captured properties again on each call, fills in defaults or derived
 * values, and throws RuntimeException when a mandatory key is missing or a pair of keys disagrees.
 * ServiceToBundleContract holds the property key names the descriptors read.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.gzip.GzipSettings;
import com.jetbrains.service.util.LocaleUtil;
import com.jetbrains.service.util.StatusException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jetbrains.bundle.ServiceDiscovery.ServiceToBundleContract.*;

public class ServiceDiscovery {
  private static final String SERVICES_DIRECTORY = "apps";

  private final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * Supplies the bundle home for discovery, and later the build properties that getContext and
   * getManufacturer consult on every call.
   */
  private BundleState myBundleState;

  ServiceDiscovery(BundleState bundleState) {
    myBundleState = bundleState;
  }

  /**
   * Builds a fresh map on each call. A missing apps directory is logged and yields an empty map
   * rather than an error. The order in which subdirectories are visited follows the directory
   * listing, so when two services clash, which one is reported depends on that order.
   */
  @NotNull
  Map<String, ServiceDescriptor> discoverServices() {
    Map<String, ServiceDescriptor> result = new HashMap<>();
    Set<String> idSet = new HashSet<>();
    Set<String> nameSet = new HashSet<>();
    Path dir = myBundleState.getEnvironment().getBundleHome().resolve(SERVICES_DIRECTORY);
    LOG.debug("Looking for services in {}", dir);
    if (!Files.isDirectory(dir)) {
      LOG.warn("Services directory {} does not exist", dir);
      return result;
    }
    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir)) {
      for (Path path : directoryStream) {
        // Plain files next to the service folders are ignored.
        if (!Files.isDirectory(path)) {
          continue;
        }
        Path serviceDescriptorPath = path.resolve("service.properties");
        // A folder without a descriptor is skipped and logged only at debug level, so it silently
        // drops out of the result.
        if (!Files.exists(serviceDescriptorPath)) {
          LOG.debug("Service descriptor file {} doesn't exist in folder {}", "service.properties", path);
          continue;
        }
        LOG.debug("Found service descriptor {}", path);
        // Fails here only if the mandatory name is missing. Other mandatory keys, such as the
        // start command, are checked only when their getter is later called.
        ServiceDescriptor descriptor = createServiceFromDirectory(path);
        // The id is the id property or, failing that, the folder name. A folder "foo" with no id
        // and another folder declaring id=foo therefore collide.
        if (idSet.contains(descriptor.getId())) {
          throw new StatusException("Duplicate service id " + descriptor.getId() + " in " + path);
        }
        idSet.add(descriptor.getId());
        // Presentable names must be unique as well. Either kind of duplicate aborts the whole
        // discovery, and no partial map is returned.
        if (nameSet.contains(descriptor.getPresentableName())) {
          throw new StatusException("Duplicate service name " + descriptor.getPresentableName() + " in " + path);
        }
        nameSet.add(descriptor.getPresentableName());
        result.put(descriptor.getId(), descriptor);
      }
    } catch (IOException ioException) {
      // Listing failures are rethrown unchecked, so callers see a RuntimeException instead of
      // IOException.
      throw new RuntimeException(ioException);
    }
    return result;
  }

  /**
   * Properties.load on an InputStream decodes the file as ISO-8859-1, so non-Latin text must use
   * unicode escapes. Read errors are rethrown unchecked.
   */
  private ServiceDescriptor createServiceFromDirectory(Path serviceHome) {
    Properties properties = new Properties();
    Path descriptorFile = getDescriptor(serviceHome);
    try(final InputStream in = Files.newInputStream(descriptorFile)) {
      properties.load(in);
    } catch (IOException ioException) {
      throw new RuntimeException(ioException);
    }
    return createServiceByServiceDescriptorProperties(serviceHome, properties);
  }

  /**
   * Must resolve the same file name that discoverServices checks for, or found services would fail
   * to load.
   */
  private static Path getDescriptor(Path serviceHome) {
    return serviceHome.resolve("service.properties");
  }

  /**
   * The name is read eagerly so that a missing name fails during discovery. The returned object
   * keeps serviceHome, descriptorFile and properties and evaluates everything else lazily.
   */
  private ServiceDescriptor createServiceByServiceDescriptorProperties(final Path serviceHome, Properties properties) {
    final Path descriptorFile = getDescriptor(serviceHome);
    final String name = getMandatoryProperty(descriptorFile, properties, NAME_PROPERTY);
    return new ServiceDescriptor() {
      @Override
      @NotNull
      public String getId() {
        String id = properties.getProperty(ID_PROPERTY);
        return id == null ? serviceHome.getFileName().toString() : id;
      }

      @Override
      @NotNull
      public String getPresentableName() {
        return name;
      }

      @Override
      @NotNull
      public Path getFullPath() {
        return serviceHome;
      }

      @Override
      public boolean isHubService() {
        String val = properties.getProperty(HUB_SERVICE);
        // Whitespace is trimmed and case ignored, so " TRUE " counts as a hub service, while "yes"
        // or an absent key does not.
        return (val != null && val.trim().toLowerCase().equals("true"));
      }

      @Override
      @NotNull
      public String getHubServiceName() {
        String val = properties.getProperty(HUB_SERVICE_NAME_PROPERTY);
        // Falls back to the id, which itself may fall back to the folder name.
        return (val != null ? val : getId());
      }

      @Override
      @Nullable
      public String getFirstMajorReleaseDate() {
        return properties.getProperty(FIRST_MAJOR_RELEASE_DATE_PROPERTY);
      }

      @Override
      public String getHubServiceBelongsTo() {
        // belongs_to is ignored unless hub.service is true.
        return isHubService() ? properties.getProperty(HUB_SERVICE_BELONGS_TO_PROPERTY) : null;
      }

      @Override
      @NotNull
      public List<String> getRunAfterServices() {
        // Builds a new mutable list on each call. For example, after="hub db" gives [hub, db,
        // startingPage, bundleProcess], then becomes [db, startingPage, bundleProcess,
        // bundle-hub-configurator].
        String after = properties.getProperty(AFTER_PROPERTY);
        List<String> runAfterList = new ArrayList<>();
        if (after != null) {
          runAfterList.addAll(Arrays.asList(after.split(" ")));
        }
        runAfterList.add("startingPage");
        runAfterList.add("bundleProcess");

        // remove(Object) drops only the first "hub" entry, and the replacement is appended at the
        // end rather than put in its place.
        if (runAfterList.contains("hub")) {
          runAfterList.remove("hub");
          runAfterList.add("bundle-hub-configurator");
        }

        return runAfterList;
      }

      @Override
      @NotNull
      public List<String> getRunBeforeServices() {
        String before = properties.getProperty(BEFORE_PROPERTY);
        // Unlike the after list, no implicit entries are added, and the result is a fixed-size
        // list.
        return before == null ? Collections.emptyList() : Arrays.asList(before.split(" "));
      }

      @Override
      @NotNull
      public List<String> getStartCommand() {
        // Start, stop, status and configure are all mandatory, so a missing key throws when the
        // getter is called, not during discovery.
        return getCommand(START_COMMAND);
      }

      @Override
      @NotNull
      public List<String> getStopCommand() {
        return getCommand(STOP_COMMAND);
      }

      @Override
      @NotNull
      public List<String> getStatusCommand() {
        return getCommand(STATUS_COMMAND);
      }

      @Override
      @NotNull
      public List<String> getConfigureCommand() {
        return getCommand(CONFIGURE_COMMAND);
      }

      @Override
      @NotNull
      public List<String> getListCommand() {
        // An explicit list key wins. Otherwise the configure command is reused with its last token
        // swapped. For example, configure="bin/app.sh configure" becomes [bin/app.sh, list], and a
        // one-token configure becomes just [list].
        if (properties.containsKey(LIST_COMMAND)) {
          return getCommand(LIST_COMMAND);
        }
        List<String> command = getCommand(CONFIGURE_COMMAND);
        command.set(command.size() - 1, LIST_COMMAND); // replace last element of the configure command with "list"
        return command;
      }

      @Override
      @NotNull
      public String getContext() {
        String context = properties.getProperty(CONTEXT_PROPERTY);
        if (context == null) {
          // Without an explicit context, the service named as default by the build properties is
          // mounted at "/" and any other at its id, so id "docs" gets context "docs".
          context = myBundleState.getBuildProperties().isDefaultService(getId()) ? "/" : getId();
        }
        return context;
      }

      private List<String> getCommand(String name) {
        // Splits on single spaces. Arrays.asList yields a fixed-size list that supports set but
        // not add, which is what getListCommand relies on.
        return Arrays.asList(getMandatoryProperty(descriptorFile, properties, name).split(" "));
      }

      @Override
      public String getConfigureCallbackClass() {
        return properties.getProperty(CONFIGURE_SERVICE_CALLBACK);
      }

      @Override
      public String getBeforeStartCallbackClass() {
        return properties.getProperty(BEFORE_START_SERVICE_CALLBACK);
      }

      @Override
      public String getAfterStartCallbackClass() {
        return properties.getProperty(AFTER_START_SERVICE_CALLBACK);
      }

      @Override
      public String getStatusPageContextPath() {
        return properties.getProperty(STATUS_PAGE_CONTEXT_PATH_PROPERTY);
      }

      @Override
      public boolean isParentFirstClassLoading() {
        return false;
      }

      @Override
      public boolean isAnnotationBased() {
        // Boolean.valueOf treats an absent key or anything but a case-insensitive "true" as false.
        return Boolean.valueOf(properties.getProperty(IS_ANNOTATION_BASED_PROPERTY));
      }

      @Override
      public boolean isInternal() {
        return false;
      }

      @Override
      public boolean isBundleServiceContainer() {
        return false;
      }

      @Override
      @NotNull
      public Collection<Locale> getSupportedLocales() {
        return LocaleUtil.parseLocales(properties.getProperty(SUPPORTED_LOCALES_PROPERTY));
      }

      @Override
      @NotNull
      public Collection<Locale> getSupportedCommunityLocales() {
        return LocaleUtil.parseLocales(properties.getProperty(SUPPORTED_LOCALES_COMMUNITY_PROPERTY));
      }

      @Override
      @Nullable
      public String getHubApplicationName() {
        String serviceAppName = properties.getProperty(HUB_SERVICE_APPLICATION_NAME_PROPERTY);
        // The application name is required only for a hub service that does not belong to another
        // service. Any other service may return null.
        if (serviceAppName == null && isHubService() && getHubServiceBelongsTo() == null) {
          throw new RuntimeException(String.format("Property '%s' is mandatory for Hub-related service, but it is not found in the descriptor file '%s'",
                  HUB_SERVICE_APPLICATION_NAME_PROPERTY, serviceHome));
        }
        return serviceAppName;
      }

      @Override
      @NotNull
      public String getVersion() {
        // An absent version becomes the literal "unknown".
        return properties.getProperty(VERSION_PROPERTY, "unknown");
      }

      @Override
      @NotNull
      public String getManufacturer() {
        // The default argument is evaluated on every call, so the build properties are consulted
        // even when manufacturer is set.
        return properties.getProperty(MANUFACTURER_PROPERTY, myBundleState.getBuildProperties().getBundleProductManufacturer());
      }

      @Override
      public boolean isWebApp() {
        // Defaults to true. Only an explicit value other than a case-insensitive "true" makes a
        // service non-web.
        return Boolean.valueOf(properties.getProperty(IS_WEB_APP_PROPERTY, Boolean.TRUE.toString()));
      }

      @Override
      public File getLicenseAgreementFile() {
        // The absent key gives null. A set value must be relative to serviceHome and must exist,
        // otherwise a RuntimeException is thrown, and this check runs on every call.
        String relativeLicenseAgreementPath = properties.getProperty(LICENSE_AGREEMENT_PATH_PROPERTY);
        File agreement = null;
        if (relativeLicenseAgreementPath != null) {
          if (Paths.get(relativeLicenseAgreementPath).isAbsolute()) {
            throw new RuntimeException(String.format("Path to license agreement file relative to the service home directory (%s) should be set " +
                            "in service descriptor file %s as a value of property %s (instead of absolute path [%s])",
                    serviceHome, descriptorFile, LICENSE_AGREEMENT_PATH_PROPERTY, relativeLicenseAgreementPath));
          }

          Path absoluteAgreementPath = serviceHome.resolve(relativeLicenseAgreementPath);
          if (!Files.exists(absoluteAgreementPath)) {
            throw new RuntimeException(String.format("License agreement file [%s] defined by property %s in service descriptor file %s doesn't exist",
                    absoluteAgreementPath, LICENSE_AGREEMENT_PATH_PROPERTY, descriptorFile));
          }
          agreement = absoluteAgreementPath.toFile();
        }
        return agreement;
      }

      @Override
      public String getLicenseAgreementProductName() {
        // A product name is given only when an agreement path is set. It defaults to the
        // presentable name, and otherwise null is returned.
        if (properties.containsKey(LICENSE_AGREEMENT_PATH_PROPERTY)) {
          return properties.getProperty(LICENSE_AGREEMENT_PRODUCT_NAME_PROPERTY, getPresentableName());
        }
        return null;
      }

      @Override
      public String getLicenseUserName() {
        // Each license getter validates the user-name and key pair again before returning its
        // half.
        LicenseInfo licenseInfo = getLicenseInfo(properties);
        return licenseInfo.getLicenseUserName();
      }

      private LicenseInfo getLicenseInfo(Properties properties) {
        String licenseName = properties.getProperty(LICENSE_USER_NAME_PROPERTY);
        String licenseKey = properties.getProperty(LICENSE_KEY_PROPERTY);
        // The two keys must be set together. When neither is set, the holder carries two nulls and
        // both getters return null.
        if (licenseKey != null && licenseName == null || licenseKey == null && licenseName != null) {
          throw new RuntimeException(String.format("Both properties '%s' and '%s' must be set in service descriptor file %s", LICENSE_USER_NAME_PROPERTY,
                  LICENSE_KEY_PROPERTY, descriptorFile));
        }
        return new LicenseInfo(licenseKey, licenseName);
      }

      @Override
      @NotNull
      public Collection<String> getAdditionalRedirectUris() {
        String additionalUris = properties.getProperty(HUB_ADDITIONAL_REDIRECT_URIS);
        // Space-separated URIs. An absent key gives an empty list.
        return additionalUris == null ? Collections.emptyList() : Arrays.asList(additionalUris.split(" "));
      }

      @Override
      public String getLicenseKey() {
        LicenseInfo licenseInfo = getLicenseInfo(properties);
        return licenseInfo.getLicenseKey();
      }

      @Override
      @Nullable
      public GzipSettings getGzipSettings() {
        // Gzip is on only for a case-insensitive "true". GzipSettings then receives the whole
        // descriptor Properties object.
        boolean isGzipEnabled = Boolean.valueOf(properties.getProperty(GZIP_ENABLE));

        return isGzipEnabled ? new GzipSettings(properties) : null;
      }

      @Override
      @Nullable
      public String getPreCompressedFormats() {
        // Returned as the raw property string, or null when absent.
        return properties.getProperty(PRE_COMPRESSED_FORMATS);
      }

      // Pairs the license key and user name after getLicenseInfo has checked that both or neither
      // are present.
      class LicenseInfo {
        private String licenseKey;
        private String licenseUserName;

        LicenseInfo(String licenseKey, String licenseUserName) {
          this.licenseKey = licenseKey;
          this.licenseUserName = licenseUserName;
        }

        String getLicenseKey() {
          return licenseKey;
        }

        String getLicenseUserName() {
          return licenseUserName;
        }
      }
    };
  }

  /**
   * Shared by the name check during discovery and the command getters. A missing key throws with
   * both the key and the descriptor path in the message.
   */
  private String getMandatoryProperty(Path file, Properties properties, String name) {
    String value = properties.getProperty(name);
    if (value == null) {
      throw new RuntimeException(String.format("Mandatory property '%s' is not found in file '%s'", name, file));
    }
    return value;
  }

  /**
   * Key names read from service.properties. The public ones are reachable outside this package,
   * the others only within it.
   */
  public static class ServiceToBundleContract {
    static final String ID_PROPERTY = "id";
    static final String NAME_PROPERTY = "name";
    static final String CONTEXT_PROPERTY = "context";
    static final String START_COMMAND = "start";
    static final String STOP_COMMAND = "stop";
    static final String STATUS_COMMAND = "status";
    static final String CONFIGURE_COMMAND = "configure";
    static final String LIST_COMMAND = "list";
    static final String AFTER_PROPERTY = "after";
    static final String BEFORE_PROPERTY = "before";
    static final String HUB_SERVICE = "hub.service";
    static final String IS_WEB_APP_PROPERTY = "web.app";
    static final String VERSION_PROPERTY = "version";
    static final String MANUFACTURER_PROPERTY = "manufacturer";
    static final String HUB_SERVICE_NAME_PROPERTY = "hub.service.name";
    static final String HUB_SERVICE_BELONGS_TO_PROPERTY = "hub.service.belongs_to";
    static final String HUB_ADDITIONAL_REDIRECT_URIS = "hub.service.additional_redirectUris";
    static final String HUB_SERVICE_APPLICATION_NAME_PROPERTY = "hub.service.application.name";
    static final String AFTER_START_SERVICE_CALLBACK = "after-start-callback-class";
    static final String BEFORE_START_SERVICE_CALLBACK = "before-start-callback-class";
    static final String CONFIGURE_SERVICE_CALLBACK = "configure-callback-class";
    static final String STATUS_PAGE_CONTEXT_PATH_PROPERTY = "status-page-context-path";
    static final String IS_ANNOTATION_BASED_PROPERTY = "annotation-based";
    static final String SUPPORTED_LOCALES_PROPERTY = "locales";
    static final String SUPPORTED_LOCALES_COMMUNITY_PROPERTY = "locales.community";
    public static final String LICENSE_AGREEMENT_PATH_PROPERTY = "license.agreement.path";
    public static final String LICENSE_AGREEMENT_PRODUCT_NAME_PROPERTY = "license.agreement.product.name";
    public static final String LICENSE_USER_NAME_PROPERTY = "license-user-name";
    public static final String LICENSE_KEY_PROPERTY = "license-key";
    static final String GZIP_ENABLE = "gzip-enable";
    public static final String GZIP_INCLUDED_MIME_TYPES = "gzip-included-mime-types";
    public static final String GZIP_EXCLUDED_MIME_TYPES = "gzip-excluded-mime-types";
    public static final String GZIP_INCLUDED_METHODS = "gzip-included-methods";
    public static final String GZIP_EXCLUDED_METHODS = "gzip-excluded-methods";
    public static final String GZIP_INCLUDED_PATHS = "gzip-included-paths";
    public static final String GZIP_EXCLUDED_PATHS = "gzip-excluded-paths";
    public static final String GZIP_INCLUDED_AGENT_PATTERNS = "gzip-included-agent-patterns";
    public static final String GZIP_EXCLUDED_AGENT_PATTERNS = "gzip-excluded-agent-patterns";
    public static final String PRE_COMPRESSED_FORMATS = "pre-compressed-formats";
    public static final String GZIP_MIN_SIZE = "gzip-min-size";
    public static final String GZIP_COMPRESSION_LEVEL = "gzip-compression-level";
    public static final String GZIP_SYNC_FLUSH = "gzip-sync-flush";
    static final String FIRST_MAJOR_RELEASE_DATE_PROPERTY = "first-major-release-date";
  }
}
