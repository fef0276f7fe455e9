/*
 * Collects service instances and keeps them in an order computed from each descriptor's run-after
 * and run-before constraints. The constructor sorts the descriptors once, through the nested
 * provider, and this fixes the list of expected ids. addService accepts each expected id exactly
 * once. When the last one arrives, it builds the ordered, unmodifiable service list and sets
 * initialized. Until then, a lookup that misses throws instead of returning null. The provider
 * also serves as a comparator that ranks ids by their position in the sorted order.
 */
package com.jetbrains.bundle.services;

import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.services.impl.ServiceBase;
import com.jetbrains.bundle.util.TopoSort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServicesHolder {
  @NotNull private final List<String> mySortedServicesIds;
  @NotNull private final HashMap<String, ServiceBase> servicesMap = new HashMap<String, ServiceBase>();
  @NotNull private List<ServiceBase> mySortedServices = new ArrayList<ServiceBase>();
  @NotNull private final SortedServiceDescriptorsProvider mySortedServiceDescriptorsProvider;
  /**
   * Becomes true in addService only when every expected id has been added; after that, further
   * additions are rejected.
   */
  public boolean initialized;

  public ServicesHolder(@NotNull List<ServiceDescriptor> allServicesDescriptors) {
    mySortedServiceDescriptorsProvider = new SortedServiceDescriptorsProvider(allServicesDescriptors);
    mySortedServicesIds = mySortedServiceDescriptorsProvider.getSortedServiceIds();
  }

  public void addService(@NotNull ServiceBase service) {
    if (initialized) {
      throw new IllegalStateException("Service could not be added, all services hve been added already");
    }
    if (!mySortedServicesIds.contains(service.getDescriptor().getId())) {
      throw new IllegalStateException(String.format("Unexpected service [%s] is tried to be added. The following elements are expected: %s",
                                                    service.getDescriptor().getId(), mySortedServicesIds.toString()));
    }

    if (servicesMap.containsKey(service.getDescriptor().getId())) {
      throw new IllegalStateException(String.format("Service [%s] has been added already.", service.getDescriptor().getId()));
    }
    servicesMap.put(service.getDescriptor().getId(), service);
    // Each added id has already been checked against the expected list and for duplicates, so
    // equal sizes mean every expected id is present.
    initialized = mySortedServicesIds.size() == servicesMap.size() && mySortedServicesIds.containsAll(servicesMap.keySet());
    if (initialized) {
      // Fills the list in sorted id order, not insertion order: with sorted ids [db, app], adding
      // app first still gives [db service, app service].
      for (String id : mySortedServicesIds) {
        mySortedServices.add(servicesMap.get(id));
      }
      mySortedServices = Collections.unmodifiableList(mySortedServices);
    }
  }

  @Nullable
  public ServiceBase getService(@NotNull String id) {
    ServiceBase service = servicesMap.get(id);
    // Before initialization, a missing entry may only mean the service is not added yet, so this
    // throws; after initialization, null means the id is unknown. A found service is returned even
    // before initialization.
    if (service == null && !initialized) {
      throw new IllegalStateException("Services map has not been initialized yet");
    }
    return service;
  }

  @NotNull
  public ServiceBase getNotNullService(@NotNull String id) {
    ServiceBase service = getService(id);
    if (service == null) {
      throw new IllegalArgumentException(String.format("Service [%s] is not found in managed service list [%s]", id, mySortedServicesIds));
    }
    return service;
  }

  @Nullable
  public ServiceDescriptor getServiceDescriptor(@NotNull String id) {
    Service service = getService(id);
    return service != null ? service.getDescriptor() : null;
  }

  @NotNull
  public List<ServiceBase> getSortedServices() {
    if (!initialized) {
      throw new IllegalStateException("Services map has not been initialized yet");
    }
    return mySortedServices;
  }

  public List<ServiceDescriptor> getSortedServiceDescriptors() {
    return mySortedServiceDescriptorsProvider.getSortedServiceDescriptors();
  }


  @NotNull
  public List<String> getSortedServicesIds() {
    return mySortedServicesIds;
  }

  @NotNull
  public Comparator<String> getServicesIdsComparator() {
    return mySortedServiceDescriptorsProvider;
  }

  public static class SortedServiceDescriptorsProvider implements Comparator<String> {
    @NotNull private final List<ServiceDescriptor> mySortedServiceDescriptors;
    @NotNull private final List<String> mySortedServiceIds;

    public SortedServiceDescriptorsProvider(@NotNull List<? extends ServiceDescriptor> descriptors) {
      mySortedServiceDescriptors = Collections.unmodifiableList(sortDescriptions(descriptors));
      List<String> sortedServiceIds = new ArrayList<String>();
      for (ServiceDescriptor sd : mySortedServiceDescriptors) {
        sortedServiceIds.add(sd.getId());
      }
      mySortedServiceIds = Collections.unmodifiableList(sortedServiceIds);
    }

    @Override
    public int compare(@NotNull String id1, @NotNull String id2) {
      // Ranks ids by their index in the sorted list; an unknown id has index -1, so it sorts
      // before every known id.
      return mySortedServiceIds.indexOf(id1) - mySortedServiceIds.indexOf(id2);
    }

    @NotNull
    public List<ServiceDescriptor> getSortedServiceDescriptors() {
      return mySortedServiceDescriptors;
    }

    @NotNull
    public List<String> getSortedServiceIds() {
      return mySortedServiceIds;
    }

    /**
     * Builds a map from each descriptor to the descriptors that must come before it, then hands
     * the id-sorted list and that map to TopoSort. Ids named in constraints but absent from the
     * list are skipped.
     */
    static <T extends ServiceDescriptor> List<T> sortDescriptions(@NotNull List<T> descriptors) {
      Map<T, Collection<T>> predecessors = new HashMap<T, Collection<T>>();
      Map<String, T> ids = new HashMap<String, T>();

      //sort descriptors list for reproducible output
      List<T> sortedDescriptors = new ArrayList<T>(descriptors);
      Collections.sort(sortedDescriptors, new Comparator<T>() {
        @Override
        public int compare(@NotNull T o1, @NotNull T o2) {
          return o1.getId().compareTo(o2.getId());
        }
      });

      for (T descriptor : sortedDescriptors) {
        String id = descriptor.getId();
        // Duplicate ids are rejected before any edges are built, so each id maps to a single
        // descriptor.
        if (ids.containsKey(id)) {
          throw new RuntimeException("Duplicate service id: " + id);
        }
        ids.put(id, descriptor);
      }

      for (T descriptor : sortedDescriptors) {

        // "X runs after Y" makes Y a predecessor of X: app with runAfter [db] gives
        // predecessors[app] = {db}.
        for (String after : descriptor.getRunAfterServices()) {
          T afterDescr = ids.get(after);
          if (afterDescr == null) {
            continue;
          }
          Collection<T> existing = predecessors.get(descriptor);
          if (existing == null) {
            existing = new HashSet<T>();
          }
          existing.add(afterDescr);
          predecessors.put(descriptor, existing);
        }

        // "X runs before Z" makes X a predecessor of Z: db with runBefore [app] adds the same edge
        // as above, and both land in one set.
        for (String before : descriptor.getRunBeforeServices()) {
          T beforeDescr = ids.get(before);
          if (beforeDescr == null) {
            continue;
          }

          Collection<T> existing = predecessors.get(beforeDescr);
          if (existing == null) {
            existing = new HashSet<T>();
          }
          existing.add(descriptor);
          predecessors.put(beforeDescr, existing);
        }
      }

      return TopoSort.sort(sortedDescriptors, predecessors);
    }
  }
}
