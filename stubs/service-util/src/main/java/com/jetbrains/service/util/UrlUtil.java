/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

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
}
