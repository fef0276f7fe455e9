/*
 * Mutable record of a migration to an external hub. It holds the hub URL and home URL, the
 * migration id, the service id and secret, verified, active and relink flags, a backup file path
 * and the current status. Setters change fields in place. A caller that needs a copy unaffected by
 * later edits can use clone, which copies every field and gives the copy its own status instance.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

public class Migration implements MigrationInterface, Cloneable {

    private String externalHubUrl;
    private String externalHubMigrationId;
    private String externalHubServiceId;
    private String externalHubServiceSecret;
    private String externalHubHomeUrl;
    private boolean externalHubHubHomeUrlAvailable;
    private boolean isServiceVerified;

    private boolean isActive;

    private String backupFilePath;

    private MigrationStatus status;

    private boolean isRelinkAfterImport;

    /**
     * Field-by-field copy through Object.clone. Strings are shared, which is harmless since they
     * are immutable, and booleans are copied. Only status is replaced by status.clone(), so the
     * original and the copy do not share one status instance.
     */
    @Override
    public Migration clone() {
        try {
            Migration migration = (Migration) super.clone();
            // A null status stays null in the copy.
            if (status != null) {
                migration.setStatus(status.clone());
            }

            return migration;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("Can not clone migration object");
        }
    }

    @Override
    public String getExternalHubUrl() {
        return this.externalHubUrl;
    }

    @Override
    public String getExternalHubHomeUrl() {
        return this.externalHubHomeUrl;
    }

    @Override
    public boolean isExternalHubHubHomeUrlAvailable() {
        return externalHubHubHomeUrlAvailable;
    }

    public void setExternalHubUrl(String externalHubUrl) {
        this.externalHubUrl = externalHubUrl;
    }

    @Override
    public String getExternalHubServiceId() {
        return this.externalHubServiceId;
    }

    public void setExternalHubServiceId(String serviceId) {
        this.externalHubServiceId = serviceId;
    }

    @Override
    public boolean isActive() {
        return this.isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public String getExternalHubMigrationId() {
        return this.externalHubMigrationId;
    }

    public void setExternalHubMigrationId(String externalHubMigrationId) {
        this.externalHubMigrationId = externalHubMigrationId;
    }

    @Override
    public String getExternalHubServiceSecret() {
        return this.externalHubServiceSecret;
    }

    public void setExternalHubServiceSecret(String serviceSecret) {
        this.externalHubServiceSecret = serviceSecret;
    }

    /**
     * Narrows the interface's MigrationStatusInterface return type to MigrationStatus, which
     * requires MigrationStatus to implement that interface.
     */
    @Override
    public MigrationStatus getStatus() {
        return this.status;
    }

    public void setStatus(MigrationStatus status) {
        this.status = status;
    }

    @Override
    public String getBackupFilePath() {
        return this.backupFilePath;
    }

    public void setBackupFilePath(String backupFilePath) {
        this.backupFilePath = backupFilePath;
    }

    @Override
    public boolean isServiceVerified() {
        return this.isServiceVerified;
    }

    public void setIsServiceVerified(boolean isServiceVerified) {
        this.isServiceVerified = isServiceVerified;
    }

    @Override
    public boolean isRelinkAfterImport() {
        return this.isRelinkAfterImport;
    }

    public void setIsRelinkAfterImport(boolean isRelinkAfterImport) {
        this.isRelinkAfterImport = isRelinkAfterImport;
    }

    public void setExternalHubHomeUrl(String externalHubHomeUrl) {
        this.externalHubHomeUrl = externalHubHomeUrl;
    }

    public void setExternalHubHubHomeUrlAvailable(boolean externalHubHubHomeUrlAvailable) {
        this.externalHubHubHomeUrlAvailable = externalHubHubHomeUrlAvailable;
    }
}
