/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AppFiles {
    private final AppFixedFiles myBaseFiles;
    private final File myAppLogsFolder;

    public AppFiles(@NotNull AppFixedFiles baseFiles, @NotNull File appLogsFolder) {
        myBaseFiles = baseFiles;
        myAppLogsFolder = appLogsFolder;
    }

    @NotNull
    public File getAppHome() {
        return myBaseFiles.getAppHome();
    }

    @NotNull
    public File getAppLogsFolder() {
        return myAppLogsFolder;
    }

    @NotNull
    public AppFixedFiles getBaseFiles() {
        return myBaseFiles;
    }
}
