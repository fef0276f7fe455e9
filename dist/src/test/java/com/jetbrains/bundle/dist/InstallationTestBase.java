/*
 * Runs the bundle from a fresh copy of an installation in a temporary folder, driving it through
 * the launcher's configuring and startup contexts. copyInstallation copies the directory named by
 * the installation system property and picks a free port. Subclasses then call configure,
 * finishWizard and start in that order, and read results through the properties and HTTP helpers.
 * Shutdown and restart requests that the bundle sends to the launcher collect in requests, which
 * start inspects and subclasses poll. adminConsoleExtension and call reach objects in the bundle's
 * class loader by reflection.
 */
package com.jetbrains.bundle.dist;

import com.jetbrains.bundle.bootstrap.Bundle;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.LogSettings;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs the bundle from a copy of the assembled installation, through 009's {@link Bundle} and the launcher's contexts,
 * as the launcher does.
 */
public abstract class InstallationTestBase {
    /**
     * The launcher script name passed to both kinds of context.
     */
    private static final String SCRIPT = "bundle.sh";

    /**
     * The rule gives each test a new folder and deletes it afterwards, so each test starts from an
     * unmodified copy.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Path home;
    protected int port;
    /** The shutdowns and restarts that the bundle requests from the launcher. */
    protected final BlockingQueue<ShutdownContext> requests = new LinkedBlockingQueue<>();

    @Before
    public void copyInstallation() throws IOException {
        // Paths.get throws NullPointerException if the installation system property is not set.
        Path installation = Paths.get(System.getProperty("installation"));
        home = tmp.newFolder("home").toPath();
        try (Stream<Path> files = Files.walk(installation)) {
            // Files.walk visits a directory before its contents, so each target directory exists
            // before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                // For example, installation/apps/hub/lib/x.jar becomes home/apps/hub/lib/x.jar.
                Path target = home.resolve(installation.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // COPY_ATTRIBUTES also copies file permissions, such as the executable bit of
                    // scripts.
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // Binding port 0 makes the system choose a free port; the socket is closed at once, so the
        // port is only likely to stay free until the bundle binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    protected void configure(Map<String, String> properties) throws Exception {
        ConfiguringContext context = new ConfiguringContext(appFiles(), new LogSettings(LogLevel.INFO), SCRIPT,
                                                            Collections.emptyList(), properties);
        // A new Bundle builds the configuring service from the same context that it is then
        // configured with.
        new Bundle().createConfiguringService(context).configure(context);
    }

    protected RunningService start(StartKind startKind, Map<String, String> restartState) throws Exception {
        // restartExpected is false here, so any request the bundle queues during start fails the
        // test.
        return start(startKind, restartState, false);
    }

    /**
     * Fails, after shutting the bundle down, if the bundle asked the launcher on start to shut down, or to restart unless
     * {@code restartExpected}; an expected restart request stays in {@link #requests}.
     */
    protected RunningService start(StartKind startKind, Map<String, String> restartState, boolean restartExpected) throws Exception {
        StartupContext context = new StartupContext(appFiles(), new LogSettings(LogLevel.INFO), SCRIPT,
                                                    Collections.emptyList(), startKind, restartState, requests::add);
        RunningService bundle = new Bundle().createRunningService(context);
        bundle.start(context);
        // Only the head of the queue is examined; requests added after start returns are left for
        // the test.
        ShutdownContext request = requests.peek();
        // A request with a null restart state is a shutdown and always fails; a restart fails only
        // when restartExpected is false.
        if (request != null && (request.getRestartState() == null || !restartExpected)) {
            // The bundle is shut down with its own request before failing, so a failed test does
            // not leave it listening on port.
            bundle.shutdown(request);
            fail("on start the bundle asked the launcher to " + (request.getRestartState() == null ? "shut down" : "restart"));
        }
        return bundle;
    }

    protected AppFiles appFiles() {
        // The logs go to home/logs.
        return new AppFiles(new AppFixedFiles(home.toFile()), home.resolve("logs").toFile());
    }

    /** What the wizard writes when the user finishes it. */
    protected void finishWizard() throws IOException {
        // The file is overwritten, so calling this more than once gives the same file.
        Files.write(home.resolve("conf/internal/wizard-configured.properties"),
                    "configured.product.versions=1.0.1\n".getBytes(StandardCharsets.UTF_8));
    }

    protected Properties bundleProperties() throws IOException {
        return properties(home.resolve("conf/internal/bundle.properties"));
    }

    /**
     * Throws NoSuchFileException if the file is missing; Properties.load reads the stream as
     * ISO-8859-1.
     */
    protected static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    protected HttpURLConnection get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so tests can see a 302 answer and its Location header.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    protected String redirectOf(String path) throws IOException {
        HttpURLConnection connection = get(path);
        assertEquals(302, connection.getResponseCode());
        return new URL(connection.getHeaderField("Location")).getPath();
    }

    protected String body(String path) throws IOException {
        // getInputStream throws an IOException for error statuses, so body returns only for
        // successful answers.
        try (InputStream in = get(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected void awaitPage(String path) throws Exception {
        // Polls every 200 ms for up to 60 seconds; a refused connection counts as not ready, while
        // other IOExceptions propagate and end the wait.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (get(path).getResponseCode() == 200) {
                    return;
                }
            } catch (ConnectException e) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        fail(path + " did not come up");
    }

    /**
     * Calls the running bundle's extension as the admin console web app finds it: through
     * {@code AdminConsoleExtensionProvider} in the bundle's class loader.
     */
    protected static Object adminConsoleExtension(RunningService bundle, String method, Object... args) throws Exception {
        // The loader that loaded the RunningService object's class is taken to be the bundle's
        // loader.
        ClassLoader bundleLoader = bundle.getClass().getClassLoader();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The context loader is set to the bundle's loader for the call and restored in finally,
        // whatever the call throws.
        Thread.currentThread().setContextClassLoader(bundleLoader);
        try {
            // forName with initialize true runs the provider's static initializer in that loader;
            // getAdminConsoleExtension is static, hence the null target.
            Object extension = Class.forName("com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtensionProvider", true, bundleLoader)
                .getMethod("getAdminConsoleExtension").invoke(null);
            return call(extension, method, args);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    protected static Object call(Object target, String method, Object... args) throws Exception {
        // Matches by name and argument count only and invokes the first public match; overloads
        // with the same count are not told apart, and getMethods gives no fixed order.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                return candidate.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
