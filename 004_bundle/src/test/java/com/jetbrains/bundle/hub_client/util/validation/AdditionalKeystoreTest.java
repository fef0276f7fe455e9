/*
 * Tests AdditionalKeystore, the on-disk key store of extra trusted certificates kept under their
 * SHA-1 fingerprints. Each check reopens the file in a new instance so that only what was saved is
 * seen. The first test runs an HTTPS StandInHub with a self-signed certificate and shows that
 * HubUrlValidator accepts it only while the certificate is in the store. The others cover removing
 * an entry written under a foreign alias and refusing a fingerprint that does not match the
 * certificate.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.stubs.hub.StandInHub;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdditionalKeystoreTest {
    /**
     * The same password opens the key store file and is given to HubClientProvider together with
     * the loaded KeyStore.
     */
    private static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Validates the hub URL with a client provider that trusts the given store's certificates, and
     * collects any error under the "hubUrl" field.
     */
    private static ValidationResult validate(StandInHub hub, AdditionalKeystore keystore) {
        ValidationResult result = new ValidationResult();
        new HubUrlValidator(new HubClientProvider(keystore.getKeyStore(), PASSWORD), "Product").validate(hub.getUrl(), result, "hubUrl", false);
        return result;
    }

    @Test
    public void trustsHubCertificateFromAdditionUntilRemoval() throws Exception {
        KeyStore serverKeyStore = TestCertificates.selfSignedServerKeyStore();
        CertificateInfo certificate = new CertificateInfo(TestCertificates.certificate(serverKeyStore));
        String fingerprint = certificate.getFingerprintSHA1();
        // The "conf" directory does not exist yet in the fresh temporary folder, and the reload
        // below must still find the saved file.
        Path path = folder.getRoot().toPath().resolve("conf/keystore.jks");
        StandInHub hub = new StandInHub(0, serverKeyStore, TestCertificates.PASSWORD);
        try {
            new AdditionalKeystore(path, PASSWORD).setCertificate(fingerprint, certificate);

            // A new instance reads the file back, showing that setCertificate saved the entry
            // under its fingerprint.
            AdditionalKeystore saved = new AdditionalKeystore(path, PASSWORD);
            assertEquals(Collections.singleton(fingerprint), saved.getFingerprints());
            ValidationResult result = validate(hub, saved);
            assertFalse(result.toString(), result.hasErrors());

            // Removal goes through the instance that loaded the entry; the reload shows it was
            // saved, and validation then fails with UNTRUSTED_CERTIFICATE.
            saved.removeCertificate(fingerprint);
            AdditionalKeystore emptied = new AdditionalKeystore(path, PASSWORD);
            assertTrue(emptied.getFingerprints().isEmpty());
            assertEquals(ValidationResult.Error.UNTRUSTED_CERTIFICATE.name(), validate(hub, emptied).getErrorForField("hubUrl").getError());
        } finally {
            hub.stop();
        }
    }

    @Test
    public void removesCertificateStoredUnderItsOwnAlias() throws Exception {
        // The store is written with the plain KeyStore API under the alias "hub" rather than a
        // fingerprint, and with a subject whose O value contains an escaped comma.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("hub", TestCertificates.certificate(TestCertificates.selfSignedServerKeyStore("CN=hub, O=Acme\\, Inc.")));
        Path path = folder.getRoot().toPath().resolve("keystore.jks");
        try (OutputStream out = Files.newOutputStream(path)) {
            store.store(out, PASSWORD.toCharArray());
        }

        AdditionalKeystore loaded = new AdditionalKeystore(path, PASSWORD);
        CertificateInfo certificate = loaded.getCertificates()[0];
        // The subject details give the O value with the escape removed.
        assertEquals("Acme, Inc.", certificate.getSubjectDetails().get("O"));
        // Removal by fingerprint must find the entry even though it was stored under the alias
        // "hub", and the reload shows it is gone from disk.
        loaded.removeCertificate(certificate.getFingerprintSHA1());
        assertTrue("the certificate came back on reload", new AdditionalKeystore(path, PASSWORD).getFingerprints().isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesCertificateUnderOtherFingerprint() throws Exception {
        CertificateInfo certificate = new CertificateInfo(TestCertificates.certificate(TestCertificates.selfSignedServerKeyStore()));
        // "00:11:22" is not this certificate's fingerprint, so saving under it must throw
        // IllegalArgumentException.
        new AdditionalKeystore(folder.getRoot().toPath().resolve("keystore.jks"), PASSWORD).setCertificate("00:11:22", certificate);
    }
}
