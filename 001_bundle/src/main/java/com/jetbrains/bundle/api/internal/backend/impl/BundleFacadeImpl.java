/*
 * Implements the backend operations directly against the running bundle's state. It checks a token
 * for authentication, reads, validates and updates runtime properties, and reads or changes
 * client-certificate settings on the in-process proxy service. A property update that changes the
 * base URL also reconfigures and restarts the "bundle-hub-configurator" service, if that service
 * is registered.
 */
package com.jetbrains.bundle.api.internal.backend.impl;

import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.api.clientcert.model.ClientCertAuthSettings;
import com.jetbrains.bundle.api.exceptions.BundleBackendException;
import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.api.internal.backend.BundleFacade;
import com.jetbrains.bundle.client.error.BundleBackendErrorCode;
import com.jetbrains.bundle.proxy.jetty.BundleProxy;
import com.jetbrains.bundle.services.impl.HubConfiguratorService;
import com.jetbrains.bundle.services.impl.InProcessJettyService;
import com.jetbrains.service.util.BundleProperty;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleFacadeImpl implements BundleFacade {

  /**
   * The expected token, fixed at construction and compared against the token each caller supplies.
   */
  private final String myBackendToken;
  private final BundleState myBundleState;
  /**
   * Handed back inside every AuthResult, whether authentication succeeds or fails.
   */
  private final File myBundleBackendStorage;
  private Logger LOG = LoggerFactory.getLogger(getClass());

  public BundleFacadeImpl(@NotNull String token, @NotNull BundleState bundleState, @NotNull File bundleBackendStorage) {
    myBackendToken = token;
    myBundleState = bundleState;
    myBundleBackendStorage = bundleBackendStorage;
  }

  @Override
  @NotNull
  public AuthResult authenticate(@NotNull String bundleBackendToken) {
    // An exact, case-sensitive String.equals match; anything else, including an empty token,
    // yields FAILED.
    return new AuthResult(myBackendToken.equals(bundleBackendToken) ?
                          AuthResult.Code.SUCCESS :
                          AuthResult.Code.FAILED, null, myBundleBackendStorage);
  }

  @Override
  public void updateProperty(@NotNull String name, @NotNull String value)
      throws BundleBackendException {
    // Same as the three-argument form with validation kept on.
    updateProperty(name, value, false);
  }

  @Override
  public void updateProperty(@NotNull String name, @NotNull String value, boolean skipValidation)
      throws BundleBackendException {
    // The returned map holds the properties the runtime update actually changed; only its keys are
    // checked below.
    Map<BundleProperty, String> updatedProperties =
        myBundleState.getProperties().updatePropertyInRuntime(name, value, skipValidation);
    // Both conditions must hold: BASE_URL must be among the changed keys and the configurator
    // descriptor must be registered. For example, changing a property other than BASE_URL skips
    // this whole block.
    if (updatedProperties.containsKey(BundleProperty.BASE_URL) &&
        myBundleState.getServices().getServiceDescriptorsMap().containsKey("bundle-hub-configurator")) {
      // A new service object is built on each such update from the registered descriptor plus the
      // bundle environment and context holder.
      HubConfiguratorService hubConfiguratorService = new HubConfiguratorService(
          myBundleState.getServices().getServiceDescriptorsMap().get("bundle-hub-configurator"),
          myBundleState.getEnvironment(), myBundleState.getContextHolder()
      );
      // Recomputes the configuration from the current state so that it reflects the new base URL.
      Properties renewedServiceConfiguration = myBundleState.getServices()
          .calculateServiceConfiguration(myBundleState.getServices().getServiceDescriptorsMap()
                                             .get("bundle-hub-configurator"));
      hubConfiguratorService.configure(renewedServiceConfiguration);
      try {
        hubConfiguratorService.start();
      } catch (Exception e) {
        // A failed start is only logged, so the property update above stays applied and the caller
        // sees success.
        LOG.warn(String.format("Failed to update Hub Services after bundle property %s was updated", name), e);
      }
    }
  }

  @Override
  public void validateProperty(@NotNull String name, @NotNull String value) throws BundleBackendException {
    // Runs the runtime update routine with validation on and discards its result; any rejection
    // reaches the caller as BundleBackendException.
    myBundleState.getProperties().tryUpdatePropertyInRuntime(name, value, false);
  }

  @Override
  public String getProperty(@NotNull String name) throws BundleBackendException {
    // Only names that resolve to a simple BundleProperty are readable; others get the error below.
    BundleProperty bundleProperty = BundleProperty.getSimplePropertyByName(name);
    if (bundleProperty == null) {
      // The error carries the parameter map {"property": name}, turned into an ErrorInfo by the
      // shared creator.
      throw new BundleBackendException(name,
                                      BundleBackendErrorCode.UNKNOWN_PROPERTY.toError(Collections.singletonMap("property", name), ErrorInfoCreator.get()));
    }
    // Looks up the value by the resolved property's own name and returns it in external format.
    return myBundleState.getProperties().getPropertyValueInExternalFormat(bundleProperty.getName());
  }

  @Override
  public void changeClientCertificateAuthSettings(boolean isEnabled, List<String> certPemEncoded) {
    BundleProxy bundleProxy = getBundleProxyService();
    bundleProxy.changeClientCertificateAuthSettings(isEnabled, certPemEncoded);
  }

  @Override
  public ClientCertAuthSettings getClientCertificateAuthSettings() {
    BundleProxy bundleProxy = getBundleProxyService();
    return bundleProxy.getClientCertificateAuthSettings();
  }

  @NotNull
  private BundleProxy getBundleProxyService() {
    // Assumes the "bundleProcess" service is an in-process Jetty service wrapping a BundleProxy;
    // any other type fails with ClassCastException.
    return (BundleProxy) ((InProcessJettyService) myBundleState.getServices()
        .findService("bundleProcess")).getWrappedService();
  }
}
