/*
 * Runs an HBase mini cluster with hot/cold separation turned on and checks how a delete marker on
 * one cell is removed by major compactions scoped to hot files, cold files or both. Each test
 * writes one cell into a fresh table, flushes it and major-compacts everything so the single store
 * file is counted as cold, then deletes the cell, which leaves its marker on the hot side. After
 * each step assertScan counts results through plain, hot-only and merged scans, raw and not, so a
 * test shows which side still holds the put and which holds the marker. The tests share the static
 * cluster, admin and table handle, which setUp and after rebuild around each test.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AbstractTestHotCold;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.CompactType;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({MediumTests.class, HotColdSeparationTests.class})
public class TestHotColdCompactionWithDeletes extends AbstractTestHotCold {

  // Applies the per-class timeout HBase derives from the test's size category.
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestHotColdCompactionWithDeletes.class);
  // Shared by all tests: created once in setUpBeforeClass and used until afterClass shuts the
  // cluster down.
  private static HBaseTestingUtility testUtil;
  private static Configuration conf;
  // Looked up from the mini cluster inside each test after the first flush, and looked up again
  // after the first major compaction request before waiting on it.
  private HRegion region;
  private static final byte[] QUALIFIER = Bytes.toBytes("q1");
  private static final byte[] COLUMN_FAMILY = Bytes.toBytes("cf1");

  private static final TableName TABLE_NAME = TableName.valueOf("hotColdTable1");
  // Fixed cell timestamp used by both putDataWithTimestamp and deleteDataWithTimestamp in the same
  // test, so the delete names exactly the version that was written.
  private static long TS = Long.valueOf("1727158151751");
  private static Admin admin;
  // Static so the static put and delete helpers can reach it; setUp opens a new handle per test
  // and after closes it.
  private static Table table = null;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    // Both flags must be set before the mini cluster starts, because the cluster is built from
    // this configuration.
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.setBoolean("hbase.compaction.skip.unnecessary.cold.files.enabled", true);
    testUtil = new HBaseTestingUtility(conf);
    // One cluster serves every test; only the table is recreated for each test.
    testUtil.startMiniCluster();
  }

  @Before
  public void setUp() throws Exception {
    admin = testUtil.getAdmin();
    // A cold boundary of "0" lets the tests expect a flushed file to count as cold right after a
    // full major compaction.
    createTableWithColdBoundary("0");
    table = admin.getConnection().getTable(TABLE_NAME);
  }

  @After
  public void after() throws Exception {
    // HBase deletes a table only after it is disabled, so this order is required; the next test's
    // setUp then recreates the same table name.
    admin.disableTable(TABLE_NAME);
    admin.deleteTable(TABLE_NAME);
    table.close();
  }

  @AfterClass
  public static void afterClass() throws Exception {
    testUtil.shutdownMiniCluster();
  }

  @Test
  public void testHotCompactionAndColdCompactionWithDeleteParticularColumn()
      throws IOException, InterruptedException {
    putData("1");
    admin.flush(TABLE_NAME);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    // A fresh flush is expected to land as exactly one hot file and no cold file.
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());

    // Admin.majorCompact only queues the request, so the region is looked up and
    // waitForFlushesAndCompactions is called before the file counts are read.
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    // After the full major compaction the one file is expected on the cold side.
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    // Delete.addColumn without a timestamp masks only the newest version of the cell; the marker
    // stays unflushed for the next checks.
    deleteData("1");
    // Expected here: a plain scan sees nothing, a raw hot-only scan sees one result and a raw
    // merged scan two, while a non-raw hot-only scan sees none and a non-raw merged scan still
    // returns the cold put.
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 1, true);
    assertScan(table, "COLD_HOT_MERGE", 2, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 1, false);

    // Flushing first puts the marker into a hot file, so the HOT-scoped major compaction has it as
    // input.
    admin.flush(TABLE_NAME);
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.HOT);
    region.waitForFlushesAndCompactions();
    // Expected after the hot compaction: the raw hot-only view is empty, the raw merged view still
    // shows one result for the cold put, and no non-raw view returns anything.
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 0, true);
    assertScan(table, "COLD_HOT_MERGE", 1, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 0, false);

    // The COLD-scoped major compaction is then expected to remove the masked put too, leaving
    // every view empty.
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.COLD);
    region.waitForFlushesAndCompactions();
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 0, true);
    assertScan(table, "COLD_HOT_MERGE", 0, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 0, false);
  }

  @Test
  public void testHotCompactionAndColdCompactionWithDeleteWithSpecifiedTimestamp()
      throws IOException, InterruptedException {
    // Same flow as the first test, but the put and the delete both carry TS, so the delete targets
    // that exact version rather than the newest one.
    putDataWithTimestamp("1", TS);
    admin.flush(TABLE_NAME);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());

    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    deleteDataWithTimestamp("1", TS);
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 1, true);
    assertScan(table, "COLD_HOT_MERGE", 2, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 1, false);

    admin.flush(TABLE_NAME);
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.HOT);
    region.waitForFlushesAndCompactions();
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 0, true);
    assertScan(table, "COLD_HOT_MERGE", 1, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 0, false);

    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.COLD);
    region.waitForFlushesAndCompactions();
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 0, true);
    assertScan(table, "COLD_HOT_MERGE", 0, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 0, false);
  }

  @Test
  public void testHotAndColdCompactionWithDeleteParticularColumn()
      throws IOException, InterruptedException {
    putData("1");
    admin.flush(TABLE_NAME);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    deleteData("1");
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 1, true);
    assertScan(table, "COLD_HOT_MERGE", 2, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 1, false);

    admin.flush(TABLE_NAME);
    // Unlike the first test, the second compaction covers both sides (ALL), yet the expected
    // counts match those after a HOT-scoped compaction.
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region.waitForFlushesAndCompactions();
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 0, true);
    assertScan(table, "COLD_HOT_MERGE", 1, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 0, false);

    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.COLD);
    region.waitForFlushesAndCompactions();
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 0, true);
    assertScan(table, "COLD_HOT_MERGE", 0, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 0, false);
  }

  @Test
  public void testHotAndColdCompactionWithDeleteSpecifiedTimestamp()
      throws IOException, InterruptedException {
    // Explicit-timestamp variant of the test above, again compacting with ALL before COLD.
    putDataWithTimestamp("1", TS);
    admin.flush(TABLE_NAME);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());

    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    deleteDataWithTimestamp("1", TS);
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 1, true);
    assertScan(table, "COLD_HOT_MERGE", 2, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 1, false);

    admin.flush(TABLE_NAME);
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region.waitForFlushesAndCompactions();
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 0, true);
    assertScan(table, "COLD_HOT_MERGE", 1, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 0, false);

    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.COLD);
    region.waitForFlushesAndCompactions();
    assertScan(table, null, 0, false);
    assertScan(table, "HOT_ONLY", 0, true);
    assertScan(table, "COLD_HOT_MERGE", 0, true);
    assertScan(table, "HOT_ONLY", 0, false);
    assertScan(table, "COLD_HOT_MERGE", 0, false);
  }

  // Counts the Results a scan of COLUMN_FAMILY returns and asserts that count; a non-null scanType
  // is set as a scan attribute with the value true, and raw also returns delete markers and masked
  // cells.
  private static void assertScan(final Table table, final String scanType, final int expectedRows,
      final boolean raw) throws IOException {
    final Scan scan = new Scan();
    if (scanType != null) {
      scan.setAttribute(scanType, Bytes.toBytes(true));
    }
    scan.addFamily(COLUMN_FAMILY);
    scan.setRaw(raw);
    ResultScanner scanner = table.getScanner(scan);
    int rowFound = 0;
    // Each next() yields one Result, so rowFound counts results, not cells.
    while ((scanner.next()) != null) {
      rowFound++;
    }
    scanner.close();
    Assert.assertEquals(expectedRows, rowFound);
  }

  // Creates the test table with the single family cf1, whose cold boundary is passed as a string.
  private void createTableWithColdBoundary(String coldBoundary) throws IOException {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(TABLE_NAME);

    ColumnFamilyDescriptorBuilder cfDesc = ColumnFamilyDescriptorBuilder.newBuilder(COLUMN_FAMILY);

    cfDesc.setColdBoundary(coldBoundary);
    htd.setColumnFamily(cfDesc.build());
    admin.createTable(htd.build());
  }

  private static void putData(String rowCount) throws IOException {
    // The row key is the string's bytes in the default charset; with no timestamp given, the
    // server assigns the cell's timestamp.
    Put put = new Put(rowCount.getBytes());
    put.addColumn(COLUMN_FAMILY, QUALIFIER, "v1".getBytes());
    table.put(put);
  }

  private static void putDataWithTimestamp(String rowCount, long timestamp) throws IOException {
    // The Put's timestamp is applied to cells added by addColumn, so the cell is stored at exactly
    // timestamp.
    Put put = new Put(rowCount.getBytes(), timestamp);
    put.addColumn(COLUMN_FAMILY, QUALIFIER, "v1".getBytes());
    table.put(put);
  }

  private static void deleteData(String rowCount) throws IOException {
    Delete delete = new Delete(rowCount.getBytes());
    delete.addColumn(COLUMN_FAMILY, QUALIFIER);
    table.delete(delete);
  }

  private static void deleteDataWithTimestamp(String rowCount, long timestamp) throws IOException {
    // addColumn takes the Delete's own timestamp, so only the version at exactly timestamp is
    // marked.
    Delete delete = new Delete(rowCount.getBytes(), timestamp);
    delete.addColumn(COLUMN_FAMILY, QUALIFIER);
    table.delete(delete);
  }


}
