/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.jetty.context;

import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

/**
 * Context given to {@link com.jetbrains.service.jetty.SimpleJettyService#start}: the service reads its configuration
 * from service-config.properties in {@link #getAppConfFolder()}.
 */
public interface StartupContextProvider extends CommonContextProvider {
}
