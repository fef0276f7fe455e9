/*
 * Maps a bundle's home directory to the locations of its configuration files, keystores,
 * certificates and per-service folders. The constructor reads installation settings once from
 * bundle home's internal/conf/installation.xml. Those settings place the application data root and
 * the conf directory, and most other paths are fixed names resolved under one of those two or
 * under bundle home's internal folder. Paths are rebuilt on every call but rest on settings read
 * at construction, so an existing instance does not see later edits to installation.xml. Static
 * overloads take an explicit conf folder and build the same layout under it.
 */
package com.jetbrains.bundle;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

public class BundleEnvironment {

    public static final String INTERNAL_FOLDER_NAME = "internal";

    private static final String CONF_FOLDER_NAME = "conf";

    public static final String BUNDLE_CONFIG_FILE_NAME = "bundle.properties";
    public static final String HUB_CONFIG_FILE_NAME = "hub.properties";
    public static final String UPGRADE_PROPERTIES = "upgrade.properties";
    public static final String WIZARD_CONFIGURED_PROPERTIES_FILE_NAME = "wizard-configured.properties";
    private static final String BUNDLE_BUILD_CONFIG_FILE_NAME = "bundle_build.properties";

    private static final String ADDITIONAL_KEYSTORE_FILE_NAME = "keystore.jks";
    public static final String UPLOAD_KEYSTORE_FILE_NAME = "keystore.jks";
    static final String UPLOAD_PRIVATE_KEY_FILE_NAME = "privateKey.pem";
    static final String UPLOAD_CERTIFICATE_FILE_NAME = "certificate.crt";
    static final String UPLOAD_CERTIFICATE_CHAIN_FILE_NAME = "certificateChain.crt";

    private final Path myBundleHome;

    private final InstallationConfiguration myInstallationConfig;

    /**
     * Reading the installation file here means a missing or unparsable installation.xml makes
     * construction fail with the IllegalStateException thrown by InstallationConfiguration.
     */
    public BundleEnvironment(Path bundleHome) {
        myBundleHome = bundleHome;
        myInstallationConfig = new InstallationConfiguration(getBundleInstallationConfig());
    }

    @NotNull
    public Path getBundleHome() {
        return myBundleHome;
    }

    @NotNull
    public Path getApplicationDataRootDirectory() {
        String predefinedAppDataRootDirectory = myInstallationConfig.getApplicationDataRootDirectory();
        final Path appDataRoot;
        // A null, empty or whitespace-only setting falls back to bundle home itself.
        if (predefinedAppDataRootDirectory == null || predefinedAppDataRootDirectory.trim().isEmpty()) {
            appDataRoot = getBundleHome();
        }
        else {
            Path path = Paths.get(predefinedAppDataRootDirectory);
            if (path.isAbsolute()) {
                appDataRoot = path;
            }
            else {
                // A relative setting is normalized and resolved against bundle home, e.g. home
                // /opt/app with "data/./store" gives /opt/app/data/store.
                appDataRoot = getBundleHome().resolve(path.normalize());
            }
        }
        return appDataRoot;
    }

    @NotNull
    public Path getBundleConfig() {
        return getInternalConfDir().resolve(BUNDLE_CONFIG_FILE_NAME);
    }

    @NotNull
    public Path getUpgradePropertiesFile() {
        return getInternalConfDir().resolve(UPGRADE_PROPERTIES);
    }

    @NotNull
    Path getAdditionalKeystorePath() {
        // Yields confDir/internal/keystore.jks, made absolute against the process working
        // directory when the conf dir is relative.
        return getConfDir().resolve(getAdditionalKeystoreRelativePath()).toAbsolutePath();
    }

    @NotNull
    public static Path getAdditionalKeystoreRelativePath() {
        return Paths.get(INTERNAL_FOLDER_NAME, ADDITIONAL_KEYSTORE_FILE_NAME);
    }

    @NotNull
    public Path getWizardConfiguredPropertiesFile() {
        return getInternalConfDir().resolve(WIZARD_CONFIGURED_PROPERTIES_FILE_NAME);
    }

    @NotNull
    public Path getBundleBuildConfig() {
        // Unlike files under getInternalConfDir, this one stays under bundle home's internal/conf
        // and does not follow the conf-location setting.
        return getBundleHomeInternal().resolve(CONF_FOLDER_NAME).resolve(BUNDLE_BUILD_CONFIG_FILE_NAME);
    }

    @NotNull
    public Path getInternalConfDir() {
        return getConfDir().resolve(INTERNAL_FOLDER_NAME);
    }

    @NotNull
    private Path getInternalServicesConfDir() {
        return getInternalServicesDir(getConfDir());
    }

    @NotNull
    public Path getInternalServicesDir(@NotNull Path rootDir) {
        return rootDir.resolve(INTERNAL_FOLDER_NAME).resolve("services");
    }

    @NotNull
    public Path getConfDir() {
        String confLocationFromInstallationXml = myInstallationConfig.getConfLocation();
        // Null here also covers a blank setting, which getConfLocation maps to null; conf then
        // sits in the data root, e.g. /opt/app/conf for root /opt/app.
        if (confLocationFromInstallationXml == null) {
            return getApplicationDataRootDirectory().resolve(CONF_FOLDER_NAME);
        }
        Path confLocation = Paths.get(confLocationFromInstallationXml);
        if (confLocation.isAbsolute()) {
            return confLocation;
        }
        // A relative conf-location is resolved against the application data root, not bundle home,
        // and is not normalized: root /data with "cfg" gives /data/cfg.
        return getApplicationDataRootDirectory().resolve(confLocation);
    }

    @NotNull
    public Path getBundleHomeInternal() {
        return myBundleHome.resolve(INTERNAL_FOLDER_NAME);
    }

    @NotNull
    public InstallationConfiguration getInstallationConfig() {
        return myInstallationConfig;
    }

    @NotNull
    public Path getBundleInstallationConfig() {
        // Fixed location read by the constructor; it cannot depend on conf-location because that
        // setting comes from this file.
        return getBundleHomeInternal().resolve(CONF_FOLDER_NAME).resolve("installation.xml");
    }

    @NotNull
    Path getUploadServerCertPath() {
        return getConfDir().resolve(getUploadServerCertRelativePath());
    }

    @NotNull
    private static Path getUploadServerCertRelativePath() {
        return Paths.get(INTERNAL_FOLDER_NAME).resolve("cert");
    }

    @NotNull
    private static Path getUploadPrivateKeyAndCertRelativePath() {
        return getUploadServerCertRelativePath().resolve("privateKeyAndCert");
    }

    @NotNull
    Path getUploadKeyStorePath() {
        return getUploadKeyStorePath(getConfDir());
    }

    /**
     * Builds confFolder/internal/cert/keystore/keystore.jks as an absolute path; the instance
     * overload passes getConfDir.
     */
    @NotNull
    public static Path getUploadKeyStorePath(@NotNull Path confFolder) {
        return confFolder.resolve(getUploadServerCertRelativePath()).resolve("keystore").resolve(UPLOAD_KEYSTORE_FILE_NAME).toAbsolutePath();
    }

    @NotNull
    Path getUploadPrivateKeyPath() {
        return getUploadPrivateKeyPath(getConfDir());
    }

    /**
     * Private key, certificate and certificate chain all share
     * confFolder/internal/cert/privateKeyAndCert.
     */
    @NotNull
    public static Path getUploadPrivateKeyPath(@NotNull Path confFolder) {
        return confFolder.resolve(getUploadPrivateKeyAndCertRelativePath()).resolve(UPLOAD_PRIVATE_KEY_FILE_NAME).toAbsolutePath();
    }

    @NotNull
    Path getUploadCertificatePath() {
        return getUploadCertificatePath(getConfDir());
    }

    @NotNull
    public static Path getUploadCertificatePath(@NotNull Path confFolder) {
        return confFolder.resolve(getUploadPrivateKeyAndCertRelativePath()).resolve(UPLOAD_CERTIFICATE_FILE_NAME).toAbsolutePath();
    }

    @NotNull
    Path getUploadCertificateChainPath() {
        return getUploadCertificateChainPath(getConfDir());
    }

    @NotNull
    public static Path getUploadCertificateChainPath(@NotNull Path confFolder) {
        return confFolder.resolve(getUploadPrivateKeyAndCertRelativePath()).resolve(UPLOAD_CERTIFICATE_CHAIN_FILE_NAME).toAbsolutePath();
    }

    /**
     * Gives confDir/internal/services/<serviceId> as a File, with serviceId appended as given.
     */
    @NotNull
    public File getInternalServiceConfDir(String serviceId) {
        return getInternalServicesConfDir().resolve(serviceId).toFile();
    }

    @NotNull
    public File getDistConfigs() {
        return getBundleHomeInternal().resolve(CONF_FOLDER_NAME).resolve("dist_configs.zip").toFile();
    }

    /**
     * Goes through getInstallationType, so an unrecognized type value makes this throw rather than
     * return false.
     */
    public boolean isDockerInstallation() {
        return BundleInstallationType.DOCKER == myInstallationConfig.getInstallationType();
    }

}
