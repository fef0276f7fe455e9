/*
 * Holds a fixed snapshot of product state: whether the product is starting, its name and
 * presentation name, a default service URL, a run id and a proxy help link. Values are set once in
 * the constructor and only read afterwards.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model;

import org.jetbrains.annotations.NotNull;

public class ProductState {

    /**
     * The only field without a NotNull marker, since a primitive boolean cannot be null.
     */
    private final boolean isStarting;
    @NotNull private final String productName;
    @NotNull private final String productPresentationName;
    @NotNull private final String defaultServiceUrl;
    @NotNull private final String runId;
    @NotNull private final String proxyHelpLink;

    /**
     * Arguments are stored without checks, so the NotNull contracts on the getters hold only if
     * callers pass non-null strings.
     */
    public ProductState(boolean isStarting,
                        @NotNull String productName,
                        @NotNull String productPresentationName,
                        @NotNull String defaultServiceUrl,
                        @NotNull String runId,
                        @NotNull String proxyHelpLink
    ) {
        this.isStarting = isStarting;
        this.productName = productName;
        this.productPresentationName = productPresentationName;
        this.defaultServiceUrl = defaultServiceUrl;
        this.runId = runId;
        this.proxyHelpLink = proxyHelpLink;
    }

    public boolean isStarting() {
        return isStarting;
    }

    @NotNull
    public String getProductName() {
        return productName;
    }

    @NotNull
    public String getProductPresentationName() {
        return productPresentationName;
    }

    @NotNull
    public String getDefaultServiceUrl() {
        return defaultServiceUrl;
    }

    @NotNull
    public String getRunId() {
        return runId;
    }

    @NotNull
    public String getProxyHelpLink() {
        return proxyHelpLink;
    }

}
