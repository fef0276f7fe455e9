/*
 * Judges a launcher reconfiguration run during the configuring phase: any exit code other than the
 * launcher's OK value is logged with the command output and raised as a StatusException, while
 * success returns quietly so configuration carries on.
 */
package com.jetbrains.bundle.launcher.config.impl;

import com.jetbrains.bundle.BundleState;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class ConfiguringConsistencyKeeper extends ConsistencyKeeperBase<ConfiguringContext> {

  @Override
  protected void handleLauncherReconfigurationResult(@NotNull Properties outDatedLauncherProperties,
                                                     @NotNull ExecutionResult result,
                                                     @NotNull BundleState bundleState) {
    // Only the exit code decides the outcome; the output serves just the log line.
    if (result.exitCode != LauncherExitCode.OK.getValue()) {
      LOG.error(String.format(
          "Failed to reconfigure launcher. It was executed and exited with erroneous code %s and output [%s]",
          result.exitCode, result.myCommandOutput
      ));
      throw new StatusException("Can not reconfigure launcher");
    }
  }
}
