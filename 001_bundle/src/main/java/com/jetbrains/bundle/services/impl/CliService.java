/*
 * Drives a service that is controlled only through scripts in its directory. Start, stop, status,
 * configure and the listing of JVM options each run a command from the descriptor; its first
 * element names the script, and its remaining elements come before the extra arguments.
 * executeServiceCommandWithExitCode performs the run and returns the exit code and output.
 * executeServiceCommand adds a check against allowed exit codes and throws
 * ExecuteServiceCommandException for any other code. When the application is in debug mode, start,
 * stop, status and configure pass --debug; status is read from the script output, and system
 * properties from the -D lines printed by the list command.
 */
package com.jetbrains.bundle.services.impl;

import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.cmd.CmdUtil;
import com.jetbrains.service.util.cmd.ExecuteServiceCommandException;
import com.jetbrains.service.util.cmd.ExecutionContext;
import com.jetbrains.service.util.cmd.ExecutionResult;
import com.jetbrains.service.util.contract.BundleContractViolationException;
import com.jetbrains.service.util.contract.ServiceConfLocationResolver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of {@link com.jetbrains.bundle.services.Service} for CLI external services.
 * Runs the start, stop, status, configure and list commands declared in the service descriptor.
 *
 * @see ServiceBase
 */
@SuppressWarnings("UnusedDeclaration")
public class CliService extends ServiceBase {
  /**
   * Timeout is 1 day (86400000)
   */
  private static final int DEFAULT_START_SERVICE_TIMEOUT = 24 * 60 * 60 * 1000;
  /**
   * Stop gets the same one-day limit as start.
   */
  private static final int DEFAULT_STOP_SERVICE_TIMEOUT = 24 * 60 * 60 * 1000;
  /**
   * Listing JVM options gets five seconds.
   */
  private static final int DEFAULT_LIST_JVM_OPTIONS_SERVICE_TIMEOUT = 5000;

  public CliService(@NotNull final ServiceDescriptor serviceDescriptor,
                    @NotNull final ApplicationContextHolder applicationContextHolder) {
    super(serviceDescriptor, applicationContextHolder);
  }

  @Override
  public void doStart() {

    final List<String> args = new ArrayList<String>();

    addDebugArg(args);

    final ExecutionContext context = new ExecutionContext();
    // The timeout is carried by the context; configure and status pass a null context instead.
    context.put(ExecutionContext.Param.executionTimeoutInMillis, CliService.DEFAULT_START_SERVICE_TIMEOUT);

    // Any exit code outside the two listed throws ExecuteServiceCommandException carrying the
    // execution result.
    executeServiceCommand(getDescriptor().getStartCommand(), args,
                          Arrays.asList(LauncherExitCode.OK.getValue(),
                                        LauncherExitCode.ILLEGAL_STATE.getValue()), context); // allow ILLEGAL_STATE as a valid exitCode
  }


  @Override
  public void stop(final boolean force, @NotNull final AppExitCode suggestedExitCode) {

    final List<String> args = new ArrayList<String>();

    addDebugArg(args);

    final ExecutionContext context = new ExecutionContext();
    context.put(ExecutionContext.Param.executionTimeoutInMillis, CliService.DEFAULT_STOP_SERVICE_TIMEOUT);

    // force and suggestedExitCode are not passed to the script, so stop runs the same way in every
    // case.
    executeServiceCommand(getDescriptor().getStopCommand(), args,
                          Arrays.asList(LauncherExitCode.OK.getValue(),
                                        LauncherExitCode.ILLEGAL_STATE.getValue()), context); // allow ILLEGAL_STATE as a valid exitCode


  }

  @Override
  @NotNull
  public StatusDescriptor status() {

    final List<String> args = new ArrayList<String>();
    // short is always the first argument, before the optional --debug, and --quiet is added only
    // when this logger is not at debug level.
    args.add("short");
    addDebugArg(args);
    if (!LOG.isDebugEnabled()) {
      args.add("--quiet");
    }

    // No allowed-code check is made here, so a non-zero exit code is still read as a status.
    final ExecutionResult result = executeServiceCommandWithExitCode(getDescriptor().getStatusCommand(), args, null);
    final String statusMessage = "Status command for service [" + getDescriptor().getId() + "] exited with code ["
         + result.exitCode + "] and returned the following output: [" + result.myCommandOutput + "]";
    LOG.debug(statusMessage);

    StatusDescriptor statusDescriptor = StatusDescriptor.parse(result.myCommandOutput);
    // A parsed ERROR is turned into RUNNING only when the output mentions neither ERROR nor
    // UNKNOWN, in any case, and the exit code is 0. For example, if the output "ok" parses as
    // ERROR and the script exited with 0, RUNNING is returned with the full log message; the same
    // output with exit code 3 stays ERROR.
    if (Status.ERROR == statusDescriptor.getStatus() &&
        !result.myCommandOutput.toUpperCase().contains(Status.ERROR.name()) &&
        !result.myCommandOutput.toUpperCase().contains("UNKNOWN") && (result.exitCode == 0)) {
      statusDescriptor = new StatusDescriptor(Status.RUNNING, statusMessage);
    }
    return statusDescriptor;
  }


  private void addDebugArg(final List<String> args) {
    if (getApplicationContextHolder().isDebugEnabled()) {
      args.add("--debug");
    }
  }

  @Override
  public void configure(@NotNull final Properties properties) {
    super.configure(properties);
    try {
      // The properties reach the script through a temporary file, and the inner finally deletes it
      // whether the command succeeds or throws.
      final Path tempFile = Files.createTempFile("configure-args-", ".properties");
      try {
        ConfiguratorUtils.savePropertiesFile(tempFile.toFile(), properties, "Settings for " + getDescriptor().getId());
        final List<String> additionalArguments = new ArrayList<String>();
        addDebugArg(additionalArguments);
        // Ids containing the agent marker receive the file path as a bare argument, and all other
        // services get it after -f.
        additionalArguments.addAll(
          !getDescriptor().getId().contains("teamcity-agent") ? Arrays.asList("-f", tempFile.toString()) :
          Collections.singletonList(tempFile.toString()));

        // Configure accepts only the OK exit code, unlike start and stop, which also accept
        // ILLEGAL_STATE.
        executeServiceCommand(getDescriptor().getConfigureCommand(), additionalArguments,
                              Collections.singletonList(LauncherExitCode.OK.getValue()), null);
      } finally {
        Files.delete(tempFile);
      }
    } catch (IOException e) {
      // Errors creating, writing or deleting the temp file surface as a StatusException built from
      // the message alone.
      throw new StatusException("Error in configure: " + e.getMessage());
    }
  }

  @NotNull
  @Override
  public final File getServiceConfigFile() {
    // CLI services expose no single config file, so every caller asking for one gets an exception.
    throw new UnsupportedOperationException(String.format("Service config file of service %s is unknown", getDescriptor().getId()));
  }


  @NotNull
  @Override
  public File getServiceConfLocation() {
    try {
      // The resolver derives the conf location from the service home, and a contract violation is
      // wrapped in an unchecked exception.
      return ServiceConfLocationResolver.resolve(getServiceHome().toFile());
    } catch (BundleContractViolationException e) {
      throw new RuntimeException("Can not resolve service conf location", e);
    }
  }

  @NotNull
  @Override
  public Map<String, String> listSystemProperties() {
    final ExecutionContext context = new ExecutionContext();
    context.put(ExecutionContext.Param.executionTimeoutInMillis, CliService.DEFAULT_LIST_JVM_OPTIONS_SERVICE_TIMEOUT);
    // Output is not echoed to the console because it is parsed instead.
    context.put(ExecutionContext.Param.logOutputToConsole, false);

    // The list command gets only the jvm-options argument, with no --debug even in debug mode; any
    // non-zero exit code throws with the result attached.
    final ExecutionResult result = executeServiceCommandWithExitCode(getDescriptor().getListCommand(),
                                                                     Arrays.asList("jvm-options"), context);
    if (0 != result.exitCode) {
      throw new ExecuteServiceCommandException(String.format("Command [list jvm-options] of service %s exited with unexpected code %s",
                                                             getDescriptor().getId(), result.exitCode), result);
    }

    final String jvmOptions = result.myCommandOutput;

    return parseSystemProperties(jvmOptions);
  }

  private void executeServiceCommand(final List<String> command,
                                     final List<String> additionalArguments,
                                     @NotNull final List<Integer> allowedExitCodes,
                                     final ExecutionContext context) {
    final ExecutionResult result = executeServiceCommandWithExitCode(command, additionalArguments, context);
    if (!allowedExitCodes.contains(result.exitCode)) {
      throw new ExecuteServiceCommandException("Not allowed exit code " + result.exitCode +
                                               " from process: " + ConfiguratorUtils.join(command, " "), result);
    }
  }

  private static Map<String, String> parseSystemProperties(final String jvmOptions) {
    final Map<String, String> resultMap = new HashMap<String, String>();
    // Lines are split on the platform line separator, and a line counts only if -D stands at its
    // very start.
    String[] lines = jvmOptions.split(System.lineSeparator());
    for (String line : lines) {
      if (line.startsWith("-D")) {
        final String nameValuePair = line.substring(2);
        // The split limit of 2 keeps any further = inside the value: -Da=b=c gives key a and value
        // b=c.
        final String[] parts = nameValuePair.split("=", 2);
        // Entries need a non-blank name and a non-empty value, so -Dx= and -D=v are dropped. The
        // key is stored untrimmed, and a later duplicate name overwrites an earlier one.
        if (parts.length == 2 && parts[0].trim().length() > 0 && parts[1].length() > 0) {
          resultMap.put(parts[0], parts[1]);
        }
      }
    }
    return resultMap;
  }

  /**
   * Manual check of parseSystemProperties: reads a saved output file, prints each line with a $
   * appended to mark its end, then prints the parsed map.
   */
  public static void main(final String[] args) throws Exception {
    final File cmdOutput = new File("C:\\Sources\\Git\\git.example\\ring\\bundle\\dest\\bin\\options.log");
    // The parsed text is decoded with the platform default charset, while the echo loop below
    // reads the same file as UTF-8.
    final String jvmOptions = new String(Files.readAllBytes(cmdOutput.toPath()));

    System.out.println("########################################");
    for (String line : Files.readAllLines(cmdOutput.toPath(), Charset.forName("UTF-8"))) {
      System.out.println(line + "$");
    }
    System.out.println("########################################");
    System.out.println(parseSystemProperties(jvmOptions));
    System.out.println("########################################");
  }

  @NotNull
  ExecutionResult executeServiceCommandWithExitCode(final List<String> command,
                                                                   @NotNull final List<String> additionalArguments,
                                                                   final ExecutionContext context) {
    final Path serviceDirectory = getDescriptor().getFullPath();
    // The first command element is a script name that CmdUtil resolves in the service directory;
    // the rest of the command precedes the additional arguments, and an empty command list makes
    // get(0) throw.
    final String scriptName = CmdUtil.getScriptName(serviceDirectory, command.get(0));
    return CmdUtil.executeCommandWithExitCode(scriptName, serviceDirectory, getDescriptor().getId(),
                                      command.subList(1, command.size()), additionalArguments, context);
  }
}
