/*
 * Snapshot of the running product, as returned by ServicesInformationProvider.getProductState. It
 * holds startup and wizard flags, product names, the logs directory, the default service URL, a
 * run identifier and the bundle base context. Every field is set once in the constructor and read
 * through plain getters.
 */
package com.jetbrains.bundle.api.internal.services.model;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ProductState {
    private final boolean myIsWizardFlag;
    private final boolean myIsStartingFlag;
    @NotNull
    private final String myProductName;
    @NotNull
    private final String myProductPresentationName;
    @NotNull
    private File myLogsDirectory;
    @NotNull
    private final String myDefaultServiceUrl;
    @NotNull
    private final String myBundleBaseContext;
    private final String myRunId;

    /**
     * The two booleans come first, with starting before wizard, which is the reverse of the field
     * declaration order. Swapping them at a call site still compiles and silently mixes up
     * isStarting and isWizard.
     */
    public ProductState(boolean isStarting,
                        boolean isWizard,
                        @NotNull String productName,
                        @NotNull String productPresentationName,
                        @NotNull File logsDirectory,
                        @NotNull String defaultServiceUrl,
                        @NotNull String runId,
                        @NotNull String bundleBaseContext) {
        myIsStartingFlag = isStarting;
        myIsWizardFlag = isWizard;
        myProductName = productName;
        myProductPresentationName = productPresentationName;
        myLogsDirectory = logsDirectory;
        myDefaultServiceUrl = defaultServiceUrl;
        myRunId = runId;
        myBundleBaseContext = bundleBaseContext;
    }

    public boolean isStarting() {
        return myIsStartingFlag;
    }

    public boolean isWizard() {
        return myIsWizardFlag;
    }

    @NotNull
    public String getProductName() {
        return myProductName;
    }

    @NotNull
    public String getProductPresentationName() {
        return myProductPresentationName;
    }

    @NotNull
    public File getLogsDirectory() {
        return myLogsDirectory;
    }

    @NotNull
    public String getDefaultServiceUrl() {
        return myDefaultServiceUrl;
    }

    @NotNull
    public String getRunId() {
        return myRunId;
    }

    @NotNull
    public String getBundleBaseContext() {
        return myBundleBaseContext;
    }
}
