/*
 * Checks that the bundle registers its demo service in a Hub and that the admin console extension
 * can switch between Hubs. The Hub is either the one that runs inside the bundle or an external
 * one loaded in a separate class loader. The base class first copies the installation and picks a
 * port, then addDemoHubService adds the demo app. Each test then calls configure, finishWizard and
 * start in that order, and reads the Hub's REST API and the properties files the bundle writes.
 * Running bundles are shut down in finally blocks.
 */
package com.jetbrains.bundle.dist;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.bundle.bootstrap.Bundle;
import com.jetbrains.bundle.client.BundleClientImpl;
import com.jetbrains.bundle.client.model.PropertyJSON;
import com.jetbrains.bundle.client.model.UpdatePropertiesRequest;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ShutdownContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The bundle registers its Hub services (here apps/demo) in the bundled Hub (apps/hub) or in an external one.
 */
public class HubInstallationTest extends InstallationTestBase {
    /**
     * One shared mapper parses the Hub's JSON answers in hubGet and writes the request bodies in
     * hubPost.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, String> settings = new HashMap<>();

    /** A bundled Hub service, configured by the Hub's callback, which only writes its service-config.properties. */
    @Before
    public void addDemoHubService() throws IOException {
        // In JUnit 4 a superclass @Before method runs before the subclass one, so home and port
        // are already set by copyInstallation here.
        Path demo = Files.createDirectories(home.resolve("apps/demo/web"));
        Files.write(demo.resolve("index.html"), "Demo".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(home.resolve("apps/demo/lib"));
        // Copies every jar of the bundled Hub app into the demo's lib, so apps/hub/lib must exist
        // in the copied installation.
        for (File jar : home.resolve("apps/hub/lib").toFile().listFiles()) {
            Files.copy(jar.toPath(), home.resolve("apps/demo/lib").resolve(jar.getName()));
        }
        // The hub.service.*, version, manufacturer and license lines are the values the tests
        // later find in the Hub service record as name, applicationName, vendor, version and
        // licenseSettings.
        Files.write(home.resolve("apps/demo/service.properties"), String.join("\n",
                "name=Demo", "hub.service=true", "hub.service.name=Demo Service", "hub.service.application.name=Demo App",
                "version=2.0", "manufacturer=Demo Vendor", "license-user-name=Demo User", "license-key=DEMO-KEY",
                "configure-callback-class=com.jetbrains.bundle.stubs.hub.ConfigureCallback", "status-page-context-path=/")
                .getBytes(StandardCharsets.UTF_8));
        // Appended rather than overwritten, so the build properties shipped with the installation
        // stay; this line places the demo service in the bundleProcess container.
        Files.write(home.resolve("internal/conf/bundle_build.properties"),
                    "service.demo.bundledin=bundleProcess\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        settings.put("listen-port", String.valueOf(port));
    }

    @Test
    public void internalHubRegistersServicesOnStart() throws Exception {
        // With anonymous access turned off, the guest user is expected to be banned, which is
        // checked through users/guest below.
        settings.put("allow-anonymous-access", "false");
        configure(settings);
        finishWizard();
        RunningService bundle = start(StartKind.NORMAL, null);
        try {
            String hubUrl = "http://127.0.0.1:" + port + "/hub";
            // The demo's Hub service id is read from conf/internal/hub.properties after start has
            // run.
            JsonNode demo = hubGet(hubUrl, "services/" + hubProperties().getProperty("demo.service.id"));
            assertEquals("http://localhost:" + port + "/demo", demo.get("homeUrl").asText());
            assertTrue(demo.get("redirectUris").toString().contains("\"http://localhost:" + port + "/demo\""));
            assertEquals("Demo Service", demo.get("name").asText());
            assertEquals("Demo App", demo.get("applicationName").asText());
            assertEquals("Demo Vendor", demo.get("vendor").asText());
            assertEquals("2.0", demo.get("version").asText());
            assertEquals("DEMO-KEY", demo.get("licenseSettings").get("licenseKey").asText());
            assertEquals("Demo User", demo.get("licenseSettings").get("licenseName").asText());
            assertTrue(hubGet(hubUrl, "users/guest").get("banned").asBoolean());
            assertEquals("http://localhost:" + port + "/demo", hubConfig().getProperty("service.demo.homeUrl"));

            // getHubSettings is reached by reflection through the bundle's own class loader; see
            // adminConsoleExtension.
            Object hubSettings = adminConsoleExtension(bundle, "getHubSettings");
            assertEquals(true, call(hubSettings, "isInternal"));
            assertEquals(hubUrl, call(hubSettings, "getInternalUrl"));
            assertEquals("http://localhost:" + port + "/hub", call(hubSettings, "getUrl"));

            // Port 1 is only stored as a setting here: the test checks the restart request and the
            // saved properties and never connects to it.
            adminConsoleExtension(bundle, "applyExternalHub", "http://127.0.0.1:1/hub");
            // The switch is carried out as a restart request put in the base class's requests
            // queue; poll waits up to one minute and returns null on timeout.
            assertNotNull("no restart was requested", requests.poll(1, TimeUnit.MINUTES));
            assertEquals("http://127.0.0.1:1/hub", bundleProperties().getProperty("hub-url"));
            // Choosing an external Hub also disables the bundled one.
            assertEquals("true", bundleProperties().getProperty("hub.disabled"));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void externalHubFromHubUrl() throws Exception {
        // The loader is closed by try-with-resources, after the inner finally has stopped the Hub.
        try (URLClassLoader loader = hubClassLoader()) {
            // Built by reflection because the class is only visible in hubClassLoader's loader,
            // with the arguments 0, null and null; its URL is then read with getUrl.
            Object hub = loader.loadClass("com.jetbrains.bundle.stubs.hub.StandInHub")
                .getConstructor(int.class, KeyStore.class, String.class).newInstance(0, null, null);
            String hubUrl = (String) call(hub, "getUrl");
            try {
                // hub-url together with hub.disabled=true selects an external Hub, yet the bundled
                // Hub's files stay, as isInternalHubExists asserts later.
                settings.put("hub-url", hubUrl);
                settings.put("hub.disabled", "true");
                configure(settings);
                finishWizard();
                // a Hub administrator registers the bundle's own service in the external Hub
                Properties ids = properties(home.resolve("conf/internal/hub.properties"));
                hubPost(hubUrl, "services", MAPPER.createObjectNode().put("id", ids.getProperty("bundle-hub-service-id"))
                    .put("secret", ids.getProperty("bundle-hub-service-secret")).put("name", "Bundle").put("trusted", true));

                RunningService bundle = start(StartKind.NORMAL, null);
                try {
                    JsonNode demo = hubGet(hubUrl, "services/" + hubProperties().getProperty("demo.service.id"));
                    assertEquals("http://localhost:" + port + "/demo", demo.get("homeUrl").asText());
                    assertEquals("Demo App", demo.get("applicationName").asText());
                    // With the bundled Hub disabled, its REST path on the bundle's own port
                    // answers 404.
                    assertEquals(404, get("/hub/api/rest/oauth2/scope").getResponseCode());

                    Object hubSettings = adminConsoleExtension(bundle, "getHubSettings");
                    assertEquals(false, call(hubSettings, "isInternal"));
                    assertEquals(true, call(hubSettings, "isInternalHubExists"));
                    assertEquals(hubUrl, call(hubSettings, "getUrl"));

                    // Switching back is also a restart request; after it, hub-url is removed and
                    // hub.disabled becomes false.
                    adminConsoleExtension(bundle, "switchToInternalHub");
                    assertNotNull("no restart was requested", requests.poll(1, TimeUnit.MINUTES));
                    assertNull(bundleProperties().getProperty("hub-url"));
                    assertEquals("false", bundleProperties().getProperty("hub.disabled"));
                } finally {
                    bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
                }
            } finally {
                // stop is invoked reflectively for the same class loader reason as the
                // constructor.
                hub.getClass().getMethod("stop").invoke(hub);
            }
        }
    }

    @Test
    public void internalHubKeepsItsDataAcrossRestarts() throws Exception {
        settings.put("allow-anonymous-access", "false");
        configure(settings);
        finishWizard();
        // The first run is shut down at once; it only has to create the Hub data that the second
        // run must still find.
        start(StartKind.NORMAL, null).shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        RunningService bundle = start(StartKind.NORMAL, null);
        try {
            String hubUrl = "http://127.0.0.1:" + port + "/hub";
            // The ban set during the first run and the demo service's license key must both
            // survive the restart.
            assertTrue("the guest is no longer banned", hubGet(hubUrl, "users/guest").get("banned").asBoolean());
            JsonNode demo = hubGet(hubUrl, "services/" + hubProperties().getProperty("demo.service.id"));
            assertEquals("DEMO-KEY", demo.get("licenseSettings").get("licenseKey").asText());
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void changedBaseUrlIsRegisteredAgain() throws Exception {
        configure(settings);
        finishWizard();
        RunningService bundle = start(StartKind.NORMAL, null);
        try {
            // The backend API token is written under bundleBackend during start, so it is read
            // only after start has returned.
            String token = properties(home.resolve("conf/internal/services/bundleBackend/backendToken.properties"))
                .getProperty("backend-api-token");
            new BundleClientImpl("http://127.0.0.1:" + port + "/bundle/backend", token).getSettingsClient()
                .update(new UpdatePropertiesRequest(new PropertyJSON("base-url", "http://127.0.0.1:" + port + "/")), null);

            JsonNode demo = hubGet("http://127.0.0.1:" + port + "/hub", "services/" + hubProperties().getProperty("demo.service.id"));
            assertEquals("http://127.0.0.1:" + port + "/demo", demo.get("homeUrl").asText());
            assertEquals("http://127.0.0.1:" + port + "/demo", hubConfig().getProperty("service.demo.homeUrl"));
            // Registering again must update homeUrl without dropping other keys; each listed key
            // must still be present in hub-config.properties.
            for (String kept : new String[] {"bundle.allow-anonymous-access", "service.hub.id", "service.demo.headerVisibleGroupIds", "service.demo.licenseKey"}) {
                assertNotNull(kept + " was lost", hubConfig().getProperty(kept));
            }
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    /**
     * The file is read afresh on every call, so values the running bundle writes between calls are
     * seen.
     */
    private Properties hubProperties() throws IOException {
        return properties(home.resolve("conf/internal/hub.properties"));
    }

    /**
     * The Hub configuration that the bundle-hub-configurator service keeps, including
     * service.demo.homeUrl and service.hub.id.
     */
    private Properties hubConfig() throws IOException {
        return properties(home.resolve("conf/internal/services/bundle-hub-configurator/hub-config.properties"));
    }

    /** The Hub stand-in with the installation's libraries, in a class loader of its own, as if run on its own. */
    private URLClassLoader hubClassLoader() {
        // The jars come from lib/ext and the Hub's WEB-INF/lib, with the test's class loader given
        // as parent.
        return Bundle.getClassLoader(new File[] {home.resolve("lib/ext").toFile(), home.resolve("apps/hub/web/WEB-INF/lib").toFile()},
                                     getClass().getClassLoader());
    }

    private static JsonNode hubGet(String hubUrl, String path) throws IOException {
        // Paths are relative to hubUrl/api/rest/. openStream throws an IOException on an error
        // status, so a missing service fails the test instead of giving a null node.
        try (InputStream in = new URL(hubUrl + "/api/rest/" + path).openStream()) {
            return MAPPER.readTree(in);
        }
    }

    private static void hubPost(String hubUrl, String path, JsonNode body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(hubUrl + "/api/rest/" + path).openConnection();
        // setDoOutput(true) makes HttpURLConnection send the body as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            MAPPER.writeValue(out, body);
        }
        // Only 200 counts as success; any other status fails after the body has been sent.
        assertEquals(200, connection.getResponseCode());
    }
}
