/*
 * A HubUrlValidationException that carries the certificate chain the server presented and whether
 * the chain's first certificate is trusted. HubUrlValidator turns it into an UNTRUSTED_CERTIFICATE
 * error plus info entries. The getter returns the stored array reference itself.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import java.security.cert.X509Certificate;

import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;

/**
 * Indicates that the server certificate is not trusted. See getCertificateChain() for details.
 */
public class UntrustedServerCertificateException extends HubUrlValidationException {
  private X509Certificate[] certificateChain;
  private final boolean firstChainCertificateTrusted;

  public UntrustedServerCertificateException(String message, ServiceCredentialsValidationResult.Status status, Throwable cause,
                                             X509Certificate[] chain, boolean firstChainCertificateTrusted) {
    super(message, status, cause);
    certificateChain = chain;
    this.firstChainCertificateTrusted = firstChainCertificateTrusted;
  }

  public X509Certificate[] getCertificateChain() {
    return certificateChain;
  }

  public boolean isFirstChainCertificateTrusted() {
    return firstChainCertificateTrusted;
  }
}
