package com.jetbrains.bundle.dist;

import com.jetbrains.bundle.client.BundleClientImpl;
import com.jetbrains.bundle.client.CertificateAuthSettingsClient;
import com.jetbrains.bundle.client.model.CertificateAuthSettingsJSON;
import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The bundle in secure mode: HTTPS from a PEM key and chain or from a keystore, client-certificate authentication,
 * and trusting an external Hub's certificate.
 */
public class TlsInstallationTest extends InstallationTestBase {
    /**
     * Serials start at the current time in milliseconds and grow by one per certificate, so
     * certificates made in one run get distinct serials.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /**
     * The CA signs itself and the server certificate; both are remade before each test.
     */
    private KeyPair caKeys;
    private X509Certificate ca;
    private KeyPair serverKeys;
    private X509Certificate server;
    /** Trusts {@link #ca} only. */
    private SSLContext client;
    private SSLSocketFactory defaultSocketFactory;

    @Before
    public void makeCertificates() throws Exception {
        caKeys = newKeyPair();
        // Subject and issuer are both CN=Test CA and it is signed with its own keys, so the CA is
        // self-signed and carries basicConstraints.
        ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys, true);
        serverKeys = newKeyPair();
        server = certificate("CN=127.0.0.1", serverKeys, "CN=Test CA", caKeys, false);
        // A null key means this context offers no client certificate.
        client = sslContext(null, ca);
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @After
    public void restoreDefaultSocketFactory() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
    }

    @Test
    public void pemKeyAndChainServeHttpsWithHttp2AndRedirectFromHttp() throws Exception {
        // A second free port for the plain HTTP listener that redirects to HTTPS.
        int httpPort = freePort();
        Map<String, String> properties = pemSettings();
        properties.put("tls-redirect-from-http-flag", "true");
        properties.put("tls-redirect-from-http-listen-port", String.valueOf(httpPort));
        // base-url is left out of the first configure so that the bundle sets it itself, which
        // must be https; a second configure then sets it.
        String baseUrl = properties.remove("base-url");
        configure(properties);
        assertEquals("https", new URL(bundleProperties().getProperty("base-url")).getProtocol());
        configure(Collections.singletonMap("base-url", baseUrl));
        // The second configure passes only base-url, and the private key file path from the first
        // is no longer stored in bundle.properties.
        assertNull("the key file setting was kept", bundleProperties().getProperty("tls-server-cert-private-key-file"));
        finishWizard();

        RunningService bundle = start(StartKind.NORMAL, null);
        try {
            HttpsURLConnection connection = https("/bundle/backend/api/bundleBackendStatus");
            assertEquals(200, connection.getResponseCode());
            Certificate[] chain = connection.getServerCertificates();
            // The chain is expected as the server certificate first, then the CA from the chain
            // file.
            assertEquals(server, chain[0]);
            assertEquals(ca, chain[1]);
            // h2 is offered before http/1.1, and the bundle must choose h2.
            assertEquals("h2", negotiatedProtocol(client, "h2", "http/1.1"));

            // Plain HTTP on the redirect port; the Location must keep the path and point to the
            // HTTPS port.
            HttpURLConnection plain = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/bundle/admin").openConnection();
            plain.setInstanceFollowRedirects(false);
            assertEquals(302, plain.getResponseCode());
            assertEquals("https://127.0.0.1:" + port + "/bundle/admin", plain.getHeaderField("Location"));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void keystoreServesHttps() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty keystore in memory.
        keyStore.load(null, null);
        // The key password keypass differs from the store password storepass, so both settings
        // below are needed.
        keyStore.setKeyEntry("server", serverKeys.getPrivate(), "keypass".toCharArray(), new Certificate[] {server, ca});
        // Written in the temporary folder next to home, not inside the installation copy.
        Path keyStoreFile = tmp.getRoot().toPath().resolve("server.p12");
        try (OutputStream out = Files.newOutputStream(keyStoreFile)) {
            keyStore.store(out, "storepass".toCharArray());
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("listen-port", String.valueOf(port));
        properties.put("base-url", "https://127.0.0.1:" + port);
        properties.put("secure-mode", "tls");
        properties.put("tls-server-cert-keystore-file", keyStoreFile.toString());
        properties.put("tls-server-cert-keystore-password", "storepass");
        properties.put("tls-server-cert-keystore-key-alias", "server");
        properties.put("tls-server-cert-keystore-key-password", "keypass");
        configure(properties);
        finishWizard();

        RunningService bundle = start(StartKind.NORMAL, null);
        try {
            HttpsURLConnection connection = https("/bundle/backend/api/bundleBackendStatus");
            assertEquals(200, connection.getResponseCode());
            assertEquals(server, connection.getServerCertificates()[0]);
            assertNotNull("the bundled Hub was not configured over HTTPS",
                          properties(home.resolve("conf/internal/services/bundle-hub-configurator/hub-config.properties")).getProperty("service.hub.id"));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void clientCertificateAuthSettingsRoundTripAndSurviveRestart() throws Exception {
        configure(pemSettings());
        finishWizard();
        KeyPair clientKeys = newKeyPair();
        // A client context whose key entry is the key pair followed by a CN=user certificate
        // issued by the test CA; it also trusts the CA.
        SSLContext clientWithCertificate = sslContext(
            new Object[] {clientKeys, certificate("CN=user", clientKeys, "CN=Test CA", caKeys, false)}, ca);
        // The CA's PEM text is built from its Base64 DER on a single line between the markers,
        // which the X.509 CertificateFactory accepts.
        String caPem = "-----BEGIN CERTIFICATE-----\n" + Base64.getEncoder().encodeToString(ca.getEncoded()) + "\n-----END CERTIFICATE-----";

        RunningService bundle = start(StartKind.NORMAL, null);
        // Sets the JVM-wide default HTTPS factory to trust the test CA before the backend client
        // is used; restoreDefaultSocketFactory resets it afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        try {
            CertificateAuthSettingsClient settings = backendClient().getCertificateAuthSettingsClient();
            assertFalse(settings.getSettings().isEnabled());
            // Before enabling, the handshake sends no client certificate.
            assertFalse("a client certificate was asked for", sendsClientCertificate(clientWithCertificate));

            // Enables the feature with the CA's PEM as the only accepted issuer; the answer lists
            // the stored certificates as Base64 DER, which certificates() turns back into
            // Certificate objects.
            CertificateAuthSettingsJSON enabled = settings.updateSettings(new CertificateAuthSettingsJSON(true, Collections.singletonList(caPem)));
            assertTrue(enabled.isEnabled());
            assertEquals(Collections.singletonList(ca), certificates(enabled.getCertBase64Der()));
            assertTrue("no client certificate issued by the CA was asked for", sendsClientCertificate(clientWithCertificate));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
        // Read after shutdown, to show that the enabled flag was saved in client_auth.properties.
        assertEquals("true", properties(home.resolve("conf/internal/services/bundleProcess/client_auth.properties")).getProperty("client.auth.enabled"));

        bundle = start(StartKind.NORMAL, null);
        try {
            CertificateAuthSettingsClient settings = backendClient().getCertificateAuthSettingsClient();
            CertificateAuthSettingsJSON afterRestart = settings.getSettings();
            assertTrue(afterRestart.isEnabled());
            assertEquals(Collections.singletonList(ca), certificates(afterRestart.getCertBase64Der()));
            assertTrue(sendsClientCertificate(clientWithCertificate));

            // Disabling with an empty list stops the certificate request within the same run,
            // without a restart.
            assertFalse(settings.updateSettings(new CertificateAuthSettingsJSON(false, Collections.emptyList())).isEnabled());
            assertFalse(sendsClientCertificate(clientWithCertificate));
        } finally {
            bundle.shutdown(new ShutdownContext(true, AppExitCode.EXIT, null));
        }
    }

    @Test
    public void trustedExternalHubCertificateGoesToTheAdditionalKeystore() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpsServer hub = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server presents the server certificate and the CA, so the chain seen has two
        // certificates.
        hub.setHttpsConfigurator(new HttpsConfigurator(sslContext(new Object[] {serverKeys, server, ca}, ca)));
        // Serves only this path, with a fixed JSON scope.
        hub.createContext("/hub/api/rest/oauth2/scope", exchange -> {
            byte[] answer = "{\"scope\":\"0-0-0-0-0\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is declared up front, so exactly answer.length bytes must follow.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        hub.start();
        try {
            Map<String, String> properties = new HashMap<>();
            properties.put("listen-port", String.valueOf(port));
            properties.put("hub.disabled", "true");
            properties.put("hub-url", "https://127.0.0.1:" + hub.getAddress().getPort() + "/hub");
            properties.put("trust-external-hub", "true");
            // The server only has to run during configure, and it is stopped right after in
            // finally.
            configure(properties);
        } finally {
            hub.stop(0);
        }
        assertNull("the one-shot request was kept", bundleProperties().getProperty("trust-external-hub"));

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(home.resolve("conf/internal/keystore.jks"))) {
            // The additional keystore is a JKS file whose password is stored in bundle.properties.
            keyStore.load(in, bundleProperties().getProperty("additional-keystore-password").toCharArray());
        }
        int imported = 0;
        for (String alias : Collections.list(keyStore.aliases())) {
            // Only aliases with the hubext- prefix count; each must hold the server or the CA
            // certificate, and there must be exactly two.
            if (alias.startsWith("hubext-")) {
                assertTrue(alias, keyStore.getCertificate(alias).equals(server) || keyStore.getCertificate(alias).equals(ca));
                imported++;
            }
        }
        assertEquals("the Hub's chain was not imported", 2, imported);
    }

    private Map<String, String> pemSettings() throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("listen-port", String.valueOf(port));
        properties.put("base-url", "https://127.0.0.1:" + port);
        properties.put("secure-mode", "tls");
        // Key, certificate and chain go to separate PEM files in the temporary folder, overwritten
        // on repeat calls.
        properties.put("tls-server-cert-private-key-file", writePem("server.key", serverKeys).toString());
        properties.put("tls-server-cert-file", writePem("server.crt", server).toString());
        properties.put("tls-server-cert-chain-file", writePem("chain.crt", ca).toString());
        return properties;
    }

    private BundleClientImpl backendClient() throws Exception {
        // The token file is read on each call, so the token of the current run is used.
        String token = properties(home.resolve("conf/internal/services/bundleBackend/backendToken.properties")).getProperty("backend-api-token");
        return new BundleClientImpl("https://127.0.0.1:" + port + "/bundle/backend", token);
    }

    private HttpsURLConnection https(String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + path).openConnection();
        // The CA-trusting context is used for this connection only, leaving the default factory
        // unchanged.
        connection.setSSLSocketFactory(client.getSocketFactory());
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /** @return the application protocol that the bundle chose with ALPN */
    private String negotiatedProtocol(SSLContext context, String... protocols) throws Exception {
        // A raw TLS socket on the bundle port, with no HTTP request, just to complete the
        // handshake.
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setApplicationProtocols(protocols);
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            // Returns the protocol chosen during the handshake, for example h2.
            return socket.getApplicationProtocol();
        }
    }

    /** @return whether the bundle asked for a client certificate that the context has, so that it was sent */
    private boolean sendsClientCertificate(SSLContext context) throws Exception {
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.startHandshake();
            // getLocalCertificates is null when no certificate was sent, which happens when the
            // server asked for none or for an issuer the context lacks.
            return socket.getSession().getLocalCertificates() != null;
        }
    }

    private static List<Certificate> certificates(List<String> pems) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Joins the PEMs with newlines into one stream; generateCertificates reads every
        // certificate in it, in order.
        return new ArrayList<>(factory.generateCertificates(new ByteArrayInputStream(String.join("\n", pems).getBytes(StandardCharsets.US_ASCII))));
    }

    /**
     * @param key a key pair followed by its certificate chain, or null for none
     */
    private static SSLContext sslContext(Object[] key, X509Certificate trusted) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("trusted", trusted);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (key != null) {
            // The entries after the key pair form the chain; for example, {keys, server, ca} gives
            // the chain {server, ca}.
            Certificate[] chain = new Certificate[key.length - 1];
            System.arraycopy(key, 1, chain, 0, chain.length);
            // The same password p is used for the key entry and for KeyManagerFactory.init, and
            // the two must match.
            keyStore.setKeyEntry("key", ((KeyPair) key[0]).getPrivate(), "p".toCharArray(), chain);
        }
        keyManagers.init(keyStore, "p".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Every key pair here is 2048-bit RSA.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, boolean isCa) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
            new X500Name(issuer), BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now.getTime() - 60_000L),
            new Date(now.getTime() + 86_400_000L), new X500Name(subject), subjectKeys.getPublic());
        if (isCa) {
            // A CA certificate gets critical basicConstraints with CA set to true; any other
            // certificate gets the IP subjectAltName 127.0.0.1.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        // Signed with the issuer's private key using SHA256withRSA, so the server certificate
        // chains to the CA key and the CA certificate is self-signed.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    private Path writePem(String name, Object object) throws Exception {
        StringWriter out = new StringWriter();
        // Closing the writer flushes the PEM text into the StringWriter before it is read.
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        Path file = tmp.getRoot().toPath().resolve(name);
        Files.write(file, out.toString().getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static int freePort() throws Exception {
        // The same free-port probe as the base class uses: bind port 0, read the port, close the
        // socket.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
