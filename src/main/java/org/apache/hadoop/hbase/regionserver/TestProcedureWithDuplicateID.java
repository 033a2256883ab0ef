/*
 * Restarts the master of a one-server mini cluster after resetting its WAL procedure store tracker
 * and forcing a roll, then checks whether a table disable still works. The first test expects the
 * disable to succeed once the new master is active and ready. The second marks the new master's
 * service as not started and expects the client to give up with RetriesExhaustedException. Both
 * tests share one cluster and ADMIN, each creating its own table, and resetPIDAndRestartMaster is
 * the restart step they share.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.RetriesExhaustedException;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(MediumTests.class)
public class TestProcedureWithDuplicateID {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestProcedureWithDuplicateID.class);

  static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static Admin ADMIN;

  @BeforeClass
  public static void beforeAllTests() throws Exception {
    // Set before startMiniCluster so the cluster starts with this value in its configuration.
    TEST_UTIL.getConfiguration().set("hbase.regionserver.executed.proc.expiry.interval", "30");
    TEST_UTIL.startMiniCluster(1);
    ADMIN = TEST_UTIL.getConnection().getAdmin();
  }

  @AfterClass
  public static void afterAllTests() throws Exception {
    if (ADMIN != null) {
      ADMIN.close();
    }
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testProceduresWithDuplicatePID() throws Exception {
    ColumnFamilyDescriptor cfd =
        ColumnFamilyDescriptorBuilder.newBuilder("cf1".getBytes()).build();
    TableName tableName = TableName.valueOf("testProceduresWithDuplicatePID");

    TableDescriptor td = TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(cfd).build();
    ADMIN.createTable(td);

    resetPIDAndRestartMaster();
    ADMIN.disableTable(tableName);
    Assert.assertTrue(ADMIN.isTableDisabled(tableName));
  }

  @Test
  public void testProceduresWithDuplicatePIDWhenMasterNotInitialized() throws Exception {
    ColumnFamilyDescriptor cfd =
        ColumnFamilyDescriptorBuilder.newBuilder("cf1".getBytes()).build();
    TableName tableName = TableName.valueOf("testProceduresWithDuplicatePIDWhenMasterNotInitialized");

    TableDescriptor td = TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(cfd).build();
    ADMIN.createTable(td);

    resetPIDAndRestartMaster();
    // Cleared on the master that resetPIDAndRestartMaster started, so it has to come after that
    // call.
    TEST_UTIL.getHBaseCluster().getMaster().serviceStarted = false;
    try {
      ADMIN.disableTable(tableName);
      // Assert.fail throws an AssertionError, which catch (Exception) does not catch, so a disable
      // that succeeds fails the test.
      Assert.fail("Client should retry, disableTable is expected to fail.");
    } catch (Exception e) {
      Assert.assertTrue(e instanceof RetriesExhaustedException);
      return;
    } finally {
      // Runs even after the return in the catch, setting the flag back on the shared master for
      // the other test and teardown.
      TEST_UTIL.getHBaseCluster().getMaster().serviceStarted = true;
    }
  }

  private void resetPIDAndRestartMaster() throws IOException {
    MiniHBaseCluster hBaseCluster = TEST_UTIL.getHBaseCluster();

    // The tracker reset and the roll run on the live master before it is aborted, instead of being
    // stopped cleanly.
    hBaseCluster.getMaster().getWalProcedureStore().getStoreTracker().reset();
    hBaseCluster.getMaster().getWalProcedureStore().periodicRollForTesting();

    hBaseCluster.getMaster().abort("Aborting purposely");
    hBaseCluster.waitOnMaster(0);

    hBaseCluster.startMaster();
    // Blocks until the new master is active and ready, so callers can issue admin calls right
    // after this returns.
    hBaseCluster.waitForActiveAndReadyMaster();
  }
}
