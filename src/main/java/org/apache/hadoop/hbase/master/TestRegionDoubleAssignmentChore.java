/*
 * Tests the master's detection and repair of a region that is open on more than one region server.
 * A mini cluster with one master and five region servers is started once, with ZooKeeper-based
 * assignment, the double-assignment test flag and the periodic recovery chore all enabled. Each
 * test creates a table, takes its first region and re-issues assign until the master records a
 * different host, then checks that getMultiplyAssignedRegions lists the region. Repair is
 * triggered either by calling recoverMultiplyAssignedRegions directly or by letting the chore run,
 * and the map must then be empty. One test also writes through two connections to show that the
 * copies diverge while doubly assigned and agree after repair.
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.Waiter;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(LargeTests.class)
public class TestRegionDoubleAssignmentChore {
  private static final Log LOG = LogFactory.getLog(TestRegionDoubleAssignmentChore.class);
  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  static final Configuration conf = TEST_UTIL.getConfiguration();
  private static HBaseAdmin admin;
  /**
   * Region servers report to the master every second, so the five-second waits in the tests span
   * about five reports.
   */
  private final static int MSG_INTERVAL = 1000; // ms
  private final static byte[] FAMILY = Bytes.toBytes("cf");
  private final static byte[] QUALIFIER = Bytes.toBytes("q");

  @SuppressWarnings("deprecation")
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {

    // use zookeeper based region assignment.
    conf.setBoolean("hbase.assignment.usezk", true);

    conf.setInt("hbase.assignment.maximum.attempts", 3);
    conf.set("hbase.balancer.tablesOnMaster", "hbase:meta");

    conf.setInt("hbase.regionserver.msginterval", MSG_INTERVAL);

    //Test the double assignment recovery chore feature
    conf.setBoolean("hbase.region.double.assignment.auto.recovery.enabled", true);
    // Three minutes, the same 180000 ms that testDoubleAssignedRegionRecoveryWithChore sleeps
    // before checking; if one value changes, the other must change with it.
    conf.setInt("hbase.region.double.assignment.auto.recovery.period", 180000);

    //Enable test flag for the double assignment testing
    conf.setBoolean("hbase.test.region.double.assignment", true);

    // One master and five region servers; the spare servers give the region somewhere new to go on
    // each reassignment, and one test needs three distinct hosts.
    TEST_UTIL.startMiniCluster(1, 5);
    // Shared by every test; it is created once here and used until the cluster shuts down.
    admin = TEST_UTIL.getHBaseAdmin();
  }

  @AfterClass public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  /**
   * test the double assignment recovery logic using the master's internal API.
   */
  @Test(timeout=600000)
  public void testDoubleAssignedRegionRecovery() throws Exception {
    final TableName tableName = TableName.valueOf("testDoubleAssignedRegionRecovery");
    try {
      HTableDescriptor desc = new HTableDescriptor(tableName);
      desc.addFamily(new HColumnDescriptor(FAMILY));
      admin.createTable(desc);

      final HMaster master = TEST_UTIL.getHBaseCluster().getMaster();
      AssignmentManager am = master.getAssignmentManager();
      // The table is created without split keys, so get(0) picks its first region.
      final HRegionInfo hri = am.getRegionStates().getRegionsOfTable(tableName).get(0);
      RegionState regionState = am.getRegionStates().getRegionState(hri.getEncodedName());
      // The original host, which the loop below compares against.
      ServerName serverName = regionState.getServerName();
      // Each assign may land on the same server again, so the loop repeats until the recorded host
      // differs from the original; if it never does, only the test timeout ends it.
      do {
        admin.assign(hri.getRegionName());
        am.waitForAssignment(hri);
        regionState = am.getRegionStates().getRegionState(hri.getEncodedName());
      } while(serverName.equals(regionState.getServerName()));

      //wait for RegionServer and Master to report the double assignment
      waitForRegionServerReport(5000);
      // Read only after the five-second wait for region server reports. The map is keyed by
      // encoded region name, with the servers holding that region as values, as the predicate in
      // testMultiplyAssignedRegionRecovery relies on.
      Map<String, List<ServerName>> multiplyAssignedRegionMap = master.getMultiplyAssignedRegions();
      LOG.info("Multiply assigned regions are " + multiplyAssignedRegionMap);
      Assert.assertTrue(!multiplyAssignedRegionMap.isEmpty());

      //do the double assignment recovery and check if double assignment has been addressed.
      master.recoverMultiplyAssignedRegions(multiplyAssignedRegionMap);

      //wait for RegionServer and Master to report the state after recovery
      waitForRegionServerReport(5000);
      // Re-read after another five-second wait; any entry still present fails the test and is
      // printed in the message.
      multiplyAssignedRegionMap = master.getMultiplyAssignedRegions();
      Assert.assertTrue("Couldn't recover multiply assigned regions,"
              + multiplyAssignedRegionMap, multiplyAssignedRegionMap.isEmpty());

    } finally {
      // Runs even when an assertion fails, so no leftover table affects later tests on the shared
      // cluster.
      TEST_UTIL.deleteTable(tableName);
    }
  }

  /**
   * test the double assignment recovery logic using chore.
   */
  @Test(timeout=600000)
  public void testDoubleAssignedRegionRecoveryWithChore() throws Exception {
    final TableName tableName = TableName.valueOf("testDoubleAssignedRegionRecoveryWithChore");
    try {
      HTableDescriptor desc = new HTableDescriptor(tableName);
      desc.addFamily(new HColumnDescriptor(FAMILY));
      admin.createTable(desc);

      final HMaster master = TEST_UTIL.getHBaseCluster().getMaster();
      AssignmentManager am = master.getAssignmentManager();
      final HRegionInfo hri = am.getRegionStates().getRegionsOfTable(tableName).get(0);
      RegionState regionState = am.getRegionStates().getRegionState(hri.getEncodedName());
      ServerName serverName = regionState.getServerName();
      do {
        admin.assign(hri.getRegionName());
        am.waitForAssignment(hri);
        regionState = am.getRegionStates().getRegionState(hri.getEncodedName());
      } while(serverName.equals(regionState.getServerName()));

      //wait for RegionServer and Master to report the double assignment
      waitForRegionServerReport(5000);
      Map<String, List<ServerName>> multiplyAssignedRegionMap = master.getMultiplyAssignedRegions();
      LOG.info("Multiply assigned regions are " + multiplyAssignedRegionMap);
      Assert.assertTrue("None regions are multiply assigned.", !multiplyAssignedRegionMap.isEmpty());

      //Now wait for the double assignment recovery CHORE to kick in and repair the problem.
      //CHORE runs on an interval of 3 mins.
      Thread.sleep(180000);
      // The only wait before this check is the 180000 ms sleep, equal to the configured chore
      // period, so the test expects the chore to have run within that time.
      multiplyAssignedRegionMap = master.getMultiplyAssignedRegions();
      Assert.assertTrue("Couldn't recover multiply assigned regions,"
              + multiplyAssignedRegionMap, multiplyAssignedRegionMap.isEmpty());

    } finally {
      TEST_UTIL.deleteTable(tableName);
    }
  }

  /**
   * test the multiply assignment recovery logic for more than 1 duplicates.
   */
  @Test(timeout=600000)
  public void testMultiplyAssignedRegionRecovery() throws Exception {
    final TableName tableName = TableName.valueOf("testMultiplyAssignedRegionRecovery");
    try {
      HTableDescriptor desc = new HTableDescriptor(tableName);
      desc.addFamily(new HColumnDescriptor(FAMILY));
      admin.createTable(desc);

      final HMaster master = TEST_UTIL.getHBaseCluster().getMaster();
      AssignmentManager am = master.getAssignmentManager();
      final HRegionInfo hri = am.getRegionStates().getRegionsOfTable(tableName).get(0);
      RegionState regionState = am.getRegionStates().getRegionState(hri.getEncodedName());
      // Collects the distinct servers the master has recorded for the region, starting with its
      // original host.
      List<ServerName> serverList = new ArrayList<ServerName>();
      do {
        // The contains check keeps repeats out, so the size counts distinct hosts. A host is added
        // at the top of an iteration, so with hosts A, B and C the loop ends after the assign that
        // follows adding C, leaving the list as [A, B, C].
        if (!serverList.contains(regionState.getServerName())) {
          serverList.add(regionState.getServerName());
        }
        admin.assign(hri.getRegionName());
        am.waitForAssignment(hri);
        regionState = am.getRegionStates().getRegionState(hri.getEncodedName());
      } while(serverList.size() != 3);

      // Polls every 100 ms for up to ten seconds instead of sleeping for a fixed time; the
      // predicate requires three servers listed under this region's encoded name.
      TEST_UTIL.waitFor(10000, 100, new Waiter.Predicate<java.io.IOException>() {
        @Override public boolean evaluate() throws IOException {
          Map<String, List<ServerName>> multiplyAssignedRegions =
                  master.getMultiplyAssignedRegions();
          return !multiplyAssignedRegions.isEmpty()
                  && multiplyAssignedRegions.get(hri.getEncodedName()).size() == 3;
        }
      });
      Map<String, List<ServerName>> multiplyAssignedRegionMap = master.getMultiplyAssignedRegions();
      LOG.info("Multiply assigned regions are " + multiplyAssignedRegionMap);
      // Recovers from the snapshot read just above, not from a fresh read.
      master.recoverMultiplyAssignedRegions(multiplyAssignedRegionMap);

      // Polls until every entry is gone, rather than checking once after a fixed wait.
      TEST_UTIL.waitFor(10000, 100, new Waiter.Predicate<java.io.IOException>() {
        @Override public boolean evaluate() throws IOException {
          Map<String, List<ServerName>> multiplyAssignedRegionMap =
                  master.getMultiplyAssignedRegions();
          return multiplyAssignedRegionMap.isEmpty();
        }
      });
    } finally {
      TEST_UTIL.deleteTable(tableName);
    }
  }

  /**
   * test data consistency after double assignment recovery.
   */
  @Test(timeout=600000)
  public void testDataConsistencyAfterDoubleAssignmentRecovery() throws Exception {
    final TableName tableName = TableName.valueOf("testDataConsistencyAfterDoubleAssignmentRecovery");
    // Kept null until opened, so the finally block closes only what was actually created.
    Connection conn1 = null;
    Connection conn2 = null;
    HTable table1 = null;
    HTable table2 = null;
    try {
      HTableDescriptor desc = new HTableDescriptor(tableName);
      desc.addFamily(new HColumnDescriptor(FAMILY));
      admin.createTable(desc);

      conn1 = ConnectionFactory.createConnection(conf);
      ResultScanner rs = null;
      Result[] result = null;
      table1 = (HTable) conn1.getTable(tableName);
      Put put1 = new Put(Bytes.toBytes("r1"));
      put1.addColumn(FAMILY, QUALIFIER, Bytes.toBytes("1"));
      // Row r1 is written before the double assignment exists.
      table1.put(put1);

      //Step 2: Scans on new connection
      Scan scan = new Scan();
      rs = table1.getScanner(scan);
      // Fetches up to 15 rows in one call, more than the five this test ever writes, so a single
      // call returns everything.
      result = rs.next(15);
      rs.close();
      Assert.assertNotNull(result);
      // Only r1 exists at this point.
      Assert.assertEquals(1, result.length);

      final HMaster master = TEST_UTIL.getHBaseCluster().getMaster();
      AssignmentManager am = master.getAssignmentManager();
      final HRegionInfo hri = am.getRegionStates().getRegionsOfTable(tableName).get(0);
      RegionState regionState = am.getRegionStates().getRegionState(hri.getEncodedName());
      ServerName serverName = regionState.getServerName();
      do {
        admin.assign(hri.getRegionName());
        am.waitForAssignment(hri);
        regionState = am.getRegionStates().getRegionState(hri.getEncodedName());
      } while (serverName.equals(regionState.getServerName()));

      //verify the double assignment.
      waitForRegionServerReport(5000);
      Map<String, List<ServerName>> multiplyAssignedRegionMap = master.getMultiplyAssignedRegions();
      LOG.info("Multiply assigned regions are " + multiplyAssignedRegionMap);
      Assert.assertTrue(!multiplyAssignedRegionMap.isEmpty());

      //Step 4: New connection and puts on doubly assigned region.
      conn2 = ConnectionFactory.createConnection(conf);
      // A connection opened after the reassignment, used to write to the table while the region is
      // doubly assigned.
      table2 = (HTable) conn2.getTable(tableName);
      Put put3 = new Put(Bytes.toBytes("r3"));
      put3.addColumn(FAMILY, QUALIFIER, Bytes.toBytes("1"));
      table2.put(put3);

      //Step 5: Put more data
      Put put4 = new Put(Bytes.toBytes("r4"));
      put4.addColumn(FAMILY, QUALIFIER, Bytes.toBytes("1"));
      table2.put(put4);
      Put put5 = new Put(Bytes.toBytes("r5"));
      put5.addColumn(FAMILY, QUALIFIER, Bytes.toBytes("1"));
      table2.put(put5);

      //Step 6: Scans from both connections are expected to return different results
      scan = new Scan();
      rs = table2.getScanner(scan);
      result = rs.next(15);
      rs.close();
      Assert.assertNotNull(result);
      // Three rows means r3, r4 and r5 only. Row r1, written through the first connection, is not
      // visible here, which shows the two connections reach different copies.
      Assert.assertEquals(3, result.length);

      Put put2 = new Put(Bytes.toBytes("r2"));
      put2.addColumn(FAMILY, QUALIFIER, Bytes.toBytes("1"));
      // Row r2 goes through the first connection, which the next assertion expects to reach the
      // copy holding r1.
      table1.put(put2);

      scan = new Scan();
      rs = table1.getScanner(scan);
      result = rs.next(15);
      rs.close();
      Assert.assertNotNull(result);
      // Two rows, r1 and r2; none of the rows written through the second connection are visible.
      Assert.assertEquals(2, result.length);

      //do the double assignment recovery and check if double assignment has been addressed.
      master.recoverMultiplyAssignedRegions(multiplyAssignedRegionMap);
      // Gives the region servers time to report the state after recovery.
      waitForRegionServerReport(5000);
      multiplyAssignedRegionMap = master.getMultiplyAssignedRegions();
      Assert.assertTrue("Couldn't recover multiply assigned regions,"
              + multiplyAssignedRegionMap, multiplyAssignedRegionMap.isEmpty());

      //Scans on both connection objects will now return similar responses.
      scan = new Scan();
      rs = table1.getScanner(scan);
      result = rs.next(15);
      rs.close();
      Assert.assertNotNull(result);
      // Five rows, r1 to r5, so the recovered region must hold the edits written to both copies.
      Assert.assertEquals(5, result.length);

      scan = new Scan();
      rs = table2.getScanner(scan);
      result = rs.next(15);
      rs.close();
      Assert.assertNotNull(result);
      // The second connection must see the same five rows.
      Assert.assertEquals(5, result.length);

    } finally {
      // Nested so the tables and connections are still closed if deleteTable throws.
      try {
        TEST_UTIL.deleteTable(tableName);
      } finally {
        // Tables are closed before the connections they came from.
        if (table1 != null) table1.close();
        if (table2 != null) table2.close();
        if (conn1 != null) conn1.close();
        if (conn2 != null) conn2.close();
      }
    }
  }

  /**
   * Wait for regionserver report
   * @throws InterruptedException
   */
  void waitForRegionServerReport(long waitTime) throws InterruptedException {
    // A fixed sleep with no polling; every caller passes 5000 ms, about five report intervals.
    Thread.sleep(waitTime);
  }
}
