/*
 * Exercises user-requested major compaction on a store that splits its files between hot and cold
 * directories. It also checks how the hot and cold file counts and scan results change across
 * flushes and compactions. Each test gets a fresh mini cluster and table from setUp, and after
 * drops the table. The tests then alternate putData, flush or majorCompact,
 * waitForFlushesAndCompactions and store file counts. assertScan checks visibility, counting rows
 * either over all files or, with the HOT_ONLY attribute, over hot files only.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.CompactType;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ RegionServerTests.class, MediumTests.class, HotColdSeparationTests.class })
public class TestUserTriggeredHotColdCompaction {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestUserTriggeredHotColdCompaction.class);

  private static HBaseTestingUtility testUtil;
  private static Configuration conf;
  // Re-read from the cluster after every flush or compaction, so the counts always come from the
  // current region object.
  private HRegion region;

  private static final byte[] QUALIFIER = Bytes.toBytes("q1");
  private static final byte[] COLUMN_FAMILY = Bytes.toBytes("cf1");
  private static final TableName TABLE_NAME = TableName.valueOf("hotColdTable1");
  private static Admin admin;
  // Static so the static putData can write to it; it is replaced in each setUp with a handle to
  // the newly created table.
  private static Table table = null;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    // With this flag on, the second major compaction in the first test is expected to leave the
    // existing cold file as it is and end with two cold files rather than one merged file.
    conf.setBoolean("hbase.compaction.skip.unnecessary.cold.files.enabled", true);
  }

  @Before
  public void setUp() throws Exception {
    // The previous test's cluster is shut down here rather than in after, so every test starts on
    // a new cluster; afterClass shuts down the last one.
    if (testUtil != null) {
      testUtil.shutdownMiniCluster();
    }
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniCluster();
    admin = testUtil.getAdmin();

    TableDescriptorBuilder tableDescriptorBuilder =
      HBaseTestingUtility.testCreateTable(TABLE_NAME, "0", COLUMN_FAMILY);

    admin.createTable(tableDescriptorBuilder.build());
    table = admin.getConnection().getTable(TABLE_NAME);
  }

  @After
  public void after() throws Exception {
    // HBase only deletes a disabled table, so the disable must come first.
    admin.disableTable(TABLE_NAME);
    admin.deleteTable(TABLE_NAME);
  }

  @AfterClass
  public static void afterClass() throws Exception {
    testUtil.shutdownMiniCluster();
  }

  @Test
  public void testHotColdCompactionWithUnnecessaryColdFiles()
    throws IOException, InterruptedException {

    // There are no hot files, so the hfile will be written in hot dir.
    putData("1");
    admin.flush(TABLE_NAME);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    // One put and one flush give one file, all in the hot directory, and both scan modes see the
    // single row.
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    assertScan(table, true, 1);
    assertScan(table, false, 1);

    // Do hot-cold compaction, hfiles will be written in cold dir.
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    // majorCompact only submits the request, so the counts below would be read too early without
    // this wait.
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    assertScan(table, false, 1);

    // The newly flushed hfile will be written in hot dir.
    putData("2");
    admin.flush(TABLE_NAME);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    // Only the new flush is hot: the hot-only scan sees row 2 alone, while the full scan sees rows
    // 1 and 2.
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());
    assertScan(table, true, 1);
    assertScan(table, false, 2);

    // Do hot-cold compaction again.
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    // Both files are now cold, which is why the hot-only scan at the end finds 0 rows while the
    // full scan still finds 2.
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(2, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());
    assertScan(table, true, 0);
    assertScan(table, false, 2);
  }

  @Test
  public void testHotColdCompactionWithColdBoundaryChange()
    throws IOException, InterruptedException {

    // There are no hot files, so the hfile will be written in hot dir.
    putData("1");
    admin.flush(TABLE_NAME);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    assertScan(table, true, 1);
    assertScan(table, false, 1);

    // Do hot-cold compaction, hfile will be written in cold dir.
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);

    // As in the first test, the first compaction moves the only file to the cold directory,
    // leaving the hot-only scan empty.
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    assertScan(table, true, 0);
    assertScan(table, false, 1);

    // There are cold files, so the hfile will be written in hot dir.
    putData("2");
    admin.flush(TABLE_NAME);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());

    // The boundary is changed while one hot and one cold file exist, so the next compaction has to
    // re-sort data already placed in the cold directory.
    alterTableColdBoundary(TABLE_NAME, "86400");

    // With the larger cold boundary all data counts as hot,
    // so the compaction merges both files into a single hot file.
    admin.majorCompact(TABLE_NAME, null, CompactType.NORMAL, CompactionScopeType.ALL);
    region = testUtil.getMiniHBaseCluster().getRegions(TABLE_NAME).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    // The hot-only scan returning 2 shows that the data from the cold file was moved back into the
    // hot file.
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());
    assertScan(table, true, 2);
    assertScan(table, false, 2);
  }

  // Rows are counted by calling next until it returns null; with isHotOnlyScan, the HOT_ONLY
  // attribute is set to true, which the tests expect to hide rows held only in cold files.
  private static void assertScan(Table table, boolean isHotOnlyScan, int expectedRows)
    throws IOException {
    Scan scan = new Scan();
    if (isHotOnlyScan) {
      scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    }
    scan.addFamily(COLUMN_FAMILY);
    try (ResultScanner scanner = table.getScanner(scan)) {
      int rowFound = 0;
      while (scanner.next() != null) {
        rowFound++;
      }
      Assert.assertEquals(expectedRows, rowFound);
    }
  }

  private void alterTableColdBoundary(TableName tableName, String coldBoundary)
    throws IOException, InterruptedException {
    Admin admin = testUtil.getAdmin();
    TableDescriptor desc = admin.getDescriptor(tableName);
    TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(desc);
    // The family descriptor is built from the name alone, so modifyColumnFamily replaces the
    // existing family with default settings plus the new cold boundary; any other setting on the
    // family would be reset.
    ColumnFamilyDescriptorBuilder hcd = ColumnFamilyDescriptorBuilder.newBuilder(COLUMN_FAMILY);
    hcd.setColdBoundary(coldBoundary);
    builder.modifyColumnFamily(hcd.build());
    HBaseTestingUtility.modifyTableSync(admin, builder.build());
    // Wait for the pending modifyTable cleared
    Thread.sleep(5000);
  }

  // The argument is used as the row key, encoded with the platform default charset, and every row
  // gets the same qualifier and the value v1.
  private static void putData(String rowCount) throws IOException {
    Put put;
    put = new Put(rowCount.getBytes());
    put.addColumn(COLUMN_FAMILY, QUALIFIER, "v1".getBytes());
    table.put(put);
  }

}
