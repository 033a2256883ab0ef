package org.apache.hadoop.hyperbase.coprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.zennenex.license.CommEnterpriseLicenseMonitor;
import io.zennenex.license.LicenseMonitor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.CoprocessorHost;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LOB storage through the coprocessors as conf/hbase-site.xml loads them, with the licence
 * granted by a test monitor of the Enterprise edition. The refused case runs in
 * TestLocalIndexAndMetadata, another JVM, because the licence monitor is one per process.
 */
public class TestLobStorage {
  static final byte[] F = Bytes.toBytes("f");
  static final byte[] G = Bytes.toBytes("g");
  static final byte[] LOB = Bytes.toBytes("lob");
  static final byte[] ROW = Bytes.toBytes("row");
  static final byte[] A = Bytes.toBytes("a");
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static HyperbaseAdmin admin;

  /** A mini cluster whose licence ZooKeeper is its own and whose user regions load both coprocessors. */
  static HyperbaseAdmin startCluster(HBaseTestingUtility util) throws Exception {
    util.startMiniZKCluster();
    Configuration conf = util.getConfiguration();
    conf.set(LicenseMonitor.ZK_QUORUM, "localhost:" + util.getZkCluster().getClientPort());
    conf.set(CoprocessorHost.USER_REGION_COPROCESSOR_CONF_KEY,
        LobCoprocessor.class.getName() + "," + LocalIndexerCoprocessor.class.getName());
    util.startMiniCluster();
    return new HyperbaseAdmin(conf);
  }

  /**
   * Registers a LOB of family f in family lob, then writes f:a of ROW until the running coprocessor
   * writes the LOB index with it (the admin changes the table, then the metadata).
   */
  static void addLobAndWait(HBaseTestingUtility util, HyperbaseAdmin admin, Table table,
      byte[] value) throws Exception {
    LOBIndex index = new LOBIndex(HyperbaseProtos.SecondaryIndex.newBuilder()
        .setClassName(LOBIndex.class.getName())
        .addColumns(new IndexedColumn(F, HConstants.EMPTY_BYTE_ARRAY).toPb()).build());
    admin.addLob(table.getName(), index, LOB, false, 1);
    util.waitFor(30000, () -> {
      table.put(new Put(ROW).addColumn(F, A, value));
      // A read of the LOB family alone is an ordinary read.
      return !table.get(new Get(ROW).addFamily(LOB)).isEmpty();
    });
  }

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.getConfiguration().set(LicenseMonitor.MOCK_LICENSE,
        CommEnterpriseLicenseMonitor.class.getName());
    admin = startCluster(UTIL);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    admin.close();
    UTIL.shutdownMiniCluster();
  }

  @Test
  public void testLobIndexWrittenWithTheDataAndRowsReadBack() throws Exception {
    Table table = UTIL.createTable(TableName.valueOf("lobs"), new byte[][] { F, G });
    addLobAndWait(UTIL, admin, table, Bytes.toBytes("old"));
    byte[] big = new byte[100000];
    big[7] = 7;
    table.put(new Put(ROW).addColumn(F, A, big).addColumn(G, A, Bytes.toBytes("small")));

    // The index cell came with the data cell: empty, same qualifier and timestamp.
    Cell index = table.get(new Get(ROW).addFamily(LOB)).getColumnLatestCell(LOB, A);
    Result row = table.get(new Get(ROW));
    assertEquals(0, index.getValueLength());
    assertEquals(row.getColumnLatestCell(F, A).getTimestamp(), index.getTimestamp());

    // The Get reads the newest value through the LOB index and leaves the LOB family out.
    assertEquals(2, row.size());
    assertArrayEquals(big, row.getValue(F, A));
    assertArrayEquals(Bytes.toBytes("small"), row.getValue(G, A));
    try (ResultScanner scanner = table.getScanner(new Scan())) {
      Result scanned = scanner.next();
      assertEquals(2, scanned.size());
      assertArrayEquals(big, scanned.getValue(F, A));
      assertNull(scanner.next());
    }
  }
}
