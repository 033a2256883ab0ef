/*
 * Checks the results that scans, gets, multi-gets, batches and batch callbacks return from a
 * mini-cluster table under the HOT_ONLY and COLD_HOT_MERGE request attributes. Class setup starts
 * the cluster once and creates table1 split into four regions. Each test loop writes a key layout,
 * reads it back through the shared assertion helpers, then truncates the table so the next layout
 * starts empty. The helpers expect row i to hold i in family one, i*10 in family two, i*100 in
 * family four and a numbered text value in the MOB family. One test also rewrites data after
 * flush, reopen and major compaction, then checks how hot and cold results are split, limited and
 * counted in RPCs.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HStoreFile;
import org.apache.hadoop.hbase.snapshot.SnapshotTestingUtils;
import org.apache.hadoop.hbase.testclassification.ClientTests;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields such as conf, testUtil, splitKeys, table1 and the column family constants are not
 * declared here but come from the parent class. Every test relies on setUpBeforeClass having
 * started the cluster and filled them first.
 */
@Category({ MediumTests.class, HotColdSeparationTests.class, ClientTests.class })
public class TestSmallHotColdScanner extends AbstractHotColdScanner {

  // Class-level rule built for this test class; JUnit applies it around all of its tests.
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestSmallHotColdScanner.class);

  // Used only by testHotColdScan02 and its helper to mark each key case and each admin step.
  public static final Logger LOG = LoggerFactory.getLogger(TestSmallHotColdScanner.class);

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // A fresh configuration is created and the cluster is started before any table exists, since
    // the table creation below goes through the running cluster.
    conf = HBaseConfiguration.create();
    startHBaseCluster(conf);

    // Each of the three bytes of "bcd" becomes a one-byte split key, giving four regions: before
    // "b", [b,c), [c,d) and from "d" on. The key cases rely on this: "d0".."d3" all land in the
    // last region, "a0".."a3" in the first, and "a0","b1","c2","d3" land one per region.
    byte[] bytes = Bytes.toBytes("bcd");
    splitKeys = new byte[bytes.length][];
    for (int i = 0; i < bytes.length; i++) {
      splitKeys[i] = new byte[] { bytes[i] };
    }
    // The descriptor from the parent's testCreateTable is built into table1 with these splits;
    // splitKeys stays in the static field so other tests can create their own tables with the same
    // layout.
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable();
    table1 = testUtil.createTable(tableDescriptorBuilder.build(), splitKeys);

    // Waits until the table's regions are online, so the first test's writes and reads do not
    // depend on assignment timing.
    testUtil.waitTableAvailable(TABLE_NAME1);
  }

  @Test
  public void testHotColdScan01() throws IOException, InterruptedException {
    // Three layouts: all rows in the last region, all rows in the first, and one row per region.
    // This runs the same checks inside a single region and across region boundaries.
    String[][] keysCases = { new String[] { "d0", "d1", "d2", "d3" },
        new String[] { "a0", "a1", "a2", "a3" }, new String[] { "a0", "b1", "c2", "d3" } };
    for (int i = 0; i < keysCases.length; i++) {
      // putData is true, so each case writes its rows before reading them back.
      testSmallHotColdScanInternal01(table1, keysCases[i], true);
      // Truncation empties the table so the next layout's scans see only its own four rows; the
      // helpers assert an exact row count.
      testUtil.truncateTable(TABLE_NAME1);
    }

  }

  @Test
  public void testHotColdCompactionEmptyColdScanner() throws IOException {
    Admin admin = testUtil.getAdmin();
    TableName tableName = TableName.valueOf("testHotColdCompactionEmptyColdScanner");
    Table table = null;
    try {
      // Uses its own table name, passes "-1" as the second testCreateTable argument, and reuses
      // the setup split keys, so a region starting at "d" exists.
      TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(tableName, "-1");
      table = testUtil.createTable(tableDescriptorBuilder.build(), splitKeys);
      // One row in the "d" region is written and flushed, so the family has a store file on disk
      // before any scan runs.
      Put put = new Put(Bytes.toBytes("d1"));
      put.addColumn(COLUMN_FAMILY1, Bytes.toBytes("cf1"), Bytes.toBytes("value_1"));
      table.put(put);
      admin.flush(table.getName());
      // A COLD_HOT_MERGE scan is drained to the end and then closed.
      Scan scan = new Scan();
      scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
      ResultScanner scanner = table.getScanner(scan);
      while (scanner.next() != null) {
      }
      scanner.close();
      // Waiting for the major compaction to finish keeps the later store file count from depending
      // on timing.
      admin.majorCompact(table.getName());
      SnapshotTestingUtils.waitForCompactionToFinish(testUtil, table.getName());
      // A second merge scanner is opened and closed without reading any row, covering a scanner
      // released before it returns anything.
      scan = new Scan();
      scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
      scanner = table.getScanner(scan);
      scanner.close();

      // A second row in the same region is written and flushed, adding a store file after the
      // compaction.
      put = new Put(Bytes.toBytes("d2"));
      put.addColumn(COLUMN_FAMILY1, Bytes.toBytes("cf1"), Bytes.toBytes("value_1"));
      table.put(put);
      admin.flush(table.getName());

      List<HRegion> regions = testUtil.getMiniHBaseCluster().getRegions(table.getName());
      HRegion region = null;
      for (HRegion r : regions) {
        // Picks the region whose start key is "d"; both rows "d1" and "d2" belong to it.
        if (Bytes.equals(r.getRegionInfo().getStartKey(), Bytes.toBytes("d"))) {
          region = r;
          break;
        }
      }
      // The store files are copied into a list so their count and reference counts can be checked.
      List<HStoreFile> storeFiles = region.getStore(COLUMN_FAMILY1).getStorefiles().stream()
          .collect(Collectors.toList());

      // Exactly two store files are expected for the family after the compaction and the second
      // flush.
      Assert.assertEquals(2, storeFiles.size());

      for (HStoreFile sf : storeFiles) {
        // No store file may still be referenced once both earlier scanners have been closed.
        Assert.assertEquals(0, sf.getRefCount());
      }
    } finally {
      // Cleanup runs even when an assertion fails. The table handle is closed and the table is
      // disabled before deletion, since HBase only deletes disabled tables.
      if (table != null) {
        table.close();
      }
      if (admin.tableExists(tableName)) {
        admin.disableTable(tableName);
        admin.deleteTable(tableName);
      }
    }

  }

  // Writes the rows when putData is true, then reads every row back in six scans: reverse and
  // forward, each with HOT_ONLY, COLD_HOT_MERGE and both. It follows with single gets, a
  // multi-get, a batch and a batch callback. Every read must return all families with the standard
  // values. testSmallHotColdScanInternal02 calls this with putData false, after writing the rows
  // through its own putData overload.
  private void testSmallHotColdScanInternal01(Table table, String[] inputRowKeys, boolean putData)
      throws IOException, InterruptedException {
    // The scan helpers expect exactly this many rows back.
    int rowCount = inputRowKeys.length;
    if (putData) {
      putData(inputRowKeys, rowCount);
    }

    // Hot ONLY
    Scan scan = new Scan();
    // This scan carries the "_scanscope_" attribute with the HOT_ONLY_SCAN bytes as well as the
    // HOT_ONLY flag, and must still return every row with every family in descending key order.
    scan.setAttribute("_scanscope_", ScanScope.HOT_ONLY_SCAN.toBytes());
    scan.setReversed(true);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    createReverseScannerAndAssert(table, inputRowKeys, rowCount, scan);

    // COLD_HOT_MERGE
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    createReverseScannerAndAssert(table, inputRowKeys, rowCount, scan);

    // COLD_HOT_MERGE + HOT_ONLY
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    createReverseScannerAndAssert(table, inputRowKeys, rowCount, scan);

    // Hot ONLY
    scan = new Scan();
    // Forward scans expect ascending key order, from inputRowKeys[0] to the last key.
    scan.setReversed(false);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    createForwardScannerAndAssert(table, inputRowKeys, rowCount, scan);

    // COLD_HOT_MERGE
    scan = new Scan();
    scan.setReversed(false);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    createForwardScannerAndAssert(table, inputRowKeys, rowCount, scan);

    // COLD_HOT_MERGE + HOT_ONLY
    scan = new Scan();
    scan.setReversed(false);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    createForwardScannerAndAssert(table, inputRowKeys, rowCount, scan);

    // Get Hot Only
    Get get = new Get(Bytes.toBytes(inputRowKeys[0]));
    // The get carries a COLD_ONLY_SCAN scope together with HOT_ONLY, and must still return the
    // full first row: 0 in families one, two and four.
    get.setAttribute("_scanscope_", ScanScope.COLD_ONLY_SCAN.toBytes());
    get.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    Result r = table.get(get);
    validateRow0(inputRowKeys, r);

    // Get Cold merge
    Get get11 = new Get(Bytes.toBytes(inputRowKeys[1]));
    // get11 reads the second row with COLD_HOT_MERGE; validateRow1 expects 1, 10 and 100 from
    // families one, two and four.
    get11.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    r = table.get(get11);
    validateRow1(inputRowKeys, r);

    // Multi Get
    Result[] results = table.get(ImmutableList.of(get, get11));
    // The multi-get reuses both Get objects with their attributes; results come back in request
    // order, so index 0 is row 0 and index 1 is row 1.
    validateRow0(inputRowKeys, results[0]);
    validateRow1(inputRowKeys, results[1]);

    // batch
    Result[] results2 = new Result[2];
    // batch fills results2 in the same order as the action list.
    table.batch(ImmutableList.of(get, get11), results2);
    validateRow0(inputRowKeys, results2[0]);
    validateRow1(inputRowKeys, results2[1]);
    // batch callback
    Result[] results3 = new Result[1];
    // The callback runs per action and validates only entries that are a Result; any other object
    // handed to it is ignored rather than cast.
    table.batchCallback(ImmutableList.of(get), results3, (region, row, result) -> {
      if (result instanceof Result) {
        validateRow0(inputRowKeys, (Result) result);
      }
    });
  }

  // Checks the first row: every numeric value is 0, the MOB text is numbered 0, and the key is
  // inputRowKeys[0].
  private static void validateRow0(String[] inputRowKeys, Result r) {
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(0));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")), Bytes.toBytes(0));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY2, null), Bytes.toBytes(0));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")),
      Bytes.toBytes("0 Data for MobField which is required to be very big to cross the configured "
        + "MOB Threshold. " + 0));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY4, null), Bytes.toBytes(0));
    Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[0]));
  }

  // Checks the second row: family one holds 1, family two 10, family four 100, the MOB text is
  // numbered 1, and the key is inputRowKeys[1].
  private static void validateRow1(String[] inputRowKeys, Result r) {
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(1));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")), Bytes.toBytes(1));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY2, null), Bytes.toBytes(10));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")),
      Bytes.toBytes("1 Data for MobField which is required to be very big to cross the configured "
        + "MOB Threshold. " + 1));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY4, null), Bytes.toBytes(100));
    Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[1]));
  }

  // Overload that expects every family to be present.
  private static void createReverseScannerAndAssert(Table table, String[] inputRowKeys,
      int rowCount, Scan scan) throws IOException {
    createReverseScannerAndAssert(table, inputRowKeys, rowCount, scan, false);
  }

  // Reads the scanner to the end, expecting rows in descending key order. With onlyCF1 true,
  // families two, four and MOB must be absent, as when the scan was limited to family one.
  private static void createReverseScannerAndAssert(Table table, String[] inputRowKeys,
      int rowCount, Scan scan, boolean onlyCF1) throws IOException {
    ResultScanner scanner = table.getScanner(scan);
    // The counter starts at rowCount and drops by one before each check, so with four rows the
    // indexes checked are 3, 2, 1, 0.
    int value = rowCount;
    Result r;
    while ((r = scanner.next()) != null) {
      value--;
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(value));
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")), Bytes.toBytes(value));
      if (!onlyCF1) {
        // Derived values for index i: family two holds i*10 and family four i*100, so index 3
        // expects 30 and 300.
        Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY2, null), Bytes.toBytes(value * 10));
        Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")),
          Bytes.toBytes(value
            + " Data for MobField which is required to be very big to cross the configured MOB "
            + "Threshold. " + value));
        Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY4, null), Bytes.toBytes(value * 100));
      } else {
        // A family-one-only scan must bring back nothing from the other families.
        Assert.assertNull(r.getValue(COLUMN_FAMILY2, null));
        Assert.assertNull(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")));
        Assert.assertNull(r.getValue(COLUMN_FAMILY4, null));
      }
      // The key at the current index must match, which proves the row order as well as the values.
      Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[value]));
    }
    scanner.close();
    // The counter must end at exactly 0. Fewer rows leave it positive; an extra row drives the
    // index below zero and fails inside the loop.
    Assert.assertEquals(0, value);
  }

  // Overload that expects every family to be present.
  protected static void createForwardScannerAndAssert(Table table, String[] inputRowKeys,
      int rowCount, Scan scan) throws IOException {
    createForwardScannerAndAssert(table, inputRowKeys, rowCount, scan, false);
  }

  // Forward counterpart of createReverseScannerAndAssert, expecting ascending key order and the
  // same onlyCF1 rule.
  protected static void createForwardScannerAndAssert(Table table, String[] inputRowKeys,
      int rowCount, Scan scan, boolean onlyCF1) throws IOException {
    ResultScanner scanner = table.getScanner(scan);
    int value = rowCount;
    Result r;
    while ((r = scanner.next()) != null) {
      value--;
      // rowCount - 1 - value turns the falling counter into ascending indexes: with four rows,
      // counter values 3, 2, 1, 0 give indexes 0, 1, 2, 3.
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(rowCount - 1 - value));
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
        Bytes.toBytes(rowCount - 1 - value));
      if (!onlyCF1) {
        Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY2, null),
          Bytes.toBytes((rowCount - 1 - value) * 10));
        Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")),
          Bytes.toBytes(rowCount - 1 - value
            + " Data for MobField which is required to be very big to cross the configured MOB "
            + "Threshold. " + (rowCount - 1 - value)));
        Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY4, null),
          Bytes.toBytes((rowCount - 1 - value) * 100));
      } else {
        Assert.assertNull(r.getValue(COLUMN_FAMILY2, null));
        Assert.assertNull(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")));
        Assert.assertNull(r.getValue(COLUMN_FAMILY4, null));
      }
      Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[rowCount - 1 - value]));
    }
    scanner.close();
    // Zero here means exactly rowCount rows came back.
    Assert.assertEquals(0, value);
  }

  @Test
  public void testHotColdScan02() throws IOException, InterruptedException {
    // TABLE_NAME2 is created with "-100000" as the second testCreateTable argument and the setup
    // splits, and stored in the shared table2 field.
    TableDescriptorBuilder tableDescriptorBuilder = testCreateTable(TABLE_NAME2, "-100000");
    Table table = testUtil.createTable(tableDescriptorBuilder.build(), splitKeys);
    table2 = table;
    String[][] keysCases = { new String[] { "d0", "d1", "d2", "d3" },
        new String[] { "a0", "a1", "a2", "a3" }, new String[] { "a0", "b1", "c2", "d3" } };
    for (int i = 0; i < keysCases.length; i++) {
      LOG.info("TestCase 2 Index: " + i);
      // The loop index tells the helper which RPC counts to assert, because those depend on how
      // the four rows spread over the regions.
      testSmallHotColdScanInternal02(keysCases[i], table, i);
      // Truncating lets each layout start from an empty table.
      testUtil.truncateTable(TABLE_NAME2);
    }
  }

  // Writes the rows and checks them with testSmallHotColdScanInternal01. It then flushes, reopens,
  // major compacts and reopens the table, and checks the hot and cold shapes of the data. Finally
  // it writes the rows again and checks merge ordering, limits and RPC counts. The hard-coded 3,
  // 4, 7 and 8 assume four input keys.
  private void testSmallHotColdScanInternal02(String[] inputRowKeys, Table table, int index)
      throws IOException, InterruptedException {
    int rowCount = inputRowKeys.length;
    // Rows go through the four-argument putData into this table; the next call reads them back
    // without writing.
    putData(inputRowKeys, rowCount, table, 1);

    testSmallHotColdScanInternal01(table, inputRowKeys, false);

    LOG.info("Issuing Flush");
    // Flush, disable and enable, then a major compaction. After a second disable and enable it
    // waits for compaction again; the assertions below rely on the state this sequence leaves.
    testUtil.getAdmin().flush(table.getName());
    LOG.info("Issuing Disable");
    testUtil.getAdmin().disableTable(table.getName());
    LOG.info("Issuing Enable");
    testUtil.getAdmin().enableTable(table.getName());
    LOG.info("Issuing Major Compact");
    testUtil.getAdmin().majorCompact(table.getName());
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, table.getName());
    LOG.info("Issuing Disable - 2");
    testUtil.getAdmin().disableTable(table.getName());
    LOG.info("Issuing Enable - 2");
    testUtil.getAdmin().enableTable(table.getName());
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, table.getName());
    LOG.info("Issuing Scan After Compaction");
    // After the compaction, a reverse HOT_ONLY scan of family one alone finds no rows.
    Scan scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    ResultScanner scanner = table.getScanner(scan);
    int rowFound = 0;
    Result r3;
    while ((r3 = scanner.next()) != null) {
      rowFound++;
    }
    scanner.close();
    Assert.assertEquals(0, rowFound);

    // A merge scan of family one returns all rows, with only family one present.
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    createReverseScannerAndAssert(table, inputRowKeys, rowCount, scan, true);

    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    createReverseScannerAndAssert(table, inputRowKeys, rowCount, scan, true);

    // Across all families, HOT_ONLY returns four rows holding only family four. 3 - rowFound walks
    // the indexes 3, 2, 1, 0.
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scanner = table.getScanner(scan);
    rowFound = 0;
    while ((r3 = scanner.next()) != null) {
      validateRowForHot(inputRowKeys, 3 - rowFound, r3);
      rowFound++;
    }
    Assert.assertEquals(4, rowFound);
    scanner.close();

    // With merge plus HOT_ONLY and all families, each row appears twice. rowFound 0-3 give the hot
    // shape at indexes 3..0. rowFound 4-7 give the cold shape, with families one, two and MOB but
    // no family four, at 7 - rowFound, again 3..0.
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scanner = table.getScanner(scan);
    rowFound = 0;
    while ((r3 = scanner.next()) != null) {
      if (rowFound < 4) {
        validateRowForHot(inputRowKeys, 3 - rowFound, r3);
      } else {
        validateRowForCold(inputRowKeys, 7 - rowFound, r3);
      }
      rowFound++;
    }
    Assert.assertEquals(8, rowFound);
    scanner.close();

    // Forward HOT_ONLY on family one also finds no rows.
    scan = new Scan();
    scan.setReversed(false);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    scanner = table.getScanner(scan);
    rowFound = 0;
    while (scanner.next() != null) {
      rowFound++;
    }
    Assert.assertEquals(0, rowFound);
    scanner.close();

    // Forward merge scans of family one, with and without HOT_ONLY, return every row with only
    // family one.
    scan = new Scan();
    scan.setReversed(false);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    createForwardScannerAndAssert(table, inputRowKeys, rowCount, scan, true);

    scan = new Scan();
    scan.setReversed(false);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    createForwardScannerAndAssert(table, inputRowKeys, rowCount, scan, true);

    // A HOT_ONLY get limited to family one returns no cells at all, so listCells gives null.
    Get get = new Get(Bytes.toBytes(inputRowKeys[0]));
    get.addFamily(COLUMN_FAMILY1);
    get.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    Result r = table.get(get);
    Assert.assertNull(r.listCells());

    // Without the family limit, the HOT_ONLY get returns cells, but only family four, holding 0.
    get = new Get(Bytes.toBytes(inputRowKeys[0]));
    get.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    r = table.get(get);
    Assert.assertTrue(r.listCells().size() > 0);
    Assert.assertNull(r.getValue(COLUMN_FAMILY1, null));
    Assert.assertNull(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")));
    Assert.assertNull(r.getValue(COLUMN_FAMILY2, null));
    Assert.assertNull(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY4, null), Bytes.toBytes(0));

    // A merge get of row 1 limited to family one returns 1 in both qualifiers and nothing from
    // family two.
    Get get11 = new Get(Bytes.toBytes(inputRowKeys[1]));
    get11.addFamily(COLUMN_FAMILY1);
    get11.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    r = table.get(get11);
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(1));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")), Bytes.toBytes(1));
    Assert.assertNull(r.getValue(COLUMN_FAMILY2, null));
    Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[1]));

    // get is the unfiltered Get from above. Re-setting the attributes changes nothing, but adding
    // family one turns it into the family-one HOT_ONLY read that found no cells, so results[0]
    // must be empty.
    get.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    get11.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    get.addFamily(COLUMN_FAMILY1);
    Result[] results = table.get(ImmutableList.of(get, get11));
    Assert.assertTrue(results[0].isEmpty());
    Assert.assertArrayEquals(results[1].getValue(COLUMN_FAMILY1, null), Bytes.toBytes(1));
    Assert.assertArrayEquals(results[1].getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
      Bytes.toBytes(1));
    Assert.assertArrayEquals(results[1].getRow(), Bytes.toBytes(inputRowKeys[1]));

    // batch
    Result[] results2 = new Result[2];
    // The same two gets go into a batch: the first result is empty and the second holds row 1's
    // family-one values.
    get.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    get11.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    table.batch(ImmutableList.of(get, get11), results2);
    Assert.assertTrue(results2[0].isEmpty());
    Assert.assertArrayEquals(results2[1].getValue(COLUMN_FAMILY1, null), Bytes.toBytes(1));
    Assert.assertArrayEquals(results2[1].getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
      Bytes.toBytes(1));
    Assert.assertArrayEquals(results2[1].getRow(), Bytes.toBytes(inputRowKeys[1]));

    // batch callback
    Result[] results3 = new Result[1];
    // The callback only receives the family-one HOT_ONLY get, so each Result it sees must be
    // empty.
    table.batchCallback(ImmutableList.of(get), results3, (region, row, result) -> {
      if (result instanceof Result) {
        Assert.assertTrue(((Result) result).isEmpty());
      }
    });

    // The same rows are written again after compaction, and HOT_ONLY scans of family one then see
    // this second copy.
    putData(inputRowKeys, rowCount, table, 1);

    // HOT_ONLY over family one now returns the four new rows in descending order, with values
    // 3..0.
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    scanner = table.getScanner(scan);
    rowFound = 0;
    Result r5;
    while ((r5 = scanner.next()) != null) {
      Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(3 - rowFound));
      Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
        Bytes.toBytes(3 - rowFound));
      Assert.assertArrayEquals(r5.getRow(), Bytes.toBytes(inputRowKeys[3 - rowFound]));
      rowFound++;
    }

    Assert.assertEquals(4, rowFound);
    scanner.close();

    // The merge scan returns eight rows. The four new copies come first (rowFound 0-3, indexes
    // 3..0), then the four compacted copies (rowFound 4-7, index 7 - rowFound, again 3..0), both
    // with the same values.
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    scanner = table.getScanner(scan);
    rowFound = 0;
    while ((r5 = scanner.next()) != null) {
      if (rowFound < 4) {
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(3 - rowFound));
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
          Bytes.toBytes(3 - rowFound));
        Assert.assertArrayEquals(r5.getRow(), Bytes.toBytes(inputRowKeys[3 - rowFound]));
      } else {
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(7 - rowFound));
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
          Bytes.toBytes(7 - rowFound));
        Assert.assertArrayEquals(r5.getRow(), Bytes.toBytes(inputRowKeys[7 - rowFound]));
      }
      rowFound++;
    }

    Assert.assertEquals(8, rowFound);
    scanner.close();

    scan = new Scan();
    scan.setReversed(true);
    // A limit of 3 stops inside the first group, so all three rows are new copies at indexes 3, 2,
    // 1.
    scan.setLimit(3);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    scanner = table.getScanner(scan);
    rowFound = 0;
    while ((r5 = scanner.next()) != null) {
      Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(3 - rowFound));
      Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
        Bytes.toBytes(3 - rowFound));
      Assert.assertArrayEquals(r5.getRow(), Bytes.toBytes(inputRowKeys[3 - rowFound]));
      rowFound++;
    }

    Assert.assertEquals(3, rowFound);
    scanner.close();

    scan = new Scan();
    scan.setReversed(true);
    // A limit of 5 takes all four new copies plus the first compacted one; rowFound 4 gives index
    // 3.
    scan.setLimit(5);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    scanner = table.getScanner(scan);
    rowFound = 0;
    while ((r5 = scanner.next()) != null) {
      if (rowFound < 4) {
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(3 - rowFound));
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
          Bytes.toBytes(3 - rowFound));
        Assert.assertArrayEquals(r5.getRow(), Bytes.toBytes(inputRowKeys[3 - rowFound]));
      } else {
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(7 - rowFound));
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
          Bytes.toBytes(7 - rowFound));
        Assert.assertArrayEquals(r5.getRow(), Bytes.toBytes(inputRowKeys[7 - rowFound]));
      }
      rowFound++;
    }

    Assert.assertEquals(5, rowFound);
    scanner.close();

    scan = new Scan();
    scan.setReversed(false);
    // Forward merge scan with limit 5, scan metrics and async prefetch. rowFound 0-3 give indexes
    // 0..3 from the first group, then rowFound 4 gives index 0 from the second group, since 4 - 4
    // = 0.
    scan.setLimit(5);
    scan.setScanMetricsEnabled(true);
    scan.setAsyncPrefetch(true);
    scan.addFamily(COLUMN_FAMILY1);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scanner = table.getScanner(scan);
    rowFound = 0;
    while ((r5 = scanner.next()) != null) {
      if (rowFound < 4) {
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(rowFound));
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
          Bytes.toBytes(rowFound));
        Assert.assertArrayEquals(r5.getRow(), Bytes.toBytes(inputRowKeys[rowFound]));
      } else {
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, null),
          Bytes.toBytes(rowFound - 4));
        Assert.assertArrayEquals(r5.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
          Bytes.toBytes(rowFound - 4));
        Assert.assertArrayEquals(r5.getRow(), Bytes.toBytes(inputRowKeys[rowFound - 4]));
      }

      rowFound++;
    }

    Assert.assertEquals(5, rowFound);

    // RPC counts pinned per layout: 8 when all rows sit in the last region (case 0), and 2 for the
    // first-region and one-per-region layouts.
    ScanMetrics scanMetrics = scanner.getScanMetrics();
    if (index == 0) {
      Assert.assertEquals(8, scanMetrics.countOfRPCcalls.get());
    } else if (index == 1) {
      Assert.assertEquals(2, scanMetrics.countOfRPCcalls.get());
    } else if (index == 2) {
      Assert.assertEquals(2, scanMetrics.countOfRPCcalls.get());
    }
    scanner.close();

    // Reverse merge scan with limit 5 and metrics: 5 RPCs for case 0 and 2 for case 1; case 2's
    // count is not checked.
    scan = new Scan();
    scan.setReversed(true);
    scan.setLimit(5);
    scan.addFamily(COLUMN_FAMILY1);
    scan.setScanMetricsEnabled(true);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    scanner = table.getScanner(scan);
    rowFound = 0;
    while (scanner.next() != null) {
      rowFound++;
    }

    Assert.assertEquals(5, rowFound);
    scanMetrics = scanner.getScanMetrics();
    if (index == 0) {
      Assert.assertEquals(5, scanMetrics.countOfRPCcalls.get());
    } else if (index == 1) {
      Assert.assertEquals(2, scanMetrics.countOfRPCcalls.get());
    }
    scanner.close();
  }

  // Expects the hot shape of row i: families one, two and MOB absent, family four holding i*100,
  // and key inputRowKeys[i]. For example, i = 2 expects 200.
  private void validateRowForHot(String[] inputRowKeys, int i, Result r) {
    Assert.assertNull(r.getValue(COLUMN_FAMILY1, null));
    Assert.assertNull(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")));
    Assert.assertNull(r.getValue(COLUMN_FAMILY2, null));
    Assert.assertNull(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY4, null), Bytes.toBytes(i * 100));
    Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[i]));
  }

  // Expects the cold shape of row i: family one holds i in both qualifiers, family two i*10, the
  // MOB text is numbered i, and family four is absent. For example, i = 3 expects 3 and 30.
  private void validateRowForCold(String[] inputRowKeys, int i, Result r) {
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(i * 1));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")), Bytes.toBytes(i * 1));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY2, null), Bytes.toBytes(i * 10));
    Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")),
      Bytes.toBytes(i
        + " Data for MobField which is required to be very big to cross the configured MOB "
        + "Threshold. " + i));
    Assert.assertNull(r.getValue(COLUMN_FAMILY4, null));
    Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[i]));
  }

  @Test
  public void testHotColdScan03() throws IOException {
    // Same three layouts as the other tests, run against table1.
    String[][] keysCases = { new String[] { "d0", "d1", "d2", "d3" },
        new String[] { "a0", "a1", "a2", "a3" }, new String[] { "a0", "b1", "c2", "d3" } };
    for (int i = 0; i < keysCases.length; i++) {
      testSmallHotColdScanInternal03(keysCases[i]);
      // Truncation keeps each layout's exact row count independent of the previous one.
      testUtil.truncateTable(TABLE_NAME1);
    }
  }

  // Writes the rows through the two-argument putData, then checks both the scanner's type and the
  // forward merge results.
  private void testSmallHotColdScanInternal03(String[] inputRowKeys) throws IOException {
    int rowCount = inputRowKeys.length;
    putData(inputRowKeys, rowCount);
    Scan scan = new Scan();
    scan.setReversed(false);
    scan.setAttribute("COLD_HOT_MERGE", Bytes.toBytes(true));
    ResultScanner scanner = table1.getScanner(scan);
    // A forward scan with COLD_HOT_MERGE must be served by a ColdHotMergeClientScanner.
    Assert.assertTrue(scanner instanceof ColdHotMergeClientScanner);

    int value = rowCount;
    Result r;
    while ((r = scanner.next()) != null) {
      value--;
      // Same ascending mapping as createForwardScannerAndAssert: with four rows, counter values
      // 3..0 give indexes 0..3, with all families present.
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, null), Bytes.toBytes(rowCount - 1 - value));
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY1, Bytes.toBytes("a")),
        Bytes.toBytes(rowCount - 1 - value));
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY2, null),
        Bytes.toBytes((rowCount - 1 - value) * 10));
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob")),
        Bytes.toBytes(rowCount - 1 - value
          + " Data for MobField which is required to be very big to cross the configured MOB "
          + "Threshold. " + (rowCount - 1 - value)));
      Assert.assertArrayEquals(r.getValue(COLUMN_FAMILY4, null),
        Bytes.toBytes((rowCount - 1 - value) * 100));
      Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[rowCount - 1 - value]));
    }
    // Zero means exactly rowCount rows were returned.
    Assert.assertEquals(0, value);
  }
}
