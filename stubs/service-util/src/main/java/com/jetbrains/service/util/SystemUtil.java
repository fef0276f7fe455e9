/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.util.Locale;

public final class SystemUtil {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private SystemUtil() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }
}
