/*
 * Checks a combined secondary index that is built once from its protobuf form: f:q in a 4-byte
 * segment, then the row key in a 3-byte segment. One test drives a region-bound index builder
 * through an update, a put of another column and a column delete, and compares the resulting index
 * rows with rows laid out by indexRow. Another test checks that the data type codecs round-trip
 * and keep byte order. The last test writes index rows to an index table and scans them with a
 * filter on the main row parsed back from each cell. All tests share the mini cluster and the
 * index set up once per class.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.secondaryindex.filter.SecondaryIndexFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.BigintDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.TinyintDataType;
import org.apache.hadoop.hyperbase.secondaryindex.indexbuilder.ServerSideIndexBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A combined index of f:q (segment 4) then the row key (segment 3), its index
 * mutations in a real region, its codecs, and the filter that selects index cells by main row.
 */
public class TestSecondaryIndex {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] F = Bytes.toBytes("f");
  private static final byte[] Q = Bytes.toBytes("q");
  private static final byte[] INDEX_FAMILY = SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY;
  /**
   * Built once in setUp and shared by all three tests.
   */
  private static SecondaryIndex index;

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniCluster();
    // The order of the addColumns calls sets the segment order that indexRow mirrors: f:q first,
    // then the row key.
    index = SecondaryIndexUtil.createSecondaryIndexFromPb(HyperbaseProtos.SecondaryIndex.newBuilder()
        .setClassName(CombineIndex.class.getName()).setUpdate(true)
        .addColumns(new IndexedColumn(F, Q, 4).toPb())
        .addColumns(new IndexedColumn(IndexedColumn.ROWKEY_FAMILY, IndexedColumn.ROWKEY_QUALIFIER, 3)
            .toPb())
        .build().toByteArray());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /** Fixed part: value then row key, each cut or zero-padded to its segment; then the lengths and
   * the bytes beyond each segment. */
  private static byte[] indexRow(String value, String row) {
    // Seven bytes hold both segments (4 + 3); a value shorter than four bytes leaves zeros after
    // it.
    byte[] fixed = new byte[7];
    System.arraycopy(Bytes.toBytes(value), 0, fixed, 0, Math.min(4, value.length()));
    // Copies exactly three bytes, so row must have at least three characters.
    System.arraycopy(Bytes.toBytes(row), 0, fixed, 4, 3);
    // For value5 and rowkey1 this gives valu, row, the short 6, e5, the short 7, key1; for v it
    // gives v and three zeros, row, the short 1, nothing, the short 7, key1. Lengths come from
    // String.length, so the layout matches only single-byte characters.
    return Bytes.add(fixed, Bytes.add(Bytes.toBytes((short) value.length()),
        value.length() > 4 ? Bytes.toBytes(value.substring(4)) : new byte[0]),
        Bytes.add(Bytes.toBytes((short) row.length()), Bytes.toBytes(row.substring(3))));
  }

  @Test
  public void testIndexMutationsForAnUpdateInARegion() throws Exception {
    TableName name = TableName.valueOf("main");
    Table table = UTIL.createTable(name, F);
    table.put(new Put(Bytes.toBytes("rowkey1")).addColumn(F, Q, 10L, Bytes.toBytes("v")));
    // The builder is bound to the region that holds rowkey1, so it can see the value v written at
    // timestamp 10.
    HRegion region = UTIL.getMiniHBaseCluster().getRegions(name).get(0);
    ServerSideIndexBuilder builder = new ServerSideIndexBuilder(index, region, INDEX_FAMILY);

    // The update is only handed to the builder and never written to the table, so the region keeps
    // holding v for the rest of this test.
    Put update = new Put(Bytes.toBytes("rowkey1")).addColumn(F, Q, 20L, Bytes.toBytes("value5"));
    List<Mutation> mutations =
        new ArrayList<>(builder.generateIndexMutations(Collections.<Mutation>singletonList(update)));
    // Two mutations in this order: a Delete of the entry for the old value, then a Put for the new
    // one.
    assertEquals(2, mutations.size());
    Delete delete = (Delete) mutations.get(0);
    assertArrayEquals(indexRow("v", "rowkey1"), delete.getRow());
    // The delete carries the old cell's timestamp 10, not the update's 20.
    assertEquals(10L, delete.getFamilyCellMap().get(INDEX_FAMILY).get(0).getTimestamp());
    Put put = (Put) mutations.get(1);
    assertArrayEquals(indexRow("value5", "rowkey1"), put.getRow());
    Cell indexCell = put.get(INDEX_FAMILY, SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER).get(0);
    assertEquals(20L, indexCell.getTimestamp());
    // The full row key is recovered from the index cell even though only three of its bytes sit in
    // the fixed part.
    assertArrayEquals(Bytes.toBytes("rowkey1"), index.parseMainRow(indexCell));

    // A mutation of another column makes no index mutation; deleting the column drops the entry.
    assertTrue(builder.generateIndexMutations(Collections.<Mutation>singletonList(
        new Put(Bytes.toBytes("rowkey1")).addColumn(F, Bytes.toBytes("other"), Bytes.toBytes("x"))))
        .isEmpty());
    // Because the region still holds v, deleting f:q yields one Delete of that entry and no Put.
    List<Mutation> deleteMutations = new ArrayList<>(builder.generateIndexMutations(
        Collections.<Mutation>singletonList(new Delete(Bytes.toBytes("rowkey1")).addColumns(F, Q))));
    assertEquals(1, deleteMutations.size());
    assertArrayEquals(indexRow("v", "rowkey1"), deleteMutations.get(0).getRow());
  }

  @Test
  public void testCodecsKeepOrderAndRoundTrip() throws Exception {
    // Values are listed in ascending order. Each one must round-trip, and its encoding must sort
    // strictly before the next one's under unsigned byte comparison.
    assertOrdered(new StringHDataType(), "", "a", "ab", "b");
    assertOrdered(new IntegerDataType(), -5, 0, 3, Integer.MAX_VALUE);
    assertOrdered(new BigintDataType(), Long.MIN_VALUE + 1, -1L, 0L, 7L);
    assertOrdered(new TinyintDataType(), (byte) -2, (byte) 0, (byte) 9);
    // A null value must survive encode and decode as null.
    assertNull(new IntegerDataType().decode(new IntegerDataType().encode(null)));
  }

  /**
   * assertEquals compares boxed objects, so decode must return the same wrapper type the values
   * are given in, such as Byte for the tinyint codec.
   */
  private static void assertOrdered(HDataType type, Object... values) throws Exception {
    for (int i = 0; i < values.length; i++) {
      assertEquals(values[i], type.decode(type.encode(values[i])));
      if (i > 0) {
        assertTrue(Bytes.compareTo(type.encode(values[i - 1]), type.encode(values[i])) < 0);
      }
    }
  }

  @Test
  public void testFilterSelectsIndexCellsByMainRow() throws Exception {
    // An index table for main2 and idx with only the index family; main2 itself is never created.
    Table indexTable = UTIL.createTable(
        SecondaryIndexUtil.getIndexTableName(TableName.valueOf("main2"), Bytes.toBytes("idx")),
        INDEX_FAMILY);
    for (String row : Arrays.asList("rowkey1", "rowkey2", "rowkey3")) {
      // Result.EMPTY_RESULT means there is no earlier row, so each call yields only a new entry.
      // The values vrowkey1 to vrowkey3 differ only beyond the fourth byte.
      indexTable.put(index.genIndexPut(Result.EMPTY_RESULT,
          new Put(Bytes.toBytes(row)).addColumn(F, Q, Bytes.toBytes("v" + row)), INDEX_FAMILY));
    }
    // The filter parses the main row from each index cell and keeps it only when that row is
    // greater than rowkey1.
    Scan scan = new Scan().setFilter(new SecondaryIndexFilter(CompareFilter.CompareOp.GREATER,
        new BinaryComparator(Bytes.toBytes("rowkey1")), index));
    List<String> mainRows = new ArrayList<>();
    try (ResultScanner scanner = indexTable.getScanner(scan)) {
      for (Result result : scanner) {
        // Takes the first cell of each result to parse back its main row.
        mainRows.add(Bytes.toString(index.parseMainRow(result.rawCells()[0])));
      }
    }
    // The order follows the index row order: the entries first differ in the value bytes beyond
    // the fixed part, where key2 sorts before key3.
    assertEquals(Arrays.asList("rowkey2", "rowkey3"), mainRows);
  }
}
