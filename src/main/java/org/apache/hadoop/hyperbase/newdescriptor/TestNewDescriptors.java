/*
 * Integration tests for TableDescriptorManager: they check that a table's full descriptor can be
 * written out as JSON and then applied again. A mini HBase cluster and a local Elasticsearch node
 * are started once per class. Each test builds the shared table through HyperbaseAdmin and
 * serializes a TableDescriptorManager for it with Jackson. Most tests then delete the table, read
 * the JSON into a fresh manager with updatingReader, and call update() to rebuild it; one test
 * instead edits global indexes in place through checkBeforeUpdating and update. The rebuilt state
 * is checked through HyperbaseAdmin metadata, HBaseAdmin, or by comparing re-serialized JSON
 * trees.
 */
package org.apache.hadoop.hyperbase.newdescriptor;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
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
import org.codehaus.jackson.map.ObjectMapper;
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

/**
 * Tags the class with the StandaloneTests JUnit category, so runs that filter by category can
 * include or exclude it.
 */
@Category(StandaloneTests.class)
public class TestNewDescriptors {
  
  /**
   * One testing utility shared by every test; its configuration is what all admins and
   * TableDescriptorManager instances are built from, so flags set on it reach them.
   */
  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  /**
   * Static so setUpBeforeClass, setUp and tearDownAfterClass can all reach it; setUp replaces it
   * before each test and tearDownAfterClass closes the last one.
   */
  private static HyperbaseAdmin admin = null;
  private static HBaseAdmin hBaseAdmin = null;
  /**
   * Local Elasticsearch node kept for the whole class and closed in tearDownAfterClass; its home
   * directory is the same path that deleteAll clears.
   */
  private static Node node = null;
  /**
   * Every test creates and deletes a table under this one name. Each test deletes it at its end so
   * the next test can create it again; the JSON fixtures in testCheckbeforeUpdating carry this
   * same name in their tableName field.
   */
  private static final TableName tableName = TableName.valueOf("testTable_newDescriptors");
  private static HTableDescriptor tableDescriptor = null;
  /**
   * Column family "f"; the JSON fixtures and buildSingleColumnIndex use the same literal "f", so
   * changing it here means changing them too.
   */
  private static byte[] family = Bytes.toBytes("f");
  
  public static final Log LOG = LogFactory.getLog(TestNewDescriptors.class);
  /**
   * Runs before each test, closing the admins left by the previous test before making new ones, so
   * only one pair is open at a time.
   */
  @Before
  public void setUp() throws Exception {
    // Null on the first test, since the static fields start as null.
    if (admin != null) {
      admin.close();
    }
    if (hBaseAdmin != null) {
      hBaseAdmin.close();
    }
    admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
    hBaseAdmin = new HBaseAdmin(TEST_UTIL.getConfiguration());
    // A fresh descriptor with only family "f" is built for each test because createTable passes it
    // to admin.createTable. testTransactionTable uses its own local descriptor instead.
    tableDescriptor = new HTableDescriptor(tableName);
    tableDescriptor.addFamily(new HColumnDescriptor(family));
  }

  /**
   * Left empty; each test deletes the shared table itself at its end rather than here.
   */
  @After
  public void tearDown() throws Exception {
  }

  /**
   * Runs once before all tests. The Elasticsearch directory is cleared, the node started, cluster
   * flags set, and only then is the mini cluster started.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Removes data left by an earlier run before the local node uses the directory as its home.
    deleteAll(new File("./data/elasticsearch/"));
    // local(true) keeps the node inside this JVM; path.home points it at the directory cleared
    // just above.
    node = NodeBuilder.nodeBuilder().local(true)
        .settings(Settings.builder().put("path.home", "./data/elasticsearch/"))
        .node();
    // Both boolean flags are set before startMiniCluster, so the cluster starts with them in its
    // configuration.
    TEST_UTIL.getConfiguration().setBoolean("hbase.hregion.memstore.percolumnfamilyflush.enabled", true);
    TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true); 
    TEST_UTIL.startMiniCluster();
    // Set after the cluster starts, so it is on the shared configuration that setUp and the tests
    // later pass to the admins and managers.
    TEST_UTIL.getConfiguration().setBoolean("org.apache.hadoop.hyperbase.isut", true);
  }

  /**
   * Runs once after all tests. The node and the last pair of admins are closed, the cluster is
   * shut down, and the Elasticsearch directory is removed.
   */
  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Assumes setUpBeforeClass and at least one setUp ran, since node and both admins are
    // dereferenced here without a null check.
    node.close();
    admin.close();
    hBaseAdmin.close();
    TEST_UTIL.shutdownMiniCluster();
    deleteAll(new File("./data/elasticsearch/"));
  }

  /**
   * Deletes a file or directory tree depth first; a path that does not exist is a no-op.
   */
  private static void deleteAll(File dir) {
    if (!dir.exists()) {
      return;
    }
    // Children are removed before their parent because File.delete does not remove a directory
    // that still has entries.
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      for (File f : files) {
        deleteAll(f);
      }
    }
    // Return value is ignored, so a failed delete is not reported.
    dir.delete();
  }

  /**
   * Creates the shared table with a typed schema and checks its fresh metadata. testBaseTable,
   * testCheckbeforeUpdating, testGlobalIndex and testFulltextIndex all start from this state.
   */
  private void createTable() throws Exception{
    // Three split keys give four regions: below "1", "1" to "2", "2" to "3", and from "3" on.
    // testBaseTable asserts this count of 4 after rebuilding the table.
    byte[][] splitKeys = new byte[3][];
    splitKeys[0] = Bytes.toBytes("1");
    splitKeys[1] = Bytes.toBytes("2");
    splitKeys[2] = Bytes.toBytes("3");
    // The row key is typed as a string, and q1, q2 and q3 of family "f" are typed as integer,
    // bigint and string. These are the types the later assertions and JSON fixtures expect.
    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
    schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
    schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
    // Creates the HBase table from tableDescriptor, with the Hyperbase schema and split keys
    // attached.
    admin.createTable(tableDescriptor, schema, splitKeys);
    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    // A newly created table is expected to have no full-text mapping, no global indexes, no LOBs,
    // and not to be a transaction table. Every later test changes one of these and checks it
    // again.
    Assert.assertTrue(metadata != null);
    Assert.assertTrue(metadata.getFulltextMetadata() == null);
    Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
    Assert.assertTrue(metadata.getLobs().isEmpty());
    // Reads the schema back from stored metadata instead of reusing the local object, so the
    // assertions check what was actually persisted.
    schema = metadata.getSchema();
    Assert.assertTrue(schema.getRowKey().getDataType() == HDataType.DataType.STRING);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == HDataType.DataType.INTEGER);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == HDataType.DataType.BIGINT);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q3")).getDataType() == HDataType.DataType.STRING);
    Assert.assertTrue(!metadata.isTransactionTable());
  }
  
  /**
   * Builds a CombineIndex over one data column of family "f" followed by the row key
   * pseudo-column. It goes through the protobuf form and SecondaryIndexUtil, the same path used to
   * read stored indexes.
   */
  private SecondaryIndex buildSingleColumnIndex(byte[] qulifier) {
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setUpdate(false);
    builder.setDcop(false);
    // The data column comes first. Each column is added with segment length 10, and
    // checkSingleColumnIndex relies on this order and length.
    builder.addColumns(HyperbaseProtos.IndexedColumn
      .newBuilder()
      .setColumn( HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f"))).setQualifier(HBaseZeroCopyByteString.wrap(qulifier))).setSegmentLength(10));
    // The row key is added as a second indexed column, named by IndexedColumn's ROWKEY_FAMILY and
    // ROWKEY_QUALIFIER constants.
    builder.addColumns(HyperbaseProtos.IndexedColumn
        .newBuilder()
        .setColumn(HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY)).setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER))).setSegmentLength(10));
    // No index name is set here; testGlobalIndex passes the name separately to addGlobalIndex.
    return SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
  }
  
  /**
   * Checks that an index read back from metadata has the shape that buildSingleColumnIndex
   * produced: a CombineIndex of exactly two columns, both with segment length 10.
   */
  private void checkSingleColumnIndex(SecondaryIndex index, byte[] qualifier) {
    Assert.assertTrue(index instanceof CombineIndex);
    CombineIndex combineIndex = (CombineIndex)index;
    // Exactly two entries are expected: the data column and the row key.
    Assert.assertEquals(combineIndex.getIndexedColumnInfos().size(), 2L); 
    // Position 1 must be the row key, because buildSingleColumnIndex adds it last. Its type is
    // expected to be STRING, matching the row key type set in createTable.
    IndexedColumn rowkey = (IndexedColumn) combineIndex.getIndexedColumnInfos().get(1);
    Assert.assertTrue(Bytes.equals(rowkey.getFamily(), IndexedColumn.ROWKEY_FAMILY));
    Assert.assertTrue(Bytes.equals(rowkey.getQualifier(), IndexedColumn.ROWKEY_QUALIFIER));
    Assert.assertEquals(rowkey.getSegmentLength(), 10L);
    Assert.assertTrue(rowkey.getType().getDataType() == HDataType.DataType.STRING);
    // Position 0 must be the data column, in family "f" with the qualifier passed in.
    IndexedColumn column = (IndexedColumn) combineIndex.getIndexedColumnInfos().get(0);
    Assert.assertTrue(Bytes.equals(column.getFamily(), family));
    Assert.assertTrue(Bytes.equals(column.getQualifier(), qualifier));
    Assert.assertEquals(column.getSegmentLength(), 10L);
    // The expected type is chosen by qualifier to match createTable's schema, e.g. "q2" gives
    // BIGINT. Any other qualifier skips the type check.
    if (Bytes.equals(qualifier, Bytes.toBytes("q1"))) {
      Assert.assertTrue(column.getType().getDataType() == HDataType.DataType.INTEGER);
    } else if (Bytes.equals(qualifier, Bytes.toBytes("q2"))) {
      Assert.assertTrue(column.getType().getDataType() == HDataType.DataType.BIGINT);
    } else if (Bytes.equals(qualifier, Bytes.toBytes("q3"))) {
      Assert.assertTrue(column.getType().getDataType() == HDataType.DataType.STRING);
    }
  }
  
  /**
   * Round trip of a table with no indexes: serialize, delete the table, read the JSON back into a
   * new manager, and rebuild with update().
   */
  @Test
  public void testBaseTable() throws Exception {
    createTable();
    
    //get table descriptor
    TableDescriptorManager manager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    
    //test serialized into json
    ObjectMapper mapper = new ObjectMapper();
    // Jackson serializes the manager, which was built from the live table; this string is the only
    // thing carried across the delete.
    String json = mapper.defaultPrettyPrintingWriter().writeValueAsString(manager);
    // The JSON is both logged and printed to stdout.
    LOG.info("json : " + json);
    System.out.println(json);

    //delete table
    admin.deleteTable(tableName);
    
    //deserialize from json
    TableDescriptorManager newManager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    // updatingReader fills the existing newManager from the JSON instead of creating a new object,
    // so the state read from the JSON replaces whatever the manager held for the now-deleted
    // table.
    mapper.updatingReader(newManager).readValue(json);
    // update() is what recreates the table; the assertions below check the result, not the JSON.
    newManager.update();
    
    // Metadata is read again from the admin to show the Hyperbase metadata was restored, not only
    // the HBase table.
    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    Assert.assertTrue(metadata != null);
    // The family must exist on the rebuilt HBase descriptor.
    HTableDescriptor descriptor = hBaseAdmin.getTableDescriptor(tableName);
    HColumnDescriptor column = descriptor.getFamily(family);
    Assert.assertTrue(column != null);
    // Four regions means all three split keys were restored from the JSON.
    List<HRegionInfo> regions = hBaseAdmin.getTableRegions(tableName);
    Assert.assertTrue(regions.size() == 4);
    // The row key and the q1 and q2 types must match what createTable set.
    HyperbaseTableSchema schema = metadata.getSchema();
    Assert.assertTrue(schema.getRowKey().getDataType() == HDataType.DataType.STRING);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == HDataType.DataType.INTEGER);
    Assert.assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == HDataType.DataType.BIGINT);
     
    //delete table
    admin.deleteTable(tableName);
  }
  
  /**
   * Edits global indexes on a live table by reading JSON variants into fresh managers, then
   * calling checkBeforeUpdating and update. Each step compares the manager's re-serialized JSON
   * with an expected tree, so the steps depend on one another's results and must stay in this
   * order.
   */
  @Test
  public void testCheckbeforeUpdating() throws Exception {

    createTable();
    // Filled in below; it then holds the expected state after index1 and index2 have been added.
    String DEFAULT_GENERATE = null;


    ObjectMapper mapper = new ObjectMapper();
    TableDescriptorManager manager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    // Adds index1 on q1 and index2 on q2 to the table, which has no indexes yet. Neither data
    // column gives a SEGMENT_LENGTH; only the row key columns give 10.
    String MISS_SEGMENT_EXCLUDE_STRING_COL =
        "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // Expected result of the first step. It matches the input except that q1 now has
    // SEGMENT_LENGTH "5" and q2 has "9".
    DEFAULT_GENERATE = "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\",\"SEGMENT_LENGTH\":\"5\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\",\"SEGMENT_LENGTH\":\"9\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";

    // no "SEGMENT_LENGTH" in "q1"
    try {
      // Jackson fills manager with the edited JSON, and checkBeforeUpdating then validates it. An
      // IOException from either call is only printed, so the step goes on to update().
      mapper.updatingReader(manager).readValue(MISS_SEGMENT_EXCLUDE_STRING_COL);
      manager.checkBeforeUpdating();
    } catch (IOException e) {
      System.out.printf(e.getMessage());
    }
    //SEGMENT_LENGTH is 5.
    manager.update();
    // Both trees are printed before the comparison so a mismatch can be seen in the output.
    System.out.println(mapper.readTree(DEFAULT_GENERATE));
    System.out.println(mapper.readTree(mapper.defaultPrettyPrintingWriter().writeValueAsString(manager)));
    // Comparison uses readTree on both sides, so key order and whitespace from pretty printing do
    // not matter, but the values and array order do.
    Assert.assertTrue(mapper.readTree(DEFAULT_GENERATE).equals(mapper.readTree(mapper.defaultPrettyPrintingWriter().writeValueAsString(manager))));

    /**
     * test add index not segment.
     */
    ObjectMapper mapper1 = new ObjectMapper();
    // Each step uses a fresh manager built from the table's current state, so the result of the
    // previous step is its starting point.
    TableDescriptorManager manager1 = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    // Adds index3 on string column q3 without a SEGMENT_LENGTH; some row key lengths here are
    // given as the number 10 instead of the string "10".
    String ADD_STRING_INDEX_NOT_SEGMENT =
        "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":10}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index3\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q3\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":10}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // checkBeforeUpdating, update and the read are inside one try, so an IOException skips
    // update(). Reaching the catch prints the message and "Test passed!".
    try {
      mapper1.updatingReader(manager1).readValue(ADD_STRING_INDEX_NOT_SEGMENT);
      manager1.checkBeforeUpdating();
      manager1.update();
    } catch (IOException e) {
      System.out.println(e.getMessage());
      System.out.println("Test passed!");
    }
    // The state must still equal DEFAULT_GENERATE, so index3 must not have been added by this
    // step.
    Assert.assertTrue(mapper1.readTree(DEFAULT_GENERATE).equals(mapper1.readTree(mapper1.defaultPrettyPrintingWriter().writeValueAsString(manager1))));
    
    /**
     * add index3 with segmentLength.
     */

    ObjectMapper mapper2 = new ObjectMapper();
    // Adds index3 again, this time with a SEGMENT_LENGTH for q3.
    TableDescriptorManager manager2 = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    // index3 gives q3 a SEGMENT_LENGTH of "111", while index1 and index2 are listed again without
    // data column lengths.
    String UPDATE_INDEX3 =
        "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index3\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q3\",\"SEGMENT_LENGTH\":\"111\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // Expected result: index1 and index2 keep the lengths 5 and 9 they already had, and index3 is
    // added with 111.
    String UPDATED =
        "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\",\"SEGMENT_LENGTH\":\"5\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\",\"SEGMENT_LENGTH\":\"9\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index3\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q3\",\"SEGMENT_LENGTH\":\"111\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // no "SEGMENT_LENGTH" in "q1"
    try {
      // An IOException here is only printed; the assertion below decides the outcome.
      mapper2.updatingReader(manager2).readValue(UPDATE_INDEX3);
      manager2.checkBeforeUpdating();
      manager2.update();
    } catch (IOException e) {
      System.out.printf(e.getMessage());
    }
    // The three-index state must match UPDATED exactly.
    Assert.assertTrue(mapper2.readTree(UPDATED).equals(mapper2.readTree(mapper2.defaultPrettyPrintingWriter().writeValueAsString(manager2))));
    
    /**
     * delete index3.
     */
    ObjectMapper mapper3 = new ObjectMapper();
    // Removes index3 by leaving it out of the globalindex list.
    TableDescriptorManager manager3 = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    String DELETE_INDEX3 =
        "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // Same content as DEFAULT_GENERATE, with index1 at 5 and index2 at 9.
    String DELETED_INDEX3 ="{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\",\"SEGMENT_LENGTH\":\"5\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\",\"SEGMENT_LENGTH\":\"9\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // Not wrapped in try, so an IOException from any of these three calls fails the test.
    mapper3.updatingReader(manager3).readValue(DELETE_INDEX3);
    manager3.checkBeforeUpdating();
    manager3.update();
    // Only index1 and index2 may remain.
    Assert.assertTrue(mapper3.readTree(DELETED_INDEX3).equals(mapper3.readTree(mapper3.defaultPrettyPrintingWriter().writeValueAsString(manager3))));
    
    /**
     * test delete index1.
     */

    ObjectMapper mapper4 = new ObjectMapper();
    // Removes index1 by listing only index2.
    TableDescriptorManager manager4 = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    String DELETE_INDEX1 =
        "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // index2 must keep the SEGMENT_LENGTH of 9 it had before.
    String DELETED ="{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\",\"SEGMENT_LENGTH\":\"9\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // Like the step before, any IOException here fails the test.
    mapper4.updatingReader(manager4).readValue(DELETE_INDEX1);
    manager4.checkBeforeUpdating();
    manager4.update();
    // Only index2 may remain.
    Assert.assertTrue(mapper4.readTree(DELETED).equals(mapper4.readTree(mapper4.defaultPrettyPrintingWriter().writeValueAsString(manager4))));
    
    /**
     * test add index1 again.
     */
    String ADDED_INDEX1 = null;
    ObjectMapper mapper5 = new ObjectMapper();
    TableDescriptorManager manager5 = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    // Adds index1 back with no SEGMENT_LENGTH on q1, as the first step did.
    String ADD_INDEX1 =
        "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // Expected result: index1 gets "5" again, the same length as in the first step, and index2
    // keeps 9.
    ADDED_INDEX1 = "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\",\"SEGMENT_LENGTH\":\"5\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\",\"SEGMENT_LENGTH\":\"9\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // Not wrapped in try, so adding an index must pass checkBeforeUpdating.
    mapper5.updatingReader(manager5).readValue(ADD_INDEX1);
    manager5.checkBeforeUpdating();
    manager5.update();
    // The state must match ADDED_INDEX1.
    Assert.assertTrue(mapper5.readTree(ADDED_INDEX1).equals(mapper5.readTree(mapper5.defaultPrettyPrintingWriter().writeValueAsString(manager5))));

    /**
     * update index1 with different segmentlength.
     */

    ObjectMapper mapper6 = new ObjectMapper();
    // Tries to change the segment length of index1, which already exists.
    TableDescriptorManager manager6 = new TableDescriptorManager(tableName,TEST_UTIL.getConfiguration());
    // Gives q1 a SEGMENT_LENGTH of "555" on the existing index1.
    String UPDATE_INDEX1=
        "{\"tableName\":\"testTable_newDescriptors\",\"base\":{\"SPLIT_KEYS\":[\"1\",\"2\",\"3\"],\"families\":[{\"FAMILY\":\"f\",\"DATA_BLOCK_ENCODING\":\"NONE\",\"BLOOMFILTER\":\"ROW\",\"REPLICATION_SCOPE\":\"0\",\"VERSIONS\":\"1\",\"COMPRESSION\":\"NONE\",\"MIN_VERSIONS\":\"0\",\"TTL\":\"2147483647\",\"KEEP_DELETED_CELLS\":\"false\",\"BLOCKSIZE\":\"65536\",\"IN_MEMORY\":\"false\",\"BLOCKCACHE\":\"true\"}],\"THEMIS_ENABLE\":false,\"schema\":{\"rowkey\":{\"primary\":{\"name\":\"STRING\"}},\"columns\":[{\"family\":\"f\",\"qualifier\":\"q1\",\"type\":{\"primary\":{\"name\":\"INTEGER\"}}},{\"family\":\"f\",\"qualifier\":\"q2\",\"type\":{\"primary\":{\"name\":\"BIGINT\"}}},{\"family\":\"f\",\"qualifier\":\"q3\",\"type\":{\"primary\":{\"name\":\"STRING\"}}}]}},\"fulltextindex\":{},\"globalindex\":{\"indexs\":[{\"INDEX_NAME\":\"index1\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q1\",\"SEGMENT_LENGTH\":\"555\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]},{\"INDEX_NAME\":\"index2\",\"UPDATE\":\"false\",\"DCOP\":\"false\",\"INDEX_CLASS\":\"COMBINE_INDEX\",\"indexColumnInfos\":[{\"FAMILY\":\"f\",\"QUALIFY\":\"q2\"},{\"FAMILY\":\"rowKey\",\"QUALIFY\":\"rowKey\",\"SEGMENT_LENGTH\":\"10\"}],\"attachingColumnInfos\":[]}]},\"lob\":{\"indexs\":[]}}";
    // An IOException from this step is printed and not treated as a failure.
    try {
      mapper6.updatingReader(manager6).readValue(UPDATE_INDEX1);
      manager6.checkBeforeUpdating();
      manager6.update();
    } catch (IOException e) {
      System.out.println(e.getMessage());
    }
    // Compared with ADDED_INDEX1, so index1 must still have 5. Changing the length of an existing
    // index is expected to have no effect.
    Assert.assertTrue(mapper6.readTree(ADDED_INDEX1).equals(mapper6.readTree(mapper6.defaultPrettyPrintingWriter().writeValueAsString(manager6))));
    // Leaves no table behind for the next test.
    admin.deleteTable(tableName);
  }

  /**
   * Round trip of a table with three global indexes; checks the rebuilt indexes, their index
   * tables, and that the JSON re-serializes to the exact same string.
   */
  @Test
  public void testGlobalIndex() throws Exception {
    createTable();

    // Three single-column indexes, one per typed column, so checkSingleColumnIndex can check each
    // column's type after restore.
    SecondaryIndex index1 = buildSingleColumnIndex(Bytes.toBytes("q1"));
    byte[] indexName1 = Bytes.toBytes("index1");
    SecondaryIndex index2 = buildSingleColumnIndex(Bytes.toBytes("q2"));
    byte[] indexName2 = Bytes.toBytes("index2");
    SecondaryIndex index3 = buildSingleColumnIndex(Bytes.toBytes("q3"));
    byte[] indexName3 = Bytes.toBytes("index3");
    
    // The cast picks the addGlobalIndex overload that takes split keys, with null passed for them.
    admin.addGlobalIndex(tableName, index1, indexName1, (byte[][]) null, false);
    
    admin.addGlobalIndex(tableName, index2, indexName2, (byte[][]) null, false);
    
    admin.addGlobalIndex(tableName, index3, indexName3, (byte[][]) null, false);

    //get table descriptor
    TableDescriptorManager manager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    
    //test serialized into json
    ObjectMapper mapper = new ObjectMapper();
    // This JSON includes the three indexes; it is all that survives the delete.
    String json = mapper.defaultPrettyPrintingWriter().writeValueAsString(manager);
    System.out.println(json);
    LOG.info("json : " + json);

    //delete table
    admin.deleteTable(tableName);
    
    //deserialize from json
    TableDescriptorManager newManager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    // The JSON replaces the state newManager loaded, and update() must recreate the table and all
    // three indexes.
    mapper.updatingReader(newManager).readValue(json);
    newManager.update();

    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    // The lookups below pass new byte arrays, so they only succeed if this map compares byte[]
    // keys by content rather than by identity.
    Map<byte[], SecondaryIndex> globalIndexes = metadata.getGlobalIndexes();
    // Exactly three indexes must come back; no extra or missing ones.
    Assert.assertTrue(globalIndexes.size() == 3);
    // Each index is checked three ways: present in metadata, backing table present in HBase, and
    // the same shape as built.
    index1 = globalIndexes.get(indexName1);
    Assert.assertTrue(index1 != null);
    // The index table name is derived from the base table name and the index name, so it is
    // checked for each index.
    Assert.assertTrue(hBaseAdmin.tableExists(SecondaryIndexUtil.getIndexTableName(tableName, indexName1)));
    checkSingleColumnIndex(index1, Bytes.toBytes("q1"));
    index2 = globalIndexes.get(indexName2);
    Assert.assertTrue(index2 != null);
    Assert.assertTrue(hBaseAdmin.tableExists(SecondaryIndexUtil.getIndexTableName(tableName, indexName2)));
    checkSingleColumnIndex(index2, Bytes.toBytes("q2"));
    index3 = globalIndexes.get(indexName3);
    Assert.assertTrue(index3 != null);
    Assert.assertTrue(hBaseAdmin.tableExists(SecondaryIndexUtil.getIndexTableName(tableName, indexName3)));
    checkSingleColumnIndex(index3, Bytes.toBytes("q3"));
    
    // Re-serializing the rebuilt table must give the original JSON.
    String json1 = mapper.defaultPrettyPrintingWriter().writeValueAsString(newManager);
    LOG.info("json : " + json1);
    // Compared as plain strings, not trees, so even key order and formatting must match the first
    // serialization.
    Assert.assertTrue(json.equals(json1));
    
    // Deleting the table here runs after the assertions, so it is skipped when an assertion fails.
    admin.deleteTable(tableName);
  }
  
  /**
   * Round trip of a table with a full-text index mapping; checks that the mapping and its field
   * types are restored and consistent.
   */
  @Test
  public void testFulltextIndex() throws Exception{
    createTable();

    // Mapping named after the table, with the boolean flag set to true.
    Mapping mapping = new Mapping(tableName.getNameAsString(), true);
    // Field types are given as "integer", "long" and "string". The assertions below expect them to
    // be read back as INTEGER, BIGINT and STRING, so "long" maps to BIGINT.
    mapping.addField(new Mapping.Field("f", "q1").setOptField("type", "integer"));
    mapping.addField(new Mapping.Field("f", "q2").setOptField("type", "long"));
    mapping.addField(new Mapping.Field("f", "q3").setOptField("type", "string"));
    // Adds the mapping to the table created by createTable, whose metadata has no full-text entry
    // yet.
    admin.addFulltextIndex(tableName, mapping);

    //get table descriptor
    TableDescriptorManager manager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    
    //test serialized into json
    ObjectMapper mapper = new ObjectMapper();
    String json = mapper.defaultPrettyPrintingWriter().writeValueAsString(manager);
    LOG.info("json : " + json);
    System.out.println(json);

    //delete table
    admin.deleteTable(tableName);

    //deserialize from json
    TableDescriptorManager newManager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    // The JSON includes the full-text section, and update() must restore it along with the table.
    mapper.updatingReader(newManager).readValue(json);
    newManager.update();

    // The restored mapping is read from stored metadata, not from the local Mapping object.
    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    mapping = metadata.getFulltextMetadata();
    Assert.assertTrue(mapping != null);
    // Asks the admin to check that the restored metadata is consistent for this table; it is
    // expected not to throw.
    admin.checkMetadataConsistent(tableName);

    //check datatype
    Mapping.Field field1 = mapping.getColumn("f", "q1");
    // Field types are checked on the mapping read back from metadata.
    Assert.assertTrue(field1.getDataType().getDataType() == HDataType.DataType.INTEGER);
    Mapping.Field field2 = mapping.getColumn("f", "q2");
    Assert.assertTrue(field2.getDataType().getDataType() == HDataType.DataType.BIGINT);
    Mapping.Field field3 = mapping.getColumn("f", "q3");
    Assert.assertTrue(field3.getDataType().getDataType() == HDataType.DataType.STRING);
    
    // Serialized again only for the log; unlike testGlobalIndex, it is not compared with json.
    String json1 = mapper.defaultPrettyPrintingWriter().writeValueAsString(newManager);
    LOG.info("json : " + json1);
    
    // Removes the table so the next test can create it again.
    admin.deleteTable(tableName);
  }
  
  /**
   * Checks that a transaction table stays one after the JSON round trip. It builds its own table
   * instead of calling createTable, because createTable asserts the table is not a transaction
   * table.
   */
  @Test
  public void testTransactionTable() throws Exception{
    // Same split keys and schema as createTable, so only the transaction flag differs.
    byte[][] splitKeys = new byte[3][];
    splitKeys[0] = Bytes.toBytes("1");
    splitKeys[1] = Bytes.toBytes("2");
    splitKeys[2] = Bytes.toBytes("3");
    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
    schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
    schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
    // This local descriptor shadows the field that setUp filled in, so only this one, with the
    // flagged family, is passed to createTable.
    HTableDescriptor tableDescriptor = new HTableDescriptor(tableName);
    HColumnDescriptor columnDescriptor = new HColumnDescriptor(family);
    // Setting THEMIS_ENABLE to "true" on the family makes the table a transaction table, as the
    // isTransactionTable assertion below requires.
    columnDescriptor.setValue("THEMIS_ENABLE", "true");
    tableDescriptor.addFamily(columnDescriptor);
    // Every check that createTable makes is repeated below, except that isTransactionTable must be
    // true.
    admin.createTable(tableDescriptor, schema, splitKeys);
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
    // The transaction flag is checked before the round trip, so a failure after restore points to
    // the JSON path.
    Assert.assertTrue(metadata.isTransactionTable());

    //get table descriptor
    TableDescriptorManager manager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());

    //test serialized into json
    ObjectMapper mapper = new ObjectMapper();
    // The serialized state must carry the transaction setting through the delete.
    String json = mapper.defaultPrettyPrintingWriter().writeValueAsString(manager);
    LOG.info("json : " + json);

    //delete table
    admin.deleteTable(tableName);

    //deserialize from json
    TableDescriptorManager newManager = new TableDescriptorManager(tableName, TEST_UTIL.getConfiguration());
    // Rebuilds the table from JSON with a fresh manager, as the other round-trip tests do.
    mapper.updatingReader(newManager).readValue(json);
    newManager.update();

    metadata = admin.getTableMetadata(tableName);
    // Only the transaction flag is checked after restore; schema and split keys are covered by
    // testBaseTable.
    Assert.assertTrue(metadata.isTransactionTable());

    // Deletes the table so the shared name is free for any test that runs after this one.
    admin.deleteTable(tableName);
  }
}
