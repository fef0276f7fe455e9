/*
 * Loads a fixed set of installation settings from an XML file into a Properties object once, at
 * construction, and exposes getters over them. The constructor throws IllegalStateException when
 * the file is missing or parsing fails, so an instance exists only after a successful parse and
 * holds the file's last-modified time. Getters only read the stored strings; several treat blank
 * values as absent and return null, and the type getter defaults to ZIP.
 */
package com.jetbrains.bundle;

import com.jetbrains.bundle.util.xml.BasePlaneConfigHandler;
import com.jetbrains.bundle.util.xml.XmlUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallationConfiguration {

    private static final String DEFAULT_APP_DATA_ROOT_DIR = "default-appdata-root";
    private static final String CONF_LOCATION_PROPERTY = "conf-location";
    private static final String INSTALLATION_TYPE_PROPERTY = "type";
    private static final String INSTALLATION_DIR = "installationDir";
    private static final String SYSTEM_APP_DATA_DIR = "commonAppDataFolder";
    private static final String DEFAULT_INSTALLATION_FOLDER_NAME_PROPERTY = "defaultInstallationFolderName";
    private static final String DEFAULT_APP_DATA_FOLDER_NAME_PROPERTY = "defaultApplicationDataFolderName";
    private static final String INSTALLATION_USER_PROPERTY = "installationUser";
    private static final String INSTALLATION_PORT_PROPERTY = "installationPort";
    private static final String USER_DNS_DOMAIN_PROPERTY = "userDnsDomain";
    private static final String WIZARD_TOKEN_PROPERTY = "wizardToken";
    private static final String LISTEN_ADDRESS_PROPERTY = "listen-address";

    /**
     * Element names the handler records; elements with any other name in the XML are ignored, and
     * the collection cannot be modified after the static initializer.
     */
    private static final Collection<String> PROPERTY_NAMES;

    static {
        Collection<String> tmp = new ArrayList<>();
        tmp.add(DEFAULT_APP_DATA_ROOT_DIR);
        tmp.add(CONF_LOCATION_PROPERTY);
        tmp.add(INSTALLATION_TYPE_PROPERTY);
        tmp.add(INSTALLATION_DIR);
        tmp.add(SYSTEM_APP_DATA_DIR);
        tmp.add(DEFAULT_INSTALLATION_FOLDER_NAME_PROPERTY);
        tmp.add(DEFAULT_APP_DATA_FOLDER_NAME_PROPERTY);
        tmp.add(INSTALLATION_USER_PROPERTY);
        tmp.add(INSTALLATION_PORT_PROPERTY);
        tmp.add(USER_DNS_DOMAIN_PROPERTY);
        tmp.add(WIZARD_TOKEN_PROPERTY);
        tmp.add(LISTEN_ADDRESS_PROPERTY);
        PROPERTY_NAMES = Collections.unmodifiableCollection(tmp);
    }

    private final Date myLastModifiedDate;

    private final Properties myProperties = new Properties();

    InstallationConfiguration(Path configFilePath) {
        if (Files.exists(configFilePath)) {
            File file = configFilePath.toFile();
            // Taken before parsing; File.lastModified returns 0 when the time cannot be read,
            // which gives the epoch date.
            myLastModifiedDate = new Date(file.lastModified());
            try {
                // The handler fills myProperties as the file is parsed; any exception from parsing
                // is wrapped together with the file name.
                XmlUtil.parse(file, new BasePlaneConfigHandler(myProperties, PROPERTY_NAMES));
            }
            catch (Exception e) {
                throw new IllegalStateException(String.format("Failed to read installation properties from %s", file), e);
            }
            return;
        }
        throw new IllegalStateException(String.format("Installation folder is corrupted: file %s doesn't exist", configFilePath));
    }

    /**
     * Returned untrimmed and possibly blank; BundleEnvironment.getApplicationDataRootDirectory
     * does the blank check.
     */
    String getApplicationDataRootDirectory() {
        return myProperties.getProperty(DEFAULT_APP_DATA_ROOT_DIR);
    }

    public String getInstallationDir() {
        return myProperties.getProperty(INSTALLATION_DIR);
    }

    String getSystemAppDataDir() {
        return myProperties.getProperty(SYSTEM_APP_DATA_DIR);
    }

    String getDefaultApplicationDataFolder() {
        return myProperties.getProperty(DEFAULT_APP_DATA_FOLDER_NAME_PROPERTY);
    }

    public String getInstallationUser() {
        return myProperties.getProperty(INSTALLATION_USER_PROPERTY);
    }

    public Integer getInstallationPort() {
        Integer port = null;
        try {
            String installationPort = myProperties.getProperty(INSTALLATION_PORT_PROPERTY);
            // The blank check trims, but parseInt gets the raw string: "8080" gives 8080, while
            // "abc" or " 8080" throw NumberFormatException and yield null.
            if (installationPort != null && !installationPort.trim().isEmpty()) {
                port = Integer.parseInt(installationPort);
            }
        }
        catch (NumberFormatException e) {
            port = null;
        }
        return port;
    }

    @NotNull
    public BundleInstallationType getInstallationType() {
        String installationType = myProperties.getProperty(INSTALLATION_TYPE_PROPERTY);
        // Absent type means ZIP; any other value must equal a constant name exactly, or valueOf
        // throws IllegalArgumentException.
        return installationType == null ? BundleInstallationType.ZIP : BundleInstallationType.valueOf(installationType);
    }

    @Nullable
    public String getUserDnsDomain() {
        String userDnsDomain = myProperties.getProperty(USER_DNS_DOMAIN_PROPERTY);
        // Blank counts as unset, and surrounding whitespace is removed from a real value.
        return userDnsDomain == null || userDnsDomain.trim().isEmpty() ? null : userDnsDomain.trim();
    }

    @Nullable
    public String getWizardToken() {
        String wizardToken = myProperties.getProperty(WIZARD_TOKEN_PROPERTY);
        return wizardToken == null || wizardToken.trim().isEmpty() ? null : wizardToken.trim();
    }

    @Nullable
    public String getListenAddress() {
        String listenAddress = myProperties.getProperty(LISTEN_ADDRESS_PROPERTY);
        return listenAddress == null || listenAddress.trim().isEmpty() ? null : listenAddress.trim();
    }

    @Nullable
    public Date getFileLastModifiedDate() {
        return myLastModifiedDate;
    }

    @Nullable
    String getConfLocation() {
        String confLocation = myProperties.getProperty(CONF_LOCATION_PROPERTY);
        // A null result makes BundleEnvironment.getConfDir put conf under the application data
        // root.
        return confLocation == null || confLocation.trim().isEmpty() ? null : confLocation.trim();
    }

}
