/*
 * Backs the admin console with product-side operations, built from collaborators handed to the
 * constructor. It keeps a single migration record as a properties file in a storage directory, can
 * copy it to a timestamped ".old" file before deleting it, and reads those copies back. It reports
 * Hub and product state from the Hub client, bundle state and admin console properties. It
 * switches between internal and external Hub by updating bundle properties and then requesting a
 * restart, and it checks console tokens by plain string equality. The two private convert
 * overloads are the only mapping between Migration objects and property keys, so getMigration,
 * storeMigration and getBackedUpMigrations all share one file format.
 */
package com.jetbrains.bundle.api.internal.awc.ext.impl;

import com.jetbrains.bundle.BundleState;
import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.KeyStoreSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.ProductState;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatus;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusEnum;
import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.hub_client.util.BundleHubClient;
import com.jetbrains.bundle.launcher.context.holder.ApplicationContextHolder;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminConsoleExtensionImpl implements AdminConsoleExtension {

    /**
     * Joined with the storage directory in the constructor; backup copies append a timestamp and
     * ".old" to this name.
     */
    public static final String MIGRATION_PROPERTIES_FILE_NAME = "migration.properties";
    private final File myMigrationStorageDir;
    private final File myMigrationStorageFile;

    /**
     * May be null when no Hub client is supplied; getHubSettings and isInternalHubUsed check for
     * null before each use.
     */
    private final BundleHubClient myBundleHubClient;
    private final BundleState myBundleState;
    private final String myPublicHubUrl;
    private final String myInternalHubUrl;

    /**
     * Protected, non-final and created with getClass(), so a subclass logs under its own class
     * name.
     */
    protected Logger LOG = LoggerFactory.getLogger(getClass());
    @NotNull
    private final String myAwcToken;

    @NotNull
    private final File myAwcTokenStorage;

    @NotNull
    private final Properties myAdminConsoleProperties;

    /**
     * Set once from the constructor; isInternalHubExistsFlag returns it unchanged, and
     * switchToInternalHub refuses to act without it.
     */
    private final boolean myInternalHubExistsFlag;
    @NotNull

    private final KeyStoreSettings myKeyStoreSettings;
    @NotNull
    private final ServicesInformationProvider myServicesInformationProvider;
    /**
     * Passed unchanged into every ProductState that getProductState builds.
     */
    @NotNull
    private final String myUrlOfServiceForRedirectionAfterStart;

    public AdminConsoleExtensionImpl(@NotNull File migrationStorageDir,
                                     @Nullable BundleHubClient bundleHubClient,
                                     @Nullable String publicHubUrl,
                                     @Nullable String internalHubUrl,
                                     @NotNull BundleState bundleState,
                                     @NotNull String awcToken,
                                     @NotNull File awcTokenStorage,
                                     @NotNull Properties adminConsoleProperties,
                                     boolean internalHubExistsInBundleFlag,
                                     @NotNull KeyStoreSettings keyStoreSettings,
                                     @NotNull ServicesInformationProvider servicesInformationProvider,
                                     @NotNull String urlOfServiceForRedirectionAfterStart) {
        myMigrationStorageDir = migrationStorageDir;
        // Derived once; every read, write, delete and backup of the active migration goes through
        // this path. For example, the directory "/data/migration" gives
        // "/data/migration/migration.properties".
        myMigrationStorageFile = new File(myMigrationStorageDir, MIGRATION_PROPERTIES_FILE_NAME);
        myBundleHubClient = bundleHubClient;
        myBundleState = bundleState;
        myAwcToken = awcToken;
        myAwcTokenStorage = awcTokenStorage;
        myAdminConsoleProperties = adminConsoleProperties;
        myInternalHubExistsFlag = internalHubExistsInBundleFlag;
        myKeyStoreSettings = keyStoreSettings;
        myServicesInformationProvider = servicesInformationProvider;
        myPublicHubUrl = publicHubUrl;
        myInternalHubUrl = internalHubUrl;
        myUrlOfServiceForRedirectionAfterStart = urlOfServiceForRedirectionAfterStart;
    }

    /**
     * Does nothing; all setup happens in the constructor.
     */
    @Override
    public void init() {

    }

    /**
     * Copies the migration file rather than moving it, into the same directory under a name ending
     * ".MM-dd-yyyy-HH-mm-ss.old" taken from the file's last-modified time; deleteMigration removes
     * the original afterwards. Two backups of files last modified within the same second get the
     * same target name, and Files.copy without a replace option then fails, which surfaces here as
     * a RuntimeException.
     */
    private void archiveOldMigrationData() {
        if (myMigrationStorageFile.exists()) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss");
            final String suffix = "." + dateFormat.format(myMigrationStorageFile.lastModified()) + ".old";
            try {
                Files.copy(myMigrationStorageFile.toPath(),
                        myMigrationStorageDir.toPath().resolve(myMigrationStorageFile.getName() + suffix));
            } catch (IOException e) {
                // Any copy failure aborts here, so deleteMigration never reaches its delete step
                // when the backup could not be made.
                throw new RuntimeException("Cannot rename old " + myMigrationStorageFile.getAbsolutePath() + " file:" + e.getMessage(), e);
            }
        }
    }

    @Override
    public Migration getMigration() {
        // Returns null when no migration is stored. Otherwise the loaded properties go through
        // convert, which also yields null if the loader returns null.
        return myMigrationStorageFile.exists() ? convert(ConfiguratorUtils.loadPropertiesFile(myMigrationStorageFile)) : null;
    }

    @Override
    public Migration storeMigration(@NotNull Migration migration) {
        // Rewrites the whole file from the properties form. String fields that are null are left
        // out, so reading them back gives null, and absent booleans come back false. The argument
        // itself is returned; the file is not read again.
        ConfiguratorUtils.savePropertiesFile(myMigrationStorageFile, convert(migration));
        return migration;
    }

    @Override
    public void deleteMigration(boolean backup) {
        // When no file exists, nothing happens, even if a backup was requested.
        if (myMigrationStorageFile.exists()) {
            if (backup) {
                archiveOldMigrationData();
            }
            // If deletion fails after a backup was made, the ".old" copy stays beside the
            // undeleted original.
            if (!myMigrationStorageFile.delete()) {
                throw new RuntimeException("Cannot delete migration file " + myMigrationStorageFile.getAbsolutePath());
            }
        }
    }

    @Override
    public Collection<Migration> getBackedUpMigrations() {
        // Matches any file whose name ends in ".old" in the storage directory, not only copies of
        // the migration file.
        File[] backupFiles = myMigrationStorageDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".old");
            }
        });

        Collection<Migration> backups = new ArrayList<Migration>();
        // listFiles returns null when the storage directory does not exist
        if (backupFiles == null) {
            return backups;
        }
        // An unreadable or malformed file, such as one with a non-numeric status.progress, is
        // logged at debug level and skipped. The result can therefore hold fewer entries than
        // there are ".old" files, and it follows the order listFiles returns.
        for (File f : backupFiles) {
            try {
                backups.add(convert(ConfiguratorUtils.loadPropertiesFile(f)));
            } catch (Exception ignored) {
                LOG.debug(String.format("Exception while parsing backed up migration file %s", f));
            }
        }

        return backups;
    }

    @Override
    @NotNull
    public HubSettings getHubSettings() {

        // The service id and secret are null when there is no Hub client. The running flag is the
        // same value as the internal-Hub flag, because isHubRunning only delegates to
        // isInternalHubUsed.
        return new HubSettings(myPublicHubUrl,
                myInternalHubUrl,
                myBundleHubClient != null ? myBundleHubClient.getBundleServiceId() : null,
                myBundleHubClient != null ? myBundleHubClient.getBundleServiceSecret() : null,
                isInternalHubUsed(),
                isHubRunning(),
                isInternalHubExistsFlag(),
                isRelinkToExternalHubAllowed(),
                getHubServicesWithSecrets());
    }


    @NotNull
    @Override
    public ProductState getProductState() {
        // Build properties are read from the bundle state on each call, so a new ProductState
        // reflects the current values.
        return new ProductState(myServicesInformationProvider.isBundleStarting(),
                myBundleState.getBuildProperties().getBundleProductName(),
                myBundleState.getBuildProperties().getBundlePresentationName(),
                myUrlOfServiceForRedirectionAfterStart,
                myBundleState.getRunId(),
                myBundleState.getBuildProperties().getBundleProductProxyHelpLink());
    }

    /**
     * Inverts the service mapping into Hub service id to secret. For example, service "youtrack"
     * with hub-service-id "abc" yields the entry "abc" mapped to youtrack's hub-service-secret. If
     * two services share one Hub service id, the later entry in iteration order overwrites the
     * earlier one.
     */
    @NotNull
    private Map<String, String> getHubServicesWithSecrets() {
        final Map<String, String> serviceToHubServiceId =
                PropertiesBasedConfigurationHelper.getHelper().getServicesPropertyValue(myAdminConsoleProperties, "hub-service-id");
        final Map<String, String> hubServiceIdsAndSecrets = new HashMap<String, String>();
        for (Map.Entry<String, String> hubService : serviceToHubServiceId.entrySet()) {
            hubServiceIdsAndSecrets.put(hubService.getValue(),
                    PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(myAdminConsoleProperties, hubService.getKey(), "hub-service-secret"));
        }
        return hubServiceIdsAndSecrets;
    }

    public boolean isRelinkToExternalHubAllowed() {
        // Relinking is refused only when the product name is exactly "Hub", compared
        // case-sensitively; a null or any other name allows it.
        return ! "Hub".equals(myBundleState.getBuildProperties().getBundleProductName());
    }

    private boolean isInternalHubUsed() {
        // True only when a client exists and reports that it uses the internal Hub.
        return myBundleHubClient != null && myBundleHubClient.isInternalHub();
    }

    /**
     * No separate liveness check is made; the result always equals isInternalHubUsed.
     */
    private boolean isHubRunning() {
        return isInternalHubUsed();
    }

    private boolean isInternalHubExistsFlag() {
        // This bundle could be with or without Hub
        return myInternalHubExistsFlag;
    }

    @Override
    public void applyExternalHub(@NotNull String hubUrl) {
        // The bundle properties are updated before the restart is requested, and the restart asks
        // not to open a browser. hubUrl is passed on without any check here.
        myBundleState.getProperties().switchToExternalHub(hubUrl);

        myBundleState.getContextHolder().requestRestart(
                Collections.singletonMap(
                        ApplicationContextHolder.RestartParameters.openBrowserOnStartUp.name(),
                        Boolean.FALSE.toString()));
    }

    @Override
    public void switchToInternalHub() {
        // Switches only when the internal Hub is not already in use and the bundle includes one.
        // In every other case the method just logs a warning and returns without throwing.
        if (!isInternalHubUsed() && isInternalHubExistsFlag()) {
            myBundleState.getProperties().switchToInternalHub();

            myBundleState.getContextHolder().requestRestart(
                    Collections.singletonMap(
                            ApplicationContextHolder.RestartParameters.openBrowserOnStartUp.name(),
                            Boolean.FALSE.toString()));
        } else {
            LOG.warn("Skip switching to internal Hub. Product either has already used or doesn't include internal Hub.");
        }
    }

    @Override
    @NotNull
    public AuthResult authenticate(@NotNull String awcToken) {
        // Uses an exact, case-sensitive comparison. The second argument is always null, and the
        // token storage file is passed whether authentication succeeds or fails.
        return new AuthResult(myAwcToken.equals(awcToken) ? AuthResult.Code.SUCCESS : AuthResult.Code.FAILED, null, myAwcTokenStorage);
    }

    @Override
    @NotNull
    public KeyStoreSettings getKeyStoreSettings() {
        return myKeyStoreSettings;
    }

    @Override
    public void storeClientCertificatePassword(@NotNull String clientCertificateAlias, @NotNull String clientCertificatePassword) {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException("Storing of client certificate info is not supported by product");
    }

    /**
     * Boolean fields are always written, as "true" or "false", while string fields appear only
     * when non-null. The status block is written only when a status exists, and status.progress
     * only when progress is non-null. The key names must match the reading overload below.
     */
    @NotNull
    private Properties convert(@NotNull Migration migration) {
        Properties properties = new Properties();
        PropertiesUtil.setPropertyIfNotNull(properties, "active", Boolean.valueOf(migration.isActive()).toString());
        PropertiesUtil.setPropertyIfNotNull(properties, "external-hub-url", migration.getExternalHubUrl());
        PropertiesUtil.setPropertyIfNotNull(properties, "external-hub-home-url", migration.getExternalHubHomeUrl());
        PropertiesUtil.setPropertyIfNotNull(properties, "external-hub-home-url-available", Boolean.valueOf(migration.isExternalHubHubHomeUrlAvailable()).toString());
        PropertiesUtil.setPropertyIfNotNull(properties, "external-hub-migration-id", migration.getExternalHubMigrationId());
        PropertiesUtil.setPropertyIfNotNull(properties, "external-hub-service-id", migration.getExternalHubServiceId());
        PropertiesUtil.setPropertyIfNotNull(properties, "external-hub-service-secret", migration.getExternalHubServiceSecret());
        PropertiesUtil.setPropertyIfNotNull(properties, "external-hub-service-is-verified", Boolean.valueOf(migration.isServiceVerified()).toString());
        PropertiesUtil.setPropertyIfNotNull(properties, "relink-after-import", Boolean.valueOf(migration.isRelinkAfterImport()).toString());
        PropertiesUtil.setPropertyIfNotNull(properties, "backup-file", migration.getBackupFilePath());

        if (migration.getStatus() != null) {
            PropertiesUtil.setPropertyIfNotNull(properties, "status", migration.getStatus().getStatus().getValue());
            if (migration.getStatus().getProgress() != null) {
                PropertiesUtil.setPropertyIfNotNull(properties, "status.progress", String.valueOf(migration.getStatus().getProgress()));
            }
            PropertiesUtil.setPropertyIfNotNull(properties, "status.message", migration.getStatus().getMessage());
        }
        return properties;
    }

    @Nullable
    private Migration convert(@Nullable Properties migrationProperties) {
        if (migrationProperties == null) {
            return null;
        }
        Migration migration = new Migration();
        migration.setIsActive(Boolean.valueOf(migrationProperties.getProperty("active")));
        migration.setExternalHubUrl(migrationProperties.getProperty("external-hub-url"));
        migration.setExternalHubHomeUrl(migrationProperties.getProperty("external-hub-home-url"));
        migration.setExternalHubHubHomeUrlAvailable(Boolean.valueOf(migrationProperties.getProperty("external-hub-home-url-available")));
        migration.setExternalHubMigrationId(migrationProperties.getProperty("external-hub-migration-id"));
        migration.setExternalHubServiceId(migrationProperties.getProperty("external-hub-service-id"));
        migration.setExternalHubServiceSecret(migrationProperties.getProperty("external-hub-service-secret"));
        migration.setIsServiceVerified(Boolean.valueOf(migrationProperties.getProperty("external-hub-service-is-verified")));
        migration.setIsRelinkAfterImport(Boolean.valueOf(migrationProperties.getProperty("relink-after-import")));
        migration.setBackupFilePath(migrationProperties.getProperty("backup-file"));

        // A migration stored without a status has no "status" key, so after reloading, its status
        // is never set; a stored status.progress is ignored unless "status" is also present.
        if (migrationProperties.containsKey("status")) {
            MigrationStatus status = new MigrationStatus();
            status.setStatus(MigrationStatusEnum.fromValue(migrationProperties.getProperty("status")));
            if (migrationProperties.containsKey("status.progress")) {
                status.setProgress(Integer.parseInt(migrationProperties.getProperty("status.progress")));
            }
            status.setMessage(migrationProperties.getProperty("status.message"));
            migration.setStatus(status);
        }

        return migration;
    }
}
