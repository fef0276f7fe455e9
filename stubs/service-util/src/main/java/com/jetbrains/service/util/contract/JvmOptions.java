/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.contract;

/**
 * Names of the JVM system properties ({@code -D...}) shared by the bundle and its services.
 */
public final class JvmOptions {
    private JvmOptions() {
    }

    public static final class Bundle {
        /** Token that opens the configuration wizard. */
        public static final String CONFIGURATION_WIZARD_TOKEN = "jetbrains.bundle.configuration.wizard.token";

        private Bundle() {
        }
    }
}
