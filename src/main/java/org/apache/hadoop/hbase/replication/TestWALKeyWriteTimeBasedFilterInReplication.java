/*
 * Checks that when a replication peer is removed and then added again, the peer receives only
 * edits written after it was re-added. Two rows are written and confirmed on the peer, the peer is
 * removed, and both tables are emptied. Then the peer is re-added and one new row is written. The
 * peer must end up holding exactly that row.
 */
package org.apache.hadoop.hbase.replication;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(MediumTests.class)
public class TestWALKeyWriteTimeBasedFilterInReplication extends TestReplicationBase {

  @Test
  public void testOldTableDataReplicationUponPeerReAddition()
      throws InterruptedException, IOException, ReplicationException {
    Put put = new Put(row);
    put.addColumn(famName, "c1".getBytes(), "v1".getBytes());
    Put put11 = new Put(("row2").getBytes());
    put11.addColumn(famName, "c1".getBytes(), "v2".getBytes());
    try {
      htable1.put(put);
      htable1.put(put11);
    } catch (IOException e) {
      e.printStackTrace();
      Assert.fail("put to source table should pass always");
    }

    // Polls at most nine times, 500 ms apart, because the pass with i == 9 fails before counting.
    // For example, if the count first reaches 2 on the third poll, the loop breaks there.
    for (int i = 0; i < 10; i++) {
      if (i == 9) {
        Assert.fail("Waited too much time for put replication");
      }
      int count = UTIL2.countRows(htable2);
      if (count >= 2) {
        Assert.assertTrue("data replicated to peer for 2 rows", count == 2);
        break;
      }
      System.out.println("Rows still not available in peer table");
      Thread.sleep(500);
    }

    // Removing peer id "2" stops shipping edits; the sleep gives the source time to wind down
    // before the tables are emptied.
    admin.removePeer("2");
    Thread.sleep(5000);

    // Each cluster is truncated through its own connection, with splits not preserved, so both
    // sides hold zero rows before the peer returns.
    try (Connection connection1 = ConnectionFactory.createConnection(CONF1);
        Admin admin1 = connection1.getAdmin()) {
      admin1.disableTable(tableName);
      admin1.truncateTable(tableName, false);
    }
    try (Connection connection2 = ConnectionFactory.createConnection(CONF2);
        Admin admin2 = connection2.getAdmin()) {
      admin2.disableTable(tableName);
      admin2.truncateTable(tableName, false);
    }
    Assert.assertTrue("table data should be deleted from source", UTIL1.countRows(htable1) == 0);
    Assert.assertTrue("table data should be deleted from peer", UTIL2.countRows(htable2) == 0);
    // The peer is rebuilt from UTIL2's cluster key so it points at the same destination cluster as
    // before.
    admin.addPeer("2", ReplicationPeerConfig.newBuilder().setClusterKey(UTIL2.getClusterKey()).build());
    Thread.sleep(1000);

    Put put21 = new Put(("row33").getBytes());
    put21.addColumn(famName, "c1".getBytes(), "v33".getBytes());
    htable1.put(put21);

    Assert.assertTrue("table data should be deleted from source", UTIL1.countRows(htable1) == 1);

    // Waits 5 s between polls. A count above 1 means rows from before the peer was removed were
    // shipped again, so only a count of exactly 1 passes.
    for (int i = 0; i < 10; i++) {
      if (i == 9) {
        Assert.fail("Waited too much time for put replication");
      }
      int count = UTIL2.countRows(htable2);
      if (count < 1) {
        System.out.println("Rows still not available in peer table");
        Thread.sleep(5000);
        continue;
      }
      if (count > 1) {
        Assert.fail("peer table row count should not be > 1");
      } else {
        Assert.assertTrue("data replicated to peer for 2 rows", count == 1);
        break;
      }
    }
  }
}
