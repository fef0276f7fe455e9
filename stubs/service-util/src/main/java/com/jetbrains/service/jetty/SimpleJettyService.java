/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.jetty;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.context.StartupContextProvider;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.Slf4jRequestLogWriter;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that runs an embedded Jetty server.
 * <p>
 * {@link #start} reads the service configuration (service-config.properties in the context's conf folder, as written by
 * {@link SimpleConfigurableService}), then calls {@link #beforeStart}, then {@link #createServer}, and starts the server.
 * {@link #createServer} calls {@link #createJettyServer} (HTTP connector on the {@code listen} address and {@code port}),
 * then {@link #addSecureHandler} and {@link #getHandlerCollection}, and installs a {@link HandlerList} holding what
 * {@link #addSecureHandler} added, followed by the handler collection, as the server handler.
 */
public abstract class SimpleJettyService {
    private static final Integer REQUEST_HEADER_BUFFER_SIZE = Integer.getInteger("jetbrains.jetty.request.header.buffer.size", 64 * 1024);
    private static final Integer RESPONSE_HEADER_BUFFER_SIZE = Integer.getInteger("jetbrains.jetty.response.header.buffer.size", 64 * 1024);
    private static final Integer IDLE_TIMEOUT_MS = Integer.getInteger("jetbrains.jetty.idle.timeout", 5 * 60 * 1000);

    private final Logger myLogger = LoggerFactory.getLogger(getClass());
    @NotNull
    private volatile Properties myAllProperties = new Properties();
    @Nullable
    private volatile Server myServer;
    private volatile HandlerCollection myHandlerCollection;
    private SimpleConfigurableService myConfigurableService;

    /** Connector idle timeout in milliseconds (system property {@code jetbrains.jetty.idle.timeout}, default 5 minutes). */
    @NotNull
    public static Integer getIdleTimeout() {
        return IDLE_TIMEOUT_MS;
    }

    /** Request header buffer size in bytes (system property {@code jetbrains.jetty.request.header.buffer.size}, default 64 KiB). */
    @NotNull
    public static Integer getRequestHeaderBufferSize() {
        return REQUEST_HEADER_BUFFER_SIZE;
    }

    /** Response header buffer size in bytes (system property {@code jetbrains.jetty.response.header.buffer.size}, default 64 KiB). */
    @NotNull
    public static Integer getResponseHeaderBufferSize() {
        return RESPONSE_HEADER_BUFFER_SIZE;
    }

    public void start(@NotNull StartupContextProvider context) throws StartupException {
        File configFile = new File(context.getAppConfFolder(), SimpleConfigurableService.SERVICE_CONFIG_FILE_NAME);
        try {
            myAllProperties = PropertiesUtil.loadProperties(configFile);
        } catch (IOException e) {
            throw new StartupException(String.format("Can not read service configuration %s", configFile), e);
        }
        try {
            beforeStart(myAllProperties);
            Server server = createServer(myAllProperties);
            myServer = server;
            server.start();
        } catch (Exception e) {
            stopServer(true);
            if (e instanceof StartupException) {
                throw (StartupException)e;
            }
            throw new StartupException(String.format("Can not start service %s: %s", myAllProperties.getProperty("id"), e.getMessage()), e);
        }
        logListenAddressStringOnStartup(myAllProperties);
    }

    /**
     * Stops the server, at once if forced, otherwise within its stop timeout.
     *
     * @return the suggested exit code
     */
    public AppExitCode shutdown(boolean force, AppExitCode suggestedExitCode) {
        stopServer(force);
        return suggestedExitCode;
    }

    @NotNull
    public StatusDescriptor getStatus() {
        Server server = myServer;
        if (server == null) {
            return new StatusDescriptor(Status.SHUT_DOWN, "Server has not been started");
        }
        if (server.isStarted()) {
            return new StatusDescriptor(Status.RUNNING, null);
        }
        if (server.isStarting()) {
            return new StatusDescriptor(Status.STARTING, null);
        }
        if (server.isStopping()) {
            return new StatusDescriptor(Status.SHUTTING_DOWN, null);
        }
        return new StatusDescriptor(server.isFailed() ? Status.ERROR : Status.SHUT_DOWN, "Server state: " + server.getState());
    }

    /**
     * Hook called with the service configuration before the server is created.
     */
    public void beforeStart(@NotNull Properties properties) {
    }

    @NotNull
    protected Server createServer(@NotNull Properties allProperties) throws Exception {
        int port = Integer.parseInt(getMandatoryProperty("port", allProperties));
        Server server = createJettyServer(port, getMandatoryProperty("listen", allProperties), allProperties);
        HandlerList rootHandler = new HandlerList();
        addSecureHandler(rootHandler, allProperties);
        myHandlerCollection = getHandlerCollection(allProperties, server);
        rootHandler.addHandler(myHandlerCollection);
        server.setHandler(rootHandler);
        if (!Boolean.parseBoolean(allProperties.getProperty("disable-access-log"))) {
            server.setRequestLog(new CustomRequestLog(new Slf4jRequestLogWriter(), CustomRequestLog.EXTENDED_NCSA_FORMAT));
        }
        return server;
    }

    /**
     * @return a server with a plain HTTP connector on the address and port
     */
    @NotNull
    public Server createJettyServer(int listenPort, @NotNull String listenAddress, @NotNull Properties allProperties) {
        Server server = new Server();
        server.addConnector(buildHttpServerConnector(listenPort, listenAddress, server));
        return server;
    }

    @NotNull
    protected ServerConnector buildHttpServerConnector(int listenPort, @NotNull String listenAddress, @NotNull Server server) {
        return buildHttpServerConnector(listenPort, listenAddress, server, 0);
    }

    /**
     * @param securePort HTTPS port that requests needing security are redirected to, 0 for none
     */
    @NotNull
    protected ServerConnector buildHttpServerConnector(int listenPort, @NotNull String listenAddress, @NotNull Server server, int securePort) {
        HttpConfiguration http = new HttpConfiguration();
        http.setSendServerVersion(false);
        http.setSendXPoweredBy(false);
        http.setRequestHeaderSize(getRequestHeaderBufferSize());
        http.setResponseHeaderSize(getResponseHeaderBufferSize());
        http.addCustomizer(new ForwardedRequestCustomizer());
        if (securePort > 0) {
            http.setSecureScheme("https");
            http.setSecurePort(securePort);
        }
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
        connector.setHost(listenAddress);
        connector.setPort(listenPort);
        connector.setIdleTimeout(getIdleTimeout());
        return connector;
    }

    /**
     * Hook: adds handlers that run before the service's handlers (the default adds none).
     */
    protected void addSecureHandler(@NotNull HandlerCollection handlerCollection, @NotNull Properties allProperties) {
    }

    /**
     * Hook: the handlers of the service; the default is a {@link ContextHandlerCollection} holding {@link #getServiceContext}.
     */
    @NotNull
    protected HandlerCollection getHandlerCollection(@NotNull Properties allProperties, @NotNull Server server) throws StartupException, IOException {
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(getServiceContext(allProperties, server));
        return contexts;
    }

    /**
     * The web application of a service that runs a single one.
     */
    @NotNull
    protected abstract WebAppContext getServiceContext(@NotNull Properties serviceProperties, @NotNull Server server) throws IOException, StartupException;

    /**
     * Hook called once the server has started; the default logs the address it listens on.
     */
    protected void logListenAddressStringOnStartup(@NotNull Properties properties) {
        getLogger().info("Service {} is listening on {}:{}", properties.getProperty("id"), properties.getProperty("listen"), properties.getProperty("port"));
    }

    /**
     * Makes every property an init parameter of the web application (so its {@code id} is the init parameter {@code id}).
     */
    protected void setInitParameters(@NotNull Properties properties, @NotNull WebAppContext context) {
        for (String name : properties.stringPropertyNames()) {
            context.setInitParameter(name, properties.getProperty(name));
        }
    }

    /**
     * @return a gzip handler set from the service's {@code gzip-*} keys: comma-separated lists for mime types, methods, paths
     *         and agent patterns (included and excluded), and {@code gzip-min-size}, {@code gzip-compression-level}, {@code gzip-sync-flush}
     */
    @NotNull
    protected GzipHandler buildGzipHandler(@NotNull Properties allProperties, @NotNull String serviceId) {
        GzipHandler gzip = new GzipHandler();
        GzipSetting setting = name -> PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(allProperties, serviceId, "gzip-" + name);
        String[] values;
        if ((values = setting.list("included-mime-types")) != null) gzip.setIncludedMimeTypes(values);
        if ((values = setting.list("excluded-mime-types")) != null) gzip.setExcludedMimeTypes(values);
        if ((values = setting.list("included-methods")) != null) gzip.setIncludedMethods(values);
        if ((values = setting.list("excluded-methods")) != null) gzip.setExcludedMethods(values);
        if ((values = setting.list("included-paths")) != null) gzip.setIncludedPaths(values);
        if ((values = setting.list("excluded-paths")) != null) gzip.setExcludedPaths(values);
        if ((values = setting.list("included-agent-patterns")) != null) gzip.setIncludedAgentPatterns(values);
        if ((values = setting.list("excluded-agent-patterns")) != null) gzip.setExcludedAgentPatterns(values);
        String value;
        if ((value = setting.get("min-size")) != null) gzip.setMinGzipSize(Integer.parseInt(value.trim()));
        if ((value = setting.get("compression-level")) != null) gzip.setCompressionLevel(Integer.parseInt(value.trim()));
        if ((value = setting.get("sync-flush")) != null) gzip.setSyncFlush(Boolean.parseBoolean(value.trim()));
        return gzip;
    }

    @NotNull
    protected String getMandatoryProperty(@NotNull String name, @NotNull Properties properties) {
        String value = properties.getProperty(name);
        if (value == null) {
            throw new StatusException(String.format("Mandatory property [%s] is not defined", name));
        }
        return value;
    }

    /**
     * @return the service configuration the service was started with (empty before start)
     */
    @NotNull
    public Properties getAllProperties() {
        return myAllProperties;
    }

    /**
     * @return the server, null before start
     */
    public Server getServer() {
        return myServer;
    }

    /**
     * @return the handler collection of the server, as returned by {@link #getHandlerCollection}
     */
    public ContextHandlerCollection getContextHandlerCollection() {
        return (ContextHandlerCollection)myHandlerCollection;
    }

    @NotNull
    protected SimpleConfigurableService createConfigurableService() {
        return new SimpleConfigurableService();
    }

    @NotNull
    public synchronized SimpleConfigurableService getConfigurableService() {
        if (myConfigurableService == null) {
            myConfigurableService = createConfigurableService();
        }
        return myConfigurableService;
    }

    @NotNull
    public Logger getLogger() {
        return myLogger;
    }

    private void stopServer(boolean force) {
        Server server = myServer;
        if (server == null) {
            return;
        }
        if (force) {
            server.setStopTimeout(0);
        }
        try {
            server.stop();
        } catch (Exception e) {
            getLogger().warn("Failed to stop the server of service {}", myAllProperties.getProperty("id"), e);
        }
    }

    private interface GzipSetting {
        @Nullable
        String get(@NotNull String name);

        @Nullable
        default String[] list(@NotNull String name) {
            String value = get(name);
            return value == null ? null : value.trim().split("\\s*,\\s*");
        }
    }
}
