/*
 * Hosts bundled services inside one Jetty server, each as a WebAppContext kept in a
 * ContextHandlerCollection and found again by its "id" init parameter. Starting a service either
 * restarts its existing context or builds a new one from the bundle properties, then binds it to
 * the server, starts it and adds it to the collection. Building a context can first run an
 * optional before-start callback from the service's lib folder, then reloads the service
 * properties and applies class loading rules, descriptor or annotation scanning, context path,
 * init parameters and gzip. Stopping stops the context and removes it from the collection, so the
 * next start builds it anew. The services holder supplies each service's configuration file, and
 * the application context holder supplies the debug flag passed to callbacks.
 */
package com.jetbrains.bundle.services.impl.jetty;

import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.bundle.services.ServicesHolder;
import com.jetbrains.bundle.services.impl.ServiceBase;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.SimpleJettyService;
import com.jetbrains.service.util.ClazzLoader;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Jetty server hosting bundled services: each hosted service is a servlet context of this server, so
 * controlling a service lifecycle means starting/stopping its servlet context
 */
public class BundleJettyServicesContainer extends SimpleJettyService implements ServicesContainer {

  /**
   * 1000 ms × 60 × 60 × 3 = 10,800,000 ms, which is three hours.
   */
  public static final int REQUEST_TIMEOUT_MS = 1000 * 60 * 60 * 3;
  /**
   * Looked up by service id to find the service's configuration file and its location.
   */
  private final ServicesHolder myServicesHolder;
  /**
   * Read only for the debug flag that is handed to before-start callbacks.
   */
  @NotNull
  private final ApplicationContextHolder myApplicationContextHolder;

  public BundleJettyServicesContainer(@NotNull ServicesHolder servicesHolder, @NotNull ApplicationContextHolder applicationContextHolder) {
    this.myServicesHolder = servicesHolder;
    this.myApplicationContextHolder = applicationContextHolder;

  }

  @Override
  public void configure(@NotNull Properties properties) {
    super.configure(properties);
  }


  /**
   * A ContextHandlerCollection routes each request by context path, so several services can share
   * this server at different context paths.
   */
  @NotNull
  protected HandlerCollection getHandlerCollection(@NotNull Properties allProperties, @NotNull Server server) throws StartupException, IOException {
    return new ContextHandlerCollection();
  }

  /**
   * Returns the class loader of the service's web app so the caller can reach the service's
   * classes. StartupException and runtime exceptions pass through unchanged, and any other checked
   * exception, such as an IOException while resolving canonical paths, is wrapped in a
   * StartupException.
   */
  @NotNull
  @Override
  public ClassLoader startServiceInContainer(@NotNull final String serviceId) throws StartupException {
    final ContextHandlerCollection handlerCollection = getContextHandlerCollection();
    WebAppContext context = findServiceWebAppContext(handlerCollection, serviceId);
    try {
      // No context means the service was never added, or its context was removed by a stop.
      if (context == null) {
        Server server = getServer();
        context = addServiceToBundleProcess(getAllProperties(), serviceId, server);
        // we need to start this context explicitly
        startContextInContainer(context, serviceId);
      } else {
        // An existing context is still in the collection, so it only needs starting; its settings
        // are not rebuilt from the properties.
        context.start();
      }
      return context.getClassLoader();
    } catch (RuntimeException | StartupException e) {
      throw e;
    } catch (Exception e) {
      throw new StartupException(String.format("Can not start servlet context for the service %s", serviceId), e);
    }
  }

  /**
   * binds the context to the server, starts it and adds it to the handler collection
   */
  protected void startContextInContainer(@NotNull ServletContextHandler contextHandler, @NotNull String serviceId) throws StartupException {
    try {
      final ContextHandlerCollection handlerCollection = getContextHandlerCollection();
      final Server server = getServer();
      // The context is added to the collection only after it starts, so a context whose start
      // throws is never routed to, and a later start call builds a new one.
      contextHandler.setServer(server);
      contextHandler.start();
      handlerCollection.addHandler(contextHandler);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new StartupException(String.format("Can not start servlet context for the service %s", serviceId), e);
    }

  }

  @Override
  public void stopServiceInContainer(@NotNull String serviceId) {
    final Server server = getServer();
    // Returns early instead of looking up the handler collection.
    if (server == null) return; // container is not started, nothing to stop
    final ContextHandlerCollection contextHandlerCollection = getContextHandlerCollection();
    WebAppContext context = findServiceWebAppContext(contextHandlerCollection, serviceId);
    if (context != null) {
      stopServletContext(context, serviceId);
    } else {
      getLogger().debug(String.format("There is no web app context for service %s found. Perhaps, the service has not been started yet", serviceId));
    }
  }

  /**
   * Stops before removing; if stop throws, the handler stays in the collection, and a later start
   * finds it and calls start on it again. When serviceId is null, the error message names the
   * context path joined onto "/" instead.
   */
  protected void stopServletContext(ServletContextHandler serviceContextHandler, @Nullable String serviceId) {
    if (getServer() == null || serviceContextHandler == null) {
      return;
    }
    try {
      serviceContextHandler.stop();
      getContextHandlerCollection().removeHandler(serviceContextHandler);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new StatusException(String.format("Can not stop servlet context %s", serviceId != null ? "for the service " + serviceId :
                                                                                                      "bind to " + UrlUtil.combineContexts("/", serviceContextHandler.getContextPath())), e);
    }
  }

  /**
   * Linear scan that returns the first WebAppContext whose "id" init parameter equals serviceId;
   * handlers of other types are skipped, and null is returned when none match or the collection
   * has no handlers.
   */
  @Nullable
  private static WebAppContext findServiceWebAppContext(@NotNull ContextHandlerCollection handlerCollection, @NotNull String serviceId) {
    WebAppContext context = null;
    final Handler[] handlers = handlerCollection.getHandlers();
    if (handlers != null) {
      for (Handler handler : handlers) {
        if (handler instanceof WebAppContext && serviceId.equals(((WebAppContext)handler).getInitParameter("id"))) {
          context = (WebAppContext)handler;
          break;
        }
      }
    }
    return context;
  }

  /**
   * Builds the web app context of a bundled service to be hosted by the container
   */
  protected WebAppContext addServiceToBundleProcess(Properties allProperties, String serviceId, Server server) throws StartupException,
                                                                                                                      IOException {
    // A relative folder path is resolved against the process working directory once canonical
    // paths are taken below.
    final String servicePath = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, serviceId, "service-folder-in-bundle");
    final Path bundledServiceHome = Paths.get(servicePath);
    File webApp = getWebAppDirectory(allProperties, serviceId, bundledServiceHome);
    final String beforeStartCallBackClass = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "before-start-callback-class");

    // A blank or whitespace-only class name means no callback.
    if (beforeStartCallBackClass != null && !beforeStartCallBackClass.trim().isEmpty()) {
      try {
        // The map-based perform method is tried first; only its absence triggers the legacy main
        // method, and if neither exists the error is logged and the context is still built.
        executeBeforeStartCallback(beforeStartCallBackClass, serviceId, bundledServiceHome);
      } catch (NoSuchMethodException e) {
        try {
          executeLegacyBeforeStartCallback(beforeStartCallBackClass, serviceId, bundledServiceHome);
        } catch (NoSuchMethodException e1) {
          getLogger().error(
            String.format("before start callback class [%s] has neither legacy static main method nor convenient instance method 'perform'",
                          beforeStartCallBackClass), e1);
        }

      }

    }

    // bundle service can modify its properties before proceeding
    final Properties reloadedServiceProperties = getBundledServiceProperties(serviceId);

    WebAppContext bundledServiceWebContext = new WebAppContext();

    // Read from the reloaded service properties, not from the bundle properties, so a callback can
    // change it.
    final String additionalClasspath = reloadedServiceProperties.getProperty("additional-web-app-classpath");
    if (additionalClasspath != null) {
      bundledServiceWebContext.setExtraClasspath(additionalClasspath);
    }
    setupWebAppClassLoader(allProperties, serviceId, bundledServiceWebContext);

    File webXmlFile = new File(webApp, "WEB-INF/web.xml");
    // When WEB-INF/web.xml exists, the descriptor is used and the is-annotation-based flag is
    // ignored.
    if (webXmlFile.exists()) {
      bundledServiceWebContext.setDescriptor(webXmlFile.getCanonicalPath());
      final String overriddenWebXmlPath = reloadedServiceProperties.getProperty("overridden-web-xml-path");
      if (overriddenWebXmlPath != null) {
        bundledServiceWebContext.setOverrideDescriptor(overriddenWebXmlPath);
      }
    } else if (Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "is-annotation-based"))) {
      // Takes the server's default configuration list and adds AnnotationConfiguration once,
      // checking first so the class is not listed twice.
      Configuration.ClassList classList = Configuration.ClassList.serverDefault(server);
      if (!classList.contains(AnnotationConfiguration.class.getName())) {
        classList.add(AnnotationConfiguration.class.getName());
      }
      bundledServiceWebContext.setConfigurationClasses(classList);
    }


    // will be loaded in parent first order
    Boolean isParentFirstClassLoading = Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "is-parent-first-class-loading"));
    // A missing property yields false, since Boolean.valueOf(null) is false, so child-first
    // loading is the default.
    if (isParentFirstClassLoading) {
      bundledServiceWebContext.setParentLoaderPriority(true);
    }

    bundledServiceWebContext.setResourceBase(webApp.getCanonicalPath());

    final String serviceContext = PropertiesBasedConfigurationHelper.getHelper()
      .getMandatoryServiceProperty(allProperties, serviceId, "context");
    bundledServiceWebContext.setContextPath(serviceContext);
    // Makes a startup failure inside the web app throw from start instead of leaving the context
    // marked unavailable, so it reaches the catch blocks of the start methods.
    bundledServiceWebContext.setThrowUnavailableOnStartupException(true);


    // Init parameters come from the reloaded service properties.
    setInitParameters(reloadedServiceProperties, bundledServiceWebContext);

    // Gzip is added only when gzip-enable is "true" (case-insensitive); any other value or a
    // missing one leaves responses uncompressed.
    if (Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "gzip-enable"))) {
      bundledServiceWebContext.setGzipHandler(buildGzipHandler(allProperties, serviceId));
    }

    return bundledServiceWebContext;
  }

  /**
   * set up actual web app class loader for the bundle
   * 1) classes which we shared with bundle container must be declared as server classes
   * 2) everything else is defined either by web-app archive or by service classes in parent order class loading
   */
  void setupWebAppClassLoader(Properties allProperties, String serviceId, WebAppContext bundledServiceWebContext) throws IOException {
    bundledServiceWebContext.addServerClass("com.jetbrains.bundle.bootstrap.");
    if (!Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "is-internal-service"))) {
      bundledServiceWebContext.addServerClass("org.slf4j.");
      bundledServiceWebContext.addServerClass("org.apache.log4j.");
      bundledServiceWebContext.addServerClass("org.apache.logging.log4j.");
      bundledServiceWebContext.addServerClass("org.apache.commons.logging.");
      bundledServiceWebContext.addServerClass("com.jetbrains.bundle.api.internal.");
    }

    bundledServiceWebContext.addSystemClass("com.jetbrains.bundle.api.");

    // starting page, admin service and bundle backend get access to internal api classes
    if (!"startingPage".equals(serviceId) && !"adminService".equals(serviceId) && !"bundleBackend".equals(serviceId)) {

      bundledServiceWebContext.setClassLoader(new WebAppClassLoader(Server.class.getClassLoader(), bundledServiceWebContext));
    } else {
      bundledServiceWebContext.addSystemClass("com.jetbrains.bundle.api.internal.");
      bundledServiceWebContext.setClassLoader(new WebAppClassLoader(getClass().getClassLoader(), bundledServiceWebContext));
    }
  }

  /**
   * Always throws, because each hosted service supplies its own context built by
   * addServiceToBundleProcess.
   */
  @NotNull
  protected WebAppContext getServiceContext(@NotNull Properties serviceProperties, @NotNull Server server) throws IOException, StartupException {
    throw new UnsupportedOperationException(
      "Bundle container does not define and use its own service context, instead it hosts service context of bundled services");
  }

  /**
   * Empty override so the bundle's listen address is not written to the log at startup.
   */
  protected void logListenAddressStringOnStartup(@NotNull Properties properties) {
    // bundle listen address is not logged
  }

  /**
   * An internal service uses its folder itself as web root; others use its "web" subfolder, so a
   * folder /opt/svc gives /opt/svc/web.
   */
  private File getWebAppDirectory(Properties allProperties, String serviceId, Path bundledServiceHome) {
    final boolean isInternal =
      Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper()
                        .getServiceProperty(allProperties, serviceId, "is-internal-service"));

    File webApp;
    if (isInternal) {
      webApp = bundledServiceHome.toFile();
    } else {
      webApp = bundledServiceHome.resolve("web").toFile();
    }
    return webApp;
  }

  @NotNull
  private Properties getBundledServiceProperties(@NotNull String serviceId) throws StartupException {
    final File confFile = getBundledServicePropertiesFile(serviceId);
    try {
      return PropertiesUtil.loadProperties(confFile);
    } catch (IOException e) {
      throw new StartupException(String.format("Can not read service configuration file [%s]", confFile), e);
    }
  }


  /**
   * get hosted service configuration, if request config properties file
   * has substitute property [bundle-in-process-service-config-path] then
   * new path will be used as path to conf file
   */
  @NotNull
  private File getBundledServicePropertiesFile(@NotNull String serviceId) throws StartupException {
    final ServiceBase service = myServicesHolder.getNotNullService(serviceId);
    final File propertiesFile = service.getServiceConfigFile();
    final Properties properties;
    try {
      properties = PropertiesUtil.loadProperties(propertiesFile);
    } catch (IOException e) {
      throw new StartupException(String.format("Can not read service configuration file at [%s]", propertiesFile.getAbsoluteFile()), e);
    }
    final String propertiesPointer = properties.getProperty("bundle-in-process-service-config-path");
    if (propertiesPointer == null) {
      return propertiesFile;
    }
    final Path customPropertiesPath = Paths.get(propertiesPointer);
    // custom path can be local, but let's resolve it to configuration file location of the host service if required
    final File customPropertiesFile;
    if (!customPropertiesPath.isAbsolute()) {
      customPropertiesFile = service.getServiceConfLocation().toPath().resolve(customPropertiesPath).toFile();
    } else {
      customPropertiesFile = customPropertiesPath.toFile();
    }
    return customPropertiesFile;
  }


  /**
   * Exposes the holder given to the constructor.
   */
  protected ServicesHolder getServicesHolder() {
    return myServicesHolder;
  }


  /**
   * to provide old way to execute main class
   */
  @Deprecated
  private void executeLegacyBeforeStartCallback(@NotNull String beforeStartCallbackClass, @NotNull String serviceId, @NotNull Path bundledServiceHome)
    throws NoSuchMethodException, StartupException {
    try {
      ClazzLoader.callMethod(new File[]{bundledServiceHome.resolve("lib").toFile()},
                             beforeStartCallbackClass,
                             "main",
                             new Class[]{String[].class},
                             new Object[]{new String[]{getBundledServicePropertiesFile(serviceId).getCanonicalPath(),
                                                       String.valueOf(myApplicationContextHolder.isDebugEnabled())}});
    } catch (IOException e) {
      getLogger().warn("* Service {}: can not prepare before start callback call ", serviceId, e);
    }
  }

  /**
   * Calls an instance method perform(Map) from the service's lib folder with two entries: the
   * canonical config file path and the debug flag as "true" or "false". Its NoSuchMethodException
   * lets the caller fall back to the legacy main method, and an IOException only logs a warning.
   */
  private void executeBeforeStartCallback(@NotNull String beforeStartCallbackClass, @NotNull String serviceId, @NotNull Path bundledServiceHome)
    throws NoSuchMethodException, StartupException {
    try {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("jetbrains.service.config.file", getBundledServicePropertiesFile(serviceId).getCanonicalPath());
      parameters.put("jetbrains.debug.enabled", String.valueOf(myApplicationContextHolder.isDebugEnabled()));
      ClazzLoader.callMethod(new File[]{bundledServiceHome.resolve("lib").toFile()},
                             beforeStartCallbackClass,
                             "perform",
                             new Class[]{Map.class},
                             new Object[]{parameters});
    } catch (IOException e) {
      getLogger().warn("* Service {}: can not prepare before start callback call ", serviceId, e);
    }
  }

}
