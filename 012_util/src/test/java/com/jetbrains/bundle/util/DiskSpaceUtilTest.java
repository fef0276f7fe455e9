/*
 * Checks what DiskSpaceUtil reports for a folder and for zip and tar.gz archives built from it. It
 * also checks the available space for a folder that does not exist yet, the formatting of sizes
 * and the megabyte conversions.
 */
package com.jetbrains.bundle.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DiskSpaceUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sizesOfFoldersAndArchives() throws IOException {
    Path folder = tmp.newFolder("data").toPath();
    Files.write(folder.resolve("a.bin"), new byte[3000]);
    Files.write(folder.resolve("b.bin"), new byte[2000]);
    // The folder's own size, as reported by Files.size, counts toward the directory total on top
    // of the 5000 bytes of file content.
    assertEquals(5000 + Files.size(folder), DiskSpaceUtil.getDirectorySize(folder));

    Path zip = tmp.getRoot().toPath().resolve("data.zip");
    CompressUtil.compressZip(zip, false, Collections.singletonMap(folder, Paths.get("data")));
    // Both archive formats must report the same uncompressed total: the 5000 content bytes plus
    // 4096.
    assertEquals(5000 + 4096, DiskSpaceUtil.getZipUncompressedSize(zip));
    Path tarGz = tmp.getRoot().toPath().resolve("data.tar.gz");
    CompressUtil.compressTarGz(tarGz, false, Collections.singletonMap(folder, Paths.get("data")));
    assertEquals(5000 + 4096, DiskSpaceUtil.getTarGzUncompressedSize(tarGz));
  }

  @Test
  public void availableSpaceOfMissingFolderComesFromItsParent() throws IOException {
    Path missing = tmp.getRoot().toPath().resolve("not/yet/created");
    // Only a positive result is required, as the exact free space depends on the machine running
    // the test.
    assertTrue(DiskSpaceUtil.getAvailableSpace(missing) > 0);
  }

  @Test
  public void humanSizes() {
    assertEquals("0 b", DiskSpaceUtil.getHumanSizeString(0));
    // 1536 is 1.5 × 1024, so units step by 1024; a fractional value keeps one decimal.
    assertEquals("1.5 Kb", DiskSpaceUtil.getHumanSizeString(1536));
    // 3L << 30 is 3 × 2^30 bytes; a whole number of units prints with no decimal part.
    assertEquals("3 Gb", DiskSpaceUtil.getHumanSizeString(3L << 30));
    // Converting 5 megabytes to bytes and back must give 5 again.
    assertEquals(5, DiskSpaceUtil.bytesToMegabytes(DiskSpaceUtil.megabytesToBytes(5)));
  }
}
