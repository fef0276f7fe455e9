/*
 * Checks that PemPrivateKeyLoader reads an RSA private key from PEM bytes in four layouts. The
 * layouts are PKCS#1 plain, PKCS#1 with OpenSSL header encryption, PKCS#8 plain and PKCS#8
 * encrypted. One key pair, generated once for the class, is the expected key. Each encrypted form
 * must also be refused with a wrong passphrase. A further test checks that loading leaves a
 * globally registered BC provider in place.
 */
package com.jetbrains.bundle.util.tls;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PemPrivateKeyLoaderTest {
  /**
   * The provider is passed directly to the encryptor builders, so building encrypted PEMs does not
   * need BC registered in Security.
   */
  private static final BouncyCastleProvider BC = new BouncyCastleProvider();
  private static KeyPair keyPair;

  @BeforeClass
  public static void generateKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keyPair = generator.generateKeyPair();
  }

  @Test
  public void pkcs1PlainAndEncrypted() throws Exception {
    String plain = pem(keyPair, null);
    // A KeyPair written without an encryptor gives the PKCS#1 RSA header.
    assertTrue(plain.contains("BEGIN RSA PRIVATE KEY"));
    assertLoads(plain, null);

    // With an encryptor, the PKCS#1 body is encrypted and OpenSSL's Proc-Type header marks it
    // ENCRYPTED, so the loader needs the passphrase.
    String encrypted = pem(keyPair, new JcePEMEncryptorBuilder("AES-128-CBC").setProvider(BC).build("pass".toCharArray()));
    assertTrue(encrypted.contains("ENCRYPTED"));
    assertLoads(encrypted, "pass");
    assertWrongPassphrase(encrypted);
  }

  @Test
  public void pkcs8PlainAndEncrypted() throws Exception {
    // A PKCS#8 generator with no encryptor gives an unencrypted PKCS#8 block.
    String plain = pem(new JcaPKCS8Generator(keyPair.getPrivate(), null), null);
    assertTrue(plain.contains("BEGIN PRIVATE KEY"));
    assertLoads(plain, null);

    // Here the password goes into the PKCS#8 encryptor itself, and the PEM writer gets no
    // encryptor of its own.
    String encrypted = pem(new JcaPKCS8Generator(keyPair.getPrivate(),
      new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BC).setPassword("pass".toCharArray()).build()), null);
    assertTrue(encrypted.contains("BEGIN ENCRYPTED PRIVATE KEY"));
    assertLoads(encrypted, "pass");
    assertWrongPassphrase(encrypted);
  }

  @Test
  public void keepsProviderRegisteredBeforeLoad() throws Exception {
    // Registering BC before the load lets the test detect whether load removes a provider that it
    // did not add.
    Security.addProvider(BC);
    try {
      assertLoads(pem(keyPair, null), null);
      assertNotNull("the provider registered before load() was removed", Security.getProvider("BC"));
    } finally {
      // Removed in finally so the registration does not carry over to other tests in the same JVM.
      Security.removeProvider("BC");
    }
  }

  private static void assertLoads(String pem, String passphrase) throws Exception {
    PrivateKey key = new PemPrivateKeyLoader(pem.getBytes(StandardCharsets.US_ASCII), passphrase).load();
    // Equal PKCS#8 encodings mean the loaded key is the generated one.
    assertArrayEquals(keyPair.getPrivate().getEncoded(), key.getEncoded());
  }

  /**
   * A wrong passphrase must raise PrivateKeyDecryptionException; any other exception propagates
   * and fails the test.
   */
  private static void assertWrongPassphrase(String pem) throws IOException {
    try {
      new PemPrivateKeyLoader(pem.getBytes(StandardCharsets.US_ASCII), "wrong").load();
      fail("a key was decrypted with a wrong passphrase");
    } catch (PrivateKeyDecryptionException expected) {
    }
  }

  /**
   * encryptor may be null, in which case the object is written unencrypted.
   */
  private static String pem(Object object, org.bouncycastle.openssl.PEMEncryptor encryptor) throws IOException {
    StringWriter out = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
      writer.writeObject(object, encryptor);
    }
    return out.toString();
  }
}
