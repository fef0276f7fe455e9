/*
 * Tests how BundleEnvironment reads internal/conf/installation.xml under a home folder made in a
 * temporary directory. Relative appdata and conf locations resolve against home and appdata, and
 * absolute ones are kept. An empty file gives defaults, and a missing or malformed file makes the
 * constructor throw IllegalStateException.
 */
package com.jetbrains.bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BundleEnvironmentTest {

    @Rule
    public TemporaryFolder myTemp = new TemporaryFolder();

    @Test
    public void readsInstallationXml() throws IOException {
        Path home = installation("<installation>\n" +
                                 "    <default-appdata-root>appdata</default-appdata-root>\n" +
                                 "    <conf-location>settings</conf-location>\n" +
                                 "    <type>DOCKER</type>\n" +
                                 "    <installationPort>8081</installationPort>\n" +
                                 "</installation>\n");
        BundleEnvironment environment = new BundleEnvironment(home);

        // Relative locations resolve in a chain: appdata against home, settings against appdata,
        // and bundle.properties under settings/internal.
        assertEquals(home.resolve("appdata"), environment.getApplicationDataRootDirectory());
        assertEquals(home.resolve("appdata").resolve("settings"), environment.getConfDir());
        assertEquals(home.resolve("appdata").resolve("settings").resolve("internal").resolve("bundle.properties"),
                     environment.getBundleConfig());
        // The type DOCKER maps to the enum value and also makes isDockerInstallation return true.
        assertEquals(BundleInstallationType.DOCKER, environment.getInstallationConfig().getInstallationType());
        assertTrue(environment.isDockerInstallation());
        // The port element is parsed to an Integer, so 8081 is compared as Integer.valueOf(8081).
        assertEquals(Integer.valueOf(8081), environment.getInstallationConfig().getInstallationPort());
    }

    @Test
    public void absoluteLocationsAreKept() throws IOException {
        Path appData = myTemp.newFolder("elsewhere").toPath();
        Path conf = myTemp.newFolder("conf-elsewhere").toPath();
        // The temporary folders are absolute paths, so they go into the XML unchanged and must
        // come back unchanged.
        Path home = installation("<installation><default-appdata-root>" + appData + "</default-appdata-root>" +
                                 "<conf-location>" + conf + "</conf-location><type>JAR</type></installation>");
        BundleEnvironment environment = new BundleEnvironment(home);

        assertEquals(appData, environment.getApplicationDataRootDirectory());
        assertEquals(conf, environment.getConfDir());
        assertEquals(BundleInstallationType.JAR, environment.getInstallationConfig().getInstallationType());
    }

    @Test
    public void emptyInstallationXmlGivesDefaults() throws IOException {
        Path home = installation("<installation/>");
        BundleEnvironment environment = new BundleEnvironment(home);

        // Defaults: appdata is home itself, conf is home/conf, the type is ZIP, and with no port
        // element the port is null.
        assertEquals(home, environment.getApplicationDataRootDirectory());
        assertEquals(home.resolve("conf"), environment.getConfDir());
        assertEquals(BundleInstallationType.ZIP, environment.getInstallationConfig().getInstallationType());
        assertFalse(environment.isDockerInstallation());
        assertNull(environment.getInstallationConfig().getInstallationPort());
    }

    @Test
    public void missingInstallationXmlFails() throws IOException {
        // The folder exists but has no internal/conf/installation.xml.
        assertFails(myTemp.newFolder("no-installation").toPath());
    }

    @Test
    public void malformedInstallationXmlFails() throws IOException {
        // The root element is never closed, so parsing fails.
        assertFails(installation("<installation><type>ZIP</type>"));
    }

    private Path installation(String installationXml) throws IOException {
        Path home = myTemp.newFolder().toPath();
        // Creates home/internal/conf, where the environment expects installation.xml.
        Path conf = Files.createDirectories(home.resolve("internal").resolve("conf"));
        Files.write(conf.resolve("installation.xml"), installationXml.getBytes("UTF-8"));
        return home;
    }

    /**
     * Only IllegalStateException counts as the expected failure; any other exception fails the
     * test.
     */
    private static void assertFails(Path home) {
        try {
            new BundleEnvironment(home);
            fail("IllegalStateException expected");
        }
        catch (IllegalStateException expected) {
        }
    }
}
