/*
 * Read-only view over a Properties object that exposes gzip settings as raw strings. Each getter
 * returns the value of one "gzip-" key, or null when that key is absent. No parsing or defaults
 * are applied, so callers must convert sizes, levels and flags themselves.
 */
package com.jetbrains.bundle.gzip;

import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class GzipSettings {
  /**
   * Kept by reference, so later changes to the same Properties object are visible through the
   * getters.
   */
  private final Properties properties;

  public GzipSettings(Properties properties) {

    this.properties = properties;
  }

  @Nullable
  public String getIncludedMimeTypes() {
    return properties.getProperty("gzip-included-mime-types");
  }

  @Nullable
  public String getExcludedMimeTypes() {
    return properties.getProperty("gzip-excluded-mime-types");
  }

  @Nullable
  public String getIncludedMethods() {
    return properties.getProperty("gzip-included-methods");
  }

  @Nullable
  public String getExcludedMethods() {
    return properties.getProperty("gzip-excluded-methods");
  }

  @Nullable
  public String getIncludedPaths() {
    return properties.getProperty("gzip-included-paths");
  }

  @Nullable
  public String getExcludedPaths() {
    return properties.getProperty("gzip-excluded-paths");
  }

  @Nullable
  public String getIncludedAgentPatterns() {
    return properties.getProperty("gzip-included-agent-patterns");
  }

  @Nullable
  public String getExcludedAgentPatterns() {
    return properties.getProperty("gzip-excluded-agent-patterns");
  }

  /**
   * Despite the "is" prefix, returns the raw string, such as "true", or null when unset.
   */
  @Nullable
  public String isCheckGzExists() {
    return properties.getProperty("gzip-check-exists");
  }

  @Nullable
  public String getMinGzipSize() {
    return properties.getProperty("gzip-min-size");
  }

  @Nullable
  public String getCompressionLevel() {
    return properties.getProperty("gzip-compression-level");
  }

  @Nullable
  public String isSyncFlush() {
    return properties.getProperty("gzip-sync-flush");
  }
}
