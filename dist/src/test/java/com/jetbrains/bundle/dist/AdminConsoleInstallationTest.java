package com.jetbrains.bundle.dist;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ShutdownContext;

import java.lang.reflect.Method;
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
            String token = properties(home.resolve("data/internal/services/adminService/awcToken.properties")).getProperty("token");
            assertNotNull("no login token was written", token);

            assertEquals("SUCCESS", call(extension(bundle, "authenticate", token), "getCode").toString());
            assertEquals("FAILED", call(extension(bundle, "authenticate", token + "x"), "getCode").toString());

            Object keyStore = extension(bundle, "getKeyStoreSettings");
            assertEquals(home.resolve("conf/internal/keystore.jks").toFile(), call(keyStore, "getKeyStoreFile"));
            assertEquals(bundleProperties().getProperty("additional-keystore-password"), call(keyStore, "getKeyStorePassword"));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    /**
     * Calls the running bundle's extension as the admin console web app finds it: through
     * {@code AdminConsoleExtensionProvider} in the bundle's class loader.
     */
    private static Object extension(RunningService bundle, String method, Object... args) throws Exception {
        ClassLoader bundleLoader = bundle.getClass().getClassLoader();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(bundleLoader);
        try {
            Object extension = Class.forName("com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtensionProvider", true, bundleLoader)
                .getMethod("getAdminConsoleExtension").invoke(null);
            return call(extension, method, args);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                return candidate.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
