/*
 * Sets up the restore-snapshot test base on a hot/cold-enabled mini cluster, with skipping of
 * unnecessary cold files during compaction also turned on. Before each test, setup creates a table
 * with a cold boundary and takes an empty snapshot. It then makes two rounds of load, flush, major
 * compaction, wait and second load, recording snapshot0Rows and snapshot1Rows. snapshotName0 is
 * taken between the two rounds.
 */
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.snapshot.SnapshotTestingUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Before;
import org.junit.BeforeClass;

public class RestoreSnapshotFromClientTestBaseHotCold extends RestoreSnapshotFromClientTestBase {

  @BeforeClass
  public static void setupCluster() throws Exception {
    setupConf(TEST_UTIL.getConfiguration());
    TEST_UTIL.startMiniDFSCluster(3);
    TEST_UTIL.startMiniZKCluster(1, new int[0]);
    StartMiniClusterOption clusterOption =
        StartMiniClusterOption.builder().hotColdEnabled(true).createRootColdDir(true)
            .numRegionServers(3).build();
    TEST_UTIL.startMiniHBaseCluster(clusterOption);
  }

  /**
   * Calls the parent first, then adds the hot/cold flag and the compaction option that skips
   * unnecessary cold files.
   */
  protected static void setupConf(Configuration conf) {
    RestoreSnapshotFromClientTestBase.setupConf(conf);
    TEST_UTIL.getConfiguration().setBoolean("hbase.fs.hot.cold.enabled", true);
    TEST_UTIL.getConfiguration()
        .setBoolean("hbase.compaction.skip.unnecessary.cold.files.enabled", true);
  }

  @Override
  @Before
  public void setup() throws Exception {
    admin = TEST_UTIL.getAdmin();
    // The millisecond timestamp makes the table and snapshot names unique per test, so leftovers
    // from earlier tests do not collide.
    long tid = System.currentTimeMillis();
    tableName = TableName.valueOf(getValidMethodName() + "-" + tid);
    emptySnapshot = Bytes.toBytes("emptySnaptb-" + tid);
    snapshotName0 = Bytes.toBytes("snaptb0-" + tid);
    snapshotName1 = Bytes.toBytes("snaptb1-" + tid);
    snapshotName2 = Bytes.toBytes("snaptb2-" + tid);

    createTable();

    admin.disableTable(tableName);
    admin.snapshot(emptySnapshot, tableName);
    admin.enableTable(tableName);

    // Loads 250 rows, then flushes, major-compacts and waits before the next load of 500.
    SnapshotTestingUtils.loadData(TEST_UTIL, tableName, 250, FAMILY);

    admin.flush(tableName);
    admin.majorCompact(tableName);
    SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName);
    SnapshotTestingUtils.loadData(TEST_UTIL, tableName, 500, 250, FAMILY);

    admin.flush(tableName);

    // Counted after the flush and before the snapshot, so the count is the expected content of
    // snapshotName0.
    try (Table table = TEST_UTIL.getConnection().getTable(tableName)) {
      snapshot0Rows = countRows(table);
    }

    admin.disableTable(tableName);
    admin.snapshot(snapshotName0, tableName);
    admin.enableTable(tableName);

    SnapshotTestingUtils.loadData(TEST_UTIL, tableName, 250, FAMILY);
    admin.flush(tableName);
    admin.majorCompact(tableName);
    SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName);

    SnapshotTestingUtils.loadData(TEST_UTIL, tableName, 500, 250, FAMILY);
    admin.flush(tableName);

    // snapshot1Rows covers both load rounds and is recorded for later comparison.
    try (Table table = TEST_UTIL.getConnection().getTable(tableName)) {
      snapshot1Rows = countRows(table);
    }
  }

  @Override
  protected void createTable() throws Exception {
    // Same "-100" boundary and FAMILY as the clone base, so restore and clone tests share the same
    // table layout.
    SnapshotTestingUtils.createTableWithColdBoundary(TEST_UTIL, tableName, getNumReplicas(), "-100",
      new byte[][] { FAMILY });
  }
}
