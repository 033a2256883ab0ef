/*
 * Looks up a table's metadata in ZooKeeper and uses it to rebuild either the full-text index or
 * one named global index. Overloads fill in the whole key range, all time from 0 to Long.MAX_VALUE
 * and indexDisable true, or they parse decimal timestamp strings. When a request covers every key
 * and every timestamp, the index table is recreated first, so the rebuild starts from an empty
 * table; partial requests write into the existing one. Every failure, including the module's own
 * missing-metadata errors, comes back to the caller as an IOException.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZookeeper;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.zookeeper.KeeperException;

public class IndexRebuilder {


  /**
   * Holds the same key strings as GlobalIndexRebuilder's constants of the same name.
   */
  public static final String USE_SNAPSHOT_INPUT_FORMAT = "zennenex.secondaryindex.usesnapshot";
  public static final String FLUSH_BEFORE_REBUILD = "zennenex.secondaryindex.flushbeforerebuild";

  /**
   * Base directory for the HFile output; GlobalIndexRebuilder adds the index table qualifier and a
   * timestamp beneath it.
   */
  private static final String DEFAULT_SECONDARYINDEX_DIRECTORY = "/tmp/hyperbase_secondary_index/";
  public static final String SECONDARYINDEX_DIRECTORY = "zennenex.secondaryindex.directory";
  
  private HyperbaseMetadataZookeeper zookeeper = null;
  private Configuration conf = null;

  /**
   * The watcher is closed here only when building the metadata client fails; otherwise it stays in
   * use by the zookeeper field.
   */
  public IndexRebuilder(Configuration conf) throws IOException {
    this.conf = conf;
    ZKWatcher zkw = new ZKWatcher(conf, "IndexRebuilder", null);
    try {
      this.zookeeper = new HyperbaseMetadataZookeeper(zkw);
    } catch (KeeperException e) {
      zkw.close();
      throw new IOException(e);
    }
  }
  
  public void rebuildFulltextIndex(TableName tableName) throws IOException {
    rebuildFulltextIndex(tableName, HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW);
  }
  
  public void rebuildFulltextIndex(TableName tableName, byte[] startKey, byte[] endKey) throws IOException {
    rebuildFulltextIndex(tableName, startKey, endKey, 0L, Long.MAX_VALUE, true);
  }

  /**
   * Both strings must be decimal longs, or a wrapped NumberFormatException is thrown; with "0" and
   * "9223372036854775807" this counts as a full rebuild.
   */
  public void rebuildFulltextIndex(TableName tableName, String startTime, String endTime, boolean indexDisable) throws IOException {
    long start = -1L;
    long end = -1L;
    try {
      start = Long.parseLong(startTime);
      end = Long.parseLong(endTime);
    } catch (NumberFormatException e) {
      throw new IOException(e);
    }
    rebuildFulltextIndex(tableName, HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW, start, end, indexDisable);
  }

  public void rebuildFulltextIndex(TableName tableName, byte[] startKey, byte[] endKey,
                                   long startTime, long endTime, boolean indexDisable) throws IOException {
    if(tableName == null) {
      throw new IllegalArgumentException("null pointer");
    }
    
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if(metadata == null) {
        throw new IOException("hyperbase metadata not exists in zk, tableName : " + tableName);
      }
      Mapping mapping = null;
      if((mapping = metadata.getFulltextMetadata()) == null) {
        throw new IOException("fulltext metadata not exists in zk, tableName : " + tableName);
      }

      // The full-text index table is recreated only for an unbounded request, so partial runs add
      // to the existing index.
      if (isFullTableRebuild(startKey, endKey, startTime, endTime)) {
        IndexRebuilderUtils.recreateFulltextIndexTable(conf, tableName);
      }
      FulltextIndexRebuilder builder = new FulltextIndexRebuilder(conf, tableName.getName(), mapping, startKey, endKey, startTime, endTime, indexDisable);
      try {
        builder.load();
      } finally {
        // The builder is closed even if load() throws.
        builder.close();
      }
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  public void rebuildGlobalIndex(TableName tableName, byte[] indexName) throws IOException {
    rebuildGlobalIndex(tableName, indexName, HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW);
  }
  
  public void rebuildGlobalIndex(TableName tableName, byte[] indexName, byte[] startKey, byte[] endKey) throws IOException {
    // Null keys are rejected here; an open range is given with empty arrays instead.
    if (tableName == null || indexName == null || startKey == null || endKey == null) {
      throw new IllegalArgumentException("null pointer");
    }
    rebuildGlobalIndex(tableName, indexName, startKey, endKey, 0L, Long.MAX_VALUE, true);
  }

  public void rebuildGlobalIndex(TableName tableName, byte[] indexName,
                                 byte[] startKey, byte[] endKey, long startTime, long endTime,
                                 boolean indexDisable) throws IOException {
    if (tableName == null || indexName == null || startKey == null || endKey == null) {
      throw new IllegalArgumentException("null pointer");
    }
    GlobalIndexRebuilder loader = null;
    try {
      HyperbaseMetadata metadata = zookeeper.getMetadata(tableName);
      if(metadata == null) {
        throw new IOException("hyperbase metadata not exists in zk, tableName : " + tableName);
      }
      SecondaryIndex index = metadata.getGlobalIndexes().get(indexName);
      if(index == null) {
        throw new IOException("global index not exists, indexName : " + Bytes.toString(indexName));
      }
      
      String dir = conf.get(SECONDARYINDEX_DIRECTORY, DEFAULT_SECONDARYINDEX_DIRECTORY);
      // Recreation with precomputed split keys needs the split setting, which defaults to true, as
      // well as a full-table request; otherwise rows go into the existing index table.
      boolean enableSplit = conf.getBoolean("enable.split.global.index.table", true);
      if (enableSplit && isFullTableRebuild(startKey, endKey, startTime, endTime)) {
        IndexRebuilderUtils.recreateGlobalIndexTable(conf, tableName, indexName,
          IndexRebuilderUtils.getGlobalIndexSplitKeys(conf, tableName, indexName));
      }
      // The output parent combines the default filesystem URI with the configured directory, so
      // the HFiles land on the cluster's default filesystem.
      loader = new GlobalIndexRebuilder(conf, tableName, index, new Path(FileSystem.getDefaultUri(conf).toString(), dir), indexName, startKey, endKey, startTime, endTime, indexDisable);
      loader.load();
    } catch (KeeperException e) {
      throw new IOException(e);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  public void rebuildGlobalIndex(TableName tableName, byte[] indexName,
                                 String startTimestamp, String endTimestamp, boolean indexDisable) throws IOException {
    if (tableName == null || indexName == null || startTimestamp == null || endTimestamp == null) {
      throw new IllegalArgumentException("null pointer");
    }
    long start = 0L;
    long stop = 0L;
    try {
      start = Long.parseLong(startTimestamp);
      stop = Long.parseLong(endTimestamp);
    } catch (NumberFormatException e) {
      throw new IOException(e);
    }
    // Parsed times are used with the whole key range, so the call counts as a full rebuild only
    // when start is 0 or less and stop is Long.MAX_VALUE.
    rebuildGlobalIndex(tableName, indexName, HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW, start, stop, indexDisable);
  }

  /**
   * Both keys must be empty, the start time must be 0 or less and the end time must be exactly
   * Long.MAX_VALUE; for example a start of -5 still counts, but an end of Long.MAX_VALUE - 1 does
   * not.
   */
  public static boolean isFullTableRebuild (byte[] startKey, byte[] endKey,
                                            long startTime, long endTime) {
    if (Bytes.equals(startKey, HConstants.EMPTY_BYTE_ARRAY)
      && Bytes.equals(endKey, HConstants.EMPTY_BYTE_ARRAY)
      && startTime <= 0L
      && endTime == Long.MAX_VALUE) {
      return true;
    }
    return false;
  }
}
