/*
 * Carries a key store file along with two passwords, one for the store and one for its key entry,
 * so the two may differ. All three are fixed at construction.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class KeyStoreSettings {

    @NotNull
    private final File keyStoreFile;

    @NotNull
    private final String keyStorePassword;

    @NotNull
    private final String keyEntryPassword;

    /**
     * The NotNull markers are not checked here, so a null argument is stored as is and returned by
     * its getter.
     */
    public KeyStoreSettings(@NotNull File keyStoreFile,
                            @NotNull String keyStorePassword,
                            @NotNull String keyEntryPassword) {
        this.keyStoreFile = keyStoreFile;
        this.keyStorePassword = keyStorePassword;
        this.keyEntryPassword = keyEntryPassword;
    }

    @NotNull
    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    @NotNull
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    @NotNull
    public String getKeyEntryPassword() {
        return keyEntryPassword;
    }
}
