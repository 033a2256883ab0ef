/*
 * Checks that the master's rule on whether mob tables may be created can be switched off while the
 * cluster keeps running. The test starts with the master allowing mob and creates a mob table to
 * confirm it. It then swaps the site configuration and asks the master to reload it with
 * `updateConfiguration`. After the reload the master must report the flag as false and reject a
 * second mob table. The helpers inherited from `AbstractTestMob` prepare the configuration files
 * before startup and swap them during the test, so their call order matters.
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AbstractTestMob;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.MobNotAllowedException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.snapshot.MobSnapshotTestingUtils;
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
 * To test enabling/disabling of mob feature using onlineConfigChanging
 */
@Category(MediumTests.class)
public class TestMobDynamicUpdateConfiguration extends AbstractTestMob {

  /**
   * Class-level rule that HBase test classes declare, built for this class.
   */
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMobDynamicUpdateConfiguration.class);

  private static final Logger LOG =
      LoggerFactory.getLogger(TestMobDynamicUpdateConfiguration.class);

  /**
   * Shared by every test in the class: one mini cluster is started in `setUpBeforeClass` and shut
   * down in `tearDownAfterClass`.
   */
  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Set up the hbase-site.xml file
    setUpConfigurationFiles(TEST_UTIL);
    // A single master, so the master from `getMaster()` is the one whose server name is passed to
    // `updateConfiguration` below.
    StartMiniClusterOption option =
        StartMiniClusterOption.builder().numMasters(1).build();
    // Start the cluster
    TEST_UTIL.startMiniCluster(option);
    // Called only after `startMiniCluster`, so it works on a cluster that is already running.
    addResourceToRegionServerConfiguration(TEST_UTIL);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Rule
  public TestName name = new TestName();

  @Test
  public void testMasterOnlineMobConfigChange() throws IOException {
    LOG.debug("Starting the test {}", name.getMethodName());
    Admin ADMIN = TEST_UTIL.getAdmin();
    // Creating Mob Table
    TableName tableName = TableName.valueOf(name.getMethodName());
    // Verify master configuration is enabled by deafult
    Configuration conf = TEST_UTIL.getMiniHBaseCluster().getMaster().getConfiguration();
    // With a default of true, this passes both when the key is absent and when it is explicitly
    // true.
    boolean custom = conf.getBoolean("hbase.master.mob.table.allowed",
      true);
    Assert.assertTrue(custom);
    // Create a table with MOB family
    MobSnapshotTestingUtils.createMobTable(TEST_UTIL, tableName, new byte[][]{Bytes.toBytes(
      name.getMethodName())});
    TableDescriptor descriptor = ADMIN.getDescriptor(tableName);
    // Every family of the freshly created table must carry the mob flag, which proves creation was
    // allowed.
    for(ColumnFamilyDescriptor cf: descriptor.getColumnFamilies()){
      Assert.assertTrue("mob family not added", cf.isMobEnabled() == true);
    }
    // Update the hbase-site.xml file with proper mob properties
    replaceHBaseSiteXML();
    // Let master notice changes made to hbase-site.xml
    ServerName server = TEST_UTIL.getHBaseCluster().getMaster().getServerName();
    // Makes the running master reload its configuration, so the swapped site file takes effect
    // without a restart.
    ADMIN.updateConfiguration(server);
    // Verify the configuration change is through
    conf = TEST_UTIL.getMiniHBaseCluster().getMaster().getConfiguration();
    // Because the default is true, the next assertion passes only if the reloaded configuration
    // explicitly sets the key to false.
    custom = conf.getBoolean("hbase.master.mob.table.allowed",
      true);
    Assert.assertTrue(custom == false);
    // Creating more mob tables must now be rejected
    try {
      // A new table name, so a rejection cannot come from the table already existing.
      tableName = TableName.valueOf("newMobTable");
      MobSnapshotTestingUtils.createMobTable(TEST_UTIL, tableName, new byte[][] { Bytes.toBytes(
        name.getMethodName()) });
      // `Assert.fail` throws `AssertionError`, which is not an `Exception`, so the catch below
      // does not swallow it.
      Assert.fail("Mob feature is disabled, not suppose to execute this line");
    } catch (Exception e) {
      // Any other exception type, for example one from a name clash or a cluster fault, fails the
      // test.
      Assert.assertTrue(e instanceof MobNotAllowedException);
    }
    // Restoring mob enable property to true
    restoreHBaseSiteXML();
  }
}
