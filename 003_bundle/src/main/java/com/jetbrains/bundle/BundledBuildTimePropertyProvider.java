/*
 * Passes the build-time properties on to one service. Each build property is copied, and keys
 * beginning with "service.<id>." for the target service lose that prefix. With id "a", the key
 * "service.a.port" arrives as "port", while "service.b.port" is copied unchanged. Enabled services
 * are then marked with a "false" disable property, and "bundle.version" is added when the version
 * file supplied one.
 */
package com.jetbrains.bundle;

import com.jetbrains.service.util.BundleProperty;

import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class BundledBuildTimePropertyProvider implements PropertiesProvider {

    private final BundleBuildProperties myBundleBuildProperties;
    private final List<ServiceDescriptor> myServices;

    public BundledBuildTimePropertyProvider(@NotNull BundleBuildProperties bundleBuildProperties,
                                            @NotNull List<ServiceDescriptor> services) {
        myBundleBuildProperties = bundleBuildProperties;
        myServices = services;
    }

    @Override
    public void addToServiceProperties(@NotNull ServiceDescriptor descriptor, @NotNull Properties serviceProperties) {
        final String servicePropertyPrefix = "service." + descriptor.getId() + ".";
        // pass build properties on, stripping this service's prefix
        Properties allBuildProperties = myBundleBuildProperties.getProperties();
        for (String buildPropName : allBuildProperties.stringPropertyNames()) {
            String servicePropName = buildPropName.startsWith(servicePropertyPrefix) ? buildPropName.substring(servicePropertyPrefix.length()) : buildPropName;
            serviceProperties.setProperty(servicePropName, allBuildProperties.getProperty(buildPropName));
        }
        // mark enabled services as not disabled
        for (ServiceDescriptor someServiceDescriptor : myServices) {
            String disableServicePropertyName = BundleProperty.constructDisableServiceProperty(someServiceDescriptor.getId(), false);
            // The build properties are copied first, so a disable value they set is kept rather
            // than overwritten by this default.
            if (!serviceProperties.containsKey(disableServicePropertyName) && myBundleBuildProperties.isServiceEnabled(someServiceDescriptor.getId())) {
                serviceProperties.setProperty(disableServicePropertyName, Boolean.FALSE.toString());
            }
        }
        // add bundle.version property
        String bundleVersion = myBundleBuildProperties.getBundleVersion();
        // A null version is skipped because Properties.setProperty rejects null values.
        if (bundleVersion != null) {
            serviceProperties.setProperty("bundle.version", bundleVersion);
        }
    }
}
