/*
 * Configures, starts, reports on and stops a bundle of services on behalf of a launcher. Both
 * configure and start build a fresh BundleState from the application home, apply wizard-written
 * properties and, on a clean installation, settings left by a single service. Both then run the
 * shared configure step, which does console configuration, resource, version and folder checks,
 * dist file restore, a launcher config update and a switch of logging to files, and ends by
 * creating and configuring Services. Start goes on to start those services and may wait for a
 * configuration wizard and restart. The myBundleState field carries this state between calls, and
 * a static main separately wipes runtime folders and generated config files of an installation.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.exceptions.BundleStartupException;
import com.jetbrains.bundle.exceptions.LauncherOutdatedConfigException;
import com.jetbrains.bundle.exceptions.RequiringShutdownException;
import com.jetbrains.bundle.exceptions.ServicesAlreadyStartedException;
import com.jetbrains.bundle.util.BundleJvmOption;
import com.jetbrains.bundle.util.CompressUtil;
import com.jetbrains.bundle.wizard.ConfigurationFileWatcher;
import com.jetbrains.bundle.wizard.WizardConfiguredProperties;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.ConfiguringService;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.DeleteFileVisitor;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.ServiceUtil;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.Version;
import com.jetbrains.service.util.cmd.CmdUtil;
import com.jetbrains.service.util.cmd.ExecutionContext;
import com.jetbrains.service.util.cmd.ExecutionResult;
import com.jetbrains.service.util.logging.JavaUtilLoggingToSlf4jBridge;
import com.jetbrains.service.util.logging.log4j.LoggingUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleMain implements ConfiguringService, RunningService {
  /**
   * Instance field assigned in the constructor only after console logging is set up, so the logger
   * picks up that setup.
   */
  private final Logger LOG;

  /**
   * Set by redirectLoggingToFiles to the bundleProcess logs directory before the log4j
   * configuration is reloaded.
   */
  private static final String BUNDLE_PROCESS_LOGS_DIR_SYSTEM_PROPERTY = "bundleProcess.logs.dir";

  /**
   * Null until configure or start runs, and each of them replaces it with a new state tagged by a
   * random UUID. Configure sets it back to null when it finishes, while start keeps it so
   * getStatus, shutdown and restartServices can use it.
   */
  private BundleState myBundleState;


  public BundleMain(@NotNull ApplicationContext context) {
    // Console logging goes to debug level when the launcher's log settings enable debug.
    LoggingUtil.setupConsoleLogging(context.getLogSettings().getLogLevel().isDebugEnabled());

    LOG = LoggerFactory.getLogger(this.getClass());
    // Routes java.util.logging output through SLF4J.
    JavaUtilLoggingToSlf4jBridge.install();
  }

  @Override
  public void configure(@NotNull ConfiguringContext context) throws ConfiguringException {
    // Stays null on success. Otherwise it holds the failure reported to onConfigureFinished.
    Throwable confException = null;
    try {
      myBundleState = createBundleState(context);
      configure(PropertiesUtil.convertToProperties(context.getProperties()));
    } catch (ServicesAlreadyStartedException e) {
      // The exception is still recorded and passed to onConfigureFinished, but it is only logged
      // as a warning, so configure returns normally to the launcher.
      confException = e;
      String errMessage = String.format("%s runtime environment was successfully configured," +
          " but configuration was not propagated to all services because some of them are still running." +
          " Normally, that is not a problem - configuration changes will be propagated to those services" +
          " on the next start. Configure command might be executed one more time with additional" +
          " property --%s=true if configuration should be applied to all services" +
          " and it can not wait till next start by some reason." +
          " All started services %s will be stopped in that case.", getBundlePresentationName(), "force.services.shutdown", e.getStartedServiceNames());
      LOG.warn(errMessage);
    } catch (Throwable e) {
      confException = e;
      // Any other failure is recorded first and then rethrown unchanged.
      throw e;
    } finally {
      // The state is null here when createBundleState itself threw. Clearing it afterwards means
      // no state survives a configure run.
      if (myBundleState != null) {
        myBundleState.onConfigureFinished(confException);
        myBundleState = null;
      }
    }
  }
  
  private BundleState createBundleState(ApplicationContext context) {
    // Steps run in a fixed order: environment from the app home, then the state, then wizard
    // properties, then any settings restored from a leftover service config.
    BundleEnvironment environment = new BundleEnvironment(context.getAppFiles().getAppHome().toPath());
    BundleState bundleState = new BundleState(environment, context, UUID.randomUUID().toString());
    WizardConfiguredProperties wizardConfiguredProperties = new WizardConfiguredProperties(bundleState.getEnvironment());
    bundleState.updateBundleConfigFromWizard(wizardConfiguredProperties);

    restoreBundleSettingsFromService(bundleState);
    
    return bundleState;
  }

  /**
   * On a clean installation, restores bundle properties from a service-config.properties file found
   * in the root conf directory and moves the other root conf files into the conf folder of that service.
   */
  private void restoreBundleSettingsFromService(BundleState state) {
    // Runs only during a clean installation. Otherwise the root conf directory is left untouched.
    if (!state.getUpgradeProperties().isCleanInstallationInProgress()) return;

    Path serviceConfigPropertiesPath = state.getEnvironment().getConfDir().resolve("service-config.properties");
    if (!Files.exists(serviceConfigPropertiesPath)) return;
    
    Properties serviceConfigProperties = ConfiguratorUtils.loadPropertiesFile(serviceConfigPropertiesPath.toFile());
    String serviceId = serviceConfigProperties.getProperty("id");
    // Without an id the config file cannot be matched to a service folder, so nothing is restored.
    if (serviceId == null) {
      LOG.warn("File service-config.properties without property [id] is found in root product conf directory. Skipping that config file");
      return;
    }

    // Properties are restored before the owning service folder is looked up. They therefore stay
    // applied even if that lookup fails below.
    state.getProperties().restorePropertiesFromServiceConfig(serviceConfigProperties);

    String serviceFolderName = null;

    // Scans each subfolder of apps for a service.properties whose id matches. The folder name
    // found only decides whether the move below happens.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(state.getEnvironment().getBundleHome().resolve("apps"))) {
      // find the folder name of a restored service
      for (Path servicePath : stream) {
        Path serviceDescriptorPath = servicePath.resolve("service.properties");
        if (!Files.exists(serviceDescriptorPath)) continue; // skip folder without appropriate service descriptor file   

        Properties serviceDescriptorProperties = ConfiguratorUtils.loadPropertiesFile(serviceDescriptorPath.toFile());
        if (serviceId.equals(serviceDescriptorProperties.getProperty("id"))) { // this is our folder!
          serviceFolderName = servicePath.getFileName().toString();
          break;
        }
      }
    } catch (IOException ex) {
      LOG.debug("Exception while loading service configs to be restored", ex);
      // A listing failure ends the restore after properties were applied but before any file is
      // moved.
      return;
    }
    
    if (serviceFolderName == null) {
      LOG.warn(String.format("File service-config.properties belonging to unknown service %s is found in root product conf directory. Skipping that config file", serviceId));
      return;
    }

    // Moves every entry of the root conf directory into conf/<id>/, except the internal conf dir,
    // the folder already named after the id and any .dist file. For example, with id=abc,
    // conf/service-config.properties becomes conf/abc/service-config.properties. The first failed
    // move ends the loop, and that failure is only logged at debug level.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(state.getEnvironment().getConfDir())) {
      for (Path path : stream) {
        String fileName = path.getFileName().toString();
        if (!path.equals(state.getEnvironment().getInternalConfDir())
                && !fileName.equals(serviceId)
                && !fileName.endsWith(".dist")) {
          Files.move(path, state.getEnvironment().getConfDir().resolve(serviceId).resolve(fileName));
        }
      }
    } catch (IOException ex) {
      LOG.debug("Exception while moving restored service configs into a service conf folder", ex);
    }
  }

  @NotNull
  private Services configure(@Nullable Properties unattendedProperties) {
    // Status becomes CONFIGURING before any check runs, so a failure below happens while it is in
    // that status.
    myBundleState.setStatus(Status.CONFIGURING);

    // Receives null when called from start, and the converted launcher properties when called from
    // configure(ConfiguringContext).
    myBundleState.getProperties().consoleConfigure(unattendedProperties);
    afterBundleConfigured();

    // Port checks run only in starting mode. The first fails if something already accepts
    // connections on the local port. The second fails if the process cannot bind the configured
    // address and port itself.
    if (myBundleState.isStartingMode()) {
      if (ServiceUtil.canConnectToLocalPort(myBundleState.getProperties().getListenPort())) {
        throw new StatusException(String.format("Port %s is already used by another program",
            myBundleState.getProperties().getListenPort()));
      }
      if (!ServiceUtil.canListenOn(myBundleState.getProperties().getListenAddress(), myBundleState.getProperties().getListenPort(), true)) {
        throw new StatusException("Could not listen on " + myBundleState.getProperties().getListenAddress() + ":" + myBundleState.getProperties().getListenPort());
      }
    }

    // Services are created only after every bundle-level check above has passed.
    Services services = Services.createServices(myBundleState);
    services.configure();

    return services;
  }

  /**
   * Checks the Hub version only when a service with key "hub" exists and the build declares a
   * parseable minimal Hub version. A Hub version starting with "dev" is exempt. An unparseable one
   * fails the check, and so does a lower one: with minimal 2.0 and Hub 1.5, this throws
   * IllegalStateException.
   */
  private void assertHubVersion() {
    Map<String, ServiceDescriptor> bundleServices = Services.getBundleServices(myBundleState);
    ServiceDescriptor hubServiceDescriptor = bundleServices.get("hub");

    if (hubServiceDescriptor != null) {
      String bundleVersion = myBundleState.getBuildProperties().getBundleVersion();
      String hubVersion = hubServiceDescriptor.getVersion();
      String minimalHubVersion = myBundleState.getBuildProperties().getMinimalHubVersion();
      
      if (minimalHubVersion != null && Version.parseVersion(minimalHubVersion) != null) {
        if (!hubVersion.startsWith("dev") && (Version.parseVersion(hubVersion) == null || !Version.parseVersion(hubVersion).isGreaterOrEqual(minimalHubVersion))) {
          throw new IllegalStateException(String.format("Bundle of version %s requires Hub of version >= %s, but Hub of version %s is given!", 
                                                        bundleVersion, minimalHubVersion, hubVersion));
        }
      }
    }
  }

  @Override
  @NotNull
  public StatusDescriptor getStatus(@NotNull StatusContext statusContext) {
    // Passes the field as is. It is null before start and after any configure.
    return BundleState.getStatus(myBundleState);
  }

  @Override
  public void start(@NotNull StartupContext context) throws StartupException {
    // Collects whatever ended startup so that onStartFinished always receives it.
    Throwable startException = null;
    try {

      try {
        myBundleState = createBundleState(context);
        start(true);
      } catch (LauncherOutdatedConfigException ex) {
        startException = ex;
        // An outdated launcher config ends startup quietly, with no exception reaching the
        // launcher.
        return;
      } catch (RequiringShutdownException ex) {
        startException = ex;
        LOG.debug(String.format("Shutdown with parameters [shutdownExitCode=%s, soft=%s] is requested on startup", ex.getShutdownExitCode(), ex.isSoftFlag()), ex);
        // Asks the launcher to shut down with the exit code and soft flag carried by the
        // exception. Start then returns normally.
        myBundleState.getContextHolder().requestShutdown(ex.getShutdownExitCode(), ex.isSoftFlag());
      } catch (BundleStartupException ex) {
        startException = ex;
        LOG.debug(String.format("Failed to start %s. Startup exception with exit code %s occurred", getBundlePresentationName(), ex.getExitCode().getValue()), ex);
        // Converted so that the launcher gets a StartupException carrying this exception's own
        // data.
        throw ex.convertToStartupException();
      } catch (Throwable ex) {
        startException = ex;
        String errorMessage = String.format("Failed to start %s due to unexpected exception: %s", getBundlePresentationName(), ex.getMessage());
        LOG.debug(errorMessage, ex);
        // Any other failure reaches the launcher wrapped in a StartupException that names the
        // bundle.
        throw new StartupException(errorMessage, ex);
      }
    } finally {
      // Unlike configure, the state is not cleared here, so later status and shutdown calls can
      // still see the services.
      if (myBundleState != null) {
        myBundleState.onStartFinished(startException);
      }
    }
  }

  /**
   * The launcher path passes true. restartServices passes false, which skips environment logging
   * on the restart.
   */
  public void start(boolean fromLauncher) throws StartupException {
    // The cast is required because null would otherwise match both configure overloads.
    Services services = configure((Properties) null);

    // Each call replaces the services held in the state with the set that configure has just
    // created.
    myBundleState.setServices(services);
    myBundleState.setStatus(Status.STARTING);
    myBundleState.getServices().start(fromLauncher);

    if (fromLauncher) {
      logActualEnvironmentInfo(myBundleState);
    }
    
    // When a configuration wizard service is running, this waits for the wizard to finish and then
    // restarts everything. The restart re-runs configure, so the wizard's settings apply.
    if (myBundleState.getServices().getServiceDescriptorsMap().containsKey("configurationWizard")) {
      startWizardCompletionListener();
      restartServices();
    }
  }

  private void startWizardCompletionListener() {
    ConfigurationFileWatcher watcher = new ConfigurationFileWatcher();
    try {
      // A failure to watch the file, or an interruption while waiting, becomes a StatusException
      // that aborts start.
      watcher.awaitConfigFile(WizardConfiguredProperties.getConfigFilePath(myBundleState.getEnvironment()).toString());
    } catch (IOException | InterruptedException e) {
      throw new StatusException("File created by ConfigurationWizard is not accessible", e);
    }
    WizardConfiguredProperties wizardConfiguredProperties = new WizardConfiguredProperties(myBundleState.getEnvironment());
    // Re-reads the wizard output with the extra flag set to true, then records the configured
    // product version.
    myBundleState.updateBundleConfigFromWizard(wizardConfiguredProperties, true);

    wizardConfiguredProperties.registerConfiguredProductVersion(myBundleState);

    // Checked after the wait, so a watcher that returns without the file present still fails
    // start.
    if (!wizardConfiguredProperties.exists()) {
      throw new StatusException("Configuration has not been finished by Wizard");
    }
  }

  @Override
  @NotNull
  public AppExitCode shutdown(@NotNull ShutdownContext context) {
    // A soft shutdown request maps to a non-forced stop.
    return shutdown(!context.isSoft(), context.getSuggestedExitCode());
  }

  @NotNull
  private AppExitCode shutdown(boolean force, @NotNull AppExitCode suggestedExitCode) {
    // The state is null before any start and after configure has cleared it. In that case there is
    // nothing to stop.
    if (myBundleState == null) {
      LOG.info("Shut down is called before application has started initializing.");
      return suggestedExitCode;
    }

    if (myBundleState.getServices() != null) {
      try {
        // Stop failures are logged and not propagated. In all cases the caller gets back the
        // suggested exit code unchanged.
        myBundleState.getServices().stop(force, suggestedExitCode);
      } catch (Exception e) {
        LOG.warn(String.format("Some services failed to stop: %s", e.getMessage()), e);
      }
    } else {
      LOG.debug("Shutdown is called, but services have not been initialized yet");
    }

    return suggestedExitCode;
  }

  public void restartServices() throws StartupException {
    // Soft stop with EXIT, followed by a full start(false) that builds new Services on the same
    // BundleState.
    shutdown(false, AppExitCode.EXIT);
    start(false);
  }

  private void setTempDir() {
    try {
      // Failing to set the temp directory only produces a warning, and configuration goes on.
      SystemUtil.setTempDir(myBundleState.getProperties().getAbsoluteBundleDirectory(BundleProperties.FolderType.TEMP));
    } catch (IOException e) {
      LOG.warn(String.format("Cannot set temp dir for %s", getBundlePresentationName()), e);
    }
  }

  private void afterBundleConfigured() {
    // The memory, Hub version and folder checks throw before anything below writes files or
    // changes logging.
    checkFreePhysicalMemory();

    assertHubVersion();

    checkBundleAppFoldersAreWritable();
    setTempDir();               

    restoreDistFiles();         
    myBundleState.updateLauncherConfig();
    redirectLoggingToFiles(myBundleState);
  }

  private void checkFreePhysicalMemory() {
    // Skipped unless the build properties ask for it. Also skipped on JVMs whose MXBean does not
    // expose free physical memory.
    if (!myBundleState.getBuildProperties().isFreePhysicalMemoryCheckRequired()) return;

    OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
    if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
      long freeMemoryInBytes = ((com.sun.management.OperatingSystemMXBean)operatingSystemMXBean).getFreePhysicalMemorySize();
      long xmx = Runtime.getRuntime().maxMemory();
      // maxMemory returns Long.MAX_VALUE when the heap has no bound. For example, a
      // 2147483648-byte heap with 1073741824 bytes free throws and reports 2048 and 1024
      // megabytes, since >> 20 divides by 1048576.
      if (xmx < Long.MAX_VALUE && xmx > freeMemoryInBytes) { // maxMemory is bounded and exceeds the free memory amount
        throw new StatusException(String.format(
          "Application can not be started, it requires %s megabytes of RAM (physical memory), but only %s is free",
          xmx >> 20, freeMemoryInBytes >> 20));
      }
    }
  }

  private void restoreDistFiles() {
    // Marker file that records a completed first restore of the dist configs.
    Path distRestoredMarkerPath = myBundleState.getEnvironment().getConfDir().resolve(".dist.restored");
    boolean distRestoredMarkerExists = Files.exists(distRestoredMarkerPath);
    final boolean upgradeOrCleanInstallation = myBundleState.getUpgradeProperties().isCleanInstallationInProgress() || myBundleState.getUpgradeProperties().isUpgrade();

    // Runs on an upgrade or clean installation, or while the marker is missing. An ordinary
    // restart after the first successful restore extracts nothing.
    if (upgradeOrCleanInstallation || !distRestoredMarkerExists) {
      try {
        CompressUtil.uncompressZip(myBundleState.getEnvironment().getDistConfigs().toPath(), myBundleState.getEnvironment().getConfDir(), new DirectoryStream.Filter<Path>() {
          @Override
          public boolean accept(Path entry) throws IOException {
            // restore non-existing files from dist files
            return !Files.exists(entry) || (upgradeOrCleanInstallation && entry.toFile().getName().endsWith(".dist"));
          }
        });
        // The marker is created only after extraction succeeded. A failed extraction leaves it
        // absent, so the next configure tries again.
        if (!distRestoredMarkerExists) {
          try {
            Files.createFile(distRestoredMarkerPath);
          } catch (IOException e) {
            LOG.warn("Filed to create .dist.restored marker file", e);
          }
        }
      } catch (IOException e) {
        LOG.warn(String.format("Filed to uncompress dist files from %s", myBundleState.getEnvironment().getDistConfigs()), e);
      }
    }
  }

  private void checkBundleAppFoldersAreWritable() {
    // Every folder type is checked before anything is thrown, so a single exception lists all
    // unwritable folders.
    List<String> errors = new ArrayList<>();
    for(BundleProperties.FolderType folderType : BundleProperties.FolderType.values()) {
      Path folderPath = myBundleState.getProperties().getAbsoluteBundleDirectory(folderType);
      String errorMessage = SystemUtil.checkFolderIsWritable(folderPath.toFile());
      if (errorMessage != null) {
        errors.add(errorMessage);
      }
    }
    if (!errors.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (String errorMessage : errors) {
        sb.append(errorMessage).append(System.lineSeparator());
        LOG.error(errorMessage);
      }
      throw new StatusException("The following issues were identified with configured application folders: " + sb);
    }
  }

  public static void main(String[] args) throws Exception {
    // The installation home is args[0]. Calling with no arguments throws
    // ArrayIndexOutOfBoundsException.
    main_cleanInstallation(Paths.get(args[0]));
  }

  private static void main_cleanInstallation(Path installationHome) throws IOException {
    // Deletes these runtime folders completely. Each one that does not exist is skipped by
    // main_deletePath.
    main_deletePath(installationHome.resolve("conf").resolve("internal"));
    main_deletePath(installationHome.resolve("backups"));
    main_deletePath(installationHome.resolve("data"));
    main_deletePath(installationHome.resolve("logs"));
    main_deletePath(installationHome.resolve("temp"));

    // Then walks whatever is left and deletes files ending in .config and three specific
    // properties files. The suffix and the exact names never overlap, so a file is deleted at most
    // once.
    Files.walkFileTree(installationHome, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        return super.postVisitDirectory(dir, exc);
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (file.getFileName().toFile().getName().endsWith(".config")) {
          Files.delete(file);
        }
        if (file.toFile().getName().equals("from.bundle.properties")) {
          Files.delete(file);
        }
        if (file.toFile().getName().equals("cassandra.properties")) {
          Files.delete(file);
        }
        if (file.toFile().getName().equals("service-config.properties")) {
          Files.delete(file);
        }
        return super.visitFile(file, attrs);
      }
    });
  }

  private static void main_deletePath(Path path) throws IOException {
    if (Files.exists(path)) {
      Files.walkFileTree(path, new DeleteFileVisitor());
    }
  }

  /**
   * Matching is case-insensitive on string keys. For example, key "db.Password" yields "*******"
   * instead of its value. Keys that are not strings are returned unmasked.
   */
  private Object getScreenedValue(@NotNull Object keyObj, @NotNull Map map) {
    if (keyObj instanceof String) {
      String key = (String) keyObj;
      String lowerCaseKey = key.toLowerCase(Locale.ROOT);
      return (!lowerCaseKey.contains("secret") && !lowerCaseKey.contains("password") && !lowerCaseKey.contains("license")) ? map.get(key) : "*******";
    }
    return map.get(keyObj);
  }

  private void logActualEnvironmentInfo(@NotNull BundleState bundleState) {
    // A JVM option turns this logging off.
    if (Boolean.valueOf(BundleJvmOption.DISABLE_ENV_INFO_LOGGING.get())) {
      return;
    }
    // environment.log in the bundleProcess logs directory is truncated on each launcher start, so
    // it only describes the latest run.
    Path environmentInfoFilePath = bundleState.getProperties().getLogsDirectory("bundleProcess", true).resolve("environment.log");
    BufferedWriter envInfoWriter;
    try {
      envInfoWriter = Files.newBufferedWriter(environmentInfoFilePath, Charset.forName("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    } catch (IOException e) {
      LOG.debug(String.format("Failed to create environment info log file: %s", e.getMessage()), e);
      return;
    }
    try {
      try {
        // Copied into TreeMaps so that properties and variables are written in sorted key order.
        Map<Object, Object> systemProperties = new TreeMap<>(System.getProperties());
        write(envInfoWriter, "### System Properties: ");
        for (Object sysPropName : systemProperties.keySet()) {
          write(envInfoWriter, String.format("%s=%s", sysPropName, getScreenedValue(sysPropName, systemProperties)));
        }
        write(envInfoWriter, "### End of System Properties.");
        write(envInfoWriter, "");

        Map<String, String> env = new TreeMap<>(System.getenv());
        write(envInfoWriter, "### Environment variables: ");
        for (String envPropName : env.keySet()) {
          write(envInfoWriter, String.format("%s=%s", envPropName, getScreenedValue(envPropName, env)));
        }
        write(envInfoWriter, "### End of Environment Variables.");
        write(envInfoWriter, "");

        // Diagnostic commands depend on the OS. A command that fails writes its error into the
        // file instead of stopping the rest.
        if (SystemUtil.isLinux()) {
          logCmdOutput(envInfoWriter, bundleState, null, "uname", Collections.singletonList("-a"));
          logCmdOutput(envInfoWriter, bundleState, null, "free", null);
          logCmdOutput(envInfoWriter, bundleState, null, "df", null);
          logCmdOutput(envInfoWriter, bundleState, null, "/bin/sh", Arrays.asList("-c", "ulimit -a"));
          logCmdOutput(envInfoWriter, bundleState, null, "hostname", null);
          logCmdOutput(envInfoWriter, bundleState, null, "hostname", Collections.singletonList("-f"));
          logCmdOutput(envInfoWriter, bundleState, null, "id", Collections.singletonList("-a"));
        } else if (SystemUtil.isMac()) {
          logCmdOutput(envInfoWriter, bundleState, null, "uname", Collections.singletonList("-a"));
          logCmdOutput(envInfoWriter, bundleState, null, "df", Collections.singletonList("-H"));
          logCmdOutput(envInfoWriter, bundleState, null, "hostinfo", null);
          logCmdOutput(envInfoWriter, bundleState, null, "hostname", null);
          logCmdOutput(envInfoWriter, bundleState, null, "hostname", Collections.singletonList("-s"));
          logCmdOutput(envInfoWriter, bundleState, null, "id", Collections.singletonList("-p"));
        } else if (SystemUtil.isWindows()) {
          logCmdOutput(envInfoWriter, bundleState, null, "wmic", Arrays.asList("logicaldisk", "get", "size,freespace,caption"));
          logCmdOutput(envInfoWriter, bundleState, null, "wmic", Arrays.asList("OS", "get", "TotalVisibleMemorySize,FreePhysicalMemory"));
        }
      } catch (Exception e) {
        LOG.debug(String.format("Failed to log full environment information: %s", e.getMessage()), e);
      }
    } finally {
      try {
        envInfoWriter.close();
      } catch (IOException e) {
        LOG.debug(String.format("Failed to log full environment information: %s", e.getMessage()), e);
      }
    }
  }

  private static void logCmdOutput(@NotNull BufferedWriter envInfoWriter,
                                   @NotNull BundleState bundleState,
                                   ExecutionContext ctx,
                                   String cmd,
                                   List<String> commandArguments) throws IOException {

    // Every caller here passes null, so the defaults always apply: 1 second to run, 200 ms to wait
    // for output, and nothing echoed to the console.
    if (ctx == null) {
      // short timeouts for quick diagnostic commands
      ExecutionContext defaultExecutionCtx = new ExecutionContext();
      defaultExecutionCtx.put(ExecutionContext.Param.executionTimeoutInMillis, 1000);
      defaultExecutionCtx.put(ExecutionContext.Param.outputWaitTimeoutInMillis, 200);
      defaultExecutionCtx.put(ExecutionContext.Param.logOutputToConsole, false);
      ctx = defaultExecutionCtx;
    }
    if (commandArguments == null) {
      commandArguments = Collections.emptyList();
    }
    try {
      // Runs in the bundle home directory. Output that is empty is left out of the log.
      ExecutionResult result = CmdUtil.executeCommandWithExitCode(cmd, bundleState.getEnvironment().getBundleHome(),
              bundleState.getBuildProperties().getBundlePresentationName(), commandArguments, Collections.emptyList(), ctx);
      if (!result.myCommandOutput.isEmpty()) {
        write(envInfoWriter, String.format("Output of command [%s]: %s", CmdUtil.buildCommand(cmd, commandArguments), result.myCommandOutput));
      }
    } catch (Exception e) {
      write(envInfoWriter, String.format("Can not execute command [%s]: %s", CmdUtil.buildCommand(cmd, commandArguments), e.getMessage()));
    }
  }

  private static void write(BufferedWriter envInfoWriter, String message) throws IOException {
    // Each entry is written as a single line prefixed with "* ".
    envInfoWriter.write("* ");
    envInfoWriter.write(message);
    envInfoWriter.newLine();
  }
  
  private void redirectLoggingToFiles(@NotNull BundleState bundleState) {
    Path logsDirectory = bundleState.getProperties().getLogsDirectory("bundleProcess", true);
    // mkdirs fails silently, so the isDirectory check is what catches a missing or blocked
    // directory.
    logsDirectory.toFile().mkdirs();
    if (!logsDirectory.toFile().isDirectory()) {
      throw new RuntimeException("Could not create logs directory: " + logsDirectory);
    }
    System.setProperty(BUNDLE_PROCESS_LOGS_DIR_SYSTEM_PROPERTY, logsDirectory.toString());
    // Sets both system properties before the log4j reload at the end of this method.
    System.setProperty("root.bundle.logs.dir", bundleState.getProperties().getAbsoluteBundleDirectory(BundleProperties.FolderType.LOGS).toString());

    Path jarPath;
    try {
      // The log4j XML is looked up next to the jar or class folder that holds BundleMain, not in
      // the conf directory.
      jarPath = Paths.get(BundleMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    Path log4jXmlPath;
    if (!bundleState.getContextHolder().isDebugEnabled()) {
      log4jXmlPath = jarPath.getParent().resolve("log4j.xml");
    } else {
      log4jXmlPath = jarPath.getParent().resolve("log4j.debug.xml");
    }
    // When the file cannot be read, logging stays on the console setup from the constructor.
    if (!Files.isReadable(log4jXmlPath)) {
      LOG.error(String.format("log4j.xml is not found at %s", log4jXmlPath));
      return;
    }
    LOG.info(String.format("Loading logging configuration from %s", log4jXmlPath));
    LOG.info(String.format("Redirecting %s logging to %s", bundleState.getBuildProperties().getBundlePresentationName(), logsDirectory));
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    // After this call, logging follows the selected file instead of the console-only setup.
    context.setConfigLocation(log4jXmlPath.toUri()); // this call will reset the current configuration
  }

  @NotNull
  private String getBundlePresentationName() {
    // Falls back to "Application" when no state exists, for example when a message is built before
    // any state has been created.
    return myBundleState != null ? myBundleState.getBuildProperties().getBundlePresentationName() : "Application";
  }
}
