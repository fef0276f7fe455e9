/*
 * Stand-in for the JetBrains service utility library: written from its callers, not the original.
 */
package com.jetbrains.service.util.ssl;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A client-certificate request of a TLS server: the key types and issuers it accepts, and the alias of the client key
 * that was chosen (null if no key matched).
 */
public class CertRequestInfo {
    @NotNull
    private final List<String> myKeyTypes;
    @NotNull
    private final List<String> myIssuers = new ArrayList<>();
    @Nullable
    private final String myAlias;

    public CertRequestInfo(@Nullable String[] keyTypes, @Nullable Principal[] issuers, @Nullable String alias) {
        myKeyTypes = keyTypes != null ? Arrays.asList(keyTypes) : Collections.emptyList();
        if (issuers != null) {
            for (Principal issuer : issuers) {
                myIssuers.add(issuer.getName());
            }
        }
        myAlias = alias;
    }

    @Nullable
    public String getAlias() {
        return myAlias;
    }

    @Override
    public String toString() {
        return String.format("CertRequestInfo{keyTypes=%s, issuers=%s, alias=%s}", myKeyTypes, myIssuers, myAlias);
    }
}
