/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Trust manager over several trust managers: a chain is trusted if any of them trusts it.
 * Remembers the last server chain it was asked about, trusted or not.
 */
public class CompositeX509TrustManager implements X509TrustManager {
    @NotNull
    private final List<X509TrustManager> myTrustManagers;
    @Nullable
    private volatile X509Certificate[] myLastCheckedChain;

    public CompositeX509TrustManager(@NotNull List<X509TrustManager> trustManagers) {
        myTrustManagers = new ArrayList<>(trustManagers);
    }

    /**
     * @return the chain of the last {@link #checkServerTrusted} call, null before any
     */
    @Nullable
    public X509Certificate[] getLastCheckedChain() {
        return myLastCheckedChain;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException lastError = new CertificateException("No trust manager trusts the client chain");
        for (X509TrustManager trustManager : myTrustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        throw lastError;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        myLastCheckedChain = chain;
        CertificateException lastError = new CertificateException("No trust manager trusts the server chain");
        for (X509TrustManager trustManager : myTrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        throw lastError;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : myTrustManagers) {
            issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
