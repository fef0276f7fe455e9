/*
 * Looks up the BundleFacade implementation through the Java ServiceLoader on every call, with no
 * caching, and fails fast when none is registered.
 */
package com.jetbrains.bundle.api.internal.backend;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public class BundleFacadeHelper {

    @NotNull
    public static BundleFacade getBundleFacade() {
        ServiceLoader<BundleFacade> loader = ServiceLoader.load(BundleFacade.class);
        // Only the first discovered provider is used, and any other registered implementations are
        // ignored.
        BundleFacade bundleFacade = loader.iterator().hasNext() ? loader.iterator().next() : null;
        if (bundleFacade == null) {
            throw new IllegalStateException("Implementation of [" + BundleFacade.class + "] is not found");
        }
        return bundleFacade;
    }

}
