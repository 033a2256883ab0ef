/*
 * Checks on a mini cluster whether a requested region split goes through, depending on the status
 * stored for a table's local index family. setup starts a new mini cluster for each test with the
 * index-status split flag on and the increasing-to-upper-bound split policy. It then creates a
 * table with a data family and a local index family and loads rows into the data family. Each test
 * confirms there is one region, asks the admin to split at a fixed key, waits five seconds and
 * counts the regions again. The second and third tests first write a status through the index
 * status watcher and check that it reads back. They expect NO_SPLIT to keep one region and NORMAL,
 * like having no status at all, to allow two.
 */
package org.apache.hadoop.hbase.regionserver;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.zookeeper.IndexStatusWatcher;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.zookeeper.KeeperException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestRegionSplitPolicyWithIndexStatus {
  /**
   * Static so that the next test's setup and the class-level teardown can reach the cluster
   * started by the previous setup.
   */
  private static HBaseTestingUtility TEST_UTIL;
  private Configuration conf;
  private TableName TABLENAME = TableName.valueOf("testSplitTable");
  private byte[] FAMILY = Bytes.toBytes("f1");
  private byte[] QUALIFIER = Bytes.toBytes("q1");
  
  private byte[] LOCALINDEX_FAMILY = Bytes.toBytes("ff");
  
  private HTableDescriptor htd;
  private HColumnDescriptor hcd;
  
  private HColumnDescriptor localIndexFamily;
  private byte[] localIndexBytes;

  private HBaseAdmin hAdmin;

  @Before
  public void setup() throws Exception {
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setUpdate(false);
    builder.setDcop(false);
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
        .setColumn(HyperbaseProtos.Column.newBuilder()
            .setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f1")))
            .setQualifier(HBaseZeroCopyByteString.wrap(Bytes.toBytes("q1"))))
        .setSegmentLength(6));
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
        .setColumn(HyperbaseProtos.Column.newBuilder()
            .setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
            .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER)))
        .setSegmentLength(7));
    localIndexBytes = builder.build().toByteArray();
    conf = HBaseConfiguration.create();
    conf.setBoolean("hyperbase.indexstatus.regionsplitpolicy", true);
    conf.set("hbase.regionserver.region.split.policy",
        IncreasingToUpperBoundRegionSplitPolicy.class.getName());
    // A cluster left running by the previous test is stopped before a new one starts, so each test
    // gets a fresh table; only the last cluster is stopped by tearDownAfterClass.
    if (TEST_UTIL != null) {
      TEST_UTIL.shutdownMiniCluster();
    }
    TEST_UTIL = new HBaseTestingUtility(conf);
    TEST_UTIL.startMiniCluster();

    hAdmin = TEST_UTIL.getHBaseAdmin();

    htd = new HTableDescriptor(TABLENAME);
    hcd = new HColumnDescriptor(FAMILY);
    htd.addFamily(hcd);
    localIndexFamily = new HColumnDescriptor(LOCALINDEX_FAMILY);
    htd.addFamily(localIndexFamily);
    // The table starts with a single region, which each test asserts before it requests a split.
    hAdmin.createTable(htd);
    insertSomeData();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  public Configuration getConfiguration() {
    return TEST_UTIL.getConfiguration();
  }

  /**
   * Writes ten batches of 1000 puts through one Table handle, which is closed only after every
   * batch is in.
   */
  public void insertSomeData() throws IOException {

    Table table = TEST_UTIL.getConnection().getTable(TABLENAME);
    List<Put> puts = null;
    for (int i = 0; i < 10; i++) {
      puts = gen1000Puts(i);
      table.put(puts);
    }
    table.close();
  }

  /**
   * Keys and values are zero-padded to four digits and shifted by fromIndex, so batches overlap:
   * fromIndex 3 gives row0003 to row1002. Across fromIndex 0 to 9 this yields 1009 distinct rows,
   * row0000 to row1008, and a repeated row gets the same value each time. Only FAMILY receives
   * data; the local index family stays empty.
   */
  private List<Put> gen1000Puts(int fromIndex) {
    List<Put> puts = new ArrayList<Put>(1000);
    for (int i = 0; i < 1000; i++) {
      Put put = new Put(Bytes.toBytes("row" + String.format("%04d", (i + fromIndex))));
      put.addColumn(FAMILY, QUALIFIER, Bytes.toBytes("value" + String.format("%04d", (i + fromIndex))));
      puts.add(put);
    }
    return puts;
  }
  
  /**
   * Without an index status set, the region can be split.
   */
  @Test
  public void testRegionSplitPolicyWithIndexStatus() throws IOException, InterruptedException, KeeperException {
    List<HRegionInfo> regions1 = hAdmin.getTableRegions(TABLENAME);
    Assert.assertEquals(regions1.size(), 1); // source region
    hAdmin.split(TABLENAME, Bytes.toBytes("row5"));
    // The split is only requested, not awaited; the five-second pause gives the cluster time to
    // act before the regions are listed again.
    TimeUnit.SECONDS.sleep(5);

    List<HRegionInfo> regions2 = hAdmin.getTableRegions(TABLENAME);
    Assert.assertEquals(regions2.size(), 2); // can split
  }
  
  /**
   * A NO_SPLIT local index status forbids the split.
   */
  @Test
  public void testRegionSplitPolicyWithIndexStatus2() throws IOException, InterruptedException, KeeperException {
    IndexStatusWatcher statsWatcher = IndexStatusWatcher.getInstance(getConfiguration());
    IndexStatusWatcher.IndexStatus stats = new IndexStatusWatcher.IndexStatus()
        .add(IndexStatusWatcher.IndexStat.NO_READ).add(IndexStatusWatcher.IndexStat.NO_SPLIT);
    // Marks this table's local index family NO_READ and NO_SPLIT, so the split requested below is
    // expected to be refused.
    statsWatcher.setIndexStats(IndexStatusWatcher.IndexScopeType.LOCAL, TABLENAME.getName(), LOCALINDEX_FAMILY, stats);
    // The pause lets the status just written become visible before isNoSplit reads it back.
    TimeUnit.SECONDS.sleep(1);
    Assert.assertTrue(statsWatcher.isNoSplit(IndexStatusWatcher.IndexScopeType.LOCAL, TABLENAME.getName(), LOCALINDEX_FAMILY));
    
    List<HRegionInfo> regions1 = hAdmin.getTableRegions(TABLENAME);
    Assert.assertEquals(regions1.size(), 1); // source region
    hAdmin.split(TABLENAME, Bytes.toBytes("row5"));
    TimeUnit.SECONDS.sleep(5);

    List<HRegionInfo> regions2 = hAdmin.getTableRegions(TABLENAME);
    Assert.assertEquals(regions2.size(), 1); // can not split
  }
  
  /**
   * A NORMAL local index status allows the split.
   */
  @Test
  public void testRegionSplitPolicyWithIndexStatus3() throws IOException, InterruptedException, KeeperException {
    IndexStatusWatcher statsWatcher = IndexStatusWatcher.getInstance(getConfiguration());
    IndexStatusWatcher.IndexStatus stats = new IndexStatusWatcher.IndexStatus()
        .add(IndexStatusWatcher.IndexStat.NORMAL);
    // A status holding only NORMAL, so isNoSplit is expected to read false and the split to go
    // ahead as in the first test.
    statsWatcher.setIndexStats(IndexStatusWatcher.IndexScopeType.LOCAL, TABLENAME.getName(), LOCALINDEX_FAMILY, stats);
    TimeUnit.SECONDS.sleep(1);
    Assert.assertFalse(statsWatcher.isNoSplit(IndexStatusWatcher.IndexScopeType.LOCAL, TABLENAME.getName(), LOCALINDEX_FAMILY));
    
    List<HRegionInfo> regions1 = hAdmin.getTableRegions(TABLENAME);
    Assert.assertEquals(regions1.size(), 1); // source region
    hAdmin.split(TABLENAME, Bytes.toBytes("row5"));
    TimeUnit.SECONDS.sleep(5);

    List<HRegionInfo> regions2 = hAdmin.getTableRegions(TABLENAME);
    Assert.assertEquals(regions2.size(), 2); // can split
  }
}
