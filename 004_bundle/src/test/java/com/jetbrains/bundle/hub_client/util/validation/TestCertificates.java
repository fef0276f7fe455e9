/*
 * Builds a PKCS12 key store with a new EC key pair and a certificate signed by that same key. The
 * HTTPS StandInHub serves it, and the tests read the certificate back from the store by its alias
 * to compare fingerprints or to trust it.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Generates a self-signed server certificate for 127.0.0.1 / localhost.
 */
final class TestCertificates {
    /**
     * Protects the "server" key entry; StandInHub is given the same value to read that entry.
     */
    static final String PASSWORD = "changeit";

    private TestCertificates() {
    }

    /** @return a keystore whose only entry, "server", holds the key and the self-signed certificate */
    static KeyStore selfSignedServerKeyStore() throws Exception {
        return selfSignedServerKeyStore("CN=localhost, O=Stand-in Hub");
    }

    /**
     * Uses a 256-bit EC key with the current time in ms as serial, and makes the certificate valid
     * from 60,000 ms before now to 86,400,000 ms (one day) after.
     */
    static KeyStore selfSignedServerKeyStore(String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 86_400_000), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null gives an empty store, which is required before any entry can be set.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{certificate});
        return keyStore;
    }

    /**
     * Relies on the "server" alias set above.
     */
    static X509Certificate certificate(KeyStore serverKeyStore) throws Exception {
        return (X509Certificate) serverKeyStore.getCertificate("server");
    }
}
