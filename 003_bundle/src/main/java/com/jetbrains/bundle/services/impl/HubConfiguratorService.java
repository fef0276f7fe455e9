/*
 * Runs a bundle service that has no process of its own: on start it takes the service's configured
 * properties and builds a Hub client from them. It waits for an external Hub to become reachable,
 * and then has a HubServiceUpdater create or update the services in Hub. The properties the
 * updater returns are written to hub-config.properties in this service's internal conf directory.
 * On the next start, that file is read back as the "old" Hub properties, or a legacy file under
 * the Hub data directory is read if it is absent. Stop does nothing, and status always reports
 * running.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.exceptions.BundleStartupException;
import com.jetbrains.bundle.hub_client.util.BundleHubClient;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidationException;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.util.hub.HubServiceUpdater;
import com.jetbrains.bundle.util.hub.UpdaterHubServiceException;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;

import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.jetpass.client.resource.ErrorHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configures hub services: creates new ones and updates existing ones.
 */
public class HubConfiguratorService extends ServiceBase {

  /**
   * Used only by the legacy lookup, which reads the file from <hub-data-dir>/conf.
   */
  private static final String HUB_CONFIG_DIRECTORY_NAME = "conf"; // name of a directory, where hub-config.properties is stored
  private static final String HUB_PARAMETERS_FILE_NAME = "hub-config.properties";

  private final BundleEnvironment bundleEnvironment;

  public HubConfiguratorService(@NotNull final ServiceDescriptor serviceDescriptor,
                                @NotNull final BundleEnvironment bundleEnvironment,
                                @NotNull final ApplicationContextHolder applicationContextHolder) {
    super(serviceDescriptor, applicationContextHolder);
    this.bundleEnvironment = bundleEnvironment;
  }

  @Override
  public void stop(boolean force, @NotNull AppExitCode suggestedExitCode) {
    // Only logs, whatever the force flag and exit code are, because there is nothing to shut down.
    LOG.debug(String.format("* Service %s is virtual, nothing would be done on service stop", getDescriptor().getId()));
  }

  @Override
  protected void doStart() throws StartupException {
    // configure(...) must have run before start; otherwise the properties are null and startup
    // fails here with IllegalStateException instead of deeper inside the Hub client code.
    Properties properties = getProperties();
    if (properties == null) {
      throw new IllegalStateException(String.format("Service %s is not configured", getDescriptor().getId()));
    }
    configureHubServices(properties);
  }

  private void configureHubServices(Properties properties) {
    BundleHubClient bundleHubClient = getBundleHubClient(properties);

    // A null client skips the whole Hub update with only a warning, so startup goes on.
    if (bundleHubClient == null) {
      LOG.warn("Bundle Hub client was not created, although it may be required for Hub services' update. Check you configuration!");
      return;
    }

    final boolean connectionEstablished = checkIfThereIsConnectionToHub(bundleHubClient);
    if(!connectionEstablished){
      // When Hub stays unreachable, startup goes on silently unless this is a clean installation
      // or a product upgrade. Those two cases need Hub services registered, so they throw
      // BundleStartupException with the Hub URL.
      if(!PropertiesBasedConfigurationHelper.getHelper().isCleanInstallation(properties)
              && ! PropertiesBasedConfigurationHelper.getHelper().isProductUpgrade(properties)) {
        // if hub is not available and we don't start clean bundle or upgrade existing one
        // we can omit service update
        return;
      }
      //otherwise fail fast, stop bundle launch
      throw new BundleStartupException(String.format("Hub is unavailable %s", bundleHubClient.getHubUrl()));
    }

    HubServiceUpdater hubServicesUpdater = createHubServicesUpdater(bundleHubClient);

    try {
      // actually updates hub services
      final Properties expectedHubProperties = hubServicesUpdater.update();
      // The returned properties overwrite the file that createHubServicesUpdater read as "old"
      // properties. The next start then compares against this run's result.
      File hubConfigFile = getOldHubConfigFile();
      ConfiguratorUtils.savePropertiesFile(hubConfigFile, expectedHubProperties);
    } catch (UpdaterHubServiceException e) {
      String baseMessage;
      // The status from the check result picks the message. isBundleServiceProblem chooses between
      // wording about the bundle's own Hub service and wording about the one service named by
      // getServiceInBundleId. Each message points to the hub.properties key to check.
      switch (e.getCheckResult().getStatus()) {
        case EXISTS_WRONG_SECRET:
          if (e.isBundleServiceProblem())
            baseMessage = "Could not register service(s) in Hub because bundle's service in Hub has wrong secret.\n" +
                          "Check property bundle-hub-service-secret in file conf/internal/hub.properties.\n";
          else
            baseMessage = String.format("Could not update service in Hub because it has wrong secret.\n" +
                                        "Check property %s.service.secret in file conf/internal/hub.properties.\n", e.getServiceInBundleId());
          break;
        case EXISTS_NOT_VERIFIED:
          if (e.isBundleServiceProblem())
            baseMessage = "Could not register service(s) in Hub because bundle's service in Hub is not trusted.\n";
          else
            baseMessage = String.format("Could not update service %s in Hub because it is not trusted.\n", e.getServiceInBundleId());
          break;
        case NOT_EXISTS:
          if (e.isBundleServiceProblem())
            baseMessage = "Bundle's service does not exist in Hub. Check property bundle-hub-service-id in file conf/internal/hub.properties\n";
          else
            baseMessage = String.format("Service does not exists in Hub. Check property %s.service.id in file conf/internal/hub.properties\n", e.getServiceInBundleId());
          break;
        // Any other status gets a generic message.
        default:
          baseMessage = "Error during creation or update of services in Hub.\n";
      }
      LOG.error("{} Problem: {}", baseMessage, e.getMessage(), e);
      // Each catch block only adds context to the log and rethrows the same exception, so the
      // failure still stops the start.
      throw e;
    } catch (final WebApplicationException e) {
      // For JAX-RS errors, ErrorHelper reads Hub's error body so the developer message appears in
      // the log next to the HTTP error text.
      LOG.error("Cannot update Hub properties: {}. Details: {}", e.getMessage(), ErrorHelper.INSTANCE.readError(e).getDeveloperMessage(), e);
      throw e;
    } catch (final Exception e) {
      LOG.error("Cannot update Hub properties: {}", e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Tries to connect to external Hub for the configured time (60 seconds by default)
   * @param bundleHubClient Hub client that should connect to Hub
   * @return true if connection is established, false otherwise
   */
  private boolean checkIfThereIsConnectionToHub(BundleHubClient bundleHubClient) {
    // An internal Hub counts as connected without any network check.
    if(bundleHubClient.isInternalHub()){
      return true;
    }
    boolean connected = false;
    // The system property is read in seconds and turned into milliseconds. With the default of 60
    // the budget is 60000 ms, and each failed attempt waits up to 15000 ms, so roughly four
    // attempts fit before the loop gives up and returns false.
    final int timeToWaitHubInMillis = Integer.getInteger("bundle.wait.external.hub.startup.in.seconds", 60) * 1000;
    final long startTime = System.currentTimeMillis();
    while (!connected && System.currentTimeMillis() - startTime < timeToWaitHubInMillis){
      try{
        // Success is measured only by getHubClient returning without HubUrlValidationException.
        // Other exception types are not caught here and escape the method.
        bundleHubClient.getHubClient();
        connected = true;
      } catch (HubUrlValidationException e){
        final ServiceCredentialsValidationResult.Status status = e.getStatus();
        // if hub is not available or does not respond, wait and retry to connect
        if(status == ServiceCredentialsValidationResult.Status.CANT_CONNECT
           || status == ServiceCredentialsValidationResult.Status.UNKNOWN_HOST
           || status == ServiceCredentialsValidationResult.Status.TIMEOUT
           || e.getCause() instanceof NotFoundException
           || e.getCause() instanceof ServiceUnavailableException){
          LOG.debug(String.format("Failed to connect to external Hub %s", bundleHubClient.getHubUrl()), e);
          // wait() needs this object's monitor, so the timed pause sits in a synchronized block.
          // An interrupt restores the thread's interrupt flag and returns false at once, because
          // connected is still false at that point.
          synchronized (this){
            try{
              wait(15 * 1000);
            } catch (InterruptedException ex){
              Thread.currentThread().interrupt();
              return connected;
            }
          }
        } else {
          // hub is reachable but client creation failed, which is considered OK here
          LOG.debug(String.format("Connection to external Hub %s was established, but Hub client creation failed", bundleHubClient.getHubUrl()), e);
          // Any other validation status means Hub answered, so this counts as connected even
          // though no client was created.
          return true;
        }
      }
    }
    return connected;
  }

  @NotNull
  @SuppressWarnings("ConstantConditions")
  private HubServiceUpdater createHubServicesUpdater(@NotNull BundleHubClient bundleHubClient) {
    // Called only after doStart has checked that the properties are non-null.
    final Properties properties = getProperties();
    // Old properties come from this service's own conf directory, or from the legacy Hub data
    // location, or are empty.
    final Properties oldHubProperties = initOldHubProperties();
    return new HubServiceUpdater(oldHubProperties, properties, bundleHubClient);
  }

  @Nullable
  private BundleHubClient getBundleHubClient(@NotNull Properties properties) {
    return BundleHubClient.getBundleHubClient(properties);
  }

  @Override
  public File getServiceConfigFile() {
    // The service has no properties file of its own. Callers must use getServiceConfLocation,
    // which is where hub-config.properties is kept.
    throw new UnsupportedOperationException(String.format("* Service %s is virtual and has no associated service properties file",
                                                          getDescriptor().getId()));
  }

  @Override
  public File getServiceConfLocation() {
    return bundleEnvironment.getInternalServiceConfDir(getDescriptor().getId());
  }

  /**
   * conf dir is made absolute so that relativize compares two absolute paths; Path.relativize
   * throws IllegalArgumentException when only one of them has a root. For example, conf dir
   * /b/conf and file /b/conf/x/hub-config.properties give x/hub-config.properties.
   */
  public static Path getConfigFileRelativePath(BundleEnvironment bundleEnvironment){
    final Path configFilePath = getConfigFileAbsolutePath(bundleEnvironment);
    final Path confDirPath = bundleEnvironment.getConfDir().toAbsolutePath();
    return confDirPath.relativize(configFilePath);
  }

  public static Path getConfigFileAbsolutePath(BundleEnvironment bundleEnvironment){
    // Uses the fixed id "bundle-hub-configurator", not the descriptor's id. This is the same file
    // as getOldHubConfigFile only when this service is registered under that id.
    return bundleEnvironment.getInternalServiceConfDir("bundle-hub-configurator").toPath().resolve(HUB_PARAMETERS_FILE_NAME).toAbsolutePath();
  }

  @Override
  @NotNull
  public StatusDescriptor status() {
    return new StatusDescriptor(Status.RUNNING, null);
  }

  /*
   * Old hub properties, that can be used to fill hub service properties if they cannot be retrieved.
   * returns {@code Properties} instance with old hub properties, if the file with them is not found - then it falls back to the legacy location
   */
  @NotNull
  private Properties initOldHubProperties() {
    // getOldHubConfigFile creates the conf directory as a side effect, even though this call only
    // reads.
    final File file = getOldHubConfigFile();
    try{
      return ConfiguratorUtils.loadPropertiesFile(file);
    } catch (Exception e){
      LOG.debug("No properties file is found at: {}", file.getPath());
      return initOldHubPropertiesFromLegacyLocation();
    }
  }

  // Legacy support for hub-config.properties stored in the hub data directory
  @NotNull
  private Properties initOldHubPropertiesFromLegacyLocation() {
    Properties oldHubConfigProperties = new Properties();
    //getting hub data-dir from service configuration properties
    final String dataDir = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(getProperties(),
            "hub", ServiceProperties.DATA_DIR_PROPERTY);
    // if hub-config.properties inside <hub-data-dir>/conf exists, use it as "old", otherwise leave empty properties
    if(dataDir != null) {
      final File file = Paths.get(dataDir).resolve(HUB_CONFIG_DIRECTORY_NAME).resolve(HUB_PARAMETERS_FILE_NAME).toFile();
      try {
        oldHubConfigProperties = ConfiguratorUtils.loadPropertiesFile(file);
      } catch (Exception ex) {
        // A missing or unreadable legacy file leaves the empty Properties, so the updater starts
        // with no old values.
        LOG.debug("No legacy properties file is found at: {}", file.getPath());
      }
    } else {
      LOG.debug("No legacy properties file is found");
    }
    return oldHubConfigProperties;
  }

  private File getOldHubConfigFile() {
    final Path configDirectory = getOrCreateConfigDirectory();
    return configDirectory.resolve(HUB_PARAMETERS_FILE_NAME).toFile();
  }

  @NotNull
  private Path getOrCreateConfigDirectory() {
    // This directory is shared by reads and writes of hub-config.properties.
    File configDir = getServiceConfLocation();
    if (!configDir.exists()) {
      // A failed mkdirs only logs a warning. The path is still returned, so the later load or save
      // fails at that point instead.
      configDir.mkdirs();
      if (!configDir.isDirectory()) {
        LOG.warn(String.format("Can not create directory [%s]", configDir.getAbsolutePath()));
      }
    }
    return configDir.toPath();
  }
}
