/*
 * Runs an end-to-end check of hot/cold compaction on a mini cluster with hot/cold separation
 * switched on. Class setup starts DFS and ZooKeeper, runs the inherited configuration helpers,
 * then starts HBase and creates one pre-split table whose column families carry cold boundaries.
 * The test writes rows and confirms that a hot-only reverse scan sees them. It then flushes, runs
 * a hot-scoped major compaction and expects a hot-only scan of cf1 to find nothing. Raising cf1's
 * boundary and running a cold-scoped compaction must bring every row back into hot-only results.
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
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.CompactType;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.ScanScope;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.client.TestSmallHotColdScanner;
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
public class TestHotColdCompaction extends AbstractTestHotCold {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestHotColdCompaction.class);

  public static final Logger LOG = LoggerFactory.getLogger(TestSmallHotColdScanner.class);
  private static HBaseTestingUtility testUtil;
  private static final TableName TABLE_NAME1 = TableName.valueOf("hotColdTable1");
  private static final byte[] COLUMN_FAMILY1 = Bytes.toBytes("cf1");
  private static final byte[] COLUMN_FAMILY2 = Bytes.toBytes("cf2");
  private static final byte[] COLUMN_FAMILY_MOB3 = Bytes.toBytes("mobcf3");
  private static final byte[] COLUMN_FAMILY4 = Bytes.toBytes("cf4");
  // Shared by every test; it is set once in setUpBeforeClass, and tearDown checks it so truncation
  // is skipped if table creation never happened.
  private static Table table = null;
  private static byte[][] splitKeys;
  private static Configuration conf;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    testUtil = new HBaseTestingUtility(conf);
    // The inherited configuration helpers run after DFS and ZooKeeper start but before the HBase
    // cluster starts; keep this order when changing setup.
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1);

    setUpConfigurationFiles(testUtil);
    replaceHBaseSiteXML();

    StartMiniClusterOption clusterOption =
      StartMiniClusterOption.builder().hotColdEnabled(true).createRootColdDir(true).build();
    testUtil.startMiniHBaseCluster(clusterOption);
    // The regions need to be pre-split
    byte[] bytes = Bytes.toBytes("bcd");
    // Each byte of "bcd" becomes its own one-byte split key, giving b, c and d and so four
    // regions; the test keys a0..a3 all sort below b and land in the first region.
    splitKeys = new byte[bytes.length][];
    for (int i = 0; i < bytes.length; i++) {
      splitKeys[i] = new byte[] { bytes[i] };
    }
    TableDescriptorBuilder tableDescriptorBuilder = createTableDesc(TABLE_NAME1, "10");
    table = testUtil.createTable(tableDescriptorBuilder.build(), splitKeys);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    testUtil.shutdownMiniCluster();
  }

  @After
  public void tearDown() throws Exception {
    // Truncating after each test keeps one test's rows out of the next test's row counts, since
    // the table itself lives for the whole class.
    if (table != null) {
      testUtil.truncateTable(TABLE_NAME1);
    }
  }

  @Test
  public void testHotCompaction() throws IOException, InterruptedException {
    String[] keys = { "a0", "a1", "a2", "a3" };
    int rowCount = keys.length;
    putData(keys, rowCount, table);
    Scan scan = new Scan();
    // The hot-only scope is set both as a scan-scope attribute and as the HOT_ONLY flag; nothing
    // is flushed yet, and every row must come back in descending order.
    scan.setAttribute("_scanscope_", ScanScope.HOT_ONLY_SCAN.toBytes());
    scan.setReversed(true);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    createReverseScannerAndAssert(table, keys, rowCount, scan);
    LOG.info("Issuing Flush");
    // Flushes the table and then every region server so the rows leave the memstore as store files
    // that the following compaction can act on; the fixed sleep below gives the flushes time to
    // finish.
    testUtil.getAdmin().flush(table.getName());
    testUtil.getAdmin().getRegionServers().forEach(rs -> {
      try {
        testUtil.getAdmin().flushRegionServer(rs);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    Thread.sleep(10000);
    doMajorCompaction(CompactionScopeType.HOT);
    LOG.info("issuing Scan After Compaction");
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    // After the hot-scoped compaction under cf1's boundary of 10, the test expects none of cf1's
    // rows to remain visible to a hot-only scan.
    ResultScanner scanner = table.getScanner(scan);
    int rowFound = 0;
    Result result;
    while ((result = scanner.next()) != null) {
      rowFound++;
    }
    scanner.close();
    Assert.assertEquals(0, rowFound);
    // Now again change the cold boundary to get all in hot again.
    LOG.info("Alter ColdBoundary to get all in Hot Again");
    // Only cf1's boundary is raised, to 1000, and a cold-scoped compaction follows; the hot-only
    // scan must then see all rowCount rows again.
    alterTableColdBoundary(TABLE_NAME1, "1000");
    doMajorCompaction(CompactionScopeType.COLD);

    LOG.info("issuing Scan After Compaction");
    scan = new Scan();
    scan.setReversed(true);
    scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    scan.addFamily(COLUMN_FAMILY1);
    scanner = table.getScanner(scan);
    rowFound = 0;
    while ((result = scanner.next()) != null) {
      rowFound++;
    }
    scanner.close();
    Assert.assertEquals(rowCount, rowFound);
  }

  // Disables and enables the table to reopen its regions, requests a major compaction of the given
  // scope for the table and for every region server, reopens the regions again, then waits 15
  // seconds. Admin compaction requests return before the work completes, so the fixed sleep is
  // what gives it time before callers scan.
  private static void doMajorCompaction(CompactionScopeType scopeType) throws IOException, InterruptedException {
    LOG.info("Issuing Major Compact");
    LOG.info("Issuing Disable");
    testUtil.getAdmin().disableTable(table.getName());
    LOG.info("Issuing Enable");
    testUtil.getAdmin().enableTable(table.getName());
    // A null column family makes the request cover the whole table rather than one family.
    testUtil.getAdmin().majorCompact(table.getName(), null, CompactType.NORMAL,
      scopeType);
    testUtil.getAdmin().getRegionServers().forEach(rs -> {
      try {
        testUtil.getAdmin().majorCompactRegionServer(rs);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    LOG.info("Issuing Disable - 2");
    testUtil.getAdmin().disableTable(table.getName());
    LOG.info("Issuing Enable - 2");
    testUtil.getAdmin().enableTable(table.getName());
    Thread.sleep(15000);
  }

  // Derives the other families' boundaries from the given one as numbers: "10" gives cf1 10, cf2
  // 20 and the MOB family 30, while cf4 gets an empty boundary. A non-numeric argument makes
  // Long.parseLong throw NumberFormatException.
  private static TableDescriptorBuilder createTableDesc(TableName tableName,
    String coldBoundary) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(tableName);
    prepareColumnFamily(COLUMN_FAMILY1, coldBoundary, htd);
    prepareColumnFamily(COLUMN_FAMILY2, String.valueOf(Long.parseLong(coldBoundary) * 2), htd);
    prepareMobColFamily(String.valueOf(Long.parseLong(coldBoundary) * 3), htd);
    prepareColumnFamily(COLUMN_FAMILY4, "", htd);
    return htd;
  }

  // Builds a fresh descriptor for cf1 that carries the new boundary and swaps it into the table
  // descriptor fetched from the cluster. modifyTableSync waits for the change, and the extra
  // five-second sleep follows it.
  private void alterTableColdBoundary(TableName tableName, String coldBoundary)
    throws IOException, InterruptedException {
    Admin admin = testUtil.getAdmin();
    TableDescriptor desc = admin.getDescriptor(tableName);
    TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(desc);
    ColumnFamilyDescriptorBuilder hcd = ColumnFamilyDescriptorBuilder.newBuilder(COLUMN_FAMILY1);
    hcd.setColdBoundary(coldBoundary);
    builder.modifyColumnFamily(hcd.build());
    HBaseTestingUtility.modifyTableSync(admin, builder.build());
    Thread.sleep(5000);
  }

  // Values larger than the 50-byte MOB threshold are stored as MOB data; putData writes a text
  // into this family that is long enough to cross it.
  private static void prepareMobColFamily(String coldBoundary, TableDescriptorBuilder htd) {
    ColumnFamilyDescriptorBuilder hcd = ColumnFamilyDescriptorBuilder.newBuilder(COLUMN_FAMILY_MOB3);
    hcd.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    hcd.setCompressionType(Compression.Algorithm.SNAPPY);
    hcd.setMobEnabled(true);
    hcd.setMobThreshold(50L);
    hcd.setColdBoundary(coldBoundary);
    htd.setColumnFamily(hcd.build());
  }

  private static void prepareColumnFamily(byte[] columnFamily, String coldBoundary,
    TableDescriptorBuilder htd) {
    ColumnFamilyDescriptorBuilder hcd = ColumnFamilyDescriptorBuilder.newBuilder(columnFamily);
    hcd.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    hcd.setCompressionType(Compression.Algorithm.SNAPPY);
    hcd.setColdBoundary(coldBoundary);
    htd.setColumnFamily(hcd.build());
  }

  // Writes one row per key: the row index i goes into both cf1 columns, i*10 into cf2, i*100 into
  // cf4 and a long text into the MOB family, so row a2 holds 2, 20 and 200. Only the first
  // rowCount keys are used, so a rowCount above the array length throws.
  private static void putData(String[] inputRowKeys, int rowCount, Table table) throws IOException {
    for (int i = 0; i < rowCount; i++) {
      Put put = new Put(Bytes.toBytes(inputRowKeys[i]));
      put.addColumn(COLUMN_FAMILY1, null, Bytes.toBytes(i));
      put.addColumn(COLUMN_FAMILY1, Bytes.toBytes("a"), Bytes.toBytes(i));
      put.addColumn(COLUMN_FAMILY2, null, Bytes.toBytes(i * 10));
      put.addColumn(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob"), Bytes.toBytes(i
        + " Data for MobField which is required to be very big to cross the configured MOB Threshold. "
        + i));
      put.addColumn(COLUMN_FAMILY4, null, Bytes.toBytes(i * 100));
      table.put(put);
    }
  }

  // Checks that a reversed scan returns rows in descending key order. value starts at rowCount and
  // drops once per row, so with keys a0..a3 the first row must be a3 with cf1 value 3, then a2
  // with 2, down to a0 with 0. Ending at 0 proves exactly rowCount rows came back; an extra row
  // drives value below zero and fails the assertions.
  private static void createReverseScannerAndAssert(Table table, String[] inputRowKeys,
    int rowCount, Scan scan) throws IOException {
    try (ResultScanner scanner = table.getScanner(scan)) {
      Result r;
      int value = rowCount;
      while ((r = scanner.next()) != null) {
        byte[] valueBytes = r.getValue(COLUMN_FAMILY1, null);
        value--;
        Assert.assertArrayEquals(valueBytes, Bytes.toBytes(value));
        Assert.assertArrayEquals(r.getRow(), Bytes.toBytes(inputRowKeys[value]));
      }
      Assert.assertEquals(0, value);
    }
  }
}
