/*
 * Drives a bulk rebuild of a table's local index. The constructor fixes the key range, time range
 * and a output directory unique to this run. load() puts the scan, table name, index family and
 * serialized index definition into the Configuration, where the mapper's setup reads them back. It
 * then runs a MapReduce job that writes HFiles and bulk-loads them into the primary table. When
 * indexDisable is set, the index is marked NO_READ and NO_SPLIT in the IndexStatusWatcher while
 * the job and load run, and NORMAL afterwards. Any snapshot is deleted and every client object is
 * closed in finally blocks.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import com.google.protobuf.InvalidProtocolBufferException;
import com.yammer.metrics.core.MetricsRegistry;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.LigthWeightTableSnapshotInputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.zookeeper.IndexStatusWatcher;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.zookeeper.KeeperException;
import org.cliffc.high_scale_lib.Counter;

public class LocalIndexRebuilder {
  public static Log LOG = LogFactory.getLog(LocalIndexRebuilder.class );
  public static final String SECONDARY_INDEX_BUILDER = "zennenex.secondaryindex.indexbuilder";
  private static final FsPermission ALL_PERMISSION = new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL);
  public static final String USE_SNAPSHOT_INPUT_FORMAT = "zennenex.secondaryindex.usesnapshot";
  public static final String FLUSH_BEFORE_REBUILD = "zennenex.secondaryindex.flushbeforerebuild";
  public static final String INDEX_FAMILY_NAME = "zennenex.secondaryindex.indexFamily";

  private Configuration conf;
  private final TableName primaryTableName;
  private final byte[] indexFamily;
  private final SecondaryIndex index;
  private final Path outPath;

  /**
   * Has the form namespace__qualifier_localindex_<millis>_<random long>. It names the job and the
   * output subdirectory, which keeps separate runs from sharing a directory.
   */
  private final String UUID;

  private final byte[] startKey;
  private final byte[] endKey;
  private final long startTime;
  private final long endTime;
  private final boolean indexDisable;

  /**
   * Rebuilds across the whole table, because both keys are empty.
   */
  public LocalIndexRebuilder(Configuration conf, TableName primaryTableName, byte[] indexFamily, SecondaryIndex index, Path outPath) {
      this(conf, primaryTableName, index, outPath, indexFamily, HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW  ) ;
  }

  public LocalIndexRebuilder(Configuration conf, TableName primaryTableName, SecondaryIndex index, Path outPath, byte[] indexFamily, byte[] startKey, byte[] endKey) {
      // Covers every timestamp from 0 to Long.MAX_VALUE, and marks the index disabled while the
      // rebuild runs.
      this(conf, primaryTableName, index, outPath, indexFamily, startKey, endKey, 0, Long.MAX_VALUE, true);
  }

  public LocalIndexRebuilder(Configuration conf, TableName primaryTableName, SecondaryIndex index, Path outPath,
                             byte[] indexFamily, byte[] startKey, byte[] endKey, long startTime, long endTime, boolean indexDisable) {
    this.conf = conf;
    this.primaryTableName = primaryTableName;
    this.indexFamily = indexFamily;

    long seed = System.currentTimeMillis();
    Random r = new Random();
    this.UUID = primaryTableName.getNamespaceAsString()+"__"+primaryTableName.getQualifierAsString()+"_localindex_" + seed +"_"+r.nextLong();
    // The new Path has no scheme or authority, so only the path part of outPath is kept. The file
    // system is then resolved from conf.
    this.outPath = new Path(null, null, outPath.toUri().getPath() + "/" + UUID);
    this.index = index;
    // A null key is mapped to the empty row key, so the Scan and the range check never see null.
    if (startKey == null || startKey.length == 0) {
        this.startKey = HConstants.EMPTY_START_ROW;
    }else {
        this.startKey = startKey;
    }
    if (endKey == null || endKey.length == 0) {
        this.endKey = HConstants.EMPTY_END_ROW;
    }else {
        this.endKey = endKey;
    }
    // An empty start or end key always passes. Otherwise the start key must sort strictly before the end
    // key.
    if (Bytes.compareTo(this.startKey, this.endKey) >= 0
            && Bytes.compareTo(this.startKey, HConstants.EMPTY_START_ROW) != 0
            && Bytes.compareTo(this.endKey, HConstants.EMPTY_END_ROW) != 0) {
        String errorMsg = "rebuild localindex failed , startKey should be smaller then endKey !";
        throw new RuntimeException(errorMsg);
    }
    this.startTime = startTime;
    this.endTime = endTime;
    this.indexDisable = indexDisable;

  }
  
  public void load() throws Exception {
    // check the primary table exists
    checkTableExists(primaryTableName);
    // The end key is exclusive, and an empty key leaves that side of the range open.
    Scan scan = new Scan(startKey, endKey);
    // The time range is half-open, [startTime, endTime).
    scan.setTimeRange(startTime, endTime);
    if (index instanceof LOBIndex) {
        // For a LOBIndex, values are stripped so that only keys are read. The mapper then builds
        // index Puts from cells that carry empty values.
        scan.setFilter(new KeyOnlyFilter());
    }

    // TableInputFormat deserializes this string back into the Scan.
    conf.set(TableInputFormat.SCAN, TableMapReduceUtil.convertScanToString(scan));
    conf.set(TableInputFormat.INPUT_TABLE, primaryTableName.getNameAsString());
      conf.set(INDEX_FAMILY_NAME, Bytes.toString(indexFamily));
    // Base64 of the index protobuf; LocalIndexRebuildMapper.setup decodes it with
    // convertStringToIndexBuilder.
    conf.set(SECONDARY_INDEX_BUILDER, convertIndexBuilderToString(index));
      // Speculative execution is off, so each task runs as a single attempt at a time.
      conf.setBoolean("mapreduce.map.speculative", false);
      conf.setBoolean("mapreduce.reduce.speculative", false);
      // 1L << 28 is 268,435,456.
      conf.setLong("putsortreducer.row.threshold", 1l << 28);

    Job job = new Job(conf, "LocalIndex Bulk Load : " + UUID);
    job.setJarByClass(LocalIndexRebuildMapper.class);
    String snapshotName = null;
    Connection connection = ConnectionFactory.createConnection(conf);
    Admin admin = null;
    Table hDataTable = null;
    RegionLocator regionLocator = null;
    try {
    admin = connection.getAdmin();

    if (conf.getBoolean(USE_SNAPSHOT_INPUT_FORMAT, false)) {
        // snapshot
        if(conf.getBoolean(FLUSH_BEFORE_REBUILD, false)){
            // Flushes memstore contents into store files, so the snapshot taken next includes
            // them.
            admin.flush(primaryTableName);
        }
        // The name is namespace.qualifier.<millis>, so snapshots of the same table taken at
        // different milliseconds get different names.
        snapshotName = primaryTableName.getNamespaceAsString() + "." + primaryTableName.getQualifierAsString() + "."
                + System.currentTimeMillis();
        admin.snapshot(snapshotName, primaryTableName);
        job.setInputFormatClass(LigthWeightTableSnapshotInputFormat.class);
        // Ships the jars that contain these two classes with the job, for the snapshot reader.
        TableMapReduceUtil.addDependencyJars(job.getConfiguration(), Counter.class, MetricsRegistry.class);
        LigthWeightTableSnapshotInputFormat.setInput(job, primaryTableName.getNameAsString(), snapshotName);
        job.getConfiguration().setBoolean("hyperbase.reader",true);
    } else {
        // use scan
        job.setInputFormatClass(TableInputFormat.class);
    }

    // prepare output
    FileSystem fs = outPath.getFileSystem(conf);
    // The single-argument delete is recursive, so any earlier contents of outPath are removed.
    fs.delete(outPath);
    FileOutputFormat.setOutputPath(job, outPath);

    // set job configuration
    job.setMapperClass(LocalIndexRebuildMapper.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(Put.class);

    // configure hfile output
    hDataTable = connection.getTable(primaryTableName);
    regionLocator = connection.getRegionLocator(primaryTableName);
    // Sets the reducer, the sorting and a partitioner cut at the table's current region
    // boundaries, and HFile output for the index family. Each reducer then writes files that fit
    // one region.
    HFileOutputFormat2.configureIncrementalLoad(job, hDataTable, regionLocator);

    // add dependency jars
    IndexRebuilderUtils.addDependencyJars(conf, job);
    IndexStatusWatcher indexStatusWatcher = null;
    try {
        indexStatusWatcher = IndexStatusWatcher.getInstance(conf);
    } catch (Exception e) {
        throw new IOException(e);
    }

      IndexStatusWatcher.IndexStatus stats = new IndexStatusWatcher.IndexStatus()
              .add(IndexStatusWatcher.IndexStat.NO_READ)
              .add(IndexStatusWatcher.IndexStat.NO_SPLIT);
      // These flags are set before the job starts and are cleared by the finally block below.
      if (indexDisable)
          indexStatusWatcher.setIndexStats(
                  IndexStatusWatcher.IndexScopeType.LOCAL,
                  primaryTableName.getName(),
                  indexFamily,
                  stats
          );
      try {
      // Blocks until the job ends, printing progress as it runs.
      if (job.waitForCompletion(true)) {
          // Grants every user full access to the output tree before the bulk load moves the files
          // into the table.
          setAllPermissionRecursive(fs, outPath);
          LoadIncrementalHFiles loader = new LoadIncrementalHFiles(conf);
          // This flag is set only on the table's own configuration, just before the load.
          hDataTable.getConfiguration().setBoolean("zennenex.loadwithindex", false);
          loader.doBulkLoad(outPath, admin, hDataTable, regionLocator);
      } else {
          throw new IOException("local index rebuild job failed, nothing loaded");
      }
      } finally {
      // Runs on success, on job failure and on load failure alike, so the index is always set back
      // to NORMAL.
      if (indexDisable)
          indexStatusWatcher.setIndexStats(
                  IndexStatusWatcher.IndexScopeType.LOCAL,
                  primaryTableName.getName(),
                  indexFamily,
                  new IndexStatusWatcher.IndexStatus().add(IndexStatusWatcher.IndexStat.NORMAL)
          );
      }
    } finally {
      // Snapshot removal and the closes run whether or not the job succeeded, and also when
      // anything above throws.
      try {
      // snapshotName is set only once the snapshot branch has reached that step, so a run using
      // the plain scan never deletes a snapshot.
      if (conf.getBoolean(USE_SNAPSHOT_INPUT_FORMAT, false) && snapshotName != null) {
          admin.deleteSnapshot(snapshotName);
      }
      } finally {
      if (regionLocator != null) regionLocator.close();
      if (hDataTable != null) hDataTable.close();
      if (admin != null) admin.close();
      connection.close();
      }
    }
  }

    /**
     * Opens a short-lived Connection and Admin of its own. Try-with-resources closes both even
     * when the check throws.
     */
    private void checkTableExists(TableName primaryTable) throws IOException, KeeperException {
        try (Connection connection = ConnectionFactory.createConnection(conf);
            Admin admin = connection.getAdmin()) {
            if(!admin.tableExists(primaryTable)){
                throw new IOException("Table " + primaryTable.getNameAsString() + " not exists.");
            }
        }
    }


    /**
     * Sets the permissions of the directory itself first, then recurses into subdirectories and
     * sets each file along the way.
     */
    private static void setAllPermissionRecursive(FileSystem fs, Path p) throws IOException {
    fs.setPermission(p, ALL_PERMISSION);
    for (FileStatus status : fs.listStatus(p)) {
        if (status.isDirectory()) {
            setAllPermissionRecursive(fs, status.getPath());
        } else {
            fs.setPermission(status.getPath(), ALL_PERMISSION);
        }
    }
  }

    /**
     * Inverse of convertStringToIndexBuilder. The index is serialized to protobuf bytes, then
     * Base64-encoded, so it fits in a Configuration string.
     */
    public static String convertIndexBuilderToString(SecondaryIndex index) throws IOException{
        return Base64.encodeBytes(index.toPb().toByteArray());
    }

    /**
     * Decodes the Base64 string and parses the bytes as a protobuf before rebuilding the
     * SecondaryIndex. A null or malformed string makes this throw, and the mapper wraps that
     * failure in a RuntimeException.
     */
    public static SecondaryIndex convertStringToIndexBuilder(String indexBuilderStr) throws InvalidProtocolBufferException{
        return SecondaryIndexUtil
                .constructSecondaryIndexFromPb(
                        HyperbaseProtos.SecondaryIndex.parseFrom(Base64.decode(indexBuilderStr)));
    }


}
