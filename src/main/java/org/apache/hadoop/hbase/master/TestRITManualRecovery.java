/*
 * Forces a region into a stuck transition and checks that `AssignmentManager.recoverRITRegions`
 * gets it moving again. Each test rewrites the region's state in two places: the state column of
 * its `hbase:meta` row through `setRegionState`, and the in-memory `RegionStateNode`. This leaves
 * the two out of step with the region's real status. An assign or unassign then runs on the
 * executor. The test sleeps past the stuck-warning threshold and, for a fixed period, asserts that
 * the region stays in OPENING or CLOSING and is the only region over the threshold. Finally it
 * calls `recoverRITRegions` and expects no region over the threshold and a final state of OPEN or
 * CLOSED. Each test gets a fresh five-region table from `before()`, and `after()` deletes that
 * table.
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SubstringComparator;
import org.apache.hadoop.hbase.master.assignment.AssignmentManager;
import org.apache.hadoop.hbase.master.assignment.RegionStateNode;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(MediumTests.class)
public class TestRITManualRecovery {

    @ClassRule
    public static final HBaseClassTestRule CLASS_RULE =
        HBaseClassTestRule.forClass(TestRITManualRecovery.class);

    /**
     * One mini cluster, shared by both tests for the whole class.
     */
    private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

    private static final TableName TABLE_NAME
            = TableName.valueOf(TestRITManualRecovery.class.getSimpleName());
    /**
     * An instance field, so each test instance gets its own pool. `after()` calls `shutdownNow`,
     * which interrupts an assign or unassign that is still blocked.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(4);

    @BeforeClass
    public static void beforeClass() throws Exception {
        // 2000 ms stuck threshold. The 5000 ms sleeps in the tests are longer than this, so the
        // region already counts as over the threshold when polling starts.
        TEST_UTIL.getConfiguration().setInt("hbase.metrics.rit.stuck.warning.threshold", 2000);
        TEST_UTIL.getConfiguration().setInt("hbase.test.wait.rs.to.report", 200);
        // The master waits for at least 2 region servers before it starts.
        TEST_UTIL.getConfiguration().setInt("hbase.master.wait.on.regionservers.mintostart", 2);
        TEST_UTIL.getConfiguration().setBoolean("hbase.region.assignment.auto.recovery.enabled", true);
        // 2 masters and 3 region servers.
        TEST_UTIL.startMiniCluster(2, 3);
    }

    @AfterClass
    public static void afterClass() throws Exception {
        TEST_UTIL.shutdownMiniCluster();
    }

    @Before
    public void before() throws Exception {
        // Pre-split into 5 regions, so there are other regions that must not appear in the
        // over-threshold list.
        TEST_UTIL.createMultiRegionTable(TABLE_NAME, Bytes.toBytes("family1"), 5);
    }

    @After
    public void after() throws Exception {
        executorService.shutdownNow();
        // The table is deleted after each test, so `before()` can create it again under the same
        // name.
        TEST_UTIL.deleteTable(TABLE_NAME);
    }

    @Test
    public void testReAssignmentOfSameRegion() throws IOException, InterruptedException {
        Connection connection = TEST_UTIL.getConnection();
        HMaster master = TEST_UTIL.getHBaseCluster().getMaster();
        AssignmentManager assignmentManager = master.getAssignmentManager();
        Admin admin = connection.getAdmin();
        RegionInfo regionInfo = admin.getRegions(TABLE_NAME).get(0);
        admin.close();
        // The node already exists for an assigned region. It is the same object the assignment
        // manager reads, so changing it changes what the manager sees.
        RegionStateNode regionStateNode = assignmentManager.getRegionStates().getOrCreateRegionStateNode(regionInfo);
        ServerName sn = regionStateNode.getRegionLocation();

        // `hbase:meta` is set to CLOSED and the in-memory node is moved from OPEN to CLOSED,
        // although the region is really still open on `sn`.
        setRegionState(regionInfo, connection, RegionState.State.CLOSED);
        regionStateNode.transitionState(RegionState.State.CLOSED, RegionState.State.OPEN);
        Assert.assertEquals(RegionState.State.CLOSED, assignmentManager.getRegionStates().getRegionState(regionInfo).getState());

        // The assign runs on the pool so this thread can keep polling. The loop below expects the
        // region to stay in OPENING rather than finish opening.
        executorService.submit(() -> assignmentManager.assign(regionInfo, sn));


        Thread.sleep(5000);

        long start;

        start = System.currentTimeMillis();
        int count = 0;
        Set<Long> activeProcIds = master.getMasterProcedureExecutor().getActiveProcIds();
        System.out.println("Active proc ID's: " + activeProcIds);
        // Busy-polls for 2.5 s. On every pass the chosen region must be the only one over the
        // threshold and still in OPENING; `count` only limits logging to the first 5 passes.
        while (System.currentTimeMillis() - start <= 2500) {
            AssignmentManager.RegionInTransitionStat ritStat = assignmentManager.computeRegionInTransitionStat();
            Assert.assertTrue(ritStat.hasRegionsOverThreshold());
            for (RegionState hri : ritStat.getRegionOverThreshold()) {
                Assert.assertEquals(regionInfo.getRegionNameAsString(), hri.getRegion().getRegionNameAsString());
            }
            Assert.assertEquals(RegionState.State.OPENING, assignmentManager.getRegionStates().getRegionState(regionInfo).getState());

            if (count < 5) {
                System.out.println("Region is in transition: " + regionInfo.getRegionNameAsString() + " loop: " + count);
            }
            count++;
        }

        System.out.println("RIT Count: " + count);
        Assert.assertEquals(RegionState.State.OPENING, assignmentManager.getRegionStates().getRegionState(regionInfo).getState());
        // Recovery is triggered, followed by a 2.5 s wait so it can finish before the checks.
        assignmentManager.recoverRITRegions();
        Thread.sleep(2500);

        activeProcIds = master.getMasterProcedureExecutor().getActiveProcIds();
        System.out.println("Active proc ID's: " + activeProcIds);

        start = System.currentTimeMillis();
        // For the next 2.5 s no region may be over the threshold, and then the region must be
        // OPEN.
        while (System.currentTimeMillis() - start <= 2500) {
            AssignmentManager.RegionInTransitionStat ritStat = assignmentManager.computeRegionInTransitionStat();
            Assert.assertFalse(ritStat.hasRegionsOverThreshold());
        }
        Assert.assertEquals(RegionState.State.OPEN, assignmentManager.getRegionStates().getRegionState(regionInfo).getState());

        activeProcIds = master.getMasterProcedureExecutor().getActiveProcIds();
        System.out.println("Active proc ID's: " + activeProcIds);
    }

    @Test
    public void testReUnAssignmentOfSameRegion() throws IOException, InterruptedException {
        Connection connection = TEST_UTIL.getConnection();
        HMaster master = TEST_UTIL.getHBaseCluster().getMaster();
        AssignmentManager assignmentManager = master.getAssignmentManager();
        Admin admin = connection.getAdmin();
        RegionInfo regionInfo = admin.getRegions(TABLE_NAME).get(0);
        admin.close();
        System.out.println("Selected region: " + regionInfo.getRegionNameAsString());
        RegionStateNode regionStateNode = assignmentManager.getRegionStates().getOrCreateRegionStateNode(regionInfo);
        ServerName sn = regionStateNode.getRegionLocation();

        // A real unassign first closes the region, then the test waits 5 s for it to finish.
        assignmentManager.unassign(regionInfo);
        Thread.sleep(5000);

        // `hbase:meta` and the node are both set back to OPEN at the region's earlier server,
        // although the region is really closed. The unassign below then has nothing live to close.
        setRegionState(regionInfo, connection, RegionState.State.OPEN);
        regionStateNode.transitionState(RegionState.State.OPEN, RegionState.State.CLOSED);
        regionStateNode.setRegionLocation(sn);

        Assert.assertEquals(RegionState.State.OPEN, assignmentManager.getRegionStates().getRegionState(regionInfo).getState());

        executorService.submit(() -> assignmentManager.unassign(regionInfo));

        Thread.sleep(5000);

        long start;
        start = System.currentTimeMillis();
        int count = 0;
        Set<Long> activeProcIds = master.getMasterProcedureExecutor().getActiveProcIds();
        System.out.println("Active proc ID's: " + activeProcIds);
        // Polls for 5 s. The region must stay the only one over the threshold and remain in
        // CLOSING.
        while (System.currentTimeMillis() - start <= 5000) {
            AssignmentManager.RegionInTransitionStat ritStat = assignmentManager.computeRegionInTransitionStat();
            Assert.assertTrue(ritStat.hasRegionsOverThreshold());
            for (RegionState hri : ritStat.getRegionOverThreshold()) {
                Assert.assertEquals(regionInfo.getRegionNameAsString(), hri.getRegion().getRegionNameAsString());
            }
            Assert.assertEquals(RegionState.State.CLOSING, assignmentManager.getRegionStates().getRegionState(regionInfo).getState());
            if (count < 5) {
                System.out.println("Region is in transition: " + regionInfo.getRegionNameAsString() + " loop: " + count);
            }
            count++;
        }

        System.out.println("Count: " + count);
        Assert.assertEquals(RegionState.State.CLOSING, assignmentManager.getRegionStates().getRegionState(regionInfo).getState());
        // After recovery and a 2 s wait, no region may be over the threshold and the region must
        // end up CLOSED.
        assignmentManager.recoverRITRegions();
        Thread.sleep(2000);

        start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start <= 2500) {
            AssignmentManager.RegionInTransitionStat ritStat = assignmentManager.computeRegionInTransitionStat();
            Assert.assertFalse(ritStat.hasRegionsOverThreshold());
        }
        Assert.assertEquals(RegionState.State.CLOSED, assignmentManager.getRegionStates().getRegionState(regionInfo).getState());

        activeProcIds = master.getMasterProcedureExecutor().getActiveProcIds();
        System.out.println("Active proc ID's: " + activeProcIds);
    }

    /**
     * The qualifier of the region state column in the catalog family of `hbase:meta`.
     */
    public static byte[] getRegionStateColumn() {
        return HConstants.STATE_QUALIFIER;
    }
    // Overwrites the state column of the region's row in hbase:meta
    private static void setRegionState(RegionInfo regionInfo, Connection connection, RegionState.State newState) throws IOException {
        // `hbase:meta` is opened by name. The handle is closed by the try-with-resources below
        // through its alias `metaTable`.
        Table table = connection.getTable(TableName.valueOf("hbase:meta"));
        // A meta row key contains the region name, so a substring match on that name selects the
        // region's row. Only the first matching row is used.
        RowFilter filter = new RowFilter(CompareOperator.EQUAL, new SubstringComparator(regionInfo.getRegionNameAsString()));
        Scan scan = new Scan();
        scan.setFilter(filter);

        // `table` and `metaTable` are the same object, so the `put` below runs before the handle
        // is closed.
        try (Table metaTable = table; ResultScanner tableScanner = metaTable.getScanner(scan)) {
            Result result = tableScanner.next();
            // If no row matches, nothing is written and no error is raised.
            if (result != null) {
                byte[] currentStateValue = result.getValue(HConstants.CATALOG_FAMILY, getRegionStateColumn());
                // A missing state value is only logged; the new state is still written.
                if (currentStateValue == null) {
                    System.out.println("WARN: Region state info on meta was NULL");
                }
                // Set the new state to meta
                Put put = new Put(result.getRow());
                // The state is stored as the bytes of the enum name, for example "CLOSED".
                put.addColumn(HConstants.CATALOG_FAMILY, getRegionStateColumn(), Bytes.toBytes(newState.name()));
                table.put(put);
            }
        }
    }
}
