/*
 * Checks what AccessControlClient.isAccessControllerRunning reports on a mini cluster that loads
 * AccessController on different sets of master, region server and region coprocessor hosts. Each
 * test rewrites the shared configuration through enableSecurity, then starts a fresh mini cluster
 * and queries it. The @After method shuts that cluster down, so the next test starts from its own
 * settings. The three cases that load the master coprocessor expect true. The case that loads it
 * only at region level expects false and does not wait for the ACL table.
 */
package org.apache.hadoop.hbase.security.access;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.coprocessor.CoprocessorHost;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.security.token.TokenProvider;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(LargeTests.class)
public class TestAccessController4 extends SecureTestUtil {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestAccessController4.class);

  private static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static Configuration conf;


  @BeforeClass
  public static void setupBeforeClass() throws Exception {
    conf = TEST_UTIL.getConfiguration();
  }

  /**
   * Runs after every test, which is required because each test starts its own mini cluster inside
   * testIsAccessControllerRunning.
   */
  @After
  public void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testIsAccessControllerRunning1() throws Exception {
    enableSecurity(conf, true, true, true);
    Assert.assertTrue(testIsAccessControllerRunning(conf, true));
  }

  @Test
  public void testIsAccessControllerRunning2() throws Exception {
    enableSecurity(conf, true, false, true);
    Assert.assertTrue(testIsAccessControllerRunning(conf, true));
  }

  @Test
  public void testIsAccessControllerRunning3() throws Exception {
    enableSecurity(conf, true, true, false);
    Assert.assertTrue(testIsAccessControllerRunning(conf, true));
  }

  @Test
  public void testIsAccessControllerRunning4() throws Exception {
    enableSecurity(conf, false, false, true);
    Assert.assertFalse(testIsAccessControllerRunning(conf, false));
  }

  /**
   * The conf parameter is the same shared object in every call; when wait is true the call blocks
   * until the ACL table's regions are assigned before asking whether the controller runs.
   */
  private boolean testIsAccessControllerRunning(Configuration conf, boolean wait) throws Exception {
    TEST_UTIL.startMiniCluster();
    if (wait) {
      TEST_UTIL.waitUntilAllRegionsAssigned(PermissionStorage.ACL_TABLE_NAME);
    }
    try (Connection connection = ConnectionFactory.createConnection(conf)) {
      return AccessControlClient.isAccessControllerRunning(connection);
    }
  }

  /**
   * Each of the three coprocessor keys is either set or cleared to an empty string, so a value
   * left on the shared configuration by an earlier test never carries into the next one.
   */
  private static void enableSecurity(Configuration conf, boolean master, boolean rs, boolean region)
      throws IOException {
    conf.set("hadoop.security.authorization", "false");
    conf.set("hadoop.security.authentication", "simple");
    if (master) {
      conf.set(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY, AccessController.class.getName());
    } else {
      conf.set(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY, "");
    }
    if (rs) {
      conf.set(CoprocessorHost.REGIONSERVER_COPROCESSOR_CONF_KEY, AccessController.class.getName());
    } else {
      conf.set(CoprocessorHost.REGIONSERVER_COPROCESSOR_CONF_KEY, "");
    }
    if (region) {
      // At region level TokenProvider is loaded alongside AccessController, as a comma-separated
      // list.
      conf.set(CoprocessorHost.REGION_COPROCESSOR_CONF_KEY,
          AccessController.class.getName() + "," + TokenProvider.class.getName());
    } else {
      conf.set(CoprocessorHost.REGION_COPROCESSOR_CONF_KEY, "");
    }
    // The HFile format version and superuser settings are applied the same way in every case.
    conf.setInt(HFile.FORMAT_VERSION_KEY, 3);
    SecureTestUtil.configureSuperuser(conf);
  }
}
