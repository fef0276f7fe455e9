/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.contract;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Where an external service keeps its configuration: the {@code conf} folder inside the service's home
 * ({@code <home>/apps/<folder>/conf}), created when missing.
 */
public final class ServiceConfLocationResolver {
    private static final String CONF_FOLDER_NAME = "conf";

    private ServiceConfLocationResolver() {
    }

    @NotNull
    public static File resolve(@NotNull File serviceHome) throws BundleContractViolationException {
        if (!serviceHome.isDirectory()) {
            throw new BundleContractViolationException(String.format("Service home %s is not a folder", serviceHome.getAbsolutePath()));
        }
        File confFolder = new File(serviceHome, CONF_FOLDER_NAME);
        if (!confFolder.isDirectory() && !confFolder.mkdirs()) {
            throw new BundleContractViolationException(String.format("Service conf folder %s can not be created", confFolder.getAbsolutePath()));
        }
        return confFolder;
    }
}
