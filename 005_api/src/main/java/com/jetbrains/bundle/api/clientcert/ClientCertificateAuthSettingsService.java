/*
 * Declares how client-certificate authentication settings are changed and read back as a
 * ClientCertAuthSettings snapshot.
 */
package com.jetbrains.bundle.api.clientcert;

import com.jetbrains.bundle.api.clientcert.model.ClientCertAuthSettings;

import java.util.List;

public interface ClientCertificateAuthSettingsService {

  void changeClientCertificateAuthSettings(boolean enabled, List<String> certBase64EncodedList);

  ClientCertAuthSettings getClientCertificateAuthSettings();
}
