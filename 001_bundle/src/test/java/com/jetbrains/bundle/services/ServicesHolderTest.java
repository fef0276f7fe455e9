/*
 * Tests how service descriptors are ordered from their run-after and run-before lists. The
 * descriptors are dynamic proxies that answer only getId, toString, the two neighbour lists,
 * hashCode and equals; any other call throws. One case checks the resulting id order, and the
 * other checks that the constructor rejects a cycle.
 */
package com.jetbrains.bundle.services;

import com.jetbrains.bundle.ServiceDescriptor;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ServicesHolderTest {
  @Test
  public void servicesRunAfterAndBeforeTheirNeighbours() {
    List<ServiceDescriptor> descriptors = Arrays.asList(
      descriptor("youtrack", Arrays.asList("hub", "missing"), Collections.emptyList()),
      descriptor("hub", Collections.singletonList("bundleProcess"), Collections.emptyList()),
      descriptor("bundleProcess", Collections.emptyList(), Collections.emptyList()),
      descriptor("adminService", Collections.emptyList(), Collections.singletonList("bundleProcess")));

    // adminService runs before bundleProcess, bundleProcess before hub, and hub before youtrack;
    // the unknown id "missing" does not hold youtrack back.
    assertEquals(Arrays.asList("adminService", "bundleProcess", "hub", "youtrack"),
                 new ServicesHolder.SortedServiceDescriptorsProvider(descriptors).getSortedServiceIds());
  }

  @Test
  public void cycleIsRefused() {
    // a runs after b, c runs after a, and c runs before b, which gives b, a, c, b: a cycle.
    List<ServiceDescriptor> descriptors = Arrays.asList(
      descriptor("a", Collections.singletonList("b"), Collections.emptyList()),
      descriptor("b", Collections.emptyList(), Collections.emptyList()),
      descriptor("c", Collections.singletonList("a"), Collections.singletonList("b")));
    try {
      new ServicesHolder.SortedServiceDescriptorsProvider(descriptors);
      fail("a cycle was sorted");
    } catch (IllegalArgumentException expected) {
    }
  }

  private static ServiceDescriptor descriptor(String id, List<String> after, List<String> before) {
    return (ServiceDescriptor) Proxy.newProxyInstance(ServiceDescriptor.class.getClassLoader(), new Class[]{ServiceDescriptor.class},
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "getId":
          case "toString": return id;
          case "getRunAfterServices": return after;
          case "getRunBeforeServices": return before;
          case "hashCode": return id.hashCode();
          // Identity equality combined with the id-based hash keeps each proxy a distinct key in
          // hash-based collections.
          case "equals": return proxy == args[0];
          default: throw new UnsupportedOperationException(method.getName());
        }
      });
  }
}
