/*
 * Reads the bundle build number once, at construction, from version.properties in the bundle home.
 * A missing or unreadable file only logs at debug level and leaves the properties empty. A read
 * failure on a readable file becomes a StatusException, and a file without the build number key
 * logs a warning. In the empty or keyless cases getBundleVersion returns null.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.StatusException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties based on version.properties file
 */
public class BundleVersion {

    private final static String BUNDLE_VERSION_PROPERTY = "bundle.build.number";

	private final Logger LOG = LoggerFactory.getLogger(this.getClass());
    private final Properties myProperties = new Properties();

    public BundleVersion(BundleEnvironment env) {
        Path bundleVersionsPath = env.getBundleHome().resolve("version.properties");
        if (Files.isReadable(bundleVersionsPath)) {
            LOG.debug(String.format("Reading Bundle version from %s", bundleVersionsPath));
            try (InputStream inputStream = Files.newInputStream(bundleVersionsPath)) {
                myProperties.load(inputStream);
            } catch (IOException e) {
                throw new StatusException("Could not load Bundle versions from " + bundleVersionsPath + ": " + e.getMessage());
            }
            if (!myProperties.containsKey(BUNDLE_VERSION_PROPERTY)) {
                LOG.warn(String.format("Can not read property %s from file %s", BUNDLE_VERSION_PROPERTY, bundleVersionsPath));
            }
        } else {
            LOG.debug(String.format("Bundle versions file does not exists at %s", bundleVersionsPath));
        }
    }

    /**
     * Package-private; BundleBuildProperties exposes it through its own getBundleVersion.
     */
    String getBundleVersion() {
    	return myProperties.getProperty(BUNDLE_VERSION_PROPERTY);
    }
    
}
