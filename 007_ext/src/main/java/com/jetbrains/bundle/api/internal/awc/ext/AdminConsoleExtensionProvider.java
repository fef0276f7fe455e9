/*
 * Finds the AdminConsoleExtension implementation registered for ServiceLoader and returns the
 * first one, throwing IllegalStateException when none is registered.
 */
package com.jetbrains.bundle.api.internal.awc.ext;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public class AdminConsoleExtensionProvider {
    @NotNull
    public static AdminConsoleExtension getAdminConsoleExtension() {
        // Every call builds a new loader, so each call may create a fresh implementation instance.
        ServiceLoader<AdminConsoleExtension> loader = ServiceLoader.load(AdminConsoleExtension.class);
        AdminConsoleExtension adminConsoleExtension = loader.iterator().hasNext() ? loader.iterator().next() : null;
        if (adminConsoleExtension == null) {
            throw new IllegalStateException("Implementation of [" + AdminConsoleExtension.class + "] is not found");
        }
        return adminConsoleExtension;
    }
}
