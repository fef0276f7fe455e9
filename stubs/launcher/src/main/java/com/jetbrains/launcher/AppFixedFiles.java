/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AppFixedFiles {
    private final File myAppHome;

    public AppFixedFiles(@NotNull File appHome) {
        myAppHome = appHome;
    }

    @NotNull
    public File getAppHome() {
        return myAppHome;
    }
}
