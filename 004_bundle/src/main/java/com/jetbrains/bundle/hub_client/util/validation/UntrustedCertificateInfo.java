/*
 * Wraps each certificate of a server chain in a CertificateInfo, keeping chain order. Any
 * exception from building a CertificateInfo propagates out of the constructor.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.fasterxml.jackson.annotation.JsonValue;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class UntrustedCertificateInfo {
  private final ArrayList<CertificateInfo> chain;

  public UntrustedCertificateInfo(@NotNull X509Certificate[] certificateChain) throws CertificateEncodingException, NoSuchAlgorithmException {
    chain = new ArrayList<CertificateInfo>();
    for (X509Certificate certificate : certificateChain) {
      chain.add(
          new CertificateInfo(certificate)
      );
    }
  }

  @JsonValue
  public CertificateInfo[] getChain() {
    return chain.toArray(new CertificateInfo[chain.size()]);
  }
}
