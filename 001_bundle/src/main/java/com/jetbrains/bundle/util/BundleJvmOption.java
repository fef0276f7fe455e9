package com.jetbrains.bundle.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JVM options (system properties) that tune the bundle.
 */
public enum BundleJvmOption {
    DISABLE_ENV_INFO_LOGGING("jetbrains.bundle.disable.env.info.logging"),
    ADDITIONAL_CORS("jetbrains.bundle.additional.cors"),
    WS_COMPRESSION_ENABLED("jetbrains.bundle.ws.compression.enabled"),
    DISABLE_CONFIGURATION_WIZARD_ON_CLEAN_INSTALL("disable.configuration.wizard.on.clean.install"),
    DISABLE_CONFIGURATION_WIZARD_ON_UPGRADE("disable.configuration.wizard.on.upgrade");

    @NotNull
    private final String myName;

    BundleJvmOption(@NotNull String name) {
        myName = name;
    }

    /**
     * @return value of the option, null if it is not set
     */
    @Nullable
    public String get() {
        // Read on every call. A flag parsed with Boolean.valueOf is on only for "true", in any
        // case.
        return System.getProperty(myName);
    }
}
