/*
 * Wraps one HRegionFileSystem and forwards each call to it, giving the merge handlers its region
 * and table directories, file system, configuration and directory operations; mkdirs is static and
 * works on whatever file system and configuration it is passed.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A region's directories and the file operations of its {@link HRegionFileSystem} (with its
 * retries), for the merge handlers.
 */
@InterfaceAudience.Private
public class HRegionFileSystemHelper {

  /**
   * Every instance method delegates to this, so the helper keeps no state of its own.
   */
  private final HRegionFileSystem regionFileSystem;

  public HRegionFileSystemHelper(HRegionFileSystem regionFileSystem) {
    this.regionFileSystem = regionFileSystem;
  }

  public Path getRegionDir() {
    return regionFileSystem.getRegionDir();
  }

  public Path getTableDir() {
    return regionFileSystem.getTableDir();
  }

  boolean deleteDir(Path dir) throws IOException {
    return regionFileSystem.deleteDir(dir);
  }

  /**
   * Static, so it can create any directory on any file system, not only under the wrapped region.
   */
  static boolean mkdirs(FileSystem fs, Configuration conf, Path dir) throws IOException {
    return HRegionFileSystem.mkdirs(fs, conf, dir);
  }

  public FileSystem getFileSystem() {
    return regionFileSystem.getFileSystem();
  }

  public Configuration getConfiguration() {
    // Reads the field directly, which compiles because the helper sits in the same package as
    // HRegionFileSystem.
    return regionFileSystem.conf;
  }
}
