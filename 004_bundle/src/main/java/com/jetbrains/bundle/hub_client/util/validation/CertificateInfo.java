/*
 * Wraps one X.509 certificate as a JSON-ready record of subject, issuer, validity dates, serial,
 * SHA-1 fingerprint, PEM text and per-attribute name maps. Either constructor, or setBase64Der on
 * an empty instance, sets the certificate first; updateDetailsAndFingerprint then derives the
 * fingerprint and both name maps from it. The getters for subject, issuer, dates and serial read
 * the certificate on each call. The setters for those values discard their argument, so every
 * derived value comes from the certificate. The static helpers convert between DER bytes, PEM text
 * and certificate objects, and are usable without an instance.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link X509Certificate} serialization wrapper.
 * To fill all fields of {@link CertificateInfo} needs either one field, which keeps a base64 representation of the certificate,
 * or one field, which keeps X509Certificate. To generate {@link CertificateInfo} must be use only one constructor:
 * from {@link X509Certificate}, or from its base64 representation.
 * When base64 representation is setting by setter - other fields will be overwriting.
 */

public class CertificateInfo {
  /**
   * Armor lines that toPemFormat puts around the base64 body; fromPemFormat does not strip them
   * itself but passes the whole text to CertificateFactory.
   */
  private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
  private static final String END_CERT = "-----END CERTIFICATE-----";

  /**
   * Null only in an instance made by the private constructor before setBase64Der runs; until then
   * getSubject, getIssuer, the date getters and getSerial throw NullPointerException.
   */
  private X509Certificate certificate;

  /**
   * Despite the name, this holds PEM text with armor lines, not bare base64 DER.
   */
  private String base64Der;
  private String fingerprintSHA1;

  /**
   * Both maps start empty and are replaced as a whole, not merged, each time
   * updateDetailsAndFingerprint runs.
   */
  private Map<String, String> issuerDetails = new HashMap<>();
  private Map<String, String> subjectDetails = new HashMap<>();
  
  @SuppressWarnings("unused")
  private CertificateInfo() {

  }

  /**
   * The certificate field must be set before updateDetailsAndFingerprint, which reads it.
   */
  public CertificateInfo(@NotNull X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
    this.certificate = certificate;
    this.base64Der = toPemFormat(certificate.getEncoded());
    updateDetailsAndFingerprint();
  }

  /**
   * LdapName lists RDNs from rightmost to leftmost, so a repeated type keeps its leftmost value:
   * "CN=a, OU=x, OU=y" puts OU=y, then OU=x overwrites it. Text that does not parse as a
   * distinguished name gives an empty map.
   */
  private Map<String, String> extractDetails(String principal) {
    Map<String, String> result = new HashMap<>();

    try {
      for (Rdn property : new LdapName(principal).getRdns()) {
        result.put(property.getType(), property.getValue().toString());
      }
    } catch (InvalidNameException e) {
      // not a distinguished name: no details
    }

    return result;
  }
  

  /**
   * The PEM is parsed and then encoded again, so getBase64Der returns a single-line re-encoding
   * rather than the exact input text.
   */
  public CertificateInfo(@NotNull String certificatePem) throws CertificateException, NoSuchAlgorithmException, IOException {
    this(fromPemFormat(certificatePem));
  }

  /** Generates FingePrint*/
  public static String getFingerPrint(@Nullable X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
    if (certificate == null) {
      return null;
    }
    // A SHA-1 digest over the full DER encoding is always 20 bytes, so the result is 20 hex pairs
    // joined by 19 colons, 59 characters.
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    byte[] der = certificate.getEncoded();
    md.update(der);
    byte[] digest = md.digest();
    return toHexString(digest);
  }

  /**
   * The basic encoder adds no line breaks, so the whole body sits on one line between the two
   * armor lines.
   */
  public static String toPemFormat(byte[] bytes) {
    Base64.Encoder encoder = Base64.getEncoder();
    return BEGIN_CERT + '\n' + encoder.encodeToString(bytes) + '\n' + END_CERT;
  }

  @NotNull
  public static X509Certificate fromPemFormat(@NotNull String certificatePem) throws IOException, CertificateException {
    return fromPemFormat(certificatePem, CertificateFactory.getInstance("X.509"));
  }

  @NotNull
  public static X509Certificate fromPemFormat(@NotNull String certificatePem, @NotNull CertificateFactory factory) throws IOException, CertificateException {
    // The cast throws ClassCastException if the factory yields a non-X.509 certificate; with the
    // default "X.509" factory the cast holds.
    try (ByteArrayInputStream bis = new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.UTF_8))) {
      return (X509Certificate) factory.generateCertificate(bis);
    }
  }

  @NotNull
  public static List<Certificate> parseCertificates(@NotNull List<String> certPemList) throws CertificateException, IOException {
    return parseCertificates(certPemList, CertificateFactory.getInstance("X.509"));
  }

  @NotNull
  public static List<Certificate> parseCertificates(@NotNull List<String> certPemList, @NotNull CertificateFactory factory) throws CertificateException, IOException {
    List<Certificate> certificates = new ArrayList<>();
    for (String certPem : certPemList) {
      certificates.add(fromPemFormat(certPem, factory));
    }
    return certificates;
  }

  /**
   * Lowercase hex with a colon between bytes and none at the end; {0x0A, 0xFF} gives "0a:ff", and
   * an empty array gives "".
   */
  private static String toHexString(byte[] bytes) {
    char[] hexDigits = {'0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    StringBuilder buf = new StringBuilder();
    int i = 0;
    for (byte b : bytes) {
      // The mask drops the sign extension of negative bytes: 0xFF is -1 as a byte, and -1 & 0xf0
      // is 0xf0, which shifts down to 15, so the digit is 'f' and not an out-of-range index.
      buf.append(hexDigits[(b & 0xf0) >> 4]);
      buf.append(hexDigits[b & 0x0f]);
      if (i != bytes.length -1) {
        buf.append(':');
      }
      i++;
    }
    return buf.toString();
  }

  @JsonProperty
  public String getSubject() {
    return certificate.getSubjectDN().toString();
  }

  @JsonProperty
  public String getIssuer() {
    return certificate.getIssuerDN().toString();
  }

  /**
   * ValidBefore maps to notAfter and ValidAfter to notBefore, the two ends of the validity window.
   */
  @JsonProperty
  public Date getValidBefore() {
    return certificate.getNotAfter();
  }

  @JsonProperty
  public Date getValidAfter() {
    return certificate.getNotBefore();
  }

  @JsonProperty
  public String getFingerprintSHA1() {
    return fingerprintSHA1;
  }

  @JsonProperty
  public String getBase64Der() {
    return base64Der;
  }

  @JsonProperty
  public BigInteger getSerial() {
    return certificate.getSerialNumber();
  }

  @JsonIgnore
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * These setters, and the ones below, discard their value, so subject, issuer, dates, fingerprint
   * and serial cannot drift from the certificate.
   */
  @JsonIgnore
  @SuppressWarnings("unused")
  public void setSubject(String ignore) {}

  @JsonIgnore
  @SuppressWarnings("unused")
  public void setIssuer(String ignore) {}

  @JsonIgnore
  @SuppressWarnings("unused")
  public void setValidAfter(Date ignore) {}

  @JsonIgnore
  @SuppressWarnings("unused")
  public void setValidBefore(Date ignore) {}

  @JsonIgnore
  @SuppressWarnings("unused")
  public void setFingerprintSHA1(String ignore) {}

  @JsonIgnore
  @SuppressWarnings("unused")
  public void setSerial(BigInteger ignore) {}

  public void setBase64Der(String base64Der) throws IOException, CertificateException, NoSuchAlgorithmException {
    // Parsing happens before any field is assigned, so a PEM that fails to parse throws and leaves
    // the object unchanged.
    this.certificate = fromPemFormat(base64Der);
    this.base64Der = base64Der;
    updateDetailsAndFingerprint();
  }

  /**
   * Recomputes every derived field from the current certificate, overwriting any maps set earlier
   * through setSubjectDetails or setIssuerDetails.
   */
  private void updateDetailsAndFingerprint() throws NoSuchAlgorithmException, CertificateEncodingException {
    this.fingerprintSHA1 = getFingerPrint(certificate);
    this.subjectDetails = extractDetails(certificate.getSubjectDN().toString());
    this.issuerDetails = extractDetails(certificate.getIssuerDN().toString());
  }

  @JsonProperty
  public Map<String, String> getIssuerDetails() {
    return issuerDetails;
  }

  @JsonIgnore
  public void setIssuerDetails(Map<String, String> issuerDetails) {
    this.issuerDetails = issuerDetails;
  }

  @JsonProperty
  public Map<String, String> getSubjectDetails() {
    return subjectDetails;
  }

  @JsonIgnore
  public void setSubjectDetails(Map<String, String> subjectDetails) {
    this.subjectDetails = subjectDetails;
  }
}
