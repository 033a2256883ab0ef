/*
 * Rebuilds a table's global secondary index or fulltext index and prepares MapReduce jobs for that
 * work. When no split keys are supplied, splitKeySample creates a temporary table and runs one
 * RegionSample task per source region on a thread pool. Each task writes index rows into that
 * table and bumps a shared static counter, and the sampler then reads the table back in row order
 * to pick evenly spaced split keys. recreateGlobalIndexTable drops and re-adds the index with
 * those keys or with keys from getGlobalIndexSplitKeys, and addDependencyJars ships the jars of
 * configured classes with a job.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.mapreduce.Job;

public class IndexRebuilderUtils {

  /** Logger. */
  public static Log LOG = LogFactory.getLog(IndexRebuilderUtils.class);

  /**
   * Add the jars of the configured dependency classes to the job.
   */
  public static void addDependencyJars(Configuration conf, Job job) {
    // When the key is unset, the PrefixTreeCodec class name is written into conf itself, so the
    // default stays visible to later readers of the same Configuration.
    if (null == conf.getStrings("secondary.index.bulkload.dependency.jars")) {
      conf.set(
        "secondary.index.bulkload.dependency.jars",
        "org.apache.hadoop.hbase.codec.prefixtree.PrefixTreeCodec");
    }
    String[] classNames =
        conf.getStrings("secondary.index.bulkload.dependency.jars");
    // A class that cannot be loaded, or whose jar cannot be added, is logged and skipped, so the
    // job may start without that jar.
    for (String className : classNames) {
      try {
        Class<? extends Object> depClass = Class.forName(className);
        LOG.debug("Load dependency class and jars: " + depClass);
        TableMapReduceUtil.addDependencyJars(job.getConfiguration(), depClass);

      } catch (ClassNotFoundException e) {
        LOG.warn("Can not load class: " + className + ". Exception: " + e);
      } catch (IOException e) {
        LOG.warn("Can not add dependency jars of class: " + className + ". Exception: " + e);
      }
    }
    conf.getStrings(
      "secondary.index.bulkload.dependency.jars",
      "org.apache.hadoop.hbase.codec.prefixtree.PrefixTreeCodec");
  }

  /**
   * Sample the origin table, and create sample table, then using sample table to
   * generate split keys for rebuilt index table
   */
  public static byte[][] splitKeySample(Configuration conf, TableName tableName, byte[] indexName)
      throws IOException {
    Connection connection = ConnectionFactory.createConnection(conf);
    Admin admin = null;
    Table st = null;
    ResultScanner scanner = null;
    HyperbaseAdmin hAdmin = null;
    ExecutorService threadPool = null;
    boolean sampleTabCreated = false;
    // The millisecond suffix keeps the temporary table name apart from tables left by earlier runs
    // on the same source table.
    String strSampleTabName = tableName.getNameAsString() + "_sample_" + System.currentTimeMillis();
    TableName sampleTabName = TableName.valueOf(strSampleTabName);
    List<byte[]> splitKeys = new ArrayList<byte[]>();
    try {
      admin = connection.getAdmin();

      HTableDescriptor desc = new HTableDescriptor(sampleTabName);
      HColumnDescriptor family = new HColumnDescriptor(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY);
      desc.addFamily(family);
      admin.createTable(desc);
      // Set only after createTable returns, so the finally block drops the table only if this call
      // created it.
      sampleTabCreated = true;
      st = connection.getTable(sampleTabName);

      // One sampling task is queued per region of the source table, and each scans only that
      // region's key range.
      List<HRegionInfo> regions = admin.getTableRegions(tableName);
      threadPool =
          Executors.newFixedThreadPool(conf.getInt("thread.number.of.sample.region", 10));
      int maxSampleNum = conf.getInt("sample.rows.of.each.region", 100);

      hAdmin = new HyperbaseAdmin(conf);
      SecondaryIndex index =
          (SecondaryIndex) hAdmin.getTableMetadata(tableName).getGlobalIndexes().get(indexName);
      for (HRegionInfo region : regions) {
        byte[] startKey = region.getStartKey();
        RegionSample sampleTask =
            new RegionSample(tableName, sampleTabName, conf, startKey, index, maxSampleNum);
        // The last region's end key is empty, which makes that task scan to the end of the table.
        sampleTask.stopKey = region.getEndKey();
        threadPool.execute(sampleTask);
      }

      // shutdown accepts no new tasks, and awaitTermination then waits up to the timeout (default
      // 120 seconds) for all queued tasks to finish.
      threadPool.shutdown();
      long timeout = conf.getLong("max.seconds.for.sampling.region", 2 * 60);
      try {
        if (!threadPool.awaitTermination(timeout, TimeUnit.SECONDS)) {
          threadPool.shutdownNow();
          throw new IOException("Sample data timeout: " + timeout
              + "s, when rebuild index of table: " + tableName.getNameAsString());
        } else {
          LOG.info("Total sample " + maxSampleNum * regions.size() + " from all regions of "
              + tableName.getNameAsString());
        }

      } catch (InterruptedException e) {
        throw new IOException("Sample data is interrupted, when rebuild index of table: "
            + tableName.getNameAsString());
      }

      // Example: 20 source regions at ratio 0.3 give 6 index regions and 5 split points; with 1000
      // sampled rows the step is 166, so points are 166, 332, 498, 664, 830. With 3 regions, 3 *
      // 0.3 truncates to 0, one region is used and no split keys result.
      double ratio = conf.getDouble("hyperbase.build.index.sample.region.ratio", 0.3);
      int indexTableRegionSize = 1;
      int ratioRegionNum =  (int) (regions.size() * ratio);
      if (ratioRegionNum > 0) {
        indexTableRegionSize = ratioRegionNum;
      }
      int splitKeySize = indexTableRegionSize - 1;
      int count = RegionSample.counter;
      Integer[] splitPoint = new Integer[splitKeySize];
      for (int i = 1; i < indexTableRegionSize; i++) {
        splitPoint[i - 1] = (count / indexTableRegionSize) * i;
      }

      // The scan returns sample rows in ascending row-key order, so the rows taken at the split
      // positions form sorted split keys.
      scanner = st.getScanner(new Scan());
      Iterator<Result> sampleTabIter = scanner.iterator();
      int povit = 0;
      int counter = 0;
      // Index puts with equal row keys collapse into one row of the sample table, so the table can
      // hold fewer rows than counter and later split points may go unreached, giving fewer keys.
      while (sampleTabIter.hasNext() && povit < splitPoint.length) {
        Result r = sampleTabIter.next();
        if (splitPoint[povit] == counter) {
          if (r.getRow() != null) {
            splitKeys.add(r.getRow());
            povit++;
          }
        }
        counter ++;
      }
    } finally {
      // Reset here so the next sampling run counts from zero, whether this run succeeded or
      // failed.
      RegionSample.counter = 0;
      if (threadPool != null) {
        // Interrupts tasks still running after a timeout or an earlier exception before their
        // sample table is dropped.
        threadPool.shutdownNow();
      }
      try {
        if (scanner != null) {
          scanner.close();
        }
        if (st != null) {
          st.close();
        }
        // HBase requires a table to be disabled before it can be deleted.
        if (sampleTabCreated) {
          admin.disableTable(sampleTabName);
          admin.deleteTable(sampleTabName);
        }
      } finally {
        // The nested finally blocks make each close run even when the previous one throws.
        try {
          if (admin != null) {
            admin.close();
          }
        } finally {
          try {
            connection.close();
          } finally {
            if (hAdmin != null) {
              hAdmin.close();
            }
          }
        }
      }
    }

    // Copies the keys into an array in the same ascending order as they were collected.
    byte[][] res = new byte[splitKeys.size()][];
    int i = 0;
    for (byte[] splitKey : splitKeys) {
      res[i++] = splitKey;
      if (splitKey == null) {
        LOG.warn("Sample split keys failed! Split keys contains null value.");
      }
    }
    LOG.info("Sample split keys successfully, total number of split keys has " + splitKeys.size());
    return res;
  }

  /**
   * Samples one region: scans its key range in the source table, converts rows to index puts and
   * writes up to maxSampleNum of them into the sample table.
   */
  private static class RegionSample implements Runnable {
    private TableName originTabName;
    private TableName sampleTabName;
    private Configuration conf;
    private byte[] startKey;
    private int maxSampleNum;
    private SecondaryIndex index;
    /**
     * Left at the empty end row unless the caller overrides it, which scans to the end of the
     * table.
     */
    private byte[] stopKey = HConstants.EMPTY_END_ROW;
    /**
     * Shared by all tasks of a run; updated only through incrementCounter and read by
     * splitKeySample once the pool has terminated.
     */
    static int counter = 0;
    static ReentrantLock counterLock = new ReentrantLock(true);

    public RegionSample(TableName originTabName, TableName sampleTabName, Configuration conf,
        byte[] startKey, SecondaryIndex index, int maxSampleNum) {
      this.originTabName = originTabName;
      this.sampleTabName = sampleTabName;
      this.conf = conf;
      this.startKey = startKey;
      this.maxSampleNum = maxSampleNum;
      this.index = index;
    }

    public void run() {
      // The scan stops at its region's end key, so a region with fewer index rows than
      // maxSampleNum contributes fewer samples.
      Scan scan = new Scan(startKey, stopKey);
      // Each task opens its own connection, and try-with-resources closes the scanner, both tables
      // and the connection in reverse order.
      try (Connection connection = ConnectionFactory.createConnection(conf);
          Table ot = connection.getTable(originTabName);
          Table st = connection.getTable(sampleTabName);
          ResultScanner result = ot.getScanner(scan)) {
        Iterator<Result> results = result.iterator();
        // i counts index puts written, starting at 1, so the loop stops after maxSampleNum puts;
        // rows whose index put is null or has no row are not counted.
        int i = 1;
        while (results.hasNext()) {
          Result r = results.next();
          if (i > maxSampleNum) {
            break;
          }
          //Construct origin Put
          Put put = new Put(r.getRow());
          CellScanner scanner = r.cellScanner();
          while (scanner.advance()) {
            Cell cell = scanner.current();
            put.addColumn(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell),
                CellUtil.cloneValue(cell));
          }
          // An empty Result is passed alongside the Put, with the index family as the target
          // family.
          Put indexPut = index.genIndexPut(Result.EMPTY_RESULT, put,
            SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY);
          if (indexPut != null && indexPut.getRow() != null) {
            st.put(indexPut);
            incrementCounter();

            i++;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        // The task runs under execute(), so this exception ends it on its worker thread and does
        // not reach splitKeySample, which continues with the samples already written.
        throw new RuntimeException("Sample region failed, " + e.getMessage());
      }
    }

    static void incrementCounter() {
      counterLock.lock();
      try {
        counter ++;
      } finally {
        counterLock.unlock();
      }
    }
  }

  /**
   * Get split keys of global index table
   */
  public static byte[][] getGlobalIndexSplitKeys(final Configuration conf, final TableName tableName,
      final byte[] indexName) throws IOException {
    List<HRegionInfo> hregionInfos;
    // The connection and admin are closed as soon as the region list is read.
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Admin hBaseAdmin = connection.getAdmin()) {
      hregionInfos =
          hBaseAdmin.getTableRegions(SecondaryIndexUtil.getIndexTableName(tableName, indexName));
    }
    // A null result, no regions or a single region yields null; recreateGlobalIndexTable treats
    // null as a request to sample new keys.
    if (null != hregionInfos && hregionInfos.size() > 1) {
      // Sorted by byte order with duplicates dropped; the first region's empty start key is
      // skipped. Example: regions starting at "", "b", "m" give keys [b, m].
      Set<byte[]> splitKeySet = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
      for (HRegionInfo info : hregionInfos) {
        if (null != info.getStartKey() && info.getStartKey().length > 0) {
          splitKeySet.add(info.getStartKey());
        }
      }
      byte[][] splitKey = new byte[splitKeySet.size()][];
      int i = 0;
      for (byte[] key : splitKeySet) {
        splitKey[i] = key;
        i++;
      }
      return splitKey;
    }
    return null;
  }

  /**
   * Recreate global index table
   * @param splitKeys split keys of new index table, if it is null, split keys will be generated by
   *        sampling.
   */
  public static void recreateGlobalIndexTable(Configuration conf, TableName tableName,
      byte[] indexName, byte[][] splitKeys) throws IOException {
    // Defaults to creating the index table with compression.
    recreateGlobalIndexTable(conf, tableName, indexName, splitKeys, true);
  }

  public static void recreateGlobalIndexTable(Configuration conf, TableName tableName,
      byte[] indexName, byte[][] splitKeys, boolean withCompression) throws IOException {
    // Only a null array triggers sampling; an empty array is passed through and creates the index
    // without split keys.
    if (splitKeys == null) {
      LOG.info("Split keys are not provided, so they are generated by sampling.");
      splitKeys = IndexRebuilderUtils.splitKeySample(conf, tableName, indexName);
      StringBuilder splitKeyBuilder = new StringBuilder("[ ");
      for (byte[] splitKey : splitKeys) {
        // Decoded as UTF-8 for the log message only; the keys themselves are passed on unchanged.
        splitKeyBuilder.append(Bytes.toString(splitKey));
        splitKeyBuilder.append(" ");
      }
      splitKeyBuilder.append("]");
      LOG.info("Recreate global index " + Bytes.toString(indexName) + " of table " + tableName
          + " with split keys " + splitKeyBuilder.toString()
          + ". Index info: " + indexName);
    }

    HyperbaseAdmin admin = new HyperbaseAdmin(conf);
    try {
      // The index definition is read before deletion because addGlobalIndex needs it to recreate
      // the same index.
      SecondaryIndex index =
          (SecondaryIndex) admin.getTableMetadata(tableName).getGlobalIndexes().get(indexName);
      admin.deleteGlobalIndex(tableName, indexName);
      admin.addGlobalIndex(tableName, index, indexName, splitKeys, withCompression);
    } finally {
      admin.close();
    }
  }

  /**
   * Recreate fulltext index table
   */
  public static void recreateFulltextIndexTable(Configuration conf, TableName tableName)
      throws IOException {
    HyperbaseAdmin admin = new HyperbaseAdmin(conf);
    // The mapping and the table's ES settings are both read before the index is deleted, since
    // addFulltextIndex rebuilds it from them.
    Mapping mapping = admin.getTableMetadata(tableName).getFulltextMetadata();
    // copy the ES settings of the table into the mapping
    Map<String, String> esSettings = admin.getEsSettings(tableName.getNameAsString());
    // Each ES setting is added to the mapping, so the recreated index keeps the table's current
    // settings.
    for (Map.Entry<String, String> e : esSettings.entrySet()) {
      mapping.addSetting(e.getKey(), e.getValue());
    }
    admin.deleteFulltextIndex(tableName);
    admin.addFulltextIndex(tableName, mapping);

    LOG.info("Recreate fulltext index of table " + tableName + ". Index info: " + mapping);
    admin.close();
  }

}
