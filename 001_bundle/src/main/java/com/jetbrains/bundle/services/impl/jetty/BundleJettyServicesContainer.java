/*
 * Runs one Jetty server that hosts several bundled services, each as its own WebAppContext in a
 * ContextHandlerCollection, found again by its "id" init parameter. Starting a service either
 * restarts its existing context or builds a new one, starts it and adds it to the collection;
 * stopping stops the context and removes it. A new context is built from the bundle-wide
 * properties and the service's own config file, which a pointer property may redirect. The build
 * runs an optional before-start callback, then sets class-loading rules, the descriptor or
 * annotation scanning, the context path, init parameters, gzip and virtual hosts. Configuration
 * goes to a nested configurable object.
 */
package com.jetbrains.bundle.services.impl.jetty;

import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.bundle.services.ServicesHolder;
import com.jetbrains.bundle.services.impl.ServiceBase;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.SimpleConfigurableService;
import com.jetbrains.service.jetty.SimpleJettyService;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ClazzLoader;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.VirtualHostsDefault;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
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

public class BundleJettyServicesContainer extends SimpleJettyService implements ServicesContainer {

  public static final int REQUEST_TIMEOUT_MS = 10800000;
  /**
   * Supplies each service's ServiceBase, which is used to locate that service's config files.
   */
  private final ServicesHolder myServicesHolder;
  @NotNull private final ApplicationContextHolder myApplicationContextHolder;


  public BundleJettyServicesContainer(@NotNull final ServicesHolder servicesHolder,
                                      @NotNull final ApplicationContextHolder applicationContextHolder) {
    myServicesHolder = servicesHolder;
    myApplicationContextHolder = applicationContextHolder;
  }

  @NotNull
  protected HandlerCollection getHandlerCollection(@NotNull Properties allProperties, @NotNull Server server) throws StartupException, IOException {
   // Returns a ContextHandlerCollection, the collection type that the start and stop methods below
   // add service contexts to and remove them from.
   return new ContextHandlerCollection();
  }


  @Override
  @NotNull
  public ClassLoader startServiceInContainer(@NotNull String serviceId) throws StartupException {
    ContextHandlerCollection handlerCollection = getContextHandlerCollection();
    // Whether a context with this id already exists decides between building a new one and
    // restarting the old one.
    WebAppContext context = findServiceWebAppContext(handlerCollection, serviceId);
    try {
      if (context == null) {
        Server server = getServer();
        // A new context is built from all properties; this can run the before-start callback and
        // reads the service's config file.
        context = addServiceToBundleProcess(getAllProperties(), serviceId, server);
        startContextInContainer(context, serviceId);
      } else {
        //Service is stopped and is being restarted
        context.start();
      }
      return context.getClassLoader();
    } catch (RuntimeException | StartupException e) {
      throw e;
    }
    catch (Exception e) {
      throw new StartupException(String.format("Can not start servlet context for the service %s", serviceId), e);
    }
  }

  @Override
  @NotNull
  protected BundleConfigurableContainer createConfigurableService() {
    return new BundleConfigurableContainer();
  }

  /**
   * Forwards the properties and the caller's context provider to the nested configurable object.
   */
  public void configure(@NotNull Properties properties, @NotNull CommonContextProvider contextProvider) {
    ((BundleConfigurableContainer)getConfigurableService()).configure(properties, contextProvider);
  }

  protected void startContextInContainer(@NotNull ServletContextHandler contextHandler, @NotNull final String serviceId) throws StartupException {
    try {
      ContextHandlerCollection handlerCollection = getContextHandlerCollection();
      Server server = getServer();
      contextHandler.setServer(server);
      // The context is started before it is added, so a context whose start fails is never put
      // into the collection.
      contextHandler.start();
      handlerCollection.addHandler(contextHandler);
    } catch (RuntimeException e) {
      throw e;
    }catch (Exception e) {
      throw new StartupException(String.format("Can not start servlet context for the service %s", serviceId), e);
    }
  }

  @Override
  public void stopServiceInContainer(@NotNull String serviceId) {
    // With no server, nothing can have been started, so the method returns quietly.
    if (getServer() == null) return;
    ContextHandlerCollection handlerCollection = getContextHandlerCollection();
    WebAppContext context = findServiceWebAppContext(handlerCollection, serviceId);
    if (context != null) {
      stopServletContext(context, serviceId);
    } else {
      // An unknown or never-started id is only logged at debug level, so stopping it twice does
      // not fail.
      getLogger().debug(String.format("There is no web app context for service %s found. Perhaps, the service has not been started yet", serviceId));
    }

  }

  protected void stopServletContext(final ServletContextHandler serviceContextHandler, @Nullable String serviceId) {
    if (getServer() == null || serviceContextHandler == null) return;
    try {
      // Stop comes before removal; if stop throws, the handler stays in the collection.
      serviceContextHandler.stop();
      getContextHandlerCollection().removeHandler(serviceContextHandler);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new StatusException(
          String.format("Can not stop servlet context %s",
              serviceId != null
                  ? ("for the service " + serviceId)
                  : "bind to " + UrlUtil.combineContexts("/", serviceContextHandler.getContextPath())),
          e);
    }
  }

  @Nullable
  private static WebAppContext findServiceWebAppContext(@NotNull ContextHandlerCollection handlerCollection, @NotNull String serviceId) {
    WebAppContext context = null;
    Handler[] handlers = handlerCollection.getHandlers();
    if (handlers != null) {
      for (Handler handler : handlers) {
        if (handler instanceof WebAppContext) {
          // The first WebAppContext whose "id" init parameter matches wins; other handler types
          // are skipped, and a null handler array yields null.
          if (serviceId.equals(((WebAppContext)handler).getInitParameter("id"))) {
            context = (WebAppContext)handler;
            break;
          }
        }
      }
    }
    return context;
  }



  protected WebAppContext addServiceToBundleProcess(final Properties allProperties,
                                                    final String serviceId, final Server server) throws StartupException, IOException {
    // The folder of the bundled service comes from a mandatory per-service property and is the
    // base for the web and lib folders.
    final String servicePath = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, serviceId, "service-folder-in-bundle");
    final Path bundledServiceHome = Paths.get(servicePath);

    // Internal services serve from the service folder itself, others from its "web" subfolder.
    final File webApp = getWebAppDirectory(allProperties, serviceId, bundledServiceHome);
    final String beforeStartCallBackClass = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId,
            "before-start-callback-class");
    if (beforeStartCallBackClass != null && !beforeStartCallBackClass.trim().isEmpty()) {
      try {
        // The callback runs before the service's properties are read and before the context
        // exists.
        executeBeforeStartCallback(beforeStartCallBackClass, serviceId, bundledServiceHome);
      } catch (NoSuchMethodException e) {
        // A missing perform method is only logged; the context is still built.
        getLogger().error(String.format("before start callback class [%s] has no method 'perform'", beforeStartCallBackClass), e);
      }
    }
    // Read after the callback, so any changes the callback makes to the config file are seen here.
    final Properties reloadedServiceProperties = getBundledServiceProperties(serviceId);

    WebAppContext bundledServiceWebContext = new WebAppContext();
    final String additionalClasspath = reloadedServiceProperties.getProperty("additional-web-app-classpath");
    if (additionalClasspath != null) {
      bundledServiceWebContext.setExtraClasspath(additionalClasspath);
    }

    setupWebAppClassLoader(allProperties, serviceId, bundledServiceWebContext);
    File webXmlFile = new File(webApp, "WEB-INF/web.xml");
    // An existing web.xml takes precedence; annotation scanning is considered only when there is
    // none, and an override descriptor applies only with web.xml.
    if (webXmlFile.exists()) {
      bundledServiceWebContext.setDescriptor(webXmlFile.getCanonicalPath());
      String overriddenWebXmlPath = reloadedServiceProperties.getProperty("overridden-web-xml-path");
      if (overriddenWebXmlPath != null) {
        bundledServiceWebContext.setOverrideDescriptor(overriddenWebXmlPath);
      }
    }
    else if (Boolean.parseBoolean(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId,
            "is-annotation-based"))) {
      Configuration.ClassList classList = Configuration.ClassList.serverDefault(server);
      // AnnotationConfiguration is added to the server-default configuration list only if it is
      // not already in it.
      if (!classList.contains(AnnotationConfiguration.class.getName())) {
        classList.add(AnnotationConfiguration.class.getName());
      }
      bundledServiceWebContext.setConfigurationClasses(classList);
    }

    // Boolean.valueOf of an absent property gives false, so parent-first loading is switched on
    // only when the property is "true".
    final Boolean isParentFirstClassLoading = Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId,  "is-parent-first-class-loading"));
    if (isParentFirstClassLoading){
      bundledServiceWebContext.setParentLoaderPriority(true);
    }

    bundledServiceWebContext.setResourceBase(webApp.getCanonicalPath());

    String serviceContext = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, serviceId, "context");
    bundledServiceWebContext.setContextPath(serviceContext);
    // Makes an exception during webapp startup fail the context start instead of leaving the
    // context running but unavailable.
    bundledServiceWebContext.setThrowUnavailableOnStartupException(true);

    setInitParameters(reloadedServiceProperties, bundledServiceWebContext);


    // Gzip is added only when the property reads "true", ignoring case; an absent value disables
    // it.
    if (Boolean.parseBoolean(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "gzip-enable"))) {
      bundledServiceWebContext.setGzipHandler(buildGzipHandler(allProperties, serviceId));
    }

    // Every hosted service gets the same bundle-wide virtual hosts.
    setVirtualHosts(bundledServiceWebContext, allProperties);

    return bundledServiceWebContext;
  }


  protected static void setVirtualHosts(ServletContextHandler context, Properties bundleProcessProperties) {
    final String[] virtualHosts = resolveVirtualHosts(bundleProcessProperties);
    context.setVirtualHosts(virtualHosts);
  }

  @NotNull
  protected static String[] resolveVirtualHosts(@NotNull Properties allProperties) {
    // A set removes duplicates between the explicit and default hosts, so the order of the
    // returned array is not kept.
    final Set<String> vHosts = new HashSet<>();
    final String virtualHosts = allProperties.getProperty(BundleProperty.VIRTUAL_HOSTS.getPrefixedName());
    if (!StringUtils.isEmpty(virtualHosts)) {
      // For example "a.com,b.com" gives a.com and b.com; entries are not trimmed, so "a.com,
      // b.com" gives " b.com".
      vHosts.addAll(Arrays.asList(virtualHosts.split(",")));
    }
    final VirtualHostsDefault virtualHostsDefault = VirtualHostsDefault.fromName(allProperties.getProperty(BundleProperty.VIRTUAL_HOSTS_DEFAULT.getPrefixedName()));
    // Hosts derived from the listen address are added only when the default-mode property resolves
    // to a value.
    if (virtualHostsDefault != null) {
      final String listenAddress = allProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getPrefixedName());
      vHosts.addAll(virtualHostsDefault.getVirtualHosts(listenAddress));
    }

    // With neither property set, the result is an empty array.
    return vHosts.toArray(new String[0]);
  }

  private void setupWebAppClassLoader(Properties allProperties, String serviceId, WebAppContext bundledServiceWebContext) throws IOException {
    // Bootstrap classes are hidden from every hosted webapp.
    bundledServiceWebContext.addServerClass("com.jetbrains.bundle.bootstrap.");
    if (!Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "is-internal-service"))) {
      // For non-internal services the logging libraries and the internal API are server classes,
      // hidden from the webapp, so the webapp uses its own copies.
      bundledServiceWebContext.addServerClass("org.slf4j.");
      bundledServiceWebContext.addServerClass("org.apache.log4j.");
      bundledServiceWebContext.addServerClass("org.apache.logging.log4j.");
      bundledServiceWebContext.addServerClass("org.apache.logging.slf4j.");
      bundledServiceWebContext.addServerClass("org.apache.commons.logging.");
      
      bundledServiceWebContext.addServerClass("com.jetbrains.bundle.api.internal.");
    }
    // The public API package is a system class for every service, so it is loaded through the
    // parent loader and shared with the container.
    bundledServiceWebContext.addSystemClass("com.jetbrains.bundle.api.");

    // the built-in bundle services share the container's classloader and internal API
    if (!"startingPage".equals(serviceId)
            && !"adminService".equals(serviceId)
            && !"bundleBackend".equals(serviceId)
            ) {
      // The parent of the webapp loader is the class loader of Jetty's Server class.
      bundledServiceWebContext.setClassLoader(new WebAppClassLoader(Server.class.getClassLoader(), bundledServiceWebContext));
    } else {

      // These services may also see the internal API as a system class, while aopalliance is
      // hidden; their parent loader is this container class's loader.
      bundledServiceWebContext.addSystemClass("com.jetbrains.bundle.api.internal.");

      bundledServiceWebContext.addServerClass("org.aopalliance.");
      bundledServiceWebContext.setClassLoader(new WebAppClassLoader(getClass().getClassLoader(), bundledServiceWebContext));
    }
  }

  @NotNull
  protected WebAppContext getServiceContext(@NotNull Properties serviceProperties,
                                            @NotNull Server server) {
    // Contexts here are built per service by addServiceToBundleProcess, so this path always
    // throws.
    throw new UnsupportedOperationException("Bundle container does not define and use its own service context, " +
        "instead it hosts service context of bundled services");
  }

  private File getWebAppDirectory(final Properties allProperties, final String serviceId, final Path bundledServiceHome) {
    File webApp;
    boolean isInternal = Boolean.valueOf(PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "is-internal-service"));
    if (isInternal) {
      webApp = bundledServiceHome.toFile();
    } else {
      webApp = bundledServiceHome.resolve("web").toFile();
    }
    return webApp;
  }

  @NotNull
  private Properties getBundledServiceProperties(@NotNull String serviceId) throws StartupException {
    // The file may be the service's own config file or the file its pointer property names.
    File confFile = getBundledServicePropertiesFile(serviceId);

    try {
      return PropertiesUtil.loadProperties(confFile);
    } catch (IOException e) {
      throw new StartupException(String.format("Can not read service configuration file [%s]", confFile), e);
    }
  }

  @NotNull
  private File getBundledServicePropertiesFile(@NotNull String serviceId) throws StartupException {
    // Looks up the registered service by id to find its config file and conf folder.
    ServiceBase service = myServicesHolder.getNotNullService(serviceId);
    File propertiesFile = service.getServiceConfigFile();
    Properties properties;

    try {
      properties = PropertiesUtil.loadProperties(propertiesFile);
    } catch (IOException e) {
      throw new StartupException(String.format("Can not read service configuration file at [%s]", propertiesFile.getAbsoluteFile()), e);
    }

    String propertiesPointer = properties.getProperty("bundle-in-process-service-config-path");
    // With no pointer, the service's own config file is used.
    if (propertiesPointer == null) return propertiesFile;

    Path customPropertiesPath = Paths.get(propertiesPointer);
    File customPropertiesFile;
    // a relative pointer is resolved against the service configuration location
    if (!customPropertiesPath.isAbsolute()) {
      // For example, the pointer "custom.properties" with conf folder /conf/svc resolves to
      // /conf/svc/custom.properties.
      customPropertiesFile = service.getServiceConfLocation().toPath().resolve(customPropertiesPath).toFile();
    }
    else {
      customPropertiesFile = customPropertiesPath.toFile();
    }
    return customPropertiesFile;
  }

  protected ServicesHolder getServicesHolder() {
    return myServicesHolder;
  }

  private void executeBeforeStartCallback(@NotNull final String beforeStartCallbackClass,
                                          @NotNull final String serviceId,
                                          @NotNull final Path bundledServiceHome) throws NoSuchMethodException, StartupException {
    try {
      Map<String, String> parameters = new HashMap<String, String>();
      // The callback gets the effective config file path, which is the redirected one when a
      // pointer is set.
      parameters.put("jetbrains.service.config.file", getBundledServicePropertiesFile(serviceId).getCanonicalPath());
      parameters.put("jetbrains.debug.enabled", String.valueOf(myApplicationContextHolder.isDebugEnabled()));
      // Classes are looked up in the service's lib folder; unlike the after-start call, no parent
      // loader is passed.
      ClazzLoader.callMethod(new File[]{bundledServiceHome.resolve("lib").toFile()},
              beforeStartCallbackClass,
              "perform",
              new Class<?>[]{Map.class},
              new Object[]{parameters}
      );
    } catch (IOException e) {
      // An IOException while preparing the parameters only logs a warning, and the context build
      // continues.
      getLogger().warn("* Service {}: can not prepare before start callback call ", serviceId, e);
    }
  }

  // the container itself logs nothing; each hosted service logs its own addresses
  protected void logListenAddressStringOnStartup(@NotNull Properties properties) {}


  private static class BundleConfigurableContainer extends SimpleConfigurableService {

    @Override
    public void configure(@NotNull Properties properties, @NotNull CommonContextProvider contextProvider) {
      // Delegates unchanged to SimpleConfigurableService.
      super.configure(properties, contextProvider);
    }
  }

}
