/*
 * Provides shared fixtures for full-text index tests, built on an HBase mini cluster with two
 * in-JVM Elasticsearch nodes. The class-level setup puts the coprocessor and Elasticsearch
 * settings into the configuration before the cluster starts, then opens the Elasticsearch nodes
 * and both admin clients. Teardown shuts all of them down and wipes the Elasticsearch data
 * directory. Each test starts and ends with checks that the shared table, its metadata and the
 * index are absent, so a subclass test must delete any table it creates. Subclasses call
 * createTable to build the typed, pre-split table and register its full-text mapping in one step.
 */
package org.apache.hadoop.hyperbase.fulltextindex;

import java.io.File;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.datatype.BigintDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.TinyintDataType;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestFulltextIndexBase {

	protected static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
	/**
	 * Data-holding Elasticsearch node, rooted at the same home directory that setup and teardown
	 * wipe.
	 */
	protected static Node node = null;
	/**
	 * Client-only node: it joins the local cluster but holds no data, and it is the source of
	 * indicesAdminClient.
	 */
	protected static Node clientNode = null;
	protected static IndicesAdminClient indicesAdminClient = null;
	protected static HyperbaseAdmin admin = null;

	/**
	 * Single column family shared by the table descriptor, the schema and the full-text mapping
	 * fields.
	 */
	protected static byte[] family = Bytes.toBytes("f");
	protected static HTableDescriptor tableDescriptor = null;
	protected static final TableName tableName = TableName.valueOf("testTable_fulltextIndexBase");
	protected static HBaseAdmin hBaseAdmin = null;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		
		// Set before startMiniCluster so the cluster starts with this flag already in its
		// configuration.
		TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
		// Registering both coprocessors as region classes before the cluster starts makes every
		// region of every table load them.
		TEST_UTIL.getConfiguration().set("hbase.coprocessor.region.classes", "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,org.apache.hadoop.hyperbase.fulltextindex.coprocessor.EsRegionCoprocessor");
		
		// Clears index data left by an earlier run, so the nodes started below begin with no
		// indexes.
		deleteAll(new File("./data/elasticsearch/"));
		
        TEST_UTIL.startMiniCluster();
        
        // Both nodes use local(true), so they find each other inside this JVM without network
        // discovery.
        node = NodeBuilder.nodeBuilder().local(true).settings(Settings.builder().put("path.home", "./data/elasticsearch/")).node();
        clientNode = NodeBuilder.nodeBuilder().local(true).client(true).settings(Settings.builder().put("path.home", "./data/elasticsearch/")).node();
        indicesAdminClient = clientNode.client().admin().indices();
        admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
        hBaseAdmin = new HBaseAdmin(TEST_UTIL.getConfiguration());
        
        tableDescriptor = new HTableDescriptor(tableName);
        tableDescriptor.addFamily(new HColumnDescriptor(family));
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    	// Shuts down the mini cluster first, then the Elasticsearch nodes; the admins are closed
    	// only after that.
    	TEST_UTIL.shutdownMiniCluster();
    	node.close();
    	clientNode.close();
    	
    	admin.close();
    	hBaseAdmin.close();
    	
    	deleteAll(new File("./data/elasticsearch/"));
    }

    @Before
    public void beforeCase() throws Exception {
    	// Guards against a table left behind by an earlier test, since every test shares the same
    	// table name.
    	Assert.assertEquals(hBaseAdmin.tableExists(tableName), false);
    	Assert.assertTrue(admin.getTableMetadata(tableName) == null);
    	
    	IndicesExistsResponse response = indicesAdminClient.prepareExists("elasticsearch_testTable").execute().actionGet();
    	Assert.assertTrue(!response.isExists());
    }
    
    @After
    public void afterCase() throws Exception {
    	Assert.assertEquals(hBaseAdmin.tableExists(tableName), false);
    	Assert.assertTrue(admin.getTableMetadata(tableName) == null);
    	
    	IndicesExistsResponse response = indicesAdminClient.prepareExists("elasticsearch_testTable").execute().actionGet();
    	Assert.assertTrue(!response.isExists());
    }
    
    /**
     * Removes a file or directory tree depth-first. Children go before their parent because
     * File.delete only removes empty directories. A missing path returns at once, and failed
     * deletes are ignored.
     */
    private static void deleteAll(File dir) {
        if (!dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                deleteAll(f);
            }
        }

        dir.delete();
    }
    
    protected void createTable(boolean allowUpdate) throws Exception {
    	// Same as the two-argument form with isHbaseStoreAsSource set to false, so the mapping
    	// gets no store family.
    	createTable(allowUpdate, false);
    }
    
    protected void createTable(boolean allowUpdate, boolean isHbaseStoreAsSource) throws Exception {
    	// Three split keys pre-split the table into four regions: below "1", ["1","2"), ["2","3")
    	// and from "3" up. For example, row key "25" falls in ["2","3").
    	byte[][] splitKeys = new byte[3][];
        splitKeys[0] = Bytes.toBytes("1");
        splitKeys[1] = Bytes.toBytes("2");
        splitKeys[2] = Bytes.toBytes("3");
        
        // The row key is typed as a string; q1 to q4 get integer, bigint, string and tinyint
        // types.
        HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
        schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
        schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
        schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
        schema.addColumn(family, Bytes.toBytes("q4"), new TinyintDataType());
        
        admin.createTable(tableDescriptor, schema, splitKeys);
        admin.setClientInsert(tableName, false);
        
        // Reads the metadata back to confirm that the stored schema matches what was passed in and
        // that the table has no full-text, global index, LOB or transaction settings yet.
        HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
        Assert.assertTrue(metadata != null);
        Assert.assertTrue(metadata.getFulltextMetadata() == null);
        Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
        Assert.assertTrue(metadata.getLobs().isEmpty());
        schema = metadata.getSchema();
        Assert.assertTrue(schema.getRowKey().getDataType() == HDataType.DataType.STRING);
        Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == HDataType.DataType.INTEGER);
        Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == HDataType.DataType.BIGINT);
        Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q3")).getDataType() == HDataType.DataType.STRING);
        Assert.assertTrue(!metadata.isTransactionTable());
        
        // The mapping is named after the table; allowUpdate is passed through unchanged from the
        // caller.
        Mapping mapping = new Mapping(tableName.getNameAsString(), allowUpdate);
        if (isHbaseStoreAsSource) {
        	mapping.setHbaseStoreAsSource(isHbaseStoreAsSource);
        	mapping.setStoreFamily(family);
        }
        // Only q1, q3 and q4 are indexed, and q2 is left out. Only q1 is stored in the index. The
        // tinyint column q4 maps to the Elasticsearch "byte" type.
        mapping
        .addField(new Mapping.Field("f", "q1").setOptField("type", "integer").setOptField("index", "not_analyzed").setOptField("store", "true"));
        mapping
 		.addField(new Mapping.Field("f", "q3").setOptField("index", "not_analyzed").setOptField("type", "string").setOptField("store", "false"));
        mapping.addField(new Mapping.Field("f", "q4").setOptField("index", "not_analyzed").setOptField("type", "byte").setOptField("store", "false"));
        // Registering the mapping last means the table and its schema already exist when the index
        // is added.
        admin.addFulltextIndex(tableName, mapping);
    }
}
