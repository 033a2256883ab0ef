/*
 * Checks that turning on slow-query checking through a configuration reload changes how scans
 * behave on a running mini cluster. setUpBeforeClass prepares the configuration files and starts
 * one master and one region server of the slow-scan server class. It then creates and loads the
 * table. The single test scans once before the reload, reloads through replaceHBaseSiteXML and
 * updateConfiguration, then scans twice more. Scans and assertions share static flags and counters
 * inherited from the base classes, so tearDown clears them between phases and the phases must run
 * in this order.
 */
package org.apache.hadoop.hbase.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AbstractSlowQueryUtilTool;
import org.apache.hadoop.hbase.AbstractTestDynamicConfig;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(MediumTests.class)
public class TestSlowQueryDynamicUpdateConfiguration extends AbstractTestDynamicConfig {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestSlowQueryDynamicUpdateConfiguration.class);
  private static final Logger LOG =
      LoggerFactory.getLogger(TestSlowQueryDynamicUpdateConfiguration.class);

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    setDynamicServerConfigFile("hbase-site-slowQuery.xml");
    setUpConfigurationFiles(TEST_UTIL);
    Configuration conf = TEST_UTIL.getConfiguration();
    // The server class has to be set before startMiniCluster reads this configuration, otherwise
    // the region server would not be the slow-scan implementation whose activity the flags record.
    conf.setStrings("hbase.regionserver.impl",
      new String[] { AbstractSlowQueryUtilTool.RegionServerWithSlowQueryScan.class.getName() });
    StartMiniClusterOption option =
        StartMiniClusterOption.builder().numMasters(1).numRegionServers(1).build();
    TEST_UTIL.startMiniCluster(option);
    // Called only after the cluster is up, since it takes TEST_UTIL with a running region server.
    addResourceToRegionServerConfiguration(TEST_UTIL);
    TableName tableName = TableName.valueOf("TestSlowQuery");
    // Three split keys give the table four regions, which is why the region numbers set in the
    // test reach 3 and 4.
    Table table = TEST_UTIL.createTable(tableName, FAMILY,
      new byte[][] { Bytes.toBytes("1"), Bytes.toBytes("2"), Bytes.toBytes("3") });
    putToTable(table);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @After
  public void tearDown() throws Exception {
    // Clears the inherited static state, and the test also calls it directly between phases;
    // cleanRegionNumber is not reset here, so each phase sets it again.
    nodeExists.set(false);
    nodeDeleted.set(false);
    counter = 1;
    regionNumber = 1;
    queryId = -1;
    slowChoreServiceTest = false;
    slowChoreNodeExists.set(false);
    slowChoreNodeDeleted.set(false);
  }

  @Test
  public void testScannerDynamicUpdateSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);

    Configuration conf = TEST_UTIL.getMiniHBaseCluster().getMaster().getConfiguration();
    // The default of false makes this pass whether the key is absent or set false; after the
    // reload the same read must return true.
    boolean custom = conf.getBoolean("hbase.slow.query.check.enabled", false);
    assertFalse(custom);

    int rows = 0;
    Scan scan = new Scan();
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    // This scan runs before the reload, so all 36 rows come back and slowQueryDisabled must still
    // be false.
    assertEquals("scanned rows are not matching", 36, rows);
    assertFalse("Slow query is not disabled", slowQueryDisabled.get());

    Admin admin = TEST_UTIL.getAdmin();
    // The site file is replaced first so that the updateConfiguration call that follows loads the
    // slow-query setting.
    replaceHBaseSiteXML();
    // Update config at HMaster
    admin.updateConfiguration();
    conf = TEST_UTIL.getMiniHBaseCluster().getMaster().getConfiguration();
    custom = conf.getBoolean("hbase.slow.query.check.enabled", false);
    assertTrue(custom);
    // Clears flags left by the first scan so the assertions below reflect only the second scan.
    tearDown();
    // After Dynamic Config Updation slow query ZNode will created and deleted.
    regionNumber = 3;
    cleanRegionNumber = 4;
    rows = 0;
    scan = new Scan();
    scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    assertEquals("scanned rows are not matching", 36, rows);
    assertTrue("Slow query ZNode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());

    tearDown();
    // Enable SlowQuery Choreservice
    regionNumber = 3;
    cleanRegionNumber = 4;
    // Same scan as the second phase, but with slowChoreServiceTest on, so the chore-service ZNode
    // flags must also end up true.
    slowChoreServiceTest = true;
    rows = 0;
    scan = new Scan();
    scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    assertEquals("scanned rows are not matching", 36, rows);
    assertTrue("Slow query ZNode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
    assertTrue("Slow query ZNode for chore service not created", slowChoreNodeExists.get());
    assertTrue("Slow query ZNode for chore service not deleted", slowChoreNodeDeleted.get());
    ht.close();
  }


}
