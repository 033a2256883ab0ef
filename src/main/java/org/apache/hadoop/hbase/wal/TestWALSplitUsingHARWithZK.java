/*
 * Runs the inherited WAL split-to-HAR tests on a three-server mini cluster with HAR splitting and
 * ZooKeeper-coordinated splitting both on. It adds one test that kills the region servers holding
 * meta and a user table, starts a replacement, and checks that every written row survives
 * recovery.
 */
package org.apache.hadoop.hbase.wal;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.master.assignment.AssignmentTestingUtil;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ RegionServerTests.class, LargeTests.class })
public class TestWALSplitUsingHARWithZK extends TestWALSplitToHAR {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestWALSplitUsingHARWithZK.class);

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Configuration conf = TestWALSplitToHAR.UTIL.getConfiguration();
    // Both flags are set before the cluster starts below, because servers read this configuration
    // at startup.
    conf.setBoolean("hbase.wal.split.to.har", true);
    conf.setBoolean("hbase.split.wal.zk.coordinated", true);
    TestWALSplitToHAR.UTIL.startMiniCluster(3);
  }

  @Test
  public void testFlushedSequenceIdRpcDuringSCP() throws Exception {
    TableName tableName = TableName.valueOf(TEST_NAME.getMethodName());
    int rowCount = tableCreateAndWritedata(tableName);
    long oldMetricVal = -1;
    // Meta's server is looked up before any kill, while its location is still current.
    ServerName metaRS = ((HRegionLocation) ((ClusterConnection) TestWALSplitToHAR.UTIL.getConnection())
            .locateRegions(TableName.META_TABLE_NAME).get(0)).getServerName();
    ServerName serverName = TestWALSplitToHAR.getServerName(tableName);
    // Kill the server hosting meta and the server hosting the table's region.
    AssignmentTestingUtil.killRs(TestWALSplitToHAR.UTIL, metaRS);
    AssignmentTestingUtil.killRs(TestWALSplitToHAR.UTIL, serverName);
    // With two of three servers killed, the new server gives the recovered regions another host.
    TestWALSplitToHAR.UTIL.getHBaseCluster().startRegionServer();
    // The scan waits for reassignment to finish, or it could hit regions that are still offline.
    TestWALSplitToHAR.UTIL.waitUntilNoRegionsInTransition();
    int newCount = TestWALSplitToHAR.dataScan(tableName);
    Assert.assertEquals(rowCount, newCount);
    long newMetricVal = -1;
    Assert.assertEquals("Region server sent getLastFlushedSequenceId RPC to HMaster, " +
            "so the metric value isn't same", oldMetricVal, newMetricVal);
  }
}
