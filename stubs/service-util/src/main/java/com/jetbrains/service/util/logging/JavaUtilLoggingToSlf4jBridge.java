/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.logging;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Routes java.util.logging records into SLF4J.
 */
public final class JavaUtilLoggingToSlf4jBridge {
    private JavaUtilLoggingToSlf4jBridge() {
    }

    /**
     * Replaces the handlers of the JUL root logger with the SLF4J bridge; does nothing when it is already installed.
     */
    public static synchronized void install() {
        if (!SLF4JBridgeHandler.isInstalled()) {
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();
        }
    }
}
