/*
 * Builds StoreFileWriter instances for one store, choosing cache-on-write and compression per
 * writer depending on whether it serves a compaction or a flush. Subclasses supply only the output
 * directory through getWriterPath; comparator, bloom type, favored nodes and the compacted-files
 * supplier all come from the shared HStoreContext. The five-argument createWriter forwards to the
 * six-argument one with a compacted size of -1. The cacheOnWriteLogged flag is the only mutable
 * state, kept per factory.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileContext;
import org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
abstract class AbstractStoreFileWriterFactory implements StoreFileWriterFactory {

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractStoreFileWriterFactory.class);

  protected final HStoreContext storeContext;
  private final Configuration conf;
  /**
   * Set after the first info message about enabling cache on write, so that message is logged once
   * per factory rather than once per writer.
   */
  private boolean cacheOnWriteLogged;

  AbstractStoreFileWriterFactory(HStoreContext storeContext, Configuration conf) {
    this.storeContext = storeContext;
    this.conf = conf;
    this.cacheOnWriteLogged = false;
  }

  /**
   * Directory the builder writes new files into; the default factory returns a folder named for
   * the family under the region temp directory.
   */
  protected abstract Path getWriterPath();

  @Override
  public StoreFileWriter createWriter(long maxKeyCount, boolean isCompaction,
      boolean includeMVCCReadpoint, boolean includesTag, boolean shouldDropBehind)
      throws IOException {
    // Passing -1 makes the size check in the other overload pass for any non-negative threshold,
    // so for compactions only shouldCacheCompactedBlocksOnWrite decides caching.
    return createWriter(maxKeyCount, isCompaction, includeMVCCReadpoint, includesTag,
        shouldDropBehind, -1L);
  }

  @Override
  public StoreFileWriter createWriter(long maxKeyCount, boolean isCompaction,
      boolean includeMVCCReadpoint, boolean includesTag, boolean shouldDropBehind,
      long totalCompactedFilesSize) throws IOException {
    CacheConfig cacheConf = storeContext.getCacheConf();
    // Copy of the store's cache config, adjusted below for this writer.
    CacheConfig writerCacheConf = new CacheConfig(cacheConf);
    Compression.Algorithm compression;
    if (isCompaction) {
      boolean cacheCompactedBlocksOnWrite = cacheConf.shouldCacheCompactedBlocksOnWrite();
      // Caching compacted blocks needs both the flag and a small enough output, for example
      // threshold 100 with total 80 enables cache on write, while total 120 disables data caching
      // and logs at debug.
      if (cacheCompactedBlocksOnWrite &&
        (totalCompactedFilesSize <= cacheConf.getCacheCompactedBlocksOnWriteThreshold())) {
        writerCacheConf.enableCacheOnWrite();
        if (!cacheOnWriteLogged) {
          LOG.info("For Store {} , cacheCompactedBlocksOnWrite is true, hence enabled "
              + "cacheOnWrite for Data blocks, Index blocks and Bloom filter blocks",
            storeContext.getFamily().getNameAsString());
          cacheOnWriteLogged = true;
        }
      } else {
        // Do not cache the data blocks written by this compaction.
        writerCacheConf.setCacheDataOnWrite(false);
        // The else branch is also reached when the flag itself is off, so the size is compared
        // again to log only when size was the reason.
        if (totalCompactedFilesSize > cacheConf.getCacheCompactedBlocksOnWriteThreshold()) {
          // checking condition once again for logging
          LOG.debug(
            "For Store {}, setting cacheCompactedBlocksOnWrite as false as total size of compacted "
                + "files - {}, is greater than cacheCompactedBlocksOnWriteThreshold - {}",
            storeContext.getFamily().getNameAsString(), totalCompactedFilesSize,
            cacheConf.getCacheCompactedBlocksOnWriteThreshold());
        }
      }
      // Compactions use the family's compaction compression, flushes the family's regular
      // compression; a null from either becomes the HFile default in createFileContext.
      compression = storeContext.getFamily().getCompactionCompressionType();
    } else {
      // Flushes follow the general cacheDataOnWrite setting.
      boolean shouldCacheDataOnWrite = cacheConf.shouldCacheDataOnWrite();
      if (shouldCacheDataOnWrite) {
        writerCacheConf.enableCacheOnWrite();
        if (!cacheOnWriteLogged) {
          LOG.info("For Store {} , cacheDataOnWrite is true, hence enabled cacheOnWrite for "
              + "Index blocks and Bloom filter blocks", storeContext.getFamily().getNameAsString());
          cacheOnWriteLogged = true;
        }
      }
      compression = storeContext.getFamily().getCompressionType();
    }
    HFileContext hFileContext = createFileContext(compression, includeMVCCReadpoint, includesTag);
    // The output directory comes from the subclass, and the favored-nodes supplier result is cast
    // to InetSocketAddress[] for the builder.
    StoreFileWriter.Builder builder =
        new StoreFileWriter.Builder(conf, writerCacheConf,
            storeContext.getRegionFileSystem().getFileSystem()).withOutputDir(getWriterPath())
            .withCellComparator(storeContext.getComparator())
            .withBloomType(storeContext.getBloomFilterType()).withMaxKeyCount(maxKeyCount)
            .withFavoredNodes((InetSocketAddress[]) storeContext.getFavoredNodesSupplier().get())
            .withFileContext(hFileContext).withShouldDropCacheBehind(shouldDropBehind)
            .withCompactedFilesSupplier(storeContext.getCompactedFilesSupplier());
    return builder.build();
  }

  /**
   * Sets the MVCC and tag flags on the store's default file context, then copies it through
   * HFileContextBuilder to apply the compression.
   */
  private HFileContext createFileContext(Compression.Algorithm compression,
    boolean includeMVCCReadpoint, boolean includesTag) {
    if (compression == null) {
      compression = HFile.DEFAULT_COMPRESSION_ALGORITHM;
    }
    HFileContext fileContext = storeContext.getDefaultFileContext();
    fileContext.setIncludesMvcc(includeMVCCReadpoint);
    fileContext.setIncludesTags(includesTag);
    fileContext = new HFileContextBuilder(fileContext).withCompression(compression).build();
    // The creation time is stamped on the built context, so it records when this writer was
    // created.
    fileContext.setFileCreateTime(EnvironmentEdgeManager.currentTime());
    return fileContext;
  }

}
