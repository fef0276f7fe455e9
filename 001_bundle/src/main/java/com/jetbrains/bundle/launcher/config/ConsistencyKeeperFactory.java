/*
 * Picks the keeper from the runtime type of the launcher context: startup contexts get the
 * starting keeper, configuring contexts the configuring one.
 */
package com.jetbrains.bundle.launcher.config;

import com.jetbrains.bundle.launcher.config.impl.ConfiguringConsistencyKeeper;
import com.jetbrains.bundle.launcher.config.impl.StartingConsistencyKeeper;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.StartupContext;

public class ConsistencyKeeperFactory {
  public ConsistencyKeeper get(ApplicationContext context) {
    if (context instanceof StartupContext) {
      return new StartingConsistencyKeeper();
    }
    if (context instanceof ConfiguringContext) {
      return new ConfiguringConsistencyKeeper();
    }
    // Any other type ends here; a null context fails at getClass with a NullPointerException
    // instead.
    throw new IllegalArgumentException("Unexpected context type: " + context.getClass());
  }
}
