/*
 * Builds, configures, starts, stops and reports on the set of services that a bundle runs. The
 * constructor turns service descriptors into concrete service objects. Those descriptors are
 * either discovered product services or internal descriptors made by the static factory methods
 * below. Bundled services are wired into the in-process servlet container that hosts them. start
 * and stop walk the holder's sorted service list forward and backward, and each transition is
 * recorded in a StartingState guarded by a read-write lock. ServiceStatusResolver answers status
 * queries from that state during startup and otherwise from a five-second cache filled by
 * background requests. configure resolves per-service properties, checks service folders, then
 * configures services in order, stopping or reporting already running ones when configuration
 * fails.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.api.internal.services.impl.ServicesInformationProviderImpl;
import com.jetbrains.bundle.api.internal.services.model.ProductState;
import com.jetbrains.bundle.api.internal.services.model.ServiceInfo;
import com.jetbrains.bundle.api.internal.services.model.ServiceStatus;
import com.jetbrains.bundle.exceptions.RequiringShutdownException;
import com.jetbrains.bundle.exceptions.ServicesAlreadyStartedException;
import com.jetbrains.bundle.gzip.GzipSettings;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.listener.BundleListener;
import com.jetbrains.bundle.listener.event.ServiceStartedEvent;
import com.jetbrains.bundle.proxy.jetty.BundleProxy;
import com.jetbrains.bundle.services.Service;
import com.jetbrains.bundle.services.ServicesHolder;
import com.jetbrains.bundle.services.impl.AdminConsoleService;
import com.jetbrains.bundle.services.impl.BundleBackendService;
import com.jetbrains.bundle.services.impl.BundledCliService;
import com.jetbrains.bundle.services.impl.BundledInternalService;
import com.jetbrains.bundle.services.impl.BundledNonCliService;
import com.jetbrains.bundle.services.impl.CliService;
import com.jetbrains.bundle.services.impl.HubConfiguratorService;
import com.jetbrains.bundle.services.impl.InProcessJettyService;
import com.jetbrains.bundle.services.impl.ServiceBase;
import com.jetbrains.bundle.services.impl.jetty.BundleJettyServicesContainer;
import com.jetbrains.bundle.util.BrowserUtil;
import com.jetbrains.bundle.wizard.ConfigurationWizard;
import com.jetbrains.bundle.wizard.WizardConfiguredProperties;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.cmd.ExecuteServiceCommandException;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class provide functionality to start all bundle services in specific order. Any failure in the process of
 * integrated services loading leads to application fail.
 *
 */
public class Services implements ServicesInformationProvider {
    /**
     * Source of the bundle state, per-service properties and bundle properties; almost every
     * method reads through it.
     */
    private final ServicesConfiguration myServicesConfiguration;
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Also used as the context of the startingPage descriptor built in
     * createStartingPageServiceDescriptor.
     */
    public static final String STARTING_PAGE_CONTEXT = "/bundle/starting";
    /**
     * Owns the descriptors and the service objects; the constructor adds services in the holder's
     * sorted order, which start, stop and configure iterate.
     */
    private final ServicesHolder myServicesHolder;
    /**
     * Notified once per start attempt, on success or failure; the constructor adds the proxy
     * listener when a bundleProcess descriptor exists, and always adds the upgrade listener last.
     */
    private final List<BundleListener<ServiceStartedEvent>> myServiceStartedListeners = new ArrayList<>();
    private final ServiceStatusResolver myServiceStatusResolver;
    /**
     * Specifies which service should be redirected to after all product services are started
     */
    @NotNull
    private final ServiceDescriptor myServiceForRedirectionAfterStart;
    /**
     * Upper bound for an error status message; it can be overridden by a JVM system property.
     * stripStatusMessage keeps half of this budget from each end of a longer message.
     */
    private static final int STATUS_MESSAGE_MAX_LENGTH_IN_CHARS = Integer.getInteger("jetbrains.ring.max.service.status.message.length", 16384);
    /**
     * Folder properties that configure checks for writability on every non-internal service.
     */
    private static final List<String> CHECKED_FOLDERS_PROPERTY_NAMES = Collections.unmodifiableList(Arrays.asList(ServiceProperties.LOGS_DIR_PROPERTY, ServiceProperties.DATA_DIR_PROPERTY,
            ServiceProperties.BACKUPS_DIR_PROPERTY, ServiceProperties.TEMP_DIR_PROPERTY));
    /**
     * Holds the starting/shutdown flags and the per-service statuses recorded during those phases;
     * it is only assigned here.
     */
    private volatile StartingState myStartingState = new StartingState();
    /**
     * Used only as a timed-wait object while stopService retries setting SHUTTING_DOWN; nothing in
     * this class notifies it, so each wait runs the full 200 ms unless interrupted.
     */
    private final Object stopServiceMonitor = new Object();

    /**
     * Each service is created in the holder's sorted order and registered at once, so a bundled
     * service can look up its hosting container only because container descriptors list their
     * bundled services as run-before.
     */
    public Services(List<ServiceDescriptor> serviceDescriptors, ServicesConfiguration servicesConfiguration) {
        myServicesConfiguration = servicesConfiguration;
        Collection<String> allBundleServiceContainers = myServicesConfiguration.getBundleState().getBuildProperties().getAllBundledServiceContainers();
        myServicesHolder = new ServicesHolder(serviceDescriptors);
        // The resolver is created before any service is added, and it builds its per-service
        // monitors from the holder's ids at this point.
        myServiceStatusResolver = new ServiceStatusResolver(myServicesHolder);
        // The redirect target is chosen from the descriptors passed in; see the priority order in
        // getAfterStartService.
        myServiceForRedirectionAfterStart = getAfterStartService();
        // Discovers the full set of enabled bundle services, whatever descriptors were passed in;
        // the wizard uses it to decide where to redirect once configuration is done.
        Map<String, ServiceDescriptor> allBundleServices = getBundleServices(myServicesConfiguration.getBundleState());
        ApplicationContextHolder contextHolder = myServicesConfiguration.getBundleState().getContextHolder();
        for (ServiceDescriptor descriptor : myServicesHolder.getSortedServiceDescriptors()) {
            ServiceBase service;
            // Branch order matters: fixed ids first, then any service container, then services
            // hosted in a container, and finally external command-driven services.
            if ("bundle-hub-configurator".equals(descriptor.getId())) {
                service = new HubConfiguratorService(descriptor, myServicesConfiguration.getBundleState()
                        .getEnvironment(), contextHolder);
            } else if ("bundleProcess".equals(descriptor.getId())) {
                // The proxy also gets a listener so that it can react to every later
                // ServiceStartedEvent.
                BundleProxy bundleProxy = new BundleProxy(myServicesHolder, myServicesConfiguration.getBundleState());
                service = new InProcessJettyService<>(bundleProxy, descriptor, myServicesConfiguration.getBundleState());
                myServiceStartedListeners.add(bundleProxy.new AddProxyOnServiceStartedListener());
            } else if (allBundleServiceContainers.contains(descriptor.getId())) {
                service = new InProcessJettyService<>(new BundleJettyServicesContainer(myServicesHolder, contextHolder),
                        descriptor,
                        myServicesConfiguration.getBundleState());
            } else if (myServicesConfiguration.isBundledService(descriptor.getId())) {
                // Build properties map a bundled service id to the id of the container that hosts
                // it.
                String hostingServletContainerServiceId = myServicesConfiguration
                        .getBundleState().getBuildProperties().getBundledServices().get(descriptor.getId());
                // The container must already be registered by an earlier iteration, and the cast
                // relies on containers being created by the container branch above.
                InProcessJettyService<? extends BundleJettyServicesContainer> hostingServletContainer =
                        (InProcessJettyService<? extends BundleJettyServicesContainer>)
                                myServicesHolder.getNotNullService(hostingServletContainerServiceId);
                // Status URL is built from this service's resolved configuration; see
                // getServiceStatusUrl.
                String serviceStatusURL = getServiceStatusUrl(descriptor);
                if ("adminService".equals(descriptor.getId())) {
                    service = new AdminConsoleService(descriptor, serviceStatusURL,
                            myServicesConfiguration.getBundleState().getEnvironment(),
                            myServicesConfiguration.getBundleState(),
                            hostingServletContainer.getWrappedService(),
                            this,
                            myServiceForRedirectionAfterStart);
                } else if ("configurationWizard".equals(descriptor.getId())) {
                    // Chosen from all bundle services rather than the current descriptors. For
                    // example, when only the wizard, bundleProcess and bundleBackend run, the
                    // field above points at the wizard itself, while this picks startingPage if it
                    // is enabled.
                    ServiceDescriptor serviceForRedirectionAfterWizard = getAfterStartService(myServicesConfiguration
                            .getBundleState().getBuildProperties(), allBundleServices);
                    service = new ConfigurationWizard(descriptor,
                            myServicesConfiguration.getBundleState(),
                            serviceForRedirectionAfterWizard,
                            allBundleServices,
                            serviceStatusURL,
                            hostingServletContainer.getWrappedService());
                } else if ("bundleBackend".equals(descriptor.getId())) {
                    service = new BundleBackendService(descriptor,
                            serviceStatusURL,
                            myServicesConfiguration.getBundleState(),
                            hostingServletContainer.getWrappedService());
                } else if (descriptor.isInternal()) {
                    service = new BundledInternalService(descriptor,
                            serviceStatusURL,
                            myServicesConfiguration.getBundleState().getEnvironment(),
                            hostingServletContainer.getWrappedService(), contextHolder);
                } else {
                    // A non-internal bundled service with a configure callback class becomes
                    // BundledNonCliService; without one it becomes BundledCliService.
                    if (StringUtils.isNotEmpty(descriptor.getConfigureCallbackClass())) {
                        service = new BundledNonCliService(descriptor,
                                serviceStatusURL,
                                hostingServletContainer.getWrappedService(), contextHolder);
                    } else {
                        service = new BundledCliService(descriptor,
                                serviceStatusURL,
                                hostingServletContainer.getWrappedService(), contextHolder);
                    }
                }
            } else {
                // Anything not hosted in-process is an external service driven by its own
                // commands.
                service = new CliService(descriptor, contextHolder);
            }
            myServicesHolder.addService(service);
        }
        // Added after any proxy listener, so for each event it runs last.
        myServiceStartedListeners.add(new UpgradeProperties.ServiceStartedListener());
    }

    /**
     * Picks the descriptors by whether the wizard has already configured the bundle. If it has,
     * the full enabled set from getBundleServices is used. If not, only three are used: the
     * bundleProcess container, the configuration wizard and the bundle backend.
     */
    @NotNull
    static Services createServices(@NotNull BundleState bundleState) {
        WizardConfiguredProperties wizardConfiguredProperties = new WizardConfiguredProperties(bundleState.getEnvironment());
        List<ServiceDescriptor> actualServiceDescriptors;

        if (wizardConfiguredProperties.isConfigured(bundleState)) {
            Map<String, ServiceDescriptor> allProductServiceDescriptors = getBundleServices(bundleState);
            actualServiceDescriptors = new ArrayList<>(allProductServiceDescriptors.values());
        } else {
            Path serviceContainerHomePath = bundleState.getEnvironment().getBundleHomeInternal().resolve("bundleProcess");
            // Arrays.asList gives a fixed-size list; it is passed on to both ServicesConfiguration
            // and the holder.
            actualServiceDescriptors = Arrays.asList(createServiceContainerDescriptor(serviceContainerHomePath, "bundleProcess",
                    bundleState.getBuildProperties()),
                    createConfigurationWizardDescriptor(bundleState.getEnvironment().getBundleHomeInternal().resolve("wizard_web"), bundleState),
                    createBundleBackendServiceDescriptor(bundleState.getEnvironment(), bundleState.getBuildProperties()));
        }
        ServicesConfiguration servicesConfiguration = new ServicesConfiguration(actualServiceDescriptors, bundleState);
        return new Services(actualServiceDescriptors, servicesConfiguration);
    }


    /**
     * Same as the two-argument overload with disabled services filtered out.
     */
    @NotNull
    static Map<String, ServiceDescriptor> getBundleServices(BundleState bundleState) {
        return getBundleServices(bundleState, true);
    }

    /**
     * Discovers product services and optionally drops disabled ones. It then adds internal
     * descriptors for every service container, the admin console, the backend, the hub
     * configurator and the starting page. Internal descriptors are put after product ones, so they
     * replace a discovered descriptor with the same id.
     */
    @NotNull
    public static Map<String, ServiceDescriptor> getBundleServices(BundleState bundleState, boolean skipDisabled) {
        BundleEnvironment environment = bundleState.getEnvironment();
        BundleBuildProperties bundleBuildProperties = bundleState.getBuildProperties();
        ServiceDiscovery serviceDiscovery = new ServiceDiscovery(bundleState);
        Map<String, ServiceDescriptor> allProductServiceDescriptors = serviceDiscovery.discoverServices();
        Map<String, ServiceDescriptor> resultBundleServices;
        // Filtering keeps only ids that bundle properties report as enabled.
        if (skipDisabled) {
            resultBundleServices = new HashMap<>();
            for (String serviceId : allProductServiceDescriptors.keySet()) {
                if (bundleState.getProperties().isServiceEnabled(serviceId)) {
                    resultBundleServices.put(serviceId, allProductServiceDescriptors.get(serviceId));
                }
            }
        } else {
            // Without filtering, the discovery result itself is returned with the internal
            // descriptors added to it.
            resultBundleServices = allProductServiceDescriptors;
        }
        Set<String> serviceContainers = bundleBuildProperties.getAllBundledServiceContainers();
        // bundleProcess is treated as a container even if build properties do not list it.
        serviceContainers.add("bundleProcess");
        for (String serviceContainerId : serviceContainers) {
            // Each container's home is the folder named after its id under the internal bundle
            // home.
            Path serviceContainerHomePath = environment.getBundleHomeInternal().resolve(serviceContainerId);
            ServiceDescriptor serviceContainerDescriptor = createServiceContainerDescriptor(serviceContainerHomePath,
                    serviceContainerId, bundleBuildProperties);
            resultBundleServices.put(serviceContainerDescriptor.getId(), serviceContainerDescriptor);
        }
        // Admin console, backend and starting page are added when not filtering, or when their own
        // id is enabled.
        if (!skipDisabled || bundleState.getProperties().isServiceEnabled("adminService")) {
            ServiceDescriptor adminConsoleDescriptor = createAdminConsoleServiceDescriptor(environment.getBundleHomeInternal().resolve("admin_console"),
                    bundleBuildProperties);
            resultBundleServices.put(adminConsoleDescriptor.getId(), adminConsoleDescriptor);
        }
        if (!skipDisabled || bundleState.getProperties().isServiceEnabled("bundleBackend")) {
            ServiceDescriptor bundleBackendServiceDescriptor = createBundleBackendServiceDescriptor(environment, bundleBuildProperties);
            resultBundleServices.put(bundleBackendServiceDescriptor.getId(), bundleBackendServiceDescriptor);
        }
        // Checked against the unfiltered discovery result, so the hub configurator is added
        // whenever hub was discovered, enabled or not.
        if (allProductServiceDescriptors.keySet().contains("hub")) {
            ServiceDescriptor hubConfigurator = createHubConfiguratorServiceDescriptor(environment.getBundleHomeInternal().
                    resolve("hubConfigurator"), bundleBuildProperties);
            resultBundleServices.put(hubConfigurator.getId(), hubConfigurator);
        }
        if (!skipDisabled || bundleState.getProperties().isServiceEnabled("startingPage")) {
            ServiceDescriptor startingPageDescriptor = createStartingPageServiceDescriptor(environment.getBundleHomeInternal().
                    resolve("starting_page"), bundleBuildProperties);
            resultBundleServices.put(startingPageDescriptor.getId(), startingPageDescriptor);
        }
        return resultBundleServices;
    }

    /**
     * Wizard descriptor: context "/", status path api/wizard/status, annotation-based web app with
     * no ordering constraints.
     */
    private static ServiceDescriptor createConfigurationWizardDescriptor(Path path, BundleState bundleState) {
        return createInternalServiceDescriptor(path,
                "configurationWizard",
                "Configuration Wizard",
                Collections.emptyList(),
                Collections.emptyList(),
                "/",
                "api/wizard/status",
                false,
                true,
                bundleState.getBuildProperties(), true);
    }

    /**
     * Lists the container's bundled services as run-before so the container starts first. Every
     * container except bundleProcess runs after bundleProcess. For example, container c1 bundling
     * a and b gets run-after [bundleProcess] and run-before [a, b]. It uses the overload that
     * marks the descriptor as a service container, has no status path and is not a web app.
     */
    private static ServiceDescriptor createServiceContainerDescriptor(Path path, String serviceContainerId,
                                                                      BundleBuildProperties bundleBuildProperties) {
        Collection<String> bundledServices = bundleBuildProperties.getServicesBundledIn(serviceContainerId);
        List<String> runBeforeList = new ArrayList<>(bundledServices);
        List<String> runAfterList = new ArrayList<>();
        if (!"bundleProcess".equals(serviceContainerId)) {
            runAfterList.add("bundleProcess");
        }
        return createInternalServiceDescriptor(path, serviceContainerId,
                "Service-Container[" + serviceContainerId + "]",
                runAfterList,
                runBeforeList, "/", null, false, false,
                bundleBuildProperties, false, true);
    }

    /**
     * Admin console runs after startingPage and bundleProcess under /bundle/admin; its name is the
     * product name plus " Configurator".
     */
    private static ServiceDescriptor createAdminConsoleServiceDescriptor(Path path, BundleBuildProperties bundleBuildProperties) {
        List<String> runAfterList = new ArrayList<>();
        runAfterList.add("startingPage");
        runAfterList.add("bundleProcess");
        return createInternalServiceDescriptor(path, "adminService",
                bundleBuildProperties.getBundleProductName() + " Configurator",
                runAfterList,
                Collections.emptyList(),
                "/bundle/admin",
                "/",
                false,
                true,
                bundleBuildProperties, true);
    }

    /**
     * Backend runs after bundleProcess and before startingPage; its home is bundle_common and its
     * context is /bundle/backend.
     */
    private static ServiceDescriptor createBundleBackendServiceDescriptor(BundleEnvironment bundleEnvironment,
                                                                          BundleBuildProperties bundleBuildProperties) {
        List<String> runAfterList = new ArrayList<>();
        runAfterList.add("bundleProcess");
        List<String> runBeforeList = new ArrayList<>();
        runBeforeList.add("startingPage");
        return createInternalServiceDescriptor(bundleEnvironment.getBundleHomeInternal().
                        resolve("bundle_common"),
                "bundleBackend",
                "Bundle Backend Service",
                runAfterList,
                runBeforeList,
                "/bundle/backend",
                "/api/bundleBackendStatus",
                false,
                true,
                bundleBuildProperties, false);
    }

    /**
     * Hub configurator runs after hub, under /bundle/hub-configurator; it is neither
     * annotation-based nor a web app.
     */
    private static ServiceDescriptor createHubConfiguratorServiceDescriptor(@NotNull Path path,
                                                                            @NotNull BundleBuildProperties bundleBuildProperties) {
        List<String> runAfterList = new ArrayList<>();
        runAfterList.add("hub");
        return createInternalServiceDescriptor(path,
                "bundle-hub-configurator",
                "Bundle Hub Configurator",
                runAfterList,
                Collections.emptyList(),
                "/bundle/hub-configurator", "/",
                false,
                false,
                bundleBuildProperties, false);

    }

    /**
     * Starting page declares no ordering itself; the backend places itself before it and the admin
     * console after it.
     */
    private static ServiceDescriptor createStartingPageServiceDescriptor(Path path,
                                                                         BundleBuildProperties bundleBuildProperties) {
        return createInternalServiceDescriptor(path,
                "startingPage",
                "Starting Page Service", Collections.emptyList(), Collections.emptyList(),
                STARTING_PAGE_CONTEXT, "api/bundle/startingPageStatus", false,
                true,
                bundleBuildProperties, true);
    }

    /**
     * Forwards to the full overload with isBundleServiceContainer false.
     */
    private static ServiceDescriptor createInternalServiceDescriptor(@NotNull Path path,
                                                                     @NotNull String serviceId,
                                                                     @NotNull String servicePresentableName,
                                                                     @NotNull List<String> runAfterServices,
                                                                     @NotNull List<String> runBeforeServices,
            // CHECKSTYLE:OFF
                                                                     @Nullable String context,
                                                                     @Nullable String statusPageContextPath,
                                                                     boolean parentFirstClassLoading,
                                                                     @NotNull Boolean isAnnotationBased,
                                                                     @NotNull BundleBuildProperties bundleBuildProperties,
                                                                     boolean isWebApp) {
        // CHECKSTYLE:ON
        return createInternalServiceDescriptor(path,
                serviceId,
                servicePresentableName,
                runAfterServices,
                runBeforeServices,
                context,
                statusPageContextPath,
                parentFirstClassLoading,
                isAnnotationBased,
                bundleBuildProperties,
                isWebApp, false);
    }


    /**
     * Returns an anonymous descriptor over the given values. It always reports itself as internal
     * and never as a hub service. It has no license, locale, callback or gzip data. Its command
     * getters throw, because these services run inside the bundle process and not through external
     * commands.
     */
    private static ServiceDescriptor createInternalServiceDescriptor(@NotNull Path path,
                                                                     @NotNull String serviceId,
                                                                     @NotNull String servicePresentableName,
                                                                     @NotNull List<String> runAfterServices,
                                                                     @NotNull List<String> runBeforeServices,
            // CHECKSTYLE:OFF
                                                                     @Nullable String context,
                                                                     @Nullable String statusPageContextPath,
                                                                     boolean parentFirstClassLoading,
                                                                     @NotNull Boolean isAnnotationBased,
                                                                     @NotNull BundleBuildProperties bundleBuildProperties,
                                                                     boolean isWebApp,
                                                                     boolean isBundleServiceContainer) {
        // CHECKSTYLE:ON
        return new ServiceDescriptor() {
            @Override
            @NotNull
            public String getId() {
                return serviceId;
            }

            @Override
            @NotNull
            public String getPresentableName() {
                return servicePresentableName;
            }

            @Override
            @NotNull
            public Path getFullPath() {
                return path;
            }

            @Override
            public boolean isHubService() {
                return false;
            }

            @Override
            @NotNull
            public String getHubServiceName() {
                // Hub service name and hub application name both fall back to the service id.
                return getId();
            }

            @Override
            public String getHubServiceBelongsTo() {
                return null;
            }

            @Override
            @NotNull
            public List<String> getRunAfterServices() {
                return runAfterServices;
            }

            @Override
            @NotNull
            public List<String> getRunBeforeServices() {
                return runBeforeServices;
            }

            @Override
            @NotNull
            public List<String> getStartCommand() {
                // Callers must not route internal descriptors through command execution; every
                // command getter here throws UnsupportedOperationException.
                throw new UnsupportedOperationException("It is not possible to start service [" + servicePresentableName +
                        "] with help of command");
            }

            @Override
            @NotNull
            public List<String> getStopCommand() {
                throw new UnsupportedOperationException("It is not possible to stop service [" + servicePresentableName +
                        "] with help of command");
            }

            @Override
            @NotNull
            public List<String> getStatusCommand() {
                throw new UnsupportedOperationException("It is not possible to get status of service [" + servicePresentableName +
                        "] with help of command");
            }

            @Override
            @NotNull
            public List<String> getConfigureCommand() {
                throw new UnsupportedOperationException("It is not possible to configure service [" + servicePresentableName +
                        "] with help of command");
            }

            @Override
            @NotNull
            public List<String> getListCommand() {
                throw new UnsupportedOperationException("It is not possible to call list command for service [" + servicePresentableName +
                        "]");
            }

            @Override
            @NotNull
            public String getContext() {
                return context;
            }

            @Override
            public String getBeforeStartCallbackClass() {
                return null;
            }

            @Override
            public String getConfigureCallbackClass() {
                return null;
            }

            @Override
            public String getFirstMajorReleaseDate() {
                return null;
            }

            @Override
            public String getAfterStartCallbackClass() {
                return null;
            }

            @Override
            public String getStatusPageContextPath() {
                return statusPageContextPath;
            }

            @Override
            public boolean isParentFirstClassLoading() {
                return parentFirstClassLoading;
            }

            @Override
            public boolean isAnnotationBased() {
                return isAnnotationBased;
            }

            @Override
            public boolean isInternal() {
                // Because this is always true, a bundled descriptor from this factory that matches
                // none of the fixed ids becomes BundledInternalService in the constructor.
                return true;
            }

            @Override
            @NotNull
            public Collection<Locale> getSupportedLocales() {
                return Collections.emptyList();
            }

            @Override
            @NotNull
            public Collection<Locale> getSupportedCommunityLocales() {
                return Collections.emptyList();
            }

            @Override
            public String getHubApplicationName() {
                return getId();
            }

            @Override
            @NotNull
            public Collection<String> getAdditionalRedirectUris() {
                return Collections.emptyList();
            }

            @Override
            @NotNull
            public String getVersion() {
                String version = bundleBuildProperties.getBundleVersion();
                // Falls back to "unknown" when build properties carry no bundle version.
                return version != null ? version : "unknown";
            }

            @Override
            @NotNull
            public String getManufacturer() {
                return bundleBuildProperties.getBundleProductManufacturer();
            }

            @Override
            public boolean isWebApp() {
                return isWebApp;
            }

            @Override
            public boolean isBundleServiceContainer() {
                return isBundleServiceContainer;
            }

            @Override
            public File getLicenseAgreementFile() {
                return null;
            }

            @Override
            public String getLicenseAgreementProductName() {
                return null;
            }

            @Override
            public String getLicenseUserName() {
                return null;
            }

            @Override
            public String getLicenseKey() {
                return null;
            }

            @Nullable
            @Override
            public GzipSettings getGzipSettings() {
                return null;
            }

            @Nullable
            @Override
            public String getPreCompressedFormats() {
                return null;
            }
        };
    }

    /**
     * Joins the service's internal base URL with its status-page-context-path property. The base
     * is made to end with a slash and the path to start without one before they are concatenated.
     */
    private String getServiceStatusUrl(@NotNull ServiceDescriptor descriptor) {
        Properties serviceConfiguration = myServicesConfiguration.getServiceConfiguration(descriptor);
        return UrlUtil.ensureEndsWithSlash(PropertiesBasedConfigurationHelper.getHelper().
                getServiceInternalBaseUrl(serviceConfiguration, descriptor.getId())) +
                UrlUtil.ensureStartsWithoutSlash(serviceConfiguration.getProperty("status-page-context-path"));
    }

    /**
     * Exposes the same per-service properties that configure and the status URL use.
     */
    public Properties calculateServiceConfiguration(@NotNull ServiceDescriptor descriptor) {
        return myServicesConfiguration.getServiceConfiguration(descriptor);
    }

    /**
     * Rebuilt on each call from the holder's sorted descriptors; the HashMap drops that order.
     */
    @NotNull
    public Map<String, ServiceDescriptor> getServiceDescriptorsMap() {
        Map<String, ServiceDescriptor> descriptors = new HashMap<>();
        for (ServiceDescriptor serviceDescriptor : myServicesHolder.getSortedServiceDescriptors()) {
            descriptors.put(serviceDescriptor.getId(), serviceDescriptor);
        }
        return descriptors;
    }

    /**
     * Unlike the holder lookup, an unknown id ends in IllegalStateException instead of null.
     */
    @NotNull
    public Service findService(String id) {
        Service service = myServicesHolder.getService(id);
        if (service == null) {
            throw new IllegalStateException("Service with id [" + id + "] is not found");
        }
        return service;
    }

    /**
     * Registers this instance as the global information provider before starting, so status
     * queries made during startup reach it. On any failure, including beginStarting finding a
     * start already running, the error is printed and wrapped in RequiringShutdownException with
     * the EXIT code. finishStarting is skipped, so the starting flag stays set and the recorded
     * ERROR status remains visible.
     */
    public void start(boolean fromLauncher) {
        ServicesInformationProviderImpl.setProvider(this);
        Exception startingException = null;
        try {
            myStartingState.beginStarting();
            startAllServices(fromLauncher);
        } catch (Exception e) {
            startingException = e;
            String errorMessage = "Error while starting " + myServicesConfiguration.getBundleState().getBuildProperties().
                    getBundlePresentationName() + ": " + e.getMessage();
            BundleConsoleLogger.get().error(errorMessage);
            throw new RequiringShutdownException(errorMessage, e, AppExitCode.EXIT, false);
        } finally {
            if (startingException == null) {
                myStartingState.finishStarting();
            }
        }
    }

    /**
     * Starts services in sorted order and stops at the first failure, because startService
     * rethrows. For the redirect target, its URL is logged before it starts and a browser may be
     * opened after. A browser opens only when called from the launcher, not after a crash, and not
     * on a requested restart unless the restart state says openBrowserOnStartUp is true. It also
     * needs no --no-browser argument, no system-service run and no Docker installation type.
     * Example: a requested restart with a null restart state opens nothing.
     */
    private void startAllServices(boolean fromLauncher) throws StartupException {
        for (ServiceBase service : myServicesHolder.getSortedServices()) {
            BundleConsoleLogger.get().info(String.format("Starting %s", service.getDescriptor().getPresentableName()));
            if (!myServiceForRedirectionAfterStart.getId().equals(service.getDescriptor().getId())) {
                startService(service);
            } else {
                String urlToShow = getAndLogToConsoleUrlToShowAfterStart(service);
                startService(service);
                ApplicationContextHolder appContextHolder = myServicesConfiguration.getBundleState().getContextHolder();
                if (fromLauncher && (StartKind.RESTART_AFTER_CRASH != appContextHolder.getStartKind() &&
                        (StartKind.REQUESTED_RESTART != appContextHolder.getStartKind() ||
                                (appContextHolder.getRestartState() != null &&
                                        Boolean.parseBoolean(appContextHolder.getRestartState()
                                                .get(ApplicationContextHolder.RestartParameters.openBrowserOnStartUp.name())))) &&
                        !appContextHolder.getArgs().contains("--no-browser")) && !appContextHolder.isService() &&
                        BundleInstallationType.DOCKER != myServicesConfiguration.getBundleState().getEnvironment().
                                getInstallationConfig().getInstallationType()) {
                    BrowserUtil.tryOpenInBrowser(urlToShow);
                }
            }
        }
    }

    /**
     * Builds the URL shown for the redirect target and logs it to the console; the wizard gets "
     * Configuration Wizard" appended to the product name in the message.
     */
    @NotNull
    private String getAndLogToConsoleUrlToShowAfterStart(@NotNull ServiceBase service) {
        String afterStartServicePresentationName = myServicesConfiguration.getBundleState().getBuildProperties().getBundlePresentationName() +
                (service.getDescriptor().getId().equals("configurationWizard") ? " Configuration Wizard" : "");
        BundleInstallationType installationType = myServicesConfiguration.getBundleState().getEnvironment().
                getInstallationConfig().getInstallationType();
        String urlToShow;
        String urlMessage;
        // In a Docker install with the default base URL, the outside host and port are unknown, so
        // a placeholder host/port URL is shown together with the in-container listen address and
        // port.
        if (BundleInstallationType.DOCKER == installationType &&
                myServicesConfiguration.getBundleProperties().isDefaultBaseUrl()) {
            String fullServiceUrlPath = myServicesConfiguration.getBundleProperties().getFullServiceUrlPath(service.getDescriptor());
            urlToShow = addWizardTokenIfNeeded(service, UrlUtil.combineUrls(String.format("http://<put-your-docker-HOST-name-here>:<put-host-port-mapped-to-container-port-%s-here>",
                    myServicesConfiguration.getBundleProperties().getListenPort()),
                    fullServiceUrlPath));
            urlMessage = String.format("%s will listen inside container on {%s:%s}%s after start and can be accessed by URL [%s]",
                    afterStartServicePresentationName,
                    myServicesConfiguration.getBundleProperties().getListenAddress(),
                    myServicesConfiguration.getBundleProperties().getListenPort(),
                    fullServiceUrlPath,
                    urlToShow);
        } else {
            urlToShow = addWizardTokenIfNeeded(service,
                    myServicesConfiguration.getBundleState().getProperties().getServiceUrl(service.getDescriptor()));
            urlMessage = String.format("%s will be available on [%s] after start",
                    afterStartServicePresentationName, urlToShow);
        }
        BundleConsoleLogger.get().info(urlMessage);
        return urlToShow;
    }

    private String addWizardTokenIfNeeded(@NotNull ServiceBase service, @NotNull String urlToShow) {
        // Only the wizard gets its token added as the wizard_token query parameter; other URLs are
        // returned unchanged.
        return service instanceof ConfigurationWizard ? urlToShow.concat("?wizard_token=").concat(((ConfigurationWizard) service).getWizardToken()) : urlToShow;
    }


    /**
     * Records STARTING before the call. That step throws StatusException if shutdown has begun,
     * and it happens before the try, so listeners are not notified then. A failing start records
     * ERROR with a trimmed message and rethrows. Listeners always hear about the attempt in
     * finally. RUNNING is recorded last; if shutdown began meanwhile, that update stores RUNNING
     * and still throws.
     */
    private void startService(Service service) throws StartupException {
        Throwable startException = null;
        myStartingState.updateServiceState(service.getDescriptor().getId(), Status.STARTING);
        try {
            service.start();
        } catch (StartupException | RuntimeException e) {
            startException = e;
            myStartingState.updateServiceState(service.getDescriptor().getId(), Status.ERROR, constructStatusMessage(e));
            throw e;
        } finally {
            onServiceStarted(service.getDescriptor(), startException);
        }

        myStartingState.updateServiceState(service.getDescriptor().getId(), Status.RUNNING);
    }

    /**
     * SHUTTING_DOWN is refused while the service is still STARTING, so this loop retries every 200
     * ms until the start finishes; an interrupt aborts the stop with IllegalStateException. A
     * failing stop records ERROR and rethrows; success records SHUT_DOWN.
     */
    private void stopService(@NotNull Service service, boolean force, @NotNull AppExitCode appExitCode) {
        boolean shuttingDownStatusIsSet = false;
        while (!shuttingDownStatusIsSet) {
            try {
                myStartingState.updateServiceState(service.getDescriptor().getId(), Status.SHUTTING_DOWN);
                shuttingDownStatusIsSet = true;
            } catch (Exception e) {
                LOG.debug(String.format("Can not set status [%s] to service [%s] due to error: %s",
                        Status.SHUTTING_DOWN, service.getDescriptor().getId(), e.getMessage()));
                synchronized (stopServiceMonitor) {
                    try {
                        stopServiceMonitor.wait(200);
                    } catch (InterruptedException ie) {
                        throw new IllegalStateException("Shut down has not been executed due to occurred exception: "
                                + ie.getMessage(), ie);
                    }
                }
            }
        }
        try {
            service.stop(force, appExitCode);
        } catch (Exception e) {
            myStartingState.updateServiceState(service.getDescriptor().getId(), Status.ERROR, constructStatusMessage(e));
            throw e;
        }
        myStartingState.updateServiceState(service.getDescriptor().getId(), Status.SHUT_DOWN);
    }

    /**
     * The shutdown flag is cleared in finally even when some services failed to stop, so the state
     * does not stay in shutdown.
     */
    public void stop(boolean force, AppExitCode suggestedExitCode) {
        try {
            myStartingState.beginShutdown();
            stopAllServices(force, suggestedExitCode);
        } finally {
            myStartingState.finishShutdown();
        }
    }

    /**
     * Stops in reverse sorted order, so services stop before the ones they were started after.
     * Each failure is logged and collected, and the remaining services are still stopped. For
     * example, with [bundleProcess, hub, adminService], the order is adminService, hub,
     * bundleProcess; if hub fails, one StatusException names it at the end.
     */
    private void stopAllServices(boolean force, AppExitCode suggestedExitCode) {
        List<String> errorServices = new ArrayList<>();
        ArrayList<? extends Service> reversedServices = new ArrayList<>(myServicesHolder.getSortedServices());
        Collections.reverse(reversedServices);
        for (Service service : reversedServices) {
            String presentableName = service.getDescriptor().getPresentableName();
            BundleConsoleLogger.get().info(String.format("Stopping %s", presentableName));
            try {
                stopService(service, force, suggestedExitCode);
            } catch (Throwable e) {
                BundleConsoleLogger.get().warn(String.format("Error stopping %s: %s", presentableName, e.getMessage()));
                errorServices.add(presentableName);
            }
        }

        if (!errorServices.isEmpty()) {
            throw new StatusException("Some services could not be stopped: " + ConfiguratorUtils.join(errorServices, ", "));
        }
    }

    /**
     * Returns the first sorted service that the bundle state treats as the default service
     * container.
     */
    @NotNull
    private Service getMainBundleService() {
        for (Service service : myServicesHolder.getSortedServices()) {
            if (myServicesConfiguration.getBundleState().isDefaultServiceContainer(service.getDescriptor().getId())) {
                return service;
            }
        }
        throw new IllegalStateException("Neither Default Servlet Container nor Configuration Wizard is found among Bundle services "
                + new HashSet(getServiceDescriptorsMap().keySet()).toString());
    }

    /**
     * During startup it reports the redirect target's status as recorded by StartingState.
     * Unstarted services show as PREPARING_TO_START, which convert maps to STARTING. Otherwise it
     * asks the main container directly, without the cache. Any exception becomes an ERROR status
     * and is never thrown.
     */
    @NotNull
    StatusDescriptor getBundleStatus() {
        StatusDescriptor bundleStatus;
        try {
            if (myStartingState.isStarting()) {
                Service afterStartService = myServicesHolder.getService(myServiceForRedirectionAfterStart.getId());
                if (afterStartService == null) {
                    throw new IllegalStateException(String.format("Service %s is unexpectedly not managed by Bundle",
                            myServiceForRedirectionAfterStart.getId()));
                }
                bundleStatus = convert(myServiceStatusResolver.getServiceStatus(afterStartService));
            } else {
                Service mainBundleService = getMainBundleService();
                bundleStatus = mainBundleService.status();
            }
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            String bundlePresentationName = myServicesConfiguration.getBundleState().getBuildProperties().getBundlePresentationName();
            bundleStatus = new StatusDescriptor(Status.ERROR, "Exception while getting status of " + bundlePresentationName
                    + ": " + e.getMessage());
        }
        return bundleStatus;
    }

    public void configure() {
        // Internal port properties are reset before any service configuration is resolved below.
        myServicesConfiguration.getBundleProperties().resetInternalPortsProperties();
        // All configurations are resolved before any service is configured, so a folder problem in
        // any service aborts before anything changes.
        Map<String, Properties> serviceConfigsMap = new HashMap<>();
        List<ServiceBase> sortedServices = myServicesHolder.getSortedServices();
        for (Service service : sortedServices) {
            ServiceDescriptor descriptor = service.getDescriptor();
            Properties serviceConfiguration = myServicesConfiguration.getServiceConfiguration(descriptor);
            serviceConfigsMap.put(descriptor.getId(), serviceConfiguration);
        }
        logServiceVersions(sortedServices);
        checkServicesFolders(serviceConfigsMap);
        // An index is used because the handler needs the position of the failing service to find
        // the services after it.
        for (int i = 0; i < sortedServices.size(); i++) {
            Service service = sortedServices.get(i);
            ServiceDescriptor descriptor = service.getDescriptor();
            Properties serviceConfiguration = serviceConfigsMap.get(descriptor.getId());
            BundleConsoleLogger.get().info(String.format("Configuring %s", descriptor.getPresentableName()));
            try {
                service.configure(serviceConfiguration);
            } catch (StatusException | ExecuteServiceCommandException e) {
                handleConfigureServiceException(sortedServices, i, serviceConfiguration, e);
            }
        }
    }

    /**
     * Re-reads the failing service's status bypassing the cache. If it is not RUNNING, the
     * original error is rethrown. If it runs and the bundle is starting, or properties ask for it,
     * the services from i to the end are force-stopped in reverse and service i is configured once
     * more. Otherwise the failed service and every later RUNNING one are reported together.
     * Example: for [A, B, C, D] with B failing, the first path stops D, C, B and then reconfigures
     * B.
     */
    private void handleConfigureServiceException(List<ServiceBase> services, int i, Properties serviceConfiguration, RuntimeException e) {
        Service service = services.get(i);
        StatusDescriptor statusDescriptor = convert(myServiceStatusResolver.getServiceStatus(service, false));
        if (statusDescriptor.getStatus() == Status.RUNNING) {
            if (myServicesConfiguration.getBundleState().isStartingMode()
                    || myServicesConfiguration.getBundleState().getProperties().shouldShutdownServicesOnConfigure()) {
                List<ServiceBase> notConfiguredServices = new ArrayList<>(services.subList(i, services.size()));
                Collections.reverse(notConfiguredServices);
                for (ServiceBase notConfiguredService : notConfiguredServices) {
                    stopService(notConfiguredService, true, AppExitCode.EXIT);
                }
                // This retry is not caught, so a second failure propagates out of configure; on
                // success the configure loop continues with the next service.
                service.configure(serviceConfiguration);
            } else {
                List<ServiceDescriptor> runningServices = new ArrayList<>();
                runningServices.add(service.getDescriptor());
                List<ServiceBase> notConfiguredServices = new ArrayList<>(services.subList(i + 1, services.size()));
                for (ServiceBase notConfiguredService : notConfiguredServices) {
                    StatusDescriptor notConfiguredServiceStatusDescriptor = convert(myServiceStatusResolver.
                            getServiceStatus(notConfiguredService, false));
                    if (notConfiguredServiceStatusDescriptor.getStatus() == Status.RUNNING) {
                        runningServices.add(notConfiguredService.getDescriptor());
                    }
                }
                throw new ServicesAlreadyStartedException(runningServices, e);
            }
        } else {
            throw e;
        }
    }

    /**
     * Services whose properties mark them internal are skipped. Errors from all other services are
     * collected, logged one by one and thrown as a single StatusException, one message per line.
     */
    private void checkServicesFolders(Map<String, Properties> serviceConfigsMap) {
        List<String> errorList = new ArrayList<>();
        for (Map.Entry<String, Properties> entries : serviceConfigsMap.entrySet()) {
            String serviceId = entries.getKey();
            Properties serviceProperties = entries.getValue();
            if (Boolean.valueOf(serviceProperties.getProperty("is-internal-service"))) {
                continue;
            }
            errorList.addAll(checkServiceFolders(serviceProperties, serviceId));
        }
        if (!errorList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String errorMessage : errorList) {
                sb.append(errorMessage).append(System.lineSeparator());
                LOG.error(errorMessage);
            }
            throw new StatusException("The following issues related to configured service folders were identified: " + sb);
        }
    }

    /**
     * Checks each of the four folder properties that is set. A folder inside the bundle's own
     * directory of that type is skipped. Any other folder is passed to checkFolderIsWritable,
     * whose non-null result is collected as an error.
     */
    private List<String> checkServiceFolders(Properties properties, String serviceId) {
        List<String> errors = new ArrayList<>();
        for (String folderPropName : CHECKED_FOLDERS_PROPERTY_NAMES) {
            String folder = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, serviceId, folderPropName);
            if (folder != null) {
                Path folderPath = Paths.get(folder);
                BundleProperties.FolderType folderType = BundleProperties.FolderType.resolve(folderPropName);
                // the path under bundle dir, that is why we don't check that
                if (folderType != null && folderPath.startsWith(myServicesConfiguration.
                        getBundleState().getProperties().getAbsoluteBundleDirectory(folderType))) {
                    continue;
                }

                String errorMessage = SystemUtil.checkFolderIsWritable(folderPath.toFile());
                if (errorMessage != null) {
                    errors.add(errorMessage);
                }
            }
        }

        return errors;
    }

    /**
     * Home URL is the base-url property for web apps and null otherwise.
     */
    @Override
    public List<ServiceInfo> getAllServices() {
        List<ServiceInfo> serviceInfoList = new ArrayList<>();
        for (ServiceBase service : myServicesHolder.getSortedServices()) {
            ServiceDescriptor descriptor = service.getDescriptor();
            ServiceInfo serviceInfo = new ServiceInfo();
            serviceInfo.setName(descriptor.getPresentableName());
            serviceInfo.setId(descriptor.getId());
            serviceInfo.setHomeUrl(service.getDescriptor().isWebApp() ? service.getProperty("base-url") : null);
            serviceInfo.setDefault(myServicesConfiguration.getBundleState().getBuildProperties().isDefaultService(descriptor.getId()));
            serviceInfo.setInternal(service.getDescriptor().isInternal());
            serviceInfoList.add(serviceInfo);
        }
        return serviceInfoList;
    }

    /**
     * A null id collection means every service. Ids that no managed service has are ignored, since
     * the loop walks managed services. Statuses come through the cache.
     */
    @Override
    @NotNull
    public Map<String, ServiceStatus> getStatuses(Collection<String> serviceIds) {
        Map<String, ServiceStatus> statusMap = new HashMap<>();
        for (Service service : myServicesHolder.getSortedServices()) {
            if (serviceIds != null && !serviceIds.contains(service.getDescriptor().getId())) {
                continue;
            }
            ServiceStatus status = myServiceStatusResolver.getServiceStatus(service);
            statusMap.put(service.getDescriptor().getId(), status);
        }
        return statusMap;
    }

    /**
     * An unknown id ends in IllegalStateException from findService.
     */
    @Override
    @NotNull
    public ServiceStatus getServiceStatus(String id) {
        Service service = findService(id);
        return myServiceStatusResolver.getServiceStatus(service);
    }

    @Override
    public boolean isBundleStarting() {
        return myStartingState.isStarting();
    }

    public boolean isBundleShutdownInProgress() {
        return myStartingState.isShutdownInProgress();
    }

    /**
     * The redirect URL is empty when a wizard exists and its context is non-empty after trimming
     * slashes. Otherwise it is the redirect target's URL with a trailing slash. For example, a
     * wizard context of "/" trims to empty, so the URL is filled in.
     */
    @Override
    public ProductState getProductState() {
        BundleState bundleState = myServicesConfiguration.getBundleState();
        ServiceBase wizardService = myServicesHolder.getService("configurationWizard");
        return new ProductState(isBundleStarting(),
                wizardService != null,
                bundleState.getBuildProperties().getBundleProductName(),
                bundleState.getBuildProperties().getBundlePresentationName(),
                bundleState.getProperties().getAbsoluteBundleDirectory(BundleProperties.FolderType.LOGS).toFile(),
                (wizardService != null && !UrlUtil.trimSlashes(wizardService.getDescriptor().getContext()).isEmpty()) ?
                        "" : UrlUtil.ensureEndsWithSlash(bundleState.getProperties().getServiceUrl(myServiceForRedirectionAfterStart)),
                bundleState.getRunId(),
                bundleState.getProperties().getContext());
    }

    /**
     * PREPARING_TO_START is a StartingState pseudo status with no Status constant, so it is mapped
     * to STARTING; every other name goes through Status.parse.
     */
    @NotNull
    private StatusDescriptor convert(@NotNull ServiceStatus serviceStatus) {
        Status status = null;
        if (StartingState.PREPARING_TO_START_STATUS.equals(serviceStatus.getStatus())) {
            status = Status.STARTING;
        } else {
            status = Status.parse(serviceStatus.getStatus());
        }
        return new StatusDescriptor(status, serviceStatus.getDescription());
    }

    /**
     * Uses the build properties' default service and the descriptors this instance manages.
     */
    @NotNull
    private ServiceDescriptor getAfterStartService() {
        return getAfterStartService(myServicesConfiguration.getBundleState().getBuildProperties(), getServiceDescriptorsMap());
    }

    /**
     * Reads the default service id from the default.service property.
     */
    @NotNull
    public static ServiceDescriptor getAfterStartService(Properties properties, Map<String, ServiceDescriptor> serviceMap) {
        return getAfterStartService(PropertiesBasedConfigurationHelper.getHelper()
                .getServiceProperty(properties, "default.service"), serviceMap);
    }

    @NotNull
    private static ServiceDescriptor getAfterStartService(BundleBuildProperties bundleBuildProperties,
                                                          Map<String, ServiceDescriptor> serviceMap) {
        return getAfterStartService(bundleBuildProperties.getDefaultService(), serviceMap);
    }

    /**
     * Priority is configurationWizard, startingPage, the default service, adminService, hub, then
     * any non-internal service, then any service at all. An empty map is rejected. Example: for
     * {bundleProcess, adminService, svc} with default svc, svc is chosen; with startingPage also
     * present, startingPage wins. The last two fallbacks depend on the map's iteration order.
     */
    @NotNull
    private static ServiceDescriptor getAfterStartService(String defaultServiceId, Map<String, ServiceDescriptor> serviceMap) {
        if (serviceMap.isEmpty()) {
            throw new IllegalStateException("At least one services must be passed as parameter");
        }
        if (serviceMap.containsKey("configurationWizard")) {
            return serviceMap.get("configurationWizard");
        }
        if (serviceMap.containsKey("startingPage")) {
            return serviceMap.get("startingPage");
        }
        if (defaultServiceId != null && serviceMap.containsKey(defaultServiceId)) {
            return serviceMap.get(defaultServiceId);
        }
        if (serviceMap.containsKey("adminService")) {
            return serviceMap.get("adminService");
        }
        if (serviceMap.containsKey("hub")) {
            return serviceMap.get("hub");
        }

        for (ServiceDescriptor descriptor : serviceMap.values()) {
            if (!descriptor.isInternal()) {
                return descriptor;
            }
        }
        return serviceMap.values().iterator().next();
    }

    /**
     * Every listener gets the event; a listener's exception is logged at debug level so it affects
     * neither the other listeners nor the start result.
     */
    private void onServiceStarted(@NotNull ServiceDescriptor descriptor, Throwable t) {
        ServiceStartedEvent event = new ServiceStartedEvent(myServicesConfiguration.getBundleState(), descriptor);
        for (BundleListener<ServiceStartedEvent> listener : myServiceStartedListeners) {
            try {
                if (t == null) {
                    listener.onSuccess(event);
                } else {
                    listener.onFailure(event, t);
                }
            } catch (Exception e) {
                LOG.debug(String.format("Listener [%s] failed to process 'service started' event: %s",
                        listener.getClass().getName(), e.getMessage()), e);
            }
        }
    }

    /**
     * A command failure uses the command's error output; any other exception uses its full stack
     * trace. If building the message fails, the exception's own message is used instead.
     */
    private String constructStatusMessage(Exception e) {
        try {

            String statusMessage;
            if (e instanceof ExecuteServiceCommandException) {
                statusMessage = ((ExecuteServiceCommandException) e).getCommandExecutionResult().myCommandError;
            } else {
                statusMessage = ExceptionUtils.getStackTrace(e);
            }
            return stripStatusMessage(statusMessage);
        } catch (Exception e1) {
            LOG.debug("Failed to construct service status message", e1);
            return e.getMessage();
        }
    }

    /**
     * Returns the message unchanged up to the limit. Above it, a head of half the limit is cut
     * back to its last line break and a tail of half the limit is advanced past its first line
     * break. A marker line holding the count of dropped characters joins them. Example with the
     * default 16384: a 40000-character message keeps at most 8192 characters at each end, and the
     * marker reports 23616.
     */
    private static String stripStatusMessage(String statusMessage) {
        String strippedStatusMessage = statusMessage;
        if (statusMessage != null && statusMessage.length() > STATUS_MESSAGE_MAX_LENGTH_IN_CHARS) {
            String lineSeparator = System.getProperty("line.separator");
            String beginningOfStatusMessage = statusMessage.substring(0, STATUS_MESSAGE_MAX_LENGTH_IN_CHARS / 2);
            int lastLineEnding = beginningOfStatusMessage.lastIndexOf(lineSeparator);
            if (lastLineEnding >= 0 && lastLineEnding + lineSeparator.length() <= beginningOfStatusMessage.length()) {
                beginningOfStatusMessage = beginningOfStatusMessage.substring(0, lastLineEnding + lineSeparator.length());
            }

            String endOfStatusMessage = statusMessage.substring(statusMessage.length() - STATUS_MESSAGE_MAX_LENGTH_IN_CHARS / 2);
            int firstLineEnding = endOfStatusMessage.indexOf(lineSeparator);
            // A break at index 0 or one that ends the tail leaves the tail uncut, so the tail is
            // never emptied.
            if (firstLineEnding > 0 && (firstLineEnding + lineSeparator.length() < endOfStatusMessage.length())) {
                endOfStatusMessage = endOfStatusMessage.substring(firstLineEnding + lineSeparator.length());
            }
            strippedStatusMessage = beginningOfStatusMessage + lineSeparator + String.format("############## %s lines " +
                            "in between were skipped from the output, all messages including skipped ones " +
                            "might be found in log files ##############",
                    (statusMessage.length() - STATUS_MESSAGE_MAX_LENGTH_IN_CHARS)) + lineSeparator + endOfStatusMessage;
        }
        return strippedStatusMessage;
    }

    /**
     * Logs one id-to-version line per non-internal service plus the platform version; nothing is
     * logged when every service is internal.
     */
    private void logServiceVersions(List<ServiceBase> sortedServices) {
        StringBuilder sb = new StringBuilder();
        for (Service service : sortedServices) {
            ServiceDescriptor descriptor = service.getDescriptor();
            if (!descriptor.isInternal()) {
                sb.append(String.format("[%s->%s] %s", descriptor.getId(), descriptor.getVersion(),
                        System.lineSeparator()));
            }
        }
        if (sb.length() > 0) {
            sb.append(String.format("[bundle-platform->%s]",
                    myServicesConfiguration.getBundleState().getBuildProperties().getBundleVersion()));
            LOG.info(String.format("Versions of services bundled into %s: %s%s",
                    myServicesConfiguration.getBundleState().getBuildProperties().getBundlePresentationName(),
                    System.lineSeparator(),
                    sb.toString()));
        }
    }

    /**
     * Holds startup and shutdown flags and per-service statuses, all changed under the write lock.
     * Statuses are read only while starting, and the map is cleared when starting begins and ends.
     * Statuses written during a shutdown therefore stay until the next start clears them.
     */
    private static class StartingState {
        /**
         * Not a Status constant; reported for services that have no recorded status while the
         * bundle is starting.
         */
        static final String PREPARING_TO_START_STATUS = "PREPARING_TO_START";
        // Service states may change from different threads (e.g. monitoring)
        ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        private final Logger LOG = LoggerFactory.getLogger(getClass());
        private volatile boolean isStarting;
        private volatile boolean isShutdownInProcess;
        /**
         * Concurrent map, although every write here also holds the write lock.
         */
        private Map<String, StatusDescriptor> serviceStatuses = new ConcurrentHashMap<>();

        void beginShutdown() {
            try {
                rwLock.writeLock().lock();
                // A second shutdown cannot begin while one is in progress.
                if (isShutdownInProcess) {
                    throw new IllegalStateException("Services have already begun shutting down. ");
                }

                isShutdownInProcess = true;
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        void finishShutdown() {
            try {
                rwLock.writeLock().lock();
                // Finishing requires a matching begin; otherwise it throws.
                if (!isShutdownInProcess) {
                    throw new IllegalStateException("Shutting down process has not been started - nothing to finish yet");
                }
                isShutdownInProcess = false;
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        void beginStarting() {
            try {
                rwLock.writeLock().lock();
                // A second start is refused until the current one finishes; Services.start wraps
                // this into a shutdown-requiring error.
                if (isStarting) {
                    throw new IllegalStateException("Services have already begun starting. The previous starting process should be finished " +
                            "prior to services might be starting on more time");
                }
                isStarting = true;
                // Clearing drops statuses left from an earlier run or shutdown.
                serviceStatuses.clear();
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        void finishStarting() {
            try {
                rwLock.writeLock().lock();
                if (!isStarting) {
                    throw new IllegalStateException("Service has not been starting yet - nothing to finish");
                }
                isStarting = false;
                // After startup, statuses come from the resolver cache and the services
                // themselves, not from this map.
                serviceStatuses.clear();
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        void updateServiceState(@NotNull String service, @NotNull Status status) {
            updateServiceState(service, status, null);
        }

        /**
         * STARTING is refused once shutdown has begun. While a service is STARTING, SHUTTING_DOWN
         * is refused (stopService retries it), and RUNNING during shutdown is stored and then
         * signalled by a StatusException. During startup, SHUTTING_DOWN for a service with no
         * recorded status is dropped, so it keeps showing PREPARING_TO_START.
         */
        void updateServiceState(@NotNull String service, @NotNull Status status, String statusMessage) {
            LOG.debug(String.format("Set status [%s] for service [%s]", status, service));
            try {
                rwLock.writeLock().lock();
                if (status == Status.STARTING) {
                    if (isShutdownInProcess) {
                        String errorMessage = String.format("Service %s won't be started, because shut down process has been initiated", service);
                        LOG.debug(errorMessage);
                        throw new StatusException(errorMessage);
                    }
                }
                StatusDescriptor currentStatus = serviceStatuses.get(service);
                if (currentStatus != null && Status.STARTING == currentStatus.getStatus()) {
                    if (Status.SHUTTING_DOWN == status) {
                        String errorMessage = String.format("Service %s is starting, shut down should wait until starting finished", service);
                        LOG.debug(errorMessage);
                        throw new StatusException(errorMessage);
                    }
                    if (Status.RUNNING == status && isShutdownInProcess) {
                        serviceStatuses.put(service, new StatusDescriptor(status, statusMessage));
                        String errorMessage = String.format("Service %s was started successfully, but shut down process has been initiated", service);
                        LOG.debug(errorMessage);
                        throw new StatusException(errorMessage);
                    }
                }
                if (!isStarting || Status.SHUTTING_DOWN != status || currentStatus != null) {
                    String resultStatusMessage = statusMessage;
                    // During startup, a SHUTTING_DOWN, ERROR or SHUT_DOWN update without a message
                    // keeps the previous description; for example, a trimmed stack trace stored
                    // with ERROR survives the later shutdown updates.
                    if (resultStatusMessage == null && isStarting &&
                            (Status.SHUTTING_DOWN == status || Status.ERROR == status || Status.SHUT_DOWN == status) &&
                            currentStatus != null) {
                        resultStatusMessage = currentStatus.getDescription();
                    }
                    serviceStatuses.put(service, new StatusDescriptor(status, resultStatusMessage));
                }
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        /**
         * Returns null when the bundle is not starting, which makes the resolver fall back to its
         * cache.
         */
        ServiceStatus getServiceStatus(String serviceId) {
            ServiceStatus serviceStatus = null;
            try {
                rwLock.readLock().lock();
                if (isStarting) {
                    StatusDescriptor statusFromMap = serviceStatuses.get(serviceId);
                    // if service has a status assigned, then return this status, else service was not started yet, so it is preparing to start
                    String status = statusFromMap != null ? statusFromMap.getStatus().name() : PREPARING_TO_START_STATUS;
                    serviceStatus = new ServiceStatus();
                    serviceStatus.setStatus(status);
                    if (statusFromMap != null) {
                        serviceStatus.setDescription(statusFromMap.getDescription());
                    }
                }
            } finally {
                rwLock.readLock().unlock();
            }
            return serviceStatus;
        }

        /**
         * Read under the read lock so it is consistent with a transition in progress on another
         * thread.
         */
        boolean isStarting() {
            try {
                rwLock.readLock().lock();
                return isStarting;
            } finally {
                rwLock.readLock().unlock();
            }
        }

        boolean isShutdownInProgress() {
            try {
                rwLock.readLock().lock();
                return isShutdownInProcess;
            } finally {
                rwLock.readLock().unlock();
            }
        }
    }

    /**
     * Answers status queries without blocking callers on slow services. During startup it defers
     * to StartingState. After that it serves a cached value that is at most five seconds old and
     * refreshes stale values in the background, one request per service at a time.
     */
    private class ServiceStatusResolver {
        /**
         * Age after which a cached status triggers a new request.
         */
        private static final int STATUS_VALIDITY_TIME_IN_MILLIS = 5000;
        /**
         * Age after which a pending request is cancelled and ERROR is reported.
         */
        private static final int STATUS_REQUEST_TIMEOUT_IN_MILLIS = 30000;
        /**
         * Keeps statuses from each service cached to avoid too frequent status requests (e.g. when client application wants to monitor alot)
         */
        private final ConcurrentHashMap<String, CachedItem<StatusDescriptor>> statuses = new ConcurrentHashMap<>();
        /**
         * At most one pending background request per service id; removed once read or cancelled.
         */
        private final ConcurrentHashMap<String, CachedItem<Future<StatusDescriptor>>> statusesFutures = new ConcurrentHashMap<>();
        // monitors which help to have different monitors for different services and avoid races to set status for different service
        private final Map<String, Object> serviceMonitors;

        ServiceStatusResolver(ServicesHolder servicesHolder) {
            // we have predefined set of monitors, one for every service. It is important to have a number of monitors
            //  because we don't want to synchronize on services, which are already managed and service
            // have potentially long getting status process
            ConcurrentHashMap<String, Object> tmpServiceMonitors = new ConcurrentHashMap<>();
            for (String serviceId : servicesHolder.getSortedServicesIds()) {
                tmpServiceMonitors.put(serviceId, new Object());
            }
            serviceMonitors = Collections.unmodifiableMap(tmpServiceMonitors);
        }

        @NotNull
        private StatusDescriptor getServiceStatusDirectlyFromService(@NotNull Service service) {
            StatusDescriptor statusDescriptor;
            try {
                statusDescriptor = service.status();
            } catch (Exception e) {
                statusDescriptor = new StatusDescriptor(Status.ERROR,
                        "Exception occurred while getting status of service [" + service.getDescriptor().getId()
                                + "]: " + e.getMessage());
            }
            return statusDescriptor;
        }

        @NotNull
        private ServiceStatus getServiceStatus(@NotNull Service service) {
            return getServiceStatus(service, true);
        }

        /**
         * Without the cache, the service is asked synchronously on the caller's thread, bypassing
         * StartingState as well.
         */
        @NotNull
        private ServiceStatus getServiceStatus(@NotNull Service service, boolean useCache) {
            ServiceStatus serviceStatus;
            if (!useCache) {
                serviceStatus = convert(getServiceStatusDirectlyFromService(service));
            } else {
                serviceStatus = getCachedStatus(service);
            }
            return serviceStatus;
        }

        /**
         * A fresh cached entry is returned without locking. Otherwise the per-service monitor is
         * taken and the entry re-read, so that only one thread starts a request. A missing entry
         * is seeded with an expired RUNNING placeholder, which is returned until the first real
         * answer arrives. Example: at 0 s the first call submits a request and returns the
         * placeholder; at 1 s a call caches the real status; calls until 6 s return it without
         * locking.
         */
        private ServiceStatus getCachedStatus(@NotNull Service service) {
            String serviceId = service.getDescriptor().getId();
            ServiceStatus serviceStatusFromStartingState = myStartingState.getServiceStatus(serviceId);
            if (serviceStatusFromStartingState != null) {
                return serviceStatusFromStartingState;
            }
            CachedItem<StatusDescriptor> descriptor = statuses.get(serviceId);
            StatusDescriptor result;
            if (descriptor == null || System.currentTimeMillis() - descriptor.creationTimeMillis >= STATUS_VALIDITY_TIME_IN_MILLIS) {
                Object serviceMonitor = serviceMonitors.get(serviceId);
                synchronized (serviceMonitor) {
                    descriptor = statuses.get(serviceId);
                    if (descriptor == null) {
                        // put an already expired default status in cache so that a real status request is made
                        descriptor = new CachedItem<>(System.currentTimeMillis() - STATUS_VALIDITY_TIME_IN_MILLIS,
                                new StatusDescriptor(Status.RUNNING, "default service status"));
                        statuses.put(serviceId, descriptor);
                    }

                    if (System.currentTimeMillis() - descriptor.creationTimeMillis >= STATUS_VALIDITY_TIME_IN_MILLIS) {
                        CachedItem<Future<StatusDescriptor>> statusDescriptorFuture = statusesFutures.get(serviceId);
                        if (statusDescriptorFuture == null) {
                            // Shutting the executor down right after submit lets the submitted
                            // task finish while the thread ends afterwards.
                            ExecutorService statusExecutor = Executors.newSingleThreadExecutor();
                            statusDescriptorFuture = new CachedItem<>(statusExecutor.submit(() ->
                                    getServiceStatusDirectlyFromService(service)));
                            statusExecutor.shutdown();
                            statusesFutures.put(serviceId, statusDescriptorFuture);
                        }
                        StatusDescriptor statusDescriptor = null;
                        // The result is taken only once the request is done, so the caller never
                        // waits on the service.
                        if (statusDescriptorFuture.item.isDone()) {
                            try {
                                statusDescriptor = statusDescriptorFuture.item.get();
                                statusesFutures.remove(serviceId);
                            } catch (InterruptedException | ExecutionException e) {
                                cancelStatusRequest(serviceId, statusDescriptorFuture.item);
                                throw new RuntimeException(e);
                            }
                        } else {
                            // if the status request takes more than 30 sec, we should not send next requests
                            // to avoid extra load and give service chance to recover and reply
                            if (System.currentTimeMillis() - statusDescriptorFuture.creationTimeMillis >= STATUS_REQUEST_TIMEOUT_IN_MILLIS) {
                                cancelStatusRequest(serviceId, statusDescriptorFuture.item);
                                statusDescriptor = new StatusDescriptor(Status.ERROR,
                                        String.format("Failed to get status of service %s for %s milliseconds",
                                                serviceId, STATUS_REQUEST_TIMEOUT_IN_MILLIS));
                            }
                        }
                        if (statusDescriptor != null) {
                            // A new answer is cached with the current time, which restarts the
                            // five-second validity window.
                            statuses.put(serviceId, new CachedItem<>(statusDescriptor));
                        } else {
                            // With no new answer yet, the last cached status, possibly the
                            // placeholder, is returned again.
                            statusDescriptor = descriptor.item;
                        }
                        result = statusDescriptor;
                    } else {
                        result = descriptor.item;
                    }
                }

            } else {
                result = descriptor.item;
            }
            return convert(result);
        }

        /**
         * Cancels with interruption and removes the pending entry, so the next stale query submits
         * a fresh request.
         */
        private void cancelStatusRequest(String serviceId, Future<StatusDescriptor> statusDescriptorFuture) {
            try {
                statusDescriptorFuture.cancel(true);
            } catch (Exception e1) {
                LOG.debug(String.format("Failed to cancel status request to service %s", serviceId), e1);
            }
            statusesFutures.remove(serviceId);
        }

        /**
         * Copies the status name and description into the API model; the outer convert does the
         * reverse.
         */
        @NotNull
        private ServiceStatus convert(@NotNull StatusDescriptor statusDescriptor) {
            ServiceStatus result = new ServiceStatus();
            result.setStatus(statusDescriptor.getStatus().name());
            result.setDescription(statusDescriptor.getDescription());
            return result;
        }
    }

    /**
     * Immutable pair of a value and its creation time in epoch milliseconds. The two-argument
     * constructor lets the cache seed an entry that is already expired.
     */
    private static class CachedItem<T> {
        final long creationTimeMillis;
        final T item;

        CachedItem(T item) {
            this(System.currentTimeMillis(), item);
        }

        CachedItem(long creationTime, T item) {
            this.creationTimeMillis = creationTime;
            this.item = item;
        }
    }
}
