/*
 * Contract for a pluggable admin console backend that also serves as an AuthService. It keeps a
 * current hub migration and its backed-up copies, reports hub, product and key store settings,
 * switches between an external hub and the internal one, and stores client certificate passwords.
 * AdminConsoleExtensionProvider finds implementations through ServiceLoader, and getMigration and
 * storeMigration may return null.
 */
package com.jetbrains.bundle.api.internal.awc.ext;

import com.jetbrains.bundle.api.internal.auth.AuthService;
import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.KeyStoreSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.ProductState;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdminConsoleExtension extends AuthService {

    void init();

    @Nullable
    Migration getMigration();

    @Nullable
    Migration storeMigration(@NotNull Migration migration);

    void deleteMigration(boolean clearBackup);

    Collection<Migration> getBackedUpMigrations();

    @NotNull
    HubSettings getHubSettings();

    @NotNull
    ProductState getProductState();

    void applyExternalHub(@NotNull String hubUrl);

    void switchToInternalHub();



    @NotNull
    KeyStoreSettings getKeyStoreSettings();

    void storeClientCertificatePassword(@NotNull String keyStorePassword, @NotNull String keyEntryPassword);

}
