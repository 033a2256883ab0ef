/*
 * Shared JUnit base for secondary-index tests. Class loading builds three CombineIndex fixtures
 * from protobuf descriptors. setUpBeforeClass starts an HBase mini cluster with the indexing,
 * full-text and LOB coprocessors plus a local Elasticsearch node, and tearDownAfterClass stops
 * them and wipes the node's data directory. The static admins and node are shared by every test of
 * a subclass. The @Before and @After hooks require the fixed table testTable to be absent with no
 * metadata, so a test that creates it through createTable() must delete it before finishing.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.datatype.BigintDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType.DataType;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestIndexBase {
  public static final Log LOG = LogFactory.getLog(TestIndexBase.class);
  public final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  public static HBaseAdmin hAdmin;
  public static CombineIndex UP_COMBINE_INDEX;
  protected static Node node = null;
  protected static HyperbaseAdmin admin = null;
  /**
   * Static initializers run in textual order, so this must stay above the static blocks that read
   * it.
   */
  protected static byte[] family = Bytes.toBytes("f");
  protected static final TableName tableName = TableName.valueOf("testTable");
  static {
    // Fixture UP_COMBINE_INDEX has column f1:q1 with segment length 6, followed by the
    // rowKey:rowKey column with segment length 7, with update on and dcop off; note that f1 is not
    // the shared family f.
    HyperbaseProtos.SecondaryIndex.Builder upBuilder = HyperbaseProtos.SecondaryIndex
        .newBuilder();
    upBuilder.setClassName(org.apache.hadoop.hyperbase.secondaryindex.CombineIndex.class.getName());
    upBuilder.setDcop(false);
    upBuilder.setUpdate(true);
    HyperbaseProtos.IndexedColumn.Builder upIndexedColumn1 = HyperbaseProtos.IndexedColumn
        .newBuilder();
    HyperbaseProtos.Column.Builder upColumn1 = HyperbaseProtos.Column.newBuilder();
    upColumn1.setFamily(ByteString.copyFrom(Bytes.toBytes("f1")));
    upColumn1.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    upIndexedColumn1.setSegmentLength(6);
    upIndexedColumn1.setColumn(upColumn1);
    upBuilder.addColumns(upIndexedColumn1);
    HyperbaseProtos.IndexedColumn.Builder upIndexedColumn2 = HyperbaseProtos.IndexedColumn
        .newBuilder();
    HyperbaseProtos.Column.Builder upColumn2 = HyperbaseProtos.Column.newBuilder();
    upColumn2.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    upColumn2.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    upIndexedColumn2.setSegmentLength(7);
    upIndexedColumn2.setColumn(upColumn2);
    upBuilder.addColumns(upIndexedColumn2);
    // A failing constructor is only printed, leaving UP_COMBINE_INDEX null, so tests that use it
    // fail later with a NullPointerException rather than at class load.
    try {
      UP_COMBINE_INDEX = new CombineIndex(upBuilder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes a file or directory tree depth-first, deleting children before the directory itself
   * because a non-empty directory cannot be deleted; a missing path is a no-op.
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

  /**
   * Convenience form with update set to true and a single indexed qualifier.
   */
  protected SecondaryIndex buildSingleColumnIndex(byte[] qulifier) {
    return buildSingleColumnIndex(true, new byte[][] { qulifier });
  }

  /**
   * Builds a CombineIndex descriptor with dcop off: one column per qualifier in family f with
   * segment length 6, in argument order, then the row-key column from IndexedColumn's constants
   * with segment length 7. For qualifiers q1 and q2 that gives f:q1, f:q2 and then the row key;
   * with no qualifiers only the row-key column remains. The descriptor becomes an instance through
   * SecondaryIndexUtil rather than through the CombineIndex constructor.
   */
  protected SecondaryIndex buildSingleColumnIndex(boolean update, byte[]... qulifier) {
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setUpdate(update);
    builder.setDcop(false);
    for (byte[] q : qulifier) {
      builder
          .addColumns(HyperbaseProtos.IndexedColumn
              .newBuilder()
              .setColumn(
                  HyperbaseProtos.Column.newBuilder()
                      .setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f")))
                      .setQualifier(HBaseZeroCopyByteString.wrap(q))).setSegmentLength(6));
    }
    // Appended after the loop, so the row key is always the last column.
    builder.addColumns(HyperbaseProtos.IndexedColumn
        .newBuilder()
        .setColumn(
            HyperbaseProtos.Column.newBuilder()
            .setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
            .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER)))
        .setSegmentLength(7));
    return SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
  }

  
  /**
   * Fixture with f:q1 at segment length 30 and rowKey:rowKey at 6; it is built in the static block
   * below and stays null if construction throws.
   */
  public static CombineIndex NU_COMBINE_INDEX;

  static {
    HyperbaseProtos.SecondaryIndex.Builder nuBuilder = HyperbaseProtos.SecondaryIndex
        .newBuilder();
    nuBuilder.setClassName(org.apache.hadoop.hyperbase.secondaryindex.CombineIndex.class.getName());
    nuBuilder.setDcop(false);
    nuBuilder.setUpdate(true);
    HyperbaseProtos.IndexedColumn.Builder nuIndexedColumn1 = HyperbaseProtos.IndexedColumn
        .newBuilder();
    HyperbaseProtos.Column.Builder nuColumn1 = HyperbaseProtos.Column.newBuilder();
    nuColumn1.setFamily(ByteString.copyFrom(family));
    nuColumn1.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    nuIndexedColumn1.setSegmentLength(30);
    nuIndexedColumn1.setColumn(nuColumn1);
    nuBuilder.addColumns(nuIndexedColumn1);
    HyperbaseProtos.IndexedColumn.Builder nuIndexedColumn2 = HyperbaseProtos.IndexedColumn
        .newBuilder();
    HyperbaseProtos.Column.Builder nuColumn2 = HyperbaseProtos.Column.newBuilder();
    nuColumn2.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    nuColumn2.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    nuIndexedColumn2.setSegmentLength(6);
    nuIndexedColumn2.setColumn(nuColumn2);
    nuBuilder.addColumns(nuIndexedColumn2);
    try {
      NU_COMBINE_INDEX = new CombineIndex(nuBuilder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Same columns as NU_COMBINE_INDEX, plus f:q1 also listed as an attaching column.
   */
  public static CombineIndex NU_COMBINE_INDEX_WITHATTACH;

  static {
    HyperbaseProtos.SecondaryIndex.Builder nuBuilder = HyperbaseProtos.SecondaryIndex
        .newBuilder();
    nuBuilder.setClassName(org.apache.hadoop.hyperbase.secondaryindex.CombineIndex.class.getName());
    nuBuilder.setDcop(false);
    nuBuilder.setUpdate(true);
    HyperbaseProtos.IndexedColumn.Builder nuIndexedColumn1 = HyperbaseProtos.IndexedColumn
        .newBuilder();
    HyperbaseProtos.Column.Builder nuColumn1 = HyperbaseProtos.Column.newBuilder();
    nuColumn1.setFamily(ByteString.copyFrom(family));
    nuColumn1.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    nuIndexedColumn1.setSegmentLength(30);
    nuIndexedColumn1.setColumn(nuColumn1);
    nuBuilder.addColumns(nuIndexedColumn1);
    HyperbaseProtos.IndexedColumn.Builder nuIndexedColumn2 = HyperbaseProtos.IndexedColumn
        .newBuilder();
    HyperbaseProtos.Column.Builder nuColumn2 = HyperbaseProtos.Column.newBuilder();
    nuColumn2.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    nuColumn2.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    nuIndexedColumn2.setSegmentLength(6);
    nuIndexedColumn2.setColumn(nuColumn2);
    nuBuilder.addColumns(nuIndexedColumn2);
    
    // The attaching column repeats the indexed column f:q1 itself.
    HyperbaseProtos.Column.Builder attachColumn = HyperbaseProtos.Column.newBuilder();
    attachColumn.setFamily(ByteString.copyFrom(family));
    attachColumn.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    nuBuilder.addAttachings(attachColumn);
    
    try {
      NU_COMBINE_INDEX_WITHATTACH = new CombineIndex(nuBuilder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  
  /**
   * Clears any leftover Elasticsearch data first so the local node starts empty, and sets the
   * configuration before startMiniCluster because the region servers read it at startup.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    deleteAll(new File("./data/elasticsearch/"));
    // One handler per region server for both the regular and the replication queues.
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.handler.count", 1);
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.replication.handler.count", 1);
    // Region servers load these three coprocessor classes, so they must be on the test classpath.
    TEST_UTIL
        .getConfiguration()
        .set("hbase.coprocessor.region.classes",
        "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,org.apache.hadoop.hyperbase.fulltextindex.coprocessor.EsRegionCoprocessor,org.apache.hadoop.hyperbase.coprocessor.LobCoprocessor");
    TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
    TEST_UTIL.startMiniCluster();
    hAdmin = TEST_UTIL.getHBaseAdmin();
    node = NodeBuilder.nodeBuilder().local(true)
        .settings(Settings.builder().put("path.home", "./data/elasticsearch/")).node();
    // Built from the mini cluster's configuration after the cluster has started, so it talks to
    // that cluster.
    admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // The mini cluster is shut down before the clients are closed, and the data directory is
    // removed last, after the Elasticsearch node has closed.
    TEST_UTIL.shutdownMiniCluster();
    hAdmin.close();
    admin.close();
    node.close();
    deleteAll(new File("./data/elasticsearch/"));
  }

  /**
   * Only the fixed testTable is checked; tables created under other names, such as the timestamped
   * ones in subclasses, are not.
   */
  @Before
  public void beforeCase() throws Exception {
    assertEquals(hAdmin.tableExists(tableName), false);
    assertTrue(admin.getTableMetadata(tableName) == null);
  }

  @After
  public void afterCase() throws Exception {
    assertEquals(hAdmin.tableExists(tableName), false);
    assertTrue(admin.getTableMetadata(tableName) == null);
  }

  public Configuration getConfiguration() {
    return TEST_UTIL.getConfiguration();
  }

  /**
   * Delegates to SecondaryIndexUtil to parse an index definition given as a pattern string.
   */
  public SecondaryIndex getIndexBuilder(String indexConf) {
    SecondaryIndex indexBuilder = SecondaryIndexUtil.createSecondaryIndexFromPattern(indexConf);
    return indexBuilder;
  }

  /**
   * Creates the fixed testTable with family f, pre-split at row keys 1, 2 and 3 into four regions
   * (before 1, 1 to 2, 2 to 3, and from 3 on). The row key is a string, q1 an integer, q2 a
   * bigint, and q3 and q4 strings. It then rereads the metadata and asserts a fresh table: no
   * full-text metadata, no global indexes, no LOBs, the declared types round-tripped and not
   * transactional; q4's type is not checked.
   */
  protected static void createTable() throws Exception {
    HTableDescriptor tableDescriptor = new HTableDescriptor(tableName);
    tableDescriptor.addFamily(new HColumnDescriptor(family));
    byte[][] splitKeys = new byte[3][];
    splitKeys[0] = Bytes.toBytes("1");
    splitKeys[1] = Bytes.toBytes("2");
    splitKeys[2] = Bytes.toBytes("3");
    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
    schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
    schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q4"), new StringHDataType());
    admin.createTable(tableDescriptor, schema, splitKeys);
    // Turns client insert off for this table right after creation, before the metadata is read
    // back.
    admin.setClientInsert(tableName, false);
    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    assertTrue(metadata != null);
    assertTrue(metadata.getFulltextMetadata() == null);
    assertTrue(metadata.getGlobalIndexes().isEmpty());
    assertTrue(metadata.getLobs().isEmpty());
    schema = metadata.getSchema();
    assertTrue(schema.getRowKey().getDataType() == DataType.STRING);
    assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == DataType.INTEGER);
    assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == DataType.BIGINT);
    assertTrue(schema.getColumnType(family, Bytes.toBytes("q3")).getDataType() == DataType.STRING);
    assertTrue(!metadata.isTransactionTable());
  }

  

  /**
   * Variant without split keys for any table name: each given family gets the same four typed
   * qualifiers q1 to q4, and the same freshness checks run afterwards. The parameters shadow the
   * static tableName and family fields, so nothing here touches testTable.
   */
  public static void createTable(TableName tableName, byte[]... families) throws Exception {
    HTableDescriptor tableDescriptor = new HTableDescriptor(tableName);
    // add families

    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    for (byte[] family : families) {
      tableDescriptor.addFamily(new HColumnDescriptor(family));
      schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
      schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
      schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
      schema.addColumn(family, Bytes.toBytes("q4"), new StringHDataType());
    }
    admin.createTable(tableDescriptor, schema);
    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    assertTrue(metadata != null);
    assertTrue(metadata.getFulltextMetadata() == null);
    assertTrue(metadata.getGlobalIndexes().isEmpty());
    assertTrue(metadata.getLobs().isEmpty());
    schema = metadata.getSchema();
    // The row-key check does not depend on the family and is simply repeated once per family.
    for (byte[] family : families) {
      assertTrue(schema.getRowKey().getDataType() == DataType.STRING);
      assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == DataType.INTEGER);
      assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == DataType.BIGINT);
      assertTrue(schema.getColumnType(family, Bytes.toBytes("q3")).getDataType() == DataType.STRING);
    }
    assertTrue(!metadata.isTransactionTable());
  }

}
