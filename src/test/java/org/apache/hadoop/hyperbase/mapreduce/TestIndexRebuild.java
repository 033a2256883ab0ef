/*
 * Runs the rebuild jobs for global, local and full-text indexes against one mini cluster with
 * MapReduce in local mode, then reads the rebuilt indexes back. createTable fills tables with
 * STRING-encoded rows and values at chosen timestamps, indexedRows decodes main rows from index
 * cells through the shared CombineIndex over d:q and the row key, and status reads an index's
 * state from ZooKeeper. The full-text test starts its own Elasticsearch node and adds its address
 * to the shared job configuration, so tearDown closes that node only when it was started.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.client.zookeeper.IndexStatusWatcher;
import org.apache.hadoop.hyperbase.client.zookeeper.IndexStatusWatcher.IndexStat;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index rebuild jobs in MapReduce local mode on one mini cluster; the full-text rebuild
 * indexes into an Elasticsearch node started here.
 */
public class TestIndexRebuild {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] D = Bytes.toBytes("d");
  private static final byte[] Q = Bytes.toBytes("q");
  private static final StringHDataType STRING = new StringHDataType();
  /**
   * A copy of the cluster configuration; the full-text test adds the Elasticsearch settings to it,
   * so admins and rebuilders it creates afterwards see them.
   */
  private static Configuration conf;
  private static SecondaryIndex index;
  /**
   * Stays null unless the full-text test ran.
   */
  private static Node esNode;

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniCluster();
    conf = new Configuration(UTIL.getConfiguration());
    // Jobs run inside the test JVM, so no YARN cluster is needed.
    conf.set("mapreduce.framework.name", "local");
    // Built straight from the message rather than from bytes; both indexed columns have segment
    // length 4.
    index = SecondaryIndexUtil.constructSecondaryIndexFromPb(HyperbaseProtos.SecondaryIndex
        .newBuilder().setClassName(CombineIndex.class.getName())
        .addColumns(new IndexedColumn(D, Q, 4).toPb())
        .addColumns(new IndexedColumn(IndexedColumn.ROWKEY_FAMILY, IndexedColumn.ROWKEY_QUALIFIER, 4)
            .toPb())
        .build());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    if (esNode != null) {
      esNode.close();
    }
    UTIL.shutdownMiniCluster();
  }

  /** Rows row0..row{n-1}, d:q = "v" + i as a STRING value, the i-th at timestamp ts(i). */
  private static Table createTable(TableDescriptorBuilder table, int n, long... ts) throws Exception {
    // The d family is added to whatever builder the caller passes, so callers may add more
    // families first, as the local-index test does with i.
    UTIL.getAdmin().createTable(table.setColumnFamily(ColumnFamilyDescriptorBuilder.of(D)).build());
    Table t = UTIL.getConnection().getTable(table.build().getTableName());
    for (int i = 0; i < n; i++) {
      // Timestamps cycle through ts: with 100 and 200, row0 gets 100, row1 200, row2 100, and so
      // on. At least one timestamp is needed whenever n is above 0, since i % 0 throws
      // ArithmeticException.
      t.put(new Put(STRING.encode("row" + i)).addColumn(D, Q, ts[i % ts.length], STRING.encode("v" + i)));
    }
    return t;
  }

  /** A table of n rows with a full-text index whose field d:q has the given type. */
  private static TableName createFulltextIndexedTable(String table, int n, String type)
      throws Exception {
    TableName name = TableName.valueOf(table);
    createTable(TableDescriptorBuilder.newBuilder(name), n, 100L);
    Mapping mapping = new Mapping(table, true)
        .addField(new Mapping.Field("d", "q").setOptField("type", type));
    // One shard and no replicas, so the index can be fully allocated on a single node.
    mapping.addSetting("number_of_shards", "1");
    mapping.addSetting("number_of_replicas", "0");
    HyperbaseAdmin admin = new HyperbaseAdmin(conf);
    admin.addFulltextIndex(name, mapping);
    admin.close();
    return name;
  }

  /** The main rows the index cells of a family point at, in index order. */
  private static List<String> indexedRows(TableName table, byte[] family) throws Exception {
    List<String> rows = new ArrayList<>();
    try (ResultScanner scanner = UTIL.getConnection().getTable(table).getScanner(family)) {
      for (Result result : scanner) {
        // Row keys were written as STRING, so they are decoded the same way; values "v0".."v5"
        // sort like their rows, so index order here matches row order.
        rows.add((String) STRING.decode(index.parseMainRow(result.rawCells()[0])));
      }
    }
    return rows;
  }

  private static List<IndexStat> status(IndexStatusWatcher.IndexScopeType scope, String table,
      String name) throws Exception {
    // The path is baseZNode, then DEFAULT_INDEX_STATS_ROOT, then the scope in lower case, the
    // table and the index name.
    String path = ZNodePaths.joinZNode(UTIL.getZooKeeperWatcher().getZNodePaths().baseZNode,
        IndexStatusWatcher.DEFAULT_INDEX_STATS_ROOT + "/" + scope.name().toLowerCase() + "/" + table
            + "/" + name);
    return IndexStatusWatcher.IndexStatus.parseFromPB(ZKUtil.getData(UTIL.getZooKeeperWatcher(), path))
        .getStats();
  }

  @Test
  public void testGlobalIndexRebuild() throws Exception {
    TableName name = TableName.valueOf("g");
    // Six rows at alternating timestamps: row1, row3 and row5 get 200, the even rows 100.
    createTable(TableDescriptorBuilder.newBuilder(name), 6, 100L, 200L);
    HyperbaseAdmin admin = new HyperbaseAdmin(conf);
    admin.addGlobalIndex(name, index, Bytes.toBytes("idx"), null, false);
    admin.close();
    TableName indexTable = SecondaryIndexUtil.getIndexTableName(name, Bytes.toBytes("idx"));

    IndexRebuilder rebuilder = new IndexRebuilder(conf);
    // [150, 250) holds the odd rows only; the index table is loaded, not recreated.
    rebuilder.rebuildGlobalIndex(name, Bytes.toBytes("idx"), "150", "250", true);
    assertEquals(Arrays.asList("row1", "row3", "row5"),
        indexedRows(indexTable, SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY));
    // After the rebuild the index has a single recorded state, NORMAL.
    assertEquals(Collections.singletonList(IndexStat.NORMAL),
        status(IndexStatusWatcher.IndexScopeType.GLOBAL, "g", "idx"));

    // Without a range every row is indexed again, giving all six.
    rebuilder.rebuildGlobalIndex(name, Bytes.toBytes("idx"));
    assertEquals(Arrays.asList("row0", "row1", "row2", "row3", "row4", "row5"),
        indexedRows(indexTable, SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY));
  }

  @Test
  public void testLocalIndexRebuildFromASnapshot() throws Exception {
    TableName name = TableName.valueOf("l");
    byte[] indexFamily = Bytes.toBytes("i");
    createTable(TableDescriptorBuilder.newBuilder(name).setColumnFamily(ColumnFamilyDescriptorBuilder
        .newBuilder(indexFamily).setValue(HColumnDescriptorUtil.FILL_FAMILY_READ_WRITE, "false")
        .build()), 4, 100L);
    Configuration jobConf = new Configuration(conf);
    // Reads the table through a snapshot, which the job is expected to remove afterwards.
    jobConf.setBoolean(LocalIndexRebuilder.USE_SNAPSHOT_INPUT_FORMAT, true);

    // a range from a start key to the table's end
    new LocalIndexRebuilder(jobConf, name, index, new Path("/tmp/localindex"), indexFamily,
        STRING.encode("row2"), null).load();
    // The range starts at row2 and runs to the end, so only row2 and row3 are indexed.
    assertEquals(Arrays.asList("row2", "row3"), indexedRows(name, indexFamily));
    // No range here, so the whole table is rebuilt into the same family.
    new LocalIndexRebuilder(jobConf, name, indexFamily, index, new Path("/tmp/localindex")).load();
    assertEquals(Arrays.asList("row0", "row1", "row2", "row3"), indexedRows(name, indexFamily));
    assertEquals(Collections.singletonList(IndexStat.NORMAL),
        status(IndexStatusWatcher.IndexScopeType.LOCAL, "l", "i"));
    // the job's snapshot is gone
    assertTrue(UTIL.getAdmin().listSnapshots().isEmpty());
  }

  @Test
  public void testFulltextIndexRebuild() throws Exception {
    int port;
    // Port 0 lets the system pick a free port; the socket is closed before the node binds it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    File home = Files.createTempDirectory("es").toFile();
    esNode = NodeBuilder.nodeBuilder().settings(Settings.builder().put("path.home", home.getPath())
        .put("cluster.name", "rebuild-test").put("network.host", "127.0.0.1")
        .put("transport.tcp.port", port).put("http.enabled", false)).node();
    // Set after setUp, so only objects created from conf from here on use this node.
    conf.set(EsConstants.TRANSPORT_ADDRESSES, "127.0.0.1:" + port);
    conf.set(EsConstants.CLUSTER_NAME, "rebuild-test");

    TableName name = createFulltextIndexedTable("ft", 3, "string");
    new IndexRebuilder(conf).rebuildFulltextIndex(name);
    Client client = esNode.client();
    // A refresh makes the just-indexed documents visible to the search below.
    client.admin().indices().prepareRefresh("elasticsearch_ft").get();
    // Three rows written, so three documents.
    assertEquals(3, client.prepareSearch("elasticsearch_ft").get().getHits().getTotalHits());
    Map<String, Object> document =
        client.prepareGet("elasticsearch_ft", Mapping.TYPE, "row2").get().getSource();
    // Row row2 holds "v2", the document is keyed by the row and the field named d:q.
    assertEquals("v2", document.get("d:q"));

    // a document that the index's mapping rejects fails the rebuild
    TableName rejecting = createFulltextIndexedTable("ftdate", 1, "date");
    try {
      // The table's value "v0" is not a date, so the date field rejects it and the job must fail
      // with an IOException.
      new IndexRebuilder(conf).rebuildFulltextIndex(rejecting);
      fail("a rejected document was reported as indexed");
    } catch (IOException e) {
      // the job failed
    }
  }
}
