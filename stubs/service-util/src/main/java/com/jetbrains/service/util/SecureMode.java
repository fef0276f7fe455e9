/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import org.jetbrains.annotations.NotNull;

/**
 * Values of the {@code secure-mode} bundle property.
 */
public enum SecureMode {
    DISABLE("disable"),
    TLS("tls");

    private final String myName;

    SecureMode(String name) {
        myName = name;
    }

    @NotNull
    public String getName() {
        return myName;
    }
}
