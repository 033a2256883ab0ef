/*
 * Stages a merged region in a ".merges" folder inside the region directory and renames it into the
 * table directory on commit. createMergesDir must run before the merged region is written there,
 * and commitMergedRegion then moves the staged folder to the table directory under the merged
 * region's encoded name.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
class DefaultHRegionFileSystemMergeHandler extends HRegionFileSystemMergeHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(DefaultHRegionFileSystemMergeHandler.class);

  DefaultHRegionFileSystemMergeHandler(HRegionFileSystemHelper hrfsHelper) {
    super(hrfsHelper);
  }

  @Override
  Path getMergesDir() {
    return new Path(hrfsHelper.getRegionDir(), ".merges");
  }

  @Override
  void cleanupMergesDir() throws IOException {
    hrfsHelper.deleteDir(getMergesDir());
  }

  @Override
  void createMergesDir() throws IOException {
    Path mergesdir = getMergesDir();
    // Any existing directory is deleted recursively so the merges directory always starts empty.
    if (fs.exists(mergesdir)) {
      LOG.info("{} directory exists. Deleting it to recreate it anew", mergesdir);
      if (!fs.delete(mergesdir, true)) {
        throw new IOException("Failed deletion of " + mergesdir
            + " before recreate.");
      }
    }
    if (!HRegionFileSystemHelper.mkdirs(fs, conf, mergesdir)) {
      throw new IOException("Failed create of " + mergesdir);
    }
  }

  @Override
  void commitMergedRegion(RegionInfo mergedRegionInfo) throws IOException {
    Path mergedRegionDir = new Path(hrfsHelper.getTableDir(),
        mergedRegionInfo.getEncodedName());
    Path mergedRegionTmpDir = getMergesDir(mergedRegionInfo);
    // Move the tmp dir in the expected location
    if (mergedRegionTmpDir != null && fs.exists(mergedRegionTmpDir)) {
      if (!fs.rename(mergedRegionTmpDir, mergedRegionDir)) {
        throw new IOException("Unable to rename " + mergedRegionTmpDir + " to "
            + mergedRegionDir);
      }
    }
  }
}
