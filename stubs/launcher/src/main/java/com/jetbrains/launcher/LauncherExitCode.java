/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

public enum LauncherExitCode {
    OK(0), ERROR(1), ILLEGAL_STATE(2);

    private final int myValue;

    LauncherExitCode(int value) {
        myValue = value;
    }

    public int getValue() {
        return myValue;
    }
}
