/*
 * Reruns the inherited hot/cold flush-snapshot restore tests against a MOB table. The parent's
 * test methods drive the work, and they reach the three overrides here for MOB behaviour: table
 * creation builds a pre-split MOB table with a cold boundary, and row counting and row
 * verification go through the MOB helpers. The class declares its own static setupCluster, so the
 * MOB configuration is in place before any mini cluster starts. As in the parent, setupConf must
 * run before the DFS, ZooKeeper and HBase clusters are started.
 */
package org.apache.hadoop.hbase.snapshot;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.testclassification.ClientTests;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.experimental.categories.Category;

@Category({ClientTests.class, LargeTests.class, HotColdSeparationTests.class, RegionServerTests.class})
public class TestMobRestoreFlushSnapshotFromClientHotCold extends TestRestoreFlushSnapshotFromClientHotCold {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMobRestoreFlushSnapshotFromClientHotCold.class);

  @BeforeClass
  public static void setupCluster() throws Exception {
    // Configuration goes first because the DFS, ZooKeeper and HBase mini clusters are then started
    // on UTIL's configuration in that order.
    setupConf(UTIL.getConfiguration());
    UTIL.startMiniDFSCluster(1);
    UTIL.startMiniZKCluster(1);
    StartMiniClusterOption clusterOption = StartMiniClusterOption.builder()
      .hotColdEnabled(true).createRootColdDir(true).build();
    UTIL.startMiniHBaseCluster(clusterOption);
  }

  // In setupCluster the argument is UTIL's configuration, so the parent's settings and the MOB
  // cache size land on the same object.
  protected static void setupConf(Configuration conf) {
    TestRestoreFlushSnapshotFromClientHotCold.setupConf(conf);
    // A MOB file cache size of 0 is set after the parent's settings, so it wins if the parent
    // wrote the same key.
    UTIL.getConfiguration().setInt("hbase.mob.file.cache.size", 0);
  }

  @Override
  protected void createTable() throws Exception {
    // Unlike the non-MOB parent, the table is pre-split by the keys from getSplitKeys(2), and it
    // uses the same cold boundary string and single family.
    MobSnapshotTestingUtils.createMobTableWithColdBoundary(UTIL, tableName,
      SnapshotTestingUtils.getSplitKeys(2), 1, "-100", new byte[][] { FAMILY });
  }

  @Override
  protected void verifyRowCount(final HBaseTestingUtility util, final TableName tableName,
    long expectedRows) throws IOException {
    // Inherited tests verify row counts through the MOB-aware helper, not the plain row check.
    MobSnapshotTestingUtils.verifyMobRowCount(util, tableName, expectedRows);
  }

  @Override
  protected int countRows(final Table table, final byte[]... families) throws IOException {
    // The inherited tests' counts use the MOB-aware counter, so they reflect rows whose values
    // live in MOB files.
    return MobSnapshotTestingUtils.countMobRows(table, families);
  }
}
