/*
 * Builds a small certificate setup with Bouncy Castle: a self-signed CA and a server certificate
 * signed by the CA. The server key and both certificates are written as PEM files. The first test
 * checks that KeyStoreGenerator stores them as one key entry with the chain in order, and that an
 * entry already in the keystore is kept. The second test passes a certificate in place of the key
 * and expects the failure wrapped with a cause.
 */
package com.jetbrains.bundle.util.tls;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

public class KeyStoreGeneratorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pemKeyAndChainBecomeAKeyEntry() throws Exception {
    KeyPair caKeys = newKeyPair();
    KeyPair serverKeys = newKeyPair();
    // The issuer is the subject and the CA signs with its own key, so this certificate is
    // self-signed.
    X509Certificate ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys);
    // Signed with the CA's private key and naming the CA as issuer, so the chain runs from server
    // to ca.
    X509Certificate server = certificate("CN=localhost", serverKeys, "CN=Test CA", caKeys);
    // JcaPEMWriter writes a KeyPair as its private key in PEM form, which is the form generate
    // reads.
    Path key = writePem("server.key", serverKeys);
    Path cert = writePem("server.crt", server);
    Path chain = writePem("chain.crt", ca);
    Path keyStorePath = tmp.getRoot().toPath().resolve("keystore.jks");
    // The keystore is created before generate runs and given a trusted certificate, so the test
    // can show that existing entries are loaded and kept.
    KeyStore trusted = KeyStore.getInstance("JKS");
    trusted.load(null, null);
    trusted.setCertificateEntry("hub", ca);
    try (OutputStream out = Files.newOutputStream(keyStorePath)) {
      trusted.store(out, "storepass".toCharArray());
    }

    // true allows replacing an entry under this alias; no such entry exists, so this call only
    // adds one.
    KeyStoreGenerator.generate(keyStorePath, "storepass", "secureKeyStoreAlias", key, null, cert, chain, true);

    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = Files.newInputStream(keyStorePath)) {
      keyStore.load(in, "storepass".toCharArray());
    }
    assertEquals("a trusted certificate was lost", ca, keyStore.getCertificate("hub"));
    // Equal encodings show that the stored key is the server's private key and that it opens with
    // the store password.
    assertArrayEquals(serverKeys.getPrivate().getEncoded(),
      keyStore.getKey("secureKeyStoreAlias", "storepass".toCharArray()).getEncoded());
    Certificate[] storedChain = keyStore.getCertificateChain("secureKeyStoreAlias");
    // The certificate file gives element 0 and the chain file gives element 1, so there are
    // exactly two.
    assertEquals(2, storedChain.length);
    assertEquals(server, storedChain[0]);
    assertEquals(ca, storedChain[1]);
  }

  @Test
  public void failureCarriesItsCause() throws Exception {
    // The same certificate-only file is given as both the key and the certificate. The two
    // separate key pairs only supply a subject key and a signing key, and nothing here checks the
    // certificate's signature.
    Path notAKey = writePem("server.crt", certificate("CN=x", newKeyPair(), "CN=x", newKeyPair()));
    try {
      KeyStoreGenerator.generate(tmp.getRoot().toPath().resolve("k.jks"), "p", "a", notAKey, null, notAKey, null, true);
      fail("a certificate was accepted as a private key");
    } catch (KeyStoreGenerationException e) {
      // The cause must have a message, whichever step rejected the input.
      assertNotNull(e.getCause().getMessage());
    }
  }

  private static KeyPair newKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys) throws Exception {
    Date now = new Date();
    // The serial number is the current time in milliseconds, and the certificate is valid for one
    // day, 86 400 000 ms, from now.
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
      new X500Name(issuer), BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86_400_000L),
      new X500Name(subject), subjectKeys.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
  }

  /**
   * Writes any object that JcaPEMWriter accepts into a file of the given name under the temporary
   * root.
   */
  private Path writePem(String name, Object object) throws Exception {
    StringWriter out = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
      writer.writeObject(object);
    }
    Path file = tmp.getRoot().toPath().resolve(name);
    Files.write(file, out.toString().getBytes());
    return file;
  }
}
