/*
 * Assigns each service id a base port at the start of a 10-port block and records it in
 * BundleProperties. An id that already has a recorded base gets that base back. New bases are
 * scanned upward from the start port. A block is skipped if another id has recorded it, if it
 * contains the installation port, or if a parallel probe finds any of its ten ports busy.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.ServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class PortAllocator {
  /**
   * Overridable through a system property and defaulting to 10000. Division by STEP rounds it
   * down, so 10005 starts at 10000.
   */
  private static final int START_PORT = Integer.getInteger("bundle.minimal.internal.service.port", 10000);
  private static final int STEP = 10;

  private final BundleProperties myProperties;
  private final Integer myInstallationPort;

  public PortAllocator(@NotNull BundleProperties properties, @NotNull BundleEnvironment bundleEnvironment) {
    myProperties = properties;
    myInstallationPort = bundleEnvironment.getInstallationConfig().getInstallationPort();
  }

  public int allocateRange(String id) {
    final Integer allocatedPort = myProperties.getAllocatedPort(id);
    if (allocatedPort != null) {
      return allocatedPort;
    }

    Set<Integer> allocatedPorts = myProperties.getAllocatedPorts();

    // port numbers are 2 bytes, so the last range must stay below 65535
    for (int base = START_PORT / STEP; base <= 6500; base++) {
      // Base 1000 covers ports 10000–10009, and the last base, 6500, covers 65000–65009.
      if (!allocatedPorts.contains(base * STEP) && !isPortsInIntervalUsed(base)) {
        myProperties.setAllocatedPort(id, base * STEP);
        return base * STEP;
      }
    }

    // Thrown only when every block up to base 6500 is recorded or busy.
    throw new RuntimeException("Could not allocate new port base");
  }

  /**
   * Starts one daemon thread per port, each probing on 0.0.0.0. A block holding the installation
   * port returns true at once. Threads are joined in order, and the method returns true as soon as
   * any probe has flagged a port, leaving the other threads running.
   */
  private boolean isPortsInIntervalUsed(int base) {
    final AtomicBoolean result = new AtomicBoolean(false);

    List<Thread> threads = new ArrayList<>(STEP);
    for (int i = 0; i < STEP; i++) {
      final int port = base * STEP + i;

      if (myInstallationPort != null && myInstallationPort == port) {
        return true;
      }

      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          if (!ServiceUtil.isPortAvailable("0.0.0.0", port, false)) {
            result.set(true);
          }
        }
      });
      thread.setDaemon(true);
      thread.setName("CheckPort:" + port);
      thread.start();
      threads.add(thread);
    }
    for (Thread thread : threads) {
      try {
        thread.join();
      }
      catch (InterruptedException e) {
        // An interrupt is turned into an unchecked exception, which aborts allocateRange.
        throw new RuntimeException(e);
      }
      if (result.get()) {
        return true;
      }
    }

    return false;
  }
}
