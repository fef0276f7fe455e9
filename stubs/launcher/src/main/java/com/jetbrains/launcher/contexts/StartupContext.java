/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.LogSettings;
import com.jetbrains.launcher.StartKind;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StartupContext extends ApplicationContext {
    private final StartKind myStartKind;
    private final Map<String, String> myRestartState;
    private final Consumer<ShutdownContext> myRequests;

    /** @param requests receives the shutdown (or shutdown and restart) that the application requests */
    public StartupContext(@NotNull AppFiles appFiles, @NotNull LogSettings logSettings, @NotNull String launcherScriptName,
                          @NotNull List<String> args, @NotNull StartKind startKind, @Nullable Map<String, String> restartState,
                          @NotNull Consumer<ShutdownContext> requests) {
        super(appFiles, logSettings, launcherScriptName, args);
        myStartKind = startKind;
        myRestartState = restartState;
        myRequests = requests;
    }

    @NotNull
    public StartKind getStartKind() {
        return myStartKind;
    }

    /** The map given to the {@link #requestRestart} that led to this start; null unless this is a requested restart. */
    @Nullable
    public Map<String, String> getRestartState() {
        return myRestartState;
    }

    /** Asks the launcher to shut the application down and start it again with the given restart state. */
    public void requestRestart(@NotNull Map<String, String> restartState) {
        myRequests.accept(new ShutdownContext(true, AppExitCode.EXIT, restartState));
    }

    /** Asks the launcher to shut the application down and exit with the given code. */
    public void requestShutdown(@NotNull AppExitCode exitCode, boolean soft) {
        myRequests.accept(new ShutdownContext(soft, exitCode, null));
    }
}
