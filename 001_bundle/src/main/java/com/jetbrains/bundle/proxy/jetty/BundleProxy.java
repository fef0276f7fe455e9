/*
 * Builds and tunes the embedded Jetty server that fronts the bundle. It adds request handlers for
 * installation-time redirects, the starting-page redirect, the root-context redirect and a startup
 * error-page context, builds a plain or TLS connector (HTTP/2 and HTTP/1.1 over ALPN), and adds a
 * proxy context for each separately running service once it reports started. Client-certificate
 * settings are kept in three places that move together: the live SslContextFactory trust store, an
 * enabled flag in a properties file, and prefixed aliases in the additional keystore. CORS origins
 * for service contexts come from the configuration wizard URL and the local host names. JVM
 * options declared by bundled services are merged into system properties in beforeStart.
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
import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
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

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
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

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
 * Extends the Jetty services container with proxy, redirect, TLS and client-certificate handling;
 * the settings service interface is served from the clientCertAuthSettings cache, which
 * setClientCertificateAuthSettings refreshes each time it reconfigures an SslContextFactory.
 */
public class BundleProxy extends BundleJettyServicesContainer implements ClientCertificateAuthSettingsService {

  /**
   * Key in client_auth.properties whose value is parsed with Boolean.parseBoolean, so a missing
   * key or any text other than "true" (in any case) means client-certificate authentication is
   * off.
   */
  private static final String CLIENT_CERT_AUTH_ENABLED_PROPERTY = "client.auth.enabled";
  /**
   * Client certificates are stored in the additional keystore as this prefix plus a list index,
   * e.g. clientauthcert0 and clientauthcert1; any alias whose lowercased form starts with the
   * prefix counts as one and is removed before a new set is written.
   */
  private static final String CLIENT_AUTH_CERT_NAME_PREFIX = "clientauthcert";

  @NotNull
  private final BundleState myBundleState;

  /**
   * Separate Jetty server bound to the installation address and port; it is only set by
   * addInstallationTimeServletContainerIfNeeded, stays null otherwise, and is stopped on its own
   * in shutdown because the base container does not own it.
   */
  private org.eclipse.jetty.server.Server redirectingContainer;
  /**
   * Kept so BaseContextStartupDestroyer can stop this context once the bundle has finished
   * starting; it is set in addBundleBaseContextStartupHandler during getHandlerCollection.
   */
  private ServletContextHandler myBundleBaseStartupContextHandler;
  /**
   * Null until a TLS connector has been configured with client-auth settings; it stays null when
   * secure mode is disabled or when auth is enabled in the file but no stored certificate was
   * found.
   */
  @Nullable
  private ClientCertAuthSettings clientCertAuthSettings;


  public BundleProxy(@NotNull ServicesHolder servicesHolder, @NotNull BundleState bundleState) {
    super(servicesHolder, bundleState.getContextHolder());
    myBundleState = bundleState;
  }

  @Override
  @NotNull
  protected HandlerCollection getHandlerCollection(@NotNull Properties allProperties, @NotNull org.eclipse.jetty.server.Server server) throws StartupException, IOException {
    // The base collection is built first and the helpers below only append to it; the anonymous
    // handlers they add check isHandled so that a request already served by an earlier handler is
    // left alone.
    final HandlerCollection handlerCollection = super.getHandlerCollection(allProperties, server);

    // Installation settings come from the bundle state, not from allProperties, because they
    // describe the installer's listener rather than the configured services.
    addInstallationTimeServletContainerIfNeeded(myBundleState.getProperties(), myBundleState.getEnvironment(), handlerCollection);

    addFilterFromStartingPageContextIfNeeded(allProperties, handlerCollection);

    addHandlerForRedirectionFromRootContextIfNeeded(allProperties, handlerCollection);

    // Added last, so it only acts on requests that none of the earlier handlers has marked as
    // handled.
    addBundleBaseContextStartupHandler(allProperties, myBundleState, myBundleState.getEnvironment(), handlerCollection);

    return handlerCollection;
  }

  @NotNull
  @Override
  protected org.eclipse.jetty.server.Server createServer(Properties allProperties) throws Exception {
    org.eclipse.jetty.server.Server server = super.createServer(allProperties);

    // The fallback is only appended when virtual hosts are configured; the cast expects the
    // server's root handler to be a HandlerCollection, and the new handler answers 403 for
    // requests that reach it under the bundle context.
    if (resolveVirtualHosts(allProperties).length > 0) {
      ((HandlerCollection)server.getHandler()).addHandler(new VirtualHostsFallbackHandler());
    }
    return server;
  }

  /**
   * Adds Jetty's SecuredRedirectHandler only when secure mode is TLS and the HTTP-redirect flag is
   * "true"; this matches the extra plain HTTP connector that createJettyServer adds under the same
   * flag, so plain requests get redirected to the secure port.
   */
  protected void addSecureHandler(@NotNull HandlerCollection handlerCollection, @NotNull Properties allProperties) {
    final String secureMode = getMandatoryProperty(BundleProperty.SECURE_MODE.getPrefixedName(), allProperties);
    if (secureMode.equals(SecureMode.TLS.getName())
        && Boolean.parseBoolean(allProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getPrefixedName()))) {
      handlerCollection.addHandler(new SecuredRedirectHandler());
    }
  }

  private void addHandlerForRedirectionFromRootContextIfNeeded(@NotNull Properties allProperties,
                                                               HandlerCollection handlerCollection) {
    // The configuration wizard, when it is among the registered services, takes precedence over
    // the configured "default.service" as the redirect target for the bare base context.
    final String serviceToRedirectFromRootContext =
      getServicesHolder().getSortedServicesIds().contains("configurationWizard")
        ? "configurationWizard"
        : PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, "default.service");
    // Nothing is added when there is no target or the target is not a registered service, since
    // its context property could not be resolved.
    if (serviceToRedirectFromRootContext != null &&
        getServicesHolder().getSortedServicesIds().contains(serviceToRedirectFromRootContext)) {

      final String contextPath = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, serviceToRedirectFromRootContext, "context");
      final String bundleBaseServletContext = myBundleState.getProperties().getContext();

      final Map<String, String> servicesContexts = PropertiesBasedConfigurationHelper.getHelper().getServicesPropertyValue(allProperties, "context");
      // Example: base context "/" with services at "/hub" and "/youtrack" adds a redirector on
      // "/"; if one service itself sits at "/", no redirector is added because that service
      // already owns the base context.
      if (!servicesContexts.values().contains(bundleBaseServletContext)) {
        // add context redirector if Bundle base context does not match any of the service's contexts
        ServletContextHandler defaultContextRedirector = new ServletContextHandler() {
          @Override
          public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
            // HandlerCollection offers the request to every handler, so this skips requests that
            // an earlier handler has already answered.
            if (baseRequest.isHandled()) return;

            // Only an empty servlet path, i.e. the bare base context, is redirected; deeper paths
            // fall through without a response. Example: "/?a=1" with target context "/hub" is sent
            // to "/hub?a=1", keeping the query string.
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
    // The starting-page redirect is needed when the startingPage service is disabled or has no id;
    // the target is the service Services.getAfterStartService picks, and its context property must
    // be present.
    if (!PropertiesBasedConfigurationHelper.getHelper().isServiceEnabled(allProperties, "startingPage")
        || null == PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, "startingPage", "id")) {
      ServiceDescriptor serviceForRedirectionFromStartingPageContext = Services.getAfterStartService(allProperties, getServiceDescriptorsMap(getServicesHolder().getSortedServiceDescriptors()));
      String serviceContext = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, serviceForRedirectionFromStartingPageContext.getId(), "context");
      FilterHolder filterHolder = new FilterHolder(RedirectingFilter.class);
      // A trailing slash is forced, e.g. "/hub" becomes "/hub/", so the redirect lands inside the
      // service context.
      filterHolder.setInitParameter("redirectAfterStartUrl", UrlUtil.ensureEndsWithSlash(serviceContext));
      ServletContextHandler bundledStartingPageRedirector = new ServletContextHandler();
      // The empty mapping "" matches only the context root, so just the bare starting-page path is
      // redirected and nothing below it.
      bundledStartingPageRedirector.setContextPath(myBundleState.getProperties().getFullServiceUrlPath("/bundle/starting"));
      bundledStartingPageRedirector.addFilter(filterHolder, "", null);
      handlerCollection.addHandler(bundledStartingPageRedirector);
    }
  }

  /**
   * @return the list of services, that should be proxied
   */
  @NotNull
  private Collection<String> getAllProxiedServices(@NotNull Properties properties) {
    // Services hosted inside this process's default container are served directly and need no
    // proxy.
    final Collection<String> bundledInDefaultServiceContainer =
      // Get all bundled services from default service container
      PropertiesBasedConfigurationHelper.getHelper().getBundledInProcessServices(properties, properties.getProperty("id"));

    // all bundle service containers
    final Collection<String> bundleServiceContainers = PropertiesBasedConfigurationHelper.getHelper().getAllBundleServiceContainers(properties);

    // Proxied services are every configured service minus those bundled in the default container
    // and minus the service containers themselves.
    final Collection<String> allProxiedServices = PropertiesBasedConfigurationHelper.getHelper().getServices(properties);
    allProxiedServices.removeAll(bundledInDefaultServiceContainer);
    allProxiedServices.removeAll(bundleServiceContainers);
    return allProxiedServices;
  }

  @Override
  protected WebAppContext addServiceToBundleProcess(Properties allProperties, String serviceId, org.eclipse.jetty.server.Server server)
        throws StartupException, IOException {
    // Services deployed inside the bundle process get the same security-header and CORS filters
    // that proxy contexts get in addProxyRule.
    final WebAppContext bundledServiceWebContext = super.addServiceToBundleProcess(allProperties, serviceId, server);
    addCorsFilter(bundledServiceWebContext, allProperties);
    return bundledServiceWebContext;
  }

  @Override
  public void beforeStart(@NotNull Properties properties) {
    super.beforeStart(properties);

    // Runs right after the base beforeStart so the merged JVM options are in place through the
    // rest of startup.
    applyJvmOptionsOfBundledServices(properties);
  }

  /**
   * Collects a map from property name to (service id to value), then applies each property once.
   * Example: services A and B both declare foo=1, so foo is set to 1; A declares foo=1 and B
   * foo=2, so a warning is logged and foo stays unset; foo already set to 1 in the JVM and C
   * declares foo=2, so C's value is ignored with a warning.
   */
  private void applyJvmOptionsOfBundledServices(Properties allProperties) {
    Set<String> allBundledServices = PropertiesBasedConfigurationHelper.getHelper().getAllBundledServices(allProperties).keySet();

    Map<String, Map<String, String>> systemProperties = new HashMap<>();
    for (String bundledService : allBundledServices) {
      Service service = getServicesHolder().getService(bundledService);
      // Services listed in the configuration but not registered in the holder are skipped.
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

    for (String systemProperty : systemProperties.keySet()) {
      final Map<String, String> propertyValuesByServices = systemProperties.get(systemProperty);
      // A value already present in the JVM always wins; services that agree with it are silent and
      // only differing ones are warned about.
      final String alreadySetValue = System.getProperty(systemProperty);
      if (alreadySetValue != null) {
        for (String serviceId : propertyValuesByServices.keySet()) {
          final String servicePropertyValue = propertyValuesByServices.get(serviceId);
          if (!alreadySetValue.equals(servicePropertyValue)) {
            getLogger().warn(String.format("Ignoring JVM option [%s=%s] of bundled service [%s], this property has already been set in Bundle to value [%s]",
                                           systemProperty, servicePropertyValue, serviceId, alreadySetValue));
          }
        }
      }
      else {
        // Exactly one distinct value means every declaring service agrees, so it is safe to set.
        if (new HashSet<>(propertyValuesByServices.values()).size() == 1) {
          final String servicePropertyValue = propertyValuesByServices.values().iterator().next();
          System.setProperty(systemProperty, servicePropertyValue);
          getLogger().debug(String.format("JVM option [%s=%s] defined for bundled service%s %s is set",
                                          systemProperty, servicePropertyValue, propertyValuesByServices.size() > 1 ? "s" : "",
                                          new HashSet<>(propertyValuesByServices.keySet()).toString()));
        }
        else {
          getLogger().warn(String.format("Ignoring JVM option [%s]. It has got different values in different bundled services: %s%s",
                                         systemProperty, System.lineSeparator(), propertyValuesByServices.toString()));
        }
      }
    }
  }

  /**
   * Returns an empty map on any failure so that one service without the command or with a failing
   * command does not stop the others from being merged; command failures warn, other runtime
   * errors log at debug.
   */
  private Map<String, String> getServiceSystemProperties(Service service) {
    try {
      return service.listSystemProperties();
    } catch (StatusException | ExecuteServiceCommandException e) {
      getLogger().warn("Execution of command [list jvm-options] failed: " + e.getMessage());
    } catch (RuntimeException e) {
      getLogger().debug(String.format("Either service %s doesn't support command [list jvm-options] or it failed to execute",
              service.getDescriptor().getId()), e);
    }
    return Collections.emptyMap();
  }

  /**
   * Builds a context at the service's own path whose servlet forwards everything to the service's
   * host and port under the same path; returns null when context or port is missing. Example:
   * context "/youtrack", host localhost, port "8081" gives a proxy target on localhost port 8081
   * with path "/youtrack". A non-numeric port throws NumberFormatException.
   */
  private ServletContextHandler addProxyRule(@NotNull String proxiedServiceId, Properties allProperties) {
    final String serviceContext = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, proxiedServiceId, "context");
    final String servicePortString = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, proxiedServiceId, "port");
    final String serviceHostString = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, proxiedServiceId, "host");
    if (serviceContext != null && servicePortString != null) {
      final ServletContextHandler context = new ServletContextHandler(null, serviceContext);
      // Virtual-host restrictions and filters are set before the servlet is added, so proxied
      // requests get the same host checks and response headers as bundled ones.
      setVirtualHosts(context, allProperties);
      addCorsFilter(context, allProperties);

      int servicePort = Integer.parseInt(servicePortString);
      String to = "http://" + serviceHostString + ":" + servicePort + serviceContext;

      getLogger().debug(String.format("Adding proxy route from '%s' to '%s'", serviceContext, to));
      ServletHolder servletHolder = new ServletHolder(new ProxyServlet(proxiedServiceId));
      // Targets, timeouts and buffer sizes reach the proxy servlet only as init parameters; timing
      // and buffer values are shared with the base container's own settings.
      servletHolder.setInitParameter("proxyTo", to);
      servletHolder.setInitParameter("maxThreads", "1024");
      servletHolder.setInitParameter("idleTimeout", getIdleTimeout().toString());
      servletHolder.setInitParameter("timeout", String.valueOf(REQUEST_TIMEOUT_MS));
      servletHolder.setInitParameter("requestBufferSize", getRequestHeaderBufferSize().toString());
      servletHolder.setInitParameter("responseBufferSize", getResponseHeaderBufferSize().toString());
      context.addServlet(servletHolder, "/*");

      return context;
    }
    return null;
  }

  /**
   * Adds the security response-headers filter unless secure mode is disabled, then a CORS filter
   * plus the one-time-origin filter; it expects the secure-mode property to be present.
   */
  private void addCorsFilter(ServletContextHandler context, Properties properties) {
    if (!properties.getProperty(BundleProperty.SECURE_MODE.getPrefixedName()).equals(SecureMode.DISABLE.getName())) {
      FilterHolder secureFilter = new FilterHolder(BundleSecurityResponseHeadersFilter.class);
      context.addFilter(secureFilter, "*", EnumSet.allOf(DispatcherType.class));
    }

    final String allowedOrigins;
    // While the configuration wizard service is registered every origin is allowed; otherwise
    // origins are derived from the wizard URL and the additional-CORS option, and no CORS filter
    // is added when that list is blank.
    if (getServicesHolder().getService("configurationWizard") != null) {
      allowedOrigins = "*";
    }
    else {
      allowedOrigins = getConfigWizardCorsAllowedOrigins(properties);
      if (allowedOrigins.trim().isEmpty()) {
        return;
      }
    }

    final FilterHolder corsFilterHolder = new FilterHolder(CrossOriginFilter.class);
    // allowedOrigins is the comma-separated list built by getConfigWizardCorsAllowedOrigins, or
    // "*" when the wizard service is registered.
    corsFilterHolder.setInitParameter("allowedOrigins", allowedOrigins);
    corsFilterHolder.setInitParameter("exposedHeaders", "X-Cache-Date, X-Atmosphere-tracking-id");
    corsFilterHolder.setInitParameter("allowedHeaders", "X-Requested-With, Content-Type, Accept, Origin, cache-control, expires, pragma");
    context.addFilter(corsFilterHolder, "*", EnumSet.allOf(DispatcherType.class));

    // AllowOriginOneTime filter should apply to all requests
    FilterHolder allowOriginOneTimeHolder = new FilterHolder(AllowOriginOneTimeFilter.class);
    context.addFilter(allowOriginOneTimeHolder, "*", EnumSet.allOf(DispatcherType.class));
  }

  /**
   * Builds a comma-separated origin list: the wizard base URL as stored first, then the additional
   * origins, then origins for the wizard's client URL and for each local host name paired with
   * both the wizard URL and the internal URL. Each step that cannot resolve a name or parse a URL
   * is logged and skipped, so the list is always returned.
   */
  @NotNull
  private String getConfigWizardCorsAllowedOrigins(Properties properties) {
    final String wizardBaseUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, "configurationWizard", "wizard-url");
    StringBuilder configWizardUrls = new StringBuilder();
    // Without a wizard URL only the additional origins from the JVM option are returned, and that
    // may be empty, in which case addCorsFilter adds no CORS filter.
    if (wizardBaseUrl == null) {
      addAdditionalCorsAllowedOrigins(configWizardUrls);
      return configWizardUrls.toString();
    }

    configWizardUrls.append(wizardBaseUrl);

    addAdditionalCorsAllowedOrigins(configWizardUrls);

    // The client URL the wizard recorded contributes its own host, keeping that URL's protocol and
    // port.
    final String wizardActualClientUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, "configurationWizard", "wizard-actual-client-url");
    if (wizardActualClientUrl != null) {
      try {
        final URL url = new URL(wizardActualClientUrl);
        addNewAllowedOrigin(url, configWizardUrls, url.getHost());
      } catch (MalformedURLException e) {
        getLogger().debug(String.format("Malformed URL [%s] was stored by Wizard in property '%s'", wizardActualClientUrl, "wizard-actual-client-url"));
      }
    }

    final URL url;
    try {
      url = new URL(wizardBaseUrl);
    } catch (MalformedURLException e) {
      // The remaining origins all reuse the base URL's protocol and port, so a malformed base URL
      // ends the list here.
      return configWizardUrls.toString();
    }

    addNewAllowedOrigin(url, configWizardUrls, url.getHost());

    URL internalUrl = null;
    try {
      String internalUrlAsString = UrlUtil.constructUrl("http", "127.0.0.1", Integer.parseInt(properties.getProperty(BundleProperty.LISTEN_PORT.getPrefixedName())), url.getPath());
      internalUrl = new URL(internalUrlAsString);
    } catch (MalformedURLException | NumberFormatException e) {
      getLogger().debug("Can not construct internal URL of Configuration Wizard service: " + e.getMessage(), e);
    }

    try {
      // The fully qualified local name is paired with both the external wizard URL and the
      // internal URL.
      final String canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
      addNewAllowedOrigin(url, configWizardUrls, canonicalHostName);
      addNewAllowedOrigin(internalUrl, configWizardUrls, canonicalHostName);
    } catch (UnknownHostException e) {
      getLogger().debug("Can not get fully qualified domain name address of Configuration Wizard server: " + e.getMessage(), e);
    }

    try {
      // The plain local host name and its IP address are added for both URLs as well, since a
      // browser may reach the wizard by any of them.
      final InetAddress hostAddress = InetAddress.getLocalHost();
      addNewAllowedOrigin(url, configWizardUrls, hostAddress.getHostAddress());
      addNewAllowedOrigin(url, configWizardUrls, hostAddress.getHostName());

      addNewAllowedOrigin(internalUrl, configWizardUrls, hostAddress.getHostAddress());
      addNewAllowedOrigin(internalUrl, configWizardUrls, hostAddress.getHostName());
    } catch (UnknownHostException e) {
      getLogger().debug("Can not get local host name address of Configuration Wizard server: " + e.getMessage(), e);
    }
    // The loopback address and its name need no lookup that could fail, so they are always added
    // for both URLs.
    final InetAddress loopBackAddress = InetAddress.getLoopbackAddress();
    addNewAllowedOrigin(url, configWizardUrls, loopBackAddress.getHostAddress());
    addNewAllowedOrigin(url, configWizardUrls, loopBackAddress.getHostName());

    addNewAllowedOrigin(internalUrl, configWizardUrls, loopBackAddress.getHostAddress());
    addNewAllowedOrigin(internalUrl, configWizardUrls, loopBackAddress.getHostName());

    return configWizardUrls.toString();
  }

  /**
   * Reads a space-separated list from the additional-CORS JVM option and appends each entry's
   * origin; blank tokens from repeated spaces are skipped and malformed entries are logged as
   * errors without stopping the rest.
   */
  private void addAdditionalCorsAllowedOrigins(StringBuilder configWizardUrls) {
    final String additionalCors = BundleJvmOption.ADDITIONAL_CORS.get();
    if (additionalCors != null) {
      final String[] additionalUrls = additionalCors.split(" ");

      for (String additionalUrl : additionalUrls) {
        if (!additionalUrl.trim().isEmpty()) {
          try {
            final URL url = new URL(additionalUrl);
            addNewAllowedOrigin(url, configWizardUrls, url.getHost());
          } catch (MalformedURLException e) {
            getLogger().error(String.format("Malformed URL [%s]", additionalUrl));
          }
        }
      }
    }
  }

  /**
   * Appends ",origin" built from the URL's protocol and port with the host replaced and the path
   * dropped, lowercased. Example: an http URL on port 8080 with path "/setup" and host "Srv.Local"
   * appends http, srv.local and port 8080 with no path; with no explicit port getPort is -1 and
   * the port is left out. A null URL appends nothing.
   */
  private void addNewAllowedOrigin(URL url, StringBuilder configWizardUrls, String newHost) {
    if (url == null) return;
    try {
      final String domainNameUrl = new URL(url.getProtocol(), newHost, url.getPort(), "").toString();
      configWizardUrls.append(",").append(domainNameUrl.toLowerCase());
    } catch (MalformedURLException e) {
      getLogger().debug("Can not compose URL: " + e.getMessage(), e);
    }
  }


  /**
   * Keys descriptors by id; if two share an id the later one in the list replaces the earlier.
   */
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
    // The base container shuts down first; the redirecting server is stopped afterwards and any
    // error there is only logged, so the suggested exit code is returned unchanged.
    super.shutdown(force, suggestedExitCode);
    if (redirectingContainer != null) {
      try {
        redirectingContainer.stop();
      } catch (Throwable e) {
        getLogger().debug("Could not stop redirecting servlet container", e);
      }
    }

    return suggestedExitCode;
  }

  /**
   * Keeps the installer's address reachable after installation: either a redirect filter in the
   * main server or a separate redirecting server on the installation address and port. It only
   * acts when the installation config has both address and port and was modified less than 3600000
   * ms (one hour) ago or has no modification date.
   */
  private void addInstallationTimeServletContainerIfNeeded(BundleProperties bundleProperties,
                                                           BundleEnvironment environment,
                                                           HandlerCollection handlerCollection) {
    Date installationConfigLastModifiedDate = environment.getInstallationConfig().getFileLastModifiedDate();
    String installationListenAddress = environment.getInstallationConfig().getListenAddress();
    Integer installationListenPort = environment.getInstallationConfig().getInstallationPort();
    if (installationListenAddress != null && installationListenPort != null
        && (installationConfigLastModifiedDate == null
            || (System.currentTimeMillis() - installationConfigLastModifiedDate.getTime()) < 3600000L)) {
      // Addresses are compared ignoring case; the cases below decide whether the main server
      // already listens where the installer did.
      if (!bundleProperties.getListenAddress().equalsIgnoreCase(installationListenAddress)) {
        // Same port on a different address: whether both can be bound depends on which side
        // listens on all interfaces.
        if (bundleProperties.getListenPort() == installationListenPort) {
          // product listens on all addresses at the installation port,
          // so we add filter for redirection to service within non-root context
          if (bundleProperties.getListenAddress().equals("0.0.0.0")) {
            String bundleBaseContext = bundleProperties.getContext();
            if (!bundleBaseContext.isEmpty() && !bundleBaseContext.equals("/")) {
              addFilterForRedirectionToBundleServletContainer(handlerCollection, bundleProperties);
            }
          }
          else {
            // The installer used all interfaces on the port the product now holds on one address,
            // so a second listener cannot be bound and only a warning is logged.
            if (installationListenAddress.equals("0.0.0.0")) {
              getLogger().warn(String.format("Can't start listening on {%s:%s}, because product has already occupied {%s:%s}",
                                             installationListenAddress, installationListenPort, bundleProperties.getListenAddress(),
                                             bundleProperties.getListenPort()));
            }
            else {
              // Two specific addresses on the same port can both be bound, so a separate
              // redirecting server is started.
              redirectingContainer = createRedirectingServiceContainer(installationListenAddress, installationListenPort, bundleProperties);
            }
          }
        }
        else {
          // Different address and different port never collide, so a separate redirecting server
          // is started.
          redirectingContainer = createRedirectingServiceContainer(installationListenAddress, installationListenPort, bundleProperties);
        }
      }
      else { // installation listen address equals product listen address
        if (bundleProperties.getListenPort() != installationListenPort) {
          // Same address on a different port: a separate server is needed to answer on the old
          // port.
          redirectingContainer = createRedirectingServiceContainer(installationListenAddress, installationListenPort, bundleProperties);
        }
        else { // listen address equals and listen port equals
          // Same address and port: the main server already answers there, so only a filter is
          // added, and only when the base context is not the root.
          String bundleBaseContext = bundleProperties.getContext();
          if (!bundleBaseContext.isEmpty() && !bundleBaseContext.equals("/")) {
            addFilterForRedirectionToBundleServletContainer(handlerCollection, bundleProperties);
          }
        }
      }
    }
  }

  @Override
  public org.eclipse.jetty.server.Server createJettyServer(int listenPort, @NotNull String listenAddress, @NotNull Properties allProperties) {
    // Stop timeout is 5000 ms, so shutdown waits at most that long for the server to stop
    // gracefully.
    org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server();

    server.setStopTimeout(5000L);

    List<Connector> connectors = new ArrayList<>();

    final String secureMode = getMandatoryProperty(BundleProperty.SECURE_MODE.getPrefixedName(), allProperties);
    // Disabled secure mode gives a single plain HTTP connector; otherwise the TLS connector, plus
    // an optional plain redirect connector.
    if (secureMode.equals(SecureMode.DISABLE.getName())) {
      connectors.add(buildHttpServerConnector(listenPort, listenAddress, server));
    }
    else {
      ServerConnector sslConnector = buildSslConnector(listenPort, listenAddress, allProperties, server);
      connectors.add(sslConnector);
      boolean isRedirectionFromHttpEnabled = Boolean.parseBoolean(allProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getPrefixedName()));
      if (isRedirectionFromHttpEnabled) {
        // The redirect port becomes mandatory once the flag is "true"; a non-numeric value throws
        // NumberFormatException. The TLS listen port is passed as the connector's fourth argument.
        int nonSecureRedirectPort = Integer.parseInt(getMandatoryProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getPrefixedName(), allProperties));
        ServerConnector nonSecureRedirectConnector = buildHttpServerConnector(nonSecureRedirectPort, listenAddress, server, listenPort);
        connectors.add(nonSecureRedirectConnector);
      }
    }
    // setConnectors replaces any connectors the server had, so exactly the ones built here are
    // used.
    server.setConnectors(connectors.toArray(new Connector[] {}));

    return server;
  }

  /**
   * Builds a TLS connector that serves HTTP/2 or HTTP/1.1 over ALPN, using the additional keystore
   * trimmed to the server entry and the configured protocol and cipher lists.
   */
  @NotNull
  private ServerConnector buildSslConnector(int listenPort,
                                            @NotNull String listenAddress,
                                            @NotNull Properties allProperties,
                                            org.eclipse.jetty.server.Server server) {

    HttpConfiguration http = new HttpConfiguration();
    http.setSecurePort(listenPort);
    http.setSecureScheme("https");
    // Neither an X-Powered-By header nor the Jetty version is sent in responses.
    http.setSendXPoweredBy(false);
    http.setSendServerVersion(false);
    http.setRequestHeaderSize(getRequestHeaderBufferSize());
    http.setResponseHeaderSize(getResponseHeaderBufferSize());

    // Jetty applies forwarded headers from a fronting proxy to the request and then marks the
    // request secure with TLS session attributes.
    http.addCustomizer(new ForwardedRequestCustomizer());
    http.addCustomizer(new SecureRequestCustomizer());

    // The factory subclass below wraps the JDK trust managers; see
    // TrustAllClientsSslContextFactory for how chains are checked.
    SslContextFactory sslContextFactory = new TrustAllClientsSslContextFactory();
    final String keyStorePassword = getMandatoryProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName(), allProperties);
    KeyStore keyStore = loadAdditionalKeystoreWithServerCertificateOnly(allProperties);
    sslContextFactory.setKeyStore(keyStore);
    // The same trimmed keystore is the initial trust store; setClientCertificateAuthSettings
    // replaces it with a store of client certificates when client auth is enabled.
    sslContextFactory.setTrustStore(keyStore);
    // The alias is lowercased here while loadAdditionalKeystoreWithServerCertificateOnly matches
    // it ignoring case, so either stored spelling is found.
    sslContextFactory.setCertAlias("secureKeyStoreAlias".toLowerCase());
    sslContextFactory.setKeyManagerPassword(keyStorePassword);

    // Each list is null when its property is unset or empty, and then the factory keeps Jetty's
    // defaults for that setting.
    String[] protocols = getListProperty(allProperties, BundleProperty.TLS_PROTOCOLS);
    String[] excludeProtocols = getListProperty(allProperties, BundleProperty.TLS_EXCLUDE_PROTOCOLS);
    String[] cipherSuites = getListProperty(allProperties, BundleProperty.TLS_CIPHER_SUITE);
    String[] excludeCipherSuites = getListProperty(allProperties, BundleProperty.TLS_EXCLUDE_CIPHER_SUITE);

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

    sslContextFactory.setRenegotiationAllowed(false);

    // Cipher suites are ordered with Jetty's HTTP/2 comparator and the server's order is enforced,
    // so HTTP/2-compatible suites are preferred during negotiation.
    sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
    sslContextFactory.setUseCipherSuitesOrder(true);
    // TLSv1.3 is excluded on top of any configured exclusions, even when it appears in the
    // included protocols.
    sslContextFactory.addExcludeProtocols("TLSv1.3");

    // allow client to skip client certificate authentication
    // if that is configured
    setClientCertificateAuthSettings(sslContextFactory);

    // HTTP/1.1 and HTTP/2 share one HttpConfiguration, so header sizes and customizers are the
    // same for both protocols.
    HttpConnectionFactory httpFactory = new HttpConnectionFactory(http);
    HTTP2ServerConnectionFactory http2Factory = new HTTP2ServerConnectionFactory(http);
    // The ALPN factory lists no protocols here; clients that negotiate nothing fall back to the
    // HTTP/1.1 protocol set as its default.
    ALPNServerConnectionFactory alpn = createAlpnProtocolFactory(httpFactory);

    // After the TLS handshake the connection is handed to the protocol named by ALPN, which then
    // picks h2 or HTTP/1.1.
    SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());
    // Factory order matters: ssl first, then ALPN, then the protocols ALPN can select.
    ServerConnector sslConnector = new ServerConnector(server, ssl, alpn, http2Factory, httpFactory);
    sslConnector.setHost(listenAddress);
    sslConnector.setPort(listenPort);
    sslConnector.setIdleTimeout(getIdleTimeout());
    return sslConnector;
  }

  /**
   * Loads the additional keystore and deletes every alias except the server entry (compared
   * ignoring case), so client-auth certificates stored in the same file are not offered as keys or
   * trusted. Only this in-memory copy is changed; nothing is saved. Any failure becomes an
   * IllegalStateException, which aborts building the connector.
   */
  @NotNull
  private KeyStore loadAdditionalKeystoreWithServerCertificateOnly(@NotNull Properties allProperties) {
    try {
      KeyStore keyStore = AdditionalKeystore.loadAsKeystore(allProperties);
      for (String alias : Collections.list(keyStore.aliases())) {
        if (alias != null && !alias.equalsIgnoreCase("secureKeyStoreAlias")) {
          keyStore.deleteEntry(alias);
        }
      }
      return keyStore;
    }
    catch (Exception e) {
      throw new IllegalStateException("Failed loading internal keystore", e);
    }
  }

  /**
   * Applies new client-auth settings at runtime: parses the PEM list, reconfigures the first
   * SslConnectionFactory found, reloads its context and only then persists the settings. A null
   * list becomes empty, which with auth enabled fails in setClientCertificateAuthSettings and
   * surfaces as a RuntimeException. Without a TLS connector nothing happens.
   */
  public void changeClientCertificateAuthSettings(boolean enableCertificateAuth, List<String> certPemEncoded) {
    final org.eclipse.jetty.server.Server server = getServer();
    for (Connector sc : server.getConnectors()) {
      for (ConnectionFactory f : sc.getConnectionFactories()) {
        if (f instanceof SslConnectionFactory) {
          try {
            SslConnectionFactory sslConnectionFactory = (SslConnectionFactory)f;
            // Parsing happens before the factory is touched, so bad PEM input leaves the running
            // settings as they were.
            List<Certificate> certificates = certPemEncoded != null ? CertificateInfo.parseCertificates(certPemEncoded) : Collections.emptyList();
            setClientCertificateAuthSettings(sslConnectionFactory.getSslContextFactory(), enableCertificateAuth, certificates);

            // reload invokes the consumer and reinitializes the SSL context, so the new trust
            // store and want-client-auth flag apply to later handshakes.
            sslConnectionFactory.getSslContextFactory().reload(sslContextFactory -> getLogger().debug(String.format("Start reloading SSLContextFactory [enableCertificateAuth=%s]", enableCertificateAuth)));
            persistClientCertAuthSettings(enableCertificateAuth, certificates);
          }
          catch (Exception e) {
            getLogger().error("Failed to reload SSLContextFactory", e);
            throw new RuntimeException("Failed to reload SSLContextFactory", e);
          }
          // Handling stops after the first SslConnectionFactory found.
          return;
        }
      }
    }
  }

  /**
   * Writes the enabled flag first and the certificates only when enabling; disabling leaves stored
   * certificates in the keystore. Failures are logged at debug and do not undo the live change.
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

  /**
   * A missing file or key reads as false.
   */
  private boolean isClientCertificatesAuthEnabled() {
    Properties properties = loadClientAuthProperties();
    return Boolean.parseBoolean(properties.getProperty(CLIENT_CERT_AUTH_ENABLED_PROPERTY));
  }

  private Properties loadClientAuthProperties() {
    File configFilePath = getClientAuthConfig();
    // Starts from empty properties when the file does not exist yet, so the first write creates
    // it.
    return Files.exists(configFilePath.toPath()) ? ConfiguratorUtils.loadPropertiesFile(configFilePath) : new Properties();
  }

  private void storeClientCertificateAuthEnabledFlag(boolean enabled) {
    // Read-modify-write, so other keys in the file are kept.
    Properties properties = loadClientAuthProperties();
    properties.setProperty(CLIENT_CERT_AUTH_ENABLED_PROPERTY, String.valueOf(enabled));
    ConfiguratorUtils.savePropertiesFile(getClientAuthConfig(), properties);
  }

  @NotNull
  private File getClientAuthConfig() {
    // The file lives in the internal configuration directory of "bundleProcess".
    File confDir = myBundleState.getEnvironment().getInternalServiceConfDir("bundleProcess");
    return confDir.toPath().resolve("client_auth.properties").toFile();
  }

  /**
   * Replaces the stored client certificates: loads the keystore, deletes all prefixed aliases,
   * adds the new list and saves. If loading fails, the error is already logged and nothing
   * changes.
   */
  private void storeClientAuthCertificatesInAdditionalKeystore(@NotNull List<Certificate> certificates) throws KeyStoreException {
    Properties allProperties = getAllProperties();
    KeyStore keystore = loadAdditionalKeystore(allProperties);
    if (keystore == null) {
      return;
    }

    // remove all previous client authentication certificates from keystore
    iterateThroughClientAuthCertificates(keystore, KeyStore::deleteEntry);

    // add new client authentication certificates to keystore
    addClientAuthCertificates(keystore, certificates);

    // Properties are fetched again for saving, and a save failure is only logged.
    saveAdditionalKeystore(keystore, getAllProperties());
  }

  /**
   * Numbering follows list order, e.g. three certificates become prefix0..prefix2;
   * setCertificateEntry overwrites an existing entry with the same alias.
   */
  private void addClientAuthCertificates(@NotNull KeyStore keyStore, @NotNull List<Certificate> certificates) throws KeyStoreException {
    for (int i = 0; i < certificates.size(); i++) {
      keyStore.setCertificateEntry(CLIENT_AUTH_CERT_NAME_PREFIX + i, certificates.get(i));
    }
  }

  /**
   * Collections.list copies the aliases into a list before iterating, so the action may delete
   * entries without disturbing the loop.
   */
  private void iterateThroughClientAuthCertificates(@NotNull KeyStore keyStore, @NotNull KeyStoreFunction<KeyStore, String> action) throws KeyStoreException {
    for (String alias : Collections.list(keyStore.aliases())) {
      if (alias != null && alias.toLowerCase().startsWith(CLIENT_AUTH_CERT_NAME_PREFIX)) {
        action.apply(keyStore, alias);
      }
    }
  }

  /**
   * Returns null instead of throwing so callers can skip the update; the error message names the
   * keystore path property.
   */
  private KeyStore loadAdditionalKeystore(@NotNull Properties allProperties) {
    try {
      return AdditionalKeystore.loadAsKeystore(allProperties);
    }
    catch (Exception e) {
      final String errorMessage = "Failed to load keystore from "
          + PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName());
      getLogger().error(errorMessage, e);
      return null;
    }
  }

  /**
   * Uses the path and password of the additional keystore; a failed save is logged as an error and
   * not rethrown.
   */
  private void saveAdditionalKeystore(KeyStore keyStore, Properties allProperties) {
    final Path additionalKeystorePath = Paths.get(PropertiesBasedConfigurationHelper.getHelper()
                                                    .getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName()));
    final String additionalKeystorePassword = PropertiesBasedConfigurationHelper.getHelper()
      .getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
    try {
      KeystoreUtil.saveKeyStore(keyStore, additionalKeystorePath, additionalKeystorePassword);
    }
    catch (Exception e) {
      final String errorMessage = "Failed to store keystore at " + additionalKeystorePath.toString();
      getLogger().error(errorMessage, e);
    }
  }

  /**
   * Startup variant: reads the flag from the file and the certificates from the keystore. If auth
   * is enabled but no certificate is stored, the factory is left untouched, so want-client-auth
   * keeps its default and the settings cache stays null. Errors are logged so the connector is
   * still built.
   */
  private void setClientCertificateAuthSettings(SslContextFactory sslContextFactory) {
    final boolean isClientCertificatesAuthEnabled = isClientCertificatesAuthEnabled();
    try {
      List<Certificate> certificates = new ArrayList<>();
      if (isClientCertificatesAuthEnabled) {
        certificates.addAll(loadClientAuthCertificates());

        // nothing to do if no client certificates are loaded
        if (certificates.isEmpty()) {
          getLogger().warn("No certificate used for client authentication was found. Client authentication has not been enabled");
          return;
        }
      }
      setClientCertificateAuthSettings(sslContextFactory, isClientCertificatesAuthEnabled, certificates);
    }
    catch (Exception e) {
      getLogger().error(String.format("Failed to configure client auth settings [isEnabled=%s] on SSLContextFactory", isClientCertificatesAuthEnabled), e);
    }
  }

  /**
   * Loads a fresh copy of the additional keystore and returns the certificates under prefixed
   * aliases, in the keystore's alias order rather than by index.
   */
  @NotNull
  private List<Certificate> loadClientAuthCertificates() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    KeyStore keystore = AdditionalKeystore.loadAsKeystore(getAllProperties());
    List<Certificate> certificates = new ArrayList<>();
    iterateThroughClientAuthCertificates(keystore, (keyStore, alias) -> certificates.add(keyStore.getCertificate(alias)));
    return certificates;
  }

  /**
   * Enabling needs at least one certificate and builds an in-memory JKS store containing only
   * those certificates as the trust store. Disabling leaves the trust store as it is and only
   * clears want-client-auth. Both update the settings cache.
   */
  private void setClientCertificateAuthSettings(@NotNull SslContextFactory sslContextFactory, boolean enableCertificateAuth, @NotNull List<Certificate> certificates)
    throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    if (enableCertificateAuth) {
      if (certificates.isEmpty()) {
        throw new IllegalArgumentException("At least one certificate should be passed if client certificate authentication is enabled");
      }
      KeyStore keyStore = KeyStore.getInstance("JKS");
      // Loading with a null stream initializes an empty keystore, so entries can be added to it.
      keyStore.load(null, null);
      addClientAuthCertificates(keyStore, certificates);
      sslContextFactory.setTrustStore(keyStore);
    }

    // want rather than need: clients without a certificate still complete the handshake.
    sslContextFactory.setWantClientAuth(enableCertificateAuth);
    // If PEM encoding fails, the cached settings carry a null certificate list.
    clientCertAuthSettings = new ClientCertAuthSettings(enableCertificateAuth, getEncodedClientAuthCertificates(certificates));
  }

  /**
   * Encodes each certificate to PEM in list order; any failure returns null rather than a partial
   * list.
   */
  private List<String> getEncodedClientAuthCertificates(@NotNull List<Certificate> certificates) {
    try {
      List<String> list = new ArrayList<>();
      for (Certificate cert : certificates) {
        list.add(CertificateInfo.toPemFormat(cert.getEncoded()));
      }
      // make list unmodifiable to give out possibly the most safe interface for getClientCertificateAuthSettings method
      return Collections.unmodifiableList(list);
    }
    catch (Exception e) {
      getLogger().error("Failed to convert certificates in string representation", e);
      return null;
    }
  }

  /**
   * Returns null until client-auth settings have been applied to a TLS connector.
   */
  public ClientCertAuthSettings getClientCertificateAuthSettings(){
    return clientCertAuthSettings;
  }

  private ALPNServerConnectionFactory createAlpnProtocolFactory(HttpConnectionFactory httpConnectionFactory) {
    // No protocols are passed; the default protocol is the HTTP/1.1 factory's protocol name.
    ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory(new String[0]);
    alpn.setDefaultProtocol(httpConnectionFactory.getProtocol());
    return alpn;
  }

  private org.eclipse.jetty.server.Server createRedirectingServiceContainer(@NotNull String installationListenAddress,
                                                                            int installationPort,
                                                                            @NotNull BundleProperties bundleProperties) {
    // Uses the base class's createJettyServer, not this class's override, so this server does not
    // get the TLS connector built above.
    org.eclipse.jetty.server.Server server = super.createJettyServer(installationPort, installationListenAddress, getAllProperties());
    HandlerCollection contextHandler = new ContextHandlerCollection();
    // Redirection from the base context is not prevented here, because this server serves nothing
    // itself and every request must go to the main server.
    addFilterForRedirectionToBundleServletContainer(contextHandler, bundleProperties, false);
    HandlerCollection rootHandler = new HandlerCollection();
    rootHandler.addHandler(contextHandler);
    server.setHandler(rootHandler);

    try {
      // Started immediately rather than with the main server; a failure to bind is only logged and
      // the unstarted server is still returned, so shutdown will try to stop it.
      server.start();
    }
    catch (Exception e) {
      getLogger().debug(String.format("Error while starting server on {%s:%s}", installationListenAddress, installationPort), e);
    }

    return server;
  }

  private void addFilterForRedirectionToBundleServletContainer(@NotNull HandlerCollection handlerCollection,
                                                               @NotNull BundleProperties bundleProperties) {
    // In the main server, requests already under the base context must reach the services, so the
    // filter lets them pass.
    addFilterForRedirectionToBundleServletContainer(handlerCollection, bundleProperties, true);
  }

  /**
   * Puts an InstallerRedirectingFilter on a root-context handler; the bundle's base URL, context,
   * port, address and secure mode reach it only as init parameters.
   */
  private void addFilterForRedirectionToBundleServletContainer(@NotNull HandlerCollection handlerCollection,
                                                               @NotNull BundleProperties bundleProperties,
                                                               boolean preventRedirectionFromBundleBaseContext) {

    FilterHolder filterHolder = new FilterHolder(InstallerRedirectingFilter.class);
    filterHolder.setInitParameter(InstallerRedirectingFilter.BUNDLE_BASE_URL_PARAMETER, bundleProperties.getBaseUrl());
    filterHolder.setInitParameter(InstallerRedirectingFilter.BUNDLE_BASE_CONTEXT_PARAMETER, bundleProperties.getContext());
    filterHolder.setInitParameter(InstallerRedirectingFilter.BUNDLE_BASE_LISTEN_PORT_PARAMETER, Integer.toString(bundleProperties.getListenPort()));
    filterHolder.setInitParameter(InstallerRedirectingFilter.BUNDLE_BASE_LISTEN_ADDRESS_PARAMETER, bundleProperties.getListenAddress());
    filterHolder.setInitParameter(InstallerRedirectingFilter.BUNDLE_SECURE_MODE_PARAMETER, bundleProperties.getSecureMode());
    filterHolder.setInitParameter(InstallerRedirectingFilter.PREVENT_REDIRECTION_FROM_BUNDLE_BASE_CONTEXT_PARAMETER,
                                  String.valueOf(preventRedirectionFromBundleBaseContext));

    ServletContextHandler ctx = new ServletContextHandler();
    // The root context lets the filter see requests outside the base context.
    ctx.setContextPath("/");
    ctx.addFilter(filterHolder, "*", null);

    handlerCollection.addHandler(ctx);
  }

  /**
   * Redirects requests that arrive where the installer listened to the same path and query on the
   * running product. Setup comes only from the init parameters read in init.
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


    /**
     * All parameters come from addFilterForRedirectionToBundleServletContainer; a missing or
     * non-numeric port makes init throw NumberFormatException.
     */
    public void init(FilterConfig filterConfig) {
      this.bundleBaseUrl = filterConfig.getInitParameter(BUNDLE_BASE_URL_PARAMETER);
      this.bundleBaseContext = filterConfig.getInitParameter(BUNDLE_BASE_CONTEXT_PARAMETER);
      this.bundleListenPort = Integer.parseInt(filterConfig.getInitParameter(BUNDLE_BASE_LISTEN_PORT_PARAMETER));
      this.bundleListenAddress = filterConfig.getInitParameter(BUNDLE_BASE_LISTEN_ADDRESS_PARAMETER);
      this.bundleSecureMode = filterConfig.getInitParameter(BUNDLE_SECURE_MODE_PARAMETER);
      this.preventRedirectionFromBundleBaseContext = Boolean
        .parseBoolean(filterConfig.getInitParameter(PREVENT_REDIRECTION_FROM_BUNDLE_BASE_CONTEXT_PARAMETER));
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {
      String requestHost = servletRequest.getServerName();
      String queryString = ((HttpServletRequest)servletRequest).getQueryString();
      String requestURI = ((HttpServletRequest)servletRequest).getRequestURI();
      // Path and query are kept, e.g. URI "/foo" with query "a=1" becomes "/foo?a=1"; a null URI
      // counts as empty.
      String requestPathAndQuery = (requestURI != null ? requestURI : "") + (queryString != null ? "?" + queryString : "");
      // Requests already under the base context, or any request when the base context is empty or
      // "/", pass through untouched. Example: base "/bundle" passes "/bundle/x" and redirects
      // "/other".
      if (preventRedirectionFromBundleBaseContext) {
        if (bundleBaseContext.isEmpty() || bundleBaseContext.equals("/")
          || (requestURI != null && requestURI.startsWith(bundleBaseContext))) {
          filterChain.doFilter(servletRequest, servletResponse);
          return;
        }
      }

      // Parsed per request; a malformed base URL throws MalformedURLException, which is an
      // IOException and leaves the filter.
      URL baseUrl = new URL(bundleBaseUrl);
      String redirectUri;
      // When the request used the base URL's host, the base URL plus the original path and query
      // is the target.
      if (requestHost.equalsIgnoreCase(baseUrl.getHost())) {
        redirectUri = UrlUtil.combineUrls(bundleBaseUrl, requestPathAndQuery);
      }
      else {
        // With secure mode enabled the base URL is the target whatever host was used.
        if (bundleSecureMode != null && !SecureMode.DISABLE.getName().equals(bundleSecureMode)) {
          redirectUri = UrlUtil.combineUrls(bundleBaseUrl, requestPathAndQuery);
        }
        else {
          String redirectToHost = "0.0.0.0".equals(bundleListenAddress) ? requestHost : bundleListenAddress;
          redirectUri = UrlUtil.combineUrls(
            UrlUtil.constructUrl(servletRequest.getScheme(), redirectToHost, bundleListenPort, bundleBaseContext),
            requestPathAndQuery);
        }
      }

      ((HttpServletResponse)servletResponse).sendRedirect(redirectUri);
    }

    public void destroy() {
    }
  }

  /**
   * Adds a handler on the base context that, while the bundle is starting, answers requests for
   * services that are not running yet with the 404 error page, and always serves the error pages
   * themselves.
   */
  private void addBundleBaseContextStartupHandler(@NotNull Properties allProperties,
                                                  @NotNull BundleState bundleState,
                                                  @NotNull BundleEnvironment environment,
                                                  @NotNull HandlerCollection handlerCollection) {
    final Map<String, ServiceDescriptor> bundledServicesContexts = bundleState.getServices().getServiceDescriptorsMap();
    final String bundleBaseContext = bundleState.getProperties().getContext();
    // doHandle returns without a response in every case except the error-pages path and a matched
    // service that is not running, leaving those requests to other handlers.
    ServletContextHandler bundleBaseContextHandler = new ServletContextHandler() {
      @Override
      public void doHandle(String target,
                           Request baseRequest,
                           HttpServletRequest request,
                           HttpServletResponse response) throws IOException, ServletException {
        if (baseRequest.isHandled()) return;
        // The error-pages path is always served so the 404 page configured below can be rendered.
        if (request.getServletPath().equals("/bundle/error_pages")) {
          super.doHandle(target, baseRequest, request, response);
          return;
        }

        // Outside the startup window, or once shutdown has begun, the handler does nothing.
        if (!bundleState.getServices().isBundleStarting() ||
            bundleState.getServices().isBundleShutdownInProgress()) {
          return;
        }

        // The full path joins the context path and the servlet path, to compare against each
        // service's full URL path.
        final String fullServletPathFromRequest = UrlUtil.combineContexts(request.getContextPath(), request.getServletPath());
        String rootContextServiceId = null;
        String requestedServiceId = null;
        for (ServiceDescriptor service : bundledServicesContexts.values()) {

          // skip bundle service container context
          if (service.isBundleServiceContainer()) {
            continue;
          }

          final String serviceContext = bundleState.getProperties().getFullServiceUrlPath(service);

          // The service mounted at the base context itself is kept as a fallback rather than
          // prefix-matched, since every request path would match it.
          if (serviceContext.equals(bundleBaseContext)) {
            rootContextServiceId = service.getId();
            continue;
          }

          // Matches the exact context or a path below it: "/hub" matches "/hub" and "/hub/x" but
          // not "/hubs". The first match in map iteration order wins.
          if (fullServletPathFromRequest.equals(serviceContext)
              || fullServletPathFromRequest.startsWith(UrlUtil.ensureEndsWithSlash(serviceContext))) {
            requestedServiceId = service.getId();
            break;
          }
        }

        if (requestedServiceId == null) {
          requestedServiceId = rootContextServiceId;
        }

        // A matched service that is not RUNNING is passed to the servlet handler; only the
        // error-pages servlet is mapped, so the request ends in the 404 error page.
        if (requestedServiceId != null &&
            !Status.RUNNING.name().equalsIgnoreCase(bundleState.getServices().getServiceStatus(requestedServiceId).getStatus())) {
          super.doHandle(target, baseRequest, request, response);
        }
      }
    };

    bundleBaseContextHandler.setContextPath(myBundleState.getProperties().getContext());
    final ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
    // Any 404 in this context renders "/bundle/error_pages/404.html" through the error-pages
    // servlet.
    errorHandler.addErrorPage(HttpServletResponse.SC_NOT_FOUND, UrlUtil.combineContexts("/bundle/error_pages", "/404.html"));
    bundleBaseContextHandler.setErrorHandler(errorHandler);
    final ServletHolder errorPagesServletHolder = new ServletHolder(ErrorPagesServlet.class);
    prepareErrorPagesServletInitParameters(allProperties, errorPagesServletHolder);
    // Static error-page files are served from the error_pages directory in the internal bundle
    // home.
    bundleBaseContextHandler.setResourceBase(environment.getBundleHomeInternal().resolve("error_pages").toString());
    bundleBaseContextHandler.addServlet(errorPagesServletHolder, "/bundle/error_pages" + "/*");

    myBundleBaseStartupContextHandler = bundleBaseContextHandler;
    handlerCollection.addHandler(myBundleBaseStartupContextHandler);

    // The context is only useful during startup; the listener stops it once start finishes.
    bundleState.addStartFinishedListener(new BaseContextStartupDestroyer());
  }

  /**
   * Product presentation name and short name must be configured; the backend context is optional,
   * and the what's-new link is only set when the build properties provide one.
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

  private void addDefaultContextRedirectionFilter(@NotNull ServletContextHandler ctx, String contextPath) {
    FilterHolder filterHolder = new FilterHolder(DefaultContextRedirectionFilter.class);
    filterHolder.setInitParameter("redirectAfterStartUrl", contextPath);
    ctx.addFilter(filterHolder, "", null);
  }

  /**
   * Replaces the trust managers built from the trust store with one composite when at least one of
   * them is X509; non-X509 managers are dropped in that case, and if there are none the original
   * array is returned.
   */
  private static class TrustAllClientsSslContextFactory extends SslContextFactory.Server {
    @Override
    protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) throws Exception {
      TrustManager[] trustManagers = super.getTrustManagers(trustStore, crls);
      if (trustManagers == null) return null;

      List<X509TrustManager> x509TrustManagers = new ArrayList<>();
      for (TrustManager trustManager : trustManagers) {
        if (trustManager instanceof X509TrustManager) {
          x509TrustManagers.add((X509TrustManager)trustManager);
        }
      }

      if (x509TrustManagers.isEmpty()) return trustManagers;

      return new TrustManager[]{ new CompositeX509TrustAllClientsManager(x509TrustManagers) };
    }

    /**
     * Combines several X509 trust managers so a server chain is accepted when any of them accepts
     * it.
     */
    private static class CompositeX509TrustAllClientsManager extends X509ExtendedTrustManager {
      @NotNull
      private final List<X509TrustManager> x509TrustManagers;

      CompositeX509TrustAllClientsManager(@NotNull List<X509TrustManager> x509TrustManagers) {
        this.x509TrustManagers = x509TrustManagers;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Accept all client certificates
      }

      @Override
      public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        // Accept all client certificates
      }

      @Override
      public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        // Accept all client certificates
      }

      /**
       * Tries each manager in order and accepts on the first success. With a single manager its
       * own exception is rethrown; with several, failures are swallowed until all have failed,
       * then a generic exception is thrown. Example: two managers, the first rejects and the
       * second accepts, so the chain is accepted.
       */
      @Override
      public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        for (X509TrustManager trustManager : x509TrustManagers) {
          try {
            if (trustManager instanceof X509ExtendedTrustManager) {
              ((X509ExtendedTrustManager)trustManager).checkServerTrusted(x509Certificates, authType, socket);
            }
            else {
              trustManager.checkServerTrusted(x509Certificates, authType);
            }
            return;
          }
          catch (CertificateException e) {
            if (x509TrustManagers.size() == 1) {
              throw e;
            }
          }
        }
        throw new CertificateException("Cannot build trusted certificates chain");
      }

      /**
       * Same first-success rule as the Socket variant, passing the SSLEngine to extended managers.
       */
      @Override
      public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        for (X509TrustManager trustManager : x509TrustManagers) {
          try {
            if (trustManager instanceof X509ExtendedTrustManager) {
              ((X509ExtendedTrustManager)trustManager).checkServerTrusted(x509Certificates, authType, sslEngine);
            }
            else {
              trustManager.checkServerTrusted(x509Certificates, authType);
            }
            return;
          }
          catch (CertificateException e) {
            if (x509TrustManagers.size() == 1) {
              throw e;
            }
          }
        }
        throw new CertificateException("Cannot build trusted certificates chain");
      }

      /**
       * Same first-success rule without a socket or engine.
       */
      @Override
      public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        for (X509TrustManager trustManager : x509TrustManagers) {
          try {
            trustManager.checkServerTrusted(x509Certificates, authType);
            return;
          }
          catch (CertificateException e) {
            if (x509TrustManagers.size() == 1) {
              throw e;
            }
          }
        }
        throw new CertificateException("Cannot build trusted certificates chain");
      }

      /**
       * Union of every manager's issuers; null when none reports any.
       */
      @Override
      public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> certificates = new ArrayList<>();
        for (X509TrustManager trustManager : x509TrustManagers) {
          certificates.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return certificates.isEmpty() ? null : certificates.toArray(new X509Certificate[]{});
      }
    }
  }

  /**
   * Stops the startup context after a successful start; a stop failure is only logged, and a
   * failed start leaves the context running.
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

  /**
   * Splits a comma list after removing every space, e.g. "TLSv1.2, TLSv1.3" gives two entries; an
   * unset or empty property gives null so the caller keeps Jetty's defaults.
   */
  @Nullable
  private String[] getListProperty(@NotNull Properties allProperties, BundleProperty bundleProperty) {
    final String propertyValue = allProperties.getProperty(bundleProperty.getPrefixedName());
    final String[] values;
    if (!StringUtils.isEmpty(propertyValue)) {
      values = propertyValue.replace(" ", "").split(",");
    }
    else {
      values = null;
    }
    return values;
  }

  /**
   * Adds a proxy context for a service when it reports started, provided the service is proxied
   * rather than hosted in this process; failures are logged per service and do not propagate.
   */
  public class AddProxyOnServiceStartedListener extends OnePerClassListener<ServiceStartedEvent> {
    @Override
    public void onSuccess(@NotNull ServiceStartedEvent event) {
      // Properties are reloaded for each event, so proxy targets reflect the configuration at the
      // time the service started.
      Properties allProperties = getAllProperties();
      final Collection<String> allProxiedServices = getAllProxiedServices(allProperties);
      final String serviceId = event.getServiceDescriptor().getId();
      if (allProxiedServices.contains(serviceId)) {
        ServletContextHandler contextHandler = addProxyRule(serviceId, allProperties);
        // addProxyRule returns null when the service has no context or port, and then no proxy is
        // started.
        if (contextHandler != null) {
          try {
            startContextInContainer(contextHandler, serviceId);
          }
          catch (Exception e) {
            getLogger().error("Failed to start proxying servlet context for service " + serviceId, e);
          }
        }
      }
    }

    @Override
    public void onFailure(@NotNull ServiceStartedEvent event, @NotNull Throwable t) {
    }
  }

  /**
   * Catch-all on the bundle base context, added only when virtual hosts are configured; it has no
   * virtual hosts of its own.
   */
  private class VirtualHostsFallbackHandler extends ServletContextHandler {
    VirtualHostsFallbackHandler() {
      setContextPath(myBundleState.getProperties().getContext());
      setDisplayName("Error handler");
      setErrorHandler(new ErrorPageErrorHandler());
    }

    @Override
    public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
      // Every request that reaches this handler gets 403.
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Passed value of header \"Host\" is not allowed. Please contact your server administrator.");
    }
  }

  /**
   * Two-argument action that may throw KeyStoreException, so KeyStore::deleteEntry and lambdas
   * reading certificates can be passed to iterateThroughClientAuthCertificates.
   */
  @FunctionalInterface
  interface KeyStoreFunction<S, A> {
    void apply(S keyStore, A alias) throws KeyStoreException;
  }
}
