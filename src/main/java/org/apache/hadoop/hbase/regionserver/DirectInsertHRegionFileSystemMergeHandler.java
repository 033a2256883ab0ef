/*
 * Merge handler that skips staging: the merges directory is the table directory itself, so merged
 * region files are written straight to their final place and no staging work remains.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class DirectInsertHRegionFileSystemMergeHandler extends
    DefaultHRegionFileSystemMergeHandler {

  public DirectInsertHRegionFileSystemMergeHandler(HRegionFileSystemHelper hrfsHelper) {
    super(hrfsHelper);
  }

  @Override
  public Path getMergesDir() {
    return hrfsHelper.getTableDir();
  }

  @Override
  public void createMergesDir() throws IOException {
    // No op
  }

  /**
   * Must stay empty: the parent's cleanup deletes getMergesDir(), which here is the whole table
   * directory.
   */
  @Override
  public void cleanupMergesDir() throws IOException {
    // No op
  }

  @Override
  public void commitMergedRegion(RegionInfo mergedRegionInfo) {
    // No op as we aren't using the tmp directory.
  }
}
