/*
 * Integration tests checking that a table whose only family has cold boundary "0" keeps returning
 * correct rows after its region is split or merged. Before the split or merge, its data is spread
 * over a full major compaction, a hot-only major compaction and later flushes. Each test writes
 * single-character rows in stages, changes the regions, disables and re-enables the table, runs
 * the catalog janitor by hand and counts the region directories under the hot root. It then scans
 * through scan or scanSingleRegion, which require that no region still has reference files, and
 * check the exact row order of a hot-and-cold merged scan and of a hot-only scan. One mini cluster
 * and Admin serve all three tests.
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.CompactType;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.regionserver.HStoreFile;
import org.apache.hadoop.hbase.snapshot.SnapshotTestingUtils;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ MediumTests.class, HotColdSeparationTests.class })
public class TestHotColdSeparationSplitAndMerge {
  @ClassRule public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestHotColdSeparationSplitAndMerge.class);

  public static final Logger LOG =
      LoggerFactory.getLogger(TestHotColdSeparationSplitAndMerge.class);
  @Rule public TestName name = new TestName();
  private byte[] family = Bytes.toBytes("family");
  private byte[] column = Bytes.toBytes("col");
  private byte[] value = Bytes.toBytes("val");
  // Rows "1" to "4" sort below this key and rows "8" and "9" above it, which decides which
  // daughter each row lands in.
  private byte[] splitPoint = Bytes.toBytes("6");

  // Started once for the class and shared by every test; each test uses its own table named after
  // the method.
  private static HBaseTestingUtility testUtil;
  private static Admin admin;
  private static Configuration conf;

  @BeforeClass public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    // A 2,000,000 ms janitor interval keeps the catalog janitor from running on its own, so the
    // explicit runCatalogJanitor calls and their asserted return values are not raced.
    conf.setInt("hbase.catalogjanitor.interval", 2000000);
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniCluster();
    admin = testUtil.getAdmin();
  }

  @AfterClass public static void afterClass() throws Exception {
    testUtil.shutdownMiniCluster();
  }

  /**
   * Major compacts a table, inserts more data and major compacts only the hot partition,
   * then inserts more data and splits the region.
   * After the split, the catalog janitor must clean the split parent and
   * scans over the daughter regions must still return all rows.
   */
  @Test public void testColdCompactionAfterSplit() throws IOException, InterruptedException {
    final String testName = name.getMethodName();
    TableName tableName = TableName.valueOf(testName);
    TableDescriptorBuilder htd = getTableDescWithColdBoundary(tableName);
    // No split keys, so the table starts as a single region.
    Table table = testUtil.createTable(htd.build(), null);

    // Row "2" is the only row present for the full major compaction; rows written later reach only
    // the hot-only compaction or just a flush.
    putData(table, "2");
    testUtil.flush(tableName);
    //Do major compaction on a table
    admin.majorCompact(tableName);
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);

    /**
     * Action 1
     * Table data is again inserted and major compaction is done only on Hot partition.
     * Data should be seperated to hot and cold regions again.
     */
    putData(table, "1");
    putData(table, "8");
    testUtil.flush(tableName);
    //Do major compaction only on hot partition
    admin.majorCompact(tableName, family, CompactType.NORMAL, CompactionScopeType.HOT);
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);
    putData(table, "3");
    testUtil.flush(tableName);
    putData(table, "4");
    putData(table, "9");
    testUtil.flush(tableName);
    // Split at "6", then poll every 2 s until the region list no longer shows a single region.
    admin.split(tableName, splitPoint);
    while (admin.getRegions(tableName).size() == 1) {
      Thread.sleep(2000);
    }

    // The table is reopened, with 2 s pauses, before the janitor runs.
    admin.disableTable(tableName);
    Thread.sleep(2000);
    admin.enableTable(tableName);
    Thread.sleep(2000);
    // The janitor run must report exactly one cleaned entry, the split parent.
    Assert.assertEquals(1, admin.runCatalogJanitor());
    Thread.sleep(2000);
    // Region directories are counted under the table directory of the hot root on the hot file
    // system; 2 means only the two daughters remain.
    Path tablePath =
        CommonFSUtils.getTableDir(HBaseFileSystemWrapper.getInstance().getHotRootDir(conf),table.getName());
    List<Path> regionDirs = FSUtils.getRegionDirs(HBaseFileSystemWrapper.getInstance()
        .getFileSystem(StorageAccess.HOT), tablePath);
    Assert.assertEquals(2, regionDirs.size());
    scan(tableName, table);
  }

  // Same staged writes as the split test, but the table starts with two regions that are merged
  // into one; after the janitor run only one region directory may remain on the hot side and all
  // six rows must still scan back.
  @Test public void testColdCompactionAfterMerge()
      throws IOException, InterruptedException, ExecutionException {
    final String testName = name.getMethodName();
    TableName tableName = TableName.valueOf(testName);
    TableDescriptorBuilder htd = getTableDescWithColdBoundary(tableName);
    // The one-byte key "6" splits the table into [start,6) and [6,end), so rows 1–4 go to the
    // first region and 8 and 9 to the second.
    byte[] bytes = Bytes.toBytes("6");
    byte[][] splitKeys = new byte[bytes.length][];
    for (int i = 0; i < bytes.length; i++) {
      byte b = bytes[i];
      splitKeys[i] = new byte[] { b };
    }
    Table table = testUtil.createTable(htd.build(), splitKeys);

    putData(table, "2");
    testUtil.flush(tableName);
    //Do major compaction on a table
    admin.majorCompact(tableName);
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);

    /**
     * Action 1
     * Table data is again inserted and major compaction is done only on Hot partition.
     * Data should be seperated to hot and cold regions again.
     */
    putData(table, "1");
    putData(table, "8");
    testUtil.flush(tableName);
    //Do major compaction only on hot partition
    admin.majorCompact(tableName, family, CompactType.NORMAL, CompactionScopeType.HOT);
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);
    putData(table, "3");
    testUtil.flush(tableName);
    putData(table, "4");
    putData(table, "9");
    testUtil.flush(tableName);

    // Guards that the table really has the two regions the merge below expects.
    List<RegionInfo> regions = admin.getRegions(tableName);
    Assert.assertEquals(2, regions.size());
    //do merge
    admin.mergeRegionsAsync(
        new byte[][] { regions.get(0).getEncodedNameAsBytes(), regions.get(1).getEncodedNameAsBytes() },
        true).get();
    // The merge future's get waits for the procedure; this loop also polls every 2 s until the
    // region list no longer shows 2 regions.
    while (admin.getRegions(tableName).size() == 2) {
      Thread.sleep(2000);
    }

    admin.disableTable(tableName);
    Thread.sleep(2000);
    admin.enableTable(tableName);
    Thread.sleep(2000);
    Assert.assertEquals(1, admin.runCatalogJanitor());
    Thread.sleep(2000);
    Path tablePath = CommonFSUtils.getTableDir(HBaseFileSystemWrapper
      .getInstance().getHotRootDir(conf), table.getName());
    List<Path> regionDirs = FSUtils.getRegionDirs(HBaseFileSystemWrapper
      .getInstance().getFileSystem(StorageAccess.HOT), tablePath);
    // A single directory under the hot table path means only the merged region is left.
    Assert.assertEquals(1, regionDirs.size());
    scan(tableName, table);
  }

  // Like the split test, but every row ("1" to "4") sorts below the split point "6", so only one
  // daughter holds data; it checks the HFile link count after the split and the four-row scan.
  @Test public void testColdCompactionAfterSplitWithDataExitingOnlyInOneRegion()
      throws IOException, InterruptedException {
    final String testName = name.getMethodName();
    TableName tableName = TableName.valueOf(testName);
    // Cold boundary is set to 0
    TableDescriptorBuilder htd = getTableDescWithColdBoundary(tableName);
    Table table = testUtil.createTable(htd.build(), null);
    putData(table, "2");
    testUtil.flush(tableName);
    //Do major compaction on a table
    admin.majorCompact(tableName);
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);

    //Table data is again inserted and major compaction is done only on Hot partition.
    putData(table, "1");
    testUtil.flush(tableName);

    //Do major compaction only on hot partition
    admin.majorCompact(tableName, family, CompactType.NORMAL, CompactionScopeType.HOT);
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);

    // Put these two rows after major compaction on hot partition
    putData(table, "3");
    testUtil.flush(tableName);
    // No row beyond the split point, so all data stays below it
    putData(table, "4");
    testUtil.flush(tableName);

    // Do the split
    admin.split(tableName, splitPoint);
    // Polls every 2 s until the split has produced more than one region.
    while (admin.getRegions(tableName).size() == 1) {
      Thread.sleep(2000);
    }

    admin.disableTable(tableName);
    Thread.sleep(2000);
    admin.enableTable(tableName);
    Thread.sleep(2000);

    //check whether hfilelinks are created in each region
    List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
    long linkFilesCount = 0;
    for (HRegion region : regions) {
      List<HStore> stores = region.getStores();
      for (HStore store : stores) {
        Collection<HStoreFile> storeFiles = store.getStorefiles();
        linkFilesCount +=
            storeFiles.stream().filter(sf -> HFileLink.isHFileLink(sf.getPath().getName())).count();
      }
    }

    Assert.assertEquals(4, linkFilesCount);

    Assert.assertEquals(1, admin.runCatalogJanitor());
    Thread.sleep(2000);
    Path tablePath =
        CommonFSUtils.getTableDir(HBaseFileSystemWrapper.getInstance().getHotRootDir(conf),table.getName());
    List<Path> regionDirs = FSUtils.getRegionDirs(HBaseFileSystemWrapper.getInstance()
        .getFileSystem(StorageAccess.HOT), tablePath);
    // Two region directories under the hot table path means only the two daughters remain after
    // the janitor removed the parent.
    Assert.assertEquals(2, regionDirs.size());
    scanSingleRegion(tableName, table);
  }

  // Checks the four-row layout: rows 3 and 4, written after the hot-only compaction, must come
  // before rows 1 and 2 in the merged scan, and be the only rows of the hot-only scan.
  private void scanSingleRegion(TableName tableName, Table table) throws IOException {
    //Make sure there are no split/merge region with reference files under it.
    Optional<HRegion> any = testUtil.getHBaseCluster().getRegions(tableName).stream().
        filter(region -> region.hasReferences()).findAny();
    Assert.assertFalse(any.isPresent());

    Scan scan = new Scan();
    // The COLD_HOT_MERGE attribute asks for a scan over both hot and cold data; the second scan
    // uses HOT_ONLY instead.
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    ResultScanner scanner = table.getScanner(scan);
    List<String> results = Arrays.asList("3", "4", "1", "2");
    List<String> hotResults = Arrays.asList("3", "4");
    Result result = scanner.next();
    int i = 0;
    while (result != null) {
      // Rows are compared by position, so both content and order are checked; the count after the
      // loop catches a short result.
      Assert.assertTrue(results.get(i).equals(Bytes.toString(result.getRow())));
      i++;
      result = scanner.next();
    }
    Assert.assertEquals(4, i);
    scan = new Scan();
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scanner = table.getScanner(scan);
    result = scanner.next();
    i = 0;
    while (result != null) {
      Assert.assertTrue(hotResults.get(i).equals(Bytes.toString(result.getRow())));
      i++;
      result = scanner.next();
    }
    Assert.assertEquals(2, i);
  }

  // Checks the six-row layout: rows 3, 4 and 9, written after the hot-only compaction, must come
  // first in the merged scan, followed by 1, 2 and 8, and must be the only rows of the hot-only
  // scan.
  private void scan(TableName tableName, Table table) throws IOException {
    //Make sure there are no split/merge region with reference files under it.
    Optional<HRegion> any = testUtil.getHBaseCluster().getRegions(tableName).stream().
        filter(region -> region.hasReferences()).findAny();
    Assert.assertFalse(any.isPresent());

    Scan scan = new Scan();
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    ResultScanner scanner = table.getScanner(scan);
    // Row 9 sits in a different region from 3 and 4 after the split and in the same one after the
    // merge, yet both tests expect it right after 4.
    List<String> results = Arrays.asList("3", "4", "9", "1", "2", "8");
    List<String> hotResults = Arrays.asList("3", "4", "9");
    Result result = scanner.next();
    int i = 0;
    while (result != null) {
      Assert.assertTrue(results.get(i).equals(Bytes.toString(result.getRow())));
      i++;
      result = scanner.next();
    }
    Assert.assertEquals(6, i);
    scan = new Scan();
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scanner = table.getScanner(scan);
    result = scanner.next();
    i = 0;
    while (result != null) {
      Assert.assertTrue(hotResults.get(i).equals(Bytes.toString(result.getRow())));
      i++;
      result = scanner.next();
    }
    Assert.assertEquals(3, i);
  }

  // Writes one cell, family:col = "val"; each test uses distinct row keys, so no put overwrites
  // another.
  private void putData(Table table, String rowKey) throws IOException {
    Put put = new Put(Bytes.toBytes(rowKey));
    put.addColumn(family, column, value);
    table.put(put);
  }

  // Builds a descriptor with the single family and cold boundary "0"; it is returned unbuilt so
  // each test can add split keys at creation.
  private TableDescriptorBuilder getTableDescWithColdBoundary(TableName tableName) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(tableName);
    ColumnFamilyDescriptorBuilder hcd = ColumnFamilyDescriptorBuilder.newBuilder(family);
    hcd.setColdBoundary("0");
    htd.setColumnFamily(hcd.build());
    return htd;
  }
}
