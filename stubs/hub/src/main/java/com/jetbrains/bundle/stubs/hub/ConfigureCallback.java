/* Stand-in for the JetBrains Hub's configure callback (apps/hub/lib): written from the bundle's callers, not the original. */
package com.jetbrains.bundle.stubs.hub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

/**
 * The {@code configure-callback-class} of {@code apps/hub}: writes the configuration the bundle hands over into
 * {@code service-config.properties} of the service's conf folder, whose entries the bundle gives the web app as init
 * parameters.
 */
public class ConfigureCallback {
    public void perform(Map<String, Object> parameters) throws IOException {
        Properties properties = (Properties) parameters.get("jetbrains.service.config.properties.map");
        File file = new File((String) parameters.get("jetbrains.service.config.path"), "service-config.properties");
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            properties.store(out, "Written by the bundle at configure");
        }
    }
}
