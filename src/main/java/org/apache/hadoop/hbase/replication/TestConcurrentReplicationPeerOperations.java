/*
 * Runs two mini clusters that share one ZooKeeper (parent znodes /1 and /2) and cluster 1's DFS,
 * then on cluster 1 adds a replication peer for cluster 2 with TestReplicationEndPoint. That
 * endpoint sets the volatile isEndPointCreated flag in its constructor and then sleeps for one
 * second. The test spins on the flag so that the asynchronous disable is requested while the
 * endpoint is still being built. It then polls until the peer shows as disabled and asserts that
 * cluster 1 still has its one region server.
 */
package org.apache.hadoop.hbase.replication;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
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

@Category({ ReplicationTests.class, MediumTests.class })
public class TestConcurrentReplicationPeerOperations {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestConcurrentReplicationPeerOperations.class);

  private static final Logger LOG =
      LoggerFactory.getLogger(TestConcurrentReplicationPeerOperations.class);
  private static Configuration conf1 = HBaseConfiguration.create();
  private static HBaseTestingUtility utility1;
  private static Configuration conf2;
  private static HBaseTestingUtility utility2;
  // Written by the endpoint constructor on a region-server thread and read by the test thread,
  // hence volatile.
  private static volatile boolean isEndPointCreated = false;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    //configure utility1
    conf1.setInt("hfile.format.version", 3);
    // Separate parent znodes let both clusters use the same ZooKeeper ensemble without clashing.
    conf1.set("zookeeper.znode.parent", "/1");

    UserGroupInformation.setConfiguration(conf1);
    utility1 = new HBaseTestingUtility(conf1);
    utility1.startMiniZKCluster();
    MiniZooKeeperCluster miniZK = utility1.getZkCluster();
    // Re-read after ZooKeeper starts; conf2 is copied from it next, so it starts from the
    // utility's updated settings.
    conf1 = utility1.getConfiguration();
    LOG.info("Setup first Zk");

    //configure utility2
    conf2 = HBaseConfiguration.create(conf1);
    conf2.setInt("hfile.format.version", 3);
    conf2.set("zookeeper.znode.parent", "/2");

    conf2.setInt("hbase.client.retries.number", 6);
    utility2 = new HBaseTestingUtility(conf2);
    // Reuses cluster 1's ZooKeeper instead of starting a second one.
    utility2.setZkCluster(miniZK);
    LOG.info("Setup second Zk");

    utility1.startMiniCluster(1);
    // Cluster 2 runs on cluster 1's DFS, so cluster 1 has to start first.
    utility2.setDFSCluster(utility1.getDFSCluster(), false);
    utility2.startMiniCluster(1);
  }

  /**
   * Disables a peer whose replication endpoint is slow to initialize and checks that the
   * region server stays alive.
   */
  @Test
  public void testDisablePeerRemovePeerConcurrency()
      throws IOException, InterruptedException {
    //add new replication peer
    ReplicationPeerConfig.ReplicationPeerConfigBuilderImpl builder =
        new ReplicationPeerConfig.ReplicationPeerConfigBuilderImpl();
    builder.setClusterKey(utility2.getClusterKey());
    builder.setReplicationEndpointImpl(TestReplicationEndPoint.class.getName());
    ReplicationPeerConfig peerConfig = builder.build();
    utility1.getAdmin().addReplicationPeer("2", peerConfig);
    // The flag is set before the constructor sleeps, so the disable below is requested during that
    // one-second delay.
    while(!isEndPointCreated) {
      Thread.sleep(1);
    }
    Future<Void> voidFuture = utility1.getAdmin().disableReplicationPeerAsync("2");
    // The loop also ends if the future completes or no region server is left alive, so the break
    // is not the only way out.
    while (!voidFuture.isDone() && utility1.getHBaseCluster().getNumLiveRegionServers() != 0) {
      List<ReplicationPeerDescription> peerDescriptionList =
          utility1.getAdmin().listReplicationPeers();
      if (peerDescriptionList.size() == 1 && !peerDescriptionList.get(0).isEnabled()) {
        //wait 2 seconds
        Thread.sleep(2000);
        break;
      }
    }
    // Cluster 1 was started with one region server, so 1 means that server survived the disable.
    Assert.assertEquals(1, utility1.getHBaseCluster().getNumLiveRegionServers());
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Cluster 2 is shut down first because it runs on cluster 1's DFS.
    utility2.shutdownMiniCluster();
    utility1.setDFSCluster(null, false);
    utility1.shutdownMiniCluster();
  }

  /**
   * Replication endpoint that delays its construction by one second.
   */
  public static class TestReplicationEndPoint extends HBaseReplicationEndpoint {
    public TestReplicationEndPoint() {
      isEndPointCreated = true;
      try {
        // An interrupt only shortens the delay; the flag is already set.
        Thread.sleep(1000);
      } catch (InterruptedException ignored) {
      }
    }

    @Override
    public boolean replicate(ReplicateContext replicateContext) {
      // Reports every batch as not replicated.
      return false;
    }
  }
}
