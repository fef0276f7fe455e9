/*
 * Extracts tar.gz and zip archives into a directory, and builds zip and tar.gz archives from a map
 * of source paths to paths inside the archive. Each extraction wraps its source in an
 * ArchiveInputStreamHolder, and extractFromArchive reads its ArchiveEntryHolder objects one by
 * one. Along the way it can cut a leading directory, rejects entries that resolve outside the
 * destination and filters files by destination path. Entry holders restore file modes through
 * FileModeMapper after writing. Compression walks each source tree and names entries relative to
 * the mapped path with forward slashes; tar.gz is written as a plain .tar first and then gzipped.
 */
package com.jetbrains.bundle.util;

import com.jetbrains.service.util.DeleteFileVisitor;
import com.jetbrains.service.util.SystemUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompressUtil {

  private static final char UNIX_SEPARATOR = '/';
  private static final char WINDOWS_SEPARATOR = '\\';

  /**
   * Extracts every entry, with no filter and no leading directory cut.
   */
  public static void uncompressTarGz(@NotNull Path archive, @NotNull Path destinationDir) throws IOException {
    uncompressTarGz(archive, destinationDir, null);
  }

  public static void uncompressTarGz(@NotNull Path archive,
                                     @NotNull Path destinationDir,
                                     @Nullable DirectoryStream.Filter<Path> destPathFilter) throws IOException {
    // The destination directory exists afterwards even when the archive is empty.
    Files.createDirectories(destinationDir);
    // Streams chain file, buffer, gunzip and tar, and try-with-resources closes them in reverse
    // order, holder first.
    try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(archive.toFile()));
         GzipCompressorInputStream gzIn = new GzipCompressorInputStream(inputStream);
         ArchiveInputStreamHolder archiveInputStream = new CommonsArchiveInputStreamHolder(new TarArchiveInputStream(gzIn))) {
      extractFromArchive(destinationDir, archiveInputStream, destPathFilter, null);
    }
  }

  public static void uncompressZip(@NotNull Path archive, @NotNull Path destinationDir) throws IOException {
    uncompressZip(archive, destinationDir, null);
  }

  public static void uncompressZip(@NotNull Path archive,
                                     @NotNull Path destinationDir,
                                     @Nullable DirectoryStream.Filter<Path> destPathFilter) throws IOException {
    uncompressZip(archive, destinationDir, destPathFilter, null);
  }

  public static void uncompressZip(@NotNull Path archive,
                                   @NotNull Path destinationDir,
                                   @Nullable DirectoryStream.Filter<Path> destPathFilter,
                                   @Nullable Path relativeTopLevelDirToCut) throws IOException {
    Files.createDirectories(destinationDir);
    // ZipFile reads the entry list from the central directory with UTF-8 names and hands each
    // entry its own input stream.
    try (ZipFile zip = new ZipFile(archive.toFile(), "UTF-8");
         ArchiveInputStreamHolder archiveInputStream = new CommonsZipFileHolder(zip)) {
      extractFromArchive(destinationDir, archiveInputStream, destPathFilter, relativeTopLevelDirToCut);
    }
  }

  public static void uncompressZip(@NotNull InputStream sourceInputStream,
                                   @NotNull Path destinationDir,
                                   @Nullable DirectoryStream.Filter<Path> destPathFilter,
                                   @Nullable Path relativeTopLevelDirToCut) throws IOException {
      // File permissions are not restored by default.
      uncompressZip(sourceInputStream, destinationDir, destPathFilter, relativeTopLevelDirToCut, false);
  }

  public static void uncompressZip(@NotNull InputStream sourceInputStream,
                                   @NotNull Path destinationDir,
                                   @Nullable DirectoryStream.Filter<Path> destPathFilter,
                                   @Nullable Path relativeTopLevelDirToCut,
                                   boolean restoreFilePermissions) throws IOException {
    // Restoring permissions takes the ZipFile route, because Unix mode bits live in the zip
    // central directory, which the streaming reader does not see; on Windows the streaming branch
    // runs even when restoration is requested.
    if (restoreFilePermissions && !SystemUtil.isWindows()) {
      // The stream is spooled into a freshly named directory under destinationDir, so tmp.zip
      // cannot already exist, which Files.copy would reject.
      Path tmpLocation = destinationDir.resolve(UUID.randomUUID().toString());
      try {
        Files.createDirectories(tmpLocation);
        Path bundleZipPath = tmpLocation.resolve("tmp.zip");
        Files.copy(sourceInputStream, bundleZipPath);
        uncompressZip(bundleZipPath, destinationDir, destPathFilter, relativeTopLevelDirToCut);
      } finally {
        // Runs even when copying or extraction throws; the caller's stream is read to its end in
        // this branch but not closed here.
        Files.walkFileTree(tmpLocation, new DeleteFileVisitor());
      }
    } else {
      Files.createDirectories(destinationDir);
      // Here the caller's stream is wrapped, so closing the holder at the end of the try also
      // closes sourceInputStream.
      try (BufferedInputStream inputStream = new BufferedInputStream(sourceInputStream);
           ArchiveInputStreamHolder archiveInputStream = new CommonsArchiveInputStreamHolder(new ZipArchiveInputStream(inputStream))) {
        extractFromArchive(destinationDir, archiveInputStream, destPathFilter, relativeTopLevelDirToCut);
      }
    }
  }

  /**
   * A uniform view of one entry for extractFromArchive, whatever the archive format.
   */
  public interface ArchiveEntryHolder {
    String getName();
    boolean isDirectory();
    void extract(File out) throws IOException;
  }

  abstract static class BaseEntryHolder implements ArchiveEntryHolder {
    /**
     * For tar and streaming zip this is the shared archive stream positioned at the current entry,
     * so extract must run before the next getNextEntry call; for ZipFile it is a stream of this
     * entry alone.
     */
    private final InputStream archiveInputStream;

    private BaseEntryHolder(InputStream archiveInputStream) {
      this.archiveInputStream = archiveInputStream;
    }

    @Override
    public void extract(File out) throws IOException {
      // Copies until the entry's data ends, and any existing file at out is overwritten.
      try(FileOutputStream dest = new FileOutputStream(out)) {
        IOUtils.copy(archiveInputStream, dest);
      }
      // The mode is applied only after the output stream is closed, so it is set on the complete
      // file.
      restoreFileMode(out);
    }

    /**
     * A hook for subclasses; the base class leaves the written file's mode as the platform created
     * it.
     */
    void restoreFileMode(File out) throws IOException {
      // do nothing by default
    }
  }

  static class CommonsArchiveEntryHolder extends BaseEntryHolder {
    private final ArchiveEntry archiveEntry;

    private CommonsArchiveEntryHolder(ArchiveEntry archiveEntry, InputStream archiveInputStream) {
      super(archiveInputStream);
      this.archiveEntry = archiveEntry;
    }

    @Override
    public String getName() {
      return archiveEntry.getName();
    }

    @Override
    public boolean isDirectory() {
      return archiveEntry.isDirectory();
    }

    @Override
    void restoreFileMode(File out) throws IOException {
        super.restoreFileMode(out);
        // Hands the generic tar or zip entry, together with the written file, to FileModeMapper.
        FileModeMapper.map(archiveEntry, out);
    }
  }

  static class CommonsZipArchiveEntryHolder extends BaseEntryHolder {
    private final ZipArchiveEntry archiveEntry;

    private CommonsZipArchiveEntryHolder(ZipArchiveEntry zipArchiveEntry, InputStream stream) {
        super(stream);
        this.archiveEntry = zipArchiveEntry;
    }

    @Override
    public String getName() {
      return archiveEntry.getName();
    }

    @Override
    public boolean isDirectory() {
      return archiveEntry.isDirectory();
    }

    @Override
    void restoreFileMode(File out) throws IOException {
        super.restoreFileMode(out);
        FileModeMapper.map(archiveEntry, out);
    }
  }

  public interface ArchiveInputStreamHolder extends Closeable {
    ArchiveEntryHolder getNextEntry() throws IOException;
  }

  public static class CommonsArchiveInputStreamHolder implements ArchiveInputStreamHolder, Closeable {
    private final ArchiveInputStream archiveInputStream;

    private CommonsArchiveInputStreamHolder(ArchiveInputStream archiveInputStream) {
      this.archiveInputStream = archiveInputStream;
    }

    public ArchiveEntryHolder getNextEntry() throws IOException {
      ArchiveEntry nextEntry = archiveInputStream.getNextEntry();
      // Null marks the end of the archive; every holder shares the one stream, so an earlier
      // holder is stale once this is called.
      return nextEntry != null ? new CommonsArchiveEntryHolder(nextEntry, archiveInputStream) : null;
    }

    public void close() throws IOException {
      archiveInputStream.close();
    }
  }

  public static class CommonsZipFileHolder implements ArchiveInputStreamHolder, Closeable {
    private final ZipFile zipFile;
    private final Enumeration<ZipArchiveEntry> zipFileEntries;

    private CommonsZipFileHolder(ZipFile zipFile) {
      this.zipFile = zipFile;
      // The entry enumeration is taken once here, and each getNextEntry call advances it.
      this.zipFileEntries = zipFile.getEntries();
    }

    public ArchiveEntryHolder getNextEntry() throws IOException {
      if (zipFileEntries.hasMoreElements()) {
        ZipArchiveEntry nextEntry = zipFileEntries.nextElement();
        // Each entry gets its own stream from ZipFile, so extraction does not depend on reading
        // the previous entry to its end.
        return new CommonsZipArchiveEntryHolder(nextEntry, zipFile.getInputStream(nextEntry));
      }
      return null;
    }

    public void close() throws IOException {
      zipFile.close();
    }
  }

  /**
   * Processes entries in archive order until the holder returns null; an exception stops the loop
   * and leaves earlier entries on disk.
   */
  private static void extractFromArchive(Path destinationDir,
                                         ArchiveInputStreamHolder archiveInputStream,
                                         DirectoryStream.Filter<Path> destPathFilter,
                                         Path relativeTopLevelDirToCut) throws IOException {
    ArchiveEntryHolder entry;
    while ((entry = archiveInputStream.getNextEntry()) != null) {
      Path entryPath = Paths.get(entry.getName());
      // Path.startsWith compares whole name elements, so with cut bundle the entry
      // bundle/bin/run.sh becomes bin/run.sh while bundle2/x stays as is; the entry bundle/ itself
      // relativizes to an empty path and maps to destinationDir.
      if (relativeTopLevelDirToCut != null && entryPath.startsWith(relativeTopLevelDirToCut)) {
        entryPath = relativeTopLevelDirToCut.relativize(entryPath);
      }
      Path destinationPath = destinationDir.resolve(entryPath);
      // reject entries that would be written outside of the destination directory
      if (!destinationPath.normalize().startsWith(destinationDir.normalize())) {
        // With destination /opt/app, for example, the entry ../etc/x normalizes to /opt/etc/x and
        // ends extraction here.
        throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
      }
      if (entry.isDirectory()) {
        // Directory entries are created whatever destPathFilter says; the filter applies only to
        // files and receives the destination path, not the entry name.
        Files.createDirectories(destinationPath);
      } else if (destPathFilter == null || destPathFilter.accept(destinationPath)) {
        Path parent = destinationPath.getParent();
        // Parents are created on demand because a file entry may come before its directory entry,
        // or without one.
        if (!Files.exists(parent)) {
          Files.createDirectories(parent);
        }
        entry.extract(destinationPath.toFile());
      }
    }
  }

  /**
   * Each key is a file or directory on disk and its value is the relative path it takes inside the
   * archive; sources are written in the map's key iteration order.
   */
  public static void compressZip(
      @NotNull Path archivePath,
      boolean replaceExisting,
      @NotNull Map<Path, Path> pathMapping) throws IOException {
    // An empty mapping returns before any existing archive is checked or deleted.
    if (pathMapping.size() == 0) {
      return;
    }
    // An existing archive is an error unless replaceExisting is set, in which case it is deleted
    // first.
    if (Files.exists(archivePath)) {
      if (!replaceExisting) {
        throw new FileAlreadyExistsException(archivePath.toAbsolutePath().toString());
      }
      Files.delete(archivePath);
    }
    Files.createDirectories(archivePath.getParent());
    try (FileOutputStream fileOutputStream = new FileOutputStream(archivePath.toFile())) {
      ZipArchiveOutputStream archive = new ZipArchiveOutputStream(fileOutputStream);

      for (Path fromPath : pathMapping.keySet()) {
        Path relativeToPath = pathMapping.get(fromPath);
        // Checked per source, so sources earlier in the iteration are already written when this
        // throws.
        if (relativeToPath.isAbsolute()) {
          throw new IllegalArgumentException(String.format("Path inside archive must be relative! %s ==> %s", fromPath, relativeToPath));
        }
        if (!Files.exists(fromPath)) {
          throw new IllegalArgumentException(String.format("Cannot compress, because path does not exist! %s", fromPath));
        }
        Files.walkFileTree(fromPath, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // The file's path relative to fromPath goes under the mapped path: /data/db mapped to
            // db turns /data/db/a/x.xd into db/a/x.xd, and a single-file fromPath gives an empty
            // relative part and the name db.
            String fileName = relativeToPath.resolve(fromPath.relativize(file).toString()).toString();
            // Backslashes from Windows path joining are turned into forward slashes for the entry
            // name.
            ZipArchiveEntry entry = new ZipArchiveEntry(file.toFile(), separatorsToUnix(fileName));
            archive.putArchiveEntry(entry);
            try (FileInputStream inputStream = new FileInputStream(file.toFile())) {
              IOUtils.copy(inputStream, archive);
              // Each entry is closed before the next putArchiveEntry call.
              archive.closeArchiveEntry();
            }
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            String fileName = relativeToPath.resolve(fromPath.relativize(dir).toString()).toString();
            archive.putArchiveEntry(new ZipArchiveEntry(dir.toFile(), separatorsToUnix(fileName)));
            archive.closeArchiveEntry();
            return FileVisitResult.CONTINUE;
          }
        });
      }
      // Writes the closing zip structures before try-with-resources closes the file stream.
      archive.finish();
    }
  }

  /**
   * Uses the same mapping rules as compressZip, but entries go to a .tar beside the target, which
   * is then gzipped into archivePath.
   */
  public static void compressTarGz(
      @NotNull Path archivePath,
      boolean replaceExisting,
      @NotNull Map<Path, Path> pathMapping) throws IOException {
    if (pathMapping.size() == 0) {
      return;
    }
    final String GZ_EXT = ".gz";

    Path tarGzPath = archivePath;
    // Three characters are dropped from the file name whatever they are, so bundle.tar.gz gives
    // bundle.tar; archivePath is expected to end in .gz.
    Path tarPath = archivePath.getParent().resolve(archivePath.toFile().getName().substring(0, archivePath.toFile().getName().length()
        - GZ_EXT.length()));

    if (Files.exists(tarGzPath)) {
      if (!replaceExisting) {
        throw new FileAlreadyExistsException(tarGzPath.toAbsolutePath().toString());
      }
      // A leftover intermediate tar is removed in both branches before a new one is written.
      Files.deleteIfExists(tarPath);
      Files.delete(tarGzPath);
    } else {
      Files.deleteIfExists(tarPath);
    }

    Files.createDirectories(archivePath.getParent());

    try (FileOutputStream fileOutputStream =  new FileOutputStream(tarPath.toFile())) {
      TarArchiveOutputStream archive = new TarArchiveOutputStream(fileOutputStream);
      // GNU long-name mode allows entry names longer than the 100 characters a plain tar header
      // holds.
      archive.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

      for (Path fromPath : pathMapping.keySet()) {
        Path relativeToPath = pathMapping.get(fromPath);
        if (relativeToPath.isAbsolute()) {
          throw new IllegalArgumentException(String.format("Path inside archive must be relative! %s ==> %s", fromPath, relativeToPath));
        }
        if (!Files.exists(fromPath)) {
            throw new IllegalArgumentException(String.format("Cannot compress, because path does not exist! %s", fromPath));
        }
        Files.walkFileTree(fromPath, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            String fileName = relativeToPath.resolve(fromPath.relativize(file).toString()).toString();
            TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), separatorsToUnix(fileName));
            archive.putArchiveEntry(entry);
            try (FileInputStream inputStream = new FileInputStream(file.toFile())) {
              IOUtils.copy(inputStream, archive);
              archive.closeArchiveEntry();
            }
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            String fileName = relativeToPath.resolve(fromPath.relativize(dir).toString()).toString();
            archive.putArchiveEntry(new TarArchiveEntry(dir.toFile(), separatorsToUnix(fileName)));
            archive.closeArchiveEntry();

            return FileVisitResult.CONTINUE;
          }
        });
      }
      archive.finish();

      // Gzip runs after finish has written the tar trailer, and the .tar file is left in place
      // next to the .gz.
      compressGzipFile(tarPath.toString(), tarGzPath.toString());
    }
  }

  /**
   * Copies the file in 1024-byte chunks; resources close in reverse order, so GZIPOutputStream
   * closes first and writes the gzip trailer.
   */
  private static void compressGzipFile(String file, String gzipFile) throws IOException {
    try (FileInputStream fis = new FileInputStream(file);
         FileOutputStream fos = new FileOutputStream(gzipFile);
         GZIPOutputStream gzipOS = new GZIPOutputStream(fos)) {
      byte[] buffer = new byte[1024];
      int len;
      while((len=fis.read(buffer)) != -1){
        gzipOS.write(buffer, 0, len);
      }
    }
  }

  /**
   * Null and strings without a backslash come back as the same value; otherwise every backslash
   * becomes a slash, so a\b\c.txt becomes a/b/c.txt.
   */
  public static String separatorsToUnix(String path) {
    if (path == null || path.indexOf(WINDOWS_SEPARATOR) == -1) {
      return path;
    }
    return path.replace(WINDOWS_SEPARATOR, UNIX_SEPARATOR);
  }
}
