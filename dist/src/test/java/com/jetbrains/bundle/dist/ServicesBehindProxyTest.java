/*
 * Installs copies of a small test app from the test resources under apps/id, starts the bundle,
 * and checks how it runs, proxies, orders and stops these services. installApp writes each app's
 * script, jar, web.xml and descriptor. addBuildProperties places a service in appContainer or sets
 * start delays, and startBundle runs configure, finishWizard and start. Tests read pages through
 * the proxy on the bundle port and query status through the bundle's services information provider
 * by reflection. They also read apps/commands.log, where the app's script records its commands.
 */
package com.jetbrains.bundle.dist;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ShutdownContext;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Services in their own container or process, reached through the bundle proxy: the stand-in app of stubs/hosted-app
 * installed as {@code apps/<id>}, hosted in the container {@code appContainer} or run as a CLI service.
 */
public class ServicesBehindProxyTest extends InstallationTestBase {
    /**
     * The resource folder that holds app.sh and web.xml; the same path is used to find the jar
     * that contains them.
     */
    private static final String STAND_IN = "/com/jetbrains/bundle/stubs/hosted/";

    @After
    public void clearListedJvmOptionAndLeftServers() throws Exception {
        // The hosted app sets this property in the test JVM, so it is cleared to keep one test's
        // value from reaching the next.
        System.clearProperty("standin.hosted.option");
        // the servers that a failed test left running
        try (DirectoryStream<Path> apps = Files.newDirectoryStream(home.resolve("apps"), Files::isDirectory)) {
            for (Path app : apps) {
                Path pidFile = app.resolve("conf/app.pid");
                if (Files.exists(pidFile)) {
                    // The first line of the pid file is read as the process id; ProcessHandle.of
                    // is empty when no such process exists, and destroy asks the process to end
                    // without waiting.
                    ProcessHandle.of(Long.parseLong(Files.readAllLines(pidFile).get(0).trim())).ifPresent(ProcessHandle::destroy);
                }
            }
        }
    }

    @Test
    public void containerHostedServiceIsReachedThroughProxy() throws Exception {
        installApp("hosted");
        // This line places the app in appContainer; the cli test adds no such line.
        addBuildProperties("service.hosted.bundledin=appContainer");
        RunningService bundle = startBundle();
        // Read after start, when bundle.properties holds the container's port.
        int containerPort = Integer.parseInt(bundleProperties().getProperty("port-base.appContainer"));
        try {
            assertEquals("hosted /hosted/hello", body("/hosted/hello"));
            // The query has characters that are not legal in a URI unless encoded; they must still
            // reach the app and give 200.
            assertEquals("a query with {, }, | or ^ was not proxied", 200, get("/hosted/hello?a={b}|c^d").getResponseCode());
            // The same page is read directly from the container's own port, without the proxy.
            assertEquals("hosted /hosted/hello", body(new URL("http://127.0.0.1:" + containerPort + "/hosted/hello")));
            assertEquals("listed=yes", System.getProperty("standin.hosted.option"));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
        // After shutdown, both the bundle port and the container port must refuse connections.
        assertClosed(port);
        assertClosed(containerPort);
    }

    @Test
    public void cliServiceStartsReportsItsStatusAndStops() throws Exception {
        installApp("cli");
        RunningService bundle = startBundle();
        int cliPort = Integer.parseInt(bundleProperties().getProperty("port-base.cli"));
        try {
            awaitPage("/cli/hello");
            assertEquals("cli /cli/hello", body("/cli/hello"));
            // Waits for the prefix and then asserts it, because awaitStatus returns the last text
            // it saw even after a timeout.
            String status = awaitStatus(bundle, "cli", "RUNNING: stand-in server");
            assertTrue(status, status.startsWith("RUNNING: stand-in server"));
            // The thread count before the loop is the baseline for the check below.
            int threads = Thread.activeCount();
            for (int i = 0; i < 4; i++) {
                // Four rounds of 5.1 seconds each make every check a new background query.
                Thread.sleep(5100); // the cached status expires
                awaitStatus(bundle, "cli", "RUNNING");
            }
            Thread.sleep(1000);
            // Thread.activeCount is only an estimate, so any count up to the baseline passes.
            assertTrue("the status requests left their threads running", Thread.activeCount() <= threads);
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
        assertClosed(cliPort);
        // The last command the script logged must be the stop for cli.
        assertEquals("stop cli", commands().get(commands().size() - 1));
    }

    @Test
    public void webSocketMessagesPassThroughProxy() throws Exception {
        installApp("hosted");
        addBuildProperties("service.hosted.bundledin=appContainer");
        RunningService bundle = startBundle();
        try {
            CompletableFuture<String> answer = new CompletableFuture<>();
            WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/hosted/ws/a%20b?q=x%26y%3Dz"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        answer.complete(data.toString());
                        return null;
                    }
                }).get(30, TimeUnit.SECONDS);
            socket.sendText("ping", true);
            assertEquals("echo: ping {q=[x&y=z]}", answer.get(30, TimeUnit.SECONDS));
            // The close is sent and awaited before the bundle is shut down.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(30, TimeUnit.SECONDS);
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void afterStartCallbackReadsAndUpdatesBundleProperty() throws Exception {
        // The extra descriptor line names the class to call after the service starts.
        installApp("hosted", "after-start-callback-class=com.jetbrains.bundle.stubs.hosted.AfterStartCallback");
        addBuildProperties("service.hosted.bundledin=appContainer");
        RunningService bundle = startBundle();
        // Shut down at once, because the assertions only read the files that the callback wrote.
        bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));

        Properties read = properties(home.resolve("apps/hosted/conf/after-start.properties"));
        // after-start.properties holds what the callback read: backups-dir as home/backups. The
        // stored value is then hosted-backups, as the callback updated it.
        assertEquals(home.resolve("backups").toString(), read.getProperty("backups-dir"));
        assertEquals("false", read.getProperty("client-certificate-auth"));
        assertEquals("hosted-backups", bundleProperties().getProperty("backups-dir"));
    }

    @Test
    public void startingServiceRedirectsToStartingPage() throws Exception {
        installApp("cli");
        // after=cli orders hosted behind cli, and the root app takes context /.
        installApp("hosted", "after=cli");
        installApp("root", "context=/");
        // Each of the two delayed services waits 10 seconds while starting, which leaves the loop
        // below time to see the redirect.
        addBuildProperties("service.hosted.bundledin=appContainer", "service.cli.start-delay=10000", "service.hosted.start-delay=10000");
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        finishWizard();
        // start runs on its own thread so that the proxy can be polled while it runs.
        FutureTask<RunningService> start = new FutureTask<>(() -> start(StartKind.NORMAL, null));
        new Thread(start).start();

        HttpURLConnection connection = get("/cli/hello");
        long deadline = System.currentTimeMillis() + 60_000;
        // Refused connections give -1 and just repeat the loop; it ends at the first 302 or after
        // 60 seconds.
        while (responseCode(connection) != 302 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            // A new connection each round, because an HttpURLConnection keeps the first response
            // it received.
            connection = get("/cli/hello");
        }
        // After a timeout, code is the last one seen, and the assertion below reports it.
        int code = responseCode(connection);
        String location = connection.getHeaderField("Location");
        // The 404 page must hold a single html tag; for example, indexOf and lastIndexOf both give
        // 0.
        String errorPage = body("/bundle/error_pages/404.html");
        // The assertions wait until start has returned the bundle, so that finally can shut it
        // down even if they fail.
        RunningService bundle = start.get(2, TimeUnit.MINUTES);
        try {
            assertEquals("no redirect while the service was starting", 302, code);
            assertEquals("the error page was written twice", errorPage.indexOf("<html>"), errorPage.lastIndexOf("<html>"));
            assertEquals("/bundle/starting", new URL(location).getPath());
            // The query names the service and carries the original target as gotoUrl.
            assertTrue(location, new URL(location).getQuery().startsWith("serviceId=cli&gotoUrl="));
            awaitPage("/cli/hello");
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void afterAndBeforeOrderTheServices() throws Exception {
        // alpha comes after gamma and gamma before beta, so gamma is configured first; the
        // expected log then shows alpha before beta.
        installApp("alpha", "after=gamma");
        installApp("beta");
        installApp("gamma", "before=beta");
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        finishWizard();
        // Across both configure calls, only three lines are expected, one per service, in this
        // order.
        configure(Collections.emptyMap());
        assertEquals(Arrays.asList("configure gamma", "configure alpha", "configure beta"), commands());
    }

    /**
     * apps/&lt;id&gt;: the stand-in's script, jar (in lib/ and web/WEB-INF/lib/) and web.xml, and a service.properties
     * naming the script's commands, plus the given lines.
     */
    private void installApp(String id, String... descriptorLines) throws Exception {
        Path app = home.resolve("apps").resolve(id);
        Files.createDirectories(app.resolve("bin"));
        Files.createDirectories(app.resolve("lib"));
        Files.createDirectories(app.resolve("web/WEB-INF/lib"));
        // Made executable because the descriptor runs bin/app.sh for start, stop, status and
        // configure.
        copyResource("app.sh", app.resolve("bin/app.sh")).toFile().setExecutable(true);
        copyResource("web.xml", app.resolve("web/WEB-INF/web.xml"));
        URL script = getClass().getResource(STAND_IN + "app.sh");
        // The resource URL points into a jar, and the jar's file path is taken from it; the cast
        // holds only when the resources are packaged in a jar.
        Path jar = Paths.get(((JarURLConnection)script.openConnection()).getJarFileURL().toURI());
        // The same jar is copied to both lib and web/WEB-INF/lib.
        Files.copy(jar, app.resolve("lib").resolve(jar.getFileName()));
        Files.copy(jar, app.resolve("web/WEB-INF/lib").resolve(jar.getFileName()));
        List<String> descriptor = Arrays.asList("name=Stand-in " + id, "start=bin/app.sh start", "stop=bin/app.sh stop",
                                                "status=bin/app.sh status", "configure=bin/app.sh configure",
                                                "status-page-context-path=status");
        Files.write(app.resolve("service.properties"), descriptor);
        // Extra lines go after the fixed ones; an empty list appends nothing.
        Files.write(app.resolve("service.properties"), Arrays.asList(descriptorLines), StandardOpenOption.APPEND);
    }

    private Path copyResource(String name, Path target) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(STAND_IN + name)) {
            // Files.copy fails if the target exists, so each id can be installed only once per
            // test.
            Files.copy(in, target);
        }
        return target;
    }

    private void addBuildProperties(String... lines) throws Exception {
        // Appends to the installation's build properties, so it has to run before the bundle
        // starts.
        Files.write(home.resolve("internal/conf/bundle_build.properties"), Arrays.asList(lines), StandardOpenOption.APPEND);
    }

    private RunningService startBundle() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        finishWizard();
        return start(StartKind.NORMAL, null);
    }

    /** The lines the stand-in's script logs, one per call: "&lt;command&gt; &lt;id&gt;". */
    private List<String> commands() throws Exception {
        // One log in the apps folder, shared by all installed apps.
        return Files.readAllLines(home.resolve("apps/commands.log"));
    }

    /**
     * The status of the service as the bundle's services information (what its admin console reads) gives it,
     * "STATUS: description", once it starts with the prefix or after 30 seconds. The bundle asks the service in the
     * background and keeps the answer for a few seconds.
     */
    private static String awaitStatus(RunningService bundle, String serviceId, String prefix) throws Exception {
        // A new provider built with its no-argument constructor from the bundle's class loader.
        Object provider = Class.forName("com.jetbrains.bundle.api.internal.services.impl.ServicesInformationProviderImpl", true,
                                        bundle.getClass().getClassLoader()).getDeclaredConstructor().newInstance();
        long deadline = System.currentTimeMillis() + 30_000;
        String text;
        // The do-while sleeps 200 ms and then asks at least once, even if the deadline has already
        // passed.
        do {
            Thread.sleep(200);
            Object status = provider.getClass().getMethod("getServiceStatus", String.class).invoke(provider, serviceId);
            text = status.getClass().getMethod("getStatus").invoke(status) + ": " + status.getClass().getMethod("getDescription").invoke(status);
        } while (!text.startsWith(prefix) && System.currentTimeMillis() < deadline);
        return text;
    }

    private static String body(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int responseCode(HttpURLConnection connection) {
        try {
            // Any failure, such as a refused connection before the bundle listens, becomes -1.
            return connection.getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    private static void assertClosed(int port) throws Exception {
        // Connecting succeeds only if something still listens; ConnectException is the expected
        // outcome, while other IOExceptions propagate.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still answers after shutdown");
        } catch (ConnectException expected) {
        }
    }
}
