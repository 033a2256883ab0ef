/*
 * Verifies that replication keeps delivering edits after the source region server rolls its WAL.
 * The test calls addPeer for a table named reptable and creates that table on both clusters, with
 * global replication scope only on the source side. It writes one row and waits for it on the
 * peer. It then rolls the WAL of the server hosting the table's region and waits until no
 * shipper's entry reader on that server is running. A second row written after that must then
 * reach the peer.
 */
package org.apache.hadoop.hbase.replication.regionserver;

import java.util.List;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.Waiter;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.replication.TestReplicationBase;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ MediumTests.class, ReplicationTests.class })
public class TestReplicationAfterLogRoll extends TestReplicationBase {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestReplicationAfterLogRoll.class);

  @Test
  public void testReplicationAfterLogRoll() throws Exception {
    TableName repTableName = TableName.valueOf("reptable");
    addPeer("1", repTableName);
    TableDescriptor tdRep = TableDescriptorBuilder.newBuilder(repTableName)
      .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(famName)
          .setScope(HConstants.REPLICATION_SCOPE_GLOBAL).build())
      .build();
    // The peer's copy uses the same name and family but no replication scope.
    TableDescriptor tdNoRep = TableDescriptorBuilder.newBuilder(repTableName)
      .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(famName).build())
      .build();
    UTIL1.getAdmin().createTable(tdRep);
    UTIL2.getAdmin().createTable(tdNoRep);
    Table table = UTIL1.getConnection().getTable(repTableName);
    Put put = new Put(Bytes.toBytes("aaa"));
    put.addColumn(famName, Bytes.toBytes("c"), Bytes.toBytes("value1"));
    table.put(put);
    Table repTable = UTIL2.getConnection().getTable(repTableName);
    waitForReplication(repTable, 1, 50);
    // The table is created without split keys, so it has a single region and the first location
    // names the server whose WAL must be rolled.
    ServerName serverOfRegion =
      UTIL1.getConnection().getRegionLocator(repTableName).getAllRegionLocations().get(0)
        .getServerName();
    hbaseAdmin.rollWALWriter(serverOfRegion);

    // we need to make sure that the replication reader to have read and ship the all data to
    // peer cluster, otherwise we can read nothing after we roll to a new wal file.
    Waiter.waitFor(UTIL1.getConfiguration(), 20000, () -> {
      List<ReplicationSourceInterface> sources = UTIL1.getHBaseCluster().getRegionServer(serverOfRegion).
          getReplicationSourceService().getReplicationManager().getSources();
      for (ReplicationSourceInterface rsi : sources) {
        // The cast gives access to workerThreads and each shipper's entryReader, which are read
        // directly here.
        ReplicationSource source = (ReplicationSource) rsi;
        // If any shipper's reader is still running, the lambda returns false and waitFor keeps
        // polling, for up to 20 seconds.
        if (source.workerThreads.values().stream()
          .anyMatch(shipper -> shipper.entryReader.isReaderRunning())) {
          return false;
        }
      }
      return true;
    });

    put = new Put(Bytes.toBytes("bbb"));
    put.addColumn(famName, Bytes.toBytes("c"), Bytes.toBytes("value2"));
    table.put(put);
    // A count of 2 on the peer shows that an edit written after the roll was shipped.
    waitForReplication(repTable, 2, 50);
  }
}
