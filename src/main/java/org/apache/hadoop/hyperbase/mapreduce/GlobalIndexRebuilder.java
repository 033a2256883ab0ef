/*
 * Rebuilds one global secondary index of a primary table by running a MapReduce job that turns the
 * table's rows into HFiles and then bulk-loads those files into the index table. The constructor
 * picks a fresh output directory and records in the shared Configuration whether the table's
 * metadata has a schema. load() then narrows a Scan to the indexed and attached columns, the key
 * range and the time range, and puts the scan and a Base64 form of the index into the
 * configuration for the tasks. Input comes from either the live table or a temporary snapshot.
 * When indexDisable is set, the index is marked NO_READ and NO_SPLIT during the job and set back
 * to NORMAL in a finally block. The constructor must run before load(), because it adds to the
 * same Configuration.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import com.google.protobuf.InvalidProtocolBufferException;
import com.yammer.metrics.core.MetricsRegistry;

import java.io.IOException;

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
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.LigthWeightTableSnapshotInputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.client.zookeeper.IndexStatusWatcher;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.Column;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.cliffc.high_scale_lib.Counter;

public class GlobalIndexRebuilder {
  private static final Log LOG = LogFactory.getLog(GlobalIndexRebuilder.class.getName());
  
  /**
   * load() stores the Base64 text from convertSecondaryIndexToString under this key, so the
   * serialized index travels with the job configuration.
   */
  public static final String SECONDARY_INDEX_BUILDER = "zennenex.secondaryindex.indexbuilder";
  /**
   * Read, write and execute for owner, group and others; it is applied to every file and directory
   * of the output before the bulk load.
   */
  private static final FsPermission ALL_PERMISSION = new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL);
  /**
   * Defaults to false; when true, load() snapshots the table and reads the snapshot instead of the
   * live table.
   */
  public static final String USE_SNAPSHOT_INPUT_FORMAT = "zennenex.secondaryindex.usesnapshot";
  /**
   * Consulted only when snapshot input is on; defaults to true, and then the table is flushed and
   * the code waits 10 seconds before the snapshot is taken.
   */
  public static final String FLUSH_BEFORE_REBUILD = "zennenex.secondaryindex.flushbeforerebuild";

  /**
   * This is the caller's object, not a copy, so the schema flag, scan, input table and other keys
   * set here stay in it after the rebuild.
   */
  private Configuration conf;
  private final TableName primaryTableName;
  private final SecondaryIndex index;
  private final byte[] indexName;
  private final Path outPath;
  private final byte[] startKey;
  private final byte[] endKey;
  /**
   * Together with endTime this gives the scan's time range; the short constructors use 0 and
   * Long.MAX_VALUE, which selects cells of every timestamp.
   */
  private long startTime;
  private long endTime;
  /**
   * When true, the index is marked unreadable and unsplittable while the job runs.
   */
  private boolean indexDisable;


  public GlobalIndexRebuilder(Configuration conf, TableName primaryTableName, SecondaryIndex index, Path outPath, byte[] indexName) {
    this(conf, primaryTableName, index, outPath, indexName, HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW);
  }

  /**
   * Null keys are turned into the empty row, which leaves that end of the scan open.
   */
  public GlobalIndexRebuilder(Configuration conf, TableName primaryTableName, SecondaryIndex index, Path outPath, byte[] indexName, byte[] startKey, byte[] endKey) {
    this(conf, primaryTableName, index, outPath, indexName, startKey, endKey, 0L, Long.MAX_VALUE, false);
  }

  public GlobalIndexRebuilder(Configuration conf, TableName primaryTableName,
      SecondaryIndex index, Path outPath, byte[] indexName, byte[] startKey,
      byte[] endKey, long startTime, long endTime, boolean indexDisable) {

    this.conf = conf;
    this.primaryTableName = primaryTableName;
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(
        primaryTableName, indexName);
    // The new Path has no scheme or authority, so it resolves against the default filesystem; with
    // outPath /tmp/dir, qualifier q and time 1000 the result is /tmp/dir/q1000, with no separator
    // before the timestamp.
    this.outPath = new Path(null, null, outPath.toUri().getPath() + "/"
        + indexTableName.getQualifierAsString() + System.currentTimeMillis());
    LOG.info("Bulkload for rebuild table: " + primaryTableName.getNameAsString() + ", index: " + Bytes.toString(indexName) + ", start key: "
      + Bytes.toString(startKey) + ", stop key: " + Bytes.toString(endKey) + " output Path is " + this.outPath);
    this.indexName = indexName;
    this.index = index;
    this.startKey = null == startKey ? HConstants.EMPTY_START_ROW : startKey;
    this.endKey = null == endKey ? HConstants.EMPTY_END_ROW : endKey;
    this.startTime = startTime;
    this.endTime = endTime;
    this.indexDisable = indexDisable;
    // Fails construction with a RuntimeException when the table has no metadata or the admin call
    // throws an IOException.
    initExtraProperties();
  }

  private void initExtraProperties() {
    try {
      HyperbaseAdmin admin = new HyperbaseAdmin(conf);
      HyperbaseMetadata metadata = admin.getTableMetadata(this.primaryTableName);
      if (metadata == null) {
        throw new RuntimeException("rebuild index failed. no metadata in zk yeat.");
      }
      // The flag is false for a missing schema and also for a schema with zero entries.
      if (metadata.getSchema() == null || metadata.getSchema().getSchema().size() == 0) {
        conf.setBoolean("hbase.secondaryindex.schema.exists", false);
      } else {
        conf.setBoolean("hbase.secondaryindex.schema.exists", true);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Row-key columns are skipped because every scanned Result already carries its row key; a null
   * or empty qualifier widens the scan to the whole family.
   */
  private void initializeScan(Scan scan) {
    for (IndexedColumn info : index.getIndexedColumnInfos()) {
      if (info.isRowKeyColumn()) {
        continue;
      }
      if (null == info.getQualifier() || info.getQualifier().length <= 0) {
        scan.addFamily(info.getFamily());
      } else {
        scan.addColumn(info.getFamily(), info.getQualifier());
      }
    }

    // Attached columns are always added by exact qualifier, never as a whole family.
    for (Column info : index.getAttachingColumnInfos()) {
      scan.addColumn(info.getFamily(), info.getQualifier());
    }
  }

  public void load() throws Exception {
    Scan scan = new Scan(startKey, endKey);
    initializeScan(scan);
    // HBase time ranges include the minimum and exclude the maximum, so a cell stamped exactly
    // endTime is not read.
    scan.setTimeRange(startTime, endTime);
    conf.set(TableInputFormat.SCAN, TableMapReduceUtil.convertScanToString(scan));
    conf.set(TableInputFormat.INPUT_TABLE, primaryTableName.getNameAsString());

    conf.set(SECONDARY_INDEX_BUILDER, convertSecondaryIndexToString(index));
    // Speculative execution is turned off, so each map and reduce task runs as a single attempt.
    conf.setBoolean("mapreduce.map.speculative", false);
    conf.setBoolean("mapreduce.reduce.speculative", false);
    // Sets 256 * 1024 * 1024 = 268435456 bytes as the amount of puts HBase's PutSortReducer
    // buffers for one row before it writes them out.
    conf.setLong("putsortreducer.row.threshold", 256L * 1024 * 1024);

    // The Job copies conf at this point, so settings made after this line must go through
    // job.getConfiguration() to reach the tasks.
    Job job = new Job(conf, "GlobalIndex Bulk Load:" + SecondaryIndexUtil.getIndexTableName(primaryTableName, indexName).getNameAsString());
    job.setJarByClass(GlobalIndexRebuildMapper.class);

    String snapshotName = null;
    Connection connection = ConnectionFactory.createConnection(conf);
    Admin admin = null;
    Table hDataTable = null;
    RegionLocator regionLocator = null;
    try {
    admin = connection.getAdmin();
    if (conf.getBoolean(USE_SNAPSHOT_INPUT_FORMAT, false)) {
      if (conf.getBoolean(FLUSH_BEFORE_REBUILD, true)) {
        admin.flush(primaryTableName);
        Thread.sleep(10000);
      }
      TableName tn = primaryTableName;
      // Gives names such as default.t.1000 for table default:t at millisecond 1000, so the name is
      // unique per run.
      snapshotName = tn.getNamespaceAsString() + "." + tn.getQualifierAsString() + "." + System.currentTimeMillis();
      admin.snapshot(snapshotName, tn);

      job.setInputFormatClass(LigthWeightTableSnapshotInputFormat.class);
      // Ships the jars holding these two classes with the job, because the snapshot reader needs
      // them on the task classpath.
      TableMapReduceUtil.addDependencyJars(job.getConfiguration(),
              Counter.class, MetricsRegistry.class);
      LigthWeightTableSnapshotInputFormat.setInput(job, primaryTableName.getNameAsString(), snapshotName);
      job.getConfiguration().setBoolean("hyperbase.reader", true);
    } else {
      job.setInputFormatClass(TableInputFormat.class);
    }

    FileSystem fs = outPath.getFileSystem(conf);
    // FileOutputFormat rejects an output directory that already exists, so any leftover directory
    // is removed first.
    fs.delete(outPath);
    FileOutputFormat.setOutputPath(job, outPath);
    job.setMapperClass(GlobalIndexRebuildMapper.class);

    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(Put.class);

    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(primaryTableName, indexName);
    hDataTable = connection.getTable(indexTableName);
    regionLocator = connection.getRegionLocator(indexTableName);
    // Sets the sort reducer, one reduce task per index region and a partitioner built on the
    // region start keys, so each HFile falls inside a single region of the index table.
    HFileOutputFormat2.configureIncrementalLoad(job, hDataTable, regionLocator);
    IndexRebuilderUtils.addDependencyJars(conf, job);

    IndexStatusWatcher indexStatusWatcher = null;
    try {
      // The watcher is obtained before the status change, and any failure is wrapped in an
      // IOException.
      indexStatusWatcher = IndexStatusWatcher.getInstance(conf);
    } catch (Exception e) {
      throw new IOException(e);
    }

    if (indexDisable) {
      IndexStatusWatcher.IndexStatus stats = new IndexStatusWatcher.IndexStatus()
        .add(IndexStatusWatcher.IndexStat.NO_READ)
        .add(IndexStatusWatcher.IndexStat.NO_SPLIT);
      indexStatusWatcher.setIndexStats(IndexStatusWatcher.IndexScopeType.GLOBAL,
        primaryTableName.getName(), indexName, stats);
    }

    try {
    // Blocks until the job ends; a failed job loads nothing and throws.
    if (job.waitForCompletion(true)) {
      // The permissions are opened so that the process doing the bulk load can read and move the
      // files, whichever user wrote them.
      setAllPermissionRecursive(fs, outPath);
      LoadIncrementalHFiles loader = new LoadIncrementalHFiles(conf);
      // The flag is set on the index table's configuration, not on the job's, right before that
      // table is loaded.
      hDataTable.getConfiguration().setBoolean("zennenex.loadwithindex", false);
      loader.doBulkLoad(outPath, admin, hDataTable, regionLocator);
    } else {
      throw new IOException("global index rebuild job failed, nothing loaded");
    }
    } finally {
    try {
    // The snapshot is deleted whether the job succeeded or not; the inner finally still restores
    // the index status if deleting fails.
    if (conf.getBoolean(USE_SNAPSHOT_INPUT_FORMAT, false)) {
      assert snapshotName != null;
      admin.deleteSnapshot(snapshotName);
    }
    } finally {
    if (indexDisable) {
      indexStatusWatcher.
        setIndexStats(
                IndexStatusWatcher.IndexScopeType.GLOBAL,
                primaryTableName.getName(),
                indexName,
                new IndexStatusWatcher.IndexStatus()
                        .add(IndexStatusWatcher.IndexStat.NORMAL));
    }
    }
    }
    } finally {
    // Closes in reverse order of creation; the connection, made before the try, is always closed.
    if (regionLocator != null) regionLocator.close();
    if (hDataTable != null) hDataTable.close();
    if (admin != null) admin.close();
    connection.close();
    }

  }

  /**
   * Sets permissions on the directory first, then walks its children, recursing into
   * subdirectories.
   */
  private static void setAllPermissionRecursive(FileSystem fs, Path p)
      throws IOException {

    fs.setPermission(p, ALL_PERMISSION);
    for (FileStatus s : fs.listStatus(p)) {
      if (s.isDirectory()) {
        setAllPermissionRecursive(fs, s.getPath());
      } else {
        fs.setPermission(s.getPath(), ALL_PERMISSION);
      }
    }
  }

  /**
   * Serialize a SecondaryIndex to a Base64 string so that it can be passed to
   * MapReduce tasks.
   *
   * @param builder
   *          The SecondaryIndex to be serialized.
   * @return A Base64 string containing the serialized data.
   * @throws IOException
   */
  public static String convertSecondaryIndexToString(SecondaryIndex builder) throws IOException {
    // The index's protobuf bytes become Base64 text that fits in a Configuration string;
    // convertStringToSecondaryIndex does the reverse.
    return Base64.encodeBytes(builder.toPb().toByteArray());
  }

  /**
   * Re-create a SecondaryIndex from its Base64 string form.
   *
   * @param base64
   *          the Base64 encoded SecondaryIndex.
   * @return A SecondaryIndex object.
   */
  public static SecondaryIndex convertStringToSecondaryIndex(String base64)
      throws InvalidProtocolBufferException {
    return SecondaryIndexUtil.constructSecondaryIndexFromPb(HyperbaseProtos.SecondaryIndex.parseFrom(Base64.decode(base64)));
  }
}
