/*
 * Routes every backend call to one process-wide BundleFacade that is held in a static field behind
 * a read-write lock. setBundleFacade must install that target before any instance method runs.
 * Otherwise each method fails with IllegalStateException. Each overridden method fetches the
 * current target through getBundleFacade and then makes the same call on it, passing the arguments
 * unchanged.
 */
package com.jetbrains.bundle.api.internal.backend.impl;

import com.jetbrains.bundle.api.clientcert.model.ClientCertAuthSettings;
import com.jetbrains.bundle.api.exceptions.BundleBackendException;
import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.api.internal.backend.BundleFacade;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

public class BundleFacadeDelegate implements BundleFacade {

  /**
   * Static, so all delegate instances share one lock and one target. Writers take the write lock
   * and readers take the read lock.
   */
  private static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
  /**
   * Volatile, so a target stored by setBundleFacade is visible to threads that read it later.
   */
  private static volatile BundleFacade myBundleFacade;

  @Override
  @NotNull
  public AuthResult authenticate(@NotNull String bundleBackendToken) {
    // The lock is released once the target is fetched, so the forwarded call below runs without
    // holding it.
    BundleFacade bundleFacade = getBundleFacade();
    return bundleFacade.authenticate(bundleBackendToken);
  }

  @Override
  public void updateProperty(@NotNull String name, @NotNull String value) throws BundleBackendException {
    BundleFacade bundleFacade = getBundleFacade();
    bundleFacade.updateProperty(name, value);
  }

  @Override
  public void updateProperty(@NotNull String name, @NotNull String value, boolean skipValidation) throws BundleBackendException {
    BundleFacade bundleFacade = getBundleFacade();
    bundleFacade.updateProperty(name, value, skipValidation);
  }

  @Override
  public void validateProperty(@NotNull String name, @NotNull String value) throws BundleBackendException {
    BundleFacade bundleFacade = getBundleFacade();
    bundleFacade.validateProperty(name, value);
  }

  @Override
  public String getProperty(@NotNull String name) throws BundleBackendException {
    BundleFacade bundleFacade = getBundleFacade();
    return bundleFacade.getProperty(name);
  }

  @Override
  public void changeClientCertificateAuthSettings(boolean isEnabled, List<String> certPemEncoded){
    BundleFacade bundleFacade = getBundleFacade();
    bundleFacade.changeClientCertificateAuthSettings(isEnabled, certPemEncoded);
  }

  @Override
  public ClientCertAuthSettings getClientCertificateAuthSettings() {
    BundleFacade bundleFacade = getBundleFacade();
    return bundleFacade.getClientCertificateAuthSettings();
  }

  /**
   * Passing null is accepted and makes every later call throw IllegalStateException until a
   * non-null facade is set.
   */
  public static void setBundleFacade(BundleFacade bundleFacade) {
    try {
      rwLock.writeLock().lock();
      myBundleFacade = bundleFacade;
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  @NotNull
  public static BundleFacade getBundleFacade() {
    // Fetches the current target and rejects an unset one before any call is forwarded.
    try {
      rwLock.readLock().lock();
      if (myBundleFacade == null) {
        throw new IllegalStateException("BundleFacade is not initialized");
      }

      return myBundleFacade;
    } finally {
      rwLock.readLock().unlock();
    }
  }
}
