/*
 * Checks that rows of the hbase:acl system table reach a peer cluster. Two secured mini clusters
 * with AccessController share one ZooKeeper, and cluster 1 has peer "2" pointing at cluster 2.
 * Cluster 1 also names SystemTableWALEntryFilterAllowACL as its system-table WAL entry filter. The
 * test waits until hbase:acl exists on both clusters, enables its replication and grants READ to
 * user1. It then polls cluster 2 until the table holds one row of two cells. Finally it compares
 * the row counts of both clusters and the value stored for the user under family "l".
 */
package org.apache.hadoop.hbase.replication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.access.AccessControlClient;
import org.apache.hadoop.hbase.security.access.AccessController;
import org.apache.hadoop.hbase.security.access.Permission;
import org.apache.hadoop.hbase.security.access.SecureTestUtil;
import org.apache.hadoop.hbase.security.access.TestAccessController;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests that the hbase:acl system table is replicated to a peer cluster.
 */
@Category({LargeTests.class, ReplicationTests.class})
public class TestReplicationSystemTableWALEntry {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestReplicationSystemTableWALEntry.class);

  // 120000 ms, or two minutes, for each table-existence wait and for the replication wait.
  private static final int WAIT_TIME = 120000;
  private static final Logger LOG =
      LoggerFactory.getLogger(TestReplicationSystemTableWALEntry.class);
  private static Configuration conf1 = HBaseConfiguration.create();
  private static Configuration conf2;
  private static HBaseTestingUtility utility1;
  private static HBaseTestingUtility utility2;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    //configure utility1
    conf1.setInt("hfile.format.version", 3);
    conf1.set("zookeeper.znode.parent", "/1");
    conf1.setInt("hbase.hfile.compaction.discharger.thread.count", 1);
    conf1.setInt("hbase.master.procedure.threads", 2);

    // AccessController on the master and on the regions is what makes a grant write cells to
    // hbase:acl.
    conf1.set("hbase.coprocessor.master.classes", AccessController.class.getName());
    conf1.set("hbase.coprocessor.region.classes", AccessController.class.getName());

    conf1.set("hadoop.security.group.mapping",
      TestAccessController.MyShellBasedUnixGroupsMapping.class.getName());

    // The test depends on edits to hbase:acl passing the filter named by this key so that they
    // reach the peer.
    conf1.set("hbase.replication.filter.systemWALEntryFilter",
      SystemTableWALEntryFilterAllowACL.class.getName());

    UserGroupInformation.setConfiguration(conf1);
    SecureTestUtil.enableSecurity(conf1);

    utility1 = new HBaseTestingUtility(conf1);
    utility1.startMiniZKCluster();
    MiniZooKeeperCluster miniZK = utility1.getZkCluster();
    // Re-read after ZooKeeper starts; conf2 is copied from it below.
    conf1 = utility1.getConfiguration();
    LOG.info("Setup first Zk");

    //configure utility2
    conf2 = HBaseConfiguration.create(conf1);
    conf2.setInt("hfile.format.version", 3);
    conf2.set("zookeeper.znode.parent", "/2");

    conf2.setInt("hbase.client.retries.number", 6);
    conf2.setBoolean("dfs.support.append", true);
    conf2.setBoolean("hbase.tests.use.shortcircuit.reads", false);
    utility2 = new HBaseTestingUtility(conf2);
    // Cluster 2 reuses cluster 1's ZooKeeper under parent /2.
    utility2.setZkCluster(miniZK);
    LOG.info("Setup second Zk");

    utility1.startMiniCluster(2);
    utility2.startMiniCluster(2);

    ReplicationPeerConfig.ReplicationPeerConfigBuilderImpl builder =
        new ReplicationPeerConfig.ReplicationPeerConfigBuilderImpl();
    builder.setClusterKey(utility2.getClusterKey());
    ReplicationPeerConfig peerConfig = builder.build();
    // The peer is added only once both clusters are running; it sets no endpoint class, only
    // cluster 2's key.
    utility1.getAdmin().addReplicationPeer("2", peerConfig);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    utility2.shutdownMiniCluster();
    utility1.shutdownMiniCluster();
  }

  @Test(timeout=300000)
  public void testSystemTablesAreReplicated() throws Throwable {
    // Waits for hbase:acl on both clusters so that the steps below run against existing tables.
    assertACLTablesAreCreated();

    //Enable replication for hbase:acl
    utility1.getAdmin().enableTableReplication(TableName.valueOf("hbase", "acl"));

    //grant permission to user1, this will add some cells to hbase:acl table
    String user = "user1";
    // A test user with no groups; only its short name is used, as the grant target.
    User testUserPerms = User.createUserForTesting(conf1, user, new String[0]);
    AccessControlClient.grant(utility1.getConnection(), testUserPerms.getShortName(),
        Permission.Action.READ);

    //read concerned table data
    List<Result> cluster1ACLData = scanData(utility1.getConnection());

    //Check there are some acl in remote cluster also.
    Table table = utility2.getConnection().getTable(TableName.valueOf("hbase", "acl"));
    // The table handle is closed right after polling, whatever the result.
    boolean aclDataReplicated = isACLDataReplicated(table, WAIT_TIME);
    table.close();
    Assert.assertTrue("ACL data is not replicated on the peer cluster", aclDataReplicated);
    //read concerned table data
    List<Result> cluster2ACLData = scanData(utility2.getConnection());

    // Equal row counts are required on top of the polling check, which looks only at the first
    // row.
    Assert.assertEquals("ACL table is not replicated properly",
        cluster1ACLData.size(), cluster2ACLData.size());
    // Compares the first value found for the user in each cluster; both must be non-null and
    // equal.
    String acl1 = getACL(cluster1ACLData, user);
    String acl2 = getACL(cluster2ACLData, user);

    Assert.assertNotNull(acl1);
    Assert.assertNotNull(acl2);
    Assert.assertEquals("Replicated ACL content is not same", acl1, acl2);
  }

  private void assertACLTablesAreCreated() throws IOException {
    //Assert hbase:acl  table is created on both cluster
    Assert.assertTrue("cluster1 does not have hbase:acl table",
        waitACLTableCreation(utility1.getConnection(), WAIT_TIME));
    Assert.assertTrue("cluster2 does not have hbase:acl table",
        waitACLTableCreation(utility2.getConnection(), WAIT_TIME));
  }

  // Walks the results in scan order and returns the first non-null value in column "l" with the
  // user name as qualifier; when no row has that cell it returns null.
  private String getACL(List<Result> results, String user) {
    for (Result r : results) {
      LOG.info("Result={}", r.toString());
      String acl = Bytes.toString(r.getValue("l".getBytes(),
          user.getBytes()));
      if(acl != null) {
        return acl;
      }
    }
    return null;
  }

  // Opens a fresh scanner on every poll and fetches only the first row. If that row is absent or
  // has a different cell count, the method checks the deadline and sleeps 250 ms before trying
  // again. With the two-minute timeout that allows roughly 480 polls, and one more scan runs after
  // the deadline before it returns false.
  private boolean isACLDataReplicated(Table table, long timeout)
      throws IOException, InterruptedException {
    long start = System.currentTimeMillis();
    while (true) {
      Scan scan = new Scan();
      ResultScanner scanner = table.getScanner(scan);
      Result[] res = scanner.next(1);
      scanner.close();
      // Expect one row in the ACL table holding two cells.
      if (res.length == 1 && res[0].listCells().size() == 2) {
        return true;
      }
      if(System.currentTimeMillis() > start + timeout) {
        //timeout
        return false;
      }
      Thread.sleep(250);
    }
  }

  // Polls tableExists every 250 ms with a new Admin, which try-with-resources closes each time,
  // until the table appears or the timeout passes. An interrupt during the sleep is swallowed, so
  // only the timeout ends the loop early.
  private boolean waitACLTableCreation(Connection connection, long timeout) throws IOException {
    long start = System.currentTimeMillis();
    TableName acl = TableName.valueOf("hbase", "acl");
    while (true) {
      boolean tableExists;
      try (Admin admin = connection.getAdmin()) {
        tableExists = admin.tableExists(acl);
      }
      if(tableExists) {
        return true;
      }
      if(System.currentTimeMillis() > start + timeout) {
        //timeout
        return false;
      }
      try {
        Thread.sleep(250);
      } catch (InterruptedException e) {
        //ignore
      }
    }
  }

  // Reads every row of hbase:acl into memory with a full scan, then closes the scanner and the
  // table before returning.
  private List<Result> scanData(Connection connection) throws IOException {
    Table table = connection.getTable(TableName.valueOf("hbase", "acl"));
    Scan scan = new Scan();
    List<Result> results = new ArrayList<>();
    ResultScanner scanner = table.getScanner(scan);
    // next() returns null at the end of the scan, which ends the loop.
    for (Result result = scanner.next(); result != null; result = scanner.next()) {
      results.add(result);
    }
    scanner.close();
    table.close();
    return results;
  }
}
