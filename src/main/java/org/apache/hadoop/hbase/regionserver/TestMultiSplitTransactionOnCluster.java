/*
 * Exercises multi-way region splits on a two-server mini cluster that is started once per class,
 * with ZooKeeper-based assignment and a cap of ten split points per request. Most tests create a
 * table pre-split at "a" through "d", pick the region starting at "a", split it at several keys,
 * then poll region counts on the hosting server or in the master's assignment map until they reach
 * the expected value. Invalid key sets must be rejected with specific exceptions. The failure case
 * sets a static flag on MultiSplitTransactionImpl that other tests also see, so it is cleared in a
 * finally block. Each test deletes its table afterwards, which lets a table name be created again.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.NotServingRegionException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.master.ServerManager;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.KeeperException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(LargeTests.class)
public class TestMultiSplitTransactionOnCluster {
  private static final Log LOG = LogFactory.getLog(TestSplitTransactionOnCluster.class);
  private HBaseAdmin admin = null;
  private MiniHBaseCluster cluster = null;
  /**
   * Number of region servers started, and the number setup requires to be live before each test.
   */
  private static final int NB_SERVERS = 2;
  /**
   * With WAIT_TIME this bounds every poll loop to 300 × 100 ms = 30 seconds before its final
   * assertion.
   */
  private final int RETRIES = 300;
  private final int WAIT_TIME = 100;

  static final HBaseTestingUtility TESTING_UTIL =
		  new HBaseTestingUtility();

  /**
   * Four keys give the table five regions: (start, a), [a, b), [b, c), [c, d) and [d, end). The
   * [a, b) region is the one most tests split.
   */
  private static final byte[][] SPLIT_KEYS_TABLE = {
		  Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c"),
		  Bytes.toBytes("d")
  };

  /**
   * All four keys sort between "a" and "b", so splitting [a, b) yields five daughters in place of
   * one region. That is a net gain of four, which is why tests add SPLIT_KEYS_REGION.length to
   * their expected counts.
   */
  private static final byte[][] SPLIT_KEYS_REGION = {
		  Bytes.toBytes("a2"), Bytes.toBytes("a4"), 
		  Bytes.toBytes("a6"), Bytes.toBytes("a8")
  };

  /**
   * Nine keys stay under the ten-point cap set in setupOnce. They are used against a table created
   * with a single region.
   */
  private static final byte[][] SPLIT_SYNC_KEYS_REGION = {
	  Bytes.toBytes("a1"), Bytes.toBytes("a2"), Bytes.toBytes("a3"), Bytes.toBytes("a4"),
	  Bytes.toBytes("a5"), Bytes.toBytes("a6"), Bytes.toBytes("a7"), Bytes.toBytes("a8"),
	  Bytes.toBytes("a9")
  };

  @BeforeClass public static void before() throws Exception {
    // Must be set before the mini cluster starts, which is why it comes ahead of setupOnce.
    TESTING_UTIL.getConfiguration().setBoolean("hbase.assignment.usezk", true);
    setupOnce();
  }

  static void setupOnce() throws Exception {
    // A long balancer period, together with turning the balancer off in setup, keeps regions on
    // the server whose count the tests poll.
    TESTING_UTIL.getConfiguration().setInt("hbase.balancer.period",
        60000);
    TESTING_UTIL.getConfiguration().setInt("hbase.client.retries.number", 3);
    TESTING_UTIL.getConfiguration().setInt("hbase.master.assignment.timeoutmonitor.timeout",
        4000);
    // testWithMaxLimitExceededForSplitKeysCount sends eleven keys to go over this cap.
    TESTING_UTIL.getConfiguration().setInt("hbase.multisplit.max.allowed.split.points", 10);
    TESTING_UTIL.startMiniCluster(NB_SERVERS);
  }

  @AfterClass public static void after() throws Exception {
    TESTING_UTIL.shutdownMiniCluster();
  }

  @Before public void setup() throws IOException {
    // Brings the live server count back to NB_SERVERS, since testRsIOEDuringMultiSplit leaves one
    // server aborted.
    TESTING_UTIL.ensureSomeNonStoppedRegionServersAvailable(NB_SERVERS);
    this.admin = new HBaseAdmin(TESTING_UTIL.getConfiguration());
    cluster = TESTING_UTIL.getMiniHBaseCluster();
    // The second argument makes the call wait until the balancer switch takes effect.
    admin.setBalancerRunning(false, true);
  }

  @After public void tearDown() throws Exception {
    this.admin.close();
  }

  @Test
  public void testWholesomeMultiSplit() throws IOException, InterruptedException {
    LOG.info("Start testWholesomeMultiSplit.");
    final TableName tableName =
        TableName.valueOf("testWholesomeMultiSplit");

    createTableForTest(tableName);

    try {
      List<HRegion> regions = cluster.getRegions(tableName);
      HRegionInfo choosedRegion = findRightRegionStartWithA(regions);
      int idx = cluster.getServerWith(choosedRegion.getRegionName());
      HRegionServer server = cluster.getRegionServer(idx);
      // This counts every region on the server, not only this table's, so later expectations are
      // relative to it.
      int numBeforeSplit = server.getNumberOfOnlineRegions();

      // The result is awaited by polling, unlike the multiSplitSync call below.
      admin.multiSplit(choosedRegion.getRegionName(), SPLIT_KEYS_REGION); 

      // Example: if the server held 3 regions, the poll waits for 3 + 4 = 7 (the parent gone, five
      // daughters added).
      rsSideWaitForSplit(server, numBeforeSplit + SPLIT_KEYS_REGION.length);
      
    } finally {
      clearTableAfterTest(tableName);
      LOG.info("testWholesomeMultiSplit finished.");
    }
  }

  @Test
  public void testMultiSplitSyncInLoop() throws IOException, InterruptedException {
	// All three iterations reuse the same table name, which works only because the finally block
	// deletes the table each time.
	for (int i=0; i<3; i++) {
	  LOG.info("Started testMultiSplitSyncAndSplitAgainLastInLoop iteration=" + i);

	  TableName tableName = TableName.valueOf("testMultiSplitSyncAndSplitAgainLastInLoop");
      HTableDescriptor desc = new HTableDescriptor(tableName);
      HColumnDescriptor hcdc = new HColumnDescriptor("info");
      desc.addFamily(hcdc);
      // No split keys are given, so regions.get(0) below is the table's only region.
      admin.createTable(desc);

	  try {
	    List<HRegion> regions = cluster.getRegions(tableName);
	    HRegion onlyRegionBeforeSplit = regions.get(0);

	    int idx = cluster.getServerWith(onlyRegionBeforeSplit.getRegionInfo().getRegionName());
	    HRegionServer server = cluster.getRegionServer(idx);
	    int numBeforeSplit = server.getNumberOfOnlineRegions();

	    // The synchronous form lets the count be asserted at once without polling. Nine keys turn
	    // one region into ten, a net gain of nine.
	    admin.multiSplitSync(onlyRegionBeforeSplit.getRegionInfo().getRegionName(), SPLIT_SYNC_KEYS_REGION);

	    List<HRegionInfo> regions1 = admin.getTableRegions(tableName);
	    int numAfterSplit = server.getNumberOfOnlineRegions();

	    Assert.assertEquals(SPLIT_SYNC_KEYS_REGION.length + numBeforeSplit, numAfterSplit);

	    // Takes the last entry the admin returns. Its start key with "99" appended sorts after
	    // that start key; for a region starting at "a9" the key is "a999".
	    HRegionInfo regionToSplt = regions1.get(regions1.size() - 1);

	    try {
		  admin.splitRegion(regionToSplt.getRegionName(),
						(Bytes.toString(regionToSplt.getStartKey()) + "99").getBytes());
		  // An ordinary split replaces one region with two, a net gain of one.
		  rsSideWaitForSplit(server, numAfterSplit + 1);
		  Assert.assertTrue(true); 
	    } catch (NotServingRegionException e) {
		  Assert.fail("Multi split last region should be online before normal split.");
	    }
	  } finally {
	    clearTableAfterTest(tableName);
	    LOG.info("testMultiSplitSyncAndSplitAgainLastInLoop finished.");
	  }
	}
  }

  @Test
  public void testWithDuplicateSplitKey() throws IOException {
    LOG.info("Start testWithDuplicateSplitKey.");
    final TableName tableName =
        TableName.valueOf("testWithDuplicateKey");

    // "a2" appears twice, so the request must be rejected with IllegalArgumentException.
    byte[][] SPLIT_KEYS_DUPLICATED = {
        Bytes.toBytes("a2"), Bytes.toBytes("a2"),
        Bytes.toBytes("a4"), Bytes.toBytes("a6") };
    
    createTableForTest(tableName);
      
    try {
      List<HRegion> regions = cluster.getRegions(tableName);
      HRegionInfo choosedRegion = findRightRegionStartWithA(regions);

      try {
        // Only IllegalArgumentException lets the test pass; returning normally or throwing
        // anything else fails it.
        admin.multiSplit(choosedRegion.getRegionName(), SPLIT_KEYS_DUPLICATED);
        Assert.fail("We should not get here.");
      } catch (InterruptedException e) {
        Assert.fail("Got an un-expected exception: " + e.toString());
      } catch (IOException ioe) {
        Assert.fail("Got an un-expected exception: " + ioe.toString());
      } catch (IllegalArgumentException e) {
      }
    } finally {
      clearTableAfterTest(tableName);
    }

    LOG.info("testWithDuplicateSplitKey finished.");
  }

  @Test
  public void testWithOutOfBoundarySplitKey() throws IOException {
    LOG.info("Start testWithOutOfBoundarySplitKey.");
    final TableName tableName =
        TableName.valueOf("testWithOutOfBoundarySplitKey");

    // "b1" sorts after the region's end key "b", so it lies outside [a, b).
    byte[][] SPLITS_WITH_OUTOFBOUDNARY_KEY = {
        Bytes.toBytes("a2"), Bytes.toBytes("a4"),
        Bytes.toBytes("a6"), Bytes.toBytes("b1") };
    
    createTableForTest(tableName);
      
    try {
      List<HRegion> regions = cluster.getRegions(tableName);
      HRegionInfo choosedRegion = findRightRegionStartWithA(regions);

      try {
        admin.multiSplit(choosedRegion.getRegionName(), SPLITS_WITH_OUTOFBOUDNARY_KEY);
        Assert.fail("We should not get here.");
      } catch (InterruptedException e) {
        Assert.fail("Got an un-expected exception: " + e.toString());
      } catch (IOException ioe) {
        Assert.fail("Got an un-expected exception: " + ioe.toString());
      } catch (IllegalArgumentException e) {
      }
    } finally {
      clearTableAfterTest(tableName);
    }

    LOG.info("testWithOutOfBoundarySplitKey finished.");
  }

  @Test
  public void testWithMaxLimitExceededForSplitKeysCount() throws IOException {
    LOG.info("Start testWithMaxLimitExceededForSplitKeysCount.");
    final TableName tableName =
        TableName.valueOf("testWithMaxLimitExceededForSplitKeysCount");

    // Eleven keys, one more than the ten allowed by hbase.multisplit.max.allowed.split.points.
    byte[][] SPLITS_WITH_EXCEEDING_MAX_ALLOWED_LIMIT = {
        Bytes.toBytes("a0"), Bytes.toBytes("a00"),
        Bytes.toBytes("a1"), Bytes.toBytes("a2"), Bytes.toBytes("a3"), Bytes.toBytes("a4"), 
        Bytes.toBytes("a5"), Bytes.toBytes("a6"), Bytes.toBytes("a7"), Bytes.toBytes("a8"), 
        Bytes.toBytes("a9") };

    createTableForTest(tableName);
    
    try {
      List<HRegion> regions = cluster.getRegions(tableName);
      HRegionInfo choosedRegion = findRightRegionStartWithA(regions);
      
      try {
        admin.multiSplit(choosedRegion.getRegionName(), SPLITS_WITH_EXCEEDING_MAX_ALLOWED_LIMIT);
        Assert.fail("We should not get here.");
      } catch (InterruptedException e) {
        Assert.fail("Got an un-expected exception: " + e.toString());
      } catch (DoNotRetryIOException ioe) {
        Assert.assertTrue(true); 
      } catch (IOException ioe) {
        Assert.fail("Got an un-expected exception: " + ioe.toString());
      } catch (IllegalArgumentException iae) {
        Assert.fail("Got an un-expected exception: " + iae.toString());
      }
    } finally {
      clearTableAfterTest(tableName);
    }
    
    LOG.info("testWithMaxLimitExceededForSplitKeysCount finished.");
  }

  @Test
  public void testMasterFailoverDuringMultiSplit()
	throws IOException, InterruptedException, KeeperException, DeserializationException {
    LOG.info("Start testMasterFailoverDuringMultiSplit.");
    final TableName tableName =
        TableName.valueOf("testMasterFailoverDuringMultiSplit");
 
    createTableForTest(tableName);
    List<HRegion> regions = cluster.getRegions(tableName);
    HRegionInfo choosedRegion = findRightRegionStartWithA(regions);

    // Turns the janitor off so the master does not clean up the split parent while counts are
    // being compared. The finally block turns it back on.
    cluster.getMaster().setCatalogJanitorEnabled(false);
    int idx = cluster.getServerWith(choosedRegion.getRegionName());
    HRegionServer server = cluster.getRegionServer(idx);

    int regionCount = server.getNumberOfOnlineRegions();
    // A cluster-wide count of assigned regions across all tables, unlike the per-server count
    // above.
    int totalRegionNumBeforeSplit = cluster.getMaster().getAssignmentManager().
      getRegionStates().getRegionAssignments().size();
    LOG.info("Current total number of online regions is "
      + totalRegionNumBeforeSplit + " before split.");

    try {
      try {
        admin.multiSplit(choosedRegion.getRegionName(), SPLIT_KEYS_REGION);
      } catch (InterruptedException e) {
    	Assert.fail("Interrupted.");
      } 
    
      rsSideWaitForSplit(server, regionCount + SPLIT_KEYS_REGION.length);

      admin.close();
      // The new admin replaces the field, so the finally block and tearDown act on this instance.
      admin = new HBaseAdmin(TESTING_UTIL.getConfiguration());

      choosedRegion.setOffline(true);
      choosedRegion.setSplit(true);

      // Waits until the master's view grows by four, matching the server-side gain already
      // observed.
      masterSideWaitForSplit(server, totalRegionNumBeforeSplit + SPLIT_KEYS_REGION.length);

      LOG.info("Current total number of online regions is " + server.getNumberOfOnlineRegions()
        + " after split.");
    } finally {
      cluster.getMaster().setCatalogJanitorEnabled(true);
      clearTableAfterTest(tableName);
      admin.close();
    }

    LOG.info("testMasterFailoverDuringMultiSplit finished.");
  }

  @Test
  public void testRsIOEDuringMultiSplit() throws IOException, InterruptedException {
    LOG.info("Start testRsIOEDuringMultiSplit.");
    final TableName tableName =
        TableName.valueOf("testRsIOEDuringMultiSplit");

    createTableForTest(tableName);
    List<HRegion> regions = cluster.getRegions(tableName);
    HRegionInfo choosedRegion = findRightRegionStartWithA(regions);

    // Make the split throw an IOException after the point of no return.
    MultiSplitTransactionImpl.THROW_IOE_AFTER_PONR = true;
    
    // THROW_IOE_AFTER_PONR is static and affects any split on the cluster, so the finally block
    // must reset it even when an assertion fails.
    int idx = cluster.getServerWith(choosedRegion.getRegionName());
    HRegionServer server = cluster.getRegionServer(idx);

    int totalRegionNumBeforeSplit = cluster.getMaster().getAssignmentManager().
      getRegionStates().getRegionAssignments().size();
    LOG.info("Current total number of online regions is "
      + totalRegionNumBeforeSplit + " before split.");

    try {
      try {
        admin.multiSplit(choosedRegion.getRegionName(), SPLIT_KEYS_REGION);
      } catch (InterruptedException e) {
        Assert.fail("Interrupted.");
      } 

      // An IOException injected after the point of no return is expected to make the hosting
      // server abort rather than roll back.
      waitForRSAborted(server);

      // Recovery is considered done when one server remains online and no dead-server processing
      // is still running.
      masterSideWaitForSSH(cluster.getMaster(), 1);

      // The expected total equals the count from before the split, so the master's assignment map
      // must show no net change once the aborted server's regions are handled.
      masterSideWaitForSplit(server, totalRegionNumBeforeSplit);
    } finally {
      // Drops cached region locations, which may still name the aborted server, before the table
      // is disabled and deleted.
      admin.getConnection().clearRegionCache();

      // Disable the flag for the unit tests of the other cases.
      MultiSplitTransactionImpl.THROW_IOE_AFTER_PONR = false;

      clearTableAfterTest(tableName);
    }

    LOG.info("testRsIOEDuringMultiSplit finished.");
  }

  /**
   * Returns the first region whose start key equals "a" exactly, or null if there is none. With
   * SPLIT_KEYS_TABLE this is the [a, b) region.
   */
  private HRegionInfo findRightRegionStartWithA(List<HRegion> regions) {
    HRegionInfo choosedRegion = null;
    
    for (HRegion region:regions) {
      HRegionInfo hri = region.getRegionInfo();
      
      if (Bytes.compareTo(hri.getStartKey(), Bytes.toBytes("a")) == 0) {
        choosedRegion = hri;
        break;
      }
    }

    return choosedRegion;
  }

  private void createTableForTest(TableName tableName) throws IOException {
    HTableDescriptor desc = new HTableDescriptor(tableName);
    HColumnDescriptor hcdc = new HColumnDescriptor("info");

    desc.addFamily(hcdc);
    // Creates the five-region layout described at SPLIT_KEYS_TABLE.
    admin.createTable(desc, SPLIT_KEYS_TABLE);
  }

  private void clearTableAfterTest(TableName tableName) throws IOException {
    // A table must be disabled before it can be deleted.
    admin.disableTable(tableName);
    admin.deleteTable(tableName);
  }

  /**
   * Sleeps before each check, so even an immediate match costs 100 ms. An interrupt is logged and
   * the loop continues. The final assertion reports the actual count if 30 seconds pass without a
   * match.
   */
  private void rsSideWaitForSplit(HRegionServer server, int expect) {
    for (int i = 0; i < RETRIES; i++) {
      try {
        Thread.sleep(WAIT_TIME);
      } catch (InterruptedException e) {
        LOG.warn("Got interrupted.");
      }
      if (server.getNumberOfOnlineRegions() == expect) {
        break;
      }
    }
    Assert.assertEquals(expect, server.getNumberOfOnlineRegions());
  }

  /**
   * Same loop as rsSideWaitForSplit, but it compares the master's cluster-wide assignment count
   * instead of one server's count.
   */
  private void masterSideWaitForSplit(HRegionServer server, int expect) {
    for (int i = 0; i < RETRIES; i++) {
      try {
        Thread.sleep(WAIT_TIME);
      } catch (InterruptedException e) {
        LOG.warn("Got interrupted.");
      }
      if (cluster.getMaster().getAssignmentManager().
        getRegionStates().getRegionAssignments().size() == expect) {
        break;
      }
    }
    Assert.assertEquals(expect, cluster.getMaster().getAssignmentManager().
      getRegionStates().getRegionAssignments().size());
  }

  /**
   * Polls until the server reports itself aborted, failing after 30 seconds.
   */
  private void waitForRSAborted(HRegionServer server) {
    for (int i = 0; i < RETRIES; i++) {
      try {
        Thread.sleep(WAIT_TIME);
      } catch (InterruptedException e) {
        LOG.warn("Got interrupted.");
      }
      if (server.isAborted()) {
        break;
      }
    }
    Assert.assertTrue(server.isAborted());
  }

  /**
   * Both conditions must hold on the same check: the online server count equals expect and no dead
   * server is still being processed.
   */
  private void masterSideWaitForSSH(HMaster master, int expect) {
    ServerManager sm = master.getServerManager();
    for (int i = 0; i < RETRIES; i++) {
      try {
        Thread.sleep(WAIT_TIME);
      } catch (InterruptedException e) {
        LOG.warn("Got interrupted.");
      }
      if ((sm.getOnlineServers().size() == expect)
          && (sm.areDeadServersInProgress() == false)) {
        break;
      }
    }
    Assert.assertTrue(sm.getOnlineServers().size() == expect
        && sm.areDeadServersInProgress() == false);
  }
}
