/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PropertiesUtil {
    private PropertiesUtil() {
    }

    /**
     * @return the entries as Properties (keys and values as strings), null for null
     */
    @Nullable
    public static Properties convertToProperties(@Nullable Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        Properties properties = new Properties();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                properties.setProperty(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return properties;
    }

    @NotNull
    public static Properties loadProperties(@NotNull File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Stores the properties, their defaults included, with a header comment, creating the parent folders; a
     * {@link StatusException} on failure.
     *
     * @param sorted whether the keys are written in alphabetical order
     */
    public static void saveConfig(@NotNull Path path, @NotNull Properties properties, @Nullable String comment, boolean sorted) {
        Properties toStore = !sorted ? new Properties() : new Properties() {
            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                Set<Map.Entry<Object, Object>> entries = new TreeSet<>(Comparator.comparing(entry -> entry.getKey().toString()));
                entries.addAll(super.entrySet());
                return entries;
            }
        };
        for (String name : properties.stringPropertyNames()) {
            toStore.setProperty(name, properties.getProperty(name));
        }
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (OutputStream out = Files.newOutputStream(path)) {
                toStore.store(out, comment);
            }
        } catch (IOException e) {
            throw new StatusException(String.format("Can not write properties file %s: %s", path, e), e);
        }
    }

    public static void setPropertyIfNotNull(@NotNull Properties properties, @NotNull String key, @Nullable String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }
}
