/*
 * Runs the inherited clone-snapshot-after-splitting-region tests against a MOB table with a cold
 * boundary, on a cluster with hot/cold separation enabled. setUpBeforeClass prepares the
 * configuration first, then starts DFS, ZooKeeper and HBase in that order. The overrides supply
 * how the table is created, how many rows are loaded and how rows are counted.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.snapshot.MobSnapshotTestingUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotTestingUtils;
import org.apache.hadoop.hbase.testclassification.ClientTests;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.experimental.categories.Category;

/**
 * Test clone snapshots from the client with a mob table that has a cold boundary.
 */
@Category({LargeTests.class, ClientTests.class, HotColdSeparationTests.class})
public class TestMobCloneSnapshotFromClientAfterSplittingRegionHotCold extends
    CloneSnapshotFromClientAfterSplittingRegionTestBaseHotCold {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMobCloneSnapshotFromClientAfterSplittingRegionHotCold.class);

  // Static, so it hides rather than overrides any method of the same name in a superclass; it must
  // be called explicitly, as setUpBeforeClass does. It runs the base configuration first and then
  // sets the hfile cleaner TTL and the MOB file cache size to 0.
  protected static void setupConfiguration() {
    CloneSnapshotFromClientTestBaseHotCold.setupConfiguration();
    TEST_UTIL.getConfiguration().setLong("hbase.master.hfilecleaner.ttl", 0);
    TEST_UTIL.getConfiguration().setInt("hbase.mob.file.cache.size", 0);
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Must run before any cluster starts, so the servers are created from the adjusted
    // configuration.
    setupConfiguration();
    // DFS with three datanodes and a one-node ZooKeeper are started separately, then the HBase
    // cluster starts on top of them.
    TEST_UTIL.startMiniDFSCluster(3);
    TEST_UTIL.startMiniZKCluster(1);

    // Enables hot/cold separation, creates the root cold directory and starts three region
    // servers.
    StartMiniClusterOption clusterOption = StartMiniClusterOption.builder().hotColdEnabled(true)
        .createRootColdDir(true).numRegionServers(3).build();
    TEST_UTIL.startMiniHBaseCluster(clusterOption);
  }

  @Override
  protected void createTable() throws IOException, InterruptedException {
    // Uses the split keys from SnapshotTestingUtils and the replica count from the base class, so
    // the table starts as several regions before the inherited split step.
    MobSnapshotTestingUtils.createMobTableWithColdBoundary(TEST_UTIL, tableName,
        SnapshotTestingUtils.getSplitKeys(), getNumReplicas(), "-100", FAMILY);
  }

  @Override
  protected int numRowsToLoad() {
    // The inherited tests load 20 rows into the table.
    return 20;
  }

  @Override
  protected int countRows(Table table) throws IOException {
    // Counts rows through the MOB helper rather than the inherited counting.
    return MobSnapshotTestingUtils.countMobRows(table);
  }
}
