/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.contract.service.context;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * What a service learns from its host: its home, its conf folder and whether debug logging is on.
 */
public interface CommonContextProvider {
    @NotNull
    File getServiceHome();

    /** The folder that holds the service's service-config.properties. */
    @NotNull
    File getAppConfFolder();

    boolean isDebugEnabled();
}
