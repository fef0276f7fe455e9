/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.AppConfigProviderAdapter;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.StartupException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Runs the bundle as the launcher does, started by {@code <home>/bin/<script>} with the system properties
 * {@code launcher.home} (the installation home) and {@code launcher.script} (the script's file name):
 * <ul>
 * <li>{@code configure --name=value ...}: configures the bundle with these properties;</li>
 * <li>{@code configure --launcher --name=value ...}: records the launcher's own settings in {@code <conf>/launcher.properties}
 * ({@code logs-dir} is the logs folder reported to the next start; {@code -J-Dname=value} is a system property set on the next start);</li>
 * <li>{@code run [--no-browser] [--debug]}: starts the bundle, restarts or shuts it down on its request, and shuts it down
 * on SIGTERM or Ctrl-C.</li>
 * </ul>
 */
public final class LauncherMain {
    private static final Logger LOG = LoggerFactory.getLogger(LauncherMain.class);

    private static final String FACADE_CLASS = "com.jetbrains.bundle.bootstrap.Bundle";
    private static final String CONF_PROVIDER_CLASS = "com.jetbrains.bundle.launcher.conf.provider.BundleConfProviderImpl";
    private static final String SETTINGS_FILE_NAME = "launcher.properties";
    private static final String LOGS_DIR_SETTING = "logs-dir";
    private static final String SYSTEM_PROPERTY_SETTING_PREFIX = "-J-D";

    private LauncherMain() {
    }

    public static void main(String[] args) {
        try {
            AppFixedFiles baseFiles = new AppFixedFiles(new File(System.getProperty("launcher.home")).getAbsoluteFile());
            String script = System.getProperty("launcher.script");
            String command = args.length == 0 ? "" : args[0];
            List<String> options = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
            Map<String, String> properties = parseProperties(options);
            LogSettings logSettings = new LogSettings(options.contains("--debug") ? LogLevel.DEBUG : LogLevel.INFO);

            // the conf provider comes with the bundle, in lib/ext
            File[] extJars = new File(baseFiles.getAppHome(), "lib/ext").listFiles((dir, name) -> name.endsWith(".jar"));
            URL[] extUrls = new URL[extJars == null ? 0 : extJars.length];
            for (int i = 0; i < extUrls.length; i++) {
                extUrls[i] = extJars[i].toURI().toURL();
            }
            String confFolder = newInstance(CONF_PROVIDER_CLASS, AppConfigProviderAdapter.class,
                                            new URLClassLoader(extUrls, LauncherMain.class.getClassLoader())).getAppConfigFolderPath(baseFiles);
            Path settingsFile = (confFolder != null ? new File(confFolder) : new File(baseFiles.getAppHome(), "conf"))
                .toPath().resolve(SETTINGS_FILE_NAME);
            Properties settings = loadSettings(settingsFile);

            if ("configure".equals(command) && options.contains("--launcher")) {
                settings.putAll(properties);
                Files.createDirectories(settingsFile.getParent());
                try (Writer writer = Files.newBufferedWriter(settingsFile)) {
                    settings.store(writer, "Settings of the launcher, written by 'configure --launcher'");
                }
                System.exit(LauncherExitCode.OK.getValue());
            }
            else if ("configure".equals(command)) {
                ConfiguringContext context = new ConfiguringContext(appFiles(baseFiles, settings), logSettings, script, options, properties);
                newInstance(FACADE_CLASS, ApplicationFacadeAdapter2.class, LauncherMain.class.getClassLoader()).createConfiguringService(context).configure(context);
                System.exit(LauncherExitCode.OK.getValue());
            }
            else if ("run".equals(command)) {
                run(baseFiles, settingsFile, logSettings, script, options);
            }
            else {
                System.err.println("Usage: " + script + " configure [--launcher] [--name=value ...] | run [--no-browser] [--debug]");
                System.exit(LauncherExitCode.ERROR.getValue());
            }
        }
        catch (Throwable e) {
            LOG.error(String.format("Command %s failed: %s", Arrays.toString(args), e), e);
            System.exit(LauncherExitCode.ERROR.getValue());
        }
    }

    /** Starts the bundle with the launcher's settings as they are in the settings file, read again on each restart. */
    private static void run(@NotNull AppFixedFiles baseFiles, @NotNull Path settingsFile, @NotNull LogSettings logSettings,
                            @NotNull String script, @NotNull List<String> options) throws Exception {
        BlockingQueue<ShutdownContext> requests = new LinkedBlockingQueue<>();
        StartKind startKind = StartKind.NORMAL;
        Map<String, String> restartState = null;
        while (true) {
            Properties settings = loadSettings(settingsFile);
            for (String name : settings.stringPropertyNames()) {
                if (name.startsWith(SYSTEM_PROPERTY_SETTING_PREFIX)) {
                    System.setProperty(name.substring(SYSTEM_PROPERTY_SETTING_PREFIX.length()), settings.getProperty(name));
                }
            }
            StartupContext context = new StartupContext(appFiles(baseFiles, settings), logSettings, script, options, startKind,
                                                        restartState, requests::add);
            RunningService service = newInstance(FACADE_CLASS, ApplicationFacadeAdapter2.class, LauncherMain.class.getClassLoader()).createRunningService(context);
            SignalHandler onSignal = signal -> System.exit(service.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null)).getValue());
            Signal.handle(new Signal("TERM"), onSignal);
            Signal.handle(new Signal("INT"), onSignal);
            try {
                service.start(context);
            }
            catch (StartupException e) {
                LOG.error(String.format("Start failed with exit code %s: %s", e.getExitCode(), e.getMessage()), e);
                service.shutdown(new ShutdownContext(true, e.getExitCode(), null));
                System.exit(LauncherExitCode.ERROR.getValue());
            }
            System.out.println(service.getStatus(new StatusContext()));

            ShutdownContext request = requests.take();
            AppExitCode exitCode = service.shutdown(request);
            if (request.getRestartState() == null) {
                System.exit(exitCode.getValue());
            }
            LOG.info("Restarting on the application's request");
            startKind = StartKind.REQUESTED_RESTART;
            restartState = request.getRestartState();
        }
    }

    @NotNull
    private static Properties loadSettings(@NotNull Path settingsFile) throws IOException {
        Properties settings = new Properties();
        if (Files.exists(settingsFile)) {
            try (Reader reader = Files.newBufferedReader(settingsFile)) {
                settings.load(reader);
            }
        }
        return settings;
    }

    @NotNull
    private static AppFiles appFiles(@NotNull AppFixedFiles baseFiles, @NotNull Properties settings) {
        return new AppFiles(baseFiles, new File(settings.getProperty(LOGS_DIR_SETTING, new File(baseFiles.getAppHome(), "logs").getPath())));
    }

    /** {@code --name=value} gives name, {@code -Jname=value} gives -Jname; arguments without a value are flags. */
    @NotNull
    private static Map<String, String> parseProperties(@NotNull List<String> options) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String option : options) {
            int eq = option.indexOf('=');
            if (eq > 2 && option.startsWith("--")) {
                properties.put(option.substring(2, eq), option.substring(eq + 1));
            }
            else if (eq > 2 && option.startsWith("-J")) {
                properties.put(option.substring(0, eq), option.substring(eq + 1));
            }
        }
        return properties;
    }

    @NotNull
    private static <T> T newInstance(@NotNull String className, @NotNull Class<T> type, @NotNull ClassLoader loader)
        throws ReflectiveOperationException {
        return Class.forName(className, true, loader).asSubclass(type).getDeclaredConstructor().newInstance();
    }
}
