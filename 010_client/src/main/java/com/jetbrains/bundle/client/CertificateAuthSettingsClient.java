/*
 * Reads certificate authentication settings and submits updated ones, each call returning a
 * settings object.
 */
package com.jetbrains.bundle.client;

import com.jetbrains.bundle.client.model.CertificateAuthSettingsJSON;

public interface CertificateAuthSettingsClient {

    CertificateAuthSettingsJSON getSettings();

    CertificateAuthSettingsJSON updateSettings(CertificateAuthSettingsJSON settings);

}
