/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.LogSettings;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** What the launcher tells the application about the current command. */
public abstract class ApplicationContext {
    private final AppFiles myAppFiles;
    private final LogSettings myLogSettings;
    private final String myLauncherScriptName;
    private final List<String> myArgs;

    protected ApplicationContext(@NotNull AppFiles appFiles, @NotNull LogSettings logSettings,
                                 @NotNull String launcherScriptName, @NotNull List<String> args) {
        myAppFiles = appFiles;
        myLogSettings = logSettings;
        myLauncherScriptName = launcherScriptName;
        myArgs = args;
    }

    @NotNull
    public AppFiles getAppFiles() {
        return myAppFiles;
    }

    @NotNull
    public LogSettings getLogSettings() {
        return myLogSettings;
    }

    /** File name of the start script in {@code <home>/bin} that runs the launcher. */
    @NotNull
    public String getLauncherScriptName() {
        return myLauncherScriptName;
    }

    /** The command-line arguments that followed the command, e.g. {@code --no-browser}. */
    @NotNull
    public List<String> getArgs() {
        return myArgs;
    }

    /** True when the launcher runs without a terminal, as a service or daemon does. */
    public boolean isService() {
        return System.console() == null;
    }
}
