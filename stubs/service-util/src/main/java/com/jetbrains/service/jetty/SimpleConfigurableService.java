/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.jetty;

import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * The configure step of a Jetty service: stores the service configuration as service-config.properties in the
 * service's conf folder, where {@link SimpleJettyService#start} reads it.
 */
public class SimpleConfigurableService {
    static final String SERVICE_CONFIG_FILE_NAME = "service-config.properties";

    public void configure(@NotNull Properties properties, @NotNull CommonContextProvider contextProvider) {
        ConfiguratorUtils.savePropertiesFile(new File(contextProvider.getAppConfFolder(), SERVICE_CONFIG_FILE_NAME), properties,
                                             "Service configuration written by the bundle. Don't update this file manually.");
    }
}
