/*
 * Checks that a peer cluster stops accepting replicated edits from source cluster ids on its
 * forbidden list, and accepts them again once the list is removed. Class setup gives each cluster
 * its own replication cluster id, then starts both clusters through the base class and opens one
 * Admin per cluster. The test and the per-test cleanup share these Admins. The single test writes
 * three rows on cluster 1 in three phases and compares row counts on both clusters after fixed
 * sleeps. After each test, peer "2" is removed if present and every table on both clusters is
 * dropped.
 */
package org.apache.hadoop.hbase.replication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ ReplicationTests.class, MediumTests.class })
public class TestReplicationWithForbiddenReplicationClusterIds extends TestReplicationBase {

  private static final Logger LOG = LoggerFactory
      .getLogger(TestReplicationWithForbiddenReplicationClusterIds.class);

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestReplicationWithForbiddenReplicationClusterIds.class);

  private static final byte[] famName = Bytes.toBytes("f1");
  private static final byte[] columnName = Bytes.toBytes("c1");
  // The timestamp suffix keeps the cluster ids and the table name distinct across runs.
  private static final String uniqueID = Long.toString(System.currentTimeMillis());
  // This string serves both as cluster 1's replication cluster id and as the id the test later
  // forbids on cluster 2.
  private static final String data = "sourceClusterReplication" + uniqueID;
  private static Admin admin1;
  private static Admin admin2;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // The test checks for the table on cluster 2 without ever creating it there.
    conf1.setBoolean("hbase.replication.sync.table.schema", true);
    conf1.setStrings("hbase.replication.cluster.id", new String[] { data });
    conf2.setStrings("hbase.replication.cluster.id", new String[] { "peerClusterReplication" + uniqueID });
    // The configuration changes above must come before this call, which brings up both clusters
    // with conf1 and conf2.
    TestReplicationBase.setUpBeforeClass();
    admin1 = utility1.getConnection().getAdmin();
    admin2 = utility2.getConnection().getAdmin();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // The Admins are closed before the base teardown shuts the clusters down.
    admin1.close();
    admin2.close();
    TestReplicationBase.tearDownAfterClass();
  }

  @After
  @Override
  public void tearDownBase() throws Exception {
    // Runs after each test in place of the base class cleanup.
    if (peerExist("2")) {
      hbaseAdmin.removeReplicationPeer("2");
    }
    // Every table listed on each cluster is dropped, not just the one this test created.
    cleanAllTable(admin1, admin1.listTableDescriptors());
    cleanAllTable(admin2, admin2.listTableDescriptors());
  }

  @Test
  public void testDataReplicationInPeerFromForbiddenClusters() throws Exception {
    TableName tableName =
        TableName.valueOf("testDataReplicationInPeerFromForbiddenClusters" + uniqueID);
    TableDescriptorBuilder td = TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(famName).build());
    utility1.getAdmin().createTable(td.build());
    utility1.waitUntilAllRegionsAssigned(tableName);
    Assert.assertTrue(utility1.getAdmin().tableExists(tableName));
    // The next assertion expects the table to exist on cluster 2 right after replication is
    // enabled here.
    utility1.getAdmin().enableTableReplication(tableName);

    Assert.assertTrue(utility2.getAdmin().tableExists(tableName));

    try (Table activeTable = utility1.getConnection().getTable(tableName)) {
    Put put = new Put("row1".getBytes());
    put.addColumn(famName, columnName, "v1".getBytes());
    activeTable.put(put);

    List<Result> activeTableRows = getTableRows(activeTable);
    Assert.assertEquals("Table row is not added yet", 1, activeTableRows.size());
    try (Table peerTable = utility2.getConnection().getTable(tableName)) {
    // This is a fixed wait, not a poll, so replication slower than ten seconds fails the assertion
    // below.
    Thread.sleep(10000); // wait for data sync
    List<Result> peerTableRows = getTableRows(peerTable);
    Assert.assertEquals("Tables rows are not replicated", 1, peerTableRows.size());

    // put cluster1 cluster id to forbidden list in peer cluster
    List<String> clusterIds = new ArrayList<>();
    clusterIds.add(data);
    // The id passed here equals the id set for cluster 1 in setup, so cluster 2 should reject its
    // edits from now on.
    admin2.setForbiddenReplicationClusterIds(clusterIds);

    // add a new row
    put = new Put("row2".getBytes());
    put.addColumn(famName, columnName, "v2".getBytes());
    activeTable.put(put);

    activeTableRows = getTableRows(activeTable);
    Assert.assertEquals("Table row is not added yet", 2, activeTableRows.size());

    Thread.sleep(10000); // wait for data sync
    // the second row is rejected by peer cluster, so the number of peer table rows is unmodified.
    peerTableRows = getTableRows(peerTable);
    // The count stays at 1 because row2 never reached cluster 2 while the source id was forbidden.
    Assert.assertEquals(
        "Tables rows are replicated from restricted sources",
        1,
        peerTableRows.size());

    // remove forbidden replication cluster from peer cluster2
    Thread.sleep(1000);
    // With the restriction lifted, new edits from cluster 1 should be accepted again.
    admin2.removeForbiddenReplicationClusterIds();
    put = new Put("row3".getBytes());
    put.addColumn(famName, columnName, "v3".getBytes());
    activeTable.put(put);

    activeTableRows = getTableRows(activeTable);
    Assert.assertEquals("Table row is not added yet", 3, activeTableRows.size());

    Thread.sleep(10000); // wait for data sync
    // all rows is consistent between active cluster and peer cluster
    peerTableRows = getTableRows(peerTable);
    // A count of 3 needs row2 as well as row3, so this expects the earlier rejected edit to arrive
    // once the list is removed.
    Assert.assertEquals(
        "Tables rows are replicated from restricted sources",
        3,
        peerTableRows.size());
    }
    }
  }


  // Runs a full scan with an empty Scan and loads every row into memory, so it only suits small
  // test tables.
  private List<Result> getTableRows(Table table) throws IOException {
    List<Result> rows = new ArrayList<>();
    Scan scan = new Scan();
    ResultScanner s = table.getScanner(scan);
    for (Result result : s) {
      rows.add(result);
    }
    s.close();
    return rows;
  }

  private void cleanAllTable(Admin admin, List<TableDescriptor> tableDescriptors) throws IOException{
    for (TableDescriptor td : tableDescriptors) {
      // deleteTable needs a disabled table, and disabling only happens when the table is enabled.
      if (admin.isTableEnabled(td.getTableName())) {
        admin.disableTable(td.getTableName());
      }
      admin.deleteTable(td.getTableName());
    }
  }
}
