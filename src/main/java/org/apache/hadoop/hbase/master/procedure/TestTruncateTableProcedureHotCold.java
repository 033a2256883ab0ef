/*
 * Checks that truncating a table with a cold boundary, with or without keeping its split points,
 * leaves an empty but usable table. Each test names its table after the test method, then runs the
 * shared routine: create with two families and three split keys, load and count 100 rows, disable,
 * run the truncate procedure, wait for region assignment, check the region count, validate the
 * layout, confirm zero rows and reload 50.
 */
package org.apache.hadoop.hbase.master.procedure;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.procedure2.ProcedureExecutor;
import org.apache.hadoop.hbase.procedure2.ProcedureTestingUtility;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.MasterTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;

@Category({MasterTests.class, LargeTests.class, HotColdSeparationTests.class})
public class TestTruncateTableProcedureHotCold extends TestTableDDLProcedureBaseHotCold {

    @ClassRule
    public static final HBaseClassTestRule CLASS_RULE =
            HBaseClassTestRule.forClass(TestTruncateTableProcedureHotCold.class);
    @Rule
    public TestName name = new TestName();

    @Test
    public void testTruncatePreserveSplits() throws Exception {
        // Naming the table after the method keeps the two tests from sharing a table.
        final TableName tableName = TableName.valueOf(name.getMethodName());
        testTruncate(tableName, true);
    }

    @Test
    public void testTruncateNoPreserveSplits() throws Exception {
        final TableName tableName = TableName.valueOf(name.getMethodName());
        testTruncate(tableName, false);
    }

    private void testTruncate(final TableName tableName, final boolean preserveSplits)
            throws Exception {
        final String[] families = new String[]{"f1", "f2"};
        // Three split keys give four regions: before a, a to b, b to c, and from c on.
        final byte[][] splitKeys = new byte[][]{
                Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c")
        };
        // Create a table
        Long coldBoundary = new Long(24 * 60 * 60);
        RegionInfo[] regions = MasterProcedureTestingUtility
                .createTable(getMasterProcedureExecutor(), tableName, splitKeys, coldBoundary, families);
        MasterProcedureTestingUtility.loadData(UTIL.getConnection(), tableName, 100, splitKeys, families);
        Assert.assertEquals(100L, UTIL.countRows(tableName));
        UTIL.getAdmin().disableTable(tableName);

        // Truncate
        ProcedureExecutor<MasterProcedureEnv> procExec = getMasterProcedureExecutor();
        // submitAndWait blocks until the procedure ends; the next assertion then checks it did not
        // fail, since finishing alone does not mean success.
        long procId = ProcedureTestingUtility.submitAndWait(procExec,
                new TruncateTableProcedure(procExec.getEnvironment(), tableName, preserveSplits));
        ProcedureTestingUtility.assertProcNotFailed(procExec, procId);
        // Validate
        UTIL.waitUntilAllRegionsAssigned(tableName);

        // The region list is read again from the cluster because truncation replaces the regions
        // returned at creation.
        regions = UTIL.getAdmin().getRegions(tableName).toArray(new RegionInfo[0]);

        if (preserveSplits) {
            // With splits kept the count is 1 + 3 = 4; without them the table comes back as a
            // single region.
            Assert.assertEquals(1 + splitKeys.length, regions.length);
        } else {
            Assert.assertEquals(1, regions.length);
        }
        MasterProcedureTestingUtility.validateTableCreation(
                UTIL.getHBaseCluster().getMaster(), tableName, regions, true, true, families);
        Assert.assertEquals(0, UTIL.countRows(tableName));

        // plus check the put can work properly
        MasterProcedureTestingUtility.loadData(UTIL.getConnection(), tableName, 50, splitKeys, families);
        // Reloading after truncation shows the recreated table accepts writes; the count is 50,
        // not 150, because the earlier rows are gone.
        Assert.assertEquals(50L, UTIL.countRows(tableName));
    }
}
