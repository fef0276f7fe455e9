/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher;

public enum StartKind {
    NORMAL, REQUESTED_RESTART, RESTART_AFTER_CRASH
}
