package org.apache.hadoop.hbase.client.replication;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.replication.TestReplicationBase;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Runs on the two clusters set up by TestReplicationBase. Namespace create, modify and delete on
 * cluster 1 are expected to reach cluster 2 only while the master's sync flag is true.
 */
@Category({ ReplicationTests.class, LargeTests.class})
public class TestNamespaceSchemaSyncToPeers extends TestReplicationBase {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestNamespaceSchemaSyncToPeers.class);

  private String NS_1 = "ns1";
  private String NS_2 = "ns2";

  private static Admin admin1;
  private static Admin admin2;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Enable sync namespace schema at the beginning, in some tests we may disable it specially.
    CONF1.setBoolean("hbase.replication.sync.namespace.schema", true);
    // The flag has to be in CONF1 before the base class starts the clusters, so the master starts
    // with namespace sync on.
    TestReplicationBase.setUpBeforeClass();
    admin1 = UTIL1.getConnection().getAdmin();
    admin2 = UTIL2.getConnection().getAdmin();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    admin1.close();
    admin2.close();
    TestReplicationBase.tearDownAfterClass();
  }

  @Override
  @Before
  public void setUpBase() throws Exception {
    // setUp replication peer
    if (!peerExist(PEER_ID2)) {
      ReplicationPeerConfig rpc =
        ReplicationPeerConfig.newBuilder()
            .setClusterKey(UTIL2.getClusterKey()).setSerial(isSerialPeer()).build();
      hbaseAdmin.addReplicationPeer(PEER_ID2, rpc);
    }

    // This writes to the running master's configuration. Several tests turn the flag off partway
    // through and expect the very next namespace call to skip the peer.
    UTIL1.getHBaseCluster().getMaster().getConfiguration()
        .setBoolean("hbase.replication.sync.namespace.schema", true);
  }

  @Override
  @After
  public void tearDownBase() throws Exception {
    // The peer is removed and sync is turned off before clean-up. Deletes on cluster 1 are not
    // expected to reach cluster 2, so each cluster is cleaned on its own.
    if (peerExist(PEER_ID2)) {
      hbaseAdmin.removeReplicationPeer(PEER_ID2);
    }
    UTIL1.getHBaseCluster().getMaster().getConfiguration()
        .setBoolean("hbase.replication.sync.namespace.schema", false);
    cleanAllNamespaces(admin1);
    cleanAllNamespaces(admin2);
  }

  @Test
  public void testCreateNamespaceReplication() throws Exception {
    // 2 = default and hbase.
    Assert.assertEquals(2, admin1.listNamespaceDescriptors().length);

    // The peer must not have ns1 beforehand, or the count of 3 on cluster 2 would not prove that
    // sync happened.
    try {
      admin2.getNamespaceDescriptor(NS_1);
      Assert.fail("Namespace " + NS_1 + " shouldn't exist in peer cluster");
    } catch (NamespaceNotFoundException e) {
      // Do nothing, just catch NamespaceNotFoundException when get ns1.
    }

    admin1.createNamespace(NamespaceDescriptor.create(NS_1).build());
    // 3 on both clusters (default, hbase, ns1); cluster 2 can only have received ns1 through sync.
    Assert.assertEquals(3, admin1.listNamespaceDescriptors().length);
    Assert.assertEquals(3, admin2.listNamespaceDescriptors().length);

    // Set it false, namespace sync shouldn't be work.
    UTIL1.getHBaseCluster().getMaster().getConfiguration()
        .setBoolean("hbase.replication.sync.namespace.schema", false);

    // Add ns2 but it will not sync to peer.
    admin1.createNamespace(NamespaceDescriptor.create(NS_2).build());
    // ns2 exists only on cluster 1: 4 there, still 3 on the peer.
    Assert.assertEquals(4, admin1.listNamespaceDescriptors().length);
    Assert.assertEquals(3, admin2.listNamespaceDescriptors().length);
  }

  @Test
  public void testCreateNamespaceReplicationWhenNamespaceExistInPeer() throws Exception {
    // ns1 is created on the peer first with no configuration, so the master's create, which adds a
    // key, has a different schema.
    admin2.createNamespace(NamespaceDescriptor.create(NS_1).build());

    NamespaceDescriptor.Builder builder =
        NamespaceDescriptor.create(NS_1).addConfiguration(
            "testCreateNamespaceReplicationWhenNamespaceExistInPeer", "hello");
    // Any Exception passes here; the test only requires that the create fails.
    try {
      admin1.createNamespace(builder.build());
      Assert.fail("Exception should be thrown since namespace already exist in peer with "
          + "different schema");
    } catch (Exception e) {
      // Do nothing, ns1 already exist on peer, but their schema not same.
    }

    // ns1 on the peer should keep its own schema.
    NamespaceDescriptor ns1DescInCluster1 = admin1.getNamespaceDescriptor(NS_1);
    // Even though the call threw, cluster 1 holds ns1 with "hello", while cluster 2 keeps its own
    // descriptor without the key.
    Assert.assertEquals("hello", ns1DescInCluster1
        .getConfigurationValue("testCreateNamespaceReplicationWhenNamespaceExistInPeer"));
    NamespaceDescriptor ns1DescInCluster2 = admin2.getNamespaceDescriptor(NS_1);
    Assert.assertNull(ns1DescInCluster2
        .getConfigurationValue("testCreateNamespaceReplicationWhenNamespaceExistInPeer"));

    // Create ns2 with the same namespace descriptor on master and peer.
    admin2.createNamespace(NamespaceDescriptor.create(NS_2).
        addConfiguration("testCreateNamespaceReplicationWhenNamespaceExistInPeer", "hello").build());
    // The descriptor matches the one already on the peer, so this create must succeed without
    // throwing.
    admin1.createNamespace(NamespaceDescriptor.create(NS_2).
        addConfiguration("testCreateNamespaceReplicationWhenNamespaceExistInPeer", "hello").build());
  }

  @Test
  public void testModifyNamespaceReplication() throws Exception {
    // Create ns1/ns2 on master
    admin1.createNamespace(NamespaceDescriptor.create(NS_1).build());
    NamespaceDescriptor.Builder builder = NamespaceDescriptor.create(NS_2).addConfiguration(
        "testModifyNamespaceReplication", "hello");
    admin1.createNamespace(builder.build());
    // Number of namespace is 4: default, hbase, ns1, ns2.
    Assert.assertEquals(4, admin1.listNamespaceDescriptors().length);
    // The peer count matching the master's shows that both creates were synced.
    Assert.assertEquals(4, admin2.listNamespaceDescriptors().length);

    NamespaceDescriptor ns1Desc = admin1.getNamespaceDescriptor(NS_1);
    Assert.assertNull(ns1Desc.getConfigurationValue("testModifyNamespaceReplication"));
    NamespaceDescriptor ns2Desc = admin1.getNamespaceDescriptor(NS_2);
    Assert.assertEquals("hello", ns2Desc.getConfigurationValue("testModifyNamespaceReplication"));

    // Only the fetched copies change here; nothing takes effect until modifyNamespace is called.
    ns1Desc.setConfiguration("testModifyNamespaceReplication", "HI");
    ns2Desc.setConfiguration("testModifyNamespaceReplication", "HELLO");
    admin1.modifyNamespace(ns1Desc);
    admin1.modifyNamespace(ns2Desc);

    Assert.assertEquals(4, admin1.listNamespaceDescriptors().length);
    Assert.assertEquals(4, admin2.listNamespaceDescriptors().length);

    // Values are read back from cluster 1 only.
    ns1Desc = admin1.getNamespaceDescriptor(NS_1);
    Assert.assertEquals("HI", ns1Desc.getConfigurationValue("testModifyNamespaceReplication"));
    ns2Desc = admin1.getNamespaceDescriptor(NS_2);
    Assert.assertEquals("HELLO", ns2Desc.getConfigurationValue("testModifyNamespaceReplication"));
  }

  // The peer's ns1 is made to differ first. The master's modify must then be rejected, yet cluster
  // 1 still keeps its new value.
  @Test
  public void testModifyNamespaceReplicationWhenNamespaceExistWithDiffSchema() throws Exception {
    // Create ns1 to master and peer.
    admin1.createNamespace(NamespaceDescriptor.create(NS_1).build());
    // Number of namespace is 3: default, hbase and ns1.
    Assert.assertEquals(3, admin1.listNamespaceDescriptors().length);
    Assert.assertEquals(3, admin2.listNamespaceDescriptors().length);

    // Modify ns1 in peer.
    NamespaceDescriptor peerNsDesc = admin2.getNamespaceDescriptor(NS_1);
    peerNsDesc.setConfiguration("testModifyNamespaceReplicationWhenNamespaceExistWithDiffSchema",
        "HI");
    admin2.modifyNamespace(peerNsDesc);
    peerNsDesc = admin2.getNamespaceDescriptor(NS_1);
    Assert.assertEquals("HI", peerNsDesc.
        getConfigurationValue("testModifyNamespaceReplicationWhenNamespaceExistWithDiffSchema"));

    // Modify ns1 in master cluster.
    NamespaceDescriptor nsDesc = admin1.getNamespaceDescriptor(NS_1);
    nsDesc.setConfiguration("testModifyNamespaceReplicationWhenNamespaceExistWithDiffSchema",
        "HELLO");
    try {
      admin1.modifyNamespace(nsDesc);
      Assert.fail("Exception should be thrown since namespace descriptor exist in peer with different"
          + "schema");
    } catch (Exception e) {
      //Do nothing, ns1 desc already exist on peer, but their schema not same.
    }

    // The master kept "HELLO" even though modifyNamespace threw.
    nsDesc = admin1.getNamespaceDescriptor(NS_1);
    Assert.assertEquals("HELLO",
        nsDesc.getConfigurationValue("testModifyNamespaceReplicationWhenNamespaceExistWithDiffSchema"));
  }

  @Test
  public void testDeleteNamespaceReplication() throws Exception {
    // Create ns1 and ns2 on master
    admin1.createNamespace(NamespaceDescriptor.create(NS_1).build());
    admin1.createNamespace(NamespaceDescriptor.create(NS_2).build());
    // Number of ns is 4: default, hbase, ns1 and ns2.
    Assert.assertEquals(4, admin1.listNamespaceDescriptors().length);
    Assert.assertEquals(4, admin2.listNamespaceDescriptors().length);

    // delete ns1 and expect ns2 still exist.
    admin1.deleteNamespace(NS_1);
    // 3 = default, hbase, ns2 on both clusters.
    Assert.assertEquals(3, admin1.listNamespaceDescriptors().length);
    Assert.assertEquals(3, admin2.listNamespaceDescriptors().length);

    // set reply-sync to false, ns2 should not be deleted on peer.
    UTIL1.getHBaseCluster().getMaster().getConfiguration()
        .setBoolean("hbase.replication.sync.namespace.schema", false);

    // With sync off, this delete stays local: 2 namespaces remain on cluster 1 and 3 on the peer.
    admin1.deleteNamespace(NS_2);
    Assert.assertEquals(2, admin1.listNamespaceDescriptors().length);
    Assert.assertEquals(3, admin2.listNamespaceDescriptors().length);
  }

  // Deletes every namespace except default and hbase, which brings the count back to the 2 that
  // each test starts from.
  private void cleanAllNamespaces(Admin admin) throws IOException {
    for (NamespaceDescriptor nsd : admin.listNamespaceDescriptors()) {
      if (!NamespaceDescriptor.DEFAULT_NAMESPACE.getName().equals(nsd.getName()) &&
          !NamespaceDescriptor.SYSTEM_NAMESPACE.getName().equals(nsd.getName())) {
        admin.deleteNamespace(nsd.getName());
      }
    }
  }

  // TestReplicationBase keeps its own peerExist private.
  private boolean peerExist(String peerId) throws IOException {
    return hbaseAdmin.listReplicationPeers().stream().anyMatch(p -> p.getPeerId().equals(peerId));
  }
}
