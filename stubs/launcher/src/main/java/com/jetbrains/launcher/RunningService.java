/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.StartupException;

import org.jetbrains.annotations.NotNull;

public interface RunningService {

    void start(@NotNull StartupContext context) throws StartupException;

    @NotNull
    StatusDescriptor getStatus(@NotNull StatusContext context);

    @NotNull
    AppExitCode shutdown(@NotNull ShutdownContext context);
}
