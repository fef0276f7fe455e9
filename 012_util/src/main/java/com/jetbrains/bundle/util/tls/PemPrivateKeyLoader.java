package com.jetbrains.bundle.util.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the first PEM object from in-memory bytes or from a file and turns it into a PrivateKey.
 * It handles plain and encrypted OpenSSL key pairs and plain and encrypted PKCS#8 keys.
 */
public class PemPrivateKeyLoader {

  private final byte[] privateKeyBytes;
  private final String passphrase;
  /**
   * The constructors set exactly one of file and privateKeyBytes.
   */
  private final Path file;

  /**
  * @param passphrase may be null if key was saved without passphrase
  */
  public PemPrivateKeyLoader(final @NotNull byte[] privateKeyBytes, final @Nullable String passphrase) {
    this.file = null;
    this.privateKeyBytes = privateKeyBytes;
    this.passphrase = passphrase;
  }
  /**
   * @param passphrase may be null if key was saved without passphrase
   */
  PemPrivateKeyLoader(final @NotNull Path file, String passphrase) {
    this.file = file;
    this.privateKeyBytes = null;
    this.passphrase = passphrase;
  }

  @Nullable
  public PrivateKey load() throws IOException, PrivateKeyDecryptionException {
    boolean providerAdded = false;
    try {
      // BC is added only if no provider of that name is present. It is removed afterwards only if
      // this call added it, so a provider registered elsewhere stays installed.
      if (Security.getProvider("BC") == null) {
        providerAdded = Security.addProvider(new BouncyCastleProvider()) != -1;
      }
      final Object parsedPemObject = parsePemObject();
      // Null when the input holds no PEM object, for example empty input.
      if (parsedPemObject == null) {
        return null;
      }
      return getPrivateKey(parsedPemObject);
    }
    finally {
      if (providerAdded) {
        Security.removeProvider("BC");
      }
    }
  }

  @Nullable
  private Object parsePemObject() throws IOException {
    Object parsedPemObject;
    if (privateKeyBytes != null) {
      try (InputStream privateKeyInputStream = new ByteArrayInputStream(privateKeyBytes)) {
        try (InputStreamReader privateKeyInputStreamReader = new InputStreamReader(privateKeyInputStream)) {
          // Only the first object is read. Input that starts with a certificate before the key
          // ends in the unsupported-format error below.
          parsedPemObject = new PEMParser(privateKeyInputStreamReader).readObject();
        }
      }
    }
    else if (file != null) {
      try (InputStreamReader inputStreamReader = new InputStreamReader(Files.newInputStream(file))) {
        parsedPemObject = new PEMParser(inputStreamReader).readObject();
      }
    }
    else {
      throw new IllegalStateException("Either file path or private key bytes should has been passed to PemPrivateKeyLoader");
    }
    return parsedPemObject;
  }

  /*todo split on classes (like for SSHConnector library)*/
  @Nullable
  private PrivateKey getPrivateKey(Object parsedPemObject) throws IOException, PrivateKeyDecryptionException {
    if (parsedPemObject == null) {
      return null;
    }
    final JcaPEMKeyConverter pemKeyConverter = new JcaPEMKeyConverter();
    final PrivateKey privateKey;
    // The two encrypted forms need different decryptor builders and fail with different exception
    // types. Both failures are wrapped the same way.
    if (parsedPemObject instanceof PEMEncryptedKeyPair) {
      PEMKeyPair pemKeyPair;
      try {
        // A null passphrase is tried as an empty password. A wrong passphrase surfaces as
        // PrivateKeyDecryptionException.
        pemKeyPair = ((PEMEncryptedKeyPair)parsedPemObject).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(passphrase != null ? passphrase.toCharArray() : "".toCharArray()));
      }
      catch (IOException e) {
        throw new PrivateKeyDecryptionException(e);
      }
      privateKey = pemKeyConverter.getKeyPair(pemKeyPair).getPrivate();
    }
    else if (parsedPemObject instanceof PEMKeyPair) {
      privateKey = pemKeyConverter.getKeyPair((PEMKeyPair) parsedPemObject).getPrivate();
    }
    else if (parsedPemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
      PrivateKeyInfo pemPrivateKeyInfo;
      try {
        pemPrivateKeyInfo = ((PKCS8EncryptedPrivateKeyInfo)parsedPemObject).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passphrase != null ? passphrase.toCharArray() : "".toCharArray()));
      }
      catch (PKCSException | OperatorCreationException e) {
        throw new PrivateKeyDecryptionException(e);
      }
      privateKey = pemKeyConverter.getPrivateKey(pemPrivateKeyInfo);
    }
    else if (parsedPemObject instanceof PrivateKeyInfo) {
      privateKey = pemKeyConverter.getPrivateKey((PrivateKeyInfo) parsedPemObject);
    }
    else {
      // Reached for PEM objects that are not private keys, such as certificates or public keys.
      throw new IllegalStateException("Unsupported private Key format: " + parsedPemObject.getClass().getSimpleName());
    }
    return privateKey;
  }
}
