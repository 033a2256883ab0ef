/*
 * Checks how table schema changes on the source cluster reach its replication peer, with the flags
 * that switch this on set in CONF1 before the base class starts both clusters. Setup then opens
 * one connection and admin per cluster, creates the test namespace on both and adds one peer that
 * replicates all user tables. Each test builds tables on the source through admin1 and reads the
 * peer through admin2 to assert which creates, column family changes, deletes and truncates show
 * up there. After each test both tables are dropped on both clusters, and class teardown removes
 * the namespace, the peer and the client handles before the base teardown.
 */
package org.apache.hadoop.hbase.client.replication;

import static org.apache.hadoop.hbase.HConstants.REPLICATION_SCOPE_GLOBAL;
import static org.apache.hadoop.hbase.HConstants.REPLICATION_SCOPE_LOCAL;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.replication.TestReplicationBase;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({LargeTests.class, ReplicationTests.class})
public class TestSyncTableSchemaWithScopeForPeers extends TestReplicationBase {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestSyncTableSchemaWithScopeForPeers.class);

  // The only peer id used; clearPeers removes just this one, so any other peer on the source is
  // left alone.
  static final String ID_FIRST = "1";
  static final String TEST_NAMESPACE_STR = "test_ns";
  // Both test tables live in this namespace, so it must exist on both clusters before any table is
  // created and can only be deleted once tearDownBase has dropped the tables.
  static final NamespaceDescriptor TEST_NAMESPACE = NamespaceDescriptor.create(TEST_NAMESPACE_STR).build();
  static final TableName TEST_TABLE_NAME1 = TableName.valueOf(TEST_NAMESPACE_STR, "test_table1");
  static final TableName TEST_TABLE_NAME2 = TableName.valueOf(TEST_NAMESPACE_STR, "test_table2");
  static final byte[] COLUMN_FAMILY = Bytes.toBytes("f1");
  static final byte[] NEW_COLUMN_FAMILY1 = Bytes.toBytes("new_f2");
  static final byte[] NEW_COLUMN_FAMILY2 = Bytes.toBytes("new_f3");

  // Leaves the family's replication scope unset, unlike htd2, which is what separates the two
  // create tests.
  private TableDescriptor htd1 = TableDescriptorBuilder.newBuilder(TEST_TABLE_NAME1)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(COLUMN_FAMILY).build()).build();

  // Same family name as htd1 but with global scope, on a second table name so it never clashes
  // with htd1.
  private TableDescriptor htd2 = TableDescriptorBuilder.newBuilder(TEST_TABLE_NAME2)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(COLUMN_FAMILY)
                  .setScope(REPLICATION_SCOPE_GLOBAL).build()).build();

  // Reuses TEST_TABLE_NAME1 with a global-scope family plus new_f2 with scope unset; safe because
  // tearDownBase drops that table after every test.
  private TableDescriptor htd3 = TableDescriptorBuilder.newBuilder(TEST_TABLE_NAME1)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(COLUMN_FAMILY)
                  .setScope(REPLICATION_SCOPE_GLOBAL).build())
          .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(NEW_COLUMN_FAMILY1).build())
          .build();

  // Static and shared by all tests: opened once in setUpBeforeClass and closed in
  // tearDownAfterClass; the truncate test also takes Table handles from them.
  static Connection connection1;
  static Connection connection2;
  static Admin admin1;
  static Admin admin2;

  // The order matters: namespaces go while the admins are still open, admins close before the
  // connections that made them, and the base teardown runs last.
  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    admin1.deleteNamespace(TEST_NAMESPACE_STR);
    admin2.deleteNamespace(TEST_NAMESPACE_STR);
    clearPeers();
    admin1.close();
    admin2.close();
    connection1.close();
    connection2.close();
    TestReplicationBase.tearDownAfterClass();
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // These flags have to be in CONF1 before the base class starts the clusters.
    CONF1.setBoolean("hbase.replication.sync.table.schema", true);
    // With create-time sync off, the create tests assert that a plain table is not copied on
    // create, while a table with a global-scope family is.
    CONF1.setBoolean("hbase.replication.sync.table.schema.on.create", false);
    CONF1.setBoolean("hbase.replication.sync.table.schema.on.delete", true);
    // The base class reads CONF1 here, so any flag set after this call would not reach the started
    // master.
    TestReplicationBase.setUpBeforeClass();

    connection1 = ConnectionFactory.createConnection(CONF1);
    connection2 = ConnectionFactory.createConnection(CONF2);
    admin1 = connection1.getAdmin();
    admin2 = connection2.getAdmin();

    // The namespace is created on the peer too, since schema sync on the peer places tables into
    // this namespace.
    admin1.createNamespace(TEST_NAMESPACE);
    admin2.createNamespace(TEST_NAMESPACE);
    // make sure the peers are all cleared up before starting
    clearPeers();

    // set up one replication peer that replicates all user tables
    ReplicationPeerConfig rpc =
        ReplicationPeerConfig.newBuilder()
            .setClusterKey(UTIL2.getClusterKey())
            .setReplicateAllUserTables(true)
            .build();

    // Added once for the whole class because setUpBase is empty; replicating all user tables means
    // every test table is covered without a per-table config.
    admin1.addReplicationPeer(ID_FIRST, rpc);
  }

  // Removes the peer only if it is listed, so calling this both before setup and in teardown never
  // fails on a missing peer.
  protected static void clearPeers() throws IOException {
    if (peerExist(admin1, ID_FIRST)) {
      admin1.removeReplicationPeer(ID_FIRST);
    }
  }

  // Calls equals on the argument rather than on the listed id, so peerId must not be null but a
  // listed null id does not throw.
  private static boolean peerExist(Admin admin, String peerId) throws IOException {
    return admin.listReplicationPeers().stream().anyMatch(p -> peerId.equals(p.getPeerId()));
  }

  // Left empty so the base class's per-test peer setup does not run on top of the peer added in
  // setUpBeforeClass.
  @Override
  @Before
  public void setUpBase() throws Exception {
    // override the init function in super class of TestReplicationBase; the peer is added once
    // in setUpBeforeClass.
  }

  // Drops both tables on both clusters whether or not sync already did, so every test starts with
  // neither table present anywhere.
  @Override
  @After
  public void tearDownBase() throws Exception {
    UTIL1.deleteTableIfAny(TEST_TABLE_NAME1);
    UTIL1.deleteTableIfAny(TEST_TABLE_NAME2);
    UTIL2.deleteTableIfAny(TEST_TABLE_NAME1);
    UTIL2.deleteTableIfAny(TEST_TABLE_NAME2);
  }

  // The family here has no scope set, so the table must not appear on the peer until
  // enableTableReplication copies it there.
  @Test
  public void testCreateTableReplication() throws IOException {
    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME1), false);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME1), false);

    admin1.createTable(htd1);

    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME1), true);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME1), false);

    admin1.enableTableReplication(TEST_TABLE_NAME1);

    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME1), true);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME1), true);
  }

  // htd2's family has global scope, so the test expects the peer table to exist right after create
  // even though create-time sync is off.
  @Test
  public void testCreateTableWithScopeReplication() throws IOException {
    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME2), false);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME2), false);

    admin1.createTable(htd2);

    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME2), true);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME2), true);
  }

  // Replication is enabled first so the table exists on the peer; then both a local-scope and a
  // global-scope family are expected to reach it.
  @Test
  public void testAddColumnFamilyWithScopeReplication() throws IOException {
    admin1.createTable(htd1);
    admin1.enableTableReplication(TEST_TABLE_NAME1);

    ColumnFamilyDescriptor hcd1 = ColumnFamilyDescriptorBuilder
            .newBuilder(NEW_COLUMN_FAMILY1)
            .setMaxVersions(5)
            .setMinVersions(5)
            .setScope(REPLICATION_SCOPE_LOCAL)
            .build();

    ColumnFamilyDescriptor hcd2 = ColumnFamilyDescriptorBuilder
            .newBuilder(NEW_COLUMN_FAMILY2)
            .setMaxVersions(5)
            .setMinVersions(5)
            .setScope(REPLICATION_SCOPE_GLOBAL)
            .build();

    // Precondition: neither new family exists on either cluster before they are added.
    Assert.assertTrue(admin1.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY1) == null);
    Assert.assertTrue(admin2.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY1) == null);

    Assert.assertTrue(admin1.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY2) == null);
    Assert.assertTrue(admin2.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY2) == null);

    admin1.addColumnFamily(TEST_TABLE_NAME1, hcd1);
    admin1.addColumnFamily(TEST_TABLE_NAME1, hcd2);

    ColumnFamilyDescriptor hcdSource1 = admin1.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY1);
    ColumnFamilyDescriptor hcdPeer1 = admin2.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY1);

    ColumnFamilyDescriptor hcdSource2 = admin1.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY2);
    ColumnFamilyDescriptor hcdPeer2 = admin2.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY2);

    Assert.assertNotNull("Column descriptor should not be null", hcdSource1);
    Assert.assertNotNull("Column descriptor should not be null", hcdPeer1);

    Assert.assertNotNull("Column descriptor should not be null", hcdSource2);
    Assert.assertNotNull("Column descriptor should not be null", hcdPeer2);
  }

  // Changes the versions and sets local scope on the existing family, then expects the peer's
  // family to match in every field.
  @Test
  public void testModifyColumnFamilyReplication() throws IOException {
    admin1.createTable(htd1);
    admin1.enableTableReplication(TEST_TABLE_NAME1);

    ColumnFamilyDescriptor hcd = ColumnFamilyDescriptorBuilder
            .newBuilder(COLUMN_FAMILY)
            .setMaxVersions(4)
            .setMinVersions(2)
            .setScope(REPLICATION_SCOPE_LOCAL)
            .build();

    admin1.modifyColumnFamily(TEST_TABLE_NAME1, hcd);

    ColumnFamilyDescriptor hcdSource = admin1.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(COLUMN_FAMILY);
    ColumnFamilyDescriptor hcdPeer = admin2.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(COLUMN_FAMILY);

    Assert.assertNotNull("Column descriptor should not be null", hcdSource);
    Assert.assertNotNull("Column descriptor should not be null", hcdPeer);

    Assert.assertEquals("Min versions should match", 2, hcdSource.getMinVersions());
    Assert.assertEquals("Max versions should match", 4, hcdSource.getMaxVersions());

    Assert.assertEquals("Min versions should match", 2, hcdPeer.getMinVersions());
    Assert.assertEquals("Max versions should match", 4, hcdPeer.getMaxVersions());

    // Compares the whole family descriptors, so scope and every other setting must match, not just
    // the version counts checked above.
    Assert.assertEquals("Table descriptors should be same", hcdSource, hcdPeer);
  }

  // htd3 is created without enableTableReplication; reading the peer descriptor afterwards relies
  // on its global-scope family having put the table on the peer.
  @Test
  public void testDeleteColumnFamilyReplication() throws IOException {
    admin1.createTable(htd3);
    admin1.deleteColumnFamily(TEST_TABLE_NAME1, NEW_COLUMN_FAMILY1);

    Assert.assertNull("Column descriptor should not be null",
            admin1.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY1));
    Assert.assertNull("Column descriptor should not be null",
            admin2.getDescriptor(TEST_TABLE_NAME1).getColumnFamily(NEW_COLUMN_FAMILY1));
  }

  @Test
  public void testDeleteTableWitScopeReplication() throws IOException {
    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME2), false);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME2), false);

    admin1.createTable(htd2);

    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME2), true);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME2), true);

    // A table has to be disabled before it can be deleted; with delete-time sync on, the peer copy
    // is expected to go as well.
    admin1.disableTable(TEST_TABLE_NAME2);
    admin1.deleteTable(TEST_TABLE_NAME2);

    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME2), false);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME2), false);
  }

  // Loads 10 rows (ids 0 to 9) into each cluster, then truncates only the source and expects both
  // counts to fall to 0.
  @Test
  public void testTruncateTableWitScopeReplication() throws IOException {
    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME2), false);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME2), false);

    admin1.createTable(htd2);

    Assert.assertEquals(admin1.tableExists(TEST_TABLE_NAME2), true);
    Assert.assertEquals(admin2.tableExists(TEST_TABLE_NAME2), true);

    // Table handles are closed by try-with-resources before tearDownBase drops the tables.
    try (Table table1 = connection1.getTable(TEST_TABLE_NAME2);
        Table table2 = connection2.getTable(TEST_TABLE_NAME2)) {

      UTIL1.loadNumericRows(table1, COLUMN_FAMILY, 0, 10);
      // Rows go straight into the peer as well, so its count of 10 before the truncate does not
      // wait on replicated edits.
      UTIL2.loadNumericRows(table2, COLUMN_FAMILY, 0, 10);

      Assert.assertEquals(10, UTIL1.countRows(table1));
      Assert.assertEquals(10, UTIL2.countRows(table2));

      admin1.disableTable(TEST_TABLE_NAME2);
      // The true argument keeps the region splits; the table must be disabled first, as done on
      // the line before.
      admin1.truncateTable(TEST_TABLE_NAME2, true);

      Assert.assertEquals(0, UTIL1.countRows(table1));
      Assert.assertEquals(0, UTIL2.countRows(table2));
    }
  }
}
