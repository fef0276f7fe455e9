/*
 * Single backend contract that combines authentication, bundle properties and client-certificate
 * settings, so that one ServiceLoader-located implementation serves all three.
 */
package com.jetbrains.bundle.api.internal.backend;

import com.jetbrains.bundle.api.clientcert.ClientCertificateAuthSettingsService;
import com.jetbrains.bundle.api.internal.auth.AuthService;
import com.jetbrains.bundle.api.properties.BundlePropertiesService;

public interface BundleFacade extends AuthService, BundlePropertiesService, ClientCertificateAuthSettingsService {

}
