/*
 * Starts a mini cluster with the lightweight snapshot manager switched off, then checks that a
 * lightweight snapshot of a new table still shows up as exactly one HDFS snapshot on the table's
 * snapshottable directory. It also checks that the snapshot meta table does not exist, so no TTL
 * record is kept while the manager is off.
 */
package org.apache.hadoop.hbase.master.cleaner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.master.snapshot.LightWeightSnapshotManager;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestLightWeightSnapshot {

  private static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private byte[] tableName = Bytes.toBytes("test_snapshot_cleaner");
  private byte[] family = Bytes.toBytes("f");
  private String snapshotName = "snapshot-01";


  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Both keys go into the configuration before startMiniCluster, so the cluster starts with
    // them; the interval is set even though the manager that would use it is disabled.
    TEST_UTIL.getConfiguration().setBoolean("hbase.lightweight.snapshotmanager.enable", false); // disable cleaner
    TEST_UTIL.getConfiguration().setInt("lightweight.snapshot.cleaner.interval", 1);
    TEST_UTIL.startMiniCluster();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testLightWeightCleanerAutoCleanerMetaFirst() throws Exception{
    TEST_UTIL.createTable(tableName, family);
    TEST_UTIL.getHBaseAdmin().ligthWeigthSnapshot(snapshotName, TableName.valueOf(tableName), 5);
    SnapshottableDirectoryStatus[] stats =
        TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    boolean exists = false;
    // Matches the snapshottable directory by its last path component; if the table's directory is
    // not listed at all, exists stays false.
    for(SnapshottableDirectoryStatus s : stats) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertTrue(exists);

    HBaseAdmin admin1 = TEST_UTIL.getHBaseAdmin();
    // With the manager disabled, taking a snapshot must not have created the meta table.
    assertFalse(admin1.tableExists(LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME));
    TEST_UTIL.deleteTable(tableName);
  }

}
