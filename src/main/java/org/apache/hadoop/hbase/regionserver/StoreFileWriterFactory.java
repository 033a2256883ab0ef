package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Creates the writers of a store's new files, for a flush or a compaction.
 */
@InterfaceAudience.Private
public interface StoreFileWriterFactory {

  StoreFileWriter createWriter(long maxKeyCount, boolean isCompaction,
      boolean includeMVCCReadpoint, boolean includesTag, boolean shouldDropBehind)
      throws IOException;

  /**
   * @param totalCompactedFilesSize size of the files a compaction reads, -1 when unknown
   */
  StoreFileWriter createWriter(long maxKeyCount, boolean isCompaction,
      boolean includeMVCCReadpoint, boolean includesTag, boolean shouldDropBehind,
      long totalCompactedFilesSize) throws IOException;
}
