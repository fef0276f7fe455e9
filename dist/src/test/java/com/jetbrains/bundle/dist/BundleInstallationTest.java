package com.jetbrains.bundle.dist;

import com.jetbrains.bundle.bootstrap.Bundle;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.LogSettings;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the bundle from a copy of the assembled installation, through 009's {@link Bundle} and the launcher's contexts.
 */
public class BundleInstallationTest {
    private static final String SCRIPT = "bundle.sh";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path home;
    private int port;
    private final BlockingQueue<ShutdownContext> requests = new LinkedBlockingQueue<>();

    @Before
    public void copyInstallation() throws IOException {
        Path installation = Paths.get(System.getProperty("installation"));
        home = tmp.newFolder("home").toPath();
        try (Stream<Path> files = Files.walk(installation)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(installation.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @Test
    public void configureWritesBundlePropertiesAndRefusesUnknownOnes() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        assertEquals(String.valueOf(port), bundleProperties().getProperty("listen-port"));

        try {
            configure(Collections.singletonMap("no-such-property", "1"));
            fail("an unknown property was accepted");
        } catch (RuntimeException e) {
            assertEquals("BadConfigurationException", e.getClass().getSimpleName());
            assertTrue(e.getMessage(), e.getMessage().contains("no-such-property"));
        }
    }

    @Test
    public void startThenStop() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        finishWizard();
        RunningService bundle = start(StartKind.NORMAL, null);
        assertEquals(Status.RUNNING, bundle.getStatus(new StatusContext()).getStatus());
        assertEquals("/bundle/admin", redirectOf("/"));
        assertEquals(200, get("/bundle/backend/api/bundleBackendStatus").getResponseCode());

        assertEquals(AppExitCode.EXIT, bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null)));
        try {
            get("/").getResponseCode();
            fail("the listen port still answers after shutdown");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void wizardFinishedRestartsInConfiguredMode() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        FutureTask<RunningService> wizardStart = new FutureTask<>(() -> start(StartKind.NORMAL, null));
        new Thread(wizardStart).start();
        awaitPage("/");
        assertTrue(body("/").contains("Configuration Wizard"));
        assertTrue(body("/bundle/backend/api/state").contains("\"wizard\":true"));

        finishWizard();
        RunningService wizardBundle = wizardStart.get(2, TimeUnit.MINUTES);
        ShutdownContext restart = requests.poll(1, TimeUnit.MINUTES);
        assertNotNull("no restart was requested", restart);
        assertNotNull(restart.getRestartState());
        assertTrue("the launcher was not reconfigured", Files.exists(home.resolve("conf/launcher.properties")));
        wizardBundle.shutdown(restart);

        RunningService bundle = start(StartKind.REQUESTED_RESTART, restart.getRestartState());
        try {
            assertEquals("/bundle/admin", redirectOf("/"));
            assertTrue(body("/bundle/backend/api/state").contains("\"wizard\":false"));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void bundleMainCleansInstallation() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        Files.createDirectories(home.resolve("data"));
        Path appConfig = Files.createDirectories(home.resolve("apps/demo")).resolve("demo.config");
        Files.write(appConfig, "x".getBytes(StandardCharsets.UTF_8));

        File[] jars = home.resolve("lib/ext").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        try (URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader())) {
            Class.forName("com.jetbrains.bundle.BundleMain", true, loader).getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {home.toString()});
        }

        assertFalse(Files.exists(home.resolve("conf/internal")));
        assertFalse(Files.exists(home.resolve("data")));
        assertFalse(Files.exists(home.resolve("logs")));
        assertFalse(Files.exists(appConfig));
        assertTrue(Files.exists(home.resolve("internal/conf/installation.xml")));
    }

    private void configure(Map<String, String> properties) throws Exception {
        ConfiguringContext context = new ConfiguringContext(appFiles(), new LogSettings(LogLevel.INFO), SCRIPT,
                                                            Collections.emptyList(), properties);
        new Bundle().createConfiguringService(context).configure(context);
    }

    private RunningService start(StartKind startKind, Map<String, String> restartState) throws Exception {
        StartupContext context = new StartupContext(appFiles(), new LogSettings(LogLevel.INFO), SCRIPT,
                                                    Collections.emptyList(), startKind, restartState, requests::add);
        RunningService bundle = new Bundle().createRunningService(context);
        bundle.start(context);
        return bundle;
    }

    private AppFiles appFiles() {
        return new AppFiles(new AppFixedFiles(home.toFile()), home.resolve("logs").toFile());
    }

    /** What the wizard writes when the user finishes it. */
    private void finishWizard() throws IOException {
        Files.write(home.resolve("conf/internal/wizard-configured.properties"),
                    "configured.product.versions=1.0.1\n".getBytes(StandardCharsets.UTF_8));
    }

    private Properties bundleProperties() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf/internal/bundle.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    private HttpURLConnection get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private String redirectOf(String path) throws IOException {
        HttpURLConnection connection = get(path);
        assertEquals(302, connection.getResponseCode());
        return new URL(connection.getHeaderField("Location")).getPath();
    }

    private String body(String path) throws IOException {
        try (InputStream in = get(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void awaitPage(String path) throws Exception {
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
}
