package com.jetbrains.bundle.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public class EncodingUtil {
    /**
     * Encodes the string as JavaScript's encodeURIComponent does: UTF-8, everything escaped but
     * letters, digits and {@code - _ . ! ~ * ' ( )}.
     */
    @NotNull
    public static String encodeURIComponent(@NotNull String value) {
        // Undoes where form encoding differs from encodeURIComponent: "a b!" gives "a%20b!"
        // instead of "a+b%21".
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("%21", "!")
                .replace("%27", "'")
                .replace("%28", "(")
                .replace("%29", ")")
                .replace("%7E", "~");
    }
}
