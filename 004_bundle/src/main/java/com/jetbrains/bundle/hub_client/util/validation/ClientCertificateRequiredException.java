/*
 * A validation failure that also carries the certificate request information given at
 * construction; message, status and cause go to the base exception.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.jetbrains.service.util.ssl.CertRequestInfo;

import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;

public class ClientCertificateRequiredException extends HubUrlValidationException {

  private CertRequestInfo certificateRequestInfo;

  public ClientCertificateRequiredException(String message, ServiceCredentialsValidationResult.Status status, Throwable cause,
                                            CertRequestInfo certificateRequestInfo) {
    super(message, status, cause);
    this.certificateRequestInfo = certificateRequestInfo;
  }

  public CertRequestInfo getCertificateRequestInfo() {
    return certificateRequestInfo;
  }
}
