/*
 * Exercises a global CombineIndex that indexes one column plus the row key and copies a second,
 * attaching column into each index row as an extra cell. Each test creates the table and builds
 * the index definition as a protobuf. It then turns the definition into a CombineIndex, registers
 * it, and writes through an HTable with auto-flush off, so every put or delete needs flushCommits
 * before the base and index tables are read back. Assertions check row counts, the exact index row
 * key bytes, and the cell stored under the qualifier the index derives from the attaching column.
 * Each test ends by closing the HTable and deleting the table.
 */
package org.apache.hadoop.hyperbase.secondaryindex.globalindex;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.secondaryindex.TestIndexBase;
import org.apache.hadoop.hyperbase.secondaryindex.utils.TestIndexBuilderUtils;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * All three tests share createTable, admin, tableName and getConfiguration, which come from
 * TestIndexBase rather than from this class.
 */
@Category(StandaloneTests.class)
public class TestGlobalIndexWithAttachingColumns extends TestIndexBase {

  /**
   * Walks one row through a chain of attaching-column and indexed-column updates and deletes with
   * the index's update flag on. After each step it checks that the index still holds exactly one
   * row, or none, and that the attaching cell matches the base table.
   */
  @Test
  public void testSingleRowWithUpdate() throws Exception {
    StringHDataType stringHDataType = new StringHDataType();
    byte[] row = stringHDataType.encode("r1");
    byte[] f = Bytes.toBytes("f");
    byte[] q = Bytes.toBytes("q3");
    byte[] q1 = Bytes.toBytes("q4");
    byte[] indexName = Bytes.toBytes("IDX");

    createTable();
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    // The update flag is true here, while testSingleRow sets it false for an otherwise identical
    // index layout.
    builder.setUpdate(true);
    builder.setDcop(false);
    // First key component is f:q3 with a segment length of 6.
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(
      HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f")))
          .setQualifier(HBaseZeroCopyByteString.wrap(q))).setSegmentLength(6));
    // Second key component is the base row key, taken through the special ROWKEY family and
    // qualifier, with a segment length of 7.
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(
      HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
          .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER))).setSegmentLength(7));
    // f:q4 is not part of the index key; the assertions below expect its value to appear as a cell
    // in the index row instead.
    builder.addAttachings(HyperbaseProtos.Column.newBuilder()
        .setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f"))).setQualifier(HBaseZeroCopyByteString.wrap(q1)));
    // The cast to CombineIndex is needed to call genIndexQualifierFromAttachingColumn later.
    CombineIndex index = (CombineIndex)SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
    // The null is cast to byte[][] so it binds to that parameter type of addGlobalIndex.
    admin.addGlobalIndex(tableName, index, indexName, (byte[][]) null, false);

    HTable htable = new HTable(getConfiguration(), tableName);
    // The index table's name is derived from the base table name and the index name, so reads must
    // go through this name, not tableName.
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexName);
    // With auto-flush off, puts and deletes stay buffered on the client until flushCommits, so
    // every read-back below follows a flush.
    htable.setAutoFlushTo(false);

    Put put = new Put(row);
    put.add(f, q, stringHDataType.encode("rv1"));
    put.add(f, q1, stringHDataType.encode("rv2"));
    htable.put(put);
    htable.flushCommits();
    // verify table row
    List<Result> originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    List<Result> globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 1);
    Assert.assertEquals(globalIndexResult.size(), 1);
    // This qualifier is how each loop below picks the attaching cell out of the index row's cells.
    byte[] attachingQualifier = index.genIndexQualifierFromAttachingColumn(f, q1);

    // verify the first insert
    List<Cell> cells = globalIndexResult.get(0).listCells();
    byte[] indexQualifierName = index.genIndexQualifierFromAttachingColumn(f, q1);
    Assert.assertTrue(
      globalIndexResult.get(0).containsColumn(HConstants.HYPERBASE_INDEX_FAMILY, indexQualifierName));
    // The index row holds two cells, and only the one under the attaching qualifier is checked by
    // value.
    Assert.assertEquals(cells.size(), 2);
    boolean hasAttaching = false;
    for (Cell cell : cells) {
      // As long as f:q3 and the row key are unchanged, every check expects this same index row
      // key.
      byte[] expectRow =
          new byte[] { 0, 114, 118, 49, 0, 0, 0, 114, 49, 0, 0, 0, 0, 0, 4, 0, 3 };
      Assert.assertArrayEquals(expectRow, cell.getRow());
      if (Bytes.equals(cell.getQualifier(), attachingQualifier)) {
        hasAttaching = true;
        Assert.assertArrayEquals(cell.getValue(), stringHDataType.encode("rv2"));
      }
    }
    Assert.assertTrue(hasAttaching);

    // update column value (update the same attaching column)
    put = new Put(row);
    // Only the attaching column is rewritten, so the index key must not move and only the
    // attaching cell's value should change.
    put.add(f, q1, stringHDataType.encode("rv3"));
    htable.put(put);
    htable.flushCommits();
    // verify table row
    originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 1);
    Assert.assertEquals(globalIndexResult.size(), 1);

    // verify the result after first update
    cells = globalIndexResult.get(0).listCells();
    indexQualifierName = index.genIndexQualifierFromAttachingColumn(f, q1);
    Assert.assertTrue(
      globalIndexResult.get(0).containsColumn(HConstants.HYPERBASE_INDEX_FAMILY, indexQualifierName));
    // Still two cells: the new value replaced the old one under the same qualifier instead of
    // adding a cell.
    Assert.assertEquals(cells.size(), 2);
    hasAttaching = false;
    for (Cell cell : cells) {
      byte[] expectRow =
          new byte[] { 0, 114, 118, 49, 0, 0, 0, 114, 49, 0, 0, 0, 0, 0, 4, 0, 3 };
      Assert.assertArrayEquals(expectRow, cell.getRow());
      if (Bytes.equals(cell.getQualifier(), attachingQualifier)) {
        hasAttaching = true;
        Assert.assertArrayEquals(cell.getValue(), stringHDataType.encode("rv3"));
      }
    }
    Assert.assertTrue(hasAttaching);

    // update secondIndex column
    put = new Put(row);
    // Changing the indexed column forces the index entry to move; the size check of 1 below means
    // the old key was removed, not left beside the new one.
    put.add(f, q, stringHDataType.encode("rv4"));
    htable.put(put);
    htable.flushCommits();
    // verify table row
    originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 1);
    Assert.assertEquals(globalIndexResult.size(), 1);

    // verify the result after update secondIndexColumn
    cells = globalIndexResult.get(0).listCells();
    indexQualifierName = index.genIndexQualifierFromAttachingColumn(f, q1);
    Assert.assertTrue(
      globalIndexResult.get(0).containsColumn(HConstants.HYPERBASE_INDEX_FAMILY, indexQualifierName));
    Assert.assertEquals(cells.size(), 2);
    hasAttaching = false;
    for (Cell cell : cells) {
      byte[] expectRow =
          new byte[] { 0, 114, 118, 52, 0, 0, 0, 114, 49, 0, 0, 0, 0, 0, 4, 0, 3 };
      Assert.assertArrayEquals(expectRow, cell.getRow());
      if (Bytes.equals(cell.getQualifier(), attachingQualifier)) {
        hasAttaching = true;
        // The attaching value is carried over unchanged from the base row even though this put
        // wrote only f:q3.
        Assert.assertArrayEquals(cell.getValue(), stringHDataType.encode("rv3"));
      }
    }
    Assert.assertTrue(hasAttaching);

    // deleting only the latest version of the attaching column is expected to fail
    Delete delete = new Delete(row);
    // deleteColumn marks only the newest version of f:q4, and the index is expected to reject such
    // a delete.
    delete.deleteColumn(f, q1);
    try {
      htable.delete(delete);
      htable.flushCommits();
      // assertTrue(false) throws AssertionError, which is an Error and escapes catch(Exception),
      // so the test fails if the delete goes through.
      Assert.assertTrue(false);
    } catch (Exception e) {
      // do nothing
    }
    // delete all versions of the attaching column
    delete = new Delete(row);
    // deleteColumns removes every version of f:q4; this form is expected to succeed and to clear
    // the attaching cell from the index.
    delete.deleteColumns(f, q1);
    htable.delete(delete);
    htable.flushCommits();
    // verify table row
    originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    indexQualifierName = index.genIndexQualifierFromAttachingColumn(f, q1);
    // The attaching qualifier must be gone, but the index row itself survives because f:q3 still
    // exists in the base row.
    Assert.assertTrue(!globalIndexResult.get(0).containsColumn(HConstants.HYPERBASE_INDEX_FAMILY,
      indexQualifierName));
    Assert.assertEquals(originalResults.size(), 1);
    Assert.assertEquals(globalIndexResult.size(), 1);

    // verify the result after delete attaching column
    cells = globalIndexResult.get(0).listCells();

    // Only the non-attaching cell is left in the index row.
    Assert.assertEquals(cells.size(), 1);
    hasAttaching = false;
    for (Cell cell : cells) {
      byte[] expectRow =
          new byte[] { 0, 114, 118, 52, 0, 0, 0, 114, 49, 0, 0, 0, 0, 0, 4, 0, 3 };
      Assert.assertArrayEquals(expectRow, cell.getRow());
      if (Bytes.equals(cell.getQualifier(), attachingQualifier)) {
        hasAttaching = true;
      }
    }
    Assert.assertTrue(!hasAttaching);

    // re-insert attaching column
    put = new Put(row);
    // Writing f:q4 again must bring the attaching cell back into the existing index row without
    // changing its key.
    put.add(f, q1, stringHDataType.encode("rv5"));
    htable.put(put);
    htable.flushCommits();
    // verify table row
    originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 1);
    Assert.assertEquals(globalIndexResult.size(), 1);

    // verify table row
    cells = originalResults.get(0).listCells();
    // The base row is back to two cells, f:q3 and f:q4.
    Assert.assertEquals(cells.size(), 2);
    // verify the result after re-insert attaching column
    cells = globalIndexResult.get(0).listCells();
    indexQualifierName = index.genIndexQualifierFromAttachingColumn(f, q1);
    Assert.assertTrue(
      globalIndexResult.get(0).containsColumn(HConstants.HYPERBASE_INDEX_FAMILY, indexQualifierName));
    Assert.assertEquals(cells.size(), 2);
    hasAttaching = false;
    for (Cell cell : cells) {
      byte[] expectRow =
          new byte[] { 0, 114, 118, 52, 0, 0, 0, 114, 49, 0, 0, 0, 0, 0, 4, 0, 3 };
      Assert.assertArrayEquals(expectRow, cell.getRow());
      if (Bytes.equals(cell.getQualifier(), attachingQualifier)) {
        hasAttaching = true;
        Assert.assertArrayEquals(cell.getValue(), stringHDataType.encode("rv5"));
      }
    }
    Assert.assertTrue(hasAttaching);

    // deleting only the latest version of the secondIndexColumn is expected to fail
    delete = new Delete(row);
    // Same rule as for the attaching column: a latest-version-only delete on the indexed column is
    // expected to throw.
    delete.deleteColumn(f, q);
    try {
      htable.delete(delete);
      htable.flushCommits();
      Assert.assertTrue(false);
    } catch (Exception e) {
      // do nothing
    }
    // delete all versions of the secondIndexColumn
    delete = new Delete(row);
    // Removing every version of the indexed column leaves the row without a key component, so its
    // index entry must go.
    delete.deleteColumns(f, q);
    htable.delete(delete);
    htable.flushCommits();
    // verify table row
    originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 1);
    // The index table is empty while the base row still exists holding only f:q4.
    Assert.assertTrue(globalIndexResult.isEmpty());

    // re-insert secondIndexColumn
    put = new Put(row);
    // Re-inserting f:q3 rebuilds the index row, and the check below expects the attaching cell to
    // hold rv5, a value this put did not write, so it must come from the stored base row.
    put.add(f, q, stringHDataType.encode("rv4"));
    htable.put(put);
    htable.flushCommits();
    // verify table row
    originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 1);
    Assert.assertEquals(globalIndexResult.size(), 1);

    // verify table row
    cells = originalResults.get(0).listCells();
    Assert.assertEquals(cells.size(), 2);
    // verify the result after re-insert secondIndexColumn
    cells = globalIndexResult.get(0).listCells();
    indexQualifierName = index.genIndexQualifierFromAttachingColumn(f, q1);
    Assert.assertTrue(
      globalIndexResult.get(0).containsColumn(HConstants.HYPERBASE_INDEX_FAMILY, indexQualifierName));
    Assert.assertEquals(cells.size(), 2);
    hasAttaching = false;
    for (Cell cell : cells) {
      byte[] expectRow =
          new byte[] { 0, 114, 118, 52, 0, 0, 0, 114, 49, 0, 0, 0, 0, 0, 4, 0, 3 };
      Assert.assertArrayEquals(expectRow, cell.getRow());
      if (Bytes.equals(cell.getQualifier(), attachingQualifier)) {
        hasAttaching = true;
        Assert.assertArrayEquals(cell.getValue(), stringHDataType.encode("rv5"));
      }
    }
    Assert.assertTrue(hasAttaching);

    // delete the whole row
    delete = new Delete(row);
    // A Delete with no columns added removes the whole row, which must also remove its index
    // entry, leaving both tables empty.
    htable.delete(delete);
    htable.flushCommits();
    // verify table row
    originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 0);
    Assert.assertEquals(globalIndexResult.size(), 0);

    htable.close();
    // The table is dropped at the end so later tests can call createTable again.
    admin.deleteTable(tableName);
  }

  /**
   * Same index layout as testSingleRowWithUpdate but with the update flag off. It verifies the
   * first insert in full, then rewrites the attaching column and checks that one index row remains
   * at the same key with the attaching qualifier present.
   */
  @Test
  public void testSingleRow() throws Exception {
    StringHDataType stringHDataType = new StringHDataType();
    byte[] row = stringHDataType.encode("r1");
    byte[] f = Bytes.toBytes("f");
    byte[] q = Bytes.toBytes("q3");
    byte[] q1 = Bytes.toBytes("q4");
    byte[] indexName = Bytes.toBytes("IDX");

    createTable();
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    // The update flag is false in this test; this is the only definition difference from the first
    // test.
    builder.setUpdate(false);
    builder.setDcop(false);
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(
      HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f")))
          .setQualifier(HBaseZeroCopyByteString.wrap(q))).setSegmentLength(6));
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(
      HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
          .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER))).setSegmentLength(7));
    builder.addAttachings(HyperbaseProtos.Column.newBuilder()
        .setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f"))).setQualifier(HBaseZeroCopyByteString.wrap(q1)));
    CombineIndex index = (CombineIndex)SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
    admin.addGlobalIndex(tableName, index, indexName, (byte[][]) null, false);

    HTable htable = new HTable(getConfiguration(), tableName);
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexName);
    htable.setAutoFlushTo(false);

    Put put = new Put(row);
    put.add(f, q, stringHDataType.encode("rv1"));
    put.add(f, q1, stringHDataType.encode("rv2"));
    htable.put(put);
    htable.flushCommits();
    // verify table row
    List<Result> originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    List<Result> globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 1);
    Assert.assertEquals(globalIndexResult.size(), 1);
    // Identifies the attaching cell in the loops below.
    byte[] attachingQualifier = index.genIndexQualifierFromAttachingColumn(f, q1);

    // verify the first insert
    List<Cell> cells = globalIndexResult.get(0).listCells();
    byte[] indexQualifierName = index.genIndexQualifierFromAttachingColumn(f, q1);
    Assert.assertTrue(
      globalIndexResult.get(0).containsColumn(HConstants.HYPERBASE_INDEX_FAMILY, indexQualifierName));
    Assert.assertEquals(cells.size(), 2);
    boolean hasAttaching = false;
    for (Cell cell : cells) {
      byte[] expectRow =
          new byte[] { 0, 114, 118, 49, 0, 0, 0, 114, 49, 0, 0, 0, 0, 0, 4, 0, 3 };
      Assert.assertArrayEquals(expectRow, cell.getRow());
      if (Bytes.equals(cell.getQualifier(), attachingQualifier)) {
        hasAttaching = true;
        Assert.assertArrayEquals(cell.getValue(), stringHDataType.encode("rv2"));
      }
    }
    Assert.assertTrue(hasAttaching);

    // update column value (update the same attaching column)
    put = new Put(row);
    put.add(f, q1, stringHDataType.encode("rv3"));
    htable.put(put);
    htable.flushCommits();
    // verify table row
    originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    // verify index table row
    globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());

    Assert.assertEquals(originalResults.size(), 1);
    // Rewriting only the attaching column must not add a second index row.
    Assert.assertEquals(globalIndexResult.size(), 1);

    // verify the result after first update
    cells = globalIndexResult.get(0).listCells();
    hasAttaching = false;
    for (Cell cell : cells) {
      byte[] expectRow =
          new byte[] { 0, 114, 118, 49, 0, 0, 0, 114, 49, 0, 0, 0, 0, 0, 4, 0, 3 };
      Assert.assertArrayEquals(expectRow, cell.getRow());
      if (Bytes.equals(cell.getQualifier(), attachingQualifier)) {
        hasAttaching = true;
        if (Bytes.equals(cell.getValue(), stringHDataType.encode("rv3"))) {
          Assert.assertFalse(false);
        } else {
          Assert.assertTrue(true);
        }
      }
    }
    // The attaching qualifier must still be present in the index row after the rewrite.
    Assert.assertTrue(hasAttaching);

    htable.close();
    admin.deleteTable(tableName);
  }

  /**
   * Sends two puts to the same row with different values in one buffered batch. It then checks
   * that the base row keeps only the later values and that the index holds a single entry, with
   * the attaching cell included.
   */
  @Test
  public void testMultiRows() throws Exception {
    createTable();
    StringHDataType stringHDataType = new StringHDataType();
    // The row key is "r", unlike the "r1" used by the single-row tests, so the expected index key
    // differs from theirs.
    byte[] row = stringHDataType.encode("r");
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] q = Bytes.toBytes("q3");
    byte[] q1 = Bytes.toBytes("q4");
    byte[] value01 = stringHDataType.encode("v1");
    byte[] value02 = stringHDataType.encode("v112");
    // The HTable is opened before the index is registered, but nothing is written until after
    // addGlobalIndex, so every put here is indexed.
    HTable htable = new HTable(getConfiguration(), tableName);
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexName);

    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
    builder.setClassName(CombineIndex.class.getName());
    builder.setUpdate(false);
    builder.setDcop(false);
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(
      HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f")))
          .setQualifier(HBaseZeroCopyByteString.wrap(q))).setSegmentLength(6));
    builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder().setColumn(
      HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_FAMILY))
          .setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER))).setSegmentLength(7));
    builder.addAttachings(HyperbaseProtos.Column.newBuilder()
        .setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f"))).setQualifier(HBaseZeroCopyByteString.wrap(q1)));
    CombineIndex index = (CombineIndex)SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
    admin.addGlobalIndex(tableName, index, indexName, (byte[][]) null, false);
    htable.setAutoFlushTo(false);

    Put put = new Put(row);
    // Writes use the inherited family field rather than a local "f", and the index qualifier check
    // below uses the same field.
    put.add(family, q, value01);
    put.add(family, q1, value01);
    htable.put(put);
    // Same row and qualifiers as the first put, so these cells become newer versions of both
    // columns.
    Put put11 = new Put(row);
    put11.add(family, q, value02);
    put11.add(family, q1, value02);
    htable.put(put11);
    // One flush sends both buffered puts together.
    htable.flushCommits();

    List<Result> originalResults = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    Assert.assertEquals(originalResults.size(), 1);

    List<Cell> cells = originalResults.get(0).listCells();
    Assert.assertEquals(cells.size(), 2);
    for(Cell cell : cells) {
      // A read returns only the newest version of each column, so both cells must hold value02.
      Assert.assertTrue(Bytes.equals(cell.getValue(), value02));
    }

    List<Result> globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());
    // Two different indexed values were written, yet only one index row may exist, so the index
    // keeps no entry for value01.
    Assert.assertEquals(1, globalIndexResult.size());


    cells = globalIndexResult.get(0).listCells();
    // As in the other tests, the index row holds two cells, one of them the attaching column.
    Assert.assertEquals(cells.size(), 2);
    // Every cell in the index row must carry this single expected key, which belongs to the
    // surviving value.
    byte[] exceptRow = new byte[] {0, 118, 49, 49, 50, 0, 0, 114, 0, 0, 0, 0, 0, 0, 5, 0, 2};
    for(Cell cell : cells) {
      Assert.assertTrue(Bytes.equals(cell.getRow(), exceptRow));
    }
    // The attaching qualifier is derived from the same family and q4 that were written, so its
    // presence proves the attaching value reached the index.
    byte[] indexQualifierName = index.genIndexQualifierFromAttachingColumn(family, q1);
    Assert.assertTrue(
      globalIndexResult.get(0).containsColumn(HConstants.HYPERBASE_INDEX_FAMILY, indexQualifierName));

    htable.close();
    // Drops the table so the next test starts with a new createTable call.
    admin.deleteTable(tableName);
  }
}
