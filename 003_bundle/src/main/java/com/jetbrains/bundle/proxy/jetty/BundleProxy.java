/*
 * Runs the bundle's front Jetty server. It builds HTTP or TLS connectors, installs handlers for
 * redirecting, for the starting page and for startup error pages, proxies each separately running
 * service under its own context, and adds security-header and CORS filters to service contexts.
 * getHandlerCollection assembles the handlers once at startup. AddProxyOnServiceStartedListener
 * adds proxy contexts later, as each service reports it has started, and
 * BaseContextStartupDestroyer stops the startup handler once the bundle has finished starting.
 * Client-certificate authentication is kept in step across the live SslContextFactory trust store,
 * a flag in client_auth.properties, clientauthcert* entries in the additional keystore and a
 * Base64 copy held in memory. JVM options reported by in-process services are copied into system
 * properties before start unless their values conflict.
 */
package com.jetbrains.bundle.proxy.jetty;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.BundleProperties;
import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.Services;
import com.jetbrains.bundle.api.clientcert.ClientCertificateAuthSettingsService;
import com.jetbrains.bundle.api.clientcert.model.ClientCertAuthSettings;
import com.jetbrains.bundle.filters.DefaultContextRedirectionFilter;
import com.jetbrains.bundle.filters.RedirectingFilter;
import com.jetbrains.bundle.listener.OnePerClassListener;
import com.jetbrains.bundle.listener.event.ServiceStartedEvent;
import com.jetbrains.bundle.listener.event.StartFinishedEvent;
import com.jetbrains.bundle.services.Service;
import com.jetbrains.bundle.services.ServicesHolder;
import com.jetbrains.bundle.services.impl.jetty.BundleJettyServicesContainer;
import com.jetbrains.bundle.util.BundleJvmOption;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.BundleSecurityResponseHeadersFilter;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.cmd.ExecuteServiceCommandException;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;
import com.jetbrains.service.util.ssl.KeystoreUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the Jetty services container with proxying, redirection and TLS client-certificate
 * handling. It also serves the client-certificate settings API by reading and reconfiguring the
 * SslConnectionFactory of the running server.
 */
public class BundleProxy extends BundleJettyServicesContainer implements ClientCertificateAuthSettingsService {
  /**
   * Key in client_auth.properties; any value other than "true" (ignoring case) reads as disabled,
   * through Boolean.valueOf.
   */
  private static final String CLIENT_CERT_AUTH_ENABLED_PROPERTY = "client.auth.enabled";
  /**
   * Keystore alias prefix for trusted client certificates. Entries are written as clientauthcert0,
   * clientauthcert1 and so on, and any alias that starts with the prefix, ignoring case, is
   * treated as one of them.
   */
  private static final String CLIENT_AUTH_CERT_NAME_PREFIX = "clientauthcert";
  @NotNull
  private final BundleState myBundleState;
  /**
   * Second server listening on the installation-time address and port. It is set only when
   * createRedirectingServiceContainer has run, and shutdown stops it.
   */
  private Server redirectingContainer;
  /**
   * Context that answers requests while services are still starting; it is kept so that
   * BaseContextStartupDestroyer can stop it after start finishes.
   */
  private ServletContextHandler myBundleBaseStartupContextHandler;
  @NotNull
  private List<String> certBase64EncodedList = new ArrayList<>();

  public BundleProxy(@NotNull ServicesHolder servicesHolder, @NotNull BundleState bundleState) {
    super(servicesHolder, bundleState.getContextHolder());
    myBundleState = bundleState;
  }

  @Override
  @NotNull
  protected HandlerCollection getHandlerCollection(@NotNull Properties allProperties, @NotNull Server server) throws StartupException, IOException {
    // The handlers added below come after the parent's handlers, which is why the anonymous
    // contexts check isHandled before acting. The order is: installation-time redirect,
    // starting-page redirect, root-context redirect, and last the startup context that serves
    // error pages while services come up.
    HandlerCollection handlerCollection = super.getHandlerCollection(allProperties, server);
    addInstallationTimeServletContainerIfNeeded(myBundleState.getProperties(), myBundleState.getEnvironment(), handlerCollection);
    addFilterFromStartingPageContextIfNeeded(allProperties, handlerCollection);
    addHandlerForRedirectionFromRootContextIfNeeded(allProperties, handlerCollection);
    addBundleBaseContextStartupHandler(allProperties, myBundleState, myBundleState.getEnvironment(), handlerCollection);
    return handlerCollection;
  }


  /**
   * Adds Jetty's SecuredRedirectHandler only in TLS mode with HTTP redirection enabled. This is
   * the same condition under which createJettyServer adds the extra plain HTTP connector. A
   * missing secure-mode property fails inside getMandatoryProperty.
   */
  protected void addSecureHandler(@NotNull HandlerCollection handlerCollection, @NotNull Properties allProperties) {
    String secureMode = getMandatoryProperty(BundleProperty.SECURE_MODE.getPrefixedName(), allProperties);
    if (secureMode.equals(SecureMode.TLS.getName()) && Boolean.valueOf(allProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getPrefixedName()))) {
      handlerCollection.addHandler(new SecuredRedirectHandler());
    }
  }

  private void addHandlerForRedirectionFromRootContextIfNeeded(@NotNull Properties allProperties, HandlerCollection handlerCollection) {
    String serviceToRedirectFromRootContext;
    // When the configuration wizard is installed, it takes the root redirect instead of
    // default.service.
    if (getServicesHolder().getSortedServicesIds().contains("configurationWizard")) {
      serviceToRedirectFromRootContext = "configurationWizard";
    }
    else {
      serviceToRedirectFromRootContext = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, "default.service");
    }
    // Nothing is added when no target is configured or when the target is not among the known
    // service ids.
    if (serviceToRedirectFromRootContext != null && getServicesHolder().getSortedServicesIds().contains(serviceToRedirectFromRootContext)) {
      String contextPath = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, serviceToRedirectFromRootContext, "context");
      String bundleBaseServletContext = myBundleState.getProperties().getContext();
      Map<String, String> servicesContexts = PropertiesBasedConfigurationHelper.getHelper().getServicesPropertyValue(allProperties, "context");
      // If a service already sits at the bundle base context, that service owns the root and no
      // redirector is added.
      if (!servicesContexts.values().contains(bundleBaseServletContext)) {
        // Anonymous context at the bundle base path; it skips requests that an earlier handler has
        // already answered.
        ServletContextHandler defaultContextRedirector = new ServletContextHandler() {
          @Override
          public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (baseRequest.isHandled()) {
              return;
            }
            // Only requests for the context root itself, such as "/" or an empty path once slashes
            // are trimmed, are redirected; deeper paths pass through. Example: with target context
            // "/svc", a request for "/?a=1" is redirected to "/svc?a=1", so the query string is
            // kept.
            if (request.getServletPath() != null && UrlUtil.trimSlashes(request.getServletPath()).isEmpty()) {
              String redirectToContext = contextPath;
              String queryString = request.getQueryString();
              if (queryString != null) {
                redirectToContext = redirectToContext.concat("?").concat(queryString);
              }
              response.sendRedirect(response.encodeRedirectURL(redirectToContext));
            }
          }
        };
        defaultContextRedirector.setContextPath(bundleBaseServletContext);
        handlerCollection.addHandler(defaultContextRedirector);
      }
    }
  }

  private void addFilterFromStartingPageContextIfNeeded(@NotNull Properties allProperties, HandlerCollection handlerCollection) {
    // A redirecting page is set up only when the starting-page service is disabled or has no id
    // property; otherwise that service serves the starting URL itself.
    if (!PropertiesBasedConfigurationHelper.getHelper().isServiceEnabled(allProperties, "startingPage") ||
        null == PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, "startingPage", "id")) {
      // Services.getAfterStartService chooses the service to land on after start, from the
      // descriptors keyed by id; that service must have a context property.
      ServiceDescriptor serviceForRedirectionFromStartingPageContext = Services.getAfterStartService(allProperties, getServiceDescriptorsMap(getServicesHolder().getSortedServiceDescriptors()));
      String serviceContext = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, serviceForRedirectionFromStartingPageContext.getId(), "context");
      FilterHolder filterHolder = new FilterHolder(RedirectingFilter.class);
      // A trailing slash is ensured, so "/svc" is passed to RedirectingFilter as "/svc/".
      filterHolder.setInitParameter("redirectAfterStartUrl", UrlUtil.ensureEndsWithSlash(serviceContext));
      ServletContextHandler bundledStartingPageRedirector = new ServletContextHandler();
      // The bundle-relative "/bundle/starting" path is resolved against the bundle's base path.
      bundledStartingPageRedirector.setContextPath(myBundleState.getProperties().getFullServiceUrlPath("/bundle/starting"));
      bundledStartingPageRedirector.addFilter(filterHolder, "", null);
      handlerCollection.addHandler(bundledStartingPageRedirector);
    }
  }

  @NotNull
  private Collection<String> getAllProxiedServices(@NotNull Properties properties) {
    // Proxied services are all configured services minus two groups: those running in-process in
    // this container (found through the id property) and the service containers themselves. What
    // remains are services in their own processes, which must be reached over HTTP.
    Collection<String> bundledInDefaultServiceContainer = PropertiesBasedConfigurationHelper.getHelper().getBundledInProcessServices(properties, properties.getProperty("id"));
    Collection<String> bundleServiceContainers = PropertiesBasedConfigurationHelper.getHelper().getAllBundleServiceContainers(properties);
    Collection<String> allProxiedServices = PropertiesBasedConfigurationHelper.getHelper().getServices(properties);
    // removeAll changes the collection returned by getServices; the result is whatever survives
    // both subtractions.
    allProxiedServices.removeAll(bundledInDefaultServiceContainer);
    allProxiedServices.removeAll(bundleServiceContainers);
    return allProxiedServices;
  }

  @Override
  protected WebAppContext addServiceToBundleProcess(Properties allProperties, String serviceId, Server server) throws StartupException, IOException {
    // In-process web apps get the same security-header and CORS filters as proxied contexts, so
    // browsers see one policy however a service is hosted.
    WebAppContext bundledServiceWebContext = super.addServiceToBundleProcess(allProperties, serviceId, server);
    addCorsFilter(allProperties, bundledServiceWebContext);
    return bundledServiceWebContext;
  }

  @Override
  public void beforeStart(@NotNull Properties properties) {
    // Runs after the parent's preparation and before the server starts, so the copied system
    // properties are visible to services loaded in this JVM.
    super.beforeStart(properties);
    applyJvmOptionsOfBundledServices(properties);
  }

  private void applyJvmOptionsOfBundledServices(Properties allProperties) {
    // Builds a map from each system property to the value each in-process service wants (property
    // -> serviceId -> value). Services missing from the holder contribute nothing.
    Set<String> allBundledServices = PropertiesBasedConfigurationHelper.getHelper().getAllBundledServices(allProperties).keySet();
    Map<String, Map<String, String>> systemProperties = new HashMap<>();
    for (String bundledService : allBundledServices) {
      Service service = getServicesHolder().getService(bundledService);
      if (service != null) {
        Map<String, String> serviceSystemProperties = getServiceSystemProperties(service);
        for (String serviceProperty : serviceSystemProperties.keySet()) {
          Map<String, String> propertyValuesByServices = systemProperties.get(serviceProperty);
          if (propertyValuesByServices == null) {
            propertyValuesByServices = new HashMap<>();
            systemProperties.put(serviceProperty, propertyValuesByServices);
          }
          propertyValuesByServices.put(bundledService, serviceSystemProperties.get(serviceProperty));
        }
      }
    }
    // Second pass, deciding one property at a time. A value already set in this JVM always wins,
    // and each service asking for a different value only gets a warning; services asking for the
    // same value are skipped silently.
    for (String systemProperty : systemProperties.keySet()) {
      Map<String, String> propertyValuesByServices = systemProperties.get(systemProperty);
      String alreadySetValue = System.getProperty(systemProperty);
      if (alreadySetValue != null) {
        for (String serviceId : propertyValuesByServices.keySet()) {
          String servicePropertyValue = propertyValuesByServices.get(serviceId);
          if (!alreadySetValue.equals(servicePropertyValue)) {
            getLogger().warn(String.format("Ignoring JVM option [%s=%s] of bundled service [%s], this property has already been set in Bundle to value [%s]",
                                           systemProperty, servicePropertyValue, serviceId, alreadySetValue));
          }
        }
        continue;
      }
      // The property is set only when every contributing service agrees. Example: A wants x=1 and
      // B wants x=1, so x=1 is set and the debug line names both services. If B wanted x=2, the
      // value set has two members, x is left unset, and the warning lists both values.
      if (new HashSet<>(propertyValuesByServices.values()).size() == 1) {
        String servicePropertyValue = propertyValuesByServices.values().iterator().next();
        System.setProperty(systemProperty, servicePropertyValue);
        getLogger().debug(String.format("JVM option [%s=%s] defined for bundled service%s %s is set",
                                        systemProperty, servicePropertyValue, propertyValuesByServices.size() > 1 ? "s" : "", new HashSet(propertyValuesByServices.keySet()).toString()));
      }
      else {
        getLogger().warn(String.format("Ignoring JVM option [%s]. It has got different values in different bundled services: %s%s", systemProperty, System.lineSeparator(),
                                       propertyValuesByServices.toString()));
      }
    }
  }

  /**
   * Asks the service for its JVM system properties. Any failure yields an empty map, so one
   * service cannot stop the others from contributing.
   */
  private Map<String, String> getServiceSystemProperties(Service service) {
    try {
      return service.listSystemProperties();
    }
    catch (StatusException | ExecuteServiceCommandException e) {
      getLogger().error(e.getMessage(), e);
    }
    catch (RuntimeException e) {
      getLogger().debug(String.format("Either service %s doesn't support command [list jvm-options] or it failed to execute", service.getDescriptor().getId()), e);
    }
    return Collections.emptyMap();
  }

  /**
   * Builds a context at the service's own context path, whose ProxyServlet forwards every request
   * to the service process over plain HTTP. It returns null when the context or port property is
   * missing, and the caller then skips the service.
   */
  private ServletContextHandler addProxyRule(@NotNull String proxiedServiceId, Properties properties) {
    String serviceContext = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, proxiedServiceId, "context");
    String servicePortString = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, proxiedServiceId, "port");
    String serviceHostString = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, proxiedServiceId, "host");
    if (serviceContext != null && servicePortString != null) {
      ServletContextHandler context = new ServletContextHandler(null, serviceContext);
      addCorsFilter(properties, context);
      // A port value that is not a number throws NumberFormatException here.
      Integer servicePort = Integer.valueOf(servicePortString);
      String to = "http://" + serviceHostString + ":" + servicePort + serviceContext;
      getLogger().debug(String.format("Adding proxy route from '%s' to '%s'", serviceContext, to));
      ServletHolder servletHolder = new ServletHolder(new ProxyServlet(proxiedServiceId));

      // Init parameters for the proxy servlet: the target URL, a limit of 1024 threads, and the
      // idle timeout and header buffer sizes shared with the front server's settings.
      servletHolder.setInitParameter("proxyTo", to);
      servletHolder.setInitParameter("maxThreads", "1024");
      servletHolder.setInitParameter("idleTimeout", getIdleTimeout().toString());
      // three hours
      servletHolder.setInitParameter("timeout", String.valueOf(REQUEST_TIMEOUT_MS));
      servletHolder.setInitParameter("requestBufferSize", getRequestHeaderBufferSize().toString());
      servletHolder.setInitParameter("responseBufferSize", getResponseHeaderBufferSize().toString());

      context.addServlet(servletHolder, "/*");
      return context;
    }
    return null;
  }

  /**
   * Adds filters to a service context. They run in the order added: security response headers
   * first, then CORS, then AllowOriginOneTimeFilter.
   */
  private void addCorsFilter(Properties properties, ServletContextHandler context) {
    // Security headers are added in every secure mode except DISABLE.
    if (!properties.getProperty(BundleProperty.SECURE_MODE.getPrefixedName()).equals(SecureMode.DISABLE.getName())) {
      FilterHolder secureFilter = new FilterHolder(BundleSecurityResponseHeadersFilter.class);
      context.addFilter(secureFilter, "*", EnumSet.allOf(DispatcherType.class));
    }

    String allowedOrigins;
    // With the wizard service present, every origin is allowed. Otherwise origins come from the
    // wizard URLs and the extra JVM option. An empty result means no CORS filters at all, while
    // the security filter added above stays.
    if (getServicesHolder().getService("configurationWizard") != null) {
      allowedOrigins = "*";
    }
    else {
      allowedOrigins = getConfigWizardCorsAllowedOrigins(properties);
      if (allowedOrigins.trim().isEmpty()) {
        return;
      }
    }

    FilterHolder corsFilterHolder = new FilterHolder(CrossOriginFilter.class);
    corsFilterHolder.setInitParameter("allowedOrigins", allowedOrigins);
    // Only these response headers are exposed to scripts, and only these request headers are
    // accepted in cross-origin requests.
    corsFilterHolder.setInitParameter("exposedHeaders", "X-Cache-Date, X-Atmosphere-tracking-id");
    corsFilterHolder.setInitParameter("allowedHeaders", "X-Requested-With, Content-Type, Accept, Origin, cache-control, expires, pragma");
    context.addFilter(corsFilterHolder, "*", EnumSet.allOf(DispatcherType.class));

    FilterHolder allowOriginOneTimeHolder = new FilterHolder(AllowOriginOneTimeFilter.class);
    context.addFilter(allowOriginOneTimeHolder, "*", EnumSet.allOf(DispatcherType.class));
  }

  @NotNull
  private String getConfigWizardCorsAllowedOrigins(Properties properties) {
    String wizardBaseUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, "configurationWizard", "wizard-url");
    StringBuilder configWizardUrls = new StringBuilder();
    if (wizardBaseUrl == null) {
      addAdditionalCorsAllowedOrigins(configWizardUrls);
      return configWizardUrls.toString();
    }
    configWizardUrls.append(wizardBaseUrl);
    addAdditionalCorsAllowedOrigins(configWizardUrls);
    // The client URL recorded by the wizard, if any, is allowed with its own host; a malformed
    // value is only logged.
    String wizardActualClientUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, "configurationWizard", "wizard-actual-client-url");
    if (wizardActualClientUrl != null) {
      try {
        URL url = new URL(wizardActualClientUrl);
        addNewAllowedOrigin(url, configWizardUrls, url.getHost());
      }
      catch (MalformedURLException e) {
        getLogger().debug(String.format("Malformed URL [%s] was stored by Wizard in property '%s'", wizardActualClientUrl, "wizard-actual-client-url"));
      }
    }

    URL url;
    try {
      // If the base URL itself cannot be parsed, only the entries gathered so far are returned.
      url = new URL(wizardBaseUrl);
    }
    catch (MalformedURLException e) {
      return configWizardUrls.toString();
    }

    addNewAllowedOrigin(url, configWizardUrls, url.getHost());

    URL internalUrl = null;
    try {
      String internalUrlAsString = UrlUtil.constructUrl("http", "127.0.0.1", Integer.parseInt(properties.getProperty(BundleProperty.LISTEN_PORT.getPrefixedName())), url.getPath());
      internalUrl = new URL(internalUrlAsString);
    }
    catch (MalformedURLException | NumberFormatException e) {
      getLogger().debug("Can not construct internal URL of Configuration Wizard service: " + e.getMessage(), e);
    }

    try {
      // Each host alias of this machine is paired with the scheme and port of both the public and
      // the internal wizard URL, so the browser's Origin matches however the wizard was opened. A
      // failed lookup skips only that group.
      String canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
      addNewAllowedOrigin(url, configWizardUrls, canonicalHostName);
      addNewAllowedOrigin(internalUrl, configWizardUrls, canonicalHostName);
    }
    catch (UnknownHostException e) {
      getLogger().debug("Can not get fully qualified domain name address of Configuration Wizard server: " + e.getMessage(), e);
    }

    try {
      InetAddress hostAddress = InetAddress.getLocalHost();
      addNewAllowedOrigin(url, configWizardUrls, hostAddress.getHostAddress());
      addNewAllowedOrigin(url, configWizardUrls, hostAddress.getHostName());
      addNewAllowedOrigin(internalUrl, configWizardUrls, hostAddress.getHostAddress());
      addNewAllowedOrigin(internalUrl, configWizardUrls, hostAddress.getHostName());
    }
    catch (UnknownHostException e) {
      getLogger().debug("Can not get local host name address of Configuration Wizard server: " + e.getMessage(), e);
    }

    // The loopback address is added by number and by name with no lookup, so this group is always
    // attempted.
    InetAddress loopBackAddress = InetAddress.getLoopbackAddress();
    addNewAllowedOrigin(url, configWizardUrls, loopBackAddress.getHostAddress());
    addNewAllowedOrigin(url, configWizardUrls, loopBackAddress.getHostName());
    addNewAllowedOrigin(internalUrl, configWizardUrls, loopBackAddress.getHostAddress());
    addNewAllowedOrigin(internalUrl, configWizardUrls, loopBackAddress.getHostName());

    return configWizardUrls.toString();
  }

  private void addAdditionalCorsAllowedOrigins(StringBuilder configWizardUrls) {
    String additionalCors = BundleJvmOption.ADDITIONAL_CORS.get();
    if (additionalCors != null) {
      String[] additionalUrls = additionalCors.split(" ");
      for (String additionalUrl : additionalUrls) {
        if (!additionalUrl.trim().isEmpty()) {
          try {
            URL url = new URL(additionalUrl);
            addNewAllowedOrigin(url, configWizardUrls, url.getHost());
          } catch (MalformedURLException e) {
            getLogger().error(String.format("Malformed URL [%s]", additionalUrl));
          }
        }
      }
    }
  }

  private void addNewAllowedOrigin(URL url, StringBuilder configWizardUrls, String newHost) {
    if (url == null) {
      return;
    }
    try {
      String domainNameUrl = new URL(url.getProtocol(), newHost, url.getPort(), "").toString();
      configWizardUrls.append(",").append(domainNameUrl.toLowerCase());
    }
    catch (MalformedURLException e) {
      getLogger().debug("Can not compose URL: " + e.getMessage(), e);
    }
  }

  /**
   * Runs for each started service. When the service is proxied rather than in-process, it builds
   * the proxy context and starts it inside the already running container. Properties are reread on
   * each event, so the proxied set reflects the current configuration.
   */
  public class AddProxyOnServiceStartedListener extends OnePerClassListener<ServiceStartedEvent> {
    @Override
    public void onSuccess(@NotNull ServiceStartedEvent event) {
      Properties allProperties = getAllProperties();
      Collection<String> allProxiedServices = getAllProxiedServices(allProperties);
      String serviceId = event.getServiceDescriptor().getId();
      if (allProxiedServices.contains(serviceId)) {
        ServletContextHandler contextHandler = addProxyRule(serviceId, getAllProperties());
        if (contextHandler != null) {
          try {
            startContextInContainer(contextHandler, serviceId);
          }
          catch (Exception e) {
            // A failure to start one proxy context is logged and leaves other services unaffected.
            getLogger().error("Failed to start proxying servlet context for service " + serviceId, e);
          }
        }
      }
    }

    /**
     * Services that fail to start get no proxy context.
     */
    @Override
    public void onFailure(@NotNull ServiceStartedEvent event, @NotNull Throwable t) {

    }
  }

  @NotNull
  private static Map<String, ServiceDescriptor> getServiceDescriptorsMap(@NotNull List<ServiceDescriptor> descriptorList) {
    Map<String, ServiceDescriptor> descriptors = new HashMap<>();
    for (ServiceDescriptor descriptor : descriptorList) {
      descriptors.put(descriptor.getId(), descriptor);
    }
    return descriptors;
  }


  @Override
  public AppExitCode shutdown(boolean force, AppExitCode suggestedExitCode) {
    // The main server shuts down first. The redirecting server is then stopped on a best-effort
    // basis, and the suggested exit code is returned in every case.
    super.shutdown(force, suggestedExitCode);
    if (redirectingContainer != null) {
      try {
        redirectingContainer.stop();
      }
      catch (Throwable e) {
        getLogger().debug("Could not stop redirecting servlet container", e);
      }
    }
    return suggestedExitCode;
  }


  /**
   * Keeps the installation-time address and port reachable, redirecting to the configured bundle
   * URL. This holds for one hour after the installation config was modified, or with no time limit
   * when that date is unknown. Nothing happens unless both the installation address and the
   * installation port are known.
   */
  private void addInstallationTimeServletContainerIfNeeded(BundleProperties bundleProperties, BundleEnvironment environment, HandlerCollection handlerCollection) {
    Date installationConfigLastModifiedDate = environment.getInstallationConfig().getFileLastModifiedDate();
    String installationListenAddress = environment.getInstallationConfig().getListenAddress();
    Integer installationListenPort = environment.getInstallationConfig().getInstallationPort();
    if (installationListenAddress != null && installationListenPort != null) {
      // only within an hour after the installation config was modified
      if (installationConfigLastModifiedDate == null || System.currentTimeMillis() - installationConfigLastModifiedDate.getTime() < 3600000L) {
        if (!bundleProperties.getListenAddress().equalsIgnoreCase(installationListenAddress)) {
          if (bundleProperties.getListenPort() == installationListenPort) {
            if (bundleProperties.getListenAddress().equals("0.0.0.0")) {
              String bundleBaseContext = bundleProperties.getContext();
              // With an empty or "/" base context every request already belongs to the bundle, so
              // no redirect is needed.
              if (!bundleBaseContext.isEmpty() && !bundleBaseContext.equals("/")) {
                addFilterForRedirectionToBundleServletContainer(handlerCollection, bundleProperties);
              }
            }
            else if (installationListenAddress.equals("0.0.0.0")) {
              getLogger().warn(String.format("Can't start listening on {%s:%s}, because product has already occupied {%s:%s}", installationListenAddress,
                                             installationListenPort, bundleProperties.getListenAddress(), bundleProperties.getListenPort()));
            }
            else {
              redirectingContainer = createRedirectingServiceContainer(installationListenAddress, installationListenPort, bundleProperties);
            }
          }
          else {
            // A different address and a different port cannot clash, so a separate redirecting
            // server is started.
            redirectingContainer = createRedirectingServiceContainer(installationListenAddress, installationListenPort, bundleProperties);
          }
        }
        else {
          // Same address: a changed port needs its own redirecting server, while the same port
          // shares the main server and needs a filter only when the base context is not the root.
          if (bundleProperties.getListenPort() != installationListenPort) {
            redirectingContainer = createRedirectingServiceContainer(installationListenAddress, installationListenPort, bundleProperties);
          }
          else {
            String bundleBaseContext = bundleProperties.getContext();
            if (!bundleBaseContext.isEmpty() && !bundleBaseContext.equals("/")) {
              addFilterForRedirectionToBundleServletContainer(handlerCollection, bundleProperties);
            }
          }
        }
      }
    }
  }

  @Override
  public Server createJettyServer(int listenPort, @NotNull String listenAddress, @NotNull Properties allProperties) {
    // Builds the front server with a 5000 ms stop timeout. Secure mode DISABLE gives one plain
    // HTTP connector. Any other mode gives a TLS connector on listenPort, plus, when HTTP
    // redirection is enabled, a plain connector on the redirect port that is also given
    // listenPort.
    Server server = new Server();
    server.setStopTimeout(5000);

    List<Connector> connectors = new ArrayList<>();
    String secureMode = getMandatoryProperty(BundleProperty.SECURE_MODE.getPrefixedName(), allProperties);
    if (secureMode.equals(SecureMode.DISABLE.getName())) {
      connectors.add(buildHttpServerConnector(listenPort, listenAddress, server));
    }
    else {
      ServerConnector sslConnector = buildSslConnector(listenPort, listenAddress, getIdleTimeout(), allProperties, server);
      connectors.add(sslConnector);
      boolean isRedirectionFromHttpEnabled = Boolean.valueOf(allProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getPrefixedName()));
      if (isRedirectionFromHttpEnabled) {
        ServerConnector nonSecureRedirectConnector = buildHttpServerConnector(Integer.parseInt(getMandatoryProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getPrefixedName(), allProperties)),
                                                             listenAddress, server, listenPort);
        connectors.add(nonSecureRedirectConnector);
      }
    }
    server.setConnectors(connectors.toArray(new Connector[0]));
    return server;
  }

  @NotNull
  private ServerConnector buildSslConnector(int listenPort, @NotNull String listenAddress, int idleTimeout, @NotNull Properties allProperties, Server server) {
    // Request settings for the TLS connector: https is the secure scheme, the Server and
    // X-Powered-By headers are suppressed, and forwarded headers and TLS details are applied to
    // each request.
    final HttpConfiguration http = new HttpConfiguration();
    http.setSecurePort(listenPort);
    http.setSecureScheme("https");
    http.setSendXPoweredBy(false);
    http.setSendServerVersion(false);
    http.addCustomizer(new ForwardedRequestCustomizer());
    http.addCustomizer(new SecureRequestCustomizer());
    final SslContextFactory sslContextFactory = new SslContextFactory();

    // The keystore path and password are mandatory. The same password unlocks the key entry, which
    // is looked up under the lowercased alias.
    sslContextFactory.setKeyStorePath(getMandatoryProperty(BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName(), allProperties));

    final String keyStorePassword = getMandatoryProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName(), allProperties);
    // Each list is applied only when its property is non-empty; otherwise Jetty's defaults stay in
    // place.
    final String[] protocols = getListProperty(allProperties, BundleProperty.TLS_PROTOCOLS);
    final String[] excludeProtocols = getListProperty(allProperties, BundleProperty.TLS_EXCLUDE_PROTOCOLS);
    final String[] cipherSuites = getListProperty(allProperties, BundleProperty.TLS_CIPHER_SUITE);
    final String[] excludeCipherSuites = getListProperty(allProperties, BundleProperty.TLS_EXCLUDE_CIPHER_SUITE);

    sslContextFactory.setKeyStorePassword(keyStorePassword);
    sslContextFactory.setCertAlias("secureKeyStoreAlias".toLowerCase());
    sslContextFactory.setKeyManagerPassword(keyStorePassword);
    if (protocols != null) {
      sslContextFactory.setIncludeProtocols(protocols);
    }
    if (excludeProtocols != null) {
      sslContextFactory.setExcludeProtocols(excludeProtocols);
    }
    if (cipherSuites != null) {
      sslContextFactory.setIncludeCipherSuites(cipherSuites);
    }
    if (excludeCipherSuites != null) {
      sslContextFactory.setExcludeCipherSuites(excludeCipherSuites);
    }

    // TLS renegotiation is refused.
    sslContextFactory.setRenegotiationAllowed(false);

    // order cipher suites as required for HTTP/2
    sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
    // The server's cipher order is enforced instead of the client's, so the HTTP/2-compatible
    // ordering takes effect.
    sslContextFactory.setUseCipherSuitesOrder(true);

    // Reads the persisted client-auth flag and certificates before the connector is built, so a
    // restart keeps the last stored choice.
    setClientCertificateAuthSettings(sslContextFactory);

    final HttpConnectionFactory httpFactory = new HttpConnectionFactory(http);
    final HTTP2ServerConnectionFactory http2Factory = new HTTP2ServerConnectionFactory(http);
    ALPNServerConnectionFactory alpn = createAlpnProtocolFactory(httpFactory);
    // Connection chain: TLS first, then ALPN chooses between HTTP/2 and HTTP/1.1. The SSL factory
    // passes the decrypted stream to the factory named by the ALPN protocol.
    final SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());
    final ServerConnector sslConnector = new ServerConnector(server, ssl, alpn, http2Factory, httpFactory);
    sslConnector.setHost(listenAddress);
    sslConnector.setPort(listenPort);
    sslConnector.setIdleTimeout(idleTimeout);
    return sslConnector;
  }

  /**
   * Reconfigures client-certificate auth on the running server. It finds the first
   * SslConnectionFactory, parses the given certificates, applies them, reloads the SSL context,
   * persists the choice and returns. With no TLS connector it does nothing. Any failure, including
   * enabling with an empty list, becomes a RuntimeException. A persistence failure is only logged,
   * and the live setting stays changed.
   */
  public void changeClientCertificateAuthSettings(boolean enableCertificateAuth, List<String> certBase64Encoded) {
    for (Connector sc : getServer().getConnectors()) {
      for (ConnectionFactory f : sc.getConnectionFactories()) {
        if (f instanceof SslConnectionFactory) {
          try {
            SslConnectionFactory sslConnectionFactory = (SslConnectionFactory)f;
            // Certificates are parsed as X.509 before anything is changed, so a bad certificate
            // aborts without touching the SSL context.
            List<Certificate> certificates = parseCertificates(certBase64Encoded);
            setClientCertificateAuthSettings(sslConnectionFactory.getSslContextFactory(), enableCertificateAuth, certificates);
            // Reloading rebuilds the SSL context with the new trust store and want-client-auth
            // flag; the callback only logs.
            sslConnectionFactory.getSslContextFactory().reload(sslContextFactory -> getLogger().debug(String.format("Start reloading SSLContextFactory [enableCertificateAuth=%s]", enableCertificateAuth)));
            persistClientCertAuthSettings(enableCertificateAuth, certificates);
            return;
          }
          catch (Exception e) {
            throw new RuntimeException("Failed to reload SSLContextFactory", e);
          }
        }
      }
    }
  }

  /**
   * The flag is always written. Keystore certificates are replaced only when enabling, so
   * disabling leaves the earlier certificates in the keystore.
   */
  private void persistClientCertAuthSettings(boolean enableCertificateAuth, List<Certificate> certificates) {
    try {
      storeClientCertificateAuthEnabledFlag(enableCertificateAuth);
      if (enableCertificateAuth) {
        storeClientAuthCertificatesInAdditionalKeystore(certificates);
      }
    }
    catch (Exception e) {
      getLogger().debug("Failed to update client certificates in bundle keystore", e);
    }
  }

  private boolean isClientCertificatesAuthEnabled() {
    // A missing file gives empty properties, so client auth counts as disabled until a flag is
    // first stored.
    Properties properties = loadClientAuthProperties();
    return Boolean.valueOf(properties.getProperty(CLIENT_CERT_AUTH_ENABLED_PROPERTY));
  }

  private Properties loadClientAuthProperties() {
    File configFilePath = getClientAuthConfig();
    return Files.exists(configFilePath.toPath()) ? ConfiguratorUtils.loadPropertiesFile(configFilePath) : new Properties();
  }

  private void storeClientCertificateAuthEnabledFlag(boolean enabled) {
    // The file is reloaded before the flag is set, so any other keys in it survive the save.
    Properties properties = loadClientAuthProperties();
    properties.setProperty(CLIENT_CERT_AUTH_ENABLED_PROPERTY, String.valueOf(enabled));
    ConfiguratorUtils.savePropertiesFile(getClientAuthConfig(), properties);
  }

  @NotNull
  private File getClientAuthConfig() {
    // Kept in the internal configuration directory of the bundleProcess service.
    File confDir = myBundleState.getEnvironment().getInternalServiceConfDir("bundleProcess");
    return confDir.toPath().resolve("client_auth.properties").toFile();
  }

  /**
   * Rewrites the trusted client certificates in the additional keystore: deletes all
   * clientauthcert* entries, adds the new ones as clientauthcert0 to clientauthcert(n-1), and
   * saves. If the keystore cannot be loaded, the method returns with no change.
   */
  private void storeClientAuthCertificatesInAdditionalKeystore(@NotNull List<Certificate> certificates) throws KeyStoreException {
    Properties allProperties = getAllProperties();
    KeyStore keystore = loadAdditionalKeystore(allProperties);
    if (keystore == null) {
      return;
    }
    // Deleting first stops stale entries from surviving when the new list is shorter; for example,
    // three old certificates and one new one leave only clientauthcert0.
    iterateThroughClientAuthCertificates(keystore, KeyStore::deleteEntry);
    addClientAuthCertificates(keystore, certificates);
    saveAdditionalKeystore(keystore, getAllProperties());
  }

  @NotNull
  private List<Certificate> parseCertificates(@NotNull List<String> certBase64EncodedList) throws CertificateException, IOException {
    // Each string is passed as bytes to the X.509 factory; one entry that cannot be parsed throws,
    // and no list is returned.
    CertificateFactory fact = CertificateFactory.getInstance("X.509");
    List<Certificate> certificates = new ArrayList<>();
    for (String certBase64Encoded : certBase64EncodedList) {
      try (InputStream is = new ByteArrayInputStream(certBase64Encoded.getBytes("UTF-8"))) {
        Certificate cert = fact.generateCertificate(is);
        certificates.add(cert);
      }
    }
    return certificates;
  }

  /**
   * Aliases are numbered by list position, so existing entries with the same names are
   * overwritten.
   */
  private void addClientAuthCertificates(@NotNull KeyStore keyStore, @NotNull List<Certificate> certificates) throws KeyStoreException {
    for (int i = 0; i < certificates.size(); i++) {
      keyStore.setCertificateEntry(CLIENT_AUTH_CERT_NAME_PREFIX + i, certificates.get(i));
    }
  }

  /**
   * Works like a BiConsumer but may throw KeyStoreException, so keystore calls can be passed as
   * lambdas or method references.
   */
  @FunctionalInterface
  interface KeyStoreFunction<S, A> {
    void apply(S keyStore, A alias) throws KeyStoreException;
  }

  private void iterateThroughClientAuthCertificates(@NotNull KeyStore keyStore, @NotNull KeyStoreFunction<KeyStore, String> function) throws KeyStoreException {
    // Collections.list copies the aliases first, so the callback may delete entries while the loop
    // runs.
    for (String alias : Collections.list(keyStore.aliases())) {
      if (alias != null && alias.toLowerCase().startsWith(CLIENT_AUTH_CERT_NAME_PREFIX)) {
        function.apply(keyStore, alias);
      }
    }
  }

  /**
   * Loads the additional JKS keystore named by the bundle properties. It returns null after
   * logging when the keystore cannot be read, and callers then skip their work.
   */
  private KeyStore loadAdditionalKeystore(@NotNull Properties allProperties) {
    Path additionalKeystorePath = Paths.get(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName()));
    String additionalKeystorePassword = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
    try {
      KeyStore keyStore = KeyStore.getInstance("JKS");
      KeystoreUtil.loadToExistingKeyStore(keyStore, additionalKeystorePath, additionalKeystorePassword);
      return keyStore;
    }
    catch (Exception e) {
      String errorMessage = "Failed to load keystore from " + additionalKeystorePath.toString();
      getLogger().error(errorMessage, e);
    }
    return null;
  }

  /**
   * Saves the keystore back to the same path, with the same password it was loaded with; failures
   * are only logged.
   */
  private void saveAdditionalKeystore(KeyStore keyStore, Properties allProperties) {
    Path additionalKeystorePath = Paths.get(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName()));
    String additionalKeystorePassword = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
    try {
      KeystoreUtil.saveKeyStore(keyStore, additionalKeystorePath, additionalKeystorePassword);
    }
    catch (Exception e) {
      String errorMessage = "Failed to store keystore at " + additionalKeystorePath.toString();
      getLogger().error(errorMessage, e);
    }
  }

  /**
   * Applies the persisted setting when the connector is built. If enabled, certificates are read
   * from the keystore; if the keystore cannot be loaded or holds none, the method returns early
   * and client auth stays at the factory default. If disabled, wantClientAuth is set to false with
   * no certificates.
   */
  private void setClientCertificateAuthSettings(SslContextFactory sslContextFactory) {
    boolean isClientCertificatesAuthEnabled = isClientCertificatesAuthEnabled();
    List<Certificate> certificates = new ArrayList<>();
    if (isClientCertificatesAuthEnabled) {
      KeyStore keystore = loadAdditionalKeystore(getAllProperties());
      if (keystore == null) {
        return;
      }
      try {
        // A failure while reading aliases is logged, and whatever was collected so far is still
        // checked below.
        iterateThroughClientAuthCertificates(keystore, (keyStore, alias) -> certificates.add(keyStore.getCertificate(alias)));
      }
      catch (Exception e) {
        getLogger().error("Failed to load client auth certificates from keystore", e);
      }
      if (certificates.isEmpty()) {
        getLogger().warn("No certificate used for client authentication was found. Client authentication has not been enabled");
        return;
      }
    }
    setClientCertificateAuthSettings(sslContextFactory, isClientCertificatesAuthEnabled, certificates);
  }

  /**
   * Enabling builds a fresh in-memory JKS holding only the given certificates, uses it as the
   * trust store, and caches their Base64 form. JSSE "want" mode asks clients for a certificate but
   * still accepts connections without one. Disabling only clears wantClientAuth; the trust store
   * and the cached list are left as they were.
   */
  private void setClientCertificateAuthSettings(@NotNull SslContextFactory sslContextFactory, boolean enableCertificateAuth, @NotNull List<Certificate> certificates) {
    if (enableCertificateAuth) {
      if(certificates.isEmpty()) {
        throw new IllegalArgumentException("At least one certificate should be passed if client certificate authentication is enabled");
      }
      try {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading with null initialises an empty keystore, which must be done before any entries
        // can be set.
        keyStore.load(null, null);
        addClientAuthCertificates(keyStore, certificates);
        sslContextFactory.setTrustStore(keyStore);
        saveEncodedClientAuthCertificates(certificates);
      }
      catch (Exception e) {
        getLogger().error("Failed to reload server certificate", e);
        throw new RuntimeException("Failed to set client auth settings on SslContextFactory", e);
      }
    }
    sslContextFactory.setWantClientAuth(enableCertificateAuth);
  }

  private void saveEncodedClientAuthCertificates(@NotNull List<Certificate> certificates) {
    try {
      List<String> list = new ArrayList<>();
      for (Certificate cert : certificates) {
        // Each certificate is stored as its DER encoding in Base64, without PEM header lines.
        list.add(DatatypeConverter.printBase64Binary(cert.getEncoded()));
      }
      // An unmodifiable list is stored because getClientCertificateAuthSettings hands it out
      // directly.
      certBase64EncodedList = Collections.unmodifiableList(list);
    }
    catch (Exception e) {
      getLogger().error("Failed to convert certificates in string representation", e);
    }
  }

  /**
   * Reads the live setting from the first SslConnectionFactory found. Certificates are included
   * only when client auth is wanted. Returns null when no connector uses TLS, for example when
   * secure mode is DISABLE.
   */
  public ClientCertAuthSettings getClientCertificateAuthSettings() {
    for (Connector sc : getServer().getConnectors()) {
      for (ConnectionFactory f : sc.getConnectionFactories()) {
        if (f instanceof SslConnectionFactory) {
          SslConnectionFactory sslConnectionFactory = (SslConnectionFactory)f;
          boolean wantClientAuth = sslConnectionFactory.getSslContextFactory().getWantClientAuth();
          return new ClientCertAuthSettings(wantClientAuth, wantClientAuth ? certBase64EncodedList : null);
        }
      }
    }
    return null;
  }

  private ALPNServerConnectionFactory createAlpnProtocolFactory(HttpConnectionFactory httpConnectionFactory) {
    // No protocols are listed. The HTTP/1.1 connection factory's protocol is the default, used
    // when the client does not negotiate through ALPN.
    ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory(new String[0]);
    alpn.setDefaultProtocol(httpConnectionFactory.getProtocol());
    return alpn;
  }


  /**
   * Starts a second server on the installation-time address and port. It is built by the parent's
   * createJettyServer, not this class's override. Its single context redirects every request (the
   * prevent flag is false) to the bundle URL. A start failure is logged at debug, and the server
   * is still returned and stored.
   */
  private Server createRedirectingServiceContainer(@NotNull String installationListenAddress, int installationPort, @NotNull BundleProperties bundleProperties) {
    Server server = super.createJettyServer(installationPort, installationListenAddress, getAllProperties());
    HandlerCollection contextHandler = new ContextHandlerCollection();
    addFilterForRedirectionToBundleServletContainer(contextHandler, bundleProperties, false);
    HandlerCollection rootHandler = new HandlerCollection();
    rootHandler.addHandler(contextHandler);
    server.setHandler(rootHandler);
    try {
      server.start();
    }
    catch (Exception e) {
      getLogger().debug(String.format("Error while starting server on {%s:%s}", installationListenAddress, installationPort), e);
    }
    return server;
  }

  /**
   * Used when redirecting inside the main server, so requests within the bundle base context are
   * left alone.
   */
  private void addFilterForRedirectionToBundleServletContainer(@NotNull HandlerCollection handlerCollection, @NotNull BundleProperties bundleProperties) {
    addFilterForRedirectionToBundleServletContainer(handlerCollection, bundleProperties, true);
  }

  /**
   * Mounts InstallerRedirectingFilter on a root context covering all paths. The bundle's URL,
   * context, address, port and secure mode go in as init parameters.
   */
  private void addFilterForRedirectionToBundleServletContainer(@NotNull HandlerCollection handlerCollection, @NotNull BundleProperties bundleProperties, boolean preventRedirectionFromBundleBaseContext) {
    FilterHolder filterHolder = new FilterHolder(InstallerRedirectingFilter.class);
    filterHolder.setInitParameter("bundleBaseUrl", bundleProperties.getBaseUrl());
    filterHolder.setInitParameter("bundleBaseContext", bundleProperties.getContext());
    filterHolder.setInitParameter("bundleListenPort", Integer.toString(bundleProperties.getListenPort()));
    filterHolder.setInitParameter("bundleListenAddress", bundleProperties.getListenAddress());
    filterHolder.setInitParameter("bundleSecureMode", bundleProperties.getSecureMode());
    filterHolder.setInitParameter("preventRedirectionFromBundleBaseContext", String.valueOf(preventRedirectionFromBundleBaseContext));
    ServletContextHandler ctx = new ServletContextHandler();
    ctx.setContextPath("/");
    ctx.addFilter(filterHolder, "*", null);
    handlerCollection.addHandler(ctx);
  }

  /**
   * Filter that redirects requests to the bundle's configured location, keeping path and query.
   * Its settings come from init parameters, and init fails unless the port parameter is numeric.
   */
  public static class InstallerRedirectingFilter implements Filter {
    static final String BUNDLE_BASE_URL_PARAMETER = "bundleBaseUrl";
    static final String BUNDLE_BASE_CONTEXT_PARAMETER = "bundleBaseContext";
    static final String BUNDLE_BASE_LISTEN_PORT_PARAMETER = "bundleListenPort";
    static final String BUNDLE_BASE_LISTEN_ADDRESS_PARAMETER = "bundleListenAddress";
    static final String BUNDLE_SECURE_MODE_PARAMETER = "bundleSecureMode";
    static final String PREVENT_REDIRECTION_FROM_BUNDLE_BASE_CONTEXT_PARAMETER = "preventRedirectionFromBundleBaseContext";
    private String bundleBaseUrl;
    private String bundleBaseContext;

    private int bundleListenPort;
    private String bundleSecureMode;
    private String bundleListenAddress;
    private boolean preventRedirectionFromBundleBaseContext;

    @Override
    public void init(FilterConfig filterConfig) {
      bundleBaseUrl = filterConfig.getInitParameter(BUNDLE_BASE_URL_PARAMETER);
      bundleBaseContext = filterConfig.getInitParameter(BUNDLE_BASE_CONTEXT_PARAMETER);
      bundleListenPort = Integer.parseInt(filterConfig.getInitParameter(BUNDLE_BASE_LISTEN_PORT_PARAMETER));
      bundleListenAddress = filterConfig.getInitParameter(BUNDLE_BASE_LISTEN_ADDRESS_PARAMETER);
      bundleSecureMode = filterConfig.getInitParameter(BUNDLE_SECURE_MODE_PARAMETER);
      preventRedirectionFromBundleBaseContext = Boolean.valueOf(filterConfig.getInitParameter(PREVENT_REDIRECTION_FROM_BUNDLE_BASE_CONTEXT_PARAMETER));
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
      String requestHost = servletRequest.getServerName();
      String queryString = ((HttpServletRequest)servletRequest).getQueryString();
      String requestURI = ((HttpServletRequest)servletRequest).getRequestURI();
      // Example: URI "/x" with query "y=1" gives "/x?y=1"; a missing URI becomes an empty string.
      String requestPathAndQuery = (requestURI != null ? requestURI : "") + (queryString != null ? "?" + queryString : "");
      // Requests pass through only in shared mode, and only when the bundle context is the root or
      // the path already starts with the base context. Example: with context "/app", a request for
      // "/app/x" continues, while "/x?y=1" is redirected.
      if (preventRedirectionFromBundleBaseContext &&
          (bundleBaseContext.isEmpty() || bundleBaseContext.equals("/") || (requestURI != null && requestURI.startsWith(bundleBaseContext)))) {
        filterChain.doFilter(servletRequest, servletResponse);
        return;
      }
      else {
        URL baseUrl = new URL(bundleBaseUrl);
        String redirectUri;
        if (!requestHost.equalsIgnoreCase(baseUrl.getHost()) && (bundleSecureMode == null || SecureMode.DISABLE.getName().equals(bundleSecureMode))) {
          String redirectToHost = "0.0.0.0".equals(bundleListenAddress) ? requestHost : bundleListenAddress;
          redirectUri = UrlUtil.combineUrls(UrlUtil.constructUrl(servletRequest.getScheme(), redirectToHost, bundleListenPort, bundleBaseContext), requestPathAndQuery);
        }
        else {
          redirectUri = UrlUtil.combineUrls(bundleBaseUrl, requestPathAndQuery);
        }
        ((HttpServletResponse)servletResponse).sendRedirect(redirectUri);
      }
    }

    @Override
    public void destroy() {
    }
  }

  /**
   * Installs a context at the bundle base path that serves error pages for requests aimed at
   * services that are not running yet. This happens only while the bundle is starting and not
   * shutting down. A listener is registered to stop the context when start finishes.
   */
  private void addBundleBaseContextStartupHandler(@NotNull Properties allProperties,
                                                  @NotNull BundleState bundleState,
                                                  @NotNull BundleEnvironment environment,
                                                  @NotNull HandlerCollection handlerCollection) {
    Map<String, ServiceDescriptor> bundledServicesContexts = bundleState.getServices().getServiceDescriptorsMap();
    String bundleBaseContext = bundleState.getProperties().getContext();
    ServletContextHandler bundleBaseContextHandler = new ServletContextHandler() {
      @Override
      public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (baseRequest.isHandled()) {
          return;
        }
        // Requests for the error pages themselves are always served, so the page a 404 points to
        // can load.
        if (request.getServletPath().equals("/bundle/error_pages")) {
          super.doHandle(target, baseRequest, request, response);
          return;
        }
        // Outside startup, or during shutdown, the method ends without handling the request.
        if (bundleState.getServices().isBundleStarting() && !bundleState.getServices().isBundleShutdownInProgress()) {
          // Finds the target service by matching the request path against each service's full
          // context, either exactly or as a prefix followed by a slash; the first match in map
          // order wins. Example: "/app/svc/x" matches "/app/svc" but not "/app/sv". Service
          // containers are skipped, and the service at the base context is kept as the fallback.
          String fullServletPathFromRequest = UrlUtil.combineContexts(request.getContextPath(), request.getServletPath());
          String rootContextServiceId = null;
          String requestedServiceId = null;
          for (ServiceDescriptor service : bundledServicesContexts.values()) {
            if (service.isBundleServiceContainer()) {
              continue;
            }
            String serviceContext = bundleState.getProperties().getFullServiceUrlPath(service);
            if (serviceContext.equals(bundleBaseContext)) {
              rootContextServiceId = service.getId();
              continue;
            }
            if (fullServletPathFromRequest.equals(serviceContext) || fullServletPathFromRequest.startsWith(UrlUtil.ensureEndsWithSlash(serviceContext))) {
              requestedServiceId = service.getId();
              break;
            }
          }
          if (requestedServiceId == null) {
            requestedServiceId = rootContextServiceId;
          }
          if (requestedServiceId != null) {
            // Only a service that is not RUNNING gets the startup handling. A running service, or
            // no match at all, returns without handling, so other handlers serve the request.
            if (!Status.RUNNING.name().equalsIgnoreCase(bundleState.getServices().getServiceStatus(requestedServiceId).getStatus())) {
              super.doHandle(target, baseRequest, request, response);
            }
          }
          return;
        }
      }
    };
    // Uses the same bundle base context that was read above for matching.
    bundleBaseContextHandler.setContextPath(myBundleState.getProperties().getContext());
    ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
    // A 404 from this context is answered with /bundle/error_pages/404.html.
    errorHandler.addErrorPage(HttpServletResponse.SC_NOT_FOUND, UrlUtil.combineContexts("/bundle/error_pages", "/404.html"));
    bundleBaseContextHandler.setErrorHandler(errorHandler);
    ServletHolder errorPagesServletHolder = new ServletHolder(ErrorPagesServlet.class);
    prepareErrorPagesServletInitParameters(allProperties, errorPagesServletHolder);
    // Error page files are served from error_pages under the bundle's internal home.
    bundleBaseContextHandler.setResourceBase(environment.getBundleHomeInternal().resolve("error_pages").toString());
    bundleBaseContextHandler.addServlet(errorPagesServletHolder, "/bundle/error_pages/*");
    myBundleBaseStartupContextHandler = bundleBaseContextHandler;
    handlerCollection.addHandler(myBundleBaseStartupContextHandler);
    bundleState.addStartFinishedListener(new BaseContextStartupDestroyer());
  }

  /**
   * The two product names are mandatory properties. The backend context may be absent, and the
   * what's-new link is set only when the build properties define it.
   */
  private void prepareErrorPagesServletInitParameters(@NotNull Properties allProperties, @NotNull ServletHolder errorPagesServletHolder) {
    errorPagesServletHolder.setInitParameter("product.presentation.name",
                                             PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, "bundle.product.presentation_name"));
    errorPagesServletHolder.setInitParameter("product.short.name",
                                             PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, "bundle.product.name"));
    errorPagesServletHolder.setInitParameter("bundle.backend.context",
                                             PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, "bundleBackend", "context"));
    setInitParameterIfNotNull(errorPagesServletHolder, "product.whats.new.link",
                              myBundleState.getBuildProperties().getBundleProductWhatsNewLink());
  }

  private void setInitParameterIfNotNull(@NotNull ServletHolder errorPagesServletHolder, @NotNull String initParamName, String value) {
    if (value != null) {
      errorPagesServletHolder.setInitParameter(initParamName, value);
    }
  }

  /**
   * Attaches DefaultContextRedirectionFilter to ctx, passing contextPath as its
   * redirectAfterStartUrl parameter.
   */
  private void addDefaultContextRedirectionFilter(@NotNull ServletContextHandler ctx, String contextPath) {
    FilterHolder filterHolder = new FilterHolder(DefaultContextRedirectionFilter.class);
    filterHolder.setInitParameter("redirectAfterStartUrl", contextPath);
    ctx.addFilter(filterHolder, "", null);
  }

  /**
   * Stops the startup context once the bundle reports that start has finished, so services answer
   * directly from then on; a failed stop is only logged. A failed start leaves the context in
   * place, because onFailure does nothing.
   */
  private class BaseContextStartupDestroyer extends OnePerClassListener<StartFinishedEvent> {
    @Override
    public void onSuccess(@NotNull StartFinishedEvent event) {
      try {
        stopServletContext(myBundleBaseStartupContextHandler, null);
      }
      catch (Exception e) {
        getLogger().debug("Failed to stop bundle startup servlet context", e);
      }
    }

    @Override
    public void onFailure(@NotNull StartFinishedEvent event, @NotNull Throwable t) {

    }
  }

  @Nullable
  private String[] getListProperty(@NotNull Properties allProperties, BundleProperty bundleProperty) {
    String propertyValue = allProperties.getProperty(bundleProperty.getPrefixedName());
    final String[] values;
    if (!StringUtils.isEmpty(propertyValue)) {
      values = propertyValue.replace(" ", "").split(",");
    }
    else {
      values = null;
    }
    return values;
  }
}
