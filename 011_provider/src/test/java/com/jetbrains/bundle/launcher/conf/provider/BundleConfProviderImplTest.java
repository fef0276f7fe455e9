/*
 * Tests the config folder lookup of BundleConfProviderImpl for an installation home directory. The
 * "conf-location" value in internal/conf/installation.xml is resolved against the home directory,
 * and a home without that file gives null instead of an exception.
 */
package com.jetbrains.bundle.launcher.conf.provider;

import com.jetbrains.launcher.AppFixedFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BundleConfProviderImplTest {

    @Rule
    public TemporaryFolder myTemp = new TemporaryFolder();

    @Test
    public void returnsConfFolderOfInstallation() throws IOException {
        File home = myTemp.newFolder("home");
        Path conf = Files.createDirectories(home.toPath().resolve("internal").resolve("conf"));
        // Only the conf-location element is written, which is enough for the lookup.
        Files.write(conf.resolve("installation.xml"),
                    "<installation><conf-location>my-conf</conf-location></installation>".getBytes("UTF-8"));

        // The relative "my-conf" is resolved against the home directory, not against the
        // internal/conf folder that holds the XML.
        assertEquals(new File(home, "my-conf").getPath(), new BundleConfProviderImpl().getAppConfigFolderPath(new AppFixedFiles(home)));
    }

    @Test
    public void returnsNullWithoutInstallationXml() throws IOException {
        assertNull(new BundleConfProviderImpl().getAppConfigFolderPath(new AppFixedFiles(myTemp.newFolder("empty"))));
    }
}
