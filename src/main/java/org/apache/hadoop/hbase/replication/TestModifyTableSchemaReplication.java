package org.apache.hadoop.hbase.replication;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Test replication behavior of Alter table[add, modify, delete] operations
 */
@Category(MediumTests.class)
public class TestModifyTableSchemaReplication extends TestReplicationBase {

	/**
	 * Shared by all tests and opened once per class. The 1 side is the source cluster and the 2
	 * side is the peer.
	 */
	static Connection connection1, connection2;
	static Admin admin1, admin2;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
    	// Called first so the clusters behind conf1 and conf2 exist before connections to them are
    	// opened.
    	TestReplicationBase.setUpBeforeClass();
    	connection1 = ConnectionFactory.createConnection(conf1);
    	connection2 = ConnectionFactory.createConnection(conf2);
    	admin1 = connection1.getAdmin();
    	admin2 = connection2.getAdmin();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    	// Admins close before their connections, and both close before the base class teardown
    	// runs.
    	admin1.close();
    	admin2.close();
    	connection1.close();
    	connection2.close();
    	TestReplicationBase.tearDownAfterClass();
    }

	@Test(timeout = 180000)
    public void testTableReplicationOnAddColumn() throws Exception {
    	TableName tName = TableName.valueOf("testTableReplicationOnAddColumn");
    	//Create a table in source
    	utility1.createTable(tName, "cf1");
    	Assert.assertTrue(admin1.tableExists(tName));

    	//Trigger table and table replication
    	admin.enableTableRep(tName);
    	// Nothing waits between enableTableRep and this check, so enableTableRep must have created
    	// the peer table by the time it returns.
    	Assert.assertTrue(admin2.tableExists(tName));

    	//Now perform add column op in Source
    	HColumnDescriptor hcd = new HColumnDescriptor("cf2");
    	hcd.setMaxVersions(50);
    	hcd.setScope(HConstants.REPLICATION_SCOPE_GLOBAL);
    	// Only the source table is disabled around the change; the peer table stays enabled.
    	admin1.disableTable(tName);
    	admin1.addColumn(tName, hcd, true);
    	admin1.enableTable(tName);

    	//Verify that the Column is added to the Destination as well.
    	boolean isColumnSynced = false;
    	// The peer descriptor is read once, right after enableTable, with no wait. Only the family
    	// name is compared, not its settings.
    	HTableDescriptor peerHTD = admin2.getTableDescriptor(tName);
    	for (HColumnDescriptor peerHCD : peerHTD.getColumnFamilies()) {
    		if (hcd.getNameAsString().equals(peerHCD.getNameAsString())) {
    			isColumnSynced = true;
    			break;
    		}
    	}

    	Assert.assertTrue(isColumnSynced);
    }

    @Test(timeout = 180000)
    public void testTableReplicationOnModifyColumn() throws Exception {
    	TableName tName = TableName.valueOf("testTableReplicationOnModifyColumn");

    	//Create a table in source
    	HTableDescriptor htd = new HTableDescriptor(tName);
    	HColumnDescriptor hcd = new HColumnDescriptor("cf1");
    	hcd.setMaxVersions(100);
    	htd.addFamily(hcd);
    	HColumnDescriptor hcd2 = new HColumnDescriptor("cf2");
    	hcd2.setMaxVersions(100);
    	htd.addFamily(hcd2);
    	admin1.createTable(htd, HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE);
    	Assert.assertTrue(admin1.tableExists(tName));

    	//Trigger table and table replication
    	admin.enableTableRep(tName);
    	Assert.assertTrue(admin2.tableExists(tName));

    	//Now perform modify column op in Source
    	hcd2.setMaxVersions(200);
    	admin1.disableTable(tName);
    	admin1.modifyColumn(tName, hcd2, true);
    	admin1.enableTable(tName);

    	//Verify that the Column is modified in the Destination as well.
    	boolean isColumnFound = false;
    	HTableDescriptor peerHTD = admin2.getTableDescriptor(tName);
    	// Only the cf2 entry is checked, and the assertion runs inside the loop for that family.
    	for (HColumnDescriptor peerHCD : peerHTD.getColumnFamilies()) {
    		if (hcd2.getNameAsString().equals(peerHCD.getNameAsString())) {
    			isColumnFound = true;
    			Assert.assertEquals(200, peerHCD.getMaxVersions());
    		}
    	}
    	Assert.assertTrue(isColumnFound);
    }

    @Test(timeout = 180000)
    public void testTableReplicationOnModifyTable() throws Exception {
    	TableName tName = TableName.valueOf("testTableReplicationOnModifyTable");

    	//Create a table in source
    	HTableDescriptor htd = new HTableDescriptor(tName);
    	HColumnDescriptor hcd = new HColumnDescriptor("cf1");
    	hcd.setMaxVersions(100);
    	htd.addFamily(hcd);
    	HColumnDescriptor hcd2 = new HColumnDescriptor("cf2");
    	hcd2.setMaxVersions(100);
    	htd.addFamily(hcd2);
    	htd.setMaxFileSize(10000000);
    	htd.setDurability(Durability.ASYNC_WAL);
    	htd.setRegionReplication(3);
    	admin1.createTable(htd);
    	Assert.assertTrue(admin1.tableExists(tName));

    	//Trigger table and table replication
    	admin.enableTableRep(tName);
    	Assert.assertTrue(admin2.tableExists(tName));

    	// The live descriptor is fetched so that modifyTable sends the table's existing state
    	// together with the edits below.
    	htd = admin1.getTableDescriptor(tName);
    	HColumnDescriptor hcd3 = new HColumnDescriptor("cf3");
    	hcd3.setMaxVersions(100);
    	htd.addFamily(hcd3);
    	// cf2 goes from 100 to 300 versions; modifyFamily replaces the family with the same name.
    	hcd2.setMaxVersions(300);
    	htd.modifyFamily(hcd2);
    	htd.setMaxFileSize(40000000);
    	// Kept at 3, the creation value, which the peer is checked against below.
    	htd.setRegionReplication(3);

    	//Now perform modify table op in Source
    	admin1.disableTable(tName);
    	admin1.modifyTable(tName, htd, true);
    	admin1.enableTable(tName);

    	// A fixed 15 s pause before reading either descriptor; nothing polls.
    	Thread.sleep(15000);

    	//Verify that the table descriptor is modified in the Destination as well.
    	boolean isAddColumnSynced = false;
    	HTableDescriptor masterHTD = admin1.getTableDescriptor(tName);
    	// Checking the source first separates a failed modify from a replication gap. 40000000 is
    	// four times the 10000000 set at creation.
    	Assert.assertEquals(40000000, masterHTD.getMaxFileSize());
    	HTableDescriptor peerHTD = admin2.getTableDescriptor(tName);
    	Assert.assertEquals(40000000, peerHTD.getMaxFileSize());
    	Assert.assertEquals(3, peerHTD.getRegionReplication());
    	for (HColumnDescriptor peerHCD : peerHTD.getColumnFamilies()) {
    		if (hcd3.getNameAsString().equals(peerHCD.getNameAsString())) {
    			isAddColumnSynced = true;
    		}
    		if (hcd2.getNameAsString().equals(peerHCD.getNameAsString())) {
    			Assert.assertEquals(300, peerHCD.getMaxVersions());
    		}
    	}

    	Assert.assertTrue(isAddColumnSynced);
    }

    @Test(timeout = 180000)
    public void testTableReplicationOnDeleteColumn() throws Exception {
    	TableName tName = TableName.valueOf("testTableReplicationOnDeleteColumn");

    	//Create a table in source
    	HTableDescriptor htd = new HTableDescriptor(tName);
    	HColumnDescriptor hcd = new HColumnDescriptor("cf1");
    	hcd.setMaxVersions(100);
    	htd.addFamily(hcd);
    	HColumnDescriptor hcd2 = new HColumnDescriptor("cf2");
    	hcd2.setMaxVersions(100);
    	htd.addFamily(hcd2);
    	admin1.createTable(htd, HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE);
    	Assert.assertTrue(admin1.tableExists(tName));

    	//Trigger table and table replication
    	admin.enableTableRep(tName);
    	Assert.assertTrue(admin2.tableExists(tName));

    	//Now perform delete column op in Source
    	admin1.disableTable(tName);
    	// Only cf2 is removed by name, and cf1 remains.
    	admin1.deleteColumn(tName, hcd2.getName(), true);
    	admin1.enableTable(tName);

    	//Verify that the Column is deleted in the Destination as well.
    	HTableDescriptor peerHTD = admin2.getTableDescriptor(tName);
    	// The test passes only if no peer family is named cf2.
    	for (HColumnDescriptor peerHCD : peerHTD.getColumnFamilies()) {
    		if (hcd2.getNameAsString().equals(peerHCD.getNameAsString())) {
    			Assert.assertTrue(false);
    		}
    	}

    }

    @Test(timeout = 180000)
    public void testTableReplicationOnDeleteTable() throws Exception {
    	TableName tName = TableName.valueOf("testTableReplicationOnDeleteTable");

    	//Create a table in source
    	HTableDescriptor htd = new HTableDescriptor(tName);
    	HColumnDescriptor hcd = new HColumnDescriptor("cf1");
    	hcd.setMaxVersions(100);
    	htd.addFamily(hcd);
    	admin1.createTable(htd, HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE);
    	Assert.assertTrue(admin1.tableExists(tName));

    	//Trigger table and table replication
    	admin.enableTableRep(tName);
    	Assert.assertTrue(admin2.tableExists(tName));

    	//Now perform delete table op in Source
    	admin1.disableTable(tName);
    	admin1.deleteTable(tName, true);

    	// A fixed 5 s pause before checking that the peer table is gone.
    	Thread.sleep(5000);

    	Assert.assertTrue(!admin2.tableExists(tName));
    }

    /**
     * A longer timeout, because this test runs every operation in turn on one table.
     */
    @Test(timeout = 240000)
    public void testTableReplicationOnTableWithSecRegionReplica() throws Exception {
    	TableName tName = TableName
    			.valueOf("testTableReplicationOnTableWithSecRegionReplica");

    	//Create a table in source
    	HTableDescriptor htd = new HTableDescriptor(tName);
    	HColumnDescriptor hcd = new HColumnDescriptor("cf1");
    	htd.addFamily(hcd);
    	htd.setRegionReplication(2);
    	admin1.createTable(htd, HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE);
    	Assert.assertTrue(admin1.tableExists(tName));

    	//Trigger table and table replication
    	admin.enableTableRep(tName);
    	Assert.assertTrue(admin2.tableExists(tName));

    	//put some data to source cluster and verify that its replicated to the peer
    	try (Table table = connection1.getTable(tName)) {
    		utility1.loadTable(table, "cf1".getBytes());
    	}
    	// The peer is polled until rows arrive; it only has to show some rows, not all of them.
    	Assert.assertTrue(utility1.countRows(tName) > 0);
    	while (utility2.countRows(tName) == 0) {
    		Thread.sleep(1000);
    	}
    	Assert.assertTrue(utility2.countRows(tName) > 0);

    	//Now perform add column op in Source
    	HColumnDescriptor hcd2 = new HColumnDescriptor("cf2");
    	// Unlike the other tests, the peer table is also disabled around each change and
    	// re-enabled afterwards.
    	disableTableInSourceAndPeerCluster(tName);
    	admin1.addColumn(tName, hcd2, true);
    	enableTableInSourceAndPeerCluster(tName);

    	//Verify that the Column is added to the Destination as well.
    	boolean hasColumnSynced = false;
    	HTableDescriptor peerHTD = admin2.getTableDescriptor(tName);
    	for (HColumnDescriptor peerHCD : peerHTD.getColumnFamilies()) {
    		if (hcd2.getNameAsString().equals(peerHCD.getNameAsString())) {
    			hasColumnSynced = true;
    			break;
    		}
    	}
    	Assert.assertTrue(hasColumnSynced);

    	//Now perform modify column op in Source
    	hcd2.setMaxVersions(200);
    	disableTableInSourceAndPeerCluster(tName);
    	admin1.modifyColumn(tName, hcd2, true);
    	enableTableInSourceAndPeerCluster(tName);

    	peerHTD = admin2.getTableDescriptor(tName);
    	for (HColumnDescriptor peerHCD : peerHTD.getColumnFamilies()) {
    		if (hcd2.getNameAsString().equals(peerHCD.getNameAsString())) {
    			Assert.assertEquals("Number of Versions are not synced.", 200, peerHCD.getMaxVersions());
    		}
    	}

    	//Now perform delete column op in Source
    	disableTableInSourceAndPeerCluster(tName);
    	admin1.deleteColumn(tName, hcd2.getName(), true);
    	enableTableInSourceAndPeerCluster(tName);

    	//Verify that the Column is deleted in the Destination as well.
    	peerHTD = admin2.getTableDescriptor(tName);
    	for (HColumnDescriptor peerHCD : peerHTD.getColumnFamilies()) {
    		if (hcd2.getNameAsString().equals(peerHCD.getNameAsString())) {
    			Assert.assertTrue("Deleted Column is not synchronized.", false);
    		}
    	}

    	//Now perform modify table op in Source
    	htd = admin1.getTableDescriptor(tName);
    	// Raised from the 2 replicas the table was created with.
    	htd.setRegionReplication(4);
    	disableTableInSourceAndPeerCluster(tName);
    	admin1.modifyTable(tName, htd, true);
    	enableTableInSourceAndPeerCluster(tName);

    	//Verify that the table descriptor is modified in the Destination as well.
    	peerHTD = admin2.getTableDescriptor(tName);
    	Assert.assertTrue("Number of replicas in region is not synchronized.",
    			peerHTD.getRegionReplication() == 4);

    	//Now perform TRUNCATE op in Source
    	disableTableInSourceAndPeerCluster(tName);
    	// Both counts are checked straight after this call, so the peer must already be empty when
    	// it returns.
    	admin1.truncateTable(tName, false, true);
    	Assert.assertTrue(admin1.tableExists(tName));
    	Assert.assertTrue(admin2.tableExists(tName));
    	Assert.assertTrue(utility1.countRows(tName) == 0);
    	Assert.assertTrue(utility2.countRows(tName) == 0);

    	//Now perform DELETE op in Source
    	disableTableInSourceAndPeerCluster(tName);
    	// The table is disabled again first, because deleteTable needs a disabled table.
    	admin1.deleteTable(tName, true);

    	Thread.sleep(5000);

    	Assert.assertTrue(!admin1.tableExists(tName));
    	Assert.assertTrue(!admin2.tableExists(tName));
    }

    /**
     * The source is always handled before the peer, in both this helper and the enable helper.
     */
    private void disableTableInSourceAndPeerCluster(TableName tName) throws IOException {
    	admin1.disableTable(tName);
    	admin2.disableTable(tName);
    }

    private void enableTableInSourceAndPeerCluster(TableName tName) throws IOException {
    	admin1.enableTable(tName);
    	admin2.enableTable(tName);
    }
}
