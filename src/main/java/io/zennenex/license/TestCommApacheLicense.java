/*
 * Runs a mini HBase cluster with the commercial APACHE-edition mock license and checks that a
 * write to a table carrying a global index fails under it. setUpBeforeClass clears the local
 * elasticsearch data directory, configures coprocessors and the mock license, then starts the
 * cluster and both admin clients. The static block prebuilds combine-index definitions from
 * protobuf builders, and the test uses one of them. The helpers create typed tables and attach
 * global indexes through the shared static admins, so they only work between class setup and
 * teardown.
 */
package io.zennenex.license;

import com.google.protobuf.ByteString;
import com.google.protobuf.HBaseZeroCopyByteString;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.CoprocessorHost;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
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
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Runs with the standalone test category because it starts its own mini cluster.
 */
@Category(StandaloneTests.class)
public class TestCommApacheLicense {
	  public static final Log LOG = LogFactory.getLog(TestCommApacheLicense.class);
	  public final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
	  
	  /**
	   * Plain HBase admin, used for enabling and disabling tables. It is set in setUpBeforeClass
	   * and closed in tearDownAfterClass.
	   */
	  public static HBaseAdmin hAdmin;
	  
	  /**
	   * Hyperbase admin for schema-aware table creation, index attachment and deletion. It is null
	   * until setUpBeforeClass runs.
	   */
	  protected static HyperbaseAdmin admin = null;
	  protected static byte[] family = Bytes.toBytes("f");
	  protected static final TableName tableName = TableName.valueOf("testTable");
	  
	  /**
	   * Removes a file or directory tree depth-first. Children are deleted before their directory
	   * because File.delete fails on a non-empty directory. A path that does not exist is left
	   * alone, so the first run with no data directory is a no-op.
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
	  
	  static {
		// Builds UP_COMBINE_INDEX: f1:q1 with segment length 6, followed by the row key with
		// segment length 7. Column order in the builder is the order the columns are added.
		HyperbaseProtos.SecondaryIndex.Builder upCombineIndexPb = HyperbaseProtos.SecondaryIndex.newBuilder();
	    upCombineIndexPb.setClassName(CombineIndex.class.getName());
	    upCombineIndexPb.setDcop(false);
	    upCombineIndexPb.setUpdate(true);

	    HyperbaseProtos.IndexedColumn.Builder upCombineIndexedColumnPb = HyperbaseProtos.IndexedColumn.newBuilder();
	    HyperbaseProtos.Column.Builder upColumnDefBuilder = HyperbaseProtos.Column.newBuilder();
	    upColumnDefBuilder.setFamily(ByteString.copyFrom(Bytes.toBytes("f1")));
	    upColumnDefBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
	    upCombineIndexedColumnPb.setSegmentLength(6);
	    upCombineIndexedColumnPb.setColumn(upColumnDefBuilder);
	    upCombineIndexPb.addColumns(upCombineIndexedColumnPb);

	    upCombineIndexedColumnPb = HyperbaseProtos.IndexedColumn.newBuilder();
	    upColumnDefBuilder = HyperbaseProtos.Column.newBuilder();
	    upColumnDefBuilder.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
	    upColumnDefBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
	    upCombineIndexedColumnPb.setSegmentLength(7);
	    upCombineIndexedColumnPb.setColumn(upColumnDefBuilder);
	    upCombineIndexPb.addColumns(upCombineIndexedColumnPb);

	    // If construction throws, the trace is printed and the static field stays null. A test
	    // using that field would then pass null to createGlobalIndex.
	    try {
	        UP_COMBINE_INDEX = new CombineIndex(upCombineIndexPb.build());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

		  // Builds NU_COMBINE_INDEX over the shared family f, which is initialized earlier in
		  // textual order. Otherwise this would read a null array. The columns are q1 with segment
		  // length 30, then the row key with length 6.
		  HyperbaseProtos.SecondaryIndex.Builder nuCombineIndexPb = HyperbaseProtos.SecondaryIndex.newBuilder();
	    nuCombineIndexPb.setClassName(CombineIndex.class.getName());
	    nuCombineIndexPb.setDcop(false);
	    nuCombineIndexPb.setUpdate(true);

	    HyperbaseProtos.IndexedColumn.Builder nuCombineIndexedColumnPb = HyperbaseProtos.IndexedColumn.newBuilder();
	    HyperbaseProtos.Column.Builder nuColumnDefBuilder = HyperbaseProtos.Column.newBuilder();
	    nuColumnDefBuilder.setFamily(ByteString.copyFrom(family));
	    nuColumnDefBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
	    nuCombineIndexedColumnPb.setSegmentLength(30);
	    nuCombineIndexedColumnPb.setColumn(nuColumnDefBuilder);
	    nuCombineIndexPb.addColumns(nuCombineIndexedColumnPb);

	    nuCombineIndexedColumnPb = HyperbaseProtos.IndexedColumn.newBuilder();
	    nuColumnDefBuilder = HyperbaseProtos.Column.newBuilder();
	    nuColumnDefBuilder.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
	    nuColumnDefBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
	    nuCombineIndexedColumnPb.setSegmentLength(6);
	    nuCombineIndexedColumnPb.setColumn(nuColumnDefBuilder);
	    nuCombineIndexPb.addColumns(nuCombineIndexedColumnPb);

	    try {
	        NU_COMBINE_INDEX = new CombineIndex(nuCombineIndexPb.build());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    // Same columns as NU_COMBINE_INDEX, plus f:q1 registered as an attaching column through
	    // addAttachings.
	    HyperbaseProtos.SecondaryIndex.Builder nuAttachCombineIndexPb = HyperbaseProtos.SecondaryIndex.newBuilder();
	    nuAttachCombineIndexPb.setClassName(CombineIndex.class.getName());
	    nuAttachCombineIndexPb.setDcop(false);
	    nuAttachCombineIndexPb.setUpdate(true);

	    HyperbaseProtos.IndexedColumn.Builder nuAttachCombineIndexedColumnPb = HyperbaseProtos.IndexedColumn.newBuilder();
	    HyperbaseProtos.Column.Builder nuAttachColumnDefBuilder = HyperbaseProtos.Column.newBuilder();
	    nuAttachColumnDefBuilder.setFamily(ByteString.copyFrom(family));
	    nuAttachColumnDefBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
	    nuAttachCombineIndexedColumnPb.setSegmentLength(30);
	    nuAttachCombineIndexedColumnPb.setColumn(nuAttachColumnDefBuilder);
	    nuAttachCombineIndexPb.addColumns(nuAttachCombineIndexedColumnPb);

	    nuAttachCombineIndexedColumnPb = HyperbaseProtos.IndexedColumn.newBuilder();
	    nuAttachColumnDefBuilder = HyperbaseProtos.Column.newBuilder();
	    nuAttachColumnDefBuilder.setFamily(ByteString.copyFrom(Bytes.toBytes("rowKey")));
	    nuAttachColumnDefBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("rowKey")));
	    nuAttachCombineIndexedColumnPb.setSegmentLength(6);
	    nuAttachCombineIndexedColumnPb.setColumn(nuAttachColumnDefBuilder);
	    nuAttachCombineIndexPb.addColumns(nuAttachCombineIndexedColumnPb);
	    HyperbaseProtos.Column.Builder nuAttachAttachingColumnDefBuilder = HyperbaseProtos.Column.newBuilder();
	    nuAttachAttachingColumnDefBuilder.setFamily(ByteString.copyFrom(family));
	    nuAttachAttachingColumnDefBuilder.setQualifier(ByteString.copyFrom(Bytes.toBytes("q1")));
	    nuAttachCombineIndexPb.addAttachings(nuAttachAttachingColumnDefBuilder);

	    try {
	        NU_COMBINE_INDEX_WITHATTACH = new CombineIndex(nuAttachCombineIndexPb.build());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }	    
	  }
	    
	  /**
	   * Builds a combine index over f:<qulifier> with segment length 6 and the row key with
	   * segment length 7. The arrays are wrapped rather than copied, so the caller must not change
	   * qulifier after this call.
	   */
	  protected SecondaryIndex buildSingleColumnIndex(byte[] qulifier) {
		    HyperbaseProtos.SecondaryIndex.Builder secondaryIndexPb = HyperbaseProtos.SecondaryIndex.newBuilder();
		    secondaryIndexPb.setClassName(CombineIndex.class.getName());
		    secondaryIndexPb.setUpdate(true);
		    secondaryIndexPb.setDcop(false);

		    HyperbaseProtos.IndexedColumn.Builder indexedColumnPb = HyperbaseProtos.IndexedColumn.newBuilder();
		    HyperbaseProtos.Column.Builder columnBuilder = HyperbaseProtos.Column.newBuilder();
		    columnBuilder.setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f")));
		    columnBuilder.setQualifier(HBaseZeroCopyByteString.wrap(qulifier));
		    indexedColumnPb.setColumn(columnBuilder);
		    indexedColumnPb.setSegmentLength(6);
		    secondaryIndexPb.addColumns(indexedColumnPb.build());

		    indexedColumnPb = HyperbaseProtos.IndexedColumn.newBuilder();
		    columnBuilder = HyperbaseProtos.Column.newBuilder();
		    columnBuilder.setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY));
		    columnBuilder.setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER));
		    indexedColumnPb.setColumn(columnBuilder);
		    indexedColumnPb.setSegmentLength(7);
		    secondaryIndexPb.addColumns(indexedColumnPb.build());

		    // Lets SecondaryIndexUtil choose the SecondaryIndex implementation from the class name
		    // set in the protobuf.
		    return SecondaryIndexUtil.constructSecondaryIndexFromPb(secondaryIndexPb.build());
	  }
	  
	  /**
	   * Assigned in the static block above. A static initializer may assign a field declared later
	   * in the class.
	   */
	  public static CombineIndex UP_COMBINE_INDEX;
	  
	  @BeforeClass
	  public static void setUpBeforeClass() throws Exception {
	    deleteAll(new File("./data/elasticsearch/"));
	    // A single handler per region server keeps the mini cluster small.
	    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.handler.count", 1);
	    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.replication.handler.count", 1);
	    // Region coprocessors for secondary index, full-text index and LOB handling, given as one
	    // comma-separated class list.
	    TEST_UTIL.getConfiguration().set(CoprocessorHost.REGION_COPROCESSOR_CONF_KEY,
	        "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,"
	            + "org.apache.hadoop.hyperbase.fulltextindex.coprocessor.EsRegionCoprocessor,"
	            + "org.apache.hadoop.hyperbase.coprocessor.LobCoprocessor");
	    // The elasticsearch mode flag is turned on for this test; its data lands under
	    // ./data/elasticsearch, which setup and teardown delete.
	    TEST_UTIL.getConfiguration().setBoolean("io.zennenex.elasticsearch.mode.uselocal", true);
	    // Three client retries let the expected write failure surface quickly instead of retrying
	    // for a long time.
	    TEST_UTIL.getConfiguration().setInt("hbase.client.retries.number", 3);
	    // Selects the mock license by class name. It is set before startMiniCluster, so the
	    // cluster starts with this configuration.
	    TEST_UTIL.getConfiguration().set(LicenseMonitor.MOCK_LICENSE, CommApacheLicenseMonitor.class.getName());

	    TEST_UTIL.startMiniCluster();
	    hAdmin = TEST_UTIL.getHBaseAdmin();
	    admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
	  }

	  @AfterClass
	  public static void tearDownAfterClass() throws Exception {
	    // The cluster is shut down first, then the client admins are closed and the elasticsearch
	    // data is removed.
	    TEST_UTIL.shutdownMiniCluster();
	    hAdmin.close();
	    admin.close();
	    deleteAll(new File("./data/elasticsearch/"));
	  }

	  public static CombineIndex NU_COMBINE_INDEX;
	  public static CombineIndex NU_COMBINE_INDEX_WITHATTACH;
	  @Test 
	  public void testSimpleIndexMVCC() throws Exception {
	    final byte[] rk = Bytes.toBytes("r");
	    // The nanoTime suffix gives each run a distinct table name, so a table left behind by a
	    // failed run does not collide.
	    final byte[] indexTable = Bytes.toBytes("SIMPLE_TEST_PUT_SCAN" + System.nanoTime());
	    final byte[] index = Bytes.toBytes("IDX");
	    final byte[] fa = Bytes.toBytes("f1");
	    final byte[] qa = Bytes.toBytes("q1");
	    final byte[] value01 = Bytes.toBytes("v1");
	    final byte[] value02 = Bytes.toBytes("v112");

	    // The table gets family f1 with typed columns q1 to q4; q1 is declared INTEGER in the
	    // schema.
	    createTable(TableName.valueOf(indexTable), new byte[][]{fa});
	    // Attaching the index happens outside the try block, so an exception here fails the test
	    // rather than counting as the expected failure.
	    createGlobalIndex(indexTable, index, UP_COMBINE_INDEX);
	    HTable userTable = new HTable(TEST_UTIL.getConfiguration(), indexTable);

	    try {
	      // With auto-flush off, both puts are buffered on the client and sent together by
	      // flushCommits.
	      userTable.setAutoFlushTo(false);
	      Put p = new Put(rk);
	      p.add(fa, qa, value01);
	      userTable.put(p);
	      
	      // A second put to the same row and column with a different value, so the index entry for
	      // r must change within one flush.
	      Put p2 = new Put(rk);
	      p2.add(fa, qa, value02);
	      userTable.put(p2);
	      userTable.flushCommits();
	      // Reached only if the flush succeeds. AssertionError is an Error, not an Exception, so
	      // the catch below does not swallow it and the test fails.
	      Assert.assertTrue(false);
	    } catch (Exception e) {
	    	// Any Exception from the puts or the flush is the expected outcome under the mocked
	    	// APACHE-edition license.
	    	Assert.assertTrue(true);
	    }

	    // Closing and deletion run only after the try completes. If an unexpected AssertionError
	    // escapes, the table is left in place.
	    userTable.close();

	    admin.deleteTable(TableName.valueOf(indexTable));
	  }
	  
	  public Configuration getConfiguration() {
	    return TEST_UTIL.getConfiguration();
	  }

	  /**
	   * The table is disabled before the index is added and re-enabled afterwards, so callers may
	   * pass an enabled or a disabled table. The null argument and false flag are passed unchanged
	   * to addGlobalIndex.
	   */
	  public void createGlobalIndex(byte[] indexTable, byte[] index, SecondaryIndex indexBuilder) throws IOException {
	    if(hAdmin.isTableEnabled(indexTable)){
	      hAdmin.disableTable(indexTable);
	    }
	    admin.addGlobalIndex(TableName.valueOf(indexTable), indexBuilder, index, null, false);
	    hAdmin.enableTable(indexTable);
	  }
	  
	  /**
	   * Parses an index definition from a pattern string through SecondaryIndexUtil.
	   */
	  public SecondaryIndex getIndexBuilder(String conf) {
	    SecondaryIndex indexBuilder = SecondaryIndexUtil.createSecondaryIndexFromPattern(conf);
	    return indexBuilder;
	  }
	  
	  /**
	   * Creates the shared table testTable with family f, declared as a string row key with
	   * columns q1 INTEGER, q2 BIGINT, q3 and q4 STRING. It then checks that the stored metadata
	   * matches.
	   */
	  protected static void createTable() throws Exception {
	    HTableDescriptor desc = new HTableDescriptor(tableName);
	    desc.addFamily(new HColumnDescriptor(family));
	    // Three split keys "1", "2" and "3" divide the table into four regions: below "1", "1" to
	    // "2", "2" to "3", and "3" and above.
	    byte[][] splitKeys = new byte[3][];
	    splitKeys[0] = Bytes.toBytes("1");
	    splitKeys[1] = Bytes.toBytes("2");
	    splitKeys[2] = Bytes.toBytes("3");

	    HyperbaseTableSchema tableSchema = new HyperbaseTableSchema(new StringHDataType());
	    tableSchema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
	    tableSchema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
	    tableSchema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
	    tableSchema.addColumn(family, Bytes.toBytes("q4"), new StringHDataType());
	    admin.createTable(desc, tableSchema, splitKeys);

	    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
	    // A freshly created table must report no full-text index, no global index, no LOB columns
	    // and no transaction support.
	    Assert.assertTrue(metadata != null);
	    Assert.assertTrue(metadata.getFulltextMetadata() == null);
	    Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
	    Assert.assertTrue(metadata.getLobs().isEmpty());

	    tableSchema = metadata.getSchema();
	    Assert.assertTrue(tableSchema.getRowKey().getDataType() == HDataType.DataType.STRING);
	    Assert.assertTrue(tableSchema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == HDataType.DataType.INTEGER);
	    Assert.assertTrue(tableSchema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == HDataType.DataType.BIGINT);
	    Assert.assertTrue(tableSchema.getColumnType(family, Bytes.toBytes("q3")).getDataType() == HDataType.DataType.STRING);
	    Assert.assertTrue(!metadata.isTransactionTable());
	  }

	  /**
	   * Like createTable() but for any table and any number of families, without pre-splitting.
	   * Each family gets the same four typed columns.
	   */
	  public static void createTable(TableName tableName, byte[] ...families) throws Exception {
	    HTableDescriptor desc = new HTableDescriptor(tableName);
	    HyperbaseTableSchema tableSchema = new HyperbaseTableSchema(new StringHDataType());
	    for(byte[] family: families) {
		desc.addFamily(new HColumnDescriptor(family));
	    	tableSchema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
	    	tableSchema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
	    	tableSchema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
	    	tableSchema.addColumn(family, Bytes.toBytes("q4"), new StringHDataType());
	    }
	    admin.createTable(desc, tableSchema);
	    // Turns client-side insert off for the new table right after creation, before the metadata
	    // checks.
	    admin.setClientInsert(tableName,false);

	    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
	    Assert.assertTrue(metadata != null);
	    Assert.assertTrue(metadata.getFulltextMetadata() == null);
	    Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
	    Assert.assertTrue(metadata.getLobs().isEmpty());

	    tableSchema = metadata.getSchema();
	    // Checks the schema read back from the cluster, not the local builder, so a mismatch in
	    // how the server stored the types is caught.
	    for(byte[] family: families) {
		    Assert.assertTrue(tableSchema.getRowKey().getDataType()== HDataType.DataType.STRING);
		    Assert.assertTrue(tableSchema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == HDataType.DataType.INTEGER);
		    Assert.assertTrue(tableSchema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == HDataType.DataType.BIGINT);
		    Assert.assertTrue(tableSchema.getColumnType(family, Bytes.toBytes("q3")).getDataType() == HDataType.DataType.STRING);
	    }
	    Assert.assertTrue(!metadata.isTransactionTable());
	  }
}
