/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String-level URL and context-path helpers.
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * Builds {@code scheme://host[:port]/context}, leaving out the port where it is the scheme's default.
     */
    public static String constructUrl(String scheme, String host, int port, String context) {
        StringBuilder url = new StringBuilder(scheme).append("://").append(host);
        boolean defaultPort = port <= 0
                || ("http".equalsIgnoreCase(scheme) && port == 80)
                || ("https".equalsIgnoreCase(scheme) && port == 443);
        if (!defaultPort) {
            url.append(':').append(port);
        }
        if (context != null && !context.isEmpty()) {
            if (!context.startsWith("/")) {
                url.append('/');
            }
            url.append(context);
        }
        return url.toString();
    }

    /**
     * Appends {@code name=value} (value already encoded) to the query of the URL, before any fragment.
     */
    @NotNull
    public static String addParameterToUrl(@NotNull String name, @NotNull String value, @NotNull String url) {
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        return base + (base.contains("?") ? "&" : "?") + name + "=" + value + fragment;
    }

    /**
     * Joins two context paths with one slash: {@code ("/", "/hub")} gives {@code /hub}, two empty ones give {@code /}.
     */
    @NotNull
    public static String combineContexts(@NotNull String context, @NotNull String subContext) {
        String first = trimSlashes(context);
        String second = trimSlashes(subContext);
        if (first.isEmpty() || second.isEmpty()) {
            return "/" + first + second;
        }
        return "/" + first + "/" + second;
    }

    /**
     * Joins a base URL and a path (with query) with exactly one slash.
     */
    @NotNull
    public static String combineUrls(@NotNull String baseUrl, @NotNull String path) {
        if (path.isEmpty()) {
            return baseUrl;
        }
        return trimTrailingSlashes(baseUrl) + "/" + ensureStartsWithoutSlash(path);
    }

    @NotNull
    public static String ensureEndsWithSlash(@NotNull String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Strips leading slashes; null gives the empty string.
     */
    @NotNull
    public static String ensureStartsWithoutSlash(@Nullable String path) {
        if (path == null) {
            return "";
        }
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }

    public static boolean isSecuredUrl(@Nullable String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, "https://".length());
    }

    @NotNull
    public static String trimSlashes(@NotNull String path) {
        return trimTrailingSlashes(ensureStartsWithoutSlash(path));
    }

    @NotNull
    private static String trimTrailingSlashes(@NotNull String path) {
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }
}
