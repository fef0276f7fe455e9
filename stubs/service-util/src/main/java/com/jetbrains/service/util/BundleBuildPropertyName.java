/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

/**
 * Keys of bundle_build.properties.
 */
public final class BundleBuildPropertyName {
    public static final String BUNDLE_LISTEN_ADDRESS_IS_ENABLED_IN_WIZARD_PROPERTY = "bundle.wizard.listen_address_enabled";
    public static final String BUNDLE_PRODUCT_ENTROPY_CHECK = "bundle.product.entropy.check";

    private BundleBuildPropertyName() {
    }
}
