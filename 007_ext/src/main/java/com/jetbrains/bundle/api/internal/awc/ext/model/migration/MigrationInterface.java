package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

/**
 * Read-only view of a migration; Migration implements it and adds the setters.
 */
public interface MigrationInterface {
    String getExternalHubUrl();

    /**
     * Hub home url, without starting path.
     */
    String getExternalHubHomeUrl();

    /**
     * True if the requested hub returned its home url.
     */
    boolean isExternalHubHubHomeUrlAvailable();

    String getExternalHubServiceId();

    boolean isActive();

    String getExternalHubMigrationId();

    String getExternalHubServiceSecret();

    /**
     * May be null when no status has been set.
     */
    MigrationStatusInterface getStatus();

    String getBackupFilePath();

    boolean isServiceVerified();

    boolean isRelinkAfterImport();
}
