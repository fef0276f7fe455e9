/*
 * Contract for aligning launcher configuration with bundle state and registering lifecycle
 * listeners.
 */
package com.jetbrains.bundle.launcher.config;

import com.jetbrains.bundle.BundleState;

public interface ConsistencyKeeper {
  void updateLauncherConfig(BundleState bundleState);

  void addBundleLifeCycleListeners(BundleState bundleState);
}
