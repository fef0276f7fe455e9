/*
 * Loads a PEM private key and reads the certificate file, plus an optional chain file, into one
 * X.509 chain. It then writes the key and chain as a single key entry into a JKS keystore. If the
 * keystore file already exists it is loaded first, so its other entries survive. Every failure
 * reaches the caller as a KeyStoreGenerationException that wraps the cause, including the argument
 * checks thrown as IllegalArgumentException.
 */
package com.jetbrains.bundle.util.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts a PEM private key with its certificate (and chain) into a JKS keystore as one key entry.
 */
public class KeyStoreGenerator {
  private KeyStoreGenerator() {
  }

  /**
   * Adds the key entry to the keystore, creating the keystore if it doesn't exist; the other entries are kept.
   *
   * @param replaceExistingEntry replace an entry already stored under the alias instead of failing
   */
  public static void generate(@NotNull Path keyStorePath,
                              @NotNull String keyStorePassword,
                              @NotNull String keyAlias,
                              @NotNull Path privateKeyPemFile,
                              @Nullable String privateKeyPassphrase,
                              @NotNull Path certificateFile,
                              @Nullable Path certificateChainFile,
                              boolean replaceExistingEntry) throws KeyStoreGenerationException {
    try {
      // The loader may return null; that case becomes an argument error here, so an entry is never
      // written without a key.
      PrivateKey privateKey = new PemPrivateKeyLoader(privateKeyPemFile, privateKeyPassphrase).load();
      if (privateKey == null) {
        throw new IllegalArgumentException(String.format("No private key found in [%s]", privateKeyPemFile));
      }
      // The certificate file is read first, so element 0 of the chain is the entry's own
      // certificate, as setKeyEntry requires; the chain file's certificates follow in file order.
      List<Certificate> chain = readCertificates(certificateFile);
      if (certificateChainFile != null) {
        chain.addAll(readCertificates(certificateChainFile));
      }

      KeyStore keyStore = KeyStore.getInstance("JKS");
      // Loading the existing store with the store password keeps its other entries; a wrong
      // password makes load throw an IOException, which is wrapped below.
      if (Files.exists(keyStorePath)) {
        try (InputStream in = Files.newInputStream(keyStorePath)) {
          keyStore.load(in, keyStorePassword.toCharArray());
        }
      } else {
        // load(null, null) starts an empty keystore; without a load call first, setKeyEntry would
        // throw KeyStoreException.
        keyStore.load(null, null);
      }
      if (!replaceExistingEntry && keyStore.containsAlias(keyAlias)) {
        throw new IllegalArgumentException(String.format("The keystore [%s] already has an entry [%s]", keyStorePath, keyAlias));
      }
      // The key is protected with the keystore password itself, so reading the entry back needs
      // only that one password.
      keyStore.setKeyEntry(keyAlias, privateKey, keyStorePassword.toCharArray(), chain.toArray(new Certificate[0]));

      // getParent is null for a bare file name; then no folders are created and the file is
      // written relative to the working directory.
      if (keyStorePath.getParent() != null) {
        Files.createDirectories(keyStorePath.getParent());
      }
      // The file is only opened after every check above has passed; Files.newOutputStream
      // truncates an existing file before store writes to it.
      try (OutputStream out = Files.newOutputStream(keyStorePath)) {
        keyStore.store(out, keyStorePassword.toCharArray());
      }
    } catch (IOException | GeneralSecurityException | PrivateKeyDecryptionException | RuntimeException e) {
      throw new KeyStoreGenerationException(e);
    }
  }

  /**
   * generateCertificates returns every certificate in the file, in order. The result is copied
   * into an ArrayList because generate appends the chain file's certificates to it. A file with no
   * certificates is refused, so a key entry always gets at least one certificate.
   */
  @NotNull
  private static List<Certificate> readCertificates(@NotNull Path file) throws IOException, GeneralSecurityException {
    try (InputStream in = Files.newInputStream(file)) {
      List<Certificate> certificates = new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
      if (certificates.isEmpty()) {
        throw new IllegalArgumentException(String.format("No certificate found in [%s]", file));
      }
      return certificates;
    }
  }
}
