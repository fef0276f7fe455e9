/*
 * Holds the per-run state of the bundle: environment, build, runtime and upgrade properties, port
 * allocator, consistency keeper and application context. All of these are built once in the
 * constructor, in dependency order. Two listener lists receive start-finished and
 * configure-finished events; the constructor registers the built-in listeners before handing
 * itself to the consistency keeper. Wizard results are pushed into the property holders through
 * updateBundleConfigFromWizard. Status comes from a volatile lifecycle value until the services
 * object, once set, takes over.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.launcher.config.ConsistencyKeeper;
import com.jetbrains.bundle.launcher.config.ConsistencyKeeperFactory;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolderFactory;
import com.jetbrains.bundle.listener.BundleListener;
import com.jetbrains.bundle.listener.event.ConfigureFinishedEvent;
import com.jetbrains.bundle.listener.event.StartFinishedEvent;
import com.jetbrains.bundle.wizard.WizardConfiguredProperties;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.StartupContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps Bundle state (environment, build-properties, properties, services)
 */
public final class BundleState {
  private final Logger LOG = LoggerFactory.getLogger(getClass());

  private final BundleEnvironment myEnvironment;
  private final BundleBuildProperties myBuildProperties;
  private final BundleProperties myProperties;
  @NotNull
  private final UpgradeProperties myUpgradeProperties;
  private final PortAllocator myPortAllocator;
  private final ConsistencyKeeper myConsistencyKeeper;
  private final ApplicationContextHolder myContextHolder;

  /**
   * Null until setServices is called; getStatus treats null as still starting.
   */
  private Services myServices;
  private final String myRunId;
  /**
   * Overwritten by each wizard update call and read back through isRunAfterWizardCompletion.
   */
  private boolean myRunAfterWizardCompletionFlag = false;
  private final List<BundleListener<StartFinishedEvent>> startFinishedListeners = new ArrayList<>();
  private final List<BundleListener<ConfigureFinishedEvent>> configureFinishedListeners = new ArrayList<>();
  /**
   * Volatile, so a status set on one thread is seen by readers on others; it begins as STARTING.
   */
  private volatile Status myStatus = Status.STARTING;

  public BundleState(@NotNull BundleEnvironment environment, ApplicationContext context, String runId) {
    myRunId = runId;
    myEnvironment = environment;
    myContextHolder = new ApplicationContextHolderFactory().get(context);

    // Construction order follows the dependencies: runtime properties need the build properties,
    // upgrade properties need both, and the port allocator needs the runtime properties.
    myBuildProperties = new BundleBuildProperties(myEnvironment);
    myProperties = new BundleProperties(myEnvironment, myContextHolder, myBuildProperties);
    myUpgradeProperties = new UpgradeProperties(environment, myBuildProperties, myProperties);
    myPortAllocator = new PortAllocator(myProperties, environment);

    myConsistencyKeeper = new ConsistencyKeeperFactory().get(myContextHolder.getContext());

    addStartFinishedListener(new BundleProperties.BundleStartFinishedListener());
    addConfigureFinishedListener(new BundleProperties.BundleConfigureFinishedListener());
    addStartFinishedListener(new HubPropertiesProvider.BundleStartFinishedListener());
    addStartFinishedListener(new WizardConfiguredProperties.BundleStartFinishedListener());
    addStartFinishedListener(new UpgradeProperties.StartFinishedListener());
    addConfigureFinishedListener(new UpgradeProperties.ConfigureFinishedListener());
    // Called after the built-in registrations. Any listener added through the add methods is
    // appended after them.
    myConsistencyKeeper.addBundleLifeCycleListeners(this);

    // Last step: copies the installation's user DNS domain into a system property, which is
    // visible to all code in the JVM.
    loadInstallationUserDnsDomain(environment);
  }

  @NotNull
  public BundleEnvironment getEnvironment() {
    return myEnvironment;
  }

  @NotNull
  public BundleProperties getProperties() {
    return myProperties;
  }

  @NotNull
  public BundleBuildProperties getBuildProperties() {
    return myBuildProperties;
  }

  @NotNull
  public PortAllocator getPortAllocator() {
    return myPortAllocator;
  }

  public void updateBundleConfigFromWizard(WizardConfiguredProperties wizardConfiguredProperties) {
    updateBundleConfigFromWizard(wizardConfiguredProperties, false);
  }

  public void updateBundleConfigFromWizard(WizardConfiguredProperties wizardConfiguredProperties, boolean afterWizardCompletion) {
    // The flag is recorded before the reload, so it reflects this call even if a later step
    // throws.
    myRunAfterWizardCompletionFlag = afterWizardCompletion;
    wizardConfiguredProperties.reloadProperties();

    LOG.debug("wizardConfiguredProperties.getProperties() is " + (wizardConfiguredProperties.exists() ? "not null" : "null"));
    // Only the properties that were successfully applied are removed from the wizard-configured properties
    if (wizardConfiguredProperties.exists()) {
      // Keys are collected from all three holders before a single removal, so a key applied by any
      // one holder is removed.
      Collection<String> updatedProperties = new ArrayList<>();
      updatedProperties.addAll(myProperties.updatePropertiesByWizard(wizardConfiguredProperties.getProperties()));
      updatedProperties.addAll(HubPropertiesProvider.updatePropertiesByWizard(wizardConfiguredProperties.getProperties(), myEnvironment));
      updatedProperties.addAll(myUpgradeProperties.updatePropertiesByWizard(wizardConfiguredProperties.getProperties(), myProperties));
      wizardConfiguredProperties.removeProperties(updatedProperties);
    }

  }

  /**
   * Indicates if the service is the container starting the product (actually bundleProcess or configurationWizard).
   *
   * @param serviceId - id of the service
   * @return true if specified service is bundleProcess or configurationWizard
   */
  boolean isDefaultServiceContainer(String serviceId) {
    return "bundleProcess".equals(serviceId) ||
           "configurationWizard".equals(serviceId);
  }

  /**
   * Add startup listener
   *
   * @param listener
   * @return true if listener was actually inserted or remains in the list
   */
  public boolean addStartFinishedListener(BundleListener<StartFinishedEvent> listener) {
    // Removing an equal entry first means that re-adding moves the listener to the end instead of
    // duplicating it. ArrayList.add then returns true.
    if (startFinishedListeners.contains(listener)) {
      startFinishedListeners.remove(listener);
    }
    return startFinishedListeners.add(listener);
  }

  /**
   * Returns false when the listener was not registered.
   */
  public boolean removeStartFinishedListener(BundleListener<StartFinishedEvent> listener) {
    return startFinishedListeners.remove(listener);
  }

  /**
   * Add configure listener
   *
   * @param listener
   * @return true if listener was actually inserted or remains in the list
   */
  public boolean addConfigureFinishedListener(BundleListener<ConfigureFinishedEvent> listener) {
    if (configureFinishedListeners.contains(listener)) {
      configureFinishedListeners.remove(listener);
    }
    return configureFinishedListeners.add(listener);
  }

  public boolean removeConfigureFinishedListener(BundleListener<ConfigureFinishedEvent> listener) {
    return configureFinishedListeners.remove(listener);
  }

  /**
   * A null throwable means success. Listeners run in registration order, and an exception from one
   * is logged at debug level without stopping the rest.
   */
  public void onStartFinished(Throwable t) {
    final StartFinishedEvent event = new StartFinishedEvent(this);
    for (BundleListener<StartFinishedEvent> listener : startFinishedListeners) {
      try {
        if (t == null) {
          listener.onSuccess(event);
        } else {
          listener.onFailure(event, t);
        }
      } catch (Exception e) {
        LOG.debug(String.format("Listener [%s] failed to process 'start finished' event: %s", listener.getClass().getName(), e.getMessage()), e);
      }
    }
  }

  /**
   * Uses the same dispatch rules as onStartFinished, but over the configure-finished list.
   */
  public void onConfigureFinished(Throwable t) {
    final ConfigureFinishedEvent event = new ConfigureFinishedEvent(this);
    for (BundleListener<ConfigureFinishedEvent> listener : configureFinishedListeners) {
      try {
        if (t == null) {
          listener.onSuccess(event);
        } else {
          listener.onFailure(event, t);
        }
      } catch (Exception e) {
        LOG.debug(String.format("Listener [%s] failed to process 'configure finished' event: %s", listener.getClass().getName(), e.getMessage()), e);
      }
    }
  }

  /**
   * True only while the held context is a StartupContext.
   */
  public boolean isStartingMode() {
    final ApplicationContext applicationContext = myContextHolder.getContext();
    return applicationContext instanceof StartupContext;
  }

  void updateLauncherConfig() {
    myConsistencyKeeper.updateLauncherConfig(this);
  }

  public void setStatus(Status status) {
    myStatus = status;
  }

  /**
   * Null-tolerant entry point: before any state exists, it reports STARTING with a generic
   * message.
   */
  @NotNull
  static StatusDescriptor getStatus(@Nullable BundleState bundleState) {
    StatusDescriptor status;
    if (bundleState == null) {
      status = new StatusDescriptor(Status.STARTING, "Application has not been initialized yet.");
    } else {
      status = bundleState.getStatus();
    }
    return status;
  }

  @NotNull
  private StatusDescriptor getStatus() {
    StatusDescriptor status;
    // Checked in this order: configuring and shutting down override everything, then missing
    // services mean starting, and only after that do the services decide. For example, a STARTING
    // value with services set reports the services' status.
    if (myStatus == Status.CONFIGURING) {
      status = new StatusDescriptor(myStatus,
        String.format("%s is configuring", myBuildProperties.getBundlePresentationName()));
    } else if (myStatus == Status.SHUTTING_DOWN) {
      status = new StatusDescriptor(myStatus,
        String.format("%s is shutting down", myBuildProperties.getBundlePresentationName()));
    } else if (myServices == null) {
      status = new StatusDescriptor(Status.STARTING,
        String.format("%s has not been initialized yet.", myBuildProperties.getBundlePresentationName()));
    } else {
      status = myServices.getBundleStatus();
    }
    return status;
  }

  @NotNull
  public ApplicationContextHolder getContextHolder() {
    return myContextHolder;
  }

  @NotNull
  public UpgradeProperties getUpgradeProperties() {
    return myUpgradeProperties;
  }

  public String getRunId() {
    return myRunId;
  }

  private static void loadInstallationUserDnsDomain(@NotNull final BundleEnvironment environment) {
    final String userDnsDomain = environment.getInstallationConfig().getUserDnsDomain();
    if (userDnsDomain != null) {
      // Set only when a domain is configured; otherwise any earlier value of the property is left
      // untouched.
      System.setProperty("jetbrains.bundle.installation.user.dns.domain", userDnsDomain);
    }
  }

  public Services getServices() {
    return myServices;
  }

  public void setServices(Services services) {
    myServices = services;
  }

  public boolean isRunAfterWizardCompletion() {
    return myRunAfterWizardCompletionFlag;
  }
}
