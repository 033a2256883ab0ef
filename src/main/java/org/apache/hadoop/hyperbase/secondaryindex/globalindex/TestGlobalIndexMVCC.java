/*
 * Checks that when one row is written twice through a plain HTable, a global index built with the
 * inherited helpers keeps only the entry for the latest value. Table creation, the admin, the
 * table name and the column family come from TestIndexBase, and the test deletes the table itself
 * at the end.
 */
package org.apache.hadoop.hyperbase.secondaryindex.globalindex;

import java.util.List;

import org.apache.hadoop.hbase.Cell;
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
public class TestGlobalIndexMVCC extends TestIndexBase {
  /**
   * Two puts of v1 and then v112 to row r under q3 are buffered and flushed together. The data
   * table must show v112, and the index table must hold exactly one row with one cell whose key
   * matches the expected bytes for v112 and r.
   */
  @Test
  public void testUpdateSimpleIndex() throws Exception {
    createTable();
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] qualifier = Bytes.toBytes("q3");//string类型的
    SecondaryIndex index = buildSingleColumnIndex(qualifier);
    StringHDataType stringHDataType = new StringHDataType();

    admin.addGlobalIndex(tableName, index, indexName, null, false);
    TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,indexName);

    HTable htable = new HTable(getConfiguration(), tableName);
    // With auto flush off, both puts stay in the client buffer until flushCommits sends them in
    // one batch.
    htable.setAutoFlushTo(false);
    // 第一次put
    Put put = new Put(stringHDataType.encode("r"));
    put.add(family, qualifier, stringHDataType.encode("v1"));
    htable.put(put);
    // 第二次put
    Put put2 = new Put(stringHDataType.encode("r"));
    put2.add(family, qualifier, stringHDataType.encode("v112"));
    htable.put(put2);
    htable.flushCommits();

    List<Result> allResult = TestIndexBuilderUtils.getAllResults(tableName, getConfiguration());
    Cell cellrow1 = allResult.get(0).rawCells()[0];
    Assert.assertTrue(Bytes.equals(cellrow1.getValue(), stringHDataType.encode("v112")));

    List<Result> indexResult = TestIndexBuilderUtils.getAllResults(indexTableName, getConfiguration());
    Assert.assertEquals(1, indexResult.size());
    Result re = indexResult.get(0);
    Assert.assertTrue(1 == re.size());
    Cell indexCell = re.rawCells()[0];

    // 索引行: v112 + rowkey r
    byte[] expectRow =
        new byte[] {0,118,49,49,50,0,0,114,0,0,0,0,0,0,5,0,2};
    Assert.assertTrue(Bytes.equals(indexCell.getRow(),expectRow));
    htable.close();
    admin.deleteTable(tableName);
  }
}
