/*
 * Reads the permission bits of a tar or zip entry and sets the same POSIX permissions on the
 * extracted file. Each of the nine low bits is matched to a PosixFilePermission in order, and the
 * file's permissions are replaced by that set.
 */
package com.jetbrains.bundle.util;

import com.jetbrains.service.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.jetbrains.annotations.NotNull;

/**
 * Restores the unix permission bits that an archive entry carries onto the extracted file.
 */
class FileModeMapper {
  // in the order of the mode bits, from 0400 down to 0001
  private static final PosixFilePermission[] PERMISSIONS = {
    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
    PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
    PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE
  };

  /**
   * Only tar and zip entries carry a mode; any other entry type leaves mode 0, which skips the
   * file.
   */
  static void map(@NotNull ArchiveEntry entry, @NotNull File file) throws IOException {
    int mode = 0;
    if (entry instanceof TarArchiveEntry) {
      mode = ((TarArchiveEntry) entry).getMode();
    } else if (entry instanceof ZipArchiveEntry) {
      mode = ((ZipArchiveEntry) entry).getUnixMode();
    }
    // Keeps only the permission bits, dropping file type and special bits, e.g. a tar mode of
    // 0100755 becomes 0755.
    mode &= 0777;
    // A zero mode means the entry has no unix permissions to restore, and on Windows no POSIX
    // permissions are set at all.
    if (mode == 0 || SystemUtil.isWindows()) {
      return;
    }
    Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
    for (int i = 0; i < PERMISSIONS.length; i++) {
      // Bit i is 0400 shifted right by i, so i=0 tests 0400 (OWNER_READ) and i=8 tests 0001
      // (OTHERS_EXECUTE); 0754 gives owner rwx, group r-x and others r.
      if ((mode & (0400 >> i)) != 0) {
        permissions.add(PERMISSIONS[i]);
      }
    }
    // Replaces the file's whole permission set, so bits that are clear in the mode are removed
    // from the file.
    Files.setPosixFilePermissions(file.toPath(), permissions);
  }
}
