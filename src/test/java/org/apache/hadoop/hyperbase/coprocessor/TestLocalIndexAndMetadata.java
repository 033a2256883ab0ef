/*
 * Exercises a combined local index over f:q and the row key, kept in family idx of the same table,
 * on a mini cluster that TestLobStorage.startCluster starts with both region coprocessors. The
 * tests write rows through the ordinary client, then prefix-scan idx to see which main rows and
 * timestamps the index holds, or attach a scan attribute that asks the region to answer through
 * the index. One test changes the metadata of an open region and polls until writes start and then
 * stop being indexed. Another checks that reads of a table with LOB storage fail when no mock
 * licence monitor is configured.
 */
package org.apache.hadoop.hyperbase.coprocessor;

import static org.apache.hadoop.hyperbase.coprocessor.TestLobStorage.F;
import static org.apache.hadoop.hyperbase.coprocessor.TestLobStorage.G;
import static org.apache.hadoop.hyperbase.coprocessor.TestLobStorage.ROW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZookeeper;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A local index of f:q (segment 4) and the row key (segment 2) kept in family idx,
 * its metadata followed while the region runs; and LOB storage's refused case, with the licence client
 * stand-in and no mock monitor.
 */
public class TestLocalIndexAndMetadata {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] Q = Bytes.toBytes("q");
  private static final byte[] IDX = Bytes.toBytes("idx");
  /**
   * Built once in setUp; indexed() uses it to parse main rows out of index cells, and the
   * index-scan query carries it serialized.
   */
  private static SecondaryIndex index;
  private static HyperbaseAdmin admin;

  @BeforeClass
  public static void setUp() throws Exception {
    // Unlike TestLobStorage, no mock licence monitor is set before the cluster starts, which is
    // what makes the reads in testLobReadsNeedTheLicence fail.
    admin = TestLobStorage.startCluster(UTIL);
    // The index is serialized to bytes and parsed back, so the tests use the same form the
    // metadata carries.
    index = SecondaryIndexUtil.createSecondaryIndexFromPb(HyperbaseProtos.SecondaryIndex
        .newBuilder().setClassName(CombineIndex.class.getName()).setUpdate(true)
        .addColumns(new IndexedColumn(F, Q, 4).toPb())
        .addColumns(new IndexedColumn(IndexedColumn.ROWKEY_FAMILY, IndexedColumn.ROWKEY_QUALIFIER, 2)
            .toPb())
        .build().toByteArray());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    admin.close();
    UTIL.shutdownMiniCluster();
  }

  private static Table createIndexedTable(TableName name) throws IOException {
    UTIL.getAdmin().createTable(TableDescriptorBuilder.newBuilder(name)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(IDX)
            .setValue(HColumnDescriptorUtil.FILL_FAMILY_READ_WRITE, "false").build())
        .build());
    return UTIL.getConnection().getTable(name);
  }

  /**
   * A fresh metadata object each call, with IDX registered as the local-index family of the shared
   * index; it is used both before a table exists and on a running table.
   */
  private static HyperbaseMetadata localIndexMetadata() {
    HyperbaseMetadata metadata = new HyperbaseMetadata();
    metadata.addLocalIndex(IDX, index);
    return metadata;
  }

  /** The index cells whose value part is the 4-byte value, as main row and timestamp. */
  private static List<String> indexed(Table table, String value) throws IOException {
    // Rows come back in scan order, that is index order, which is what the list comparisons in the
    // tests depend on.
    List<String> rows = new ArrayList<>();
    try (ResultScanner scanner = table.getScanner(
        new Scan().addFamily(IDX).setStartStopRowForPrefixScan(Bytes.toBytes(value)))) {
      for (Result result : scanner) {
        // Only the first cell of each index row is read; each index row is expected to carry one
        // cell.
        Cell cell = result.rawCells()[0];
        // Pairs the main row with the index cell's timestamp, for example "r1@<ts>", the same form
        // put() returns, so entries for an old version of a row don't match a newer write.
        rows.add(Bytes.toString(index.parseMainRow(cell)) + "@" + cell.getTimestamp());
      }
    }
    return rows;
  }

  private static String put(Table table, String row, String value) throws IOException {
    table.put(new Put(Bytes.toBytes(row)).addColumn(F, Q, Bytes.toBytes(value)));
    // The Put sets no timestamp, so the row is read back to learn the one the server assigned.
    return row + "@" + table.get(new Get(Bytes.toBytes(row))).getColumnLatestCell(F, Q).getTimestamp();
  }

  /** Writes the row with value blue and tells whether the index has it now. */
  private static boolean isIndexed(Table table, String row) throws IOException {
    String written = put(table, row, "blue");
    // Only this exact write counts: an index entry for an earlier version of the row would carry
    // another timestamp.
    return indexed(table, "blue").contains(written);
  }

  @Test
  public void testIndexFollowsPutsAndDeletesAndAnswersIndexScans() throws Exception {
    TableName name = TableName.valueOf("local");
    // Written before the table exists, so the region opens with the index.
    admin.setHyperbaseMetadata(name, localIndexMetadata());
    Table table = createIndexedTable(name);
    String r1 = put(table, "r1", "blue");
    put(table, "r2", "pink");
    put(table, "r3", "blue");
    table.delete(new Delete(Bytes.toBytes("r3")).addColumns(F, Q));
    String r2 = put(table, "r2", "blue");
    // Trace: r1 is indexed under blue; r2 first under pink; r3 under blue until its column delete
    // drops the entry; r2 rewritten as blue moves from pink to blue, so blue holds r1 and r2 and
    // pink holds nothing.
    assertEquals(Arrays.asList(r1, r2), indexed(table, "blue"));
    assertTrue(indexed(table, "pink").isEmpty());

    // Answered through the index, by one scan of the main rows or by a Get for each.
    for (boolean useGet : new boolean[] { false, true }) {
      Scan scan = new Scan().addFamily(F);
      // The query names IDX as the index family, prefix-scans it for "blue" and, with main access
      // on, returns rows of F instead of index cells; useGet picks between one scan of the main
      // rows and a Get per row.
      scan.setAttribute("hyperbase.local.index.query", HyperbaseProtos.SecondaryIndexScanQuery
          .newBuilder().setIndexFamily(ByteString.copyFrom(IDX))
          .setIndexScan(ProtobufUtil.toScan(new Scan().setStartStopRowForPrefixScan(Bytes.toBytes("blue"))))
          .setAccessMain(true).setSecondaryIndex(index.toPb()).setUseGet(useGet).build().toByteArray());
      List<String> rows = new ArrayList<>();
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // Empty results are skipped, so only rows the index led to are compared.
          if (!result.isEmpty()) {
            rows.add(Bytes.toString(result.getRow()) + "=" + Bytes.toString(result.getValue(F, Q)));
          }
        }
      }
      assertEquals(Arrays.asList("r1=blue", "r2=blue"), rows);
    }

    // Writes may not set their own timestamps nor delete single versions.
    assertRefused(() -> table.put(new Put(Bytes.toBytes("r1")).addColumn(F, Q, 5L, Bytes.toBytes("x"))),
        "timestamp");
    // Delete.addColumn targets one version, unlike the addColumns delete earlier in the test,
    // which is accepted.
    assertRefused(() -> table.delete(new Delete(Bytes.toBytes("r1")).addColumn(F, Q)),
        "Don't use delete and deleteFamilyVersion!");
  }

  @Test
  public void testMetadataChangesReachTheRunningRegion() throws Exception {
    TableName name = TableName.valueOf("changing");
    Table table = createIndexedTable(name);
    // Captured before the metadata changes so the assertSame at the end can show they reached the
    // same open region without a reopen.
    HRegion region = UTIL.getMiniHBaseCluster().getRegions(name).get(0);
    // Each poll writes a fresh row r1, r2, ... so each check sees only its own write.
    AtomicInteger n = new AtomicInteger();
    assertFalse(isIndexed(table, "r0"));

    admin.setHyperbaseMetadata(name, localIndexMetadata());
    UTIL.waitFor(30000, () -> isIndexed(table, "r" + n.incrementAndGet()));

    ZKWatcher zkw = UTIL.getZooKeeperWatcher();
    // Deletes the znode baseZNode/METADATA_ZNODE/changing, which holds this table's metadata; the
    // region is then expected to stop indexing while it stays open.
    ZKUtil.deleteNode(zkw, ZNodePaths.joinZNode(ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode,
        HyperbaseMetadataZookeeper.METADATA_ZNODE), name.getNameAsString()));
    UTIL.waitFor(30000, () -> !isIndexed(table, "r" + n.incrementAndGet()));
    assertSame(region, UTIL.getMiniHBaseCluster().getRegions(name).get(0));
  }

  @Test
  public void testLobReadsNeedTheLicence() throws Exception {
    Table table = UTIL.createTable(TableName.valueOf("lobs"), new byte[][] { F, G });
    // The wait loop there only reads family LOB, an ordinary read, so it succeeds even here
    // without a licence.
    TestLobStorage.addLobAndWait(UTIL, admin, table, Bytes.toBytes("v"));
    Configuration conf = new Configuration(UTIL.getConfiguration());
    // One retry, so each refused call fails quickly instead of being retried many times.
    conf.setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 1);
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Table client = connection.getTable(table.getName())) {
      assertRefused(() -> client.get(new Get(ROW)), "License is null");
      assertRefused(() -> client.getScanner(new Scan()).next(), "License is null");
    }
  }

  /**
   * Lets the lambdas throw checked exceptions, which Runnable doesn't allow.
   */
  private interface Call {
    void run() throws Exception;
  }

  /**
   * Passes only on an IOException whose text, or whose cause's text, contains the message; a call
   * that returns fails the test, and any other exception propagates. String.valueOf turns a null
   * cause into "null".
   */
  private static void assertRefused(Call call, String message) throws Exception {
    try {
      call.run();
      fail("not refused");
    } catch (IOException e) {
      assertTrue(e.toString(), e.toString().contains(message) || String.valueOf(e.getCause()).contains(message));
    }
  }
}
