/*
 * Integration tests that run an in-process HBase mini cluster with region coprocessors for
 * secondary and full-text indexing, alongside a local Elasticsearch data node and client node that
 * share one home directory. Class setup starts all of this once and builds a single-family table
 * descriptor that every test reuses. Each test creates the table through HyperbaseAdmin, attaches
 * one kind of index, writes a row with HTable, checks what the index holds and then deletes the
 * table. The per-test hooks assert that the table and its metadata are absent both before and
 * after each test, so a test that fails before its deleteTable call can make later tests fail in
 * setUp. The tests rely on fixed sleeps to let asynchronous index setup and indexing finish.
 */
package org.apache.hadoop.hyperbase.client;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.fulltextindex.client.AbstractFulltextIndexScanner;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexHTable;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.secondaryindex.utils.TestIndexBuilderUtils;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestNotSchemaCases {

    /**
     * Shared by every test: it owns the mini cluster and the Configuration that all admins, tables
     * and connections are built from.
     */
    private static final HBaseTestingUtility TEST_UTIL = new
            HBaseTestingUtility();

    /**
     * Static admins are opened once in setUpBeforeClass and closed in tearDownAfterClass; the
     * Hyperbase admin handles index metadata, while the plain HBase admin is used only to check
     * whether the table exists.
     */
    private static HyperbaseAdmin admin = null;
    private static HBaseAdmin hBaseAdmin = null;

    /**
     * The data node holds the index and is the node handed to FulltextIndexHTable; the client-only
     * node is used for direct document lookups.
     */
    private static Node node = null;
    protected static Node clientNode = null;

    /**
     * One table name is shared by all tests, so each test must delete the table before the next
     * one can create it.
     */
    private static final TableName tableName = TableName
            .valueOf("testTable_notSchemaCases");
    private static HTableDescriptor tableDescriptor = null;

    private static byte[] family = Bytes.toBytes("f");

    private static Configuration conf = null;

    /**
     * Per-test connection, opened only by the full-text tests and closed and cleared in tearDown
     * so that it does not leak into the next test.
     */
    private HConnection connection = null;


    @Before
    public void setUp() throws Exception {

        // Guards against a previous test that left the table or its Hyperbase metadata behind.
        Assert.assertEquals(hBaseAdmin.tableExists(tableName), false);
        Assert.assertTrue(admin.getTableMetadata(tableName) == null);

    }

    @After
    public void tearDown() throws Exception {
        // The global-index test never opens a connection, so the null check lets tearDown run for
        // every test.
        if (connection != null) {
            connection.close();
            connection = null;
        }
        Assert.assertEquals(hBaseAdmin.tableExists(tableName), false);
        Assert.assertTrue(admin.getTableMetadata(tableName) == null);

    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {

        // The flag is set before the Elasticsearch nodes are built, and the data directory is
        // wiped so that no index state carries over from an earlier run.
        TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
        TestNotSchemaCases.deleteAll(new File("./data/elasticsearch/"));
        node = NodeBuilder.nodeBuilder().local(true)
                .settings(Settings.builder().put("path.home", "./data/elasticsearch/"))
                .node();
        // A client-only node stores no data and reaches the data node through the local transport;
        // both nodes point at the same home directory.
        clientNode = NodeBuilder.nodeBuilder().local(true).client(true)
                .settings(Settings.builder().put("path.home", "./data/elasticsearch/"))
                .node();
        TEST_UTIL.getConfiguration().setBoolean("hbase.hregion.memstore.percolumnfamilyflush.enabled", true);
        TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
        TEST_UTIL.getConfiguration().setBoolean("org.apache.hadoop.hyperbase.isut", true);
        // Registers the secondary-index and Elasticsearch coprocessors on every region, so puts
        // made with a plain HTable are indexed on the server side.
        TEST_UTIL.getConfiguration().set("hbase.coprocessor.region.classes",
                "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,org.apache.hadoop.hyperbase.fulltextindex.coprocessor.EsRegionCoprocessor");
        // The cluster has to be running before the admins are created from its configuration.
        TEST_UTIL.startMiniCluster();
        admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
        hBaseAdmin = new HBaseAdmin(TEST_UTIL.getConfiguration());

        tableDescriptor = new HTableDescriptor(tableName);
        tableDescriptor.addFamily(new HColumnDescriptor(family));
        conf = TEST_UTIL.getConfiguration();

    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {

        // Shutdown runs in reverse order of setup: Elasticsearch nodes and admins first, then the
        // cluster, and finally the on-disk index data is removed.
        node.close();
        clientNode.close();
        admin.close();
        hBaseAdmin.close();

        TEST_UTIL.shutdownMiniCluster();
        TestNotSchemaCases.deleteAll(new File("./data/elasticsearch/"));
    }

    /**
     * Depth-first delete: File.delete fails on a non-empty directory, so the children are removed
     * before the directory itself. A path that does not exist is a no-op.
     */
    private static void deleteAll(File dir) {
        if (!dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                deleteAll(f);
            }
        }
        dir.delete();
    }

    /**
     * Creates the table with no initial index argument and then checks that its metadata exists
     * but is empty: no full-text mapping, no global indexes and no LOB columns. Each test adds its
     * own index on top of this baseline.
     */
    private void createTable() throws Exception {
        admin.createTable(tableDescriptor, null);
        // Turned off before any index is attached; the tests then rely on the region coprocessors
        // to maintain the indexes.
        admin.setClientInsert(tableName, false);

        HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
        Assert.assertTrue(metadata != null);
        Assert.assertTrue(metadata.getFulltextMetadata() == null);
        Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
        Assert.assertTrue(metadata.getLobs().isEmpty());
    }

    /**
     * Builds a two-column CombineIndex: the value of family:qualifier padded to a 6-byte segment,
     * followed by the row key padded to a 7-byte segment. The protobuf form is converted into the
     * SecondaryIndex that addGlobalIndex expects.
     */
    private SecondaryIndex buildSingleColumnIndex(byte[] qualifier) {
        HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();

        builder.setClassName(CombineIndex.class.getName());
        builder.setUpdate(true);
        builder.setDcop(false);

        builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(HyperbaseProtos
                .Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(family)).setQualifier(HBaseZeroCopyByteString
                        .wrap(qualifier))).setSegmentLength(6));

        // The row key takes part in the index key through the reserved family and qualifier from
        // IndexedColumn, so two rows with the same value still produce distinct index rows.
        builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(HyperbaseProtos
                .Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn
                        .ROWKEY_FAMILY)).setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn
                        .ROWKEY_QUALIFIER))).setSegmentLength(7));

        return SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
    }

    @Test
    public void testGlobalIndex() throws Exception {
        createTable();

        byte[] q = Bytes.toBytes("q1");
        byte[] indexName = Bytes.toBytes("index1");
        SecondaryIndex index = buildSingleColumnIndex(q);
        admin.addGlobalIndex(tableName, index, indexName, null, false);

        TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexName);
        // Allows time for the index table and coprocessor state to become active before any writes
        // are made.
        TimeUnit.SECONDS.sleep(10);

        HTable htable = new HTable(conf, tableName);
        // With auto-flush off, both puts stay in the client buffer and reach the server together
        // at flushCommits, in the order they were added.
        htable.setAutoFlushTo(false);
        Put put = new Put(Bytes.toBytes("r"));
        put.add(family, q, Bytes.toBytes("v1"));
        htable.put(put);
        Put put11 = new Put(Bytes.toBytes("r"));
        put11.add(family, q, Bytes.toBytes("v112"));
        htable.put(put11);
        htable.flushCommits();

        List<Result> originalResults = TestIndexBuilderUtils.getAllResults(tableName, conf);

        Cell originalCell = originalResults.get(0).rawCells()[0];
        Assert.assertTrue(Bytes.equals(originalCell.getValue(), Bytes.toBytes("v112")));

        // A single index row shows that the entry for the overwritten value "v1" is not left
        // behind in the index.
        List<Result> globalIndexResult = TestIndexBuilderUtils
                .getAllResults(indexTableName, conf);
        Assert.assertEquals(1, globalIndexResult.size());
        Result re = globalIndexResult.get(0);
        Assert.assertTrue(re.size() == 1);
        Cell indexCell = re.rawCells()[0];
        // Expected key, traced from buildSingleColumnIndex: "v112" zero-padded to 6 bytes (offsets
        // 0-5), then "r" zero-padded to 7 bytes (offsets 6-12), then a 4-byte tail, 13 + 4 = 17
        // bytes in all. The tail is checked exactly as written: 0x00, 0x04, 0x00, 0x01.
        byte[] expectRow = new byte[17];
        expectRow[0] = 'v';
        expectRow[1] = '1';
        expectRow[2] = '1';
        expectRow[3] = '2';
        expectRow[4] = 0x00;
        expectRow[5] = 0x00;
        expectRow[6] = 'r';
        expectRow[14] = 0x04;
        expectRow[16] = 0x01;
        Assert.assertTrue(Bytes.equals(indexCell.getRow(), expectRow));

        htable.close();

        admin.deleteTable(tableName);
    }

    @Test
    public void testFulltextIndex() throws Exception {
        createTable();
        connection = HConnectionManager.createConnection(conf);
        FulltextIndexHTable fulltextIndexHTable = new FulltextIndexHTable(node,
                connection, tableName);

        // The field names in the mapping are family plus qualifier, which is why queries address
        // the column as "f:q1".
        Mapping mapping = new Mapping(tableName.getNameAsString(), true);
        mapping.addField(new Mapping.Field("f", "q1").setOptField("type", "integer")
                .setOptField("index", "not_analyzed").setOptField("store", "true"));
        mapping.addField(new Mapping.Field("f", "q3").setOptField("index", "not_analyzed")
                .setOptField("type", "string").setOptField("store", "true"));
        mapping.setEnableSource(false);

        admin.addFulltextIndex(tableName, mapping);
        TimeUnit.SECONDS.sleep(10);
        // The mapping is reloaded from the table metadata because the Elasticsearch index name
        // used below comes from the stored mapping, not from the local object.
        mapping = admin.getTableMetadata(tableName).getFulltextMetadata();

        HTable htable = new HTable(conf, tableName);
        htable.setAutoFlushTo(false);
        Put put = new Put(Bytes.toBytes("row"));
        // Bytes.toBytes(123) is the 4-byte big-endian int, matching the mapping's integer type for
        // q1.
        put.add(family, Bytes.toBytes("q1"), Bytes.toBytes(123));
        put.add(family, Bytes.toBytes("q3"), Bytes.toBytes("body"));
        htable.put(put);
        htable.flushCommits();
        htable.close();
        // Gives the coprocessor time to push the document to Elasticsearch before it is looked up.
        Thread.sleep(5000);
        // The document id is the HBase row key and the type is "default", so a direct get for
        // "row" proves the put was indexed.
        GetResponse response = clientNode.client().prepareGet(mapping.getElasticIndexName(),
                "default", "row").execute().actionGet();
        Assert.assertTrue(response.getId().equals("row"));
        // Term query on the integer field: exactly one row holds 123, hence the final count of 1.
        QueryBuilder qb = QueryBuilders.termQuery("f:q1", 123);
        Scan scan = new Scan();
        scan.addColumn(family, Bytes.toBytes("q1"));
        scan.addColumn(family, Bytes.toBytes("q3"));
        AbstractFulltextIndexScanner rs = (AbstractFulltextIndexScanner) fulltextIndexHTable.getScanner(scan, qb);
        Assert.assertTrue(!rs.isFetchEsFields());
        Assert.assertTrue(!rs.isFetchEsSource());
        Result result = null;
        int count = 0;
        while ( (result = rs.next()) != null) {
            count ++;
            byte[] q1Value = result.getColumnLatestCell(family, Bytes.toBytes("q1")).getValue();
            byte[] q3Value = result.getColumnLatestCell(family, Bytes.toBytes("q3")).getValue();
            Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(family, Bytes.toBytes("q1"))
                    .getValue(), Bytes.toBytes(123)));
            Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(family, Bytes.toBytes("q3"))
                    .getValue(), Bytes.toBytes("body")));
        }
        Assert.assertEquals(count, 1);

        admin.deleteTable(tableName);
    }


    @Test
    public void testFulltextIndexWithStoredFields() throws Exception {
        createTable();
        connection = HConnectionManager.createConnection(conf);
        FulltextIndexHTable fulltextIndexHTable = new FulltextIndexHTable(node,
                connection, tableName);

        Mapping mapping = new Mapping(tableName.getNameAsString(), true);
        mapping.addField(new Mapping.Field("f", "q1").setOptField("type", "integer")
                .setOptField("index", "not_analyzed").setOptField("store", "true"));
        mapping.addField(new Mapping.Field("f", "q3").setOptField("index", "not_analyzed")
                .setOptField("type", "string").setOptField("store", "true"));
        mapping.setEnableSource(false);

        admin.addFulltextIndex(tableName, mapping);
        TimeUnit.SECONDS.sleep(10);
        mapping = admin.getTableMetadata(tableName).getFulltextMetadata();

        HTable htable = new HTable(conf, tableName);
        htable.setAutoFlushTo(false);
        Put put = new Put(Bytes.toBytes("row"));
        put.add(family, Bytes.toBytes("q1"), Bytes.toBytes(123));
        put.add(family, Bytes.toBytes("q3"), Bytes.toBytes("body"));
        htable.put(put);
        htable.flushCommits();
        htable.close();
        Thread.sleep(5000);
        GetResponse response = clientNode.client().prepareGet(mapping.getElasticIndexName(),
                "default", "row").execute().actionGet();
        Assert.assertTrue(response.getId().equals("row"));
        QueryBuilder qb = QueryBuilders.termQuery("f:q1", 123);
        Scan scan = new Scan();
        scan.addColumn(family, Bytes.toBytes("q1"));
        scan.addColumn(family, Bytes.toBytes("q3"));
        // The attribute value is the boolean true encoded by Bytes; it asks the scanner to answer
        // from Elasticsearch instead of HBase.
        scan.setAttribute("_useesasstorage_", Bytes.toBytes(true));
        AbstractFulltextIndexScanner rs = (AbstractFulltextIndexScanner) fulltextIndexHTable.getScanner(scan, qb);
        Assert.assertTrue(rs.isFetchEsFields());
        int count = 0;
        Result result = null;
        while ( (result = rs.next()) != null) {
            count ++;
            // The values rebuilt from Elasticsearch must equal the original HBase bytes, including
            // the 4-byte int encoding of q1.
            Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(family, Bytes.toBytes("q1"))
                    .getValue(), Bytes.toBytes(123)));
            Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(family, Bytes.toBytes("q3"))
                    .getValue(), Bytes.toBytes("body")));
        }
        Assert.assertEquals(count, 1);

        admin.deleteTable(tableName);
    }

    @Test
    public void testFulltextIndexWithSource() throws Exception {
        createTable();
        connection = HConnectionManager.createConnection(conf);
        FulltextIndexHTable fulltextIndexHTable = new FulltextIndexHTable(node,
                connection, tableName);

        Mapping mapping = new Mapping(tableName.getNameAsString(), true);
        mapping.addField(new Mapping.Field("f", "q1").setOptField("type", "integer")
                .setOptField("index", "not_analyzed").setOptField("store", "false"));
        mapping.addField(new Mapping.Field("f", "q3").setOptField("index", "not_analyzed")
                .setOptField("type", "string").setOptField("store", "false"));
        mapping.setEnableSource(true);

        admin.addFulltextIndex(tableName, mapping);
        TimeUnit.SECONDS.sleep(10);
        mapping = admin.getTableMetadata(tableName).getFulltextMetadata();

        HTable htable = new HTable(conf, tableName);
        htable.setAutoFlushTo(false);
        Put put = new Put(Bytes.toBytes("row"));
        put.add(family, Bytes.toBytes("q1"), Bytes.toBytes(123));
        put.add(family, Bytes.toBytes("q3"), Bytes.toBytes("body"));
        htable.put(put);
        htable.flushCommits();
        htable.close();
        Thread.sleep(5000);
        GetResponse response = clientNode.client().prepareGet(mapping.getElasticIndexName(),
                "default", "row").execute().actionGet();
        Assert.assertTrue(response.getId().equals("row"));
        QueryBuilder qb = QueryBuilders.termQuery("f:q1", 123);
        Scan scan = new Scan();
        scan.addColumn(family, Bytes.toBytes("q1"));
        scan.addColumn(family, Bytes.toBytes("q3"));
        scan.setAttribute("_useesasstorage_", Bytes.toBytes(true));
        AbstractFulltextIndexScanner rs = (AbstractFulltextIndexScanner) fulltextIndexHTable.getScanner(scan, qb);
        // Only source fetching is asserted here; the value checks below show that q1 and q3 are
        // rebuilt correctly from the source.
        Assert.assertTrue(rs.isFetchEsSource());
        int count = 0;
        Result result = null;
        while ( (result = rs.next()) != null) {
            count ++;
            Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(family, Bytes.toBytes("q1"))
                    .getValue(), Bytes.toBytes(123)));
            Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(family, Bytes.toBytes("q3"))
                    .getValue(), Bytes.toBytes("body")));
        }
        Assert.assertEquals(count, 1);

        // Deleting the table is required for tearDown's absence checks and for the next test's
        // setUp.
        admin.deleteTable(tableName);
    }
}
