/*
 * Checks the opposite outcome for the mock ExpiredEvaLicenseMonitor: with the same coprocessor and
 * local-Elasticsearch settings as the other tests, startMiniCluster is expected to throw.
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
public class TestLicenseExpiredEval {
  public static final Log LOG = LogFactory.getLog(TestLicenseExpiredEval.class);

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
      LicenseMonitor.MOCK_LICENSE, ExpiredEvaLicenseMonitor.class.getName());

    try {
      TEST_UTIL.startMiniCluster();
      // Reached only if startup succeeds. AssertionError is not an Exception, so it escapes the
      // catch and fails the test without reaching shutdownMiniCluster.
      Assert.assertTrue(false);
    } catch (Exception e) {
      Assert.assertTrue(true);
    }
    // After the expected startup failure, this releases whatever parts of the mini cluster had
    // started before the exception.
    TEST_UTIL.shutdownMiniCluster();
  }
}
