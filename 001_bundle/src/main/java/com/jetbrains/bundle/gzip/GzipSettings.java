/*
 * Wraps a Properties object and returns each gzip setting as the raw string stored under its gzip-
 * prefixed key, or null when the key is absent; nothing is parsed, defaulted or validated here, so
 * callers convert sizes, levels and flags themselves.
 */
package com.jetbrains.bundle.gzip;

import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * Encapsulate all Gzip filter handler settings, read from the given properties.
 */
public class GzipSettings {

  /**
   * Kept by reference, so later changes to the passed Properties show through every getter.
   */
  private final Properties properties;

  public GzipSettings(Properties props) {
      properties = props;
  }

  public @Nullable String getIncludedMimeTypes() {
      return properties.getProperty("gzip-included-mime-types");
  }
  public @Nullable String getExcludedMimeTypes() {
      return properties.getProperty("gzip-excluded-mime-types");
  }

  public @Nullable String getIncludedMethods() {
      return properties.getProperty("gzip-included-methods");
  }
  public @Nullable String getExcludedMethods() {
      return properties.getProperty("gzip-excluded-methods");
  }

  public @Nullable String getIncludedPaths() {
      return properties.getProperty("gzip-included-paths");
  }
  public @Nullable String getExcludedPaths() {
      return properties.getProperty("gzip-excluded-paths");
  }

  public @Nullable String getIncludedAgentPatterns() {
      return properties.getProperty("gzip-included-agent-patterns");
  }
  public @Nullable String getExcludedAgentPatterns() {
      return properties.getProperty("gzip-excluded-agent-patterns");
  }

  public @Nullable String getMinGzipSize() {
      return properties.getProperty("gzip-min-size");
  }
  public @Nullable String getCompressionLevel() {
      return properties.getProperty("gzip-compression-level");
  }
  /**
   * Returns the stored text, not a boolean, despite the is prefix; null means unset.
   */
  public @Nullable String isSyncFlush() {
      return properties.getProperty("gzip-sync-flush");
  }
}
