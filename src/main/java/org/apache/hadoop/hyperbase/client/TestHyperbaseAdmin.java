/*
 * Integration tests that drive HyperbaseAdmin against an HBase mini cluster and a local
 * Elasticsearch node, both started once for the class. Each test works on the same table name,
 * checks one admin path (create and drop, global secondary index, fulltext index, transaction
 * table, truncate) through the stored metadata and the HBase or Elasticsearch state, and then
 * deletes the table. The @Before and @After hooks assert that the table and its metadata are
 * absent, so every test must leave nothing behind. All tests share the static admins, node and
 * descriptor, which setUpBeforeClass creates and tearDownAfterClass releases.
 */
package org.apache.hadoop.hyperbase.client;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.File;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.BigintDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.settings.Settings;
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
public class TestHyperbaseAdmin {
  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static HyperbaseAdmin admin = null;
  private static HBaseAdmin hBaseAdmin = null;
  private static Node node = null;
  /**
   * Every test uses this one name, so a test that fails before its deleteTable leaves the table in
   * place, and the next setUp then fails its absence check.
   */
  private final static TableName tableName = TableName.valueOf("testTable_hyperbaseAdmin");
  private static HTableDescriptor tableDescriptor = null;
  /**
   * Holds the bytes of family "f", used by createTable, the index builders and the puts;
   * setUpBeforeClass declares a local variable with the same value that hides this field.
   */
  private static byte[] family = Bytes.toBytes("f");

  @Before
  public void setUp() throws Exception {
    // Precondition for every test: neither the HBase table nor its Hyperbase metadata may exist
    // yet.
    Assert.assertEquals(hBaseAdmin.tableExists(tableName), false);
    Assert.assertTrue(admin.getTableMetadata(tableName) == null);
  }

  @After
  public void tearDown() throws Exception {
    // Postcondition: each test must have deleted the table through admin.deleteTable, which
    // removes both the HBase table and its metadata.
    Assert.assertEquals(hBaseAdmin.tableExists(tableName), false);
    Assert.assertTrue(admin.getTableMetadata(tableName) == null);
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Clears data left by an earlier run, so the local node starts from an empty home directory.
    deleteAll(new File("./data/elasticsearch/"));
    // Local-mode data node; testAddAndDeleteFulltextIndex starts a local client node with the same
    // home path and talks to this node through it.
    node = NodeBuilder.nodeBuilder().local(true).
        settings(Settings.builder().put("path.home", "./data/elasticsearch/")).node();
    // Want per column family flush
    TEST_UTIL.getConfiguration().setBoolean("hbase.hregion.memstore.percolumnfamilyflush.enabled", true);
    // These flags are set before startMiniCluster so the cluster and the admins built from this
    // configuration can read them.
    TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
    TEST_UTIL.getConfiguration().setBoolean("org.apache.hadoop.hyperbase.isut", true);
    TEST_UTIL.startMiniCluster();
    // Both admins are built from the configuration of the running mini cluster, so they act on the
    // same tables.
    admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
    hBaseAdmin = new HBaseAdmin(TEST_UTIL.getConfiguration());
    byte[] family = Bytes.toBytes("f");
    // A descriptor with the single family "f", used by createTable and testCreateAndDropTable;
    // testTransactionTable builds its own descriptor instead.
    tableDescriptor = new HTableDescriptor(tableName);
    tableDescriptor.addFamily(new HColumnDescriptor(family));
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Closes the Elasticsearch node and both admins before the cluster shuts down, then removes
    // the node's data directory.
    node.close();
    admin.close();
    hBaseAdmin.close();
    TEST_UTIL.shutdownMiniCluster();
    deleteAll(new File("./data/elasticsearch/"));
  }

  /**
   * Deletes a file or directory tree depth first: children are removed before their parent because
   * File.delete cannot remove a directory that still has entries. A path that does not exist
   * returns at once.
   */
  private static void deleteAll(File dir){
    if(!dir.exists()) {
      return;
    }
    if(dir.isDirectory()){
      File[] files = dir.listFiles();
      for(File f: files){
        deleteAll(f);
      }
    }
    dir.delete();
  }

  /**
   * Creates the shared table with a STRING row key and columns f:q1 INTEGER, f:q2 BIGINT, f:q3 and
   * f:q4 STRING. It then reads the metadata back and checks that no fulltext index, global index
   * or lob is set and that the column types round-trip. The q4 column lets testTruncateTable build
   * an index on it.
   */
  private void createTable() throws Exception {
    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
    schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
    schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q4"), new StringHDataType());
    admin.createTable(tableDescriptor, schema);

    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    Assert.assertTrue(metadata != null);
    Assert.assertTrue(metadata.getFulltextMetadata() == null);
    Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
    Assert.assertTrue(metadata.getLobs().isEmpty());

    schema = metadata.getSchema();
    Assert.assertTrue(schema.getRowKey().getDataType() == HDataType.DataType.STRING);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType()
        == HDataType.DataType.INTEGER);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType()
        == HDataType.DataType.BIGINT);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q3")).getDataType()
        == HDataType.DataType.STRING);
  }

  @Test
  public void testCreateAndDropTable() throws Exception {
    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    Assert.assertTrue(metadata == null);

    HyperbaseTableSchema schema = new HyperbaseTableSchema();
    try {
      admin.createTable(tableDescriptor, schema);
      // Assert.assertTrue(false) throws AssertionError, an Error rather than an Exception, so it
      // escapes the catch and fails the test when no exception is raised. Every expected-failure
      // block in this class relies on this.
      Assert.assertTrue(false);
    } catch (Exception e) {
      metadata = admin.getTableMetadata(tableName);
      Assert.assertTrue(metadata == null);
    }
    schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
    schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
    schema.addColumn(Bytes.toBytes("f1"), Bytes.toBytes("q3"), new StringHDataType());
    try {
      admin.createTable(tableDescriptor, schema);
      Assert.assertTrue(false);
    } catch (Exception e) {
      metadata = admin.getTableMetadata(tableName);
      Assert.assertTrue(metadata == null);
    }

    // Creates the valid table through the shared helper, so the drop below runs on a table with a
    // full schema.
    createTable();
    admin.deleteTable(tableName);
    Assert.assertTrue(admin.getTableMetadata(tableName) == null);
    Assert.assertTrue(!hBaseAdmin.tableExists(tableName));

    try {
      admin.deleteTable(tableName);
      Assert.assertTrue(false);
    } catch (Exception e) {}
  }

  /**
   * Builds a CombineIndex from protobuf with two indexed columns: the given family and qualifier
   * first, then the row key pseudo-column, each with segment length 10 and with update and dcop
   * off. checkSingleColumnIndex depends on this order: position 0 is the data column and position
   * 1 is the row key.
   */
  private SecondaryIndex buildSingleColumnIndex(byte[] family, byte[] qulifier){
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setUpdate(false);
    builder.setDcop(false);
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
        .setColumn(HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(family))
            .setQualifier(HBaseZeroCopyByteString.wrap(qulifier))).setSegmentLength(10));

    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
        .setColumn(HyperbaseProtos.Column.newBuilder()
            .setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
            .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER)))
        .setSegmentLength(10));

    return SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
  }

  /**
   * Checks that an index read back from metadata keeps its structure, with the column types filled
   * in from the table schema. The row key must be STRING, as createTable declares. For example,
   * qualifier q2 must be BIGINT. Other qualifiers, such as q4, get only their family, qualifier
   * and segment length checked.
   */
  private void checkSingleColumnIndex(SecondaryIndex index, byte[] qualifier){
    Assert.assertTrue(index instanceof CombineIndex);
    CombineIndex combineIndex = (CombineIndex)index;
    Assert.assertEquals(combineIndex.getIndexedColumnInfos().size(), 2);
    IndexedColumn rowkey = combineIndex.getIndexedColumnInfos().get(1);
    Assert.assertTrue(Bytes.equals(rowkey.getFamily(), IndexedColumn.ROWKEY_FAMILY));
    Assert.assertTrue(Bytes.equals(rowkey.getQualifier(), IndexedColumn.ROWKEY_QUALIFIER));
    Assert.assertEquals(rowkey.getSegmentLength(), 10);
    Assert.assertTrue(
        rowkey.getType().getDataType() == HDataType.DataType.STRING);
    IndexedColumn column = combineIndex.getIndexedColumnInfos().get(0);
    Assert.assertTrue(Bytes.equals(column.getFamily(), family));
    Assert.assertTrue(Bytes.equals(column.getQualifier(), qualifier));
    Assert.assertEquals(column.getSegmentLength(), 10);
    if(Bytes.equals(qualifier, Bytes.toBytes("q1"))) {
      Assert.assertTrue(
          column.getType().getDataType() == HDataType.DataType.INTEGER);
    } else if(Bytes.equals(qualifier, Bytes.toBytes("q2"))) {
      Assert.assertTrue(
          column.getType().getDataType() == HDataType.DataType.BIGINT);
    } else if(Bytes.equals(qualifier, Bytes.toBytes("q3"))) {
      Assert.assertTrue(
          column.getType().getDataType() == HDataType.DataType.STRING);
    }
  }

  @Test
  public void testAddAndDeleteGlobalIndex() throws Exception {
    createTable();
    byte[] indexName = Bytes.toBytes("index1");
    TableName indexTable = SecondaryIndexUtil.getIndexTableName(tableName, indexName);
    SecondaryIndex index = buildSingleColumnIndex(family, Bytes.toBytes("not_exists_column"));
    try {
      admin.addGlobalIndex(tableName, index, indexName, null, false);
      Assert.assertTrue(false);
    } catch (Exception e) {
      Assert.assertTrue(!hBaseAdmin.tableExists(indexTable));
    }
    try {
      admin.addGlobalIndex(TableName.valueOf("Not_exists_table"),
          index, indexName, null, false);
      Assert.assertTrue(false);
    } catch (Exception e) {
      Assert.assertTrue(true);
    }
    index = buildSingleColumnIndex(Bytes.toBytes("not_exists_family"), Bytes.toBytes("q"));
    try {
      admin.addGlobalIndex(tableName, index, indexName, null, false);
      Assert.assertTrue(false);
    } catch (Exception e) {
      e.printStackTrace();
      Assert.assertTrue(true);
    }
    index = buildSingleColumnIndex(family, Bytes.toBytes("q1"));
    admin.addGlobalIndex(tableName, index, indexName, null, false);
    Assert.assertTrue(hBaseAdmin.tableExists(indexTable));
    // The metadata is read again after addGlobalIndex, so this checks what was stored, not the
    // local index object.
    Map<byte[], SecondaryIndex> globalIndexes = admin.getTableMetadata(tableName).getGlobalIndexes();
    Assert.assertEquals(globalIndexes.size(), 1);
    SecondaryIndex metaIndex = globalIndexes.get(indexName);
    Assert.assertTrue(metaIndex != null);
    checkSingleColumnIndex(metaIndex, Bytes.toBytes("q1"));
    admin.deleteGlobalIndex(tableName, indexName);
    Assert.assertTrue(!hBaseAdmin.tableExists(indexTable));
    globalIndexes = admin.getTableMetadata(tableName).getGlobalIndexes();
    Assert.assertEquals(globalIndexes.size(), 0);
    try {
      // A second delete of an index that is already gone must throw.
      admin.deleteGlobalIndex(tableName, indexName);
      Assert.assertTrue(false);
    } catch (Exception e) {}
    // Dropping the table here is what lets tearDown's absence checks pass.
    admin.deleteTable(tableName);
  }

  @Test
  public void testAddAndDeleteFulltextIndex() throws Exception {
    createTable();
    Node clientNode = NodeBuilder.nodeBuilder().client(true).local(true)
        .settings(Settings.builder().put("path.home", "./data/elasticsearch/")).node();
    Client client = clientNode.client();
    try {
    IndicesAdminClient adminClient = client.admin().indices();
    // The mapping is named after the target table, and getElasticIndexName derives from it the
    // Elasticsearch index checked below.
    Mapping mapping = new Mapping(tableName.getNameAsString(), true);
    mapping.addField(new Mapping.Field("f", "not_exist_column").setOptField("type", "integer"));
    try {
      admin.addFulltextIndex(tableName, mapping);
    } catch (Exception e) {
      IndicesExistsResponse response = adminClient.prepareExists(mapping.getElasticIndexName())
          .execute().actionGet();
      Assert.assertTrue(!response.isExists());
      HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
      Mapping metaMapping = metadata.getFulltextMetadata();
      Assert.assertTrue(metaMapping == null);
    }
    Mapping mapping1 = new Mapping("Not_exists_table", true);
    mapping1.addField(new Mapping.Field("f1", "not_exist_column").setOptField("type", "integer"));
    try {
      // mapping1 names a different table than the one passed to addFulltextIndex, and that
      // mismatch must be rejected.
      admin.addFulltextIndex(tableName, mapping1);
      Assert.assertTrue(false);
    } catch (Exception e) {
      Assert.assertTrue(true);
    }
    Mapping mapping2 = new Mapping(tableName.getNameAsString(), true);
    mapping2.addField(new Mapping.Field("f1", "not_exist_column").setOptField("type", "integer"));
    try {
      admin.addFulltextIndex(tableName, mapping2);
      Assert.assertTrue(false);
    } catch (Exception e) {
      e.printStackTrace();
      Assert.assertTrue(true);
    }
    mapping = new Mapping(tableName.getNameAsString(), true);
    mapping.addField(new Mapping.Field("f", "q1").setOptField("type", "integer"));
    admin.addFulltextIndex(tableName, mapping);
    IndicesExistsResponse response = adminClient.prepareExists(mapping.getElasticIndexName())
        .execute().actionGet();
    Assert.assertTrue(response.isExists());
    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    Mapping metaMapping = metadata.getFulltextMetadata();
    Assert.assertTrue(metaMapping != null);
    Mapping.Field field = metaMapping.getColumn("f", "q1");
    Assert.assertTrue(field != null);
    Assert.assertTrue(field.getDataType().getDataType() == HDataType.DataType.INTEGER);
    admin.deleteFulltextIndex(tableName);
    // Waits three seconds after the delete before checking that the Elasticsearch index is gone.
    Thread.sleep(3000);
    response = adminClient.prepareExists(mapping.getElasticIndexName()).execute().actionGet();
    Assert.assertTrue(!response.isExists());
    Assert.assertTrue(admin.getTableMetadata(tableName).getFulltextMetadata() == null);
    try {
      // Deleting a fulltext index from a table that no longer has one must throw.
      admin.deleteFulltextIndex(tableName);
      Assert.assertTrue(false);
    } catch (Exception e) {}
    admin.deleteTable(tableName);
    } finally {
    client.close();
    clientNode.close();
    }
  }

  @Test
  public void testTransactionTable() throws Exception {
    byte[][] splitKeys = new byte[3][];
    splitKeys[0] = Bytes.toBytes("1");
    splitKeys[1] = Bytes.toBytes("2");
    splitKeys[2] = Bytes.toBytes("3");
    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
    schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
    schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
    HTableDescriptor tableDescriptor = new HTableDescriptor(tableName);
    HColumnDescriptor columnDescriptor = new HColumnDescriptor(family);
    // The isTransactionTable assertion below expects this family property to mark the table as
    // transactional.
    columnDescriptor.setValue("THEMIS_ENABLE", "true");
    tableDescriptor.addFamily(columnDescriptor);

    // This is the createTable overload that takes split keys.
    admin.createTable(tableDescriptor, schema, splitKeys);

    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    Assert.assertTrue(metadata != null);
    Assert.assertTrue(metadata.getFulltextMetadata() == null);
    Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
    Assert.assertTrue(metadata.getLobs().isEmpty());

    schema = metadata.getSchema();
    Assert.assertTrue(schema.getRowKey().getDataType() == HDataType.DataType.STRING);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType()
        == HDataType.DataType.INTEGER);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType()
        == HDataType.DataType.BIGINT);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q3")).getDataType()
        == HDataType.DataType.STRING);
    Assert.assertTrue(metadata.isTransactionTable());
    Mapping mapping = new Mapping(tableName.getNameAsString(), true);
    mapping.addField(new Mapping.Field("f", "q1").setOptField("type", "integer"));
    try {
      admin.addFulltextIndex(tableName, mapping);
      Assert.assertTrue(false);
    } catch (Exception e) {}
    admin.deleteTable(tableName);
  }

  @Test
  public void testTruncateTable() throws Exception {
    createTable();
    byte[] indexName1 = Bytes.toBytes("index1");
    SecondaryIndex index1 = buildSingleColumnIndex(family, Bytes.toBytes("q1"));
    byte[] indexName2 = Bytes.toBytes("index2");
    SecondaryIndex index2 = buildSingleColumnIndex(family, Bytes.toBytes("q2"));
    SecondaryIndex index3 = buildSingleColumnIndex(family, Bytes.toBytes("q3"));
    byte[] indexName3 = Bytes.toBytes("index3");
    SecondaryIndex index4 = buildSingleColumnIndex(family, Bytes.toBytes("q4"));
    byte[] indexName4 = Bytes.toBytes("index4");
    admin.addGlobalIndex(tableName, index1, indexName1, null, false);
    admin.addGlobalIndex(tableName, index2, indexName2, null, false);
    Mapping mapping = new Mapping(tableName.getNameAsString(), true);
    mapping.addField(new Mapping.Field("f", "q1").setOptField("type", "integer"));
    admin.addFulltextIndex(tableName, mapping);
    HTable table = new HTable(TEST_UTIL.getConfiguration(), tableName);
    StringHDataType stringHDataType = new StringHDataType();
    IntegerDataType integerDataType = new IntegerDataType();
    // Row keys are encoded with StringHDataType and the q1 values with IntegerDataType, matching
    // the STRING row key and INTEGER column that createTable declares.
    Put p1 = new Put(stringHDataType.encode("rowkey1"));
    p1.add(family, Bytes.toBytes("q1"), integerDataType.encode(10));
    Put p2 = new Put(stringHDataType.encode("rowkey2"));
    p2.add(family, Bytes.toBytes("q1"), integerDataType.encode(10));
    Put p3 = new Put(stringHDataType.encode("rowkey3"));
    p3.add(family, Bytes.toBytes("q1"), integerDataType.encode(10));
    // With auto-flush off the puts are buffered on the client; flushCommits sends all three, so
    // the scan after it sees the rows.
    table.setAutoFlush(false);
    table.put(p1);
    table.put(p2);
    table.put(p3);
    table.flushCommits();
    ResultScanner scanner = table.getScanner(new Scan());
    Assert.assertTrue(scanner.next() != null);
    scanner.close();
    admin.truncate(tableName);
    // Reuses the same HTable after the truncate; a null from the first next() means the scan found
    // no rows.
    scanner = table.getScanner(new Scan());
    Assert.assertTrue(scanner.next() == null);
    scanner.close();
    admin.deleteTable(tableName);
    // The client table handle is closed only after deleteTable, and it is not used after the final
    // scan.
    table.close();
  }
}
