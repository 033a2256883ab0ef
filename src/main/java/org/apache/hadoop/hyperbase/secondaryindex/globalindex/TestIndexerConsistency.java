/*
 * Integration tests that count entries in global index tables after writes to a pre-split main
 * table. The first test adds four indexes one after another and writes ten new rows after each
 * one, so an index added earlier is expected to hold more rows. The second test overwrites the
 * same ten rows and expects the index size not to grow. Both tests use createTable,
 * buildSingleColumnIndex, the admin handles, family and tableName inherited from TestIndexBase,
 * and both delete the table at the end.
 */
package org.apache.hadoop.hyperbase.secondaryindex.globalindex;

import java.util.List;

import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.secondaryindex.TestIndexBase;
import org.apache.hadoop.hyperbase.secondaryindex.utils.TestIndexBuilderUtils;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestIndexerConsistency extends TestIndexBase {
  /**
   * Indexed column used by both tests; every put writes to it and buildSingleColumnIndex indexes
   * it.
   */
  byte[] qualifier = Bytes.toBytes("q3");
  byte[][] indexNames = new byte[][]{Bytes.toBytes("index1"), Bytes.toBytes("index2"), Bytes.toBytes("index3"), Bytes.toBytes("index4")};

  @Test
  public void testSecondaryIndexZookeeper() throws Exception {
    createTable();
    StringHDataType stringHDataType = new StringHDataType();
    SecondaryIndex index = buildSingleColumnIndex(qualifier);

    int recoreCount = 10;
    // pre split
    Assert.assertTrue(hAdmin.getTableRegions(tableName).size() == 4);
    HTable htable = new HTable(getConfiguration(), tableName);
    // Indexes are added in reverse order, index4 first. That way index4 sees all four batches (40
    // rows) and index1 sees only the last batch (10 rows); the check below depends on this order.
    for (int i = indexNames.length - 1; i >= 0; i--) {
      byte[] indexName = indexNames[i];
      admin.addGlobalIndex(tableName, index, indexName, null, false);
      // The one-second pause separates each index addition from the writes that follow it.
      Thread.sleep(1000);
      // Add some records and flush table
      for (int j = 0; j < recoreCount; j++) {
        // Row keys embed the index name, for example "index42", so each batch writes ten distinct
        // rows and never overwrites an earlier batch; the row key is also stored as the indexed
        // value.
        byte[] rowKey = stringHDataType.encode(Bytes.toString(indexName) + "" + j);
        Put put = new Put(rowKey);
        put.add(family, qualifier, rowKey);
        htable.put(put);
      }
      htable.flushCommits();
    }
    htable.close();

    // check index table
    for (int i = 0; i < indexNames.length; i++) {
      TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexNames[i]);
      List<Result> globalIndexResult =
          TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());
      for (Result r : globalIndexResult) {
        CellScanner cellScanner = r.cellScanner();
        cellScanner.advance();
        // Decodes the main-table row key from the first cell of each index row; the value is only
        // logged, never asserted.
        String s = (String)stringHDataType.decode(index.parseMainRow(cellScanner.current()));
        LOG.debug(s);
      }
      // Index i holds its own batch plus every later batch, so indexNames[0] expects 10 entries
      // and indexNames[3] expects 40.
      Assert.assertTrue(globalIndexResult.size() == (i + 1) * recoreCount);
    }

    //check region
    Assert.assertTrue(hAdmin.getTableRegions(tableName).size() == 4);
    admin.deleteTable(tableName);
  }

  @Test
  public void testIndexUpdate() throws Exception {
    createTable();
    StringHDataType stringHDataType = new StringHDataType();
    SecondaryIndex index = buildSingleColumnIndex(qualifier);
    int recoreCount = 10;
    // pre split
    Assert.assertTrue(hAdmin.getTableRegions(tableName).size() == 4);
    HTable htable = new HTable(getConfiguration(), tableName);
    admin.addGlobalIndex(tableName, index, indexNames[0], null, false);
    // put data
    for (int j = 0; j < recoreCount; j++) {
      // The update loop below reuses the same keys r0..r9, so it replaces values instead of adding
      // rows.
      Put put = new Put(stringHDataType.encode("r" + j));
      put.add(family, qualifier, stringHDataType.encode("value"));
      htable.put(put);
      htable.flushCommits();
    }
    // update data
    for (int j = 0; j < recoreCount; j++) {
      Put put = new Put(stringHDataType.encode("r" + j));
      put.add(family, qualifier, stringHDataType.encode("body"));
      htable.put(put);
      htable.flushCommits();
    }

    htable.close();
    // check index table
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, indexNames[0]);
    List<Result> globalIndexResult =
        TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());
    // The expected count is ten, not twenty: changing "value" to "body" must replace each row's
    // old index entry rather than leave it beside the new one.
    Assert.assertTrue(globalIndexResult.size() == recoreCount);
    //check region
    Assert.assertTrue(hAdmin.getTableRegions(tableName).size() == 4);
    admin.deleteTable(tableName);
  }

}
