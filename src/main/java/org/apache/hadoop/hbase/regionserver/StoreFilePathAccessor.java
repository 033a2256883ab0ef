package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Keeps the store file paths of each store of a table, keyed by table, region (encoded name)
 * and family.
 */
@InterfaceAudience.Private
public interface StoreFilePathAccessor {

  /**
   * Records the included paths as the store's files and drops the excluded ones.
   */
  void updateIncludedAndExcludedStoreFilePaths(String tableName, String regionName,
      String storeName, Set<Path> includedStoreFilePaths, Set<Path> excludedStoreFilePaths)
      throws IOException;

  void deleteStoreFilePaths(String tableName, String regionName, String storeName)
      throws IOException;

  void deleteRegion(String tableName, String regionName) throws IOException;
}
