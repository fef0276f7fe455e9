/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comma-separated locale lists such as {@code en,de,ru_RU}.
 */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    @NotNull
    public static List<Locale> parseLocales(@Nullable String locales) {
        List<Locale> result = new ArrayList<>();
        if (locales != null) {
            for (String locale : locales.split(",")) {
                if (!locale.trim().isEmpty()) {
                    result.add(Locale.forLanguageTag(locale.trim().replace('_', '-')));
                }
            }
        }
        return result;
    }

    @NotNull
    public static String toLocaleString(@NotNull List<Locale> locales) {
        StringBuilder result = new StringBuilder();
        for (Locale locale : locales) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(locale);
        }
        return result.toString();
    }
}
