/*
 * Checks that separateColdData requests are rejected in this cluster setup. Class setup turns on
 * the hot-cold flag, starts DFS and ZooKeeper, prepares configuration files through the base
 * class, then starts HBase with hot-cold enabled and a root cold directory; the test creates a
 * table whose family has cold boundary "0" and expects both the table-wide and the per-family call
 * to fail.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ MediumTests.class, HotColdSeparationTests.class })
public class TestColdDataSeparationDisabled extends AbstractColdDataSeparation {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestColdDataSeparationDisabled.class);

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    testUtil = new HBaseTestingUtility(conf);
    // DFS and ZooKeeper come up before the configuration files are prepared, and HBase starts only
    // after that.
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1);

    setUpConfigurationFiles(testUtil);
    replaceHBaseSiteXML();

    StartMiniClusterOption clusterOption =
      StartMiniClusterOption.builder().hotColdEnabled(true).createRootColdDir(true).build();
    testUtil.startMiniHBaseCluster(clusterOption);
  }

  @Test
  public void testColdDataSeparationDisabled() throws IOException, InterruptedException {
    createTable(tableName, "0");

    // DoNotRetryIOException makes the client fail at once instead of retrying.
    Assert.assertThrows(DoNotRetryIOException.class, () -> admin.separateColdData(tableName));
    Assert.assertThrows(DoNotRetryIOException.class,
      () -> admin.separateColdData(tableName, FAMILY));
  }
}
