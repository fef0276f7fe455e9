/*
 * Finds launcher settings that no longer match the bundle and reconfigures the launcher by running
 * the bundle's launcher script with the "configure" command. updateLauncherConfig collects the
 * outdated properties and, when there are any, passes them to processOutdatedConfig. That method
 * runs the script and passes the ExecutionResult to handleLauncherReconfigurationResult, which
 * subclasses implement. The logs directory is the only setting checked. Subclasses may override
 * processOutdatedConfig to skip reconfiguration, and addBundleLifeCycleListeners does nothing
 * unless overridden.
 */
package com.jetbrains.bundle.launcher.config.impl;

import com.jetbrains.bundle.BundleProperties;
import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.launcher.config.ConsistencyKeeper;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.service.util.cmd.CmdUtil;
import com.jetbrains.service.util.cmd.ExecutionContext;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConsistencyKeeperBase<T extends ApplicationContext> implements ConsistencyKeeper {

  protected final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * Used only in the default execution context, where it caps the script run at one minute.
   */
  private static final int RECONFIGURE_LAUNCHER_TIMEOUT_IN_MILLIS = 60000;

  @Override
  public void addBundleLifeCycleListeners(BundleState bundleState) {
  }

  @Override
  public final void updateLauncherConfig(BundleState bundleState) {
    // Final, so subclasses can change what happens with outdated settings but not how they are
    // detected.
    Properties outDatedLauncherProperties = getOutDatedLauncherProperties(bundleState);

    // With nothing outdated, no script is run and the subclass handler is not called.
    if (!outDatedLauncherProperties.isEmpty()) {
      processOutdatedConfig(outDatedLauncherProperties, bundleState);
    }
  }

  protected void processOutdatedConfig(@NotNull Properties outDatedLauncherProperties, @NotNull BundleState bundleState) {
    ExecutionResult result = executeLauncherReconfiguration(bundleState, outDatedLauncherProperties);
    handleLauncherReconfigurationResult(outDatedLauncherProperties, result, bundleState);
  }

  protected abstract void handleLauncherReconfigurationResult(@NotNull Properties outDatedLauncherProperties,
                                                              @NotNull ExecutionResult result,
                                                              @NotNull BundleState bundleState);

  @NotNull
  private ExecutionResult executeLauncherReconfiguration(BundleState bundleState, Properties outDatedLauncherProperties) {
    // Example: with debug on and bundle logs at /data/logs, the arguments are "--launcher",
    // "--debug", then "--<logs property name>=/data/logs".
    List<String> additionalProperties = new ArrayList<>();
    additionalProperties.add("--launcher");
    if (bundleState.getContextHolder().isDebugEnabled()) {
      additionalProperties.add("--debug");
    }
    // Properties does not guarantee iteration order, so the order of the property arguments may
    // vary between runs.
    for (String propertyName : outDatedLauncherProperties.stringPropertyNames()) {
      additionalProperties.add("--" + propertyName + "=" + outDatedLauncherProperties.getProperty(propertyName));
    }

    return executeBundleCommandWithExitCode(Collections.singletonList("configure"), additionalProperties, null,
                                            bundleState);
  }

  private Properties getOutDatedLauncherProperties(BundleState bundleState) {
    Properties outDatedLauncherProperties = new Properties();
    Path bundleLogsDirectory = bundleState.getProperties().getAbsoluteBundleDirectory(BundleProperties.FolderType.LOGS);
    Path launcherLogsDirPath = bundleState.getContextHolder().getContext().getAppFiles().getAppLogsFolder().toPath();

    // The logs folder counts as outdated when the launcher's log folder differs from the bundle's,
    // or always after wizard completion even if the paths are equal; Path.equals compares the
    // paths as given and does not resolve links.
    if (launcherLogsDirPath.equals(bundleLogsDirectory) && !bundleState.isRunAfterWizardCompletion()) {
      LOG.debug(String.format("Logs directory either hasn't been changed or has already been reconfigured. It is located at [%s]",
                              bundleLogsDirectory));
    } else {
      // The key is the bundle property name of the logs folder and the value is the bundle's
      // absolute logs path.
      outDatedLauncherProperties.setProperty(BundleProperties.FolderType.LOGS.getBundleProperty().getName(), bundleLogsDirectory.toString());
    }
    return outDatedLauncherProperties;
  }


  @NotNull
  private ExecutionResult executeBundleCommandWithExitCode(List<String> command,
                                                           List<String> additionalArguments,
                                                           ExecutionContext context,
                                                           BundleState bundleState) {

    // Every caller in this class passes null, so the default applies: a 60000 ms timeout and no
    // output to the console.
    if (context == null) {
      ExecutionContext defaultExecutionCtx = new ExecutionContext();
      defaultExecutionCtx.put(ExecutionContext.Param.executionTimeoutInMillis, RECONFIGURE_LAUNCHER_TIMEOUT_IN_MILLIS);
      defaultExecutionCtx.put(ExecutionContext.Param.logOutputToConsole, Boolean.FALSE);
      context = defaultExecutionCtx;
    }

    Path bundleHome = bundleState.getEnvironment().getBundleHome();
    // The script is bin/<launcher script name>, resolved by CmdUtil against the bundle home.
    String scriptName = CmdUtil.getScriptName(bundleHome, Paths.get("bin")
      .resolve(bundleState.getContextHolder().getLauncherScriptName()).toString());
    return CmdUtil.executeCommandWithExitCode(scriptName, bundleHome, "bundleProcess", command, additionalArguments, context);
  }
}
