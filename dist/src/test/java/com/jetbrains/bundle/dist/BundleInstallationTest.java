/*
 * Runs the distribution end to end in an installation folder prepared by the base class. One test
 * writes properties through configure. Others start and stop the service over HTTP, restart from
 * the configuration wizard into configured mode, and run BundleMain's cleanup of the installation.
 * Each test first configures the port the base class provides.
 */
package com.jetbrains.bundle.dist;

import com.jetbrains.bundle.bootstrap.Bundle;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StatusContext;

import java.io.File;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BundleInstallationTest extends InstallationTestBase {
    @Test
    public void configureWritesBundlePropertiesAndRefusesUnknownOnes() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        assertEquals(String.valueOf(port), bundleProperties().getProperty("listen-port"));

        // The base URL is given as only a path; the following port change must build a full URL
        // that keeps this context path.
        configure(Collections.singletonMap("base-url", "/Context"));
        configure(Collections.singletonMap("listen-port", String.valueOf(port + 1)));
        URL baseUrl = new URL(bundleProperties().getProperty("base-url"));
        // The port in the rebuilt base URL follows the second configure call.
        assertEquals(port + 1, baseUrl.getPort());
        assertEquals("the context of the default base URL was lost", "/Context", baseUrl.getPath());

        try {
            configure(Collections.singletonMap("no-such-property", "1"));
            fail("an unknown property was accepted");
        } catch (RuntimeException e) {
            // The failure must be a BadConfigurationException, matched by simple class name, whose
            // message names the unknown key.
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
        // With the wizard already finished, the root redirects to the admin page and the backend
        // status endpoint answers 200.
        assertEquals("/bundle/admin", redirectOf("/"));
        assertEquals(200, get("/bundle/backend/api/bundleBackendStatus").getResponseCode());

        // shutdown must return the exit code given in its context.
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
        // This start, with the extra true argument, runs on its own thread; its result is
        // collected after finishWizard, with a two-minute limit.
        FutureTask<RunningService> wizardStart = new FutureTask<>(() -> start(StartKind.NORMAL, null, true));
        new Thread(wizardStart).start();
        // awaitPage waits until the port serves the root page, which at this point must be the
        // wizard.
        awaitPage("/");
        assertTrue(body("/").contains("Configuration Wizard"));
        assertTrue(body("/bundle/backend/api/state").contains("\"wizard\":true"));

        finishWizard();
        RunningService wizardBundle = wizardStart.get(2, TimeUnit.MINUTES);
        // Finishing the wizard must request a restart through the base class's requests queue, and
        // the restart state it carries is passed on to the next start.
        ShutdownContext restart = requests.poll(1, TimeUnit.MINUTES);
        assertNotNull("no restart was requested", restart);
        assertNotNull(restart.getRestartState());
        assertTrue("the launcher was not reconfigured", Files.exists(home.resolve("conf/launcher.properties")));
        // The wizard instance is shut down with the requested restart context before the
        // configured instance starts.
        wizardBundle.shutdown(restart);

        RunningService bundle = start(StartKind.REQUESTED_RESTART, restart.getRestartState());
        try {
            assertEquals("/bundle/admin", redirectOf("/"));
            // After the restart the backend state must report that the wizard is off.
            assertTrue(body("/bundle/backend/api/state").contains("\"wizard\":false"));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void bundleMainCleansInstallation() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        // Creates a data folder and an application config file for the cleanup to remove.
        Files.createDirectories(home.resolve("data"));
        Path appConfig = Files.createDirectories(home.resolve("apps/demo")).resolve("demo.config");
        Files.write(appConfig, "x".getBytes(StandardCharsets.UTF_8));

        // BundleMain is loaded from lib/ext through Bundle's class loader, with the test's loader
        // as parent. Its main is called with the home folder as the only argument, and the loader
        // is closed afterwards.
        try (URLClassLoader loader = Bundle.getClassLoader(new File[] {home.resolve("lib/ext").toFile()}, getClass().getClassLoader())) {
            Class.forName("com.jetbrains.bundle.BundleMain", true, loader).getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {home.toString()});
        }

        // conf/internal, data and logs must be removed, and logs is checked even though this test
        // never creates it.
        assertFalse(Files.exists(home.resolve("conf/internal")));
        assertFalse(Files.exists(home.resolve("data")));
        assertFalse(Files.exists(home.resolve("logs")));
        assertFalse(Files.exists(appConfig));
        assertTrue(Files.exists(home.resolve("internal/conf/installation.xml")));
    }

}
