package com.jetbrains.bundle.dist;

import com.jetbrains.bundle.client.BundleClientException;
import com.jetbrains.bundle.client.BundleClientImpl;
import com.jetbrains.bundle.client.SettingsClient;
import com.jetbrains.bundle.client.model.PropertyJSON;
import com.jetbrains.bundle.client.model.UpdatePropertiesRequest;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ShutdownContext;

import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The backend REST API of the running bundle, at /bundle/backend/api, called through its client library.
 */
public class BackendApiTest extends InstallationTestBase {
    private RunningService bundle;
    private String backendUrl;

    /**
     * The wizard is finished before start, so every test runs against the bundle in configured
     * mode rather than in the wizard.
     */
    @Before
    public void startConfiguredBundle() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        finishWizard();
        bundle = start(StartKind.NORMAL, null);
        backendUrl = "http://127.0.0.1:" + port + "/bundle/backend";
    }

    @After
    public void stopBundle() {
        bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
    }

    @Test
    public void stateAnswersWithoutToken() throws IOException {
        // These status paths must answer 200 with no token at all.
        for (String path : new String[] {"/state", "/state/started", "/bundleBackendStatus"}) {
            assertEquals(path, 200, get("/bundle/backend/api" + path).getResponseCode());
        }
    }

    @Test
    public void settingsChangeAtRunTimeAndAreSaved() throws IOException {
        SettingsClient settings = new BundleClientImpl(backendUrl, token()).getSettingsClient();
        // The backend reports the base URL that configure wrote to bundle.properties.
        assertEquals(bundleProperties().getProperty("base-url"), settings.get("base-url").getValue());

        String baseUrl = "http://bundle.example.com:" + port + "/";
        // After validate and update the new value must show both through the API and in
        // bundle.properties, with no restart.
        settings.validate(new PropertyJSON("base-url", baseUrl), null);
        settings.update(new UpdatePropertiesRequest(new PropertyJSON("base-url", baseUrl)), null);
        assertEquals(baseUrl, settings.get("base-url").getValue());
        assertEquals(baseUrl, bundleProperties().getProperty("base-url"));

        settings.update(new UpdatePropertiesRequest(new PropertyJSON("backups-dir", "backups-elsewhere")), null);
        assertEquals("backups-elsewhere", bundleProperties().getProperty("backups-dir"));

        // listen-port cannot change while running, unknown names are refused, and an update may
        // not ask to skip validation.
        assertRefused("UNCHANGEABLE_AT_RUNTIME_PROPERTY", () -> settings.update(
            new UpdatePropertiesRequest(new PropertyJSON("listen-port", "1")), null));
        assertRefused("UNKNOWN_PROPERTY", () -> settings.validate(new PropertyJSON("no-such-property", "1"), null));
        assertRefused("SKIPPING_VALIDATION_IS_NOT_ALLOWED", () -> settings.update(
            new UpdatePropertiesRequest(new PropertyJSON("backups-dir", "b"), true), null));
    }

    @Test
    public void wrongTokensAreRefusedThenThrottled() throws IOException {
        // Five wrong tokens in a row must lock out even the right token afterwards; a different
        // failure limit breaks this test.
        SettingsClient wrong = new BundleClientImpl(backendUrl, "wrong").getSettingsClient();
        for (int i = 0; i < 5; i++) {
            assertRefused("INVALID_BUNDLE_BACKEND_TOKEN", () -> wrong.get("base-url"));
        }
        SettingsClient right = new BundleClientImpl(backendUrl, token()).getSettingsClient();
        assertRefused("BUNDLE_BACKEND_TOO_MANY_FAILED_AUTHENTICATION_ATTEMPTS", () -> right.get("base-url"));
    }

    private String token() throws IOException {
        return properties(home.resolve("conf/internal/services/bundleBackend/backendToken.properties")).getProperty("backend-api-token");
    }

    /**
     * Fails unless the call throws BundleClientException with this error code; the exception
     * message is shown on a mismatch.
     */
    private static void assertRefused(String code, Runnable call) {
        try {
            call.run();
            fail(code + " expected");
        } catch (BundleClientException e) {
            assertEquals(e.getMessage(), code, e.getError().getCode());
        }
    }
}
