/*
 * Verifies that the region server's periodic compaction checks merge hot or cold store files
 * without a client compaction request doing it. The suite is parameterized: true runs the
 * hot-check scenario with a short general check period, and false runs the cold-check scenario
 * with a short cold period. setUp writes these periods into the shared static configuration and
 * restarts the mini cluster for each run. Each scenario flushes rows into several store files,
 * asserts hot and cold file counts and hot-only versus full-scan row counts, then sleeps past the
 * relevant check period and asserts that the files were merged into one.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.CompactType;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionConfiguration;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@Category({ RegionServerTests.class, MediumTests.class, HotColdSeparationTests.class })
@RunWith(Parameterized.class)
public class TestHotColdCompactionChecker {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestHotColdCompactionChecker.class);

  @Parameterized.Parameters
  public static Collection<Object[]> data() {
    // Two parameter sets, so the single test runs once with true (hot scenario) and once with
    // false (cold scenario).
    Object[][] testScope = new Boolean[][] { { true }, { false } };
    return Arrays.asList(testScope);
  }

  public TestHotColdCompactionChecker(boolean testScope) {
    this.testScope = testScope;
  }

  @Rule
  public TestName name = new TestName();
  private static HBaseTestingUtility testUtil;
  private static Configuration conf;
  private HRegion region;
  private static final byte[] qualifier = Bytes.toBytes("col");
  private final static byte[] COLUMN_FAMILY = Bytes.toBytes("cf");
  private static Admin admin;
  private TableName tableName;
  private boolean testScope;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    // Will run for this Major cold compaction to run we have to add this property.
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.setBoolean("hbase.compaction.skip.unnecessary.cold.files.enabled", true);
  }

  @Before
  public void setUp() throws Exception {
    // Measured against the 20-second sleeps in the scenarios, true makes the general check (5000)
    // frequent and the cold check (60000) rare, while false reverses that (500000 against 10000),
    // so in each run only one check can fire during the wait.
    if (testScope) {
      conf.setInt("hbase.regionserver.compaction.check.period", 5000);
      conf.setInt("hbase.regionserver.compaction.cold.check.period", 60000);
    } else {
      conf.setInt("hbase.regionserver.compaction.check.period", 500000);
      conf.setInt("hbase.regionserver.compaction.cold.check.period", 10000);
    }
    // A minimum of 10 files per compaction keeps the two to four files these tests create from
    // being picked for ordinary minor compactions. A multiplier of 1 lets the checker look at the
    // stores on every run.
    conf.setInt(CompactionConfiguration.HBASE_HSTORE_COMPACTION_MIN_KEY, 10);
    conf.setInt(HStore.COMPACTCHECKER_INTERVAL_MULTIPLIER_KEY, 1);
    conf.setInt(HConstants.MAJOR_COMPACTION_PERIOD, -1);
    // The configuration changes per parameter, so any cluster left by the previous run is shut
    // down and a new one is started from it; afterClass stops the last one.
    if (testUtil != null) {
      testUtil.shutdownMiniCluster();
    }
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniCluster();
    admin = testUtil.getAdmin();
  }

  @AfterClass
  public static void afterClass() throws Exception {
    testUtil.shutdownMiniCluster();
  }

  @Test
  public void testHotColdCompactionChecker() throws IOException, InterruptedException {
    if (testScope) {
      testHotChore();
    } else {
      testColdChore();
    }
  }

  private void testHotChore() throws IOException, InterruptedException {
    String tableNameStr = name.getMethodName();
    // Under the parameterized runner the method name ends with an index suffix such as [0].
    // Dropping the last three characters and appending a digit turns
    // testHotColdCompactionChecker[0] into testHotColdCompactionChecker1, a valid table name that
    // differs per table.
    tableName = TableName.valueOf(tableNameStr.substring(0, tableNameStr.length() - 3) + "1");
    TableDescriptorBuilder tableDescriptorBuilder =
      HBaseTestingUtility.testCreateTable(tableName, "86400", COLUMN_FAMILY);
    admin.createTable(tableDescriptorBuilder.build());
    Table table = admin.getConnection().getTable(tableName);
    Put put;
    put = new Put("1".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);
    put = new Put("2".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);
    // Each put was flushed on its own, so with a boundary of 86400 the store is expected to hold
    // two hot files and no cold ones.
    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    // check store files
    Assert.assertEquals(2, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());

    // all files are hot and it return all rows
    assertScan(table, true, 2);
    assertScan(table, false, 2);
    // sleep until check
    Thread.sleep(20000);

    // The sleep outlasts the 5000 general check period, giving the checker a chance to
    // major-compact the two hot files into one; waitForFlushesAndCompactions blocks until running
    // work ends before the files are counted.
    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    // major compact
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());

    // all files are hot and it return all rows
    assertScan(table, true, 2);
    assertScan(table, false, 2);
    // cold boundary 0, so the hot compaction moves the data to cold
    tableName = TableName.valueOf(tableNameStr.substring(0, tableNameStr.length() - 3) + "2");
    // Suffix 2 keeps this table apart from the first one, which stays in the cluster; the old
    // table handle is closed and replaced so the following puts and scans target the new table.
    tableDescriptorBuilder = HBaseTestingUtility.testCreateTable(tableName, "0", COLUMN_FAMILY);
    admin.createTable(tableDescriptorBuilder.build());
    table.close();
    table = admin.getConnection().getTable(tableName);
    put = new Put("1".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);
    put = new Put("2".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);

    // sleep until check
    Thread.sleep(20000);

    // After the wait, the store must hold a single cold file, so a hot-only scan finds nothing
    // while a full scan still finds both rows.
    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    // still compact
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());

    // all files are cold and scan hot only return empty
    assertScan(table, true, 0);
    assertScan(table, false, 2);
    table.close();
  }

  private void testColdChore() throws IOException, InterruptedException {
    // cold files are compacted by the cold check
    String tableNameStr = name.getMethodName();
    // Suffix 3 names this scenario's table; the boundary of 0 is the same one used for the second
    // table in the hot scenario.
    tableName = TableName.valueOf(tableNameStr.substring(0, tableNameStr.length() - 3) + "3");
    TableDescriptorBuilder tableDescriptorBuilder =
      HBaseTestingUtility.testCreateTable(tableName, "0", COLUMN_FAMILY);
    admin.createTable(tableDescriptorBuilder.build());
    Table table = admin.getConnection().getTable(tableName);
    // Each pass flushes two single-row files and then requests a hot-scoped major compaction. Pass
    // 0 writes rows "0" and "2", and pass 1 writes "1" and "3", so the test expects two cold files
    // holding four rows in total. The requests return early, and waitForFlushesAndCompactions
    // below waits for them.
    Put put;
    // the part of hot files is 0
    for(int i = 0; i < 2; i++) {
      put = new Put(String.valueOf(i).getBytes());
      put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
      table.put(put);
      admin.flush(tableName);
      put = new Put(String.valueOf(i + 2).getBytes());
      put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
      table.put(put);
      admin.flush(tableName);
      admin.majorCompact(tableName, null, CompactType.NORMAL, CompactionScopeType.HOT);
    }

    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    region.waitForFlushesAndCompactions();
    HStore store = region.getStore(COLUMN_FAMILY);
    // check store files
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(2, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());

    // all files are cold, and it can return nothing for a hot scan
    assertScan(table, true, 0);
    assertScan(table, false, 4);

    // sleep until check
    Thread.sleep(20000);

    // The sleep outlasts the 10000 cold check period while the general period is 500000, so only
    // the cold check can merge the two cold files into the single one asserted below.
    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    region.waitForFlushesAndCompactions();
    store = region.getStore(COLUMN_FAMILY);
    // major compact
    Assert.assertEquals(0, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(1, store.getStorefilesCount());

    // all files are still cold, and a hot scan returns nothing
    assertScan(table, true, 0);
    assertScan(table, false, 4);
    table.close();
  }

  // Counts the rows of COLUMN_FAMILY, restricted by the HOT_ONLY attribute when isHotOnlyScan is
  // set, and fails unless the count equals expectedRows. Cell values are not checked, only how
  // many rows each kind of scan can reach.
  private static void assertScan(Table table, boolean isHotOnlyScan, int expectedRows)
    throws IOException {
    Scan scan = new Scan();
    if (isHotOnlyScan) {
      scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    }
    scan.addFamily(COLUMN_FAMILY);
    ResultScanner scanner = table.getScanner(scan);
    int rowFound = 0;
    while (scanner.next() != null) {
      rowFound++;
    }
    scanner.close();
    Assert.assertEquals(expectedRows, rowFound);
  }
}
