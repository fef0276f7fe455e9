/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

public enum AppExitCode {
    EXIT(0);

    private final int myValue;

    AppExitCode(int value) {
        myValue = value;
    }

    public int getValue() {
        return myValue;
    }
}
