/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppExitCode;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShutdownContext {
    private final boolean mySoft;
    private final AppExitCode mySuggestedExitCode;
    private final Map<String, String> myRestartState;

    public ShutdownContext(boolean soft, @NotNull AppExitCode suggestedExitCode, @Nullable Map<String, String> restartState) {
        mySoft = soft;
        mySuggestedExitCode = suggestedExitCode;
        myRestartState = restartState;
    }

    public boolean isSoft() {
        return mySoft;
    }

    @NotNull
    public AppExitCode getSuggestedExitCode() {
        return mySuggestedExitCode;
    }

    /** The state the application starts again with after this shutdown; null when the launcher exits instead. */
    @Nullable
    public Map<String, String> getRestartState() {
        return myRestartState;
    }
}
