/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ApplicationContext;

import org.jetbrains.annotations.NotNull;

/** The application's entry point: the launcher creates it by class name and asks it for the services it drives. */
public abstract class ApplicationFacadeAdapter2 {

    @NotNull
    public abstract ConfiguringService createConfiguringService(@NotNull ApplicationContext context);

    @NotNull
    public abstract RunningService createRunningService(@NotNull ApplicationContext context);
}
