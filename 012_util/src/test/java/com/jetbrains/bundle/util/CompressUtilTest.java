/*
 * Exercises CompressUtil on real files in a temporary folder. One test runs a zip round trip and a
 * tar.gz round trip of a single folder. Another checks that Unix permission bits are restored from
 * archives built by hand. A third checks that an entry whose path leaves the target folder is
 * refused. Hand-built archives come from the write helper, which gives every entry the same short
 * content.
 */
package com.jetbrains.bundle.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class CompressUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void zipAndTarGzRoundTripContents() throws IOException {
    Path source = tmp.newFolder("source").toPath();
    Files.createDirectories(source.resolve("conf"));
    Files.write(source.resolve("conf/a.properties"), "a=1".getBytes(StandardCharsets.UTF_8));

    // The out folder does not exist yet, so compressing must also create the missing parent
    // folder.
    Path zip = tmp.getRoot().toPath().resolve("out/backup.zip");
    CompressUtil.compressZip(zip, false, Collections.singletonMap(source, Paths.get("root")));
    Path fromZip = tmp.newFolder("fromZip").toPath();
    // The zip is extracted with root as the last argument, and the file is expected directly under
    // fromZip. The tar.gz extraction below takes no such argument, and the file is expected under
    // root.
    CompressUtil.uncompressZip(zip, fromZip, null, Paths.get("root"));
    assertEquals("a=1", new String(Files.readAllBytes(fromZip.resolve("conf/a.properties")), StandardCharsets.UTF_8));

    Path tarGz = tmp.getRoot().toPath().resolve("out/backup.tar.gz");
    CompressUtil.compressTarGz(tarGz, false, Collections.singletonMap(source, Paths.get("root")));
    Path fromTar = tmp.newFolder("fromTar").toPath();
    CompressUtil.uncompressTarGz(tarGz, fromTar);
    assertEquals("a=1", new String(Files.readAllBytes(fromTar.resolve("root/conf/a.properties")), StandardCharsets.UTF_8));
  }

  @Test
  public void fileModesAreRestored() throws IOException {
    Path zip = tmp.getRoot().toPath().resolve("modes.zip");
    ZipArchiveEntry zipEntry = new ZipArchiveEntry("bin/run.sh");
    // The mode is octal. 0100000 marks a regular file, and 750 gives the owner rwx, the group r-x
    // and others nothing, hence rwxr-x---. Reading the result back needs a POSIX file system.
    zipEntry.setUnixMode(0100750);
    write(new ZipArchiveOutputStream(Files.newOutputStream(zip)), zipEntry);
    Path fromZip = tmp.newFolder("fromZip").toPath();
    CompressUtil.uncompressZip(Files.newInputStream(zip), fromZip, null, null, true);
    assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(fromZip.resolve("bin/run.sh"))));

    Path tarGz = tmp.getRoot().toPath().resolve("modes.tar.gz");
    TarArchiveEntry tarEntry = new TarArchiveEntry("bin/run.sh");
    // Here 705 gives the owner rwx, the group nothing and others r-x, hence rwx---r-x.
    tarEntry.setMode(0100705);
    write(new TarArchiveOutputStream(new GzipCompressorOutputStream(Files.newOutputStream(tarGz))), tarEntry);
    Path fromTar = tmp.newFolder("fromTar").toPath();
    CompressUtil.uncompressTarGz(tarGz, fromTar);
    assertEquals("rwx---r-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(fromTar.resolve("bin/run.sh"))));
  }

  @Test
  public void entryOutsideTargetIsRefused() throws IOException {
    Path zip = tmp.getRoot().toPath().resolve("slip.zip");
    // The entry name ../evil.sh resolves to a sibling of the target folder rather than to a path
    // inside it.
    write(new ZipArchiveOutputStream(Files.newOutputStream(zip)), new ZipArchiveEntry("../evil.sh"));
    Path target = tmp.newFolder("target").toPath();
    try {
      CompressUtil.uncompressZip(zip, target);
      fail("an entry outside the target folder was extracted");
    } catch (IOException expected) {
      // Besides the exception, no file may have been written beside the target folder.
      assertFalse(Files.exists(target.resolveSibling("evil.sh")));
    }
  }

  /**
   * Takes over the archive stream and closes it, which also closes the file stream and any gzip
   * stream it wraps.
   */
  private static void write(ArchiveOutputStream archive, ArchiveEntry entry) throws IOException {
    byte[] content = "echo hi".getBytes(StandardCharsets.UTF_8);
    // A tar entry must declare its size before its data is written, while a zip entry takes its
    // size from the data.
    if (entry instanceof TarArchiveEntry) {
      ((TarArchiveEntry) entry).setSize(content.length);
    }
    try (OutputStream out = archive) {
      archive.putArchiveEntry(entry);
      archive.write(content);
      archive.closeArchiveEntry();
      // finish writes the archive's closing records before the try-with-resources block closes the
      // stream.
      archive.finish();
    }
  }
}
