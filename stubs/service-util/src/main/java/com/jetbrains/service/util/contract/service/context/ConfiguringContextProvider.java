/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.contract.service.context;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Context of the configure step; adds the properties given on the configure command line.
 */
public interface ConfiguringContextProvider extends CommonContextProvider {
    @NotNull
    Map<String, String> getNewProperties();
}
