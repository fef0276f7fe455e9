package com.jetbrains.bundle.hub_client.util.validation;

import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;
import com.jetbrains.service.util.ssl.KeystoreUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds an additional key store.
 */
public class AdditionalKeystore {
	/**
	 * The on-disk store plus an in-memory cache of its X509 certificate entries. The cache is
	 * rebuilt on every load. setCertificate and removeCertificate change it only after the file
	 * has been saved.
	 */
	@NotNull
    private final KeyStore keyStore;

    /**
     * Keyed by the certificate fingerprint (SHA-1 when built by loadKeyStore). Holds
     * trusted-certificate entries only; key entries never appear here.
     */
    private final Map<String, CertificateInfo> certificates = new HashMap<>();

    @NotNull
    private final Path keyStorePath;

    @NotNull
    private final String keyStorePassword;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Create and load (if exists) key store.
     * If key store path does not exist, it will try to create one on save.
     *
     * @param keyStorePath     key store
     * @param keyStorePassword key store password
     * @throws CertificateException     if any certificates could not be loaded from keystore
     * @throws NoSuchAlgorithmException if the keystore algorithm cannot be found
     * @throws KeyStoreException        if the keystore cannot be instantiated or loaded from file
     * @throws IOException              if reading/writing from key store file is impossible
     */
    public AdditionalKeystore(@NotNull Path keyStorePath,
                              @NotNull String keyStorePassword) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // The JVM's default keystore type is used here, while loadAsKeystore always uses JKS; on
        // JVMs whose default differs the two can read the same file differently.
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;

        loadKeyStore();
    }

    /**
     * Loads the additional key store configured in the given properties.
     *
     * @param allProperties properties set
     * @return new instance of the additional key store
     * @throws KeyStoreException        if the JKS keystore cannot be instantiated
     * @throws NoSuchAlgorithmException if the JKS keystore cannot be found
     * @throws CertificateException     if any certificates could not be loaded from keystore
     * @throws IOException              if it's impossible to read key store data
     */
    @NotNull
    public static KeyStore loadAsKeystore(@NotNull Properties allProperties) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        // Both path and password are mandatory properties.
        Path additionalKeystorePath = Paths.get(
                PropertiesBasedConfigurationHelper
                        .getHelper()
                        .getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName()));
        String additionalKeystorePassword = PropertiesBasedConfigurationHelper
                .getHelper()
                .getMandatoryServiceProperty(allProperties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
        KeyStore keyStore = KeyStore.getInstance("JKS");
        KeystoreUtil.loadToExistingKeyStore(keyStore, additionalKeystorePath, additionalKeystorePassword);
        return keyStore;
    }

    public CertificateInfo[] getCertificates() {
        // Returns a fresh array, so changing it does not affect the cache.
        return certificates.values().toArray(new CertificateInfo[0]);
    }

    public Set<String> getFingerprints() {
        // A live view of the cache. Removing from it drops cache entries but leaves the keystore
        // and its file untouched.
        return certificates.keySet();
    }

    /**
     * Returns certificate info by its finger print.
     *
     * @param fingerprint certificate finger print
     * @return certificate info
     */
    public CertificateInfo getCertificate(@NotNull String fingerprint) {
        // Null when no certificate with this fingerprint is cached.
        return certificates.get(fingerprint);
    }

    /**
     * Adds new certificate to keystore.
     *
     * @param fingerprint     certificate finger print
     * @param certificateInfo certificate information
     * @throws IOException              if it's impossible to read key store data
     * @throws CertificateException     if any certificates could not be loaded from keystore
     * @throws KeyStoreException        if the JKS keystore cannot be instantiated
     * @throws NoSuchAlgorithmException if the JKS keystore cannot be found
     */
    public void setCertificate(@NotNull String fingerprint, @NotNull CertificateInfo certificateInfo) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        X509Certificate certificate = CertificateInfo.fromPemFormat(certificateInfo.getBase64Der());
        String realFingerprint = CertificateInfo.getFingerPrint(certificate);

        // The caller's fingerprint must match the one computed from the certificate data,
        // otherwise nothing is stored.
        if (!realFingerprint.equals(fingerprint)) {
            throw new IllegalArgumentException("Finger print does not match certificate! " + fingerprint
                    + " given, but real fingerprint is " + realFingerprint);
        }

        // Two certificates with the same issuer and serial number map to the same alias, so the
        // second replaces the first.
        String alias = generateCertificateAlias(certificate);

        keyStore.setCertificateEntry(alias, certificate);
        // The file is saved before the cache is updated. If saving fails, the cache is unchanged
        // but the in-memory keystore already holds the entry.
        saveKeyStore();
        certificates.put(fingerprint, certificateInfo);
    }

    /**
     * Generates an alias for certificate.
     *
     * @param certificate certificate
     * @return certificate alias
     */
    public static String generateCertificateAlias(@NotNull X509Certificate certificate) {
        // Issuer text, a hyphen and the decimal serial, e.g. issuer "CN=Test CA" with serial 4660
        // gives "CN=Test CA-4660".
        return certificate.getIssuerDN().toString() + "-" + certificate.getSerialNumber();
    }

    /**
     * Sets key with the given alias, key and cert chain.
     *
     * @param alias    alias to key entry
     * @param key      key
     * @param keyChain key chain for the key
     * @throws KeyStoreException if key store has not been initialized.
     */
    private void setKeyEntry(@NotNull String alias, @NotNull Key key, @NotNull Certificate[] keyChain) throws KeyStoreException {
        // Key entries are protected with this store's own password, so one password opens both the
        // store and its keys.
        keyStore.setKeyEntry(alias, key, keyStorePassword.toCharArray(), keyChain);
    }

    /**
     * Imports key entry from the other key store.
     *
     * @param alias                        alias
     * @param otherKeyStore                keystore
     * @param otherKeyStorePassword        password can be {@code null}. If password is not specified key will be
     *                                     extracted with {@code null} password.
     * @param otherKeyStoreAlias           alias of the key entry which should be imported.
     * @param otherKeyStoreKeyEntryPassword key entry specific password (can differ from the other key store password) or {@code null}.
     * @throws KeyStoreException        if other key store has not been initialized
     * @throws NoSuchAlgorithmException if the algorithm for recovering the key cannot be found.
     */
    public void copyKeyEntryFromAnotherKeyStore(@NotNull String alias,
                                                @NotNull KeyStore otherKeyStore,
                                                @Nullable String otherKeyStorePassword,
                                                @NotNull String otherKeyStoreAlias,
                                                @Nullable String otherKeyStoreKeyEntryPassword) throws KeyStoreException, NoSuchAlgorithmException {

        Key key = getKeyFromExternalKeyStore(otherKeyStore, otherKeyStorePassword, otherKeyStoreAlias, otherKeyStoreKeyEntryPassword);

        // A key that cannot be recovered, or an alias with no key, is skipped without error.
        // Nothing is saved here; the caller must call saveKeyStore.
        if (key != null) {
            Certificate[] certs = otherKeyStore.getCertificateChain(otherKeyStoreAlias);
            setKeyEntry(alias, key, certs);
        }
    }

    /**
     * Removes certificate from keystore.
     *
     * @param fingerPrint certificate finger print
     * @throws KeyStoreException        if the JKS keystore cannot be instantiated
     * @throws CertificateException     if any certificates could not be loaded from keystore
     * @throws NoSuchAlgorithmException if the JKS keystore cannot be found
     * @throws IOException              if it's impossible to read key store data
     */
    public void removeCertificate(@NotNull String fingerPrint) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // An unknown fingerprint is a no-op and does not rewrite the file.
        CertificateInfo info = certificates.get(fingerPrint);

        if (info != null) {
            // The aliases are copied into a list first, so deleteEntry does not run against the
            // live enumeration. Every certificate entry equal to this certificate is removed,
            // whatever its alias.
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isCertificateEntry(alias) && info.getCertificate().equals(keyStore.getCertificate(alias))) {
                    keyStore.deleteEntry(alias);
                }
            }
            saveKeyStore();
            certificates.remove(fingerPrint);
        }
    }

    /**
     * Load or reload the key store
     *
     * @throws KeyStoreException        if the JKS keystore cannot be instantiated
     * @throws IOException              if it's impossible to read key store data
     * @throws NoSuchAlgorithmException if the JKS keystore cannot be found
     * @throws CertificateException     if any certificates could not be loaded from keystore
     */
    private void loadKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeystoreUtil.loadToExistingKeyStore(keyStore, keyStorePath, keyStorePassword);
        Enumeration<String> aliases = keyStore.aliases();
        // The cache is cleared only after a successful load, so a failed reload leaves the old
        // cache in place. Key entries and non-X509 certificates are not cached.
        certificates.clear();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            if (keyStore.isCertificateEntry(alias)) {
                Certificate cert = keyStore.getCertificate(alias);

                if (cert instanceof X509Certificate) {
                    CertificateInfo info = new CertificateInfo((X509Certificate) cert);
                    certificates.put(info.getFingerprintSHA1(), info);
                }
            }
        }
    }

    /**
     * Imports to the instance of {@link AdditionalKeystore} certificates and keys
     * from registry related key stores, using the key store password for key entries too.
     *
     * @param registryKeystore       keystore path
     * @param registryKeystorePasswd key store password
     * @throws KeyStoreException        if the JKS keystore cannot be instantiated
     * @throws IOException              if it's impossible to read key store data
     * @throws NoSuchAlgorithmException if the JKS keystore cannot be found
     * @throws CertificateException     if any certificates could not be loaded from keystore
     */
    public void importKeyStore(@Nullable Path registryKeystore,
                               @Nullable String registryKeystorePasswd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // The store password doubles as the key entry password.
        importKeyStore(registryKeystore, registryKeystorePasswd, registryKeystorePasswd);
    }


    /**
     * Imports to the instance of {@link AdditionalKeystore} certificates and keys
     * from registry related key stores.
     *
     * @param registryKeystore       keystore path
     * @param registryKeystorePasswd key store password
     * @throws KeyStoreException        if the JKS keystore cannot be instantiated
     * @throws IOException              if it's impossible to read key store data
     * @throws NoSuchAlgorithmException if the JKS keystore cannot be found
     * @throws CertificateException     if any certificates could not be loaded from keystore
     */
    public void importKeyStore(@Nullable Path registryKeystore,
                               @Nullable String registryKeystorePasswd,
                               @Nullable String registryKeystoreKeyEntryPasswd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // A null path, a null password or a missing file makes the import a silent no-op.
        if (registryKeystore == null || registryKeystorePasswd == null) {
            return;
        }

        if (!Files.exists(registryKeystore)) {
            return;
        }

        KeyStore otherKeyStore;
        try {
            // A store that cannot be loaded is logged at debug level and the import does nothing.
            otherKeyStore = KeystoreUtil.loadKeyStore(registryKeystore, registryKeystorePasswd);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            logger.debug(String.format("Can not load key store from %s", registryKeystore), e);
            return;
        }

        // With no local file yet and no key entries in the source, the whole source store is
        // written under this store's password, then reloaded to fill the cache. Key entries are
        // excluded because a plain copy would keep the source's entry passwords. The
        // entry-by-entry path re-protects them with this store's password.
        if (Files.notExists(keyStorePath) && !containsKeyEntry(otherKeyStore)) {
            try {
                KeystoreUtil.saveKeyStore(otherKeyStore, keyStorePath, keyStorePassword);

                loadKeyStore();
                return;
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
                // try the normal way if cannot just copy keystore file
            }
        }

        // Importing from this store's own file is skipped, and nothing is saved in that case.
        if (!keyStorePath.equals(registryKeystore)) {
            importKeyStoreEntries(otherKeyStore, registryKeystorePasswd, registryKeystoreKeyEntryPasswd);
            saveKeyStore();
        }
    }

    /**
     * Entries keep their source alias, replacing any local entry with the same alias. Certificate
     * entries are always copied; key entries only when their key can be recovered.
     */
    private void importKeyStoreEntries(@NotNull KeyStore otherKeyStore, @NotNull String registryKeystorePasswd, @Nullable String registryKeystoreKeyEntryPasswd) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Enumeration<String> aliases = otherKeyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            if (otherKeyStore.isCertificateEntry(alias)) {
                Certificate certificate = otherKeyStore.getCertificate(alias);

                keyStore.setCertificateEntry(alias, certificate);

                if (certificate instanceof X509Certificate) {
                    CertificateInfo cer = new CertificateInfo((X509Certificate) certificate);
                    certificates.put(cer.getFingerprintSHA1(), cer);
                }
            }

            if (otherKeyStore.isKeyEntry(alias)) {
                copyKeyEntryFromAnotherKeyStore(alias, otherKeyStore, registryKeystorePasswd, alias, registryKeystoreKeyEntryPasswd);
            }
        }
    }

    /**
     * Password order: if an entry password is given, only that one is tried. Otherwise no password
     * is tried first, then the store password. Returns null when every attempt fails.
     */
    private Key getKeyFromExternalKeyStore(@NotNull KeyStore otherKeyStore, @Nullable String otherKeyStorePasswd,
                                           @NotNull String otherKeyStoreAlias, @Nullable String otherKeyStoreKeyEntryPasswd) throws KeyStoreException, NoSuchAlgorithmException {
        Key key;
        try {
            key = otherKeyStore.getKey(otherKeyStoreAlias, otherKeyStoreKeyEntryPasswd != null ? otherKeyStoreKeyEntryPasswd.toCharArray() : null);
        } catch (UnrecoverableKeyException e) {
            if (otherKeyStoreKeyEntryPasswd != null) {
                logger.debug(String.format("Key entry with alias %s can not be read with given key entry password",
                        otherKeyStoreAlias), e);
                key = null;
            } else if (otherKeyStorePasswd == null) {
                logger.debug(String.format("Key entry with alias %s can not be read without password",
                        otherKeyStoreAlias), e);
                key = null;
            } else { //try with keystore password for jks format cert import
                try {
                    key = otherKeyStore.getKey(otherKeyStoreAlias, otherKeyStorePasswd.toCharArray());
                } catch (UnrecoverableKeyException e1) {
                    logger.debug(String.format("Key entry with alias %s can not be read neither without password nor with keystore password",
                            otherKeyStoreAlias), e1);
                    key = null;
                }
            }
        }
        return key;
    }

    /**
     * A store whose aliases cannot be listed is treated as having no key entries.
     */
    private boolean containsKeyEntry(@NotNull KeyStore keyStore) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                if (keyStore.isKeyEntry(alias)) {
                    return true;
                }
            }
        } catch (KeyStoreException ignored) {
            logger.debug("failed to iterate through keystore aliases", ignored);
        }

        return false;
    }

    /**
     * Saves just loaded key store.
     *
     * @throws IOException              if it's impossible to write to key store file
     * @throws CertificateException     if any certificates could not be loaded from keystore
     * @throws NoSuchAlgorithmException if the JKS keystore cannot be found
     * @throws KeyStoreException        if the JKS keystore has not been initialized
     */
    public void saveKeyStore() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // Writes the whole in-memory store, including key entries copied earlier but not yet
        // saved.
        KeystoreUtil.saveKeyStore(keyStore, keyStorePath, keyStorePassword);
    }

    /**
     * Returns stored key store.
     *
     * @return key store.
     */
    @NotNull
    public KeyStore getKeyStore() {
        // The live instance. Changes made through it are not reflected in the certificate cache.
        return keyStore;
    }

    @NotNull
    public Path getKeyStorePath() {
        return keyStorePath;
    }

    @NotNull
    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
