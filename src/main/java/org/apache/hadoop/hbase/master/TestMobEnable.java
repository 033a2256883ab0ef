/*
 * Runs a mini cluster whose master starts with mob tables disallowed. It checks which table
 * operations the master rejects with `MobNotAllowedException` and which it still lets through.
 * Tests that need an existing mob table briefly turn the flag on through `updateMobConfig`, create
 * the table, and turn the flag off again before the operation under test. Each such test sets the
 * flag back to false before it ends, unless it fails earlier. As a result, `testCreateMobTable`
 * sees mob disallowed whatever order JUnit runs the tests in. The cluster and `ADMIN` are shared,
 * so every test uses its own table name and its own snapshot name.
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.MobNotAllowedException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableState;
import org.apache.hadoop.hbase.snapshot.MobSnapshotTestingUtils;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotException;
import org.apache.hadoop.hbase.testclassification.MasterTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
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

/**
 * Tests that creating, altering, restoring and cloning mob tables is rejected while the
 * mob feature is disabled on the master.
 */
@Category({MasterTests.class, MediumTests.class})
public class TestMobEnable {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMobEnable.class);

  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  // Number of region servers in the mini cluster.
  private final static int NB_SERVERS = 3;
  // Set once in `setUpBeforeClass` and reused by every test.
  private static Admin ADMIN;
  private static final Logger LOG = LoggerFactory.getLogger(TestMobEnable.class);

  @Rule
  public TestName name = new TestName();

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Set before `startMiniCluster`, so the master begins life with mob tables disallowed.
    TEST_UTIL.getConfiguration().setBoolean("hbase.master.mob.table.allowed",false);
    TEST_UTIL.startMiniCluster(NB_SERVERS);
    ADMIN = TEST_UTIL.getAdmin();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testCreateMobTable() throws IOException {
    // The table is named after the test method, so tables from different tests never collide on
    // the shared cluster.
    TableName tableName = TableName.valueOf(name.getMethodName());
    try {
      MobSnapshotTestingUtils.createMobTable(TEST_UTIL, tableName,
        new byte[][] { Bytes.toBytes(name.getMethodName()) });
      // `AssertionError` is not an `Exception`, so this failure escapes the catch below.
      Assert.fail("Mob feature is disabled, not suppose to execute this line");
    } catch (Exception e) {
      Assert.assertTrue(e instanceof MobNotAllowedException);
    }
  }
  @Test
  public void testCreateNormalTable() throws IOException {
    // Counts the tables before and after to prove that a plain table is still created while mob is
    // off.
    List<TableDescriptor> tables = ADMIN.listTableDescriptors();
    int numTables = tables.size();
    TableName tableName = TableName.valueOf(name.getMethodName());
    // `createTable` returns an open `Table` handle; it is closed at once because only the side
    // effect matters.
    TEST_UTIL.createTable(tableName, HConstants.CATALOG_FAMILY).close();
    tables = ADMIN.listTableDescriptors();
    Assert.assertEquals(numTables + 1, tables.size());
    // The new table must also be fully enabled, not merely listed.
    Assert.assertTrue("Table must be enabled.", TEST_UTIL.getHBaseCluster().getMaster()
        .getTableStateManager().isTableState(tableName, TableState.State.ENABLED));
  }

  @Test
  public void testAlterTableToMob() throws IOException {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TEST_UTIL.createTable(tableName, HConstants.CATALOG_FAMILY).close();
    TableDescriptor descriptor = ADMIN.getDescriptor(tableName);
    try {
      // The table was created with only `CATALOG_FAMILY`, so index 0 is that single non-mob
      // family.
      ColumnFamilyDescriptor columnFamily = descriptor.getColumnFamilies()[0];
      ColumnFamilyDescriptor
          column =
          ColumnFamilyDescriptorBuilder.newBuilder(columnFamily).setMobEnabled(true).build();
      TableDescriptorBuilder builder =
          TableDescriptorBuilder.newBuilder(descriptor).modifyColumnFamily(column);
      // Turning an existing plain family into a mob family must be rejected while the flag is off.
      ADMIN.modifyTable(builder.build());
      Assert.fail("Mob feature is disabled, not suppose to execute this line");
    } catch (Exception e) {
      Assert.assertTrue(e instanceof MobNotAllowedException);
    }
  }

  @Test
  public void testAlterMobTable() throws IOException {
    TableName tableName = TableName.valueOf(name.getMethodName());
    // Creating the mob table is itself rejected while disabled, so the flag is turned on just for
    // the setup.
    updateMobConfig(true);
    MobSnapshotTestingUtils.createMobTable(TEST_UTIL, tableName,
      new byte[][] { Bytes.toBytes(name.getMethodName()) });
    TableDescriptor descriptor = ADMIN.getDescriptor(tableName);
    // Adds a second mob family, "cf1", to a table that already holds a mob family.
    ColumnFamilyDescriptor column = ColumnFamilyDescriptorBuilder.
        newBuilder(Bytes.toBytes("cf1")).setMobEnabled(true).build();
    TableDescriptorBuilder builder =
        TableDescriptorBuilder.newBuilder(descriptor).addColumnFamily(column);
    // The flag is turned off before `modifyTable`. The assertions below then show that this
    // modification is still accepted.
    updateMobConfig(false);
    ADMIN.modifyTable(builder.build());
    descriptor = ADMIN.getDescriptor(tableName);
    // Two families: the one from `createMobTable` plus "cf1", and both must have mob enabled.
    Assert.assertEquals("CFs count is wrong", 2, descriptor.getColumnFamilies().length);
    for (ColumnFamilyDescriptor cf : descriptor.getColumnFamilies()) {
      Assert.assertTrue("mob family not added", cf.isMobEnabled() == true);
    }
  }

  @Test
  public void testAlterMobTableDisableEnable() throws IOException {

    TableName tableName = TableName.valueOf(name.getMethodName());
    updateMobConfig(true);
    MobSnapshotTestingUtils.createMobTable(TEST_UTIL, tableName,
      new byte[][] { Bytes.toBytes(name.getMethodName()) });
    TableDescriptor descriptor = ADMIN.getDescriptor(tableName);
    try {
      ColumnFamilyDescriptor columnFamily = descriptor.getColumnFamilies()[0];
      // Step one turns mob off on the existing family. This runs before the flag is turned off and
      // is not the step expected to fail.
      ColumnFamilyDescriptor column =
          ColumnFamilyDescriptorBuilder.newBuilder(columnFamily).setMobEnabled(false).build();
      TableDescriptorBuilder builder =
          TableDescriptorBuilder.newBuilder(descriptor).modifyColumnFamily(column);
      updateMobConfig(false);
      ADMIN.modifyTable(builder.build());
      // Step two rebuilds from the untouched `columnFamily`, which still has mob on. With the flag
      // now false, re-enabling mob on a family that currently has it off must throw
      // `MobNotAllowedException`.
      column =
          ColumnFamilyDescriptorBuilder.newBuilder(columnFamily).setMobEnabled(true).build();
      builder = TableDescriptorBuilder.newBuilder(descriptor).modifyColumnFamily(column);
      ADMIN.modifyTable(builder.build());
      Assert.fail("Mob feature is disabled, not suppose to execute this line");
    } catch (Exception e) {
      Assert.assertTrue(e instanceof MobNotAllowedException);
    }
  }

  // Writes the flag as the string "true" or "false" directly into the running master's
  // `Configuration` object, without any reload call. The tests rely on the master's next create,
  // modify or clone check reading this value.
  private void updateMobConfig(boolean mobEnable) {
    TEST_UTIL.getMiniHBaseCluster().getMaster().getConfiguration().set(
      "hbase.master.mob.table.allowed", String.valueOf(mobEnable));
  }

  @Test
  public void testRestoreSnapshotMobTable() throws IOException {
    TableName tableName = TableName.valueOf(name.getMethodName());
    updateMobConfig(true);
    MobSnapshotTestingUtils.createMobTable(TEST_UTIL, tableName,
      new byte[][] { Bytes.toBytes(name.getMethodName()) });
    // Snapshot names differ per test (s1, s2, s3) because snapshots are never deleted and the
    // cluster is shared.
    String SnapshotName = "s1";
    ADMIN.snapshot(SnapshotName, tableName);
    TableDescriptor descriptor = ADMIN.getDescriptor(tableName);
    try {
      ColumnFamilyDescriptor columnFamily = descriptor.getColumnFamilies()[0];
      ColumnFamilyDescriptor column =
          ColumnFamilyDescriptorBuilder.newBuilder(columnFamily).setMobEnabled(false).build();
      TableDescriptorBuilder builder =
          TableDescriptorBuilder.newBuilder(descriptor).modifyColumnFamily(column);
      updateMobConfig(false);
      // The family has mob off and the flag is false. The table is then disabled, since restoring
      // a snapshot requires a disabled table. Restoring the snapshot, whose descriptor has mob on,
      // is expected to throw `RestoreSnapshotException`.
      ADMIN.modifyTable(builder.build());
      ADMIN.disableTable(tableName);
      ADMIN.restoreSnapshot(SnapshotName);
      // Only `RestoreSnapshotException` is caught here; any other exception propagates and fails
      // the test.
      Assert.fail("Mob feature is disabled, not suppose to execute this line");
    } catch (RestoreSnapshotException e) {
      // expected
      LOG.info("expected exception caught", e);
    }
  }

  @Test
  public void testCloneSnapshotMobTable() throws IOException {
    TableName tableName = TableName.valueOf(name.getMethodName());
    updateMobConfig(true);
    MobSnapshotTestingUtils.createMobTable(TEST_UTIL, tableName,
      new byte[][] { Bytes.toBytes(name.getMethodName()) });
    String SnapshotName = "s2";
    ADMIN.snapshot(SnapshotName, tableName);
    try {
      updateMobConfig(false);
      // Cloning into a new, different table name counts as creating a new mob table, so it must be
      // rejected.
      tableName = TableName.valueOf("newTable");
      ADMIN.cloneSnapshot(SnapshotName, tableName);
      Assert.fail("Mob feature is disabled, not suppose to execute this line");
    } catch (Exception e) {
      Assert.assertTrue(e instanceof MobNotAllowedException);
    }
  }

  @Test
  public void testCloneSnapshotSameMobTable() throws IOException {
    TableName tableName = TableName.valueOf(name.getMethodName());
    updateMobConfig(true);
    MobSnapshotTestingUtils.createMobTable(TEST_UTIL, tableName,
      new byte[][] { Bytes.toBytes(name.getMethodName()) });
    String SnapshotName = "s3";
    ADMIN.snapshot(SnapshotName, tableName);
    updateMobConfig(false);
    // The source table is disabled and deleted so its name is free. Cloning back under the same
    // name is then expected to succeed even with the flag off.
    ADMIN.disableTable(tableName);
    ADMIN.deleteTable(tableName);
    ADMIN.cloneSnapshot(SnapshotName, tableName);
    TableDescriptor descriptor = ADMIN.getDescriptor(tableName);
    // One family, as created by `createMobTable`, and it must still carry the mob flag after the
    // clone.
    Assert.assertEquals("CFs count is wrong", 1, descriptor.getColumnFamilies().length);
    for (ColumnFamilyDescriptor cf : descriptor.getColumnFamilies()) {
      Assert.assertTrue("mob family not added", cf.isMobEnabled() == true);
    }
  }
}
