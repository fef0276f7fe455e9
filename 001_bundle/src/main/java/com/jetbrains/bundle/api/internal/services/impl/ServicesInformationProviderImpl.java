/*
 * Routes every service-status query to one process-wide ServicesInformationProvider held in a
 * static field behind a read-write lock. setProvider must install that provider before any query.
 * Otherwise each query fails with IllegalStateException. Each overridden method fetches the
 * current provider and asks it the same question, passing the arguments unchanged.
 */
package com.jetbrains.bundle.api.internal.services.impl;

import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.api.internal.services.model.ProductState;
import com.jetbrains.bundle.api.internal.services.model.ServiceInfo;
import com.jetbrains.bundle.api.internal.services.model.ServiceStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

public class ServicesInformationProviderImpl implements ServicesInformationProvider {
  /**
   * Shared by all instances; setProvider writes under the write lock, and getMyProvider reads
   * under the read lock.
   */
  private static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
  private static volatile ServicesInformationProvider myProvider;

  @Override
  public List<ServiceInfo> getAllServices() {
    // The lock is already released when the query runs on the fetched provider.
    ServicesInformationProvider currentProvider = getMyProvider();
    return currentProvider.getAllServices();
  }

  @Override
  @NotNull
  public ServiceStatus getServiceStatus(String id) {
    ServicesInformationProvider currentProvider = getMyProvider();
    return currentProvider.getServiceStatus(id);
  }

  @Override
  public Map<String, ServiceStatus> getStatuses(Collection<String> serviceIds) {
    ServicesInformationProvider currentProvider = getMyProvider();
    return currentProvider.getStatuses(serviceIds);
  }

  @Override
  public boolean isBundleStarting() {
    ServicesInformationProvider currentProvider = getMyProvider();
    return currentProvider.isBundleStarting();
  }

  @Override
  public ProductState getProductState() {
    ServicesInformationProvider currentProvider = getMyProvider();
    return currentProvider.getProductState();
  }

  /**
   * A null provider is accepted and makes every later query throw until a non-null one is set.
   */
  public static void setProvider(ServicesInformationProvider provider) {
    try {
      rwLock.writeLock().lock();
      myProvider = provider;
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  private static ServicesInformationProvider getMyProvider() {
    try {
      rwLock.readLock().lock();
      if (myProvider == null) {
        // The message names the provider differently from this class, but it is raised whenever no
        // provider is set.
        throw new IllegalStateException("StatusInformationProvider is not initialized");
      }

      return myProvider;
    } finally {
      rwLock.readLock().unlock();
    }
  }

}
