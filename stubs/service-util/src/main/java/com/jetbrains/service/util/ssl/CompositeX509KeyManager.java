/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Key manager over several key managers (one per keystore): the first that has an answer gives it.
 * Remembers the last client-certificate request.
 */
public class CompositeX509KeyManager extends X509ExtendedKeyManager {
    @NotNull
    private final List<X509KeyManager> myKeyManagers;
    @Nullable
    private volatile CertRequestInfo myLastCertRequestInfo;

    public CompositeX509KeyManager(@NotNull List<X509KeyManager> keyManagers) {
        myKeyManagers = new ArrayList<>(keyManagers);
    }

    /**
     * @return the last client-certificate request, null if no server has asked for a client certificate
     */
    @Nullable
    public CertRequestInfo getLastCertRequestInfo() {
        return myLastCertRequestInfo;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        String alias = null;
        for (X509KeyManager keyManager : myKeyManagers) {
            alias = keyManager.chooseClientAlias(keyTypes, issuers, socket);
            if (alias != null) {
                break;
            }
        }
        myLastCertRequestInfo = new CertRequestInfo(keyTypes, issuers, alias);
        return alias;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        String alias = null;
        for (X509KeyManager keyManager : myKeyManagers) {
            alias = keyManager instanceof X509ExtendedKeyManager
                    ? ((X509ExtendedKeyManager)keyManager).chooseEngineClientAlias(keyTypes, issuers, engine)
                    : keyManager.chooseClientAlias(keyTypes, issuers, null);
            if (alias != null) {
                break;
            }
        }
        myLastCertRequestInfo = new CertRequestInfo(keyTypes, issuers, alias);
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        for (X509KeyManager keyManager : myKeyManagers) {
            String alias = keyManager.chooseServerAlias(keyType, issuers, socket);
            if (alias != null) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        for (X509KeyManager keyManager : myKeyManagers) {
            String alias = keyManager instanceof X509ExtendedKeyManager
                           ? ((X509ExtendedKeyManager)keyManager).chooseEngineServerAlias(keyType, issuers, engine)
                           : keyManager.chooseServerAlias(keyType, issuers, null);
            if (alias != null) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        List<String> aliases = new ArrayList<>();
        for (X509KeyManager keyManager : myKeyManagers) {
            String[] managerAliases = keyManager.getClientAliases(keyType, issuers);
            if (managerAliases != null) {
                aliases.addAll(Arrays.asList(managerAliases));
            }
        }
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        List<String> aliases = new ArrayList<>();
        for (X509KeyManager keyManager : myKeyManagers) {
            String[] managerAliases = keyManager.getServerAliases(keyType, issuers);
            if (managerAliases != null) {
                aliases.addAll(Arrays.asList(managerAliases));
            }
        }
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        for (X509KeyManager keyManager : myKeyManagers) {
            X509Certificate[] chain = keyManager.getCertificateChain(alias);
            if (chain != null) {
                return chain;
            }
        }
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        for (X509KeyManager keyManager : myKeyManagers) {
            PrivateKey key = keyManager.getPrivateKey(alias);
            if (key != null) {
                return key;
            }
        }
        return null;
    }
}
