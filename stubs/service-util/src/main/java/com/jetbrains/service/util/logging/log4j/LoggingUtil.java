/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.logging.log4j;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Log4j 2 set-up used before the real logging configuration is loaded.
 */
public final class LoggingUtil {
    private LoggingUtil() {
    }

    /**
     * Makes Log4j log to the console only, at DEBUG level if asked, otherwise at INFO level.
     */
    public static void setupConsoleLogging(boolean debug) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("console");
        builder.add(builder.newAppender("console", "Console")
                        .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%d{HH:mm:ss.SSS} %-5level [%c{1}] %msg%n")));
        builder.add(builder.newRootLogger(debug ? Level.DEBUG : Level.INFO).add(builder.newAppenderRef("console")));
        Configurator.reconfigure(builder.build());
    }
}
