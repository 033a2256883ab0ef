/*
 * Checks that after a replication peer is removed and both tables are truncated, re-adding the
 * peer ships only rows written afterwards, so the earlier writes do not reappear on the peer. The
 * source configuration turns on the WAL-key write-time filter flag before the shared base setup
 * runs. The test then writes two rows and polls until the peer shows both. It removes peer "2",
 * empties the table on each cluster, adds the peer again with the same cluster key, writes one row
 * and polls until the peer holds exactly one row.
 */
package org.apache.hadoop.hbase.replication;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({MediumTests.class, ReplicationTests.class})
public class TestWALKeyWriteTimeBasedFilter extends TestReplicationBase {
    private static Logger LOG = LoggerFactory.getLogger(TestWALKeyWriteTimeBasedFilter.class);


    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // The flag is set before delegating to the base setup, so it is already in CONF1 when that
        // setup runs.
        CONF1.setBoolean("hbase.replication.walKeyWriteTime.filter.enabled",
          true);
        TestReplicationBase.setUpBeforeClass();
    }

    @ClassRule
    public static final HBaseClassTestRule CLASS_RULE =
            HBaseClassTestRule.forClass(TestWALKeyWriteTimeBasedFilter.class);

    @Test(timeout=300000)
    public void testOldTableDataReplicationUponPeerReAddition() throws InterruptedException,
            IOException, ReplicationException {
        Put put = new Put(row);
        put.addColumn(famName, "c1".getBytes(), "v1".getBytes());
        htable1.put(put);

        put = new Put("row2".getBytes());
        put.addColumn(famName, "c1".getBytes(), "v2".getBytes());
        htable1.put(put);

        // The iteration with i == 49 fails before counting, so the peer gets 49 rounds of 500 ms,
        // about 24.5 seconds, to show both rows.
        for (int i = 0; i < 50; i++) {

            if (i == 49) {
                Assert.fail("Waited too much time for put replication.");
            }
            int count  = UTIL2.countRows(htable2);
            // Polling stops at two or more rows, and the assert then demands exactly two, so any
            // extra row on the peer fails here rather than looping.
            if (count >= 2) {
                Assert.assertTrue("Replicated rows count don't match with source cluster table row " +
                        "count", count == 2);
                break;
            } else {
                LOG.debug("Rows are not yet replicated to peer cluster table");
                Thread.sleep(500);
            }
        }

        hbaseAdmin.removeReplicationPeer("2");
        try (Connection conn1  = ConnectionFactory.createConnection(CONF1);
             Admin admin1 = conn1.getAdmin()) {
            // truncateTable needs the table disabled first; passing false does not preserve the
            // existing split points.
            admin1.disableTable(tableName);
            admin1.truncateTable(tableName, false);
        }

        Assert.assertTrue("Table should be truncated from source cluster",
                UTIL1.countRows(htable1)==0);

        try (Connection conn2  = ConnectionFactory.createConnection(CONF2);
             Admin admin2 = conn2.getAdmin()) {
            admin2.disableTable(tableName);
            admin2.truncateTable(tableName, false);
        }
        Assert.assertTrue("Table should be truncated from peer cluster",
                UTIL2.countRows(htable2)==0);

        // The peer comes back with the same id and cluster key, and with the serial setting
        // reported by isSerialPeer.
        ReplicationPeerConfig peerConfig = ReplicationPeerConfig.newBuilder().setClusterKey(UTIL2
                .getClusterKey()).setSerial(isSerialPeer()).build();
        hbaseAdmin.addReplicationPeer("2", peerConfig);

        put = new Put("row3".getBytes());
        put.addColumn(famName, "c1".getBytes(), "v33".getBytes());
        htable1.put(put);
        Assert.assertTrue("table data should be deleted from source", UTIL1.countRows(htable1) == 1);

        // This poll sleeps 5 seconds per round, so 49 rounds allow up to 245 seconds within the
        // 300 second timeout; exactly one row shows the two pre-truncation rows were not shipped
        // again.
        for (int i = 0; i < 50; i++) {
            if (i == 49) {
                Assert.fail("Waited too much time for put replication");
            }

            int count = UTIL2.countRows(htable2);
            if (count >= 1) {
                Assert.assertTrue("Replicated rows count don't match with source cluster table row " +
                        "count", count == 1);
                break;
            } else {
                LOG.debug("Rows are not yet replicated to peer cluster table");
                Thread.sleep(5000);
            }
        }
    }
}
