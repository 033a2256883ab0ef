/*
 * Tests how a global secondary index keeps up when a data row is rewritten, by writing through an
 * HBase table and then scanning both the data table and the derived index table. Each test creates
 * the table, adds a global index named IDX, writes a first value and checks the single index row.
 * It then rewrites the same data row and checks the number of index rows and their exact row keys.
 * Each test ends by closing its table handle and deleting the table.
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
public class TestGlobalIndexUpdate extends TestIndexBase {


    /**
     * Covers an index on the single column q3, where one row's indexed value is overwritten with a
     * longer one.
     */
    @Test
    public void testUpDateSimpleIndex() throws Exception {
        createTable();
        StringHDataType stringHDataType = new StringHDataType();
        byte[] row = stringHDataType.encode("r");
        byte[] indexName = Bytes.toBytes("IDX");
        // Derived from the data table name and the index name; the test never creates this table
        // itself, so it can be scanned only after addGlobalIndex has run.
        TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,indexName);
        byte[] qualifier = Bytes.toBytes("q3");
        byte[] value01 = stringHDataType.encode("v1");
        byte[] value02 = stringHDataType.encode("v112");

        HTable htable = new HTable(getConfiguration(), tableName);
        SecondaryIndex index = buildSingleColumnIndex(qualifier);
        admin.addGlobalIndex(tableName, index, indexName, (byte[][])null, false);

        // With auto flush on, each put is sent to the server when put is called, so the scans that
        // follow already see the write; the later flushCommits calls find nothing buffered.
        htable.setAutoFlushTo(true);
        Put put = new Put(row);
        put.add(family, qualifier, value01);
        htable.put(put);
        // The data row holds only the q3 cell, so the first raw cell of the first result is the
        // value just written.
        List<Result> originalResults=TestIndexBuilderUtils.getAllResults(tableName,getConfiguration());

        Cell originalCell = originalResults.get(0).rawCells()[0];
        Assert.assertTrue(Bytes.equals(originalCell.getValue(), value01));
        List<Result> globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName,getConfiguration());
        // One put of one indexed column is expected to yield exactly one index row holding one
        // cell.
        Assert.assertEquals(1, globalIndexResult.size());
        Result re = globalIndexResult.get(0);
        Assert.assertTrue(re.size() == 1);
        Cell indexCell = re.rawCells()[0];
        // The expected index key is compared byte for byte as a whole literal; it is not computed
        // from the inputs here, so any change to the index key encoding means these literals must
        // be updated.
        byte[] exceptRow=new byte[]{0, 118, 49, 0, 0, 0, 0, 114, 0, 0, 0, 0, 0, 0, 3, 0, 2};
        Assert.assertTrue(Bytes.equals(indexCell.getRow(),exceptRow ));

        // Rewrites the same row and qualifier, so the data table keeps one cell for this column
        // while the index may gain or replace an entry.
        Put put2 = new Put(row);
        put2.add(family, qualifier, value02);
        htable.put(put2);
        htable.flushCommits();
        List<Result> originalResults1=TestIndexBuilderUtils.getAllResults(tableName,getConfiguration());

        Cell originalCell1 = originalResults1.get(0).rawCells()[0];
        // The data cell now reads value02, showing that the second put replaced the first at this
        // row and column.
        Assert.assertTrue(Bytes.equals(originalCell1.getValue(), value02));
        List<Result> globalIndexResult1 = TestIndexBuilderUtils.getAllResults(indexTableName,getConfiguration());
        // Still exactly one index row after the overwrite, so the entry for the first value is
        // gone and only a key for the new value remains.
        Assert.assertEquals(1, globalIndexResult1.size());
        Result re1 = globalIndexResult1.get(0);
        Assert.assertTrue(re1.size() == 1);
        Cell indexCell1 = re1.rawCells()[0];
        byte[] exceptRow1=new byte[]{0, 118, 49, 49, 50, 0, 0, 114, 0, 0, 0, 0, 0, 0, 5, 0, 2};
        Assert.assertTrue(Bytes.equals(indexCell1.getRow(),exceptRow1));
        htable.close();
        admin.deleteTable(tableName);
    }





    /**
     * Covers one index over q3 and q4 where the later puts touch only q3, leaving q4 at its first
     * value, and records how the index table grows as q3 moves between values.
     */
    @Test
    public void testPartialUpdateIndex() throws Exception {
        createTable();
        StringHDataType stringHDataType = new StringHDataType();
        byte[] row = stringHDataType.encode("r");
        byte[] indexName = Bytes.toBytes("IDX");
        TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName,indexName);
        byte[] qualifier1 = Bytes.toBytes("q3");
        byte[] qualifier2 = Bytes.toBytes("q4");
        byte[] value11 = stringHDataType.encode("v1");
        byte[] value12 = stringHDataType.encode("p1");
        byte[] value21 = stringHDataType.encode("v2");
        byte[] value31 = stringHDataType.encode("v3");
        HTable htable = new HTable(getConfiguration(), tableName);
        // Indexes q3 and q4 together, so one put that writes both columns is expected to yield the
        // single index row checked below.
        SecondaryIndex index = buildSingleColumnIndex(false,qualifier1,qualifier2);
        admin.addGlobalIndex(tableName, index, indexName, (byte[][])null, false);

        htable.setAutoFlushTo(true);
        Put put = new Put(row);
        put.add(family, qualifier1, value11);
        put.add(family, qualifier2, value12);
        htable.put(put);
        List<Result> originalResults=TestIndexBuilderUtils.getAllResults(tableName,getConfiguration());

        // Cells in a Result are sorted by qualifier, so q3 comes before q4 and the first raw cell
        // is the q3 value.
        Cell originalCell = originalResults.get(0).rawCells()[0];
        Assert.assertTrue(Bytes.equals(originalCell.getValue(), value11));
        List<Result> globalIndexResult = TestIndexBuilderUtils.getAllResults(indexTableName,getConfiguration());
        Assert.assertEquals(1, globalIndexResult.size());
        Result re = globalIndexResult.get(0);
        Assert.assertTrue(re.size() == 1);
        Cell indexCell = re.rawCells()[0];

        byte[] expectedRow = new byte[]{0, 118, 49, 0, 0, 0, 0,
                112, 49, 0, 0, 0, 0,
                114, 0, 0, 0, 0, 0, 0, 3,
                0, 3, 0, 2};
        Assert.assertTrue(Bytes.equals(indexCell.getRow(),expectedRow ));

        // This put carries only q3, a partial update of the indexed columns; q4 keeps its first
        // value in the data table.
        Put put3 = new Put(row);
        put3.add(family, qualifier1, value21);
        htable.put(put3);
        htable.flushCommits();
        List<Result> originalResults1=TestIndexBuilderUtils.getAllResults(tableName,getConfiguration());

        Cell originalCell1 = originalResults1.get(0).rawCells()[0];
        Assert.assertTrue(Bytes.equals(originalCell1.getValue(), value21));

        // After the partial update the index holds two rows, one built on the old q3 value and one
        // on the new, rather than one replaced entry; the extra true argument is passed straight
        // to the helper for this and the later scans.
        List<Result> globalIndexResult1 = TestIndexBuilderUtils.getAllResults(indexTableName,getConfiguration(),true);
        byte[][] expectedRows = new byte[][]{
                new byte[]{0, 118, 49,
                        0, 0, 0, 0,
                        112, 49,
                        0, 0, 0, 0,
                        114,
                        0, 0, 0, 0, 0, 0, 3,
                        0, 3,
                        0, 2},

                new byte[]{0, 118, 50,
                        0, 0, 0, 0,
                        112, 49,
                        0, 0, 0, 0,
                        114,
                        0, 0, 0, 0, 0, 0, 3,
                        0, 3,
                        0, 2},
        };

        // The check is positional, and expectedRows is listed in ascending byte order, which
        // matches the row order an HBase scan returns.
        Assert.assertEquals(expectedRows.length, globalIndexResult1.size());
        for (int i = 0; i < globalIndexResult1.size(); i++) {
            Result r = globalIndexResult1.get(i);
            Assert.assertTrue(r.size() == 1);
            Cell indexCell1 = r.rawCells()[0];
            Assert.assertTrue(Bytes.equals(indexCell1.getRow(),expectedRows[i]));
        }

        // Writing q3 back to its first value adds no index row: the count stays at two and both
        // keys match the previous expectations, because the key for that value is already present.
        Put put5 = new Put(row);
        put5.add(family, qualifier1, value11);
        htable.put(put5);
        htable.flushCommits();
        List<Result> originalResults2=TestIndexBuilderUtils.getAllResults(tableName,getConfiguration());

        Cell originalCell2 = originalResults2.get(0).rawCells()[0];
        Assert.assertTrue(Bytes.equals(originalCell2.getValue(), value11));

        List<Result> globalIndexResult2 = TestIndexBuilderUtils.getAllResults(indexTableName,getConfiguration(),true);
        byte[][] expectedRows1 = new byte[][]{
                new byte[]{0, 118, 49,
                        0, 0, 0, 0,
                        112, 49,
                        0, 0, 0, 0,
                        114,
                        0, 0, 0, 0, 0, 0, 3,
                        0, 3,
                        0, 2},

                new byte[]{0, 118, 50,
                        0, 0, 0, 0,
                        112, 49,
                        0, 0, 0, 0,
                        114,
                        0, 0, 0, 0, 0, 0, 3,
                        0, 3,
                        0, 2},
        };

        Assert.assertEquals(expectedRows1.length, globalIndexResult2.size());
        for (int i = 0; i < globalIndexResult2.size(); i++) {
            Result r = globalIndexResult2.get(i);
            Assert.assertTrue(r.size() == 1);
            Cell indexCell1 = r.rawCells()[0];
            Assert.assertTrue(Bytes.equals(indexCell1.getRow(),expectedRows1[i]));
        }

        // A third distinct q3 value adds a third index row while the earlier two remain, so the
        // expected list grows to three keys, still in ascending order.
        Put put7 = new Put(row);
        put7.add(family, qualifier1, value31);
        htable.put(put7);
        htable.flushCommits();
        List<Result> originalResults3=TestIndexBuilderUtils.getAllResults(tableName,getConfiguration());

        Cell originalCell3 = originalResults3.get(0).rawCells()[0];
        Assert.assertTrue(Bytes.equals(originalCell3.getValue(), value31));

        List<Result> globalIndexResult3 = TestIndexBuilderUtils.getAllResults(indexTableName,getConfiguration(),true);
        byte[][] expectedRows2 = new byte[][]{
                new byte[]{0, 118, 49,
                        0, 0, 0, 0,
                        112, 49,
                        0, 0, 0, 0,
                        114,
                        0, 0, 0, 0, 0, 0, 3,
                        0, 3,
                        0, 2},

                new byte[]{0, 118, 50,
                        0, 0, 0, 0,
                        112, 49,
                        0, 0, 0, 0,
                        114,
                        0, 0, 0, 0, 0, 0, 3,
                        0, 3,
                        0, 2},

                new byte[]{0, 118, 51,
                        0, 0, 0, 0,
                        112, 49,
                        0, 0, 0, 0,
                        114,
                        0, 0, 0, 0, 0, 0, 3,
                        0, 3,
                        0, 2},
        };

        Assert.assertEquals(expectedRows2.length, globalIndexResult3.size());
        for (int i = 0; i < globalIndexResult3.size(); i++) {
            Result r = globalIndexResult3.get(i);
            Assert.assertTrue(r.size() == 1);
            Cell indexCell1 = r.rawCells()[0];
            Assert.assertTrue(Bytes.equals(indexCell1.getRow(),expectedRows2[i]));
        }
        // Releases the table handle before the table is deleted, mirroring the cleanup at the end
        // of the first test.
        htable.close();
        admin.deleteTable(tableName);
    }

}
