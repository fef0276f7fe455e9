/*
 * Builds HTTPS Hub clients whose SSL context combines an optional additional keystore with an
 * in-memory temporary keystore, validates each client with a service credentials check, and caches
 * validated clients by URL. When a handshake fails, it briefly trusts the server's leaf
 * certificate and checks again, to tell an untrusted server certificate apart from other failures.
 * It also detects a client certificate the server asked for but that was not found, and
 * redirecting URLs, each reported as its own HubUrlValidationException subtype. The composite
 * managers are rebuilt for each build and record the last certificate request and the last checked
 * chain. Validation reads those records right after a check, which is why builds run under one
 * monitor.
 */
package com.jetbrains.bundle.hub_client.util;

import com.jetbrains.bundle.hub_client.util.validation.ClientCertificateRequiredException;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlRedirectionException;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidationException;
import com.jetbrains.bundle.hub_client.util.validation.UntrustedServerCertificateException;
import com.jetbrains.service.util.ssl.CertRequestInfo;
import com.jetbrains.service.util.ssl.CompositeX509KeyManager;
import com.jetbrains.service.util.ssl.CompositeX509TrustManager;
import com.jetbrains.service.util.ssl.KeystoreUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.ws.rs.RedirectionException;
import javax.ws.rs.client.ClientBuilder;

import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubClientProvider {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by the exact URL string. Only clients that passed validation are stored.
     */
    private final ConcurrentHashMap<String, HubClient> hubClients = new ConcurrentHashMap<>();

    /**
     * Serializes building, so concurrent first requests for a URL build once. It also keeps the
     * shared managers and the temporary keystore from being used by two builds at the same time.
     */
    private final Object hubClientsMonitor = new Object();

    /**
     * Replaced on every build. After a check, its getLastCertRequestInfo shows whether the server
     * asked for a client certificate and whether an alias was chosen.
     */
    private CompositeX509KeyManager compositeX509KeyManager;
    private CompositeX509TrustManager compositeX509TrustManager;
    private KeyStore additionalKeyStore;
    private String additionalKeyStorePassword;
    /**
     * Empty apart from the short window when a server certificate is added for the second check in
     * buildAndValidateHubClient.
     */
    private KeyStore temporaryKeyStore;

    /**
     * Values are in milliseconds, read from system properties when the instance is created.
     * Integer.getInteger falls back to 15000 when the property is absent or not a number.
     */
    private int hubConnectionTimeoutInMillis = Integer.getInteger("bundle.hub.connection.timeout", 15_000);

    private int hubReadTimeoutInMillis = Integer.getInteger("bundle.hub.read.timeout", 15_000);

    /**
     * No additional keystore, so the trust material comes from the temporary keystore alone.
     */
    public HubClientProvider() {
        this(null, null);
    }

    public HubClientProvider(@Nullable KeyStore additionalKeyStore, @Nullable String additionalKeyStorePassword) {
        this.additionalKeyStore = additionalKeyStore;
        this.additionalKeyStorePassword = additionalKeyStorePassword;
        // Created eagerly, so a keystore failure surfaces from the constructor as a
        // RuntimeException.
        createTemporaryKeyStore();
    }

    /**
     * Called at the start of every build, so each new client gets freshly built managers over the
     * additional and temporary keystores.
     */
    private void rebuildCompositeManagers() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        compositeX509KeyManager = KeystoreUtil.buildCompositeKeyManager(additionalKeyStore, additionalKeyStorePassword, temporaryKeyStore);
        compositeX509TrustManager = KeystoreUtil.buildCompositeTrustManager(new KeyStore[] {additionalKeyStore, temporaryKeyStore});
    }

    private void createTemporaryKeyStore() {
        try {
            temporaryKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initializes an empty keystore, which is needed before
            // entries can be added.
            temporaryKeyStore.load(null, null);
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
            throw new RuntimeException("SSL settings exception: " + e.getMessage(), e);
        }
    }

    /**
     * Builds and validates hub client instance.
     *
     * @param hubUrl key to cache the result.
     * @return validated hub client.
     * @throws HubUrlValidationException if hub credentials were found to be invalid or if an error occurred during connecting to it.
     */
    @NotNull
    public HubClient getHubClient(String hubUrl) throws HubUrlValidationException {
        return validateAndRememberHubClient(hubUrl, false);
    }

    @NotNull
    public HubClient validateAndRememberHubClient(String hubUrl, boolean replaceIfAdded) throws HubUrlValidationException {
        HubClient hubClient = hubClients.get(hubUrl);
        if (hubClient == null || replaceIfAdded) {
            synchronized (hubClientsMonitor) {
                hubClient = hubClients.get(hubUrl);
                if (hubClient == null || replaceIfAdded) {
                    hubClient = buildAndValidateHubClient(hubUrl);
                    hubClients.put(hubUrl, hubClient);
                }
            }
        }
        return hubClient;
    }

    private HubClient buildHubClient(@NotNull String hubUrl) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        rebuildCompositeManagers();

        SSLContext context = SSLContext.getInstance("SSL");
        // A null SecureRandom makes the context use the default source.
        context.init(new KeyManager[] {compositeX509KeyManager}, new TrustManager[] {compositeX509TrustManager}, null);
        ClientBuilder clientBuilder = ClientBuilder.newBuilder();
        clientBuilder.sslContext(context);
        // The JAX-RS ClientBuilder carrying the SSL context is what applies the composite managers
        // to this Hub client's connections.
        HubClient.HubClientBuilder hubClientBuilder = HubClient.Companion.builder(clientBuilder).baseUrl(hubUrl);
        hubClientBuilder.connectTimeout(hubConnectionTimeoutInMillis);
        hubClientBuilder.readTimeout(hubReadTimeoutInMillis);

        return hubClientBuilder.build();
    }

    private HubClient buildAndValidateHubClient(@NotNull String hubUrl) throws HubUrlValidationException {
        HubClient hubClient;
        try {
            hubClient = buildHubClient(hubUrl);

            // The credentials check serves as the probe, and its status decides the outcome. Its
            // side effects on the managers are read in the cases below.
            ServiceCredentialsValidationResult checkResult = hubClient.getAccountsClient().checkServiceCredentials();

            switch (checkResult.getStatus()) {
                // SERVICE_CREDENTIALS_UNDEFINED is accepted the same as OK. Either status ends
                // validation successfully.
                case OK:
                case SERVICE_CREDENTIALS_UNDEFINED:
                    return hubClient;
                case WRONG_URL: {
                    // The server requested a client certificate but the key manager found no alias
                    // for it. This is reported as a missing client certificate rather than a wrong
                    // URL.
                    CertRequestInfo lastCertRequestInfo = compositeX509KeyManager.getLastCertRequestInfo();
                    if (lastCertRequestInfo != null && lastCertRequestInfo.getAlias() == null) {
                        LOG.debug("ClientCertificateRequiredException in buildAndValidateHubClient. Hub url {}", hubUrl);
                        throw new ClientCertificateRequiredException("Client SSL certificate not found. Please, provide additional keystore with required certificate.", checkResult.getStatus(), checkResult.getCause(), lastCertRequestInfo);
                    }

                    Throwable cause = checkResult.getCause();
                    // A redirect is reported separately. Any other WRONG_URL cause breaks out to
                    // the generic exception after the switch.
                    if (cause instanceof RedirectionException) {
                        RedirectionException exception = (RedirectionException) cause;
                        LOG.debug("RedirectionException in buildAndValidateHubClient. Hub url {}", hubUrl, exception);
                        throw new HubUrlRedirectionException("Hub URL must not response with redirect: " + checkResult.getMessage(), checkResult.getStatus(), exception);
                    }
                    break;
                }
                case CANT_CONNECT:
                    // Only a handshake failure gets the retry. In that case the leaf of the chain
                    // the trust manager last saw is the candidate to trust.
                    if (checkResult.getCause() instanceof SSLHandshakeException) {
                        X509Certificate[] lastCheckedChain = compositeX509TrustManager.getLastCheckedChain();
                        // we could add one more check to ensure lastCheckedChain[0] is designated to hubUrl
                        if (lastCheckedChain != null && lastCheckedChain.length > 0 && lastCheckedChain[0] != null) {
                            X509Certificate certificate = lastCheckedChain[0];
                            // The alias joins the URL and the certificate serial number, so it is
                            // unique per URL and certificate.
                            String alias = hubUrl + "-" + certificate.getSerialNumber();
                            temporaryKeyStore.setCertificateEntry(alias, certificate);
                            // The client is rebuilt with the leaf trusted and checked again. The
                            // entry is then deleted so that the temporary trust does not carry
                            // into later builds.
                            hubClient = buildHubClient(hubUrl);
                            ServiceCredentialsValidationResult secondCheckResult = hubClient.getAccountsClient().checkServiceCredentials();
                            temporaryKeyStore.deleteEntry(alias);

                            switch (secondCheckResult.getStatus()) {
                                // The connection works once the leaf is trusted, so trust was the
                                // only problem. The fuller chain goes into the exception, and the
                                // last argument is true only when an issuer was appended.
                                case OK:
                                case SERVICE_CREDENTIALS_UNDEFINED:
                                    X509Certificate[] untrustedChain = buildFullUntrustedChain(lastCheckedChain);
                                    LOG.debug("UntrustedServerCertificateException in buildAndValidateHubClient. Hub url {}", hubUrl);
                                    throw new UntrustedServerCertificateException("Server SSL certificate not trusted.", checkResult.getStatus(), checkResult.getCause(), untrustedChain, untrustedChain.length > lastCheckedChain.length);
                                case WRONG_URL:
                                    CertRequestInfo lastCertRequestInfo = compositeX509KeyManager.getLastCertRequestInfo();
                                    // Trusting the server revealed that a client certificate is
                                    // also required. Otherwise the break leads to the generic
                                    // exception built from the first result.
                                    if (lastCertRequestInfo != null && lastCertRequestInfo.getAlias() == null) {
                                        LOG.debug("ClientCertificateRequiredException in buildAndValidateHubClient. Hub url {}", hubUrl);
                                        throw new ClientCertificateRequiredException("Client SSL certificate not found. Please, provide additional keystore with required certificate.", secondCheckResult.getStatus(), secondCheckResult.getCause(), lastCertRequestInfo);
                                    }
                                    break;
                                default:
                                    // Other outcomes replace the first result, so the thrown
                                    // exception describes the second attempt.
                                    checkResult = secondCheckResult;
                                    break;
                            }
                        }
                    }
                    // Also reached by CANT_CONNECT without a handshake cause, or when the chain is
                    // empty.
                    LOG.debug("Cannot connect to Hub url {}. Status {}: {}. Reason: {}", hubUrl, checkResult.getStatus().name(), checkResult.getStatus().getMessage(), checkResult.getCause());
                    throw new HubUrlValidationException(checkResult.getMessage(), checkResult.getStatus(), checkResult.getCause());
            }

            // Reached by the WRONG_URL break and by any status the switch does not list.
            LOG.debug("Cannot use url {}. Status {}: {}. Reason: {}", hubUrl, checkResult.getStatus().name(), checkResult.getStatus().getMessage(), checkResult.getCause());

            String checkResultMessage = checkResult.getMessage();
            throw new HubUrlValidationException(
                    (checkResultMessage != null && checkResultMessage.startsWith("Unknown target response")) ? "Unknown target response" : checkResultMessage,
                    checkResult.getStatus(),
                    checkResult.getCause());

        } catch (HubUrlValidationException e) {
            LOG.debug("Rethrow HubUrlValidationException in buildAndValidateHubClient. Hub url {}", hubUrl, e);
            throw e;
        } catch (Exception e) {
            LOG.debug("Exception in buildAndValidateHubClient. Hub url {}", hubUrl, e);
            throw new HubUrlValidationException(e.getMessage(), ServiceCredentialsValidationResult.Status.OTHER, e);
        }
    }

    /**
     * Tries to extend the chain past its last certificate. A self-signed end is returned
     * unchanged. Otherwise the accepted issuers are scanned for one whose issuer name equals the
     * chain end's issuer name and whose public key verifies the chain end. The first match is
     * appended, so a 2-certificate chain becomes 3. When nothing matches, the input array is
     * returned.
     */
    private X509Certificate[] buildFullUntrustedChain(X509Certificate[] lastCheckedChain) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        X509Certificate lastChainCertificate = lastCheckedChain[lastCheckedChain.length - 1];
        LOG.debug("Try to verify last certificate: " + lastChainCertificate.getSubjectDN().getName());

        if (isSelfSigned(lastChainCertificate)) {
            LOG.debug("last certificate is self-signed!");
            return lastCheckedChain;
        }

        String issuerName = lastChainCertificate.getIssuerDN().getName();
        LOG.debug("Expected issuer: " + issuerName);

        X509Certificate[] acceptedIssuers = compositeX509TrustManager.getAcceptedIssuers();

        for (X509Certificate issuer : acceptedIssuers) {
            if (issuer.getIssuerDN().getName().equals(issuerName)) {
                try {
                    PublicKey publicKey = issuer.getPublicKey();
                    lastChainCertificate.verify(publicKey);
                    LOG.debug("Found! " + issuer.getIssuerDN().getName());

                    X509Certificate[] chain = new X509Certificate[lastCheckedChain.length + 1];
                    System.arraycopy(lastCheckedChain, 0, chain, 0, lastCheckedChain.length);
                    chain[lastCheckedChain.length] = issuer;
                    return chain;
                } catch (SignatureException | InvalidKeyException | NoSuchProviderException exception) {
                    LOG.trace("Cannot verify with " + issuer.getIssuerDN().getName());
                }
            }
        }
        return lastCheckedChain;
    }

    /**
     * A certificate counts as self-signed when its own public key verifies its signature. A
     * signature or key mismatch gives false, while other verification errors propagate.
     */
    private boolean isSelfSigned(X509Certificate cert)
            throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException {
        try {
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException | InvalidKeyException sigEx) {
            return false;
        }
    }
}
