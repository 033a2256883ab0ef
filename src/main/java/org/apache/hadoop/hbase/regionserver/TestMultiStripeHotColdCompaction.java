/*
 * Starts DFS, ZooKeeper and HBase mini clusters with hot/cold separation on and stores using the
 * stripe store engine. Each test writes rows to a single-family table, flushing after every put,
 * then major-compacts and counts rows with reversed scans. The three tests cover a family with no
 * cold boundary, one with "1000000" and one with "-1". Each test writes two batches, seven
 * distinct keys in all, and compares the count from a scan carrying the HOT_ONLY attribute with
 * the count from a plain scan. The tables are kept in static fields so the per-test and per-class
 * teardown can truncate and close whichever ones were created.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ MediumTests.class, HotColdSeparationTests.class })
public class TestMultiStripeHotColdCompaction {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMultiStripeHotColdCompaction.class);

  public static final Logger LOG =
      LoggerFactory.getLogger(org.apache.hadoop.hbase.client.TestHotColdCompaction.class);

  private static HBaseTestingUtility testUtil;

  private static final TableName TABLE_NAME1 = TableName.valueOf("hotColdTable1");
  private static final TableName TABLE_NAME2 = TableName.valueOf("hotColdTable2");
  private static final TableName TABLE_NAME3 = TableName.valueOf("hotColdTable3");
  private static final byte[] COLUMN_FAMILY1 = Bytes.toBytes("cf1");

  private static Table table1 = null;
  private static Table table2 = null;
  private static Table table3 = null;

  // The two key lists hold 4 and 3 distinct ints, so a full scan after both batches finds 7 rows.
  // Each key is written as the 4-byte form of its int.
  private static final ArrayList<Integer> rowKeys =
    new ArrayList<Integer>(ImmutableList.of(1, 11, 18, 8));
  private static final ArrayList<Integer> rowKeysSecondSet =
    new ArrayList<Integer>(ImmutableList.of(3, 2, 10));

  private static Configuration conf;

  // The configuration is built before the utility so the hot/cold and stripe settings reach every
  // cluster it starts. The clusters are started one by one so the HBase cluster can get the
  // hot/cold options, including creating the root cold directory.
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.set(StoreEngine.STORE_ENGINE_CLASS_KEY, StripeStoreEngine.class.getName());
    conf.set("hbase.store.stripe.sizeToSplit", "1024");
    conf.set("hbase.store.stripe.compaction.minFiles", "2");
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1);
    StartMiniClusterOption clusterOption = StartMiniClusterOption.builder().hotColdEnabled(true)
      .createRootColdDir(true).build();
    testUtil.startMiniHBaseCluster(clusterOption);
  }

  // Table with no cold boundary: both the hot-only scan and the plain scan must see all 7 rows.
  @Test
  public void testMultiStripeHotColdCompactHotOnlyTable() throws IOException, InterruptedException {
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(TABLE_NAME1);
    table1 = testUtil.createTable(tableDescriptorBuilder.build(), null);
    testStripeHotColdCompactHotOnlyTable(table1, true);
    testUtil.truncateTable(TABLE_NAME1);
  }

  @Test
  public void testMultiStripeHotColdCompactHotTable() throws IOException, InterruptedException {
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(TABLE_NAME2, "1000000");
    table2 = testUtil.createTable(tableDescriptorBuilder.build(), null);
    testStripeHotColdCompactHotOnlyTable(table2, true);
    testUtil.truncateTable(TABLE_NAME2);
  }

  // With cold boundary "-1", the hot-only scan sees 1 row after the second batch and its
  // compaction, while the plain scan sees 7.
  @Test
  public void testMultiStripeHotColdCompactColdTable() throws IOException, InterruptedException {
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(TABLE_NAME3, "-1");
    table3 = testUtil.createTable(tableDescriptorBuilder.build(), null);
    testStripeHotColdCompactColdTable(table3, true);
    testUtil.truncateTable(TABLE_NAME3);
  }

  private void testStripeHotColdCompactHotOnlyTable(Table table, boolean putData)
      throws IOException, InterruptedException {
    // putData is true at every call site, so both batches are always written.
    if (putData) {
      putAndFlushData(table);
    }
    putAndFlushDataSecondSet(table);
    Assert.assertEquals(7, scanResult(table, "HOT_ONLY"));
    Assert.assertEquals(7, scanResult(table, null));
  }

  private void testStripeHotColdCompactColdTable(Table table, boolean putData)
      throws IOException, InterruptedException {
    if (putData) {
      putAndFlushData(table);
    }
    putAndFlushDataSecondSet(table);
    Assert.assertEquals(1, scanResult(table, "HOT_ONLY"));
    Assert.assertEquals(7, scanResult(table, null));

    // After another major compaction all data is cold, so the hot-only scan finds nothing.
    LOG.info("Issuing Major Compact");
    testUtil.getAdmin().majorCompact(table.getName());
    Thread.sleep(5000);
    Assert.assertEquals(0, scanResult(table, "HOT_ONLY"));
    Assert.assertEquals(7, scanResult(table, null));
  }

  // Each row is flushed right after its put, so four store files exist before the major
  // compaction. The sleep is needed because the compaction request returns before the compaction
  // finishes. Each value is the loop index i, so values repeat across the two batches but keys do
  // not.
  private static void putAndFlushData(Table table) throws IOException, InterruptedException {
    for (int i = 0; i < rowKeys.size(); i++) {
      Put put = new Put(Bytes.toBytes(rowKeys.get(i)));
      put.addColumn(COLUMN_FAMILY1, null, Bytes.toBytes(i));
      table.put(put);
      testUtil.getAdmin().flush(table.getName());
    }
    LOG.info("Issuing Major Compact");
    testUtil.getAdmin().majorCompact(table.getName());
    Thread.sleep(5000);
  }

  // Same pattern as putAndFlushData for the keys 3, 2 and 10, ending in a second major compaction.
  private static void putAndFlushDataSecondSet(Table table)
      throws IOException, InterruptedException {
    for (int i = 0; i < rowKeysSecondSet.size(); i++) {
      Put put = new Put(Bytes.toBytes(rowKeysSecondSet.get(i)));
      put.addColumn(COLUMN_FAMILY1, null, Bytes.toBytes(i));
      table.put(put);
      testUtil.getAdmin().flush(table.getName());
    }
    LOG.info("Issuing Major Compact");
    testUtil.getAdmin().majorCompact(table.getName());
    Thread.sleep(5000);
  }

  // Counts rows over a reversed scan of cf1 by calling next until it returns null. A null
  // attribute gives a plain scan; otherwise the named attribute is set to the bytes of true.
  private int scanResult(Table table, String attribute) throws IOException {
    Scan scan = new Scan();
    scan.setReversed(true);
    scan.addFamily(COLUMN_FAMILY1);
    if (attribute != null) {
      scan.setAttribute(attribute, Bytes.toBytes(true));
    }
    ResultScanner scanner = table.getScanner(scan);
    int rowFound = 0;
    while (scanner.next() != null) {
      rowFound++;
    }
    scanner.close();
    return rowFound;
  }

  // Leaves the cold boundary unset, because prepareColumnFamily skips setColdBoundary when it gets
  // null.
  private static TableDescriptorBuilder testCreateTable(TableName tableName) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(tableName);
    prepareColumnFamily(COLUMN_FAMILY1, null, htd);
    return htd;
  }

  private static TableDescriptorBuilder testCreateTable(TableName tableName, String coldBoundary) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(tableName);
    prepareColumnFamily(COLUMN_FAMILY1, coldBoundary, htd);
    return htd;
  }

  // Every family gets FAST_DIFF encoding and SNAPPY compression, and a given cold boundary string
  // is passed through unchanged.
  private static void prepareColumnFamily(byte[] columnFamily, String coldBoundary,
      TableDescriptorBuilder htd) {
    ColumnFamilyDescriptorBuilder hcd = ColumnFamilyDescriptorBuilder.newBuilder(columnFamily);
    hcd.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    hcd.setCompressionType(Compression.Algorithm.SNAPPY);
    if (coldBoundary != null) {
      hcd.setColdBoundary(coldBoundary);
    }
    htd.setColumnFamily(hcd.build());
  }

  // The static table fields are never reset to null, so once a test has created its table, that
  // table is truncated again after every later test as well.
  @After
  public void tearDown() throws Exception {
    if (table1 != null) {
      testUtil.truncateTable(TABLE_NAME1);
    }
    if (table2 != null) {
      testUtil.truncateTable(TABLE_NAME2);
    }
    if (table3 != null) {
      testUtil.truncateTable(TABLE_NAME3);
    }
  }

  // Closes the client tables before shutting down the cluster they are connected to.
  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    if (table1 != null) {
      table1.close();
    }
    if (table2 != null) {
      table2.close();
    }
    if (table3 != null) {
      table3.close();
    }
    testUtil.shutdownMiniCluster();
  }
}
