/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.properties.impl;

import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.UrlUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers questions about a service configuration as the bundle writes it: the service's own keys are unprefixed
 * (its id under {@code id}), the keys of every other service sit under {@code service.<id>.}, and bundle settings
 * under {@code bundle.}. Build-time configuration uses the {@code service.<id>.} form for every service.
 */
public class PropertiesBasedConfigurationHelper {
    private static final String SERVICE_PREFIX = "service.";
    private static final String ID = "id";
    private static final String BUNDLED_IN = "bundledin";
    private static final PropertiesBasedConfigurationHelper INSTANCE = new PropertiesBasedConfigurationHelper();

    @NotNull
    public static PropertiesBasedConfigurationHelper getHelper() {
        return INSTANCE;
    }

    @NotNull
    public String constructServicePrefix(@NotNull String serviceId) {
        return SERVICE_PREFIX + serviceId + ".";
    }

    @NotNull
    public String getPrefixedPropertyName(@NotNull String serviceId, @NotNull String name) {
        return constructServicePrefix(serviceId) + name;
    }

    /**
     * @return the service prefix the key starts with ({@code service.<id>.}), null if the key has none
     */
    @Nullable
    public String parseServiceIdPrefix(@NotNull String key) {
        int dot = key.indexOf('.', SERVICE_PREFIX.length());
        return key.startsWith(SERVICE_PREFIX) && dot > SERVICE_PREFIX.length() ? key.substring(0, dot + 1) : null;
    }

    @Nullable
    public String getServiceProperty(@NotNull Properties properties, @NotNull String name) {
        return properties.getProperty(name);
    }

    /**
     * @return the value of the named key of the service: unprefixed for the configuration's own service, prefixed otherwise
     */
    @Nullable
    public String getServiceProperty(@NotNull Properties properties, @NotNull String serviceId, @NotNull String name) {
        return serviceId.equals(properties.getProperty(ID))
               ? properties.getProperty(name)
               : properties.getProperty(getPrefixedPropertyName(serviceId, name));
    }

    @NotNull
    public String getMandatoryServiceProperty(@NotNull Properties properties, @NotNull String name) {
        String value = getServiceProperty(properties, name);
        if (value == null) {
            throw new StatusException(String.format("Mandatory property [%s] is not defined", name));
        }
        return value;
    }

    @NotNull
    public String getMandatoryServiceProperty(@NotNull Properties properties, @NotNull String serviceId, @NotNull String name) {
        String value = getServiceProperty(properties, serviceId, name);
        if (value == null) {
            throw new StatusException(String.format("Mandatory property [%s] of service [%s] is not defined", name, serviceId));
        }
        return value;
    }

    /**
     * @return the ids of all services described in the configuration (a new, modifiable collection)
     */
    @NotNull
    public Collection<String> getServices(@NotNull Properties properties) {
        Collection<String> services = new TreeSet<>(getServicesPropertyValue(properties, ID).keySet());
        if (properties.getProperty(ID) != null) {
            services.add(properties.getProperty(ID));
        }
        return services;
    }

    /**
     * @return service id to value of the named key, for every other service that has it
     */
    @NotNull
    public Map<String, String> getServicesPropertyValue(@NotNull Properties properties, @NotNull String name) {
        Map<String, String> result = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            String serviceId = getServiceId(key, name);
            if (serviceId != null) {
                result.put(serviceId, properties.getProperty(key));
            }
        }
        return result;
    }

    /**
     * @return id of every service hosted in a bundle container ({@code service.<id>.bundledin}) to the id of that container
     */
    @NotNull
    public Map<String, String> getAllBundledServices(@NotNull Properties properties) {
        return getServicesPropertyValue(properties, BUNDLED_IN);
    }

    @NotNull
    public Collection<String> getBundledInProcessServices(@NotNull Properties properties, @Nullable String containerId) {
        Collection<String> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : getAllBundledServices(properties).entrySet()) {
            if (entry.getValue().equals(containerId)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    @NotNull
    public Set<String> getAllBundleServiceContainers(@NotNull Properties properties) {
        return new HashSet<>(getAllBundledServices(properties).values());
    }

    /**
     * @return false if the service is disabled at run time ({@code bundle.<id>.disabled}) or at build time ({@code <id>.disabled})
     */
    public boolean isServiceEnabled(@NotNull Properties properties, @NotNull String serviceId) {
        return !Boolean.parseBoolean(properties.getProperty(BundleProperty.constructDisableServiceProperty(serviceId, true)))
               && !Boolean.parseBoolean(properties.getProperty(BundleProperty.constructDisableServiceProperty(serviceId, false)));
    }

    /**
     * @return {@code http[s]://<host>:<port><context>} of the service: https for the bundle's own TLS listen port, there with
     *         the host of the bundle's base URL, which its server certificate names
     */
    @NotNull
    public String getServiceInternalBaseUrl(@NotNull Properties properties, @NotNull String serviceId) {
        String port = getMandatoryServiceProperty(properties, serviceId, "port");
        boolean tls = SecureMode.TLS.getName().equals(properties.getProperty(BundleProperty.SECURE_MODE.getPrefixedName()))
                      && port.equals(properties.getProperty(BundleProperty.LISTEN_PORT.getPrefixedName()));
        String host = tls ? URI.create(getMandatoryServiceProperty(properties, BundleProperty.BASE_URL.getPrefixedName())).getHost()
                          : getMandatoryServiceProperty(properties, serviceId, "host");
        return UrlUtil.constructUrl(tls ? "https" : "http", host, Integer.parseInt(port),
                                    getMandatoryServiceProperty(properties, serviceId, "context"));
    }

    @NotNull
    public String getInternalHubUrl(@NotNull Properties properties) {
        return getServiceInternalBaseUrl(properties, "hub");
    }

    /**
     * @return true if no product version has been started before ({@code bundle.previously-started-product-version} is absent)
     */
    public boolean isCleanInstallation(@NotNull Properties properties) {
        return properties.getProperty(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getPrefixedName()) == null;
    }

    /**
     * @return true if the previously started product version differs from the current one
     */
    public boolean isProductUpgrade(@NotNull Properties properties) {
        String previous = properties.getProperty(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getPrefixedName());
        String current = properties.getProperty(BundleProperty.CURRENT_PRODUCT_VERSION.getPrefixedName());
        return previous != null && current != null && !previous.equals(current);
    }

    /**
     * @return the id in a key {@code service.<id>.<name>}, null for other keys
     */
    @Nullable
    private static String getServiceId(@NotNull String key, @NotNull String name) {
        String suffix = "." + name;
        boolean matches = key.startsWith(SERVICE_PREFIX) && key.endsWith(suffix) && key.length() > SERVICE_PREFIX.length() + suffix.length();
        return matches ? key.substring(SERVICE_PREFIX.length(), key.length() - suffix.length()) : null;
    }
}
