/*
 * Adapts a BundleJettyServicesContainer that runs inside the bundle's own process to the
 * ServiceBase lifecycle. start, stop, status and configure are passed to the wrapped container.
 * The inner context class gives it the service home, the logs directory, the conf folder and the
 * log level, all worked out from the descriptor and the shared BundleState.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.services.impl.jetty.BundleJettyServicesContainer;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.context.ConfiguringContextProvider;
import com.jetbrains.service.jetty.context.StartupContextProvider;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class InProcessJettyService<D extends BundleJettyServicesContainer> extends ServiceBase {

  @NotNull
  private final D myWrappedService;

  @NotNull
  private final BundleState myBundleState;

  public InProcessJettyService(@NotNull D wrappedService,
                               @NotNull ServiceDescriptor descriptor,
                               @NotNull BundleState bundleState) {
    super(descriptor, bundleState.getContextHolder());
    myWrappedService = wrappedService;
    myBundleState = bundleState;
  }


  @Override
  public void doStart() throws StartupException {
    // A fresh context object is created for each call. It is a non-static inner class, so it reads
    // the current descriptor and bundle state when it is asked for them.
    myWrappedService.start(new InProcessServiceContext());
  }

  @Override
  public void stop(boolean force, @NotNull AppExitCode suggestedExitCode) {
    myWrappedService.shutdown(force, suggestedExitCode);
  }

  @NotNull
  @Override
  public StatusDescriptor status() {
    return myWrappedService.getStatus();
  }

  @Override
  public void configure(@NotNull Properties properties) {
    // The base class stores the properties first, so getProperties and getProperty already return
    // them while the wrapped service configures itself.
    super.configure(properties);
    myWrappedService.configure(properties, new InProcessServiceContext());
  }

  @Override
  public File getServiceConfLocation() {
    return myBundleState.getEnvironment().getInternalServiceConfDir(getDescriptor().getId());
  }

  @Override
  public File getServiceConfigFile(){
    // Unlike the Hub configurator, this service has a real config file, which sits inside its
    // internal conf directory.
    return new File(getServiceConfLocation(), "service-config.properties");
  }

  @NotNull
  public D getWrappedService() {
    return myWrappedService;
  }

  private class InProcessServiceContext implements StartupContextProvider, ConfiguringContextProvider {

    public File getServiceHome() {
      return getDescriptor().getFullPath().toFile();
    }

    public File getLogsDirectory() {
      // The logs path depends on both the service id and whether the descriptor is marked
      // internal.
      return myBundleState.getProperties().getLogsDirectory(getDescriptor().getId(), getDescriptor().isInternal()).toFile();
    }

    public File getAppConfFolder() {
      return getServiceConfLocation();
    }

    public Map<String, String> getNewProperties() throws ConfiguringException {
      // In-process services receive fully resolved properties through configure, so asking for
      // command-line overrides through this context always throws.
      throw new UnsupportedOperationException("All properties has been already resolved for in-process service. "
                                              + " Bundle command line should not be taken into account.");
    }

    public LogLevel getLogLevel() {
      return myBundleState.getContextHolder().getContext().getLogSettings().getLogLevel();
    }
  }
}
