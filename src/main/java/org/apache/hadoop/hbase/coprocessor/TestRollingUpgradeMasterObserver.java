/*
 * Starts a two-server mini cluster with RollingUpgradeMasterObserver loaded as a master
 * coprocessor and round-robin table enabling on, then checks that the admin can still move a new
 * table's region to the other live region server and that the master records the new location.
 */
package org.apache.hadoop.hbase.coprocessor;

import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.master.RegionStates;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.JVMClusterUtil;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Class to test RollingUpgradeMasterObserver.
 */
@Category(MediumTests.class)
public class TestRollingUpgradeMasterObserver {

  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Appends the observer to any master coprocessors already configured, e.g. an existing value A
    // becomes A, a comma and this class name, instead of replacing them.
    String cp = TEST_UTIL.getConfiguration().get(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY);
    if (cp == null) {
      TEST_UTIL.getConfiguration().set(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY,
          RollingUpgradeMasterObserver.class.getName());
    } else {
      TEST_UTIL.getConfiguration().set(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY,
          cp + "," + RollingUpgradeMasterObserver.class.getName());
    }
    TEST_UTIL.getConfiguration().setBoolean("hbase.master.enabletable.roundrobin", true);
    // Two region servers guarantee a destination other than the region's current host.
    TEST_UTIL.startMiniCluster(2);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testMove() throws Exception {
    HBaseAdmin admin = TEST_UTIL.getHBaseAdmin();
    TableName tname = TableName.valueOf("testMove");
    HTableDescriptor desc = new HTableDescriptor(tname);
    HColumnDescriptor hcd = new HColumnDescriptor("d");
    desc.addFamily(hcd);
    try {
      admin.createTable(desc);
      // Waiting for assignment makes the region's current server known before it is compared
      // below.
      TEST_UTIL.waitUntilAllRegionsAssigned(tname);

      MiniHBaseCluster cluster = TEST_UTIL.getHBaseCluster();
      RegionStates regionStates = cluster.getMaster().getAssignmentManager().getRegionStates();
      // A table created without split keys has one region, which the test moves.
      List<HRegionInfo> regions = regionStates.getRegionsOfTable(tname);

      List<JVMClusterUtil.RegionServerThread> regionServers = cluster.getLiveRegionServerThreads();
      boolean moved = false;
      // The first live server not already hosting the region becomes the destination; the loop
      // breaks after that single move.
      for (JVMClusterUtil.RegionServerThread t : regionServers) {
        ServerName destServer = t.getRegionServer().getServerName();
        if (regionStates.getRegionServerOfRegion(regions.get(0)).equals(destServer)) {
          continue;
        }
        // move takes the encoded region name and the destination's full server name as bytes.
        admin.move(regions.get(0).getEncodedNameAsBytes(), Bytes.toBytes(destServer.getServerName()));
        // The region states are read once the region is on the destination and out of transition.
        TEST_UTIL.waitFor(60000, 100,
            () -> destServer.equals(regionStates.getRegionServerOfRegion(regions.get(0)))
                && !regionStates.isRegionInTransition(regions.get(0)));
        ServerName regionServerOfRegion = regionStates.getRegionServerOfRegion(regions.get(0));
        Assert.assertTrue(destServer.equals(regionServerOfRegion));
        moved = true;
        break;
      }
      // moved stays false only if every live server already hosted the region, which the check
      // above skips.
      Assert.assertTrue("One region should have moved.", moved);
    } finally {
      TEST_UTIL.deleteTable(tname);
    }
  }
}
