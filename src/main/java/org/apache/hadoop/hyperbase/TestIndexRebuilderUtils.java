/*
 * Tests that the index rebuild utilities sample split keys from a populated data table and
 * recreate its global index table with a region count scaled by a configured ratio. setUp starts a
 * fresh mini cluster for each test, with index, full-text and lob coprocessors. It creates a
 * ten-region table with a string row key and an integer column, then attaches a combined global
 * index over that column and the row key. testSplitKey writes rows, samples split keys, checks
 * their count, rebuilds the index table and checks its region count; the @After method shuts the
 * cluster down.
 */
package org.apache.hadoop.hyperbase;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.serde.HPut;
import org.apache.hadoop.hyperbase.mapreduce.IndexRebuilderUtils;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestIndexRebuilderUtils {
  private static HyperbaseTableSchema schema;
  private static HyperbaseMetadata hmetadata;
  private static byte[] fam1;
  private static byte[] q = Bytes.toBytes("q1");
  private static String r = "row";

  public static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  public static HBaseAdmin hAdmin;
  private static HyperbaseAdmin admin = null;
  private final static TableName tableName = TableName.valueOf("testTable");
  private static byte[] indexName = Bytes.toBytes("IDX");
  private static CombineIndex index;
  /**
   * Feeds both the sampling configuration and the expected counts, so the two stay in step: 10
   * regions times 0.3 gives (int) 3.0 = 3 index regions.
   */
  private static double HYPERBASE_BUILD_INDEX_REGION_RATIO = 0.3;
  /**
   * Set in setUp as the number of split keys plus one.
   */
  private static int regionNumber = 0;

  @Before
  public void setUp() throws Exception {
    // Configures sampling to take 10 rows from each region.
    TEST_UTIL.getConfiguration().setInt("sample.rows.of.each.region", 10);
    TEST_UTIL.getConfiguration().setDouble("hyperbase.build.index.sample.region.ratio",
      HYPERBASE_BUILD_INDEX_REGION_RATIO);
    // Set before startMiniCluster so the region servers start with these coprocessors loaded.
    TEST_UTIL
        .getConfiguration()
        .set("hbase.coprocessor.region.classes",
          "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,"
              + "org.apache.hadoop.hyperbase.fulltextindex.coprocessor.EsRegionCoprocessor,"
              + "org.apache.hadoop.hyperbase.coprocessor.LobCoprocessor");
    TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
    TEST_UTIL.startMiniCluster();
    hAdmin = TEST_UTIL.getHBaseAdmin();
    admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
    schema = new HyperbaseTableSchema(new StringHDataType());
    fam1 = Bytes.toBytes("f");
    schema.addColumn(fam1, q, new IntegerDataType());
    hmetadata = new HyperbaseMetadata();
    hmetadata.setSchema(schema);
    // table descriptor
    HTableDescriptor tableDescriptor = new HTableDescriptor(tableName);
    HColumnDescriptor family = new HColumnDescriptor(fam1);
    tableDescriptor.addFamily(family);
    StringHDataType stringHDataType = new StringHDataType();
    // Split keys are encoded with the same data type as the row keys, so region boundaries are the
    // same kind of bytes as the stored keys.
    byte[][] splitkeys =
        new byte[][] {stringHDataType.encode(r + 10000), stringHDataType.encode(r + 20000),
            stringHDataType.encode(r + 30000), stringHDataType.encode(r + 40000),
            stringHDataType.encode(r + 50000), stringHDataType.encode(r + 60000),
            stringHDataType.encode(r + 70000), stringHDataType.encode(r + 80000),
            stringHDataType.encode(r + 90000)};
    // Nine split keys give ten regions.
    regionNumber = splitkeys.length + 1;
    admin.createTable(tableDescriptor, schema, splitkeys);

    // The index is described as a protobuf and then converted into a CombineIndex. It has two
    // parts: column f:q1 with segment length 16, then the row key with segment length 10.
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setUpdate(true);
    builder.setDcop(false);
    builder
        .addColumns(HyperbaseProtos.IndexedColumn
            .newBuilder()
            .setColumn(
              HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(fam1))
                  .setQualifier(HBaseZeroCopyByteString.wrap(q))).setSegmentLength(16));
    builder
        .addColumns(HyperbaseProtos.IndexedColumn
            .newBuilder()
            .setColumn(
              HyperbaseProtos.Column.newBuilder()
                  .setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
                  .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER)))
            .setSegmentLength(10));
    index = (CombineIndex) SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
    // Null split keys leave the layout of the index table's regions to addGlobalIndex.
    admin.addGlobalIndex(tableName, index, indexName, (byte[][]) null, false);
  }

  /**
   * Runs after every test, pairing with setUp, which starts a new cluster each time.
   */
  @After
  public void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
    hAdmin.close();
    admin.close();
  }

  @Test
  public void testSplitKey() throws Exception {
    HTable htable = new HTable(TEST_UTIL.getConfiguration(), tableName);
    for (int i = 0; i < 100000; i++) {
      // HPut encodes the row key and the integer value according to the schema held by hmetadata.
      Put put = HPut.BuilderPut(r + i, hmetadata).add(fam1, q, i).getPut();
      htable.put(put);
    }
    // Sends any puts still buffered in the client before the table is sampled.
    htable.flushCommits();

    TimeUnit.SECONDS.sleep(3);
    htable.close();
    byte[][] splitKeys =
        IndexRebuilderUtils.splitKeySample(TEST_UTIL.getConfiguration(), tableName, indexName);
    IntegerDataType integerDataType = new IntegerDataType();
    // Keys are decoded as integers because the index key leads with the integer column. They are
    // only printed, not asserted.
    for (int i = 0; i < splitKeys.length; i++) {
      System.out.println(integerDataType.decode(splitKeys[i]));
    }
    // With ten regions and ratio 0.3, the expected region count is (int) 3.0 = 3, so sampling must
    // return exactly 2 split keys.
    Assert.assertEquals(splitKeys.length + 1,
      (int) (regionNumber * HYPERBASE_BUILD_INDEX_REGION_RATIO));
    // Rebuilds the index table with null split keys. The assertion below expects it to come out
    // with three regions.
    IndexRebuilderUtils.recreateGlobalIndexTable(TEST_UTIL.getConfiguration(), tableName, indexName,
      (byte[][]) null, false);
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexName);
    List<HRegionInfo> regions = hAdmin.getTableRegions(indexTableName);
    Assert.assertEquals(regions.size(), (int) (regionNumber * HYPERBASE_BUILD_INDEX_REGION_RATIO));
    StringHDataType stringHDataType = new StringHDataType();
    for (HRegionInfo region : regions) {
      // The last region has an empty end key, so it is skipped when printing boundaries.
      if (Bytes.compareTo(region.getEndKey(), new byte[0]) != 0) {
        System.out.println(stringHDataType.decode(region.getEndKey()));
      }
    }
  }
}
