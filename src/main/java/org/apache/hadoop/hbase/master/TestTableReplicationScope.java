/*
 * Checks the replication scope that the first cluster's master gives new tables when a replication
 * peer carries a replication.table.pattern setting. Each test creates tables through
 * createTableAndValidateReplicationScope, which asserts scope 1 for names the test expects to
 * match a peer's pattern and 0 otherwise. The tests cover adding a peer, updating one, removing it
 * and restarting the master. A third mini cluster, sharing the first one's ZooKeeper, is the
 * target of PEER_ID3. Namespaces are made once per class on all three clusters, and tearDownBase
 * drops peers and every table after each test so names such as table1 can be reused.
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfigBuilder;
import org.apache.hadoop.hbase.replication.TestReplicationBase;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Threads;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ReplicationTests.class, LargeTests.class})
public class TestTableReplicationScope extends TestReplicationBase {

  private static final Logger LOG = LoggerFactory.getLogger(TestTableReplicationScope.class);

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestTableReplicationScope.class);

  // Id of the extra peer that testReplicationScopeWhenPeerAdded points at the third cluster;
  // tearDownBase removes it when present.
  private static final String PEER_ID3 = "3";

  private static HBaseTestingUtility utility3;

  private static final byte[] FAMILY = Bytes.toBytes("f1");

  // Admins for the three clusters, opened once in setUpBeforeClass and closed in
  // tearDownAfterClass; tearDownBase uses all three to clean up.
  private static Admin admin1;
  private static Admin admin2;
  private static Admin admin3;


  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Set on CONF1 before the base setup runs, so the value is already in place while that setup
    // uses CONF1.
    CONF1.setBoolean("hbase.replication.sync.table.schema", true);
    TestReplicationBase.setUpBeforeClass();

    // third cluster shares the ZooKeeper ensemble of the first one under its own znode
    Configuration conf3 = HBaseConfiguration.create(CONF1);
    conf3.set("zookeeper.znode.parent", "/3");
    conf3.setInt("hbase.client.retries.number", 6);
    conf3.setBoolean("hbase.tests.use.shortcircuit.reads", false);
    utility3 = new HBaseTestingUtility(conf3);
    utility3.setZkCluster(UTIL1.getZkCluster());
    // Starts the third cluster with four region servers, so it has to follow setZkCluster for the
    // shared ensemble to be used.
    utility3.startMiniCluster(4);

    admin1 = UTIL1.getConnection().getAdmin();
    admin2 = UTIL2.getConnection().getAdmin();
    admin3 = utility3.getConnection().getAdmin();

    // Tables in ns1, ns2, user_ns or user_ns2 can only be created once their namespace exists; the
    // namespaces are never dropped, since tearDownBase deletes only tables.
    createNamespaceInAllCluster();
  }

  private static void createNamespaceInAllCluster() throws IOException {
    admin1.createNamespace(NamespaceDescriptor.create("ns1").build());
    admin1.createNamespace(NamespaceDescriptor.create("ns2").build());
    admin1.createNamespace(NamespaceDescriptor.create("user_ns").build());
    admin1.createNamespace(NamespaceDescriptor.create("user_ns2").build());

    admin2.createNamespace(NamespaceDescriptor.create("ns1").build());
    admin2.createNamespace(NamespaceDescriptor.create("ns2").build());
    admin2.createNamespace(NamespaceDescriptor.create("user_ns").build());
    admin2.createNamespace(NamespaceDescriptor.create("user_ns2").build());

    admin3.createNamespace(NamespaceDescriptor.create("ns1").build());
    admin3.createNamespace(NamespaceDescriptor.create("ns2").build());
    admin3.createNamespace(NamespaceDescriptor.create("user_ns").build());
    admin3.createNamespace(NamespaceDescriptor.create("user_ns2").build());
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    admin1.close();
    admin2.close();
    admin3.close();
    // The third cluster runs on the first cluster's ZooKeeper ensemble, and it is stopped before
    // the base teardown runs.
    utility3.shutdownMiniCluster();
    TestReplicationBase.tearDownAfterClass();
  }

  @Override
  @After
  public void tearDownBase() throws Exception {
    // Existence is checked first because a test may already have removed PEER_ID2
    // (testReplicationScopeWhenAllPeerRemoved), and only one test adds PEER_ID3.
    if (peerExist(PEER_ID2)) {
      hbaseAdmin.removeReplicationPeer(PEER_ID2);
    }
    if (peerExist(PEER_ID3)) {
      hbaseAdmin.removeReplicationPeer(PEER_ID3);
    }

    // Each cluster's own tables are listed and deleted so the next test can create the same names
    // again.
    cleanAllTable(admin1, admin1.listTableDescriptors());
    cleanAllTable(admin2, admin2.listTableDescriptors());
    cleanAllTable(admin3, admin3.listTableDescriptors());
  }

  @Test
  public void testReplicationScopeWhenPeerAdded() throws Exception {
    // Created before PEER_ID3 exists or any pattern is set, so scope 0 is expected.
    createTableAndValidateReplicationScope(TableName.valueOf("normalTableReplication"), false);

    // Entries are comma-separated namespace:table regular expressions. As the assertions below
    // expect, table1 is in default and starts with t, ns1:table1 matches ns1:.* and user_ns
    // matches .*ns, so these get 1. ns2 and user_ns2 end in 2 and match nothing, so they get 0.
    ReplicationPeerConfig rpc = ReplicationPeerConfig.newBuilder()
      .setClusterKey(utility3.getClusterKey()).setSerial(isSerialPeer())
      .putConfiguration("replication.table.pattern",
        "default:t.*,ns1:.*,.*ns:.*")
      .build();

    hbaseAdmin.addReplicationPeer(PEER_ID3, rpc);

    createTableAndValidateReplicationScope(TableName.valueOf("table1"), true);
    createTableAndValidateReplicationScope(TableName.valueOf("ns1:table1"), true);
    createTableAndValidateReplicationScope(TableName.valueOf("ns2:table1"), false);
    createTableAndValidateReplicationScope(TableName.valueOf("user_ns:table1"), true);
    createTableAndValidateReplicationScope(TableName.valueOf("user_ns2:table1"), false);
  }

  @Test
  public void testReplicationScopeWhenPeerUpdated() throws Exception {
    // table1 is checked only at creation, before the pattern is set, so it gets 0.
    createTableAndValidateReplicationScope(TableName.valueOf("table1"), false);

    ReplicationPeerConfig rpc = hbaseAdmin.getReplicationPeerConfig(PEER_ID2);
    ReplicationPeerConfigBuilder builder = ReplicationPeerConfig.newBuilder(rpc);
    builder.putConfiguration("replication.table.pattern",
      "default:t.*,ns1:.*,.*ns:.*");

    hbaseAdmin.updateReplicationPeerConfig(PEER_ID2, builder.build());

    createTableAndValidateReplicationScope(TableName.valueOf("table2"), true);
    // normalTableReplication is in default but does not start with t, so it stays at 0 even with
    // the pattern.
    createTableAndValidateReplicationScope(TableName.valueOf("normalTableReplication"), false);
    createTableAndValidateReplicationScope(TableName.valueOf("ns1:table1"), true);
    createTableAndValidateReplicationScope(TableName.valueOf("ns2:table1"), false);
    createTableAndValidateReplicationScope(TableName.valueOf("user_ns:table1"), true);
    createTableAndValidateReplicationScope(TableName.valueOf("user_ns2:table1"), false);
  }

  @Test
  public void testReplicationScopeWhenAllPeerRemoved() throws Exception {
    createTableAndValidateReplicationScope(TableName.valueOf("table1"), false);

    ReplicationPeerConfig rpc = hbaseAdmin.getReplicationPeerConfig(PEER_ID2);
    ReplicationPeerConfigBuilder builder = ReplicationPeerConfig.newBuilder(rpc);
    builder.putConfiguration("replication.table.pattern",
      "default:t.*,ns1:.*,.*ns:.*");

    hbaseAdmin.updateReplicationPeerConfig(PEER_ID2, builder.build());

    createTableAndValidateReplicationScope(TableName.valueOf("table2"), true);

    // With PEER_ID2 gone, table3 would still match default:t.* yet is expected to get 0, so the
    // pattern stops applying once its peer is removed.
    hbaseAdmin.removeReplicationPeer(PEER_ID2);

    createTableAndValidateReplicationScope(TableName.valueOf("table3"), false);
  }

  @Test
  public void testReplicationScopeWithMasterRestart() throws Exception {
    ReplicationPeerConfig rpc = hbaseAdmin.getReplicationPeerConfig(PEER_ID2);
    ReplicationPeerConfigBuilder builder = ReplicationPeerConfig.newBuilder(rpc);
    builder.putConfiguration("replication.table.pattern",
      "default:t.*,ns1:.*,.*ns:.*");

    hbaseAdmin.updateReplicationPeerConfig(PEER_ID2, builder.build());
    // table2 is checked before the restart; the checks after the restart show that the pattern
    // still applies to tables made by the new master.
    createTableAndValidateReplicationScope(TableName.valueOf("table2"), true);

    MiniHBaseCluster cluster = UTIL1.getHBaseCluster();
    LOG.info("\n\nShutting down HBase cluster");
    // Stops master 0 and waits for it to exit, then pauses five seconds before a new master is
    // started.
    cluster.stopMaster(0, false);
    cluster.waitOnMaster(0);
    LOG.info("\n\n Sleeping a bit before restarting the master");
    Threads.sleep(5000);

    // Set on the cluster configuration before startMaster so the new master waits for at least 2
    // region servers. It then waits up to 60000 ms for regions in transition before creating
    // tables.
    cluster.getConf().setInt(ServerManager.WAIT_ON_REGIONSERVERS_MINTOSTART, 2);
    cluster.startMaster();
    UTIL1.waitUntilNoRegionsInTransition(60000);

    createTableAndValidateReplicationScope(TableName.valueOf("normalTableReplication"), false);
    createTableAndValidateReplicationScope(TableName.valueOf("ns1:table1"), true);
    createTableAndValidateReplicationScope(TableName.valueOf("ns2:table1"), false);
    createTableAndValidateReplicationScope(TableName.valueOf("user_ns:table1"), true);
    createTableAndValidateReplicationScope(TableName.valueOf("user_ns2:table1"), false);
  }

  private void createTableAndValidateReplicationScope(TableName tableName, boolean success)
      throws IOException {
    // 1 is HBase's global replication scope and 0 the local one; success picks which of the two
    // every family must show.
    int scope = success ? 1 : 0;
    TableDescriptorBuilder td = TableDescriptorBuilder.newBuilder(tableName)
      .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(FAMILY).build());
    UTIL1.getAdmin().createTable(td.build());

    UTIL1.waitUntilAllRegionsAssigned(tableName);
    Assert.assertTrue(UTIL1.getAdmin().tableExists(tableName));

    // Every column family must carry the expected scope, which here means the single family f1.
    for (ColumnFamilyDescriptor cf : UTIL1.getAdmin().getDescriptor(tableName)
        .getColumnFamilies()) {
      Assert.assertEquals(scope, cf.getScope());
    }
  }

  private void cleanAllTable(Admin admin, List<TableDescriptor> tableDescriptors)
      throws IOException {
    for (TableDescriptor td : tableDescriptors) {
      // HBase deletes only disabled tables, and disabling an already disabled table fails, so only
      // enabled tables are disabled first.
      if (admin.isTableEnabled(td.getTableName())) {
        admin.disableTable(td.getTableName());
      }
      admin.deleteTable(td.getTableName());
    }
  }

  // TestReplicationBase keeps its own peerExist private.
  private boolean peerExist(String peerId) throws IOException {
    // Returns false when no peers are listed.
    return hbaseAdmin.listReplicationPeers().stream().anyMatch(p -> p.getPeerId().equals(peerId));
  }
}
