/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;

import org.jetbrains.annotations.NotNull;

public interface ConfiguringService {

    void configure(@NotNull ConfiguringContext context) throws ConfiguringException;
}
