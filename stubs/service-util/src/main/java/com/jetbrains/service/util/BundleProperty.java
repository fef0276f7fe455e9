/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bundle settings kept in conf/internal/bundle.properties and set with {@code configure --<name>=<value>}.
 * The name of a constant is its kebab-case form ({@code LISTEN_PORT} is {@code listen-port}); inside a service
 * configuration the same value sits under {@code bundle.<name>}.
 * The flag that disables a service is {@code <serviceId>.disabled} (in a service configuration {@code bundle.<serviceId>.disabled}).
 */
public enum BundleProperty {
    LISTEN_PORT,
    LISTEN_ADDRESS,
    BASE_URL,
    SECURE_MODE,
    HUB_URL,
    TRUST_EXTERNAL_HUB(false, true),
    DATA_DIR,
    LOGS_DIR,
    TEMP_DIR,
    BACKUPS_DIR,
    INSTALLATION_UUID,
    INSTALLATION_DIR(true, false),
    CURRENT_PRODUCT_VERSION(true, false),
    PREVIOUSLY_STARTED_PRODUCT_VERSION(true, false),
    PRODUCT_VERSION,
    ROOT_USER,
    ROOT_PASSWORD,
    ADDITIONAL_KEYSTORE_PATH(true, false),
    ADDITIONAL_KEYSTORE_PASSWORD,
    BACKEND_API_TOKEN(true, false),
    ALLOW_ANONYMOUS_ACCESS,
    ENTROPY_CHECK_FLAG,
    LOCALE,
    VIRTUAL_HOSTS,
    VIRTUAL_HOSTS_DEFAULT,
    TLS_PROTOCOLS,
    TLS_EXCLUDE_PROTOCOLS,
    TLS_CIPHER_SUITE,
    TLS_EXCLUDE_CIPHER_SUITE,
    TLS_REDIRECT_FROM_HTTP_FLAG,
    TLS_REDIRECT_FROM_HTTP_LISTEN_PORT,
    TLS_SERVER_CERT_FOLDER,
    TLS_SERVER_CERT_KEYSTORE_FILE,
    TLS_SERVER_CERT_KEYSTORE_PASSWORD,
    TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS,
    TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD,
    TLS_SERVER_CERT_PRIVATE_KEY_FILE,
    TLS_SERVER_CERT_PRIVATE_KEY_PASSPHRASE,
    TLS_SERVER_CERT_FILE,
    TLS_SERVER_CERT_CHAIN_FILE;

    static final String PREFIX = "bundle.";
    private static final String DISABLED_SUFFIX = ".disabled";

    private final String myName;
    private final boolean myComputable;
    private final boolean myTransient;

    BundleProperty() {
        this(false, false);
    }

    /**
     * @param computable the bundle computes the value itself: it can not be configured and is not kept in bundle.properties
     * @param isTransient a one-shot setting, removed from bundle.properties once configure or start has used it
     */
    BundleProperty(boolean computable, boolean isTransient) {
        myName = name().toLowerCase(Locale.ENGLISH).replace('_', '-');
        myComputable = computable;
        myTransient = isTransient;
    }

    @NotNull
    public String getName() {
        return myName;
    }

    @NotNull
    public String getPrefixedName() {
        return PREFIX + myName;
    }

    public boolean isComputable() {
        return myComputable;
    }

    public boolean isTransient() {
        return myTransient;
    }

    @Override
    public String toString() {
        return myName;
    }

    /**
     * The constant with the given name, with or without the {@code bundle.} prefix; null if there is none.
     */
    @Nullable
    public static BundleProperty getSimplePropertyByName(@NotNull String name) {
        String shortName = stripPrefix(name);
        for (BundleProperty property : values()) {
            if (property.myName.equals(shortName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * True for the name of a constant or of a service's disable flag, with or without the {@code bundle.} prefix.
     */
    public static boolean isBundleProperty(@NotNull String name) {
        String shortName = stripPrefix(name);
        return getSimplePropertyByName(shortName) != null
               || (shortName.endsWith(DISABLED_SUFFIX) && shortName.length() > DISABLED_SUFFIX.length());
    }

    @NotNull
    public static String constructDisableServiceProperty(@NotNull String serviceId) {
        return constructDisableServiceProperty(serviceId, true);
    }

    /**
     * @param prefixed true for the key inside a service configuration, false for the key in bundle.properties and bundle_build.properties
     */
    @NotNull
    public static String constructDisableServiceProperty(@NotNull String serviceId, boolean prefixed) {
        return (prefixed ? PREFIX : "") + serviceId + DISABLED_SUFFIX;
    }

    @NotNull
    private static String stripPrefix(@NotNull String name) {
        return name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
    }
}
