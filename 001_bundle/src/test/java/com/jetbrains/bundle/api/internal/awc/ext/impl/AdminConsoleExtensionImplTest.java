/*
 * Checks the round trip of a migration record through AdminConsoleExtensionImpl backed by a
 * temporary folder. Storing writes migration.properties, and a fresh instance reads the same
 * fields back. Deleting with the flag set leaves no current migration but one backed-up copy.
 */
package com.jetbrains.bundle.api.internal.awc.ext.impl;

import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatus;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusEnum;
import com.jetbrains.service.util.ConfiguratorUtils;

import java.io.File;
import java.util.Collection;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AdminConsoleExtensionImplTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void migrationIsRecordedInMigrationPropertiesReadBackAndArchived() {
    Migration migration = new Migration();
    migration.setIsActive(true);
    migration.setExternalHubUrl("https://hub.example.com/hub");
    migration.setExternalHubServiceId("service-id");
    MigrationStatus status = new MigrationStatus();
    status.setStatus(MigrationStatusEnum.UPLOAD);
    status.setProgress(30);
    status.setMessage("uploading");
    migration.setStatus(status);
    // Nothing has been stored in the folder yet, so no migration is reported.
    assertNull(extension().getMigration());

    extension().storeMigration(migration);

    // Reads the file directly to pin its keys and format; the status enum is written in lower
    // case, as upload.
    Properties stored = ConfiguratorUtils.loadPropertiesFile(new File(tmp.getRoot(), "migration.properties"));
    assertEquals("true", stored.getProperty("active"));
    assertEquals("https://hub.example.com/hub", stored.getProperty("external-hub-url"));
    assertEquals("upload", stored.getProperty("status"));
    Migration read = extension().getMigration();
    assertTrue(read.isActive());
    assertEquals("https://hub.example.com/hub", read.getExternalHubUrl());
    assertEquals("service-id", read.getExternalHubServiceId());
    assertEquals(MigrationStatusEnum.UPLOAD, read.getStatus().getStatus());
    // Progress comes back as an Integer, so the stored 30 is compared boxed.
    assertEquals(Integer.valueOf(30), read.getStatus().getProgress());
    assertEquals("uploading", read.getStatus().getMessage());

    // After deleteMigration(true), the current migration is gone, but exactly one backup with the
    // same hub URL remains.
    extension().deleteMigration(true);
    assertNull(extension().getMigration());
    Collection<Migration> backups = extension().getBackedUpMigrations();
    assertEquals(1, backups.size());
    assertEquals("https://hub.example.com/hub", backups.iterator().next().getExternalHubUrl());
  }

  /** A new instance each time, so that what is read back comes from the file. Its other collaborators are not used here. */
  private AdminConsoleExtensionImpl extension() {
    return new AdminConsoleExtensionImpl(tmp.getRoot(), null, null, null, null, "token", new File(tmp.getRoot(), "awcToken.properties"),
                                         new Properties(), false, null, null, "http://localhost/");
  }
}
