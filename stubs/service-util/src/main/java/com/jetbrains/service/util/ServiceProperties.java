/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

/**
 * Names of the folder keys in a service configuration; the same names as the matching {@link BundleProperty} values.
 */
public final class ServiceProperties {
    public static final String DATA_DIR_PROPERTY = "data-dir";
    public static final String LOGS_DIR_PROPERTY = "logs-dir";
    public static final String TEMP_DIR_PROPERTY = "temp-dir";
    public static final String BACKUPS_DIR_PROPERTY = "backups-dir";

    private ServiceProperties() {
    }
}
