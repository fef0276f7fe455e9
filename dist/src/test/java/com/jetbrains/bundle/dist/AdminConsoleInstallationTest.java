/*
 * Configures the installation, finishes the wizard and starts the bundle. It then calls the admin
 * console extension on the running service through base-class helpers. The checks cover the login
 * token and the keystore settings that the extension reports. The service is shut down in finally
 * whether or not the checks pass.
 */
package com.jetbrains.bundle.dist;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ShutdownContext;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The admin console service and the {@code AdminConsoleExtension} that it offers to the admin console web app.
 */
public class AdminConsoleInstallationTest extends InstallationTestBase {
    @Test
    public void extensionAuthenticatesTheWrittenLoginTokenAndReportsTheKeyStore() throws Exception {
        configure(Collections.singletonMap("listen-port", String.valueOf(port)));
        finishWizard();
        RunningService bundle = start(StartKind.NORMAL, null);
        try {
            // The token is read from the properties file that the admin service has written by the
            // time the start returns.
            String token = properties(home.resolve("data/internal/services/adminService/awcToken.properties")).getProperty("token");
            assertNotNull("no login token was written", token);

            // The exact token that was written must authenticate.
            assertEquals("SUCCESS", call(adminConsoleExtension(bundle, "authenticate", token), "getCode").toString());
            // Any change to the token, here one extra character, must fail.
            assertEquals("FAILED", call(adminConsoleExtension(bundle, "authenticate", token + "x"), "getCode").toString());

            Object keyStore = adminConsoleExtension(bundle, "getKeyStoreSettings");
            // The extension must report the internal keystore file, together with the
            // additional-keystore-password from the bundle properties.
            assertEquals(home.resolve("conf/internal/keystore.jks").toFile(), call(keyStore, "getKeyStoreFile"));
            assertEquals(bundleProperties().getProperty("additional-keystore-password"), call(keyStore, "getKeyStorePassword"));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }
}
