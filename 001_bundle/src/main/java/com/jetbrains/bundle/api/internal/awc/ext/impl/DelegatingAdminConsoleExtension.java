/*
 * Forwards every AdminConsoleExtension call to one implementation held in a static field, so all
 * instances share whichever provider setProvider installed last. A call made before setProvider,
 * or after it was given null, fails with a RuntimeException naming the interface. The read-write
 * lock guards only fetching the reference; the forwarded call runs after the lock is released.
 */
package com.jetbrains.bundle.api.internal.awc.ext.impl;

import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.KeyStoreSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.ProductState;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;

import java.util.Collection;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

public class DelegatingAdminConsoleExtension implements AdminConsoleExtension {
    /**
     * Static, so it is shared with the static provider field by every instance of this class.
     */
    private static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static volatile AdminConsoleExtension myAdminConsoleExtension;

    @Override
    public void init() {
        getAdminConsoleExtension().init();
    }

    @Override
    public Migration getMigration() {
        return getAdminConsoleExtension().getMigration();
    }

    @Override
    public Migration storeMigration(@NotNull Migration migration) {
        return getAdminConsoleExtension().storeMigration(migration);
    }

    @Override
    public void deleteMigration(boolean backup) {
        getAdminConsoleExtension().deleteMigration(backup);
    }

    @Override
    public Collection<Migration> getBackedUpMigrations() {
        return getAdminConsoleExtension().getBackedUpMigrations();
    }

    @NotNull
    @Override
    public HubSettings getHubSettings() {
        return getAdminConsoleExtension().getHubSettings();
    }

    @NotNull
    @Override
    public ProductState getProductState() {
        return getAdminConsoleExtension().getProductState();
    }

    @Override
    public void applyExternalHub(@NotNull String hubUrl) {
        getAdminConsoleExtension().applyExternalHub(hubUrl);
    }

    @Override
    public void switchToInternalHub() {
        getAdminConsoleExtension().switchToInternalHub();
    }

    @NotNull
    @Override
    public AuthResult authenticate(@NotNull String awcToken) {
        return getAdminConsoleExtension().authenticate(awcToken);
    }

    @NotNull
    @Override
    public KeyStoreSettings getKeyStoreSettings() {
        return getAdminConsoleExtension().getKeyStoreSettings();
    }

    @Override
    public void storeClientCertificatePassword(@NotNull String clientCertificateAlias, @NotNull String clientCertificatePassword) {
        getAdminConsoleExtension().storeClientCertificatePassword(clientCertificateAlias, clientCertificatePassword);
    }

    /**
     * Accepts null, which makes every later forwarded call fail until a provider is set again.
     * Instances created before or after this call see the new provider.
     */
    public static void setProvider(AdminConsoleExtension adminConsoleExtension) {
        try {
            rwLock.writeLock().lock();
            myAdminConsoleExtension = adminConsoleExtension;
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * The read lock is released in the finally block before the caller uses the returned delegate.
     * A concurrent setProvider can therefore change the target between two forwarded calls, but
     * not during this lookup.
     */
    private static AdminConsoleExtension getAdminConsoleExtension() {
        try {
            rwLock.readLock().lock();
            if (myAdminConsoleExtension == null) {
                throw new RuntimeException(
                        String.format("%s is not initialized", AdminConsoleExtension.class.getSimpleName())
                );
            }
            return myAdminConsoleExtension;
        } finally {
            rwLock.readLock().unlock();
        }
    }
}
