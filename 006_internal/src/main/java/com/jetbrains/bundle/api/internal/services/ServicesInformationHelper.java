/*
 * Finds the ServicesInformationProvider implementation through ServiceLoader on every call,
 * without caching it. Throws IllegalStateException rather than returning null when nothing is
 * registered.
 */
package com.jetbrains.bundle.api.internal.services;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public class ServicesInformationHelper {

    @NotNull
    public static ServicesInformationProvider getServicesInformationProvider() {
        ServiceLoader<ServicesInformationProvider> loader = ServiceLoader.load(ServicesInformationProvider.class);
        // Only the first provider is taken, so if several are registered, the one used depends on
        // ServiceLoader discovery order.
        ServicesInformationProvider servicesInformationProvider = loader.iterator().hasNext() ? loader.iterator().next() : null;
        if (servicesInformationProvider == null) {
            throw new IllegalStateException("Implementation of [" + ServicesInformationProvider.class + "] is not found");
        }
        return servicesInformationProvider;
    }

}
