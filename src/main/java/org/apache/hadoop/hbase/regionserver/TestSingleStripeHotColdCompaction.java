/*
 * Checks how major compaction under the stripe store engine separates rows between hot and cold
 * storage, on a mini cluster started with hot/cold support and a root cold directory. Each test
 * builds a one-family table with a given cold boundary, writes four rows, flushes, requests a
 * major compaction, then counts rows twice with reversed scans: once with the HOT_ONLY attribute
 * set and once without. The unfiltered count is expected to be 4 in every test. The HOT_ONLY count
 * is expected to be 4 or 0, depending on the boundary and how many flushes came before compaction.
 * Table handles are kept in static fields that tearDown uses to truncate tables after each test.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AbstractTestHotCold;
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
public class TestSingleStripeHotColdCompaction extends AbstractTestHotCold {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestSingleStripeHotColdCompaction.class);

  public static final Logger LOG = LoggerFactory.getLogger(
    org.apache.hadoop.hbase.client.TestHotColdCompaction.class);
  private static HBaseTestingUtility testUtil;
  private static final TableName TABLE_NAME1 = TableName.valueOf("hotColdTable1");
  private static final TableName TABLE_NAME2 = TableName.valueOf("hotColdTable2");
  private static final TableName TABLE_NAME3 = TableName.valueOf("hotColdTable3");
  private static final TableName TABLE_NAME4 = TableName.valueOf("hotColdTable4");
  private static final byte[] COLUMN_FAMILY1 = Bytes.toBytes("cf1");
  // Each is set once by its test and never reset, so after that test runs, every later tearDown
  // truncates that table too.
  private static Table table1 = null;
  private static Table table2 = null;
  private static Table table3 = null;
  private static Table table4 = null;
  private static Configuration conf;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Start the MiniDFSCluster for hot cold differentiation tests
    conf = HBaseConfiguration.create();
    // Both the hot/cold flag and the stripe store engine are placed in conf before
    // HBaseTestingUtility is built from it, so stores use StripeStoreEngine unless a table
    // overrides it.
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.set(StoreEngine.STORE_ENGINE_CLASS_KEY, StripeStoreEngine.class.getName());
    testUtil = new HBaseTestingUtility(conf);
    // DFS and ZooKeeper are started separately first, and an empty port array gives ZooKeeper no
    // fixed client ports. HBase is then started on them with options enabling hot/cold and
    // creating the root cold directory.
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1, new int[0]);
    StartMiniClusterOption clusterOption =
      StartMiniClusterOption.builder().hotColdEnabled(true).createRootColdDir(true).build();
    testUtil.startMiniHBaseCluster(clusterOption);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    testUtil.shutdownMiniCluster();
  }

  @Test
  public void
      testStripeHotColdCompactWithLessFilesThanSelectionCriteria() throws IOException,
          InterruptedException {
    // With boundary "-1", putData writes all four rows before a single flush; after compaction
    // both counts are expected to stay 4.
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(TABLE_NAME1, "-1");
    TestSingleStripeHotColdCompaction.table1 = testUtil.createTable(tableDescriptorBuilder.build(),
      null);
    testStripeHotColdCompactWithLessFilesThanSelectionCriteria(
      TestSingleStripeHotColdCompaction.table1, true);
    // Empties the table at the end; tearDown truncates it again because table1 is now set.
    testUtil.truncateTable(TABLE_NAME1);
  }

  @Test
  public void testStripeHotColdCompactWithMinFilesToSelect() throws IOException,
      InterruptedException {
    // Same "-1" boundary, but putAndFlushData flushes after every row, giving four flushes before
    // compaction; afterwards HOT_ONLY is expected to find 0 of the 4 rows.
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(TABLE_NAME2, "-1");
    TestSingleStripeHotColdCompaction.table2 = testUtil.createTable(tableDescriptorBuilder.build(),
      null);
    testStripeHotColdCompactWithMinFilesToSelect(TestSingleStripeHotColdCompaction.table2, true);
    testUtil.truncateTable(TABLE_NAME2);
  }

  @Test
  public void testStripeHotColdCompactHotOnlyTable() throws IOException, InterruptedException {
    // No cold boundary is set on this family, and all four rows are expected to stay visible to
    // HOT_ONLY after compaction.
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(TABLE_NAME3);
    TestSingleStripeHotColdCompaction.table3 = testUtil.createTable(tableDescriptorBuilder.build(),
      null);
    testStripeHotColdCompactHotOnlyTable(TestSingleStripeHotColdCompaction.table3, true);
    testUtil.truncateTable(TABLE_NAME3);
  }

  @Test
  public void testStripeHotColdCompactHotTable() throws IOException, InterruptedException {
    // Boundary "1000000" runs through the same flow as the hot-only test, with the same expected
    // counts of 4 and 4.
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(TABLE_NAME4, "1000000");
    TestSingleStripeHotColdCompaction.table4 = testUtil.createTable(tableDescriptorBuilder.build(),
      null);
    testStripeHotColdCompactHotOnlyTable(TestSingleStripeHotColdCompaction.table4, true);
    testUtil.truncateTable(TABLE_NAME4);
  }

  private void testStripeHotColdCompactWithLessFilesThanSelectionCriteria(Table table,
      boolean putData) throws IOException, InterruptedException {
    int rowCount = 4;
    if (putData) {
      putData(rowCount, table);
    }
    flushAndCompact(table);
    Assert.assertEquals(4, scanResult(table, "HOT_ONLY"));
    Assert.assertEquals(4, scanResult(table, null));
  }

  private void testStripeHotColdCompactHotOnlyTable(Table table, boolean putData)
      throws IOException, InterruptedException {
    int rowCount = 4;
    if (putData) {
      putAndFlushData(rowCount, table);
    }
    LOG.info("Issuing Major Compact");
    testUtil.getAdmin().majorCompact(table.getName());
    // majorCompact only requests the compaction and returns, so the counts assume it has finished
    // within this 5000 ms pause.
    Thread.sleep(5000);
    Assert.assertEquals(4, scanResult(table, "HOT_ONLY"));
    Assert.assertEquals(4, scanResult(table, null));
  }

  private void testStripeHotColdCompactWithMinFilesToSelect(Table table, boolean putData)
      throws IOException, InterruptedException {
    int rowCount = 4;
    if (putData) {
      putAndFlushData(rowCount, table);
    }
    LOG.info("Issuing Major Compact");
    testUtil.getAdmin().majorCompact(table.getName());
    Thread.sleep(5000);
    Assert.assertEquals(0, scanResult(table, "HOT_ONLY"));
    Assert.assertEquals(4, scanResult(table, null));
  }

  // Flush first so the rows are in a store file for compaction to work on, then request a major
  // compaction and wait the same fixed 5000 ms before the caller scans.
  private void flushAndCompact(Table table) throws IOException, InterruptedException {
    LOG.info("Issuing Flush");
    testUtil.getAdmin().flush(table.getName());
    LOG.info("Issuing Major Compact");
    testUtil.getAdmin().majorCompact(table.getName());
    Thread.sleep(5000);
    LOG.info("Issuing Scan After Compaction");
  }

  // The overload without a boundary passes null, so prepareColumnFamily skips setColdBoundary.
  private static TableDescriptorBuilder testCreateTable(TableName tableName) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(tableName);
    prepareColumnFamily(TestSingleStripeHotColdCompaction.COLUMN_FAMILY1, null, htd);
    return htd;
  }

  private static TableDescriptorBuilder testCreateTable(TableName tableName, String coldBoundary) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(tableName);
    prepareColumnFamily(TestSingleStripeHotColdCompaction.COLUMN_FAMILY1, coldBoundary, htd);
    return htd;
  }

  // The family uses FAST_DIFF block encoding and SNAPPY compression; a non-null boundary string is
  // passed through unchanged.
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

  private static void putData(int rowCount, Table table) throws IOException {
    for (int i = 0; i < rowCount; i++) {
      // Row keys are the 4-byte big-endian ints 0 to 3, and the value is the same int; the
      // qualifier is null.
      Put put = new Put(Bytes.toBytes(i));
      put.addColumn(TestSingleStripeHotColdCompaction.COLUMN_FAMILY1, null, Bytes.toBytes(i));
      table.put(put);
    }
  }

  private static void putAndFlushData(int rowCount, Table table) throws IOException {
    for (int i = 0; i < rowCount; i++) {
      Put put = new Put(Bytes.toBytes(i));
      put.addColumn(TestSingleStripeHotColdCompaction.COLUMN_FAMILY1, null, Bytes.toBytes(i));
      table.put(put);
      // A flush follows each put, so rowCount 4 gives four flushes instead of the single one after
      // putData.
      testUtil.getAdmin().flush(table.getName());
    }
  }

  // Counts rows by calling next() until it returns null, on a reversed scan limited to cf1; a
  // non-null attribute such as "HOT_ONLY" is set on the scan with the value Bytes.toBytes(true).
  private int scanResult(Table table, String attribute) throws IOException {
    Scan scan = new Scan();
    scan.setReversed(true);
    scan.addFamily(TestSingleStripeHotColdCompaction.COLUMN_FAMILY1);
    if (attribute != null) {
      scan.setAttribute(attribute, Bytes.toBytes(true));
    }
    ResultScanner scanner = table.getScanner(scan);
    int rowFound = 0;
    while (scanner.next() != null) {
      rowFound++;
    }
    return rowFound;
  }

  // Truncates every table whose static handle has been set by any test run so far, not only the
  // current one.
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
    if (table4 != null) {
      testUtil.truncateTable(TABLE_NAME4);
    }
  }

}
