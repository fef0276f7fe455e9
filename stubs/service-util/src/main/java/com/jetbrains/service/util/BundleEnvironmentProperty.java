/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import org.jetbrains.annotations.NotNull;

/**
 * Facts about the installation that the bundle passes to every service, under {@code bundle.<name>}.
 */
public enum BundleEnvironmentProperty {
    CONF_DIR("conf-dir"),
    INSTALLATION_TYPE("installation-type");

    private final String myName;

    BundleEnvironmentProperty(String name) {
        myName = name;
    }

    @NotNull
    public String getPrefixedName() {
        return BundleProperty.PREFIX + myName;
    }
}
