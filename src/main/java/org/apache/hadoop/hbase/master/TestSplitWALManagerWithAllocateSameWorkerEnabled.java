/*
 * Runs WAL split worker allocation against a three-server mini cluster. The cluster splits WALs
 * through procedures rather than ZooKeeper coordination, prefers the WAL's own server as the split
 * worker, and allows one concurrent split per server. setup replaces the inherited fixture, so the
 * manager under test comes from a master built with these settings.
 */
package org.apache.hadoop.hbase.master;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.master.procedure.SplitWALProcedure;
import org.apache.hadoop.hbase.procedure2.ProcedureSuspendedException;
import org.apache.hadoop.hbase.testclassification.MasterTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ MasterTests.class, MediumTests.class })
public class TestSplitWALManagerWithAllocateSameWorkerEnabled extends TestSplitWALManager {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestSplitWALManagerWithAllocateSameWorkerEnabled.class);

  @Before
  @Override
  public void setup() throws Exception {
    TEST_UTIL = new HBaseTestingUtility();
    TEST_UTIL.getConfiguration().setBoolean("hbase.split.wal.zk.coordinated", false);
    TEST_UTIL.getConfiguration().setBoolean("hbase.master.allocate.wal.split.to.same.server",
        true);
    // With one splitter per server, each server can be acquired once before it is busy, so the
    // live-server test issues exactly one procedure per server and never expects suspension.
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.wal.max.splitters", 1);
    TEST_UTIL.startMiniCluster(3);
    master = TEST_UTIL.getHBaseCluster().getMaster();
    splitWALManager = master.getSplitWALManager();
    TABLE_NAME = TableName.valueOf(Bytes.toBytes("TestSplitWALManager"));
    FAMILY = Bytes.toBytes("test");
  }

  @Test
  public void testSplitWorkerAcquireWithLiveServerName() {
    List<ServerName> liveServers = new ArrayList<>();
    TEST_UTIL.getHBaseCluster().getRegionServerThreads()
        .forEach(t -> liveServers.add(t.getRegionServer().getServerName()));
    // One procedure per live region server; each carries the server it names, which the allocation
    // setting should hand back as its worker.
    List<SplitWALProcedure> testProcedures = new ArrayList<>(liveServers.size() + 1);
    for (int i = 0; i < liveServers.size(); i++) {
      testProcedures.add(new SplitWALProcedure("", liveServers.get(i)));
    }

    testProcedures.forEach(procedure -> {
      ServerName serverName = null;
      // ProcedureSuspendedException is checked, so it must be caught inside the lambda because
      // forEach cannot propagate it; it would mean no worker was free, and it becomes a test
      // failure.
      try {
        serverName = splitWALManager.acquireSplitWALWorker(procedure);
        Assert.assertNotNull(serverName);
        Assert.assertTrue(procedure.getServerName().equals(serverName));
      } catch (ProcedureSuspendedException e) {
        Assert.fail("ProcedureSuspendedException thrown: " + e);
      }
    });
  }

  @Test
  public void testSplitWorkerAcquireWithDummyServerName() throws ProcedureSuspendedException {
    ServerName dumyRS = ServerName.valueOf("192.168.1.199,58102,1319771740322");
    SplitWALProcedure splitWALProc = new SplitWALProcedure("", dumyRS);
    // This name was not taken from the cluster, so the test only asserts that some worker is
    // returned, not which one.
    ServerName worker = splitWALManager.acquireSplitWALWorker(splitWALProc);
    Assert.assertNotNull(worker);
  }
}
