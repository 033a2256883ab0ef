/*
 * Checks that snapshots of a hot/cold table keep working after its data is major compacted and its
 * regions are merged. Rows go into a three-region table whose family has a cold boundary. They are
 * flushed and major compacted, then checked with a full scan and a hot-only scan. Two snapshots
 * are taken and copied for scanning around a merge done with compactions off. The table is then
 * reopened, and a third snapshot follows. The static conf and testUtil hold cluster state for all
 * tests, while setup resets rootDir, archiveDir and fs before each test.
 */
package org.apache.hadoop.hbase.snapshot;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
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
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ RegionServerTests.class, MediumTests.class, HotColdSeparationTests.class })
public class TestRestoreSnapshotHelperHotAndCold extends AbstractTestHotCold {


  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestRestoreSnapshotHelperHotAndCold.class);

  // Created in setupCluster and replaced in setup by the utility's live configuration, which the
  // test then changes through setRootDir.
  protected static Configuration conf;
  protected Path archiveDir;
  protected FileSystem fs;
  // Set by setup to a local test data dir. The test moves it to the cluster's default root.
  protected Path rootDir;

  @BeforeClass
  public static void setupCluster() throws Exception {
    conf = HBaseConfiguration.create();
    // The assignment attempt limit, the hot/cold flag and skipping single-file compaction are set
    // before the utility is built, so every mini cluster started from it sees them.
    conf.setInt("hbase.assignment.maximum.attempts", 3);
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.setBoolean("hbase.hstore.compaction.skip.single.file", true);
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1);
    setUpConfigurationFiles(testUtil);
    replaceHBaseSiteXML();
    StartMiniClusterOption clusterOption = StartMiniClusterOption.builder()
            .hotColdEnabled(true).createRootColdDir(true).build();
    // HBase starts last, after DFS, ZooKeeper and the configuration-file steps, with hot/cold
    // enabled and a cold root directory created.
    testUtil.startMiniHBaseCluster(clusterOption);
  }

  @AfterClass
  public static void tearDownCluster() throws Exception {
    testUtil.shutdownMiniCluster();
  }

  @Before
  public void setup() throws Exception {
    rootDir = testUtil.getDataTestDir("testRestore");
    archiveDir = new Path(rootDir, "archive");
    fs = testUtil.getTestFileSystem();
    conf = testUtil.getConfiguration();
    // This points the shared configuration at a per-test local root. The test below overrides it
    // with the cluster's root.
    CommonFSUtils.setRootDir(conf, rootDir);
    // Turn off the balancer.
    testUtil.getAdmin().balancerSwitch(false, true);
  }

  @After
  public void tearDown() throws Exception {
    // Recursively deletes the whole data test dir, which also removes the testRestore subdirectory
    // made in setup.
    fs.delete(testUtil.getDataTestDir(), true);
  }

  /**
   * Test taking snapshots of a table whose data was compacted into cold files and whose
   * regions were merged afterwards.
   */
  @Test
  public void testMultiSnapshotRestoreWithMergeColdRefFile() throws IOException, InterruptedException {
    // Move the root directory to the hdfs.
    rootDir = testUtil.getDefaultRootDirPath();
    // Snapshot creation and copySnapshotForScanner resolve paths from this root, so they work on
    // the cluster's real table data.
    CommonFSUtils.setRootDir(conf, rootDir);
    TableName tableName = TableName.valueOf("testMultiSnapshotRestoreWithMergeColdRefFile");
    // The two copySnapshotForScanner calls both write to this same restore path.
    Path restoreDir = new Path("/hbase/.tmp-snapshot/restore-snapshot-dest");

    // object names
    byte[] columnFamily = Bytes.toBytes("A");

    // create table and put some data in it.
    Table table =
      testUtil.createTable(createTableDesc(tableName, columnFamily, "0"), new byte[][] { {'b'},
        {'d'} });

    // With split keys b and d, row a falls in [start,b), row b in [b,d) and row d in [d,end), so
    // each of the three regions holds one row.
    Put put1 = new Put(Bytes.toBytes("a"));
    put1.addColumn(columnFamily, Bytes.toBytes("q"), Bytes.toBytes("val1"));
    table.put(put1);

    Put put2 = new Put(Bytes.toBytes("b"));
    put2.addColumn(columnFamily, Bytes.toBytes("q"), Bytes.toBytes("val2"));
    table.put(put2);

    Put put31 = new Put(Bytes.toBytes("d"));
    put31.addColumn(columnFamily, Bytes.toBytes("q"), Bytes.toBytes("val3"));
    table.put(put31);

    // flush table.
    testUtil.getAdmin().flush(tableName);

    // major compaction
    testUtil.getAdmin().majorCompact(tableName);
    // The compaction must be complete before the scans, because the hot-only check depends on the
    // rewritten files.
    SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);
    // Wait for files deleted by compacting
    Thread.sleep(2 * 1000);

    try (ResultScanner scanner = table.getScanner(new Scan())) {
      // Up to 4 rows are requested, so an extra row would show up. A length of exactly 3 means all
      // rows survived the compaction.
      Assert.assertEquals(3, scanner.next(4).length);
    }
    Scan hotOnlyScan = new Scan();
    // With this attribute the scan should see none of the three rows, so the assertion requires
    // all compacted data to sit outside what a hot-only scan reads.
    hotOnlyScan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    try (ResultScanner scanner = table.getScanner(hotOnlyScan)) {
      Assert.assertEquals(0, scanner.next(4).length);
    }

    // make a first snapshot
    String snapshotName1 = tableName.getNameAsString() + "-snapshot-one";
    // The first snapshot captures the three unmerged regions and their compacted files.
    TestRestoreSnapshotHelper.createAndAssertSnapshot(testUtil, tableName, snapshotName1);

    // The first snapshot is copied into restoreDir to be read by a scanner.
    RestoreSnapshotHelper.copySnapshotForScanner(conf, fs, rootDir, restoreDir, snapshotName1);

    // disable compaction, then merge regions and take a second snapshot
    TestRestoreSnapshotHelper.flipCompactions(testUtil, false);
    // With compactions switched off, the merged region keeps referencing its parents' files, so
    // the next snapshot captures those references.
    TestRestoreSnapshotHelper.mergeRegions(testUtil, tableName, 2);

    String snapshotName2 = tableName.getNameAsString() + "-snapshot-two";
    TestRestoreSnapshotHelper.createAndAssertSnapshot(testUtil, tableName, snapshotName2);

    // The second copy, into the same restoreDir, has to handle the merged region's reference
    // files.
    RestoreSnapshotHelper.copySnapshotForScanner(conf, fs, rootDir, restoreDir, snapshotName2);

    // flip back compaction switch
    TestRestoreSnapshotHelper.flipCompactions(testUtil, true);
    // reopen the table so its regions reload their store files
    testUtil.getAdmin().disableTable(tableName);
    // The reopen happens after compactions are turned back on, so the reopened regions may compact
    // their reference files.
    testUtil.getAdmin().enableTable(tableName);

    try (ResultScanner scanner = table.getScanner(new Scan())) {
      // Reopening after the merge must not lose rows, so all three are still expected.
      Assert.assertEquals(3, scanner.next(4).length);
    }

    // make a third snapshot
    String snapshotName3 = tableName.getNameAsString() + "-snapshot-three";
    // The last snapshot is taken of the reopened, merged table.
    TestRestoreSnapshotHelper.createAndAssertSnapshot(testUtil, tableName, snapshotName3);

  }

  // Builds a descriptor with a single family whose only non-default setting is the given cold
  // boundary string.
  private static TableDescriptor createTableDesc(TableName name, byte[] family,
    String coldBoundary) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(name);
    ColumnFamilyDescriptorBuilder hcd = ColumnFamilyDescriptorBuilder.newBuilder(family);
    hcd.setColdBoundary(coldBoundary);
    htd.setColumnFamily(hcd.build());
    return htd.build();
  }
}
