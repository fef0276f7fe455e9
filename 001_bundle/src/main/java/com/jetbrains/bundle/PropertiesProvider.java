/*
 * Contract for contributors that write entries into one service's Properties.
 */
package com.jetbrains.bundle;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public interface PropertiesProvider {
  void addToServiceProperties(@NotNull ServiceDescriptor serviceDescriptor, @NotNull Properties properties);
}
