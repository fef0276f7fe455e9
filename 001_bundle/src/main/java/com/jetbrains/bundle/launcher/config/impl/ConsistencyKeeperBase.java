/*
 * Compares the launcher's current settings with what the bundle needs and, when they differ, runs
 * the bundle's launcher script with a configure command to bring them in line.
 * updateLauncherConfig gathers the outdated properties (the logs folder and, when needed, a JVM
 * random-source option) and, only if some exist, calls processOutdatedConfig, which runs the
 * script and passes the result to the subclass hook handleLauncherReconfigurationResult.
 * Subclasses decide what a result means and may override processOutdatedConfig or
 * addBundleLifeCycleListeners, which does nothing here.
 */
package com.jetbrains.bundle.launcher.config.impl;

import com.jetbrains.bundle.BundleProperties;
import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.launcher.config.ConsistencyKeeper;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.cmd.CmdUtil;
import com.jetbrains.service.util.cmd.ExecutionContext;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConsistencyKeeperBase<T extends ApplicationContext> implements ConsistencyKeeper {
  /**
   * Built from getClass, so log lines name the concrete subclass.
   */
  protected final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * Sixty seconds; applied only when no execution context is supplied to
   * executeBundleCommandWithExitCode.
   */
  private static final int RECONFIGURE_LAUNCHER_TIMEOUT_IN_MILLIS = 60 * 1000;
  private static final String SECURITY_EGD_JVM_OPTION = "java.security.egd";
  private static final String SECURITY_EGD_VALUE = "/dev/urandom";

  @Override
  public void addBundleLifeCycleListeners(@NotNull BundleState bundleState) {
  }

  /**
   * Final, so every subclass keeps the gather-then-process order; an empty set means the launcher
   * already matches and no script runs.
   */
  @Override
  final public void updateLauncherConfig(@NotNull BundleState bundleState) {
    Properties outDatedLauncherProperties = getOutDatedLauncherProperties(bundleState);

    if (!outDatedLauncherProperties.isEmpty()) {
      processOutdatedConfig(outDatedLauncherProperties, bundleState);
    }
  }

  protected void processOutdatedConfig(@NotNull Properties outDatedLauncherProperties, @NotNull BundleState bundleState) {
    ExecutionResult result = executeLauncherReconfiguration(bundleState, outDatedLauncherProperties);
    handleLauncherReconfigurationResult(outDatedLauncherProperties, result, bundleState);
  }

  protected abstract void handleLauncherReconfigurationResult(@NotNull Properties outDatedLauncherProperties,
                                                              @NotNull ExecutionResult result, @NotNull BundleState bundleState);


  @NotNull
  private ExecutionResult executeLauncherReconfiguration(BundleState bundleState, Properties outDatedLauncherProperties) {
    List<String> additionalProperties = new ArrayList<>();
    // Always the first argument, ahead of the optional --debug and the property arguments.
    additionalProperties.add("--launcher");

    if (bundleState.getContextHolder().isDebugEnabled()) {
      additionalProperties.add("--debug");
    }

    // Each entry becomes one argument: names starting with -J pass through as name=value, e.g.
    // -J-Djava.security.egd=/dev/urandom, while others get a -- prefix, so x with value y becomes
    // --x=y. The set's iteration order is unspecified, so property arguments may come in any
    // order.
    for (String propertyName : outDatedLauncherProperties.stringPropertyNames()) {
      if (propertyName.startsWith("-J")) {
        additionalProperties.add(propertyName + "=" + outDatedLauncherProperties.getProperty(propertyName));
      } else {
        additionalProperties.add("--" + propertyName + "=" + outDatedLauncherProperties.getProperty(propertyName));
      }
    }

    // The context is null, so the default with the sixty-second timeout and console logging off is
    // built below.
    return executeBundleCommandWithExitCode(Collections.singletonList("configure"),
                                            additionalProperties,
                                            null,
                                            bundleState);
  }

  private Properties getOutDatedLauncherProperties(@NotNull BundleState bundleState) {
    Properties outDatedLauncherProperties = new Properties();

    Path bundleLogsDirectory = bundleState.getProperties().getAbsoluteBundleDirectory(BundleProperties.FolderType.LOGS);
    Path launcherLogsDirPath = bundleState.getContextHolder().getContext().getAppFiles().getAppLogsFolder().toPath();
    // The logs folder is requested when the launcher's logs folder differs from the bundle's, or
    // on any run after wizard completion, so such a run always yields a non-empty set.
    if (!launcherLogsDirPath.equals(bundleLogsDirectory) || bundleState.isRunAfterWizardCompletion()) {
      outDatedLauncherProperties.setProperty(BundleProperties.FolderType.LOGS.getBundleProperty().getName(),
                                             bundleLogsDirectory.toString());
    } else {
      LOG.debug(String.format("Logs directory either hasn't been changed or has already been reconfigured. It is located at [%s]",
                              bundleLogsDirectory));
    }
    // Runs after the logs check and may add its own entry to the same set or abort with an
    // exception.
    ensureEnoughEntropy(bundleState, outDatedLauncherProperties);

    return outDatedLauncherProperties;
  }

  @NotNull
  private ExecutionResult executeBundleCommandWithExitCode(List<String> command,
                                                           List<String> additionalArguments,
                                                           ExecutionContext context,
                                                           BundleState bundleState) {
    if (context == null) {
      ExecutionContext defaultExecutionCtx = new ExecutionContext();
      defaultExecutionCtx.put(ExecutionContext.Param.executionTimeoutInMillis, RECONFIGURE_LAUNCHER_TIMEOUT_IN_MILLIS);
      defaultExecutionCtx.put(ExecutionContext.Param.logOutputToConsole, false);
      context = defaultExecutionCtx;
    }
    Path bundleHome = bundleState.getEnvironment().getBundleHome();
    // The script is looked up as bin/ plus the launcher script name, relative to the bundle home.
    String scriptName = CmdUtil.getScriptName(bundleHome,
                                              Paths.get("bin").resolve(bundleState.getContextHolder().getLauncherScriptName()).toString());
    return CmdUtil.executeCommandWithExitCode(scriptName,
                                              bundleHome,
                                              "bundleProcess",
                                              command,
                                              additionalArguments,
                                              context);
  }

  private static void ensureEnoughEntropy(@NotNull BundleState bundleState, @NotNull Properties outDatedLauncherProperties) {
    // Only done when the bundle properties ask for it. If the probe fails while this JVM already
    // uses java.security.egd=/dev/urandom, switching cannot help, so startup stops; otherwise the
    // option is queued as the -J-Djava.security.egd key so the reconfigured launcher passes it to
    // the JVM.
    if (bundleState.getProperties().isBundleProductEntropyCheckRequired() && !checkEntropy()) {
      if (SECURITY_EGD_VALUE.equals(System.getProperty(SECURITY_EGD_JVM_OPTION))) {
        throw new StatusException(String.format(
          "Native random generator does not seem to have enough entropy for %s to start." +
          System.lineSeparator() +
          "You can fix it by switching to PRNG (with -Djava.security.egd=/dev/urandom) " +
          "or by reconfiguring your operation system to provide more random bits.",
          bundleState.getBuildProperties().getBundlePresentationName()));
      } else {
        outDatedLauncherProperties.setProperty("-J-D" + SECURITY_EGD_JVM_OPTION, SECURITY_EGD_VALUE);
      }
    }
  }

  /**
   * Draws one int from a SHA1PRNG instance on a separate thread and waits at most ten seconds; a
   * timeout, an interruption or an exception thrown by the task all count as too little entropy.
   */
  private static boolean checkEntropy() {
    ExecutorService ex = Executors.newSingleThreadExecutor();
    Future<?> f = ex.submit(new Runnable() {
      @Override
      public void run() {
        try {
          SecureRandom.getInstance("SHA1PRNG").nextInt();
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
      }
    });
    try {
      f.get(10, TimeUnit.SECONDS);
      return true;
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      return false;
    } finally {
      // Runs on every path so the executor accepts no more work whether the probe finished or not.
      ex.shutdown();
    }
  }

}
