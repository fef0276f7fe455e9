package com.jetbrains.bundle.launcher.context.holder;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ApplicationContext;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the bundle uniform access to the launcher context of the current command (start or configure)
 * and to the launcher actions. Made by {@link ApplicationContextHolderFactory}.
 */
public abstract class ApplicationContextHolder {
    /**
     * Keys of the restart state passed to {@link #requestRestart(Map)} and read back by {@link #getRestartState()}.
     */
    public enum RestartParameters {
        openBrowserOnStartUp
    }

    @NotNull
    private final ApplicationContext myContext;

    protected ApplicationContextHolder(@NotNull ApplicationContext context) {
        myContext = context;
    }

    @NotNull
    public ApplicationContext getContext() {
        return myContext;
    }

    /**
     * Follows the launcher log level of the current command.
     */
    public boolean isDebugEnabled() {
        return myContext.getLogSettings().getLogLevel().isDebugEnabled();
    }

    /**
     * @return file name of the launcher script in {@code <home>/bin}
     */
    @NotNull
    public String getLauncherScriptName() {
        return myContext.getLauncherScriptName();
    }

    @NotNull
    public Path getBundleScriptFile() {
        // <home>/bin/<launcher script>, using the same name as getLauncherScriptName.
        return myContext.getAppFiles().getAppHome().toPath().resolve("bin").resolve(getLauncherScriptName());
    }

    @NotNull
    public List<String> getArgs() {
        return myContext.getArgs();
    }

    public boolean isService() {
        return myContext.isService();
    }

    /**
     * @return true if this start is a restart that the application requested
     */
    public boolean isRestart() {
        // A null start kind, as for the configure command, counts as not a restart.
        return getStartKind() == StartKind.REQUESTED_RESTART;
    }

    /**
     * Null when the current command runs no application.
     */
    @Nullable
    public abstract StartKind getStartKind();

    /**
     * Null when the current command runs no application.
     */
    @Nullable
    public abstract Map<String, String> getRestartState();

    /**
     * Throws IllegalStateException when the current command runs no application.
     */
    public abstract void requestRestart(@NotNull Map<String, String> restartState);

    /**
     * Throws IllegalStateException when the current command runs no application.
     */
    public abstract void requestShutdown(@NotNull AppExitCode exitCode, boolean soft);
}
