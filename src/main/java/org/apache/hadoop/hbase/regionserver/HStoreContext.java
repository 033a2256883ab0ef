package org.apache.hadoop.hbase.regionserver;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.function.Supplier;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFileContext;
import org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * What the store file writer factories and the committer read of a store: Apache's
 * {@link StoreContext}, and the store's configuration for its default HFile context.
 */
@InterfaceAudience.Private
public class HStoreContext {

  private final StoreContext storeContext;
  private final Configuration conf;

  public HStoreContext(StoreContext storeContext, Configuration conf) {
    this.storeContext = storeContext;
    this.conf = conf;
  }

  public CacheConfig getCacheConf() {
    return storeContext.getCacheConf();
  }

  public ColumnFamilyDescriptor getFamily() {
    return storeContext.getFamily();
  }

  public HRegionFileSystem getRegionFileSystem() {
    return storeContext.getRegionFileSystem();
  }

  public CellComparator getComparator() {
    return storeContext.getComparator();
  }

  public BloomType getBloomFilterType() {
    return storeContext.getBloomFilterType();
  }

  public Supplier<InetSocketAddress[]> getFavoredNodesSupplier() {
    return storeContext::getFavoredNodes;
  }

  public Supplier<Collection<HStoreFile>> getCompactedFilesSupplier() {
    return storeContext.getCompactedFilesSupplier();
  }

  public Path getStoreDirectory() {
    return storeContext.getFamilyStoreDirectoryPath();
  }

  /**
   * Returns a new HFile context with the store's settings: the family's compression, block size,
   * encodings and tag compression, the configured checksums, and the store's encryption, table
   * and comparator.
   */
  public HFileContext getDefaultFileContext() {
    ColumnFamilyDescriptor family = getFamily();
    return new HFileContextBuilder().withCompression(family.getCompressionType())
        .withCompressTags(family.isCompressTags()).withChecksumType(StoreUtils.getChecksumType(conf))
        .withBytesPerCheckSum(StoreUtils.getBytesPerChecksum(conf))
        .withBlockSize(family.getBlocksize()).withHBaseCheckSum(true)
        .withDataBlockEncoding(family.getDataBlockEncoding())
        .withIndexBlockEncoding(family.getIndexBlockEncoding())
        .withEncryptionContext(storeContext.getEncryptionContext())
        .withColumnFamily(family.getName()).withTableName(storeContext.getTableName().getName())
        .withCellComparator(getComparator()).build();
  }
}
