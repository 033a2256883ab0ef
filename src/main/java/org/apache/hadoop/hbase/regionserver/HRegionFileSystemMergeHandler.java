package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Where a region merge builds the merged region on the file system, and how it is committed.
 */
@InterfaceAudience.Private
public abstract class HRegionFileSystemMergeHandler {

  protected final HRegionFileSystemHelper hrfsHelper;
  protected final FileSystem fs;
  protected final Configuration conf;

  HRegionFileSystemMergeHandler(HRegionFileSystemHelper hrfsHelper) {
    this.hrfsHelper = hrfsHelper;
    this.fs = hrfsHelper.getFileSystem();
    this.conf = hrfsHelper.getConfiguration();
  }

  abstract Path getMergesDir();

  abstract void createMergesDir() throws IOException;

  abstract void cleanupMergesDir() throws IOException;

  abstract void commitMergedRegion(RegionInfo mergedRegionInfo) throws IOException;

  /**
   * Returns the directory in which the merged region is built.
   */
  Path getMergesDir(RegionInfo mergedRegionInfo) {
    return new Path(getMergesDir(), mergedRegionInfo.getEncodedName());
  }
}
