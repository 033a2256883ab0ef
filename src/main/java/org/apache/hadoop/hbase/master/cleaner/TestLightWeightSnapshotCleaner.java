/*
 * Runs the lightweight snapshot cleaner against a mini cluster and checks that HDFS snapshots and
 * their TTL rows in the snapshot meta table are removed together once the TTL runs out. Each test
 * creates the same table, takes or updates a snapshot through the admin, and then checks two
 * things: the snapshot count on the table's snapshottable directory, and whether a Get on the meta
 * table, keyed by concatTableAndSnapshotName of table and snapshot, returns a row. Sleeps longer
 * than the TTL leave room for the cleaner chore to run. Because all tests share one table name,
 * each deletes the table at its end so that the next createTable can succeed.
 */
package org.apache.hadoop.hbase.master.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.master.snapshot.LightWeightSnapshotManager;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestLightWeightSnapshotCleaner {

  private static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  private byte[] tableName = Bytes.toBytes("test_snapshot_cleaner");
  private byte[] family = Bytes.toBytes("f");
  private String snapshotName = "snapshot-01";
  /**
   * Cleaner interval written into the configuration; kept short so the chore runs many times
   * within each test's sleep.
   */
  private static final int IntervalInMilliSeconds = 100;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Enables the manager and sets the cleaner interval before the cluster starts, so the master
    // builds the cleaner chore that the tests query and reschedule.
    TEST_UTIL.getConfiguration().setBoolean("hbase.lightweight.snapshotmanager.enable", true);
    TEST_UTIL.getConfiguration().setInt("lightweight.snapshot.cleaner.interval",
        IntervalInMilliSeconds);
    TEST_UTIL.startMiniCluster();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  /**
   * Takes a snapshot with a TTL of 5 and expects the cleaner to remove both the HDFS snapshot and
   * its meta row within a 15-second sleep.
   */
  @Test
  public void testLightWeightCleanerAutoCleanerMetaFirst() throws Exception{
    TEST_UTIL.createTable(tableName, family);
    TEST_UTIL.getHBaseAdmin().ligthWeigthSnapshot(snapshotName, TableName.valueOf(tableName), 5);
    SnapshottableDirectoryStatus[] snapshots =
        TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    boolean exists = false;
    // exists is true only when the matching directory holds exactly one snapshot; a directory
    // still listed as snapshottable with zero snapshots counts as absent.
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertTrue(exists);

    HTableInterface snapshotMeta =
        new HTable(TEST_UTIL.getConfiguration(), LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME);
    boolean isSnapshotTTLExistsInMeta = false;

    // The meta row key combines table and snapshot name, so the same key finds the row written by
    // ligthWeigthSnapshot.
    Get get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    Result result = snapshotMeta.get(get);
    // A non-empty Result means the TTL row is present; the test looks only at presence, not at the
    // stored TTL value.
    if (null != result && !result.isEmpty()) {
      isSnapshotTTLExistsInMeta = true;
    }
    assertTrue(isSnapshotTTLExistsInMeta);

    // 15 seconds against a TTL of 5 leaves slack for several cleaner passes after expiry.
    TimeUnit.SECONDS.sleep(15);

    snapshots = TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    // After expiry neither the HDFS snapshot nor its meta row should remain.
    assertFalse(exists);

    isSnapshotTTLExistsInMeta = false;

    get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      isSnapshotTTLExistsInMeta = true;
    }
    assertFalse(isSnapshotTTLExistsInMeta);
    snapshotMeta.close();
    TEST_UTIL.deleteTable(tableName);
  }

  /**
   * Deletes the HDFS snapshot by hand and leaves its meta row in place, then checks that the
   * cleaner still drops that row once the TTL of 10 has passed.
   */
  @Test
  public void testLightWeightCleanerHdfsDeleted() throws Exception{
    TEST_UTIL.createTable(tableName, family);
    TEST_UTIL.getHBaseAdmin().ligthWeigthSnapshot(snapshotName, TableName.valueOf(tableName), 10);
    SnapshottableDirectoryStatus[] snapshots =
        TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    boolean exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertTrue(exists);

    HTableInterface snapshotMeta =
        new HTable(TEST_UTIL.getConfiguration(), LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME);
    boolean isSnapshotTTLExistsInMeta = false;

    Get get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    Result result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      isSnapshotTTLExistsInMeta = true;
    }
    assertTrue(isSnapshotTTLExistsInMeta);

    snapshots = TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    exists = false;
    // remove the HDFS snapshot directly, leaving its meta row behind
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        // Snapshots of the directory are listed under its .snapshot child; exactly one is
        // expected, and it is deleted by the name HDFS shows for it rather than by snapshotName.
        FileStatus[] files = TEST_UTIL.getDFSCluster().getFileSystem().listStatus(
          new Path(s.getFullPath(), ".snapshot"));
        assertEquals(1, files.length);
        TEST_UTIL.getDFSCluster().getFileSystem().deleteSnapshot(s.getFullPath(),
          files[0].getPath().getName());
        break;
      }
    }

    snapshots = TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    // The HDFS snapshot is gone right away, while the meta row asserted below is still present,
    // because nothing has touched the meta table yet.
    assertFalse(exists);

    isSnapshotTTLExistsInMeta = false;

    get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      isSnapshotTTLExistsInMeta = true;
    }
    assertTrue(isSnapshotTTLExistsInMeta);

    // A 15-second sleep against a TTL of 10 gives the cleaner time to find the orphaned row.
    TimeUnit.SECONDS.sleep(15);

    snapshots = TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertFalse(exists);

    isSnapshotTTLExistsInMeta = false;

    get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      isSnapshotTTLExistsInMeta = true;
    }
    // The cleaner removes the meta row even though there is no HDFS snapshot left for it to
    // delete.
    assertFalse(isSnapshotTTLExistsInMeta);

    snapshotMeta.close();
    TEST_UTIL.deleteTable(tableName);
  }

  /**
   * Starts with a TTL of 3600, lowers it to 10 through updateSnapshotTTL, and checks that the new
   * value is stored and then enforced.
   */
  @Test
  public void testUpdateSnapshotTTL() throws Exception{
    TEST_UTIL.createTable(tableName, family);
    TEST_UTIL.getHBaseAdmin().ligthWeigthSnapshot(snapshotName, TableName.valueOf(tableName), 3600);
    SnapshottableDirectoryStatus[] snapshots =
        TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    boolean exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertTrue(exists);

    HTableInterface snapshotMeta =
        new HTable(TEST_UTIL.getConfiguration(), LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME);
    boolean isSnapshotTTLExistsInMeta = false;

    Get get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    Result result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      // The TTL is stored as a long under the info family and TTL qualifier, so Bytes.toLong reads
      // back exactly the value passed to ligthWeigthSnapshot.
      assertEquals(3600, Bytes.toLong(result.getValue(LightWeightSnapshotManager.SNAPSHOP_FAMILY_INFO,
        LightWeightSnapshotManager.SNAPSHOP_QUALIFY_TTL)));
      isSnapshotTTLExistsInMeta = true;
    }
    assertTrue(isSnapshotTTLExistsInMeta);
    // Changing the TTL must leave the HDFS snapshot untouched; only the meta row's value changes,
    // which the next two checks confirm.
    TEST_UTIL.getHBaseAdmin().updateSnapshotTTL(snapshotName, TableName.valueOf(tableName), 10);
    snapshots = TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertTrue(exists);

    isSnapshotTTLExistsInMeta = false;

    get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    // The meta handle is closed and a new HTable is opened before the row is read back.
    snapshotMeta.close();
    snapshotMeta =
        new HTable(TEST_UTIL.getConfiguration(), LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME);

    result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      assertEquals(10, Bytes.toLong(result.getValue(LightWeightSnapshotManager.SNAPSHOP_FAMILY_INFO,
        LightWeightSnapshotManager.SNAPSHOP_QUALIFY_TTL)));
      isSnapshotTTLExistsInMeta = true;
    }
    assertTrue(isSnapshotTTLExistsInMeta);

    // 11 seconds exceeds the new TTL of 10 but is far below the old 3600, so the removal checked
    // below shows that the updated value took effect.
    TimeUnit.SECONDS.sleep(11);

    snapshots = TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertFalse(exists);

    isSnapshotTTLExistsInMeta = false;

    get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      isSnapshotTTLExistsInMeta = true;
    }
    assertFalse(isSnapshotTTLExistsInMeta);
    snapshotMeta.close();
    TEST_UTIL.deleteTable(tableName);
  }

  /**
   * Calls updateSnapshotTTL for a snapshot that was never taken and checks that a meta row with
   * the given TTL is still written, and that the cleaner later removes it.
   */
  @Test
  public void testUpdateNotExistsSnapshotTTL() throws Exception{
    TEST_UTIL.createTable(tableName, family);
    SnapshottableDirectoryStatus[] snapshots =
        TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    boolean exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    // No snapshot has been taken yet, so neither an HDFS snapshot nor a meta row should exist.
    assertFalse(exists);

    HTableInterface snapshotMeta =
        new HTable(TEST_UTIL.getConfiguration(), LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME);
    boolean isSnapshotTTLExistsInMeta = false;

    Get get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    Result result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      isSnapshotTTLExistsInMeta = true;
    }
    assertFalse(isSnapshotTTLExistsInMeta);
    snapshotMeta.close();

    // The cleaner chore is cancelled before the update, so that with the short interval it cannot
    // remove the new row before the test reads it back.
    assertTrue(TEST_UTIL.getMiniHBaseCluster().getMaster().getChoreService().isChoreScheduled(
      TEST_UTIL.getMiniHBaseCluster().getMaster().getLightWeightSnapshotManager().snapshotCleaner));
    TEST_UTIL.getMiniHBaseCluster().getMaster().getChoreService().cancelChore(
      TEST_UTIL.getMiniHBaseCluster().getMaster().getLightWeightSnapshotManager().snapshotCleaner);
    assertFalse(TEST_UTIL.getMiniHBaseCluster().getMaster().getChoreService().isChoreScheduled(
      TEST_UTIL.getMiniHBaseCluster().getMaster().getLightWeightSnapshotManager().snapshotCleaner));

    // The update targets a snapshot that does not exist; the checks that follow show that no HDFS
    // snapshot is created and that only a meta row with TTL 5 appears.
    TEST_UTIL.getHBaseAdmin().updateSnapshotTTL(snapshotName, TableName.valueOf(tableName), 5);

    snapshots = TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertFalse(exists);

    isSnapshotTTLExistsInMeta = false;

    get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    // The earlier handle was closed, so a new HTable is opened for the remaining reads and closed
    // at the end of the test.
    snapshotMeta =
        new HTable(TEST_UTIL.getConfiguration(), LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME);
    result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      assertEquals(5, Bytes.toLong(result.getValue(LightWeightSnapshotManager.SNAPSHOP_FAMILY_INFO,
        LightWeightSnapshotManager.SNAPSHOP_QUALIFY_TTL)));
      isSnapshotTTLExistsInMeta = true;
    }
    assertTrue(isSnapshotTTLExistsInMeta);

    // Putting the chore back on the schedule lets the cleaner run again; the 8-second sleep is
    // longer than the TTL of 5.
    TEST_UTIL.getMiniHBaseCluster().getMaster().getChoreService().scheduleChore(
      TEST_UTIL.getMiniHBaseCluster().getMaster().getLightWeightSnapshotManager().snapshotCleaner);
    assertTrue(TEST_UTIL.getMiniHBaseCluster().getMaster().getChoreService().isChoreScheduled(
      TEST_UTIL.getMiniHBaseCluster().getMaster().getLightWeightSnapshotManager().snapshotCleaner));

    TimeUnit.SECONDS.sleep(8);

    snapshots = TEST_UTIL.getDFSCluster().getFileSystem().getSnapshottableDirListing();
    exists = false;
    for(SnapshottableDirectoryStatus s : snapshots) {
      if(Bytes.toString(tableName).equals(s.getFullPath().getName())) {
        exists = s.getSnapshotNumber() == 1;
        break;
      }
    }
    assertFalse(exists);

    isSnapshotTTLExistsInMeta = false;

    get =
        new Get(Bytes.toBytes(LightWeightSnapshotManager.concatTableAndSnapshotName(tableName,
          Bytes.toBytes(snapshotName))));
    result = snapshotMeta.get(get);
    if (null != result && !result.isEmpty()) {
      isSnapshotTTLExistsInMeta = true;
    }
    // The cleaner drops the row whose TTL has run out, even though no HDFS snapshot ever existed
    // for it.
    assertFalse(isSnapshotTTLExistsInMeta);
    snapshotMeta.close();
    TEST_UTIL.deleteTable(tableName);
  }

}
