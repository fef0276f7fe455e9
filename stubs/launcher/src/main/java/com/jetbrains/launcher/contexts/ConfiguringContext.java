/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.LogSettings;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ConfiguringContext extends ApplicationContext {
    private final Map<String, String> myProperties;

    public ConfiguringContext(@NotNull AppFiles appFiles, @NotNull LogSettings logSettings, @NotNull String launcherScriptName,
                              @NotNull List<String> args, @NotNull Map<String, String> properties) {
        super(appFiles, logSettings, launcherScriptName, args);
        myProperties = properties;
    }

    /** The {@code --name=value} arguments of the configure command, names without the dashes. */
    @NotNull
    public Map<String, String> getProperties() {
        return myProperties;
    }
}
