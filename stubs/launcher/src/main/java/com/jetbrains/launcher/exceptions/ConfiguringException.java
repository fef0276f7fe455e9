/* Stand-in for the JetBrains launcher: written from its callers, not the original. */
package com.jetbrains.launcher.exceptions;

public class ConfiguringException extends Exception {
}
