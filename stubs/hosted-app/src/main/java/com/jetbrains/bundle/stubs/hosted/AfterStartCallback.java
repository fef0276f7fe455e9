/* Stand-in for the after-start callback of a product app hosted by the bundle (after-start-callback-class). */
package com.jetbrains.bundle.stubs.hosted;

import com.jetbrains.bundle.api.clientcert.ClientCertificateAuthSettingsService;
import com.jetbrains.bundle.api.clientcert.model.ClientCertAuthSettings;
import com.jetbrains.bundle.api.properties.BundlePropertiesService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the bundle's {@code backups-dir} and moves it to the sibling folder {@code hosted-backups} through the bundle's
 * {@link BundlePropertiesService}, asks its {@link ClientCertificateAuthSettingsService} whether client certificates are on,
 * and records what it read in {@code after-start.properties} in the service's conf folder.
 */
public class AfterStartCallback {
    public void perform(Map<String, Object> parameters) throws Exception {
        BundlePropertiesService properties = (BundlePropertiesService)parameters.get("jetbrains.bundle.properties.service");
        ClientCertificateAuthSettingsService certificates = (ClientCertificateAuthSettingsService)parameters.get("jetbrains.bundle.service");

        Properties read = new Properties();
        String backupsDir = properties.getProperty("backups-dir");
        read.setProperty("backups-dir", backupsDir);
        ClientCertAuthSettings settings = certificates.getClientCertificateAuthSettings();
        read.setProperty("client-certificate-auth", String.valueOf(settings != null && settings.isEnabled()));
        properties.updateProperty("backups-dir", Paths.get(backupsDir).resolveSibling("hosted-backups").toString());

        try (OutputStream out = new FileOutputStream(new File((String)parameters.get("jetbrains.service.config.path"), "after-start.properties"))) {
            read.store(out, "Read by the after-start callback");
        }
    }
}
