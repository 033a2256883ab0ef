/*
 * Integration test on a local mini cluster showing that a filtered scan over a Hyperbase table
 * with a global index depends on the index table's rows. setUpBeforeClass starts the cluster with
 * the indexing coprocessors and creates the two shared admins. The test builds its own table
 * through createTable, enables client insert, attaches an index built by buildSingleColumnIndex,
 * writes rows, then compares the main table, the index table and the scan results. The static
 * block prebuilds three combined-index definitions from protobuf builders.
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
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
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
public class TestGlobalIndexScan {
  public static final Log LOG = LogFactory.getLog(TestGlobalIndexClientInsert.class);
  public static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  public static HBaseAdmin hAdmin;
  /**
   * Combined-index definitions filled in by the static block; each pairs a data column with the
   * row key.
   */
  public static CombineIndex UP_COMBINE_INDEX;
  public static CombineIndex NU_COMBINE_INDEX;
  public static CombineIndex NU_COMBINE_INDEX_WITHATTACH;
  protected static HyperbaseAdmin admin=null;
  protected static byte[] family = Bytes.toBytes("f");
  protected final static TableName tableName = TableName.valueOf("testTable");
  
  static {
    // Each definition lists its indexed columns in order, the data column first and the row key
    // second, each with a segment length. The builder variables are reused, so each must be
    // reassigned with newBuilder before the next definition starts.
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setDcop(false);
    builder.setUpdate(true);
    HyperbaseProtos.IndexedColumn.Builder IndexedColumnBuilder =
        HyperbaseProtos.IndexedColumn.newBuilder();
    HyperbaseProtos.Column.Builder columnBuilder = HyperbaseProtos.Column.newBuilder();
    columnBuilder.setFamily(ByteString.copyFrom(Bytes.toBytes("f1")));
    columnBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    IndexedColumnBuilder.setSegmentLength(6);
    IndexedColumnBuilder.setColumn(columnBuilder);
    builder.addColumns(IndexedColumnBuilder);

    IndexedColumnBuilder = HyperbaseProtos.IndexedColumn.newBuilder();
    columnBuilder = HyperbaseProtos.Column.newBuilder();
    // The literal rowKey family and qualifier name the row key as the second index component.
    columnBuilder.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    columnBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    IndexedColumnBuilder.setSegmentLength(7);
    IndexedColumnBuilder.setColumn(columnBuilder);
    builder.addColumns(IndexedColumnBuilder);
    try {
      // If construction throws, only the stack trace is printed and the field stays null, so class
      // loading still succeeds.
      UP_COMBINE_INDEX = new CombineIndex(builder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }

    builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setDcop(false);
    builder.setUpdate(true);
    IndexedColumnBuilder = HyperbaseProtos.IndexedColumn.newBuilder();
    columnBuilder = HyperbaseProtos.Column.newBuilder();
    columnBuilder.setFamily(ByteString.copyFrom(family));
    columnBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    IndexedColumnBuilder.setSegmentLength(30);
    IndexedColumnBuilder.setColumn(columnBuilder);
    builder.addColumns(IndexedColumnBuilder);

    IndexedColumnBuilder = HyperbaseProtos.IndexedColumn.newBuilder();
    columnBuilder = HyperbaseProtos.Column.newBuilder();
    columnBuilder.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    columnBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    IndexedColumnBuilder.setSegmentLength(6);
    IndexedColumnBuilder.setColumn(columnBuilder);
    builder.addColumns(IndexedColumnBuilder);
    try {
      NU_COMBINE_INDEX = new CombineIndex(builder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }

    builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setDcop(false);
    builder.setUpdate(true);
    IndexedColumnBuilder = HyperbaseProtos.IndexedColumn.newBuilder();
    columnBuilder = HyperbaseProtos.Column.newBuilder();
    columnBuilder.setFamily(ByteString.copyFrom(family));
    columnBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    IndexedColumnBuilder.setSegmentLength(30);
    IndexedColumnBuilder.setColumn(columnBuilder);
    builder.addColumns(IndexedColumnBuilder);

    IndexedColumnBuilder = HyperbaseProtos.IndexedColumn.newBuilder();
    columnBuilder = HyperbaseProtos.Column.newBuilder();
    columnBuilder.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    columnBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
    IndexedColumnBuilder.setSegmentLength(6);
    IndexedColumnBuilder.setColumn(columnBuilder);
    builder.addColumns(IndexedColumnBuilder);

    // Apart from listing f:q1 as an attaching column, this definition matches NU_COMBINE_INDEX.
    columnBuilder=HyperbaseProtos.Column.newBuilder();
    columnBuilder.setFamily(ByteString.copyFrom(family));
    columnBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
    builder.addAttachings(columnBuilder);
    try {
      NU_COMBINE_INDEX_WITHATTACH = new CombineIndex(builder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes a file or directory tree depth-first and returns quietly when the path does not exist.
   */
  private static void deleteAll(File file) {
    if (!file.exists()) {
      return;
    }
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      for (File f : files) {
        deleteAll(f);
      }
    }

    // Runs only after the children have been removed, since File.delete fails on a non-empty
    // directory. Its boolean result is dropped, so a failed delete goes unnoticed.
    file.delete();
  }


  /**
   * Builds a two-part index, with f:<qualifier> at segment length 6 followed by the row key at
   * segment length 7. It then turns the protobuf message into a SecondaryIndex through
   * SecondaryIndexUtil. The family is fixed to f, the same as the family field.
   */
  protected SecondaryIndex buildSingleColumnIndex(byte[] qualifier) {
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setUpdate(true);
    builder.setDcop(false);
    // HBaseZeroCopyByteString.wrap shares the given arrays instead of copying them, so the
    // caller's qualifier array must not be changed afterwards.
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
        .setColumn(HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f")))
            .setQualifier(HBaseZeroCopyByteString.wrap(qualifier))).setSegmentLength(6));
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
        .setColumn(HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
            .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER))).setSegmentLength(7));
    return SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
  }
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Clears local search-engine data left in the working directory before the cluster starts;
    // tearDownAfterClass repeats this after shutdown.
    deleteAll(new File("./data/elasticsearch/"));
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.handler.count", 1);
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.replication.handler.count", 1);
    // Loads the Indexer and LobCoprocessor classes as region coprocessors in every region server
    // of the mini cluster.
    TEST_UTIL.getConfiguration().set("hbase.coprocessor.region.classes",
        "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,org.apache.hadoop.hyperbase.coprocessor.LobCoprocessor");
    TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
    // Disables the HyperbaseHTable metadata cache for every table opened with this configuration.
    TEST_UTIL.getConfiguration().setBoolean(HyperbaseHTable.HYPERBASE_USE_META_CACHE, false);
    TEST_UTIL.startMiniCluster();
    hAdmin = TEST_UTIL.getHBaseAdmin();
    admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());

  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
    hAdmin.close();
    admin.close();
    deleteAll(new File("./data/elasticsearch/"));
  }

  @Before
  public void beforeCase() throws Exception {
    // The shared tableName must exist neither in HBase nor in Hyperbase metadata before each test,
    // and afterCase asserts the same afterwards.
    Assert.assertEquals(hAdmin.tableExists(tableName), false);
    Assert.assertTrue(admin.getTableMetadata(tableName) == null);
  }

  @After
  public void afterCase() throws Exception {
    Assert.assertEquals(hAdmin.tableExists(tableName), false);
    Assert.assertTrue(admin.getTableMetadata(tableName) == null);
  }

  public Configuration getConfiguration() {
    return TEST_UTIL.getConfiguration();
  }

  @Test
  public void testGlobalIndexScan() throws Exception {
    // Uses its own table name, so the beforeCase and afterCase checks on testTable do not cover
    // it. The deleteTable call at the end is its only cleanup.
    TableName tn = TableName.valueOf("testTable1");
    createTable(tn);
    // Client insert is switched on for the table before the global index is added.
    updateClientInsert(tn, true);
    byte[] idxName = Bytes.toBytes("IDX");
    byte[] qualifer = Bytes.toBytes("q3");
    SecondaryIndex index = buildSingleColumnIndex(qualifer);
    StringHDataType stringType = new StringHDataType();
    admin.addGlobalIndex(tn, index, idxName, null, false);
    TableName globalTbName = SecondaryIndexUtil.getIndexTableName(tn, idxName);
    HyperbaseHTable htable = new HyperbaseHTable(getConfiguration(), tn);
    // With auto flush off, both puts stay buffered on the client until flushCommits.
    htable.setAutoFlushTo(false);

    // Both puts target row r, so in the main table the later value v112 supersedes v1.
    Put put = new Put(stringType.encode("r"));
    put.add(family, qualifer, stringType.encode("v1"));
    htable.put(put);

    put = new Put(stringType.encode("r"));
    put.add(family, qualifer, stringType.encode("v112"));
    htable.put(put);

    htable.flushCommits();

    List<Result> results = TestIndexBuilderUtils.getAllResults(tn, getConfiguration());
    Cell cur = results.get(0).rawCells()[0];
    // The first cell of the first result holds v112, confirming that the main table shows the
    // later write.
    Assert.assertTrue(Bytes.equals(cur.getValue(), stringType.encode("v112")));

    List<Result> indexResults = TestIndexBuilderUtils.getAllResults(globalTbName, getConfiguration());
    // The index table holds two rows after two writes to the same row, so the entry made for v1
    // was not removed by the later put.
    Assert.assertEquals(2, indexResults.size());

    // Filters on f:q3 equal to v112. Run through htable, this scan finds exactly one row.
    Filter filter = new SingleColumnValueFilter(family, qualifer, CompareFilter.CompareOp.EQUAL, stringType.encode("v112"));
    Scan scan = new Scan(HConstants.EMPTY_START_ROW, filter);
    results = org.apache.hadoop.hyperbase.secondaryindex.utils.TestIndexBuilderUtils.getAllResults(htable, scan);
    Assert.assertEquals(results.size(), 1);

    // A fixed index-table row key. Deleting it removes one of the two index entries, as the next
    // assertion of a single remaining index row shows.
    byte[] row={0, 118, 49, 49, 50, 0, 0, 114, 0, 0, 0, 0, 0, 0, 5, 0, 2};
    Delete d=new Delete(row);
    HTable indexTable = new HTable(getConfiguration(), globalTbName);
    indexTable.delete(d);
    indexTable.flushCommits();
    indexTable.close();
    indexResults = TestIndexBuilderUtils.getAllResults(globalTbName, getConfiguration());
    Assert.assertEquals(indexResults.size(),1);

    // The main row still holds v112, yet the same scan now returns nothing. This shows the
    // filtered scan's result depends on the index table, not only on the main table's data.
    results = org.apache.hadoop.hyperbase.secondaryindex.utils.TestIndexBuilderUtils.getAllResults(htable, scan);
    Assert.assertEquals(results.size(), 0);


    htable.close();
    admin.deleteTable(tn);
  }

  /**
   * Opens a short-lived HyperbaseAdmin, separate from the shared static admin, sets the
   * client-insert flag for tn, then closes it.
   */
  protected static void updateClientInsert(TableName tn,boolean opt) throws IOException {
    HyperbaseAdmin admin=new HyperbaseAdmin(TEST_UTIL.getConfiguration());
    admin.setClientInsert(tn,opt);
    admin.close();
  }

  /**
   * Creates tn with family f and a schema with a string row key and typed columns q1 to q4. It
   * then asserts the stored metadata: no full-text, global index or LOB entries, not
   * transactional, and the declared types for the row key and q1 to q3.
   */
  protected static void createTable(TableName tn) throws Exception {
    HTableDescriptor tableDescriptor = new HTableDescriptor(tn);
    tableDescriptor.addFamily(new HColumnDescriptor(family));

    // Create the table
    byte[][] splitKeys = new byte[3][];
    // Three split keys give four regions: before 1, from 1 to 2, from 2 to 3, and from 3 on. Row r
    // (byte 0x72) sorts after 3 (0x33), so it lands in the last region.
    splitKeys[0] = Bytes.toBytes("1");
    splitKeys[1] = Bytes.toBytes("2");
    splitKeys[2] = Bytes.toBytes("3");

    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
    schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
    schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q4"), new StringHDataType());
    admin.createTable(tableDescriptor, schema, splitKeys);
    HyperbaseMetadata metadata = admin.getTableMetadata(tn);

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
  }

}
