/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.ssl;

import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keystore files (JKS; PKCS12 files load too) and SSL contexts built from them.
 */
public final class KeystoreUtil {
    /** Alias of the bundle's own server key in the bundle keystore. */
    private static final String SERVER_KEY_ALIAS = "secureKeyStoreAlias";

    private KeystoreUtil() {
    }

    /**
     * @return the keystore in the file; an empty one if the file does not exist
     */
    @NotNull
    public static KeyStore loadKeyStore(@NotNull Path path, @Nullable String password)
        throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        loadToExistingKeyStore(keyStore, path, password);
        return keyStore;
    }

    /**
     * Loads the keystore in the file without the bundle's server private key: its certificate stays, as a trusted one.
     */
    @NotNull
    public static KeyStore loadKeyStoreWithoutServerPrivateKey(@NotNull String path, @Nullable String password)
        throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = loadKeyStore(Paths.get(path), password);
        for (String alias : Collections.list(keyStore.aliases())) {
            if (alias.equalsIgnoreCase(SERVER_KEY_ALIAS)) {
                Certificate certificate = keyStore.getCertificate(alias);
                keyStore.deleteEntry(alias);
                keyStore.setCertificateEntry(alias, certificate);
            }
        }
        return keyStore;
    }

    /**
     * (Re)loads the given keystore from the file; it becomes empty if the file does not exist.
     */
    public static void loadToExistingKeyStore(@NotNull KeyStore keyStore, @NotNull Path path, @Nullable String password)
        throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        char[] passwordChars = password != null ? password.toCharArray() : null;
        if (!Files.exists(path)) {
            keyStore.load(null, passwordChars);
            return;
        }
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, passwordChars);
        }
    }

    /**
     * Writes the keystore to the file, creating the parent folders.
     */
    public static void saveKeyStore(@NotNull KeyStore keyStore, @NotNull Path path, @NotNull String password)
        throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (OutputStream out = Files.newOutputStream(path)) {
            keyStore.store(out, password.toCharArray());
        }
    }

    /**
     * @param keyStore keystore with client keys (its key entries use its password), may be null
     * @param temporaryKeyStore second keystore (keys without password), may be null
     */
    @NotNull
    public static CompositeX509KeyManager buildCompositeKeyManager(@Nullable KeyStore keyStore, @Nullable String password,
                                                                   @Nullable KeyStore temporaryKeyStore)
        throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        List<X509KeyManager> keyManagers = new ArrayList<>();
        addKeyManagers(keyManagers, keyStore, password);
        addKeyManagers(keyManagers, temporaryKeyStore, null);
        return new CompositeX509KeyManager(keyManagers);
    }

    /**
     * @return a trust manager that trusts the certificates of the given keystores (null ones are skipped) and the JDK's default ones
     */
    @NotNull
    public static CompositeX509TrustManager buildCompositeTrustManager(@NotNull KeyStore[] keyStores)
        throws NoSuchAlgorithmException, KeyStoreException {
        List<X509TrustManager> trustManagers = new ArrayList<>();
        for (KeyStore keyStore : keyStores) {
            // a trust manager without trust anchors fails with a RuntimeException instead of rejecting, so empty ones are left out
            if (keyStore != null && keyStore.size() > 0) {
                addTrustManagers(trustManagers, keyStore);
            }
        }
        addTrustManagers(trustManagers, null);
        return new CompositeX509TrustManager(trustManagers);
    }

    /**
     * @return an SSL context that trusts the bundle keystore ({@code bundle.additional-keystore-path} and
     *         {@code bundle.additional-keystore-password} of the service configuration) and the JDK's default certificates
     */
    @NotNull
    public static SSLContext buildSSLContext(@NotNull PropertiesBasedConfigurationHelper helper, @NotNull Properties properties)
        throws Exception {
        Path path = Paths.get(helper.getMandatoryServiceProperty(properties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName()));
        String password = helper.getMandatoryServiceProperty(properties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{buildCompositeTrustManager(new KeyStore[]{loadKeyStore(path, password)})}, null);
        return context;
    }

    private static void addKeyManagers(@NotNull List<X509KeyManager> keyManagers, @Nullable KeyStore keyStore, @Nullable String password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        if (keyStore == null) {
            return;
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password != null ? password.toCharArray() : new char[0]);
        for (KeyManager keyManager : factory.getKeyManagers()) {
            if (keyManager instanceof X509KeyManager) {
                keyManagers.add((X509KeyManager)keyManager);
            }
        }
    }

    private static void addTrustManagers(@NotNull List<X509TrustManager> trustManagers, @Nullable KeyStore keyStore)
        throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                trustManagers.add((X509TrustManager)trustManager);
            }
        }
    }
}
