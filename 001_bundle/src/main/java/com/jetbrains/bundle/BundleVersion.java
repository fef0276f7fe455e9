/*
 * Reads the bundle build number from the version.properties resource at the classpath root on
 * construction, and serves it afterwards.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.StatusException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

class BundleVersion {
  private static final String BUNDLE_VERSION_PROPERTIES_FILE_NAME = "version.properties";
  private static final String BUNDLE_VERSION_PROPERTY = "bundle.build.number";
  private final Properties myProperties = new Properties();

  BundleVersion() {
    // A failed read becomes a StatusException that keeps the cause. A file without the
    // build-number key fails with IllegalStateException, so any constructed instance has the key.
    try (InputStream is = getClass().getResourceAsStream("/" + BUNDLE_VERSION_PROPERTIES_FILE_NAME)) {
      myProperties.load(is);
    } catch (IOException e) {
      throw new StatusException(String.format("Could not load resource file %s", BUNDLE_VERSION_PROPERTIES_FILE_NAME), e);
    }
    if (!myProperties.containsKey(BUNDLE_VERSION_PROPERTY)) {
      throw new IllegalStateException(String.format("Property %s is missing in resource file %s", BUNDLE_VERSION_PROPERTY, BUNDLE_VERSION_PROPERTIES_FILE_NAME));
    }
  }

  @NotNull
  String getBundleVersion() {
    return myProperties.getProperty(BUNDLE_VERSION_PROPERTY);
  }
}
