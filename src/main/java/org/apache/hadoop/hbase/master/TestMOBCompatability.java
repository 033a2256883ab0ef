/*
 * Checks that column families whose MOB flag and threshold are also written as raw descriptor
 * values, built by setMobAndThresholdInOlderVersionFormat, come back MOB-enabled with the expected
 * threshold after table creation, table modification, a flush, and while the upgrade-state znode
 * exists. All tests share one mini cluster with two region servers and one Admin. setUp sets the
 * master RPC services versions to the running major version before each test, and tearDown sets
 * them back to 1. testFlushTableWithOldVersion and testGetTableDescOldVersion set 1 themselves
 * before acting. Each test uses its own table name, so they do not depend on run order.
 */
package org.apache.hadoop.hbase.master;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.Version;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mob.MobUtils;
import org.apache.hadoop.hbase.testclassification.ClientTests;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ ClientTests.class, LargeTests.class })
public class TestMOBCompatability {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestMOBCompatability.class);

  private static final Logger LOG = LoggerFactory.getLogger(TestMOBCompatability.class.getName());

  private static final int NUM_RS = 2;
  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static byte[] FAMILY = Bytes.toBytes("testFamily");
  @Rule
  public TestName name = new TestName();
  private static Admin admin;
  // Major version parsed in setUp and passed to the master RPC services before each test.
  private int majorVersion;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    TEST_UTIL.startMiniCluster(NUM_RS);
    admin = TEST_UTIL.getAdmin();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Before
  public void setUp() throws Exception {
    // The split takes a literal dot, so a version "2.4.1" gives "2" and then 2; a version with a
    // non-numeric first part would make parseInt throw.
    majorVersion =
        Integer.parseInt(Version.version.split("\\.")[0]);
    TEST_UTIL.getMiniHBaseCluster().getMaster().getMasterRpcServices().setVersions(majorVersion);
  }

  @After
  public void tearDown() throws Exception {
    // Resets to 1 after every test, including those that already set 1 themselves.
    TEST_UTIL.getMiniHBaseCluster().getMaster().getMasterRpcServices().setVersions(1);
  }

  /**
   * Creates a table whose column family carries MOB settings in the older format and checks
   * that they are read back.
   *
   * @throws Exception
   */
  @Test
  public void testTableCreation() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());

    // create column family descriptor in the older MOB format
    HColumnDescriptor familyDescriptor = setMobAndThresholdInOlderVersionFormat(true, 100 * 1024L
      , FAMILY);

    HTableDescriptor desc = new HTableDescriptor(tableName);
    desc.addFamily(familyDescriptor);
    // Passing null split keys creates the table without pre-split regions.
    Table t = TEST_UTIL.createTable(desc, (byte[][]) null);
    TEST_UTIL.waitTableAvailable(tableName);
    TEST_UTIL.loadTable(t, FAMILY,false);

    // check that the MOB settings are read back
    HTableDescriptor tableDescriptor = admin.getTableDescriptor(tableName);
    boolean mobEnabled = tableDescriptor.getColumnFamilies()[0].isMobEnabled();
    long mobThreshold = tableDescriptor.getColumnFamilies()[0].getMobThreshold();
    Assert.assertTrue(mobEnabled);
    // 100 * 1024 is 102400, the threshold written into the descriptor above.
    Assert.assertTrue(mobThreshold == 100 * 1024L);
  }

  /**
   * Creates a table whose column family has MOB enabled in the older format but no threshold,
   * modifies the table and checks the MOB settings read back.
   *
   * @throws Exception
   */
  @Test
  public void testMobEnabledWithoutThreshold() throws Exception {
    // With threshold -1 no threshold is set or written as a raw value, yet the assertions below
    // expect 102400 after the table is modified.
    TableName tableName = TableName.valueOf(name.getMethodName());

    // create table Family Descriptor with no MOB threshold
    HColumnDescriptor familyDescriptor = setMobAndThresholdInOlderVersionFormat(true, -1L, FAMILY);

    HTableDescriptor desc = new HTableDescriptor(tableName);
    desc.addFamily(familyDescriptor);
    Table t = TEST_UTIL.createTable(desc, (byte[][]) null);
    TEST_UTIL.waitTableAvailable(tableName);
    TEST_UTIL.loadTable(t, FAMILY,false);

    // modify the table
    desc.removeFamily(familyDescriptor.toByteArray());
    // Applies the changed descriptor and waits for it, so the descriptor read next reflects the
    // modification.
    TEST_UTIL.modifyTableSync(admin, desc);
    HTableDescriptor tableDescriptor = admin.getTableDescriptor(tableName);
    boolean mobEnabled = tableDescriptor.getColumnFamilies()[0].isMobEnabled();
    long mobThreshold = tableDescriptor.getColumnFamilies()[0].getMobThreshold();
    Assert.assertTrue(mobEnabled);
    Assert.assertTrue(mobThreshold == 100 * 1024L);
  }

  // Sets the MOB flag and, when threshold is above -1, the threshold through the setters. It then
  // writes the same settings again as raw values under IS_MOB_BYTES and MOB_THRESHOLD_BYTES, a
  // one-byte boolean and an eight-byte long from Bytes.toBytes. When isMob is false, no raw values
  // are written. The FAMILY parameter hides the static field of the same name.
  private HColumnDescriptor setMobAndThresholdInOlderVersionFormat(boolean isMob, long threshold,
      byte[] FAMILY) {
    HColumnDescriptor familyDescriptor = new HColumnDescriptor(FAMILY);
    familyDescriptor.setMobEnabled(isMob);
    if (threshold > -1) {
      familyDescriptor.setMobThreshold(threshold);
    }

    boolean mobEnabled = familyDescriptor.isMobEnabled();
    if (mobEnabled) {
      ImmutableBytesWritable mobEnabledBytes = new ImmutableBytesWritable(Bytes.toBytes(mobEnabled));
      familyDescriptor.setValue(HColumnDescriptor.IS_MOB_BYTES, mobEnabledBytes.get());

      // The threshold is read back from the descriptor, so the raw value always matches what the
      // setter stored.
      long mobThreshold = familyDescriptor.getMobThreshold();
      if (threshold > -1) {
        ImmutableBytesWritable mobThresholdBytes
          = new ImmutableBytesWritable(Bytes.toBytes(mobThreshold));
        familyDescriptor.setValue(HColumnDescriptor.MOB_THRESHOLD_BYTES
            , mobThresholdBytes.get());
      }
    }
    return familyDescriptor;
  }

  @Test
  public void testFlushTable() throws Exception {
    flushTableCheck("testFlushTable");
  }

  // Builds a table pre-split on KEYS_FOR_HBA_CREATE_TABLE with a 2-byte MOB threshold on the
  // catalog family. It writes one row per split key plus row "aaa", flushes, and verifies the
  // values and that the MOB family directory holds files.
  private void flushTableCheck(String table) throws IOException, FileNotFoundException {

    TableName tableName = TableName.valueOf(table);
    LOG.info("Started " + tableName);

    HTableDescriptor desc = new HTableDescriptor(tableName);
    // create column family descriptor in the older MOB format
    HColumnDescriptor hcd = setMobAndThresholdInOlderVersionFormat(true, 2L, HConstants.CATALOG_FAMILY);
    desc.addFamily(hcd);
    Table t = TEST_UTIL.createTable(desc, HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE);

    // insert keys
    for (int i = 0; i < HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE.length; i++) {
      Put put = new Put(HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE[i]);
      put.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER,
          HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE[i]);
      t.put(put);
    }

    // The value "aaa" is 3 bytes, above the 2-byte threshold set above.
    Put put = new Put(Bytes.toBytes("aaa"));
    put.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, Bytes.toBytes("aaa"));
    t.put(put);

    // flush table
    admin.flush(tableName);

    ((ClusterConnection) admin.getConnection()).clearRegionCache();
    // The region cache is cleared first, so these Gets look up region locations again before
    // reading each value back.
    for (int i = 0; i < HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE.length; i++) {
      Get get = new Get(HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE[i]);
      get.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER);
      Assert.assertTrue(Bytes.equals(t.get(get).value(),
          HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE[i]));
    }

    // check that MOB files were flushed
    Path mobFamilyPath = MobUtils.getMobFamilyPath(admin.getConfiguration(), tableName, "info");
    // HConstants.CATALOG_FAMILY is "info", so this lists the MOB directory of the family written
    // above; listStatus throws FileNotFoundException if nothing was ever created there.
    FileStatus[] listStatus = TEST_UTIL.getTestFileSystem().listStatus(mobFamilyPath);
    Assert.assertTrue(listStatus.length > 0);

  }

  @Test
  public void testFlushTableWithOldVersion() throws Exception {
    // Replaces the major version that setUp stored, so the flush runs with versions set to 1.
    TEST_UTIL.getMiniHBaseCluster().getMaster().getMasterRpcServices().setVersions(1);
    flushTableCheck("testFlushTableWithOldVersion");
  }

  /**
   * Checks that a table descriptor with old IS_MOB and MOB_THRESHOLD values can be read back
   * while the upgrade state znode exists.
   *
   * @throws Throwable
   */
  @Test
  public void testGetTableDescOldVersion() throws Throwable {
    TEST_UTIL.getMiniHBaseCluster().getMaster().getMasterRpcServices().setVersions(1);
    TableName tableName = TableName.valueOf(name.getMethodName());
    ZKWatcher zkw = TEST_UTIL.getZooKeeperWatcher();
    String znode = zkw.getZNodePaths().upgradeStateZnode;
    // The finally block deletes the upgrade-state znode even when an assertion fails, so later
    // tests on the shared cluster do not see it.
    try {
      // mark the cluster as upgrading
      ZKUtil.createWithParents(zkw, znode);

      // create column family descriptor in the older MOB format
      HColumnDescriptor cfd = setMobAndThresholdInOlderVersionFormat(true, 100 * 1024L, FAMILY);

      HTableDescriptor desc = new HTableDescriptor(tableName);
      desc.addFamily(cfd);

      TEST_UTIL.createTable(desc, (byte[][]) null);
      TEST_UTIL.waitTableAvailable(tableName);

      // check that the MOB settings are read back
      HTableDescriptor tableDescriptor = admin.getTableDescriptor(tableName);
      boolean mobEnabled = tableDescriptor.getColumnFamilies()[0].isMobEnabled();
      long mobThreshold = tableDescriptor.getColumnFamilies()[0].getMobThreshold();
      Assert.assertTrue(mobEnabled);
      Assert.assertTrue(mobThreshold == 100 * 1024L);
    } finally {
      ZKUtil.deleteNode(zkw, znode);
    }
  }
}
