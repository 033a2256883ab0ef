/*
 * Runs integration tests on a mini HBase cluster. They show how a table's client-insert flag and
 * the kind of client table handle decide what a global secondary index records when one row is
 * written twice. Class setup starts the cluster with the indexing and LOB region coprocessors
 * loaded. Each test creates the typed table, may set the flag, adds a single-column global index,
 * buffers two puts to row "r", flushes them together, and then compares the data table with the
 * index table. All tests share one table name, so the per-test hooks require that table to be
 * absent before each test and gone after it.
 */
package org.apache.hadoop.hyperbase.secondaryindex.globalindex;

import com.google.protobuf.ByteString;
import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.client.HyperbaseHTable;
import org.apache.hadoop.hyperbase.datatype.BigintDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.secondaryindex.utils.TestIndexBuilderUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestGlobalIndexClientInsert {
  public static final Log LOG = LogFactory.getLog(TestGlobalIndexClientInsert.class);
  public final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  /**
   * Plain HBase admin, set once in setUpBeforeClass, which the per-test hooks use to check whether
   * the table exists.
   */
  public static HBaseAdmin hAdmin;
  /**
   * Hyperbase admin shared by all tests for creating tables, reading metadata, adding indexes and
   * deleting tables; it stays null until setUpBeforeClass runs.
   */
  protected static HyperbaseAdmin admin = null;

  /**
   * The test table's only column family, also used as the family of the f:q1 columns in the static
   * index definitions.
   */
  protected static byte[] family = Bytes.toBytes("f");
  /**
   * Name that every test creates and deletes; each test also declares a local with the same value,
   * while the hooks check this field.
   */
  protected static final TableName tableName = TableName.valueOf("testTable1");

  // 列f:q1 的30个字符加上rowkey的6个字符
  public static CombineIndex NU_COMBINE_INDEX;
  // 同上，携带列f:q1
  public static CombineIndex NU_COMBINE_INDEX_WITHATTACH;

  // 列f1:q1 的6个字符加上rowkey的7个字符
  public static CombineIndex UP_COMBINE_INDEX;

  static {
    // Each index below is built from a protobuf description: the CombineIndex class name, dcop
    // off, update on, and an ordered list of columns, each with a segment length. The pseudo
    // column rowKey:rowKey places the row key in the index key. If a constructor fails, only the
    // stack trace is printed and the field stays null.
    HyperbaseProtos.SecondaryIndex.Builder upIndexPb = HyperbaseProtos.SecondaryIndex.newBuilder();
    upIndexPb.setClassName(CombineIndex.class.getName());
    upIndexPb.setDcop(false);
    upIndexPb.setUpdate(true);
    HyperbaseProtos.IndexedColumn.Builder upPrecolumnBuilder1 =
        HyperbaseProtos.IndexedColumn.newBuilder();
    HyperbaseProtos.Column.Builder upPrecolumn1 = HyperbaseProtos.Column.newBuilder();
    upPrecolumn1.setFamily(ByteString.copyFrom(Bytes.toBytes("f1")));
    upPrecolumn1.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    upPrecolumnBuilder1.setSegmentLength(6);
    upPrecolumnBuilder1.setColumn(upPrecolumn1);
    upIndexPb.addColumns(upPrecolumnBuilder1);

    HyperbaseProtos.IndexedColumn.Builder upPrecolumnBuilder2 =
        HyperbaseProtos.IndexedColumn.newBuilder();
    HyperbaseProtos.Column.Builder upPrecolumn2 = HyperbaseProtos.Column.newBuilder();
    upPrecolumn2.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    upPrecolumn2.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    upPrecolumnBuilder2.setSegmentLength(7);
    upPrecolumnBuilder2.setColumn(upPrecolumn2);
    upIndexPb.addColumns(upPrecolumnBuilder2);
    try {
      UP_COMBINE_INDEX = new CombineIndex(upIndexPb.build());
    } catch (Exception e) {
      e.printStackTrace();
    }

    HyperbaseProtos.SecondaryIndex.Builder indexPb = HyperbaseProtos.SecondaryIndex.newBuilder();
    indexPb.setClassName(CombineIndex.class.getName());
    indexPb.setDcop(false);
    indexPb.setUpdate(true);
    HyperbaseProtos.IndexedColumn.Builder precolumnBuilder1 =
        HyperbaseProtos.IndexedColumn.newBuilder();
    HyperbaseProtos.Column.Builder precolumn1 = HyperbaseProtos.Column.newBuilder();
    precolumn1.setFamily(ByteString.copyFrom(family));
    precolumn1.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    precolumnBuilder1.setSegmentLength(30);
    precolumnBuilder1.setColumn(precolumn1);
    indexPb.addColumns(precolumnBuilder1);

    HyperbaseProtos.IndexedColumn.Builder precolumnBuilder2 =
        HyperbaseProtos.IndexedColumn.newBuilder();
    HyperbaseProtos.Column.Builder precolumn2 = HyperbaseProtos.Column.newBuilder();
    precolumn2.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    precolumn2.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    precolumnBuilder2.setSegmentLength(6);
    precolumnBuilder2.setColumn(precolumn2);
    indexPb.addColumns(precolumnBuilder2);
    try {
      NU_COMBINE_INDEX = new CombineIndex(indexPb.build());
    } catch (Exception e) {
      e.printStackTrace();
    }

    HyperbaseProtos.SecondaryIndex.Builder indexPb1 = HyperbaseProtos.SecondaryIndex.newBuilder();
    indexPb1.setClassName(CombineIndex.class.getName());
    indexPb1.setDcop(false);
    indexPb1.setUpdate(true);
    HyperbaseProtos.IndexedColumn.Builder precolumnBuilder11 =
        HyperbaseProtos.IndexedColumn.newBuilder();
    HyperbaseProtos.Column.Builder precolumn11 = HyperbaseProtos.Column.newBuilder();
    precolumn11.setFamily(ByteString.copyFrom(family));
    precolumn11.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    precolumnBuilder11.setSegmentLength(30);
    precolumnBuilder11.setColumn(precolumn11);
    indexPb1.addColumns(precolumnBuilder11);

    HyperbaseProtos.IndexedColumn.Builder precolumnBuilder21 =
        HyperbaseProtos.IndexedColumn.newBuilder();
    HyperbaseProtos.Column.Builder precolumn21 = HyperbaseProtos.Column.newBuilder();
    precolumn21.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    precolumn21.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    precolumnBuilder21.setSegmentLength(6);
    precolumnBuilder21.setColumn(precolumn21);
    indexPb1.addColumns(precolumnBuilder21);
    // The attaching column is added with no segment length and kept apart from the indexed
    // columns; it is the only difference from the NU_COMBINE_INDEX description.
    HyperbaseProtos.Column.Builder column4attach = HyperbaseProtos.Column.newBuilder();
    column4attach.setFamily(ByteString.copyFrom(family));
    column4attach.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    indexPb1.addAttachings(column4attach);
    try {
      NU_COMBINE_INDEX_WITHATTACH = new CombineIndex(indexPb1.build());
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Removes a file or a directory tree depth-first. Children go before their parent because
   * File.delete does not remove a non-empty directory, and a missing path returns at once. Failed
   * deletes are ignored, since File.delete only reports them through its return value.
   */
  private static void deleteAll(File f) {
    if (!f.exists()) {
      return;
    }
    if (f.isDirectory()) {
      File[] listFiles = f.listFiles();
      for (File file : listFiles) {
        deleteAll(file);
      }
    }
    f.delete();
  }

  /**
   * Describes a two-part combined index: f:qualifier with segment length 6, then the row key with
   * segment length 7, using the IndexedColumn row-key constants. SecondaryIndexUtil turns the
   * description into a SecondaryIndex. The tests pass q3, a string column in the schema from
   * createTable.
   */
  protected  SecondaryIndex buildSingleColumnIndex(byte[] qualifier) {
    HyperbaseProtos.SecondaryIndex.Builder indexPb = HyperbaseProtos.SecondaryIndex.newBuilder();
    indexPb.setClassName(CombineIndex.class.getName());
    indexPb.setUpdate(true);
    indexPb.setDcop(false);
    indexPb.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(
        HyperbaseProtos.Column.newBuilder()
            .setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f")))
            .setQualifier(HBaseZeroCopyByteString.wrap(qualifier)))
        .setSegmentLength(6));

    indexPb.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(
        HyperbaseProtos.Column.newBuilder()
            .setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
            .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER)))
        .setSegmentLength(7));
    return SecondaryIndexUtil.constructSecondaryIndexFromPb(indexPb.build());
  }
  /**
   * Settings must be in place before startMiniCluster, because the region servers read them when
   * they start. Each server gets one handler, and every region gets the Indexer and LobCoprocessor
   * coprocessors, so puts reach the index through them. The metadata-cache flag is turned off in
   * the same configuration that the admins and tables below use.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.handler.count", 1);
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.replication.handler.count", 1);
    TEST_UTIL
        .getConfiguration()
        .set("hbase.coprocessor.region.classes",
            "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,"
                + "org.apache.hadoop.hyperbase.coprocessor.LobCoprocessor");
    TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
    TEST_UTIL.getConfiguration().setBoolean(HyperbaseHTable.HYPERBASE_USE_META_CACHE, false);

    TEST_UTIL.startMiniCluster();
    hAdmin = TEST_UTIL.getHBaseAdmin();
    admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
  }

  /**
   * The cluster is shut down first and both admins are closed afterwards.
   */
  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
    hAdmin.close();
    admin.close();
  }

  /**
   * Precondition for every test: no table and no Hyperbase metadata exist under the shared name,
   * so a table left by an earlier test fails here.
   */
  @Before
  public void beforeCase() throws Exception {
    Assert.assertEquals(hAdmin.tableExists(tableName), false);
    Assert.assertTrue(admin.getTableMetadata(tableName) == null);
  }

  /**
   * Deletes a table that a test left behind and then still fails the case. A test that stops
   * before its own deleteTable therefore cleans up but is reported, and the next test's
   * precondition holds.
   */
  @After
  public void afterCase() throws Exception {
    boolean left = hAdmin.tableExists(tableName);
    if (left) {
      admin.deleteTable(tableName);
    }
    Assert.assertEquals(left, false);
    Assert.assertTrue(admin.getTableMetadata(tableName) == null);
  }

  /**
   * Returns the shared mini-cluster configuration, so tables opened with it connect to the running
   * cluster.
   */
  public Configuration getConfiguration() {
    return TEST_UTIL.getConfiguration();
  }

  /**
   * Baseline with no client-insert call and a plain HTable. Two buffered puts to row r under q3
   * leave v112 in the data table, and the test asserts that the index table is empty.
   */
  @Test
  public void testBase() throws Exception {
    TableName tableName = TableName.valueOf("testTable1");
    createTable(tableName);
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] qualifier = Bytes.toBytes("q3");//string类型的
    SecondaryIndex index = buildSingleColumnIndex(qualifier);
    StringHDataType stringHDataType = new StringHDataType();

    admin.addGlobalIndex(tableName, index, indexName, null, false);
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,indexName);

    HTable htable = new HTable(getConfiguration(), tableName);
    // With auto flush off, both puts stay in the client buffer, so flushCommits sends v1 and v112
    // for the same row together.
    htable.setAutoFlushTo(false);
    // 第一次put
    Put put = new Put(stringHDataType.encode("r"));
    put.add(family, qualifier, stringHDataType.encode("v1"));
    htable.put(put);
    // 第二次put
    Put put2 = new Put(stringHDataType.encode("r"));
    put2.add(family, qualifier, stringHDataType.encode("v112"));
    htable.put(put2);
    htable.flushCommits();

    List<Result> allResult = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // First cell of the first row. The table holds one row with one written column, so this cell
    // is f:q3 of r and must carry the later value.
    Cell cellrow1 = allResult.get(0).rawCells()[0];
    Assert.assertTrue(Bytes.equals(cellrow1.getValue(), stringHDataType.encode("v112")));

    List<Result> indexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());
    Assert.assertEquals(0, indexResult.size());

    htable.close();
    admin.deleteTable(tableName);
  }

  /**
   * Flag set to false and a plain HTable. The index must hold one row with one cell, whose row key
   * equals the expected bytes for the second value and row key r, so no entry remains for v1.
   */
  @Test
  public void testClientInsertFalse() throws Exception {

    TableName tableName = TableName.valueOf("testTable1");
    createTable(tableName);
    updateClientInsert(tableName,false);
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] qualifier = Bytes.toBytes("q3");//string类型的
    SecondaryIndex index = buildSingleColumnIndex(qualifier);
    StringHDataType stringHDataType = new StringHDataType();

    admin.addGlobalIndex(tableName, index, indexName, null, false);
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,indexName);

    HTable htable = new HTable(getConfiguration(), tableName);
    htable.setAutoFlushTo(false);
    // 第一次put
    Put put = new Put(stringHDataType.encode("r"));
    put.add(family, qualifier, stringHDataType.encode("v1"));
    htable.put(put);
    // 第二次put
    Put put2 = new Put(stringHDataType.encode("r"));
    put2.add(family, qualifier, stringHDataType.encode("v112"));
    htable.put(put2);
    htable.flushCommits();

    List<Result> allResult = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    Cell cellrow1 = allResult.get(0).rawCells()[0];
    Assert.assertTrue(Bytes.equals(cellrow1.getValue(), stringHDataType.encode("v112")));

    List<Result> indexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());
    Assert.assertEquals(1, indexResult.size());
    Result re = indexResult.get(0);
    Assert.assertTrue(1 == re.size());
    Cell indexCell = re.rawCells()[0];

    // 索引行: v112 + rowkey r
    byte[] expectRow =
        new byte[] {0,118,49,49,50,0,0,114,0,0,0,0,0,0,5,0,2};
    Assert.assertTrue(Bytes.equals(indexCell.getRow(),expectRow));
    htable.close();
    admin.deleteTable(tableName);
  }
  /**
   * Flag set to true and a HyperbaseHTable. The data table still shows v112, but the index table
   * ends with two rows, one for each put.
   */
  @Test
  public void testClientInsertTrue() throws Exception {

    TableName tableName = TableName.valueOf("testTable1");
    createTable(tableName);
    updateClientInsert(tableName,true);
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] qualifier = Bytes.toBytes("q3");//string类型的
    SecondaryIndex index = buildSingleColumnIndex(qualifier);
    StringHDataType stringHDataType = new StringHDataType();

    admin.addGlobalIndex(tableName, index, indexName, null, false);
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,indexName);

    // HyperbaseHTable replaces HTable here as the client-side writer under test.
    HyperbaseHTable htable = new HyperbaseHTable(getConfiguration(), tableName);
    htable.setAutoFlushTo(false);
    // 第一次put
    Put put = new Put(stringHDataType.encode("r"));
    put.add(family, qualifier, stringHDataType.encode("v1"));
    htable.put(put);
    // 第二次put
    Put put2 = new Put(stringHDataType.encode("r"));
    put2.add(family, qualifier, stringHDataType.encode("v112"));
    htable.put(put2);
    htable.flushCommits();

    List<Result> allResult = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    Cell cellrow1 = allResult.get(0).rawCells()[0];
    Assert.assertTrue(Bytes.equals(cellrow1.getValue(), stringHDataType.encode("v112")));

    List<Result> indexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());
    // 两次put的索引数据都保留
    Assert.assertEquals(2, indexResult.size());
    htable.close();
    admin.deleteTable(tableName);
  }

  /**
   * Same HyperbaseHTable writes as testClientInsertTrue, but with the flag false. The index ends
   * with one row, so the flag, and not the table class alone, decides between one entry and two.
   */
  @Test
  public void testServerInsertTrue() throws Exception {

    TableName tableName = TableName.valueOf("testTable1");
    createTable(tableName);
    updateClientInsert(tableName,false);
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] qualifier = Bytes.toBytes("q3");//string类型的
    SecondaryIndex index = buildSingleColumnIndex(qualifier);
    StringHDataType stringHDataType = new StringHDataType();

    admin.addGlobalIndex(tableName, index, indexName, null, false);
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,indexName);

    HyperbaseHTable htable = new HyperbaseHTable(getConfiguration(), tableName);
    htable.setAutoFlushTo(false);
    // 第一次put
    Put put = new Put(stringHDataType.encode("r"));
    put.add(family, qualifier, stringHDataType.encode("v1"));
    htable.put(put);
    // 第二次put
    Put put2 = new Put(stringHDataType.encode("r"));
    put2.add(family, qualifier, stringHDataType.encode("v112"));
    htable.put(put2);
    htable.flushCommits();

    List<Result> allResult = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    Cell cellrow1 = allResult.get(0).rawCells()[0];
    Assert.assertTrue(Bytes.equals(cellrow1.getValue(), stringHDataType.encode("v112")));

    List<Result> indexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());
    Assert.assertEquals(1, indexResult.size());
    htable.close();
    admin.deleteTable(tableName);
  }

  /**
   * Opens a short-lived admin only to set the table's client-insert flag, then closes it. The
   * tests call it right after createTable and before adding the index.
   */
  protected static void updateClientInsert(TableName tableName, boolean isInsert) throws IOException {
    HyperbaseAdmin hAdmin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
    hAdmin.setClientInsert(tableName, isInsert);
    hAdmin.close();
  }


  /**
   * Creates the table with one family and split keys 1, 2 and 3, which gives four regions; row key
   * r sorts after 3, so the tests' writes land in the last region. The schema types the row key as
   * string and q1 to q4 as integer, bigint, string and string. The asserts then check that the
   * stored metadata matches and starts with no fulltext, global index or LOB entries and no
   * transactional flag.
   */
  protected static void createTable(TableName tableName) throws Exception {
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

    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    Assert.assertTrue(metadata != null);

    Assert.assertTrue(metadata.getFulltextMetadata() == null);
    Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
    Assert.assertTrue(metadata.getLobs().isEmpty());

    schema = metadata.getSchema();
    Assert.assertTrue(schema.getRowKey().getDataType() == HDataType.DataType.STRING);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == HDataType
                                                                                            .DataType.INTEGER);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == HDataType
                                                                                            .DataType.BIGINT);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q3")).getDataType() == HDataType
                                                                                            .DataType.STRING);
    Assert.assertTrue(!metadata.isTransactionTable());
  }
}
