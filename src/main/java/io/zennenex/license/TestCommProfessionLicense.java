/*
 * Runs a standalone HBase mini cluster with the mock license class CommProfessionLicenseMonitor
 * plugged in through LicenseMonitor.MOCK_LICENSE, together with two in-process Elasticsearch
 * nodes, and checks that a full-text-indexed table accepts writes. setUpBeforeClass builds the
 * shared static state once: the cluster, the admins, the nodes and the table descriptor.
 * testSimpleCase calls createTable to create the typed table and attach the Elasticsearch mapping,
 * writes 1000 rows through FulltextIndexHTable and expects the flush to succeed.
 * tearDownAfterClass stops everything and wipes the Elasticsearch directory that setup also
 * cleared before starting.
 */
package io.zennenex.license;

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
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.datatype.BigintDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.TinyintDataType;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexHTable;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({StandaloneTests.class})
public class TestCommProfessionLicense {
  public static final Log LOG = LogFactory.getLog(TestCommProfessionLicense.class);
  public final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  public static HBaseAdmin hAdmin;
  public static CombineIndex UP_COMBINE_INDEX;
  protected static HyperbaseAdmin admin = null;
  // The mapping fields and the puts use the literal "f" rather than this field, so the two must
  // stay equal.
  protected static byte[] family = Bytes.toBytes("f");
  protected final static TableName tableName = TableName.valueOf("testTable_commProfessionLicense");

  // Removes a path depth-first, children before their parent, because File.delete fails on a
  // non-empty directory. A missing path is a no-op, and failed deletes are ignored since the
  // boolean result is never checked.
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

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Clears leftovers from an earlier run so the Elasticsearch nodes started below begin on an
    // empty path.home.
    deleteAll(new File("./data/elasticsearch/"));
    // One handler per region server keeps the cluster small; every setting here must be made
    // before startMiniCluster, which reads the configuration as the servers start.
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.handler.count", 1);
    TEST_UTIL.getConfiguration().setInt("hbase.regionserver.replication.handler.count", 1);
    TEST_UTIL.getConfiguration().set(
      "hbase.coprocessor.region.classes",
      "org.apache.hadoop.hyperbase.secondaryindex.coprocessor.Indexer,"
          + "org.apache.hadoop.hyperbase.fulltextindex.coprocessor.EsRegionCoprocessor,"
          + "org.apache.hadoop.hyperbase.coprocessor.LobCoprocessor");
    TEST_UTIL.getConfiguration().setBoolean(
      "io.zennenex.elasticsearch.mode.uselocal", true);
    // Caps client retries at three, so a rejected write gives up after a bounded number of
    // attempts.
    TEST_UTIL.getConfiguration().setInt("hbase.client.retries.number", 3);

    // Picks the license implementation the cluster loads; testSimpleCase expects this one to let
    // indexed writes through.
    TEST_UTIL.getConfiguration().set(
      LicenseMonitor.MOCK_LICENSE, CommProfessionLicenseMonitor.class.getName());

    TEST_UTIL.startMiniCluster();
    hAdmin = TEST_UTIL.getHBaseAdmin();
    // Two local Elasticsearch nodes share one path.home: a data node, later handed to
    // FulltextIndexHTable, and a client-only node that supplies indicesAdminClient.
    node =
        NodeBuilder.nodeBuilder().local(true)
            .settings(Settings.builder().put("path.home", "./data/elasticsearch/")).node();
    clientNode =
        NodeBuilder.nodeBuilder().local(true).client(true)
            .settings(Settings.builder().put("path.home", "./data/elasticsearch/")).node();
    indicesAdminClient = clientNode.client().admin().indices();
    admin = new HyperbaseAdmin(TEST_UTIL.getConfiguration());
    // A single family "f"; createTable reuses this descriptor, so the table can only be created
    // once per cluster unless deleted in between.
    tableDescriptor = new HTableDescriptor(tableName);
    tableDescriptor.addFamily(new HColumnDescriptor(family));
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
    hAdmin.close();
    admin.close();
    node.close();
    clientNode.close();
    deleteAll(new File("./data/elasticsearch/"));
  }

  // These statics default to null and are assigned only in setUpBeforeClass, so the test code
  // depends on that method having run.
  protected static Node node = null;
  protected static Node clientNode = null;
  protected static IndicesAdminClient indicesAdminClient = null;
  protected static HTableDescriptor tableDescriptor = null;

  // Creates the table with a string row key and four typed columns, checks the stored metadata,
  // and then attaches a full-text mapping. allowUpdate goes straight to the Mapping constructor;
  // isHbaseStoreAsSource, when true, also sets family as the store family.
  protected void createTable(boolean allowUpdate, boolean isHbaseStoreAsSource) throws Exception {
    // Three split keys give four regions: below "1", "1" to "2", "2" to "3", and "3" upward.
    byte[][] splitKeys = new byte[3][];
    splitKeys[0] = Bytes.toBytes("1");
    splitKeys[1] = Bytes.toBytes("2");
    splitKeys[2] = Bytes.toBytes("3");
    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q1"), new IntegerDataType());
    schema.addColumn(family, Bytes.toBytes("q2"), new BigintDataType());
    schema.addColumn(family, Bytes.toBytes("q3"), new StringHDataType());
    schema.addColumn(family, Bytes.toBytes("q4"), new TinyintDataType());
    admin.createTable(tableDescriptor, schema, splitKeys);
    // Re-reads the metadata from the cluster so the asserts check what was stored, and the fresh
    // table must report no full-text, global index, LOB or transactional setup.
    HyperbaseMetadata metadata = admin.getTableMetadata(tableName);
    Assert.assertTrue(metadata != null);
    Assert.assertTrue(metadata.getFulltextMetadata() == null);
    Assert.assertTrue(metadata.getGlobalIndexes().isEmpty());
    Assert.assertTrue(metadata.getLobs().isEmpty());
    schema = metadata.getSchema();
    Assert.assertTrue(schema.getRowKey().getDataType() == HDataType.DataType.STRING);
    Assert
        .assertTrue(schema.getColumnType(family, Bytes.toBytes("q1")).getDataType() == HDataType.DataType.INTEGER);
    Assert
        .assertTrue(schema.getColumnType(family, Bytes.toBytes("q2")).getDataType() == HDataType.DataType.BIGINT);
    Assert
        .assertTrue(schema.getColumnType(family, Bytes.toBytes("q3")).getDataType() == HDataType.DataType.STRING);
    Assert.assertTrue(!metadata.isTransactionTable());
    Mapping mapping = new Mapping(tableName.getNameAsString(), allowUpdate);
    if (isHbaseStoreAsSource) {
      mapping.setHbaseStoreAsSource(isHbaseStoreAsSource);
      mapping.setStoreFamily(family);
    }
    // Only q1, q3 and q4 are mapped, so q2 stays unindexed. q1 is stored in the index and q3 and
    // q4 are not, and not_analyzed indexes each value whole.
    mapping.addField(new Mapping.Field("f", "q1").setOptField("type", "integer")
        .setOptField("index", "not_analyzed").setOptField("store", "true"));
    mapping.addField(new Mapping.Field("f", "q3").setOptField("index", "not_analyzed")
        .setOptField("type", "string").setOptField("store", "false"));
    mapping.addField(new Mapping.Field("f", "q4").setOptField("index", "not_analyzed")
        .setOptField("type", "byte").setOptField("store", "false"));
    admin.addFulltextIndex(tableName, mapping);
  }

  @Test
  public void testSimpleCase() throws Exception {
    // The arguments pass allowUpdate true and skip the store-as-source branch.
    createTable(true, false);
    Mapping mapping = admin.getTableMetadata(tableName).getFulltextMetadata();
    Assert.assertTrue(mapping != null);
    mapping.getElasticIndexName();
    // Hands the data node, not the client node, to the table wrapper, over a new connection built
    // from the shared configuration.
    FulltextIndexHTable htable =
        new FulltextIndexHTable(node, HConnectionManager.createConnection(TEST_UTIL
            .getConfiguration()), tableName);
    // With auto-flush off the puts accumulate and go out at flushCommits, which is where the try
    // block looks for the outcome.
    htable.setAutoFlush(false);

    IntegerDataType integerDataType = new IntegerDataType();
    StringHDataType stringHDataType = new StringHDataType();
    TinyintDataType tinyintHDataType = new TinyintDataType();
    // Row keys run from "key0" to "key999". q4 narrows i to a byte, so 200 becomes -56 and 300
    // becomes 44.
    for (int i = 0; i < 1000; i++) {
      Put p = new Put(stringHDataType.encode("key" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), integerDataType.encode(i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), stringHDataType.encode("value" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q4"), tinyintHDataType.encode((byte) i));
      htable.put(p);
    }
    // AssertionError is an Error, so the catch only converts an Exception from flushCommits or
    // close into a failure. Under this license both are expected to complete.
    try {
      htable.flushCommits();
      htable.close();
      Assert.assertTrue(true);
    } catch (Exception e) {
      Assert.assertTrue(false);
    }

    // Drops the table so the shared cluster holds no test table afterward.
    admin.deleteTable(tableName);
  }

  // Exposes the shared configuration used by both the cluster and the admin clients.
  public Configuration getConfiguration() {
    return TEST_UTIL.getConfiguration();
  }
}
