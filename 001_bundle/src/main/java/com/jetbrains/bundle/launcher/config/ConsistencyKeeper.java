package com.jetbrains.bundle.launcher.config;

import com.jetbrains.bundle.BundleState;

import org.jetbrains.annotations.NotNull;

/**
 * Provides and maintains configuration consistency, that is used by launcher at the time of launcher reconfiguration.
 * Some setting could contains dynamic values, that is should not be cached between launches/restarts, for example location of log, etc.
 */
public interface ConsistencyKeeper {
  /**
   * Sends changed launcher settings to the launcher before the application relies on them.
   */
  void updateLauncherConfig(@NotNull BundleState bundleState);

  /**
   * Hooks into the bundle lifecycle, for example to react when startup finishes.
   */
  void addBundleLifeCycleListeners(@NotNull BundleState bundleState);
}
