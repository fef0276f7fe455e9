/*
 * Entry point giving access to the settings and certificate-auth clients.
 */
package com.jetbrains.bundle.client;

public interface BundleClient {

    SettingsClient getSettingsClient();

    CertificateAuthSettingsClient getCertificateAuthSettingsClient();
}
