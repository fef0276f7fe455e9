/*
 * Wraps a launcher ApplicationContext in the ApplicationContextHolder that matches its concrete
 * type. A startup context gets a holder that forwards the start kind, restart state, restart
 * requests and shutdown requests to it. A configuring context gets a holder that reports no start
 * kind or restart state and refuses restart and shutdown with IllegalStateException.
 */
package com.jetbrains.bundle.launcher.context.holder;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.StartupContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApplicationContextHolderFactory {
    @NotNull
    public ApplicationContextHolder get(@NotNull ApplicationContext context) {
        // The instanceof checks run in order, so a context of both kinds would get the startup
        // holder.
        if (context instanceof StartupContext) {
            return new StartupContextHolder((StartupContext) context);
        }
        if (context instanceof ConfiguringContext) {
            return new ConfiguringContextHolder((ConfiguringContext) context);
        }
        // Any other context type is refused rather than wrapped.
        throw new IllegalArgumentException("Unexpected context type: " + context.getClass());
    }

    private static class StartupContextHolder extends ApplicationContextHolder {
        @NotNull
        private final StartupContext myStartupContext;

        StartupContextHolder(@NotNull StartupContext context) {
            super(context);
            // Kept in its own field, typed as StartupContext, because the base class stores it
            // only as ApplicationContext.
            myStartupContext = context;
        }

        @NotNull
        @Override
        public StartKind getStartKind() {
            return myStartupContext.getStartKind();
        }

        @Nullable
        @Override
        public Map<String, String> getRestartState() {
            return myStartupContext.getRestartState();
        }

        @Override
        public void requestRestart(@NotNull Map<String, String> restartState) {
            myStartupContext.requestRestart(restartState);
        }

        @Override
        public void requestShutdown(@NotNull AppExitCode exitCode, boolean soft) {
            myStartupContext.requestShutdown(exitCode, soft);
        }
    }

    /**
     * The configure command runs no application: it is never a restart, and the application can't be restarted
     * or shut down from it.
     */
    private static class ConfiguringContextHolder extends ApplicationContextHolder {
        ConfiguringContextHolder(@NotNull ConfiguringContext context) {
            super(context);
        }

        @Nullable
        @Override
        public StartKind getStartKind() {
            // Null rather than a start kind, so the inherited isRestart returns false while
            // configuring.
            return null;
        }

        @Nullable
        @Override
        public Map<String, String> getRestartState() {
            return null;
        }

        @Override
        public void requestRestart(@NotNull Map<String, String> restartState) {
            throw new IllegalStateException("Restart can not be requested while configuring");
        }

        @Override
        public void requestShutdown(@NotNull AppExitCode exitCode, boolean soft) {
            throw new IllegalStateException("Shutdown can not be requested while configuring");
        }
    }
}
