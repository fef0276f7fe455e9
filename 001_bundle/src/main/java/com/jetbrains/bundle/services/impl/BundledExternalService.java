/*
 * Base for services whose conf dir is resolved from their own home directory. After the base
 * afterStart, it installs the java.util.logging to SLF4J bridge. It adds the bundle facade to the
 * after-start callback parameters. It uses the web app class loader as the callback's parent
 * loader.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.api.internal.backend.impl.BundleFacadeDelegate;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.bundle.services.ServicesContainer;
import com.jetbrains.service.util.contract.BundleContractViolationException;
import com.jetbrains.service.util.contract.ServiceConfLocationResolver;
import com.jetbrains.service.util.logging.JavaUtilLoggingToSlf4jBridge;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BundledExternalService extends BundledService {

  BundledExternalService(@NotNull final ServiceDescriptor serviceDescriptor,
                         final String serviceStatusURL,
                         @NotNull final ServicesContainer hostingContainer,
                         final @NotNull ApplicationContextHolder applicationContextHolder) {
    super(serviceDescriptor, serviceStatusURL, hostingContainer, applicationContextHolder);
  }

  @Override
  protected void afterStart() {
    super.afterStart();
    // Installed only after the base afterStart has finished.
    JavaUtilLoggingToSlf4jBridge.install();
  }

  @Override
  @NotNull
  protected Map<String, Object> getAfterStartCallbackParameters() throws IOException {
    final Map<String, Object> params = super.getAfterStartCallbackParameters();

    // The one facade object goes under both keys; it is whatever BundleFacadeDelegate holds when
    // the parameters are built, such as the one BundleBackendService.doStart registers.
    params.put("jetbrains.bundle.service", BundleFacadeDelegate.getBundleFacade());
    params.put("jetbrains.bundle.properties.service", BundleFacadeDelegate.getBundleFacade());
    return params;
  }

  @Nullable
  @Override
  ClassLoader getParentClassLoaderForAfterStartCallback() {
    return getWebAppClassloader();
  }

  /**
   * Resolves the conf directory from the service home.
   *
   * @return service conf directory
   */
  @Override
  @NotNull
  public File getServiceConfLocation() {
    try {
      // A contract violation is wrapped in an unchecked exception, so this override declares no
      // checked exception.
      return ServiceConfLocationResolver.resolve(getServiceHome().toFile());
    } catch (BundleContractViolationException e) {
      throw new RuntimeException("Can not resolve service conf location", e);
    }
  }
}
