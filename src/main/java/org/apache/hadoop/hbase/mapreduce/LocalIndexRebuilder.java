package org.apache.hadoop.hbase.mapreduce;

import com.google.protobuf.InvalidProtocolBufferException;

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
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.zookeeper.IndexStatusWatcher;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.LOBIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.zookeeper.KeeperException;
import org.cliffc.high_scale_lib.Counter;

/**
 * Builds local index data for one primary table by writing HFiles with a MapReduce job and bulk
 * loading them back into that table.
 */
public class LocalIndexRebuilder {

  public static Log LOG = LogFactory.getLog(LocalIndexRebuilder.class);
  public static final String SECONDARY_INDEX_BUILDER = "zennenex.secondaryindex.indexbuilder";
  private final static FsPermission ALL_PERMISSION = new FsPermission(FsAction.ALL, FsAction.ALL,
      FsAction.ALL);
  /**
   * 重建索引时是否用快照的方式读Hdfs，默认 false
   */
  public static final String USE_SNAPSHOT_INPUT_FORMAT = "zennenex.secondaryindex.usesnapshot";
  public static final String FLUSH_BEFORE_REBUILD = "zennenex.secondaryindex.flushbeforerebuild";
  public static final String INDEX_FAMILY_NAME = "zennenex.secondaryindex.indexFamily";

  private Configuration conf;

  private final byte[] primaryTableName;

  private final byte[] indexFamily;

  private final SecondaryIndex index;

  private final Path outPath;
  /*
   * UUID，用于产生多个不同目录
   */
  private final String UUID;

  /*
   * 重建索引时扫描的起始Row
   */
  private final byte[] startKey;

  /*
   * 重建索引时扫描的结束Row
   */
  private final byte[] endKey;

  /**
   * Constructor for a simple rebuilder
   * @param conf
   *          the HBaseConfiguration to access HDFS and ZK quorum
   * @param primaryTableName
   *          the primary table name for which to build the indexes for
   * @param indexFamily
   *          the family holding the local index
   * @param index
   *          the index to rebuild
   * @param outPath
   *          output data directory
   */
  public LocalIndexRebuilder(Configuration conf, byte[] primaryTableName, byte[] indexFamily,
      SecondaryIndex index, Path outPath) {
    // Empty start and end rows make the scan cover the whole table.
    this(conf, primaryTableName, indexFamily, index, outPath, HConstants.EMPTY_START_ROW,
        HConstants.EMPTY_END_ROW);
  }

  public LocalIndexRebuilder(Configuration conf, byte[] primaryTableName, byte[] indexFamily,
      SecondaryIndex index, Path outPath, byte[] startKey, byte[] endKey) {
    this.conf = conf;
    this.primaryTableName = primaryTableName;
    this.indexFamily = indexFamily;
    long seed = System.currentTimeMillis();
    Random r = new Random();
    String tn = Bytes.toString(TableName.valueOf(primaryTableName).getQualifier());
    // Table qualifier plus time and a random long keep output directories distinct; table "t1"
    // gives "t1_localindex_<millis>_<random>". The namespace is not part of it.
    this.UUID = tn + "_localindex_" + seed + "_" + r.nextLong();
    // output sub directory for the particular job
    this.outPath = new Path(outPath, this.UUID);
    this.index = index;

    if (startKey == null || startKey.length == 0) {
      this.startKey = HConstants.EMPTY_START_ROW;
    } else {
      this.startKey = startKey;
    }
    if (endKey == null || endKey.length == 0) {
      this.endKey = HConstants.EMPTY_END_ROW;
    } else {
      this.endKey = endKey;
    }
    // The ordering check applies only when non-empty start and end keys are given.
    if (Bytes.compareTo(this.startKey, this.endKey) >= 0
        && Bytes.compareTo(this.startKey, HConstants.EMPTY_START_ROW) != 0
        && Bytes.compareTo(this.endKey, HConstants.EMPTY_END_ROW) != 0) {
      throw new RuntimeException(
          "rebuild localindex failed , startKey should be smaller then endKey !");
    }

  }

  /**
   * Load data to HBase for building an index
   * @throws Exception
   *           fails to load the data
   */
  @SuppressWarnings("deprecation")
  public void load() throws Exception {
    // 1. Check if primary table exists
    checkTableExists(primaryTableName);
    Scan scan = new Scan(startKey, endKey);
    scan.setUseLob(false);
    // 如果secondaryIndex是LOB,那么在扫描之后，我们只需要HFile的rowkey部分。
    if (index instanceof LOBIndex) {
      // For a LOBIndex only row keys are needed, so cell values are dropped from the scan.
      scan.setFilter(new KeyOnlyFilter());
    }
    // 2. Set configuration for the job
    conf.set(TableInputFormat.SCAN, TableMapReduceUtil.convertScanToString(scan));
    conf.set(TableInputFormat.INPUT_TABLE, Bytes.toString(primaryTableName));
    conf.set(INDEX_FAMILY_NAME, Bytes.toString(indexFamily));
    // The index is passed to tasks as Base64 of its protobuf form; convertStringToIndexBuilder
    // reverses it.
    conf.set(SECONDARY_INDEX_BUILDER, convertIndexBuilderToString(index));
    // Speculative execution is turned off so each map and reduce task has only one attempt running
    // at a time.
    conf.setBoolean("mapreduce.map.speculative", false);
    conf.setBoolean("mapreduce.reduce.speculative", false);
    // 1024 * 1024 * 256 = 268435456.
    conf.setLong("putsortreducer.row.threshold", 1024 * 1024 * 256);
    Job job = new Job(conf, "LocalIndex Bulk Load : " + UUID);
    job.setJarByClass(LocalIndexRebuildMapper.class);
    String snapshotName = null;
    // 3. Set input format
    // SnapShot input format or HBase MapReduce table input format
    if (conf.getBoolean(USE_SNAPSHOT_INPUT_FORMAT, false)) {

      HBaseAdmin admin = new HBaseAdmin(conf);
      try {
      // Flush the memstore before building indexes
      if (conf.getBoolean(FLUSH_BEFORE_REBUILD, false)) {
        admin.flush(primaryTableName);
      }
      TableName tn = TableName.valueOf(primaryTableName);
      // The snapshot name is namespace.qualifier.millis, so repeated rebuilds of one table get
      // different names.
      snapshotName = tn.getNamespaceAsString() + "." + tn.getQualifierAsString() + "."
          + System.currentTimeMillis();
      // The snapshot is deleted after the job, whether or not the job succeeded, unless an
      // exception is thrown before the index status is changed.
      admin.ligthWeigthSnapshot(snapshotName, tn);
      job.setInputFormatClass(LigthWeightTableSnapshotInputFormat.class);
      TableMapReduceUtil.addDependencyJars(job.getConfiguration(), Counter.class);
      LigthWeightTableSnapshotInputFormat.setInput(job, Bytes.toString(primaryTableName),
          snapshotName);
      job.getConfiguration().setBoolean("hyperbase.reader", true);
      } finally {
      admin.close();
      }
    } else {
      job.setInputFormatClass(TableInputFormat.class);
    }
    FileSystem fs = outPath.getFileSystem(conf);
    // outPath already ends in this rebuilder's UUID, so this only clears this job's own directory.
    fs.delete(outPath);
    FileOutputFormat.setOutputPath(job, outPath);
    // Set the mapper of the job
    job.setMapperClass(LocalIndexRebuildMapper.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(Put.class);
    // Configue the HFile job with the primary table
    HTable hDataTable = new HTable(conf, primaryTableName);
    try {
    // Reducers and partitions are set up from the primary table's regions, so the HFiles line up
    // with its region boundaries.
    HFileOutputFormat2.configureIncrementalLoad(job, hDataTable);

    // Add the dependency jar
    IndexRebuilderUtils.addDependencyJars(conf, job);
    IndexStatusWatcher indexStatusWatcher =null;
   try{
    indexStatusWatcher = IndexStatusWatcher.getInstance(conf);
  } catch (Exception e ) {
    throw new IOException (e);
  }
    // Reads and splits on the index family stay blocked from here until the status is set back to
    // NORMAL, which is also done when an exception is thrown in between.
    IndexStatusWatcher.IndexStatus stats = new IndexStatusWatcher.IndexStatus()
        .add(IndexStatusWatcher.IndexStat.NO_READ).add(IndexStatusWatcher.IndexStat.NO_SPLIT);
    indexStatusWatcher.setIndexStats(IndexStatusWatcher.IndexScopeType.LOCAL, primaryTableName,
        indexFamily, stats);
    try {
    if (job.waitForCompletion(true)) {
      // Use LoadIncrementalHFiles to load the generated HFiles
      // Set file permission to all
      setAllPermissionRecursive(fs, outPath);
      LoadIncrementalHFiles loader = new LoadIncrementalHFiles(conf);
      // Set on the configuration of the HTable handed to the loader.
      hDataTable.getConfiguration().setBoolean("zennenex.loadwithindex", false);
      loader.doBulkLoad(outPath, hDataTable);
    } else {
      throw new IOException("local index rebuild job failed, nothing loaded");
    }
    } finally {
    if (conf.getBoolean(USE_SNAPSHOT_INPUT_FORMAT, false)) {
      assert snapshotName != null;
      HBaseAdmin admin = new HBaseAdmin(conf);
      admin.ligthWeightDeleteSnapshot(snapshotName, TableName.valueOf(primaryTableName));
      admin.close();
    }
    // NORMAL is restored also when the job failed and nothing was loaded.
    indexStatusWatcher.setIndexStats(IndexStatusWatcher.IndexScopeType.LOCAL, primaryTableName,
        indexFamily, new IndexStatusWatcher.IndexStatus().add(IndexStatusWatcher.IndexStat.NORMAL));
    }
    } finally {
      hDataTable.close();
    }
  }

  /**
   * Check if the table exists
   * @param primaryTable
   *          the table
   * @throws IOException
   *           table not exists
   * @throws KeeperException
   */
  private void checkTableExists(byte[] primaryTable) throws IOException, KeeperException {
    HBaseAdmin admin = new HBaseAdmin(conf);
    try {
    if (!admin.tableExists(primaryTable)) {
      throw new IOException("Table " + Bytes.toString(primaryTable) + " not exists.");
    }
    } finally {
      admin.close();
    }
  }

  /**
   * Set files to world readable and writable recursively
   * @param fs
   * @param p
   * @throws IOException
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

  public static String convertIndexBuilderToString(SecondaryIndex indexBuilder) throws IOException {
    // Throws if the index cannot be serialized to protobuf.
    return Base64.encodeBytes(indexBuilder.toPb().toByteArray());
  }

  public static SecondaryIndex convertStringToIndexBuilder(String s)
      throws InvalidProtocolBufferException {
    return SecondaryIndexUtil.createSecondaryIndexFromPb(Base64.decode(s));
  }
}
