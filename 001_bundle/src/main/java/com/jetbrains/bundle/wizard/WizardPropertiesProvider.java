package com.jetbrains.bundle.wizard;

import com.jetbrains.bundle.PropertiesProvider;
import com.jetbrains.bundle.ServiceDescriptor;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Passes to services the wizard-configured properties that are left once the bundle, Hub and upgrade ones have been
 * moved to their own files. A key prefixed with the id of a service belongs to that service; any other key
 * (e.g. wizard-url) belongs to the Configuration Wizard. As usual, internal services see the keys of every service,
 * prefixed.
 */
public class WizardPropertiesProvider implements PropertiesProvider {
    private static final String CONFIGURATION_WIZARD_ID = "configurationWizard";

    @NotNull
    private final WizardConfiguredProperties myWizardConfiguredProperties;
    @NotNull
    private final Set<String> myServicePrefixes = new HashSet<>();

    public WizardPropertiesProvider(@NotNull WizardConfiguredProperties wizardConfiguredProperties,
                                    @NotNull Collection<ServiceDescriptor> allServices) {
        myWizardConfiguredProperties = wizardConfiguredProperties;
        // The wizard's own prefix is added because the wizard is not among the services passed in.
        myServicePrefixes.add(PropertiesBasedConfigurationHelper.getHelper().constructServicePrefix(CONFIGURATION_WIZARD_ID));
        for (ServiceDescriptor descriptor : allServices) {
            myServicePrefixes.add(PropertiesBasedConfigurationHelper.getHelper().constructServicePrefix(descriptor.getId()));
        }
    }

    @Override
    public void addToServiceProperties(@NotNull ServiceDescriptor descriptor, @NotNull Properties serviceProperties) {
        // Nothing to add before the wizard has written its file.
        if (!myWizardConfiguredProperties.exists()) {
            return;
        }
        PropertiesBasedConfigurationHelper helper = PropertiesBasedConfigurationHelper.getHelper();
        for (String propName : myWizardConfiguredProperties.getProperties().stringPropertyNames()) {
            String value = myWizardConfiguredProperties.getPropertyValueInExternalFormat(propName);
            if (value == null) {
                continue;
            }
            String servicePrefix = helper.parseServiceIdPrefix(propName);
            // Keys with no prefix or with the prefix of an unknown service count as wizard keys.
            // For example, wizard-url becomes the wizard prefix followed by wizard-url.
            if (servicePrefix == null || !myServicePrefixes.contains(servicePrefix)) {
                servicePrefix = helper.constructServicePrefix(CONFIGURATION_WIZARD_ID);
                propName = servicePrefix + propName;
            }
            if (servicePrefix.equals(helper.constructServicePrefix(descriptor.getId()))) {
                // The owning service gets the key without its prefix.
                serviceProperties.setProperty(propName.substring(servicePrefix.length()), value);
            } else if (descriptor.isInternal()) {
                serviceProperties.setProperty(propName, value);
            }
        }
    }
}
