package com.jetbrains.bundle.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SameParameterValue")
public class DiskSpaceUtil {
  private static final Logger LOG = LoggerFactory.getLogger(DiskSpaceUtil.class.getName());

  /**
   * Sums the size of every regular file plus each directory's own entry size. Entries that can't
   * be read are logged and skipped, so the result can come out low rather than the call throwing.
   */
  public static long getDirectorySize(final @NotNull Path path) throws IOException {
    final AtomicLong totalSize = new AtomicLong(0);

    Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        totalSize.getAndAdd(Files.size(file));
        return super.visitFile(file, attrs);
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        totalSize.getAndAdd(/* directory sizes != 0 (on Linux), approximately 4K each */Files.size(dir));
        // A directory that fails partway through is still counted. The walk goes on to its
        // siblings.
        if (exc != null) {
          LOG.warn("Calculating folder size - errors traversing a folder: " + dir + " (" + exc + ")");
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) {
        LOG.warn("Calculating folder size - skipped file: " + file + " (" + exc + ")");
        return FileVisitResult.CONTINUE;
      }
    });

    return totalSize.get();
  }

  public static String getHumanSizeString(long size) {
    // Zero and negative sizes both print as "0 b".
    if (size <= 0) return "0 b";

    final String[] units = new String[]{"b", "Kb", "Mb", "Gb", "Tb"};
    // The decimal log picks the unit, and the division below is binary. For example, 1500 gives
    // log10 of 3.18, divided by 3 is index 1, so 1500 / 1024 prints "1.46 Kb".
    final int unitIndex = (int) (Math.log10(size) / 3);
    final double unitValue = 1L << (unitIndex * 10);
    return new DecimalFormat("#,##0.##").format(size / unitValue) + " " + units[unitIndex];
  }

  public static long getTarGzUncompressedSize(final @NotNull Path archive) throws IOException {
    try (final InputStream is = new BufferedInputStream(new FileInputStream(archive.toFile()))) {
      try (final GzipCompressorInputStream gzIn = new GzipCompressorInputStream(is)) {
        try (final ArchiveInputStream tarIn = new TarArchiveInputStream(gzIn)) {
          return getUncompressedSize(tarIn);
        }
      }
    }
  }

  public static long getZipUncompressedSize(final @NotNull Path archive) throws IOException {
    try (final InputStream is = new BufferedInputStream(new FileInputStream(archive.toFile()))) {
      try (final ArchiveInputStream zIn = new ZipArchiveInputStream(is)) {
        return getUncompressedSize(zIn);
      }
    }
  }

  /**
   * Consumes the stream up to its end. Directory entries add a flat 4096 bytes each, in line with
   * the directory sizes counted in getDirectorySize.
   */
  private static long getUncompressedSize(final @NotNull ArchiveInputStream archiveInputStream) throws IOException {
    long totalSize = 0;
    ArchiveEntry entry;

    while ((entry = archiveInputStream.getNextEntry()) != null) {
      if (entry.isDirectory()) {
        totalSize += 4096; // typical single directory size
      }
      else {
        // a streamed zip entry written with a data descriptor has no size in its local header
        totalSize += entry.getSize() >= 0 ? entry.getSize() : IOUtils.skip(archiveInputStream, Long.MAX_VALUE);
      }
    }

    return totalSize;
  }

  /**
   * Get available space on the partition where the specified folder resides.<br/><br/>
   *
   * Note: path has to exist, or else it's parents up to one that exists
   * (iterated up to the partition root) are tried for the detection.<br/><br/>
   *
   * @return available space in bytes, according to the OS
   */
  public static long getAvailableSpace(final @NotNull Path path) throws IOException {

    Path pathToCheck = path;

    // test.me: seems not to fail since the nearest parent existing is first known to probably exist
    //          and then we take it instead
    // test.me: or root ('/')
    while (pathToCheck != null && !Files.exists(pathToCheck)) pathToCheck = pathToCheck.getParent();

    // Null only when no ancestor exists at all. For example, a relative "a/b" where "a" is missing
    // ends in a null parent.
    if (pathToCheck == null)
      throw new NoSuchFileException(path.toString(), null, "Cannot calculate free disk space for unknown partition!");

    return pathToCheck.toFile().getUsableSpace();
  }

  /**
   * @return sizeInBytes in megabytes.
   */
  public static long bytesToMegabytes(long sizeInBytes) {
    // An arithmetic shift by 20 divides by 1,048,576 and truncates, so 1,572,864 bytes gives 1.
    return sizeInBytes >> 20;
  }

  /**
   * @return sizeInMegabytes in bytes.
   */
  public static long megabytesToBytes(long sizeInMegabytes) {
    // Overflows for inputs above 2^43 - 1 megabytes.
    return sizeInMegabytes << 20;
  }
}
