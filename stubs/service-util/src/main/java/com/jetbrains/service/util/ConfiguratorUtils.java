/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Properties-file I/O and small string helpers; failures are reported as {@link StatusException}.
 */
public final class ConfiguratorUtils {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private ConfiguratorUtils() {
    }

    @NotNull
    public static String join(@NotNull Collection<String> values, @NotNull String separator) {
        return String.join(separator, values);
    }

    @NotNull
    public static String randomAlphanumeric(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return result.toString();
    }

    @NotNull
    public static Properties loadPropertiesFile(@NotNull File file) {
        try {
            return PropertiesUtil.loadProperties(file);
        } catch (IOException e) {
            throw new StatusException(String.format("Can not read properties file %s: %s", file, e), e);
        }
    }

    public static void savePropertiesFile(@NotNull File file, @NotNull Properties properties) {
        savePropertiesFile(file, properties, null);
    }

    /**
     * Stores the properties (keys sorted), creating the parent folders.
     */
    public static void savePropertiesFile(@NotNull File file, @NotNull Properties properties, @Nullable String comment) {
        PropertiesUtil.saveConfig(file.toPath(), properties, comment, true);
    }
}
