/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFixedFiles;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Tells the launcher where the application's conf folder is, where the launcher keeps its own settings. */
public abstract class AppConfigProviderAdapter {

    @Nullable
    public abstract String getAppConfigFolderPath(@NotNull AppFixedFiles appFixedFiles);
}
