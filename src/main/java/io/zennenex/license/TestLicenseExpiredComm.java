/*
 * Checks that a mini cluster whose license is the mock ExpiredCommLicenseMonitor still starts. It
 * uses the same coprocessor and local-Elasticsearch settings as the other license tests, on a
 * utility local to the test, and passes only if startMiniCluster returns normally.
 */
package io.zennenex.license;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StandaloneTests;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({StandaloneTests.class})
public class TestLicenseExpiredComm {
  public static final Log LOG = LogFactory.getLog(TestLicenseExpiredComm.class);

  @Test
  public void testExpired() throws Exception {
    final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.handler.count", 1);
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.replication.handler.count", 1);
    TEST_UTIL.getConfiguration().set(
      "hbase.coprocessor.region.classes",
      "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,"
          + "org.apache.hadoop.hyperbase.fulltextindex.coprocessor.EsRegionCoprocessor,"
          + "org.apache.hadoop.hyperbase.coprocessor.LobCoprocessor");
    TEST_UTIL.getConfiguration().setBoolean(
      "io.zennenex.elasticsearch.mode.uselocal", true);
    TEST_UTIL.getConfiguration().set(
      LicenseMonitor.MOCK_LICENSE, ExpiredCommLicenseMonitor.class.getName());

    // hasMatch becomes true only after startup returns. An exception fails at the catch, whose
    // AssertionError propagates and skips shutdownMiniCluster.
    boolean hasMatch = false;
    try {
      TEST_UTIL.startMiniCluster();
      hasMatch = true;
    } catch (Exception e) {
      Assert.assertTrue(false);
    }
    TEST_UTIL.shutdownMiniCluster();
    Assert.assertTrue(hasMatch);
  }
}
