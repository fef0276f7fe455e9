/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SystemUtil {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private SystemUtil() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    /**
     * Creates the folder if it is missing and checks that a file can be written there.
     *
     * @return null if the folder is usable, otherwise what is wrong with it
     */
    @Nullable
    public static String checkFolderIsWritable(@NotNull File folder) {
        try {
            Files.createDirectories(folder.toPath());
            Files.delete(Files.createTempFile(folder.toPath(), ".write-check", ".tmp"));
            return null;
        } catch (IOException | SecurityException e) {
            return String.format("Folder %s is not writable: %s", folder.getAbsolutePath(), e);
        }
    }

    /**
     * The fully qualified name of this machine, or {@code localhost} when it has no name other than the loopback one.
     */
    @NotNull
    public static String getMostSuitableHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            if (!localHost.isLoopbackAddress()) {
                return localHost.getCanonicalHostName();
            }
        } catch (UnknownHostException ignored) {
            // fall back to localhost
        }
        return "localhost";
    }

    /**
     * If the URL points at this machine, returns it with the host replaced by each local name of the machine
     * (localhost, loopback address, host name, FQDN, host address and the bundle listen address).
     *
     * @param includeOriginal whether the given URL itself is part of the result
     */
    @NotNull
    public static Collection<String> getWithLocalHostSynonyms(@NotNull String url, @NotNull Properties properties, boolean includeOriginal) {
        Set<String> result = new LinkedHashSet<>();
        if (includeOriginal) {
            result.add(url);
        }
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (MalformedURLException e) {
            return result;
        }
        Set<String> synonyms = new LinkedHashSet<>();
        synonyms.add("localhost");
        synonyms.add(InetAddress.getLoopbackAddress().getHostAddress());
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            synonyms.add(localHost.getHostName().toLowerCase(Locale.ENGLISH));
            synonyms.add(localHost.getCanonicalHostName().toLowerCase(Locale.ENGLISH));
            synonyms.add(localHost.getHostAddress());
        } catch (UnknownHostException ignored) {
            // only the loopback names then
        }
        String listenAddress = properties.getProperty(BundleProperty.LISTEN_ADDRESS.getPrefixedName());
        if (listenAddress != null && !"0.0.0.0".equals(listenAddress)) {
            synonyms.add(listenAddress.toLowerCase(Locale.ENGLISH));
        }
        if (synonyms.contains(parsed.getHost().toLowerCase(Locale.ENGLISH))) {
            for (String synonym : synonyms) {
                try {
                    result.add(new URL(parsed.getProtocol(), synonym, parsed.getPort(), parsed.getFile()).toString());
                } catch (MalformedURLException ignored) {
                    // such a host can not be put into a URL
                }
            }
            if (!includeOriginal) {
                result.remove(url);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * @return the path relative to the base if it lies inside the base, otherwise the path itself
     */
    @NotNull
    public static Path relativizePath(@NotNull Path base, @NotNull Path path) {
        Path normalizedBase = base.normalize();
        Path normalized = path.normalize();
        return normalized.startsWith(normalizedBase) ? normalizedBase.relativize(normalized) : path;
    }

    /**
     * Creates the folder and makes it the JVM temp folder ({@code java.io.tmpdir}).
     */
    public static void setTempDir(@NotNull Path tempDir) throws IOException {
        Files.createDirectories(tempDir);
        System.setProperty("java.io.tmpdir", tempDir.toAbsolutePath().toString());
    }
}
