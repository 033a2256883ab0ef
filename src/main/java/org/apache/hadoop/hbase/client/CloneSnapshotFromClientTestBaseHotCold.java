/*
 * Runs the clone-snapshot test base against a mini cluster with hot/cold storage enabled. The
 * cluster is started piece by piece (DFS, then ZooKeeper, then HBase), and tables are created with
 * a cold boundary. Snapshots are built from data that was partly flushed and major-compacted
 * before more rows were written.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.snapshot.SnapshotTestingUtils;
import org.junit.BeforeClass;

public class CloneSnapshotFromClientTestBaseHotCold extends CloneSnapshotFromClientTestBase {

  /**
   * Hides the parent's static method: it keeps the parent's settings and only adds the hot/cold
   * flag afterwards.
   */
  protected static void setupConfiguration() {
    CloneSnapshotFromClientTestBase.setupConfiguration();

    TEST_UTIL.getConfiguration().setBoolean("hbase.fs.hot.cold.enabled", true);
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    setupConfiguration();
    TEST_UTIL.startMiniDFSCluster(3);
    TEST_UTIL.startMiniZKCluster(1, new int[0]);
    // Three region servers match the three DFS datanodes; createRootColdDir asks the cluster
    // builder to make the cold root directory.
    StartMiniClusterOption clusterOption =
        StartMiniClusterOption.builder().hotColdEnabled(true).createRootColdDir(true)
            .numRegionServers(3).build();
    TEST_UTIL.startMiniHBaseCluster(clusterOption);
  }

  @Override
  protected void createTable() throws IOException, InterruptedException {
    // Passes "-100" as the cold boundary for the single FAMILY.
    SnapshotTestingUtils.createTableWithColdBoundary(TEST_UTIL, tableName, getNumReplicas(), "-100",
      new byte[][] { FAMILY });
  }

  @Override
  protected void createTableAndSnapshots() throws Exception {
    createTable();

    // take an empty snapshot
    admin.disableTable(tableName);
    admin.snapshot(emptySnapshot, tableName);
    admin.enableTable(tableName);

    // The first half is flushed and compacted, with the wait ensuring compaction ends, before the
    // second load, so the snapshot spans compacted files plus newer data.
    SnapshotTestingUtils.loadData(TEST_UTIL, tableName, numRowsToLoad() / 2, FAMILY);
    admin.flush(tableName);
    admin.majorCompact(tableName);
    SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName);
    SnapshotTestingUtils.loadData(TEST_UTIL, tableName, numRowsToLoad(), numRowsToLoad() / 2,
      FAMILY);

    try (Table table = TEST_UTIL.getConnection().getTable(tableName)) {
      // The row count is taken before the snapshot, so tests can compare a clone against the rows
      // that existed when it was made.
      snapshot0Rows = countRows(table);
    }

    admin.disableTable(tableName);
    admin.snapshot(snapshotName0, tableName);
    admin.enableTable(tableName);

    SnapshotTestingUtils.loadData(TEST_UTIL, tableName, numRowsToLoad() / 2, FAMILY);
    admin.flush(tableName);
    admin.majorCompact(tableName);
    SnapshotTestingUtils.loadData(TEST_UTIL, tableName, numRowsToLoad(), numRowsToLoad() / 2,
      FAMILY);

    try (Table table = TEST_UTIL.getConnection().getTable(tableName)) {
      snapshot1Rows = countRows(table);
    }

    // Flushes the latest load before the final snapshot.
    admin.flush(tableName);

    admin.disableTable(tableName);
    admin.snapshot(snapshotName1, tableName);
    admin.enableTable(tableName);
  }
}
