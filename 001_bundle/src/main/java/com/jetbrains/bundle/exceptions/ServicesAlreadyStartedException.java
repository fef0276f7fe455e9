/*
 * Reports that one or more services are already started, keeping the descriptors it was given. The
 * message is built from their ids in list order. The two getters return the distinct ids or
 * presentable names as a set's string form.
 */
package com.jetbrains.bundle.exceptions;

import com.jetbrains.bundle.ServiceDescriptor;

import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ServicesAlreadyStartedException extends RuntimeException {

  private final List<ServiceDescriptor> myServiceList;

  public ServicesAlreadyStartedException(@NotNull List<ServiceDescriptor> serviceList) {
    super(getErrorMessage(serviceList));
    // Keeps the caller's list itself rather than a copy.
    myServiceList = serviceList;
  }

  public ServicesAlreadyStartedException(@NotNull List<ServiceDescriptor> serviceList, Throwable cause) {
    super(getErrorMessage(serviceList), cause);
    myServiceList = serviceList;
  }

  public List<ServiceDescriptor> getStartedServices() {
    return myServiceList;
  }

  /**
   * Picks singular or plural wording from the list size. For example, ids a and b give "Services
   * [a, b] have been started already.", while a alone gives "Service [a] has been started
   * already."
   */
  public static String getErrorMessage(List<ServiceDescriptor> serviceDescriptors) {
    StringBuilder sb = new StringBuilder();
    sb.append("Service").append(serviceDescriptors.size() > 1 ? "s" : "").append(" [");
    for (int i = 0; i < serviceDescriptors.size(); i++) {
      // A separator goes after every id except the last, which closes the bracket instead.
      sb.append(serviceDescriptors.get(i).getId()).append(i < serviceDescriptors.size() - 1 ? ", " : "]");
    }
    sb.append(" ha").append(serviceDescriptors.size() > 1 ? "ve" : "s").append(" been started already.");
    return sb.toString();
  }

  public String getStartedServiceIds() {
    // The HashSet drops duplicate ids, and the order in its printed form, such as "[a, b]", is not
    // tied to list order.
    HashSet<String> serviceIds = new HashSet<>();
    for (ServiceDescriptor descriptor : myServiceList) {
      serviceIds.add(descriptor.getId());
    }
    return serviceIds.toString();
  }

  public String getStartedServiceNames() {
    // Duplicate presentable names collapse to one entry, and their order is unspecified as above.
    HashSet<String> serviceNames = new HashSet<>();
    for (ServiceDescriptor descriptor : myServiceList) {
      serviceNames.add(descriptor.getPresentableName());
    }
    return serviceNames.toString();
  }
}
