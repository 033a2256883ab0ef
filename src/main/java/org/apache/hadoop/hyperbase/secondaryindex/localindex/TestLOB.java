/*
 * Integration tests for a LOB index set up on one column family of a fresh two-family table. Each
 * test creates the table, registers the LOB index through addLOB, writes single cells to one row,
 * reads them back with a Get or a full Scan, and checks the cell count and values before deleting
 * the table. The tests cover three things: that cells in the indexed family and in the plain
 * family both come back, that a scan sees them as one row, and that overwritten columns return
 * their newest value.
 */
package org.apache.hadoop.hyperbase.secondaryindex.localindex;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.TestIndexBase;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestLOB extends TestIndexBase {

  /**
   * Writes four cells to one row: two qualifiers in the LOB family f1 and two in the plain family
   * f2, all with the same value. Expects the Get to return all four cells unchanged.
   */
  @Test
  public void testLOBGet() throws Exception {
    byte[] row = Bytes.toBytes("rowkey01");
    // The nanoTime suffix gives each run its own table name, so a table left over from an earlier
    // run cannot clash with this one.
    byte[] tableName = Bytes.toBytes("SIMPLE_TEST_PUT_SCAN" + System.nanoTime());
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] family1 = Bytes.toBytes("f1");
    byte[] family2 = Bytes.toBytes("f2");
    byte[] value01 = Bytes.toBytes("lobvalue0001");

    this.createTable(TableName.valueOf(tableName), family1, family2);

    this.addLOB(tableName, family1, indexName);

    HTable htable = new HTable(TEST_UTIL.getConfiguration(), tableName);

    Put put = new Put(row);
    put.add(family1, Bytes.toBytes("q1"), value01);
    htable.put(put);
    htable.flushCommits();
    // The one-second pause after each flushed put places every write at a later time than the one
    // before.
    TimeUnit.SECONDS.sleep(1);

    Put put2 = new Put(row);
    put2.add(family1, Bytes.toBytes("q2"), value01);
    htable.put(put2);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put4 = new Put(row);
    put4.add(family2, Bytes.toBytes("q1"), value01);
    htable.put(put4);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put6 = new Put(row);
    put6.add(family2, Bytes.toBytes("q2"), value01);
    htable.put(put6);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Get get = new Get(row);
    Result rs = htable.get(get);
    CellScanner cs = rs.cellScanner();
    int cellCount = 0;
    while (cs.advance()) {
      Assert.assertTrue(Bytes.equals(CellUtil.cloneValue(cs.current()), value01));
      cellCount++;
    }
    // Four cells means f1:q1, f1:q2, f2:q1 and f2:q2 all came back, including the f1 cells that go
    // through the LOB index.
    Assert.assertEquals(4, cellCount);

    htable.close();

    admin.deleteTable(TableName.valueOf(tableName));
  }

  /**
   * Writes the same four cells as testLOBGet, but reads them back through an unrestricted Scan
   * over the whole table.
   */
  @Test
  public void testLOBScan() throws Exception {
    byte[] row = Bytes.toBytes("rowkey01");
    byte[] tableName = Bytes.toBytes("SIMPLE_TEST_PUT_SCAN" + System.nanoTime());
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] family1 = Bytes.toBytes("f1");
    byte[] family2 = Bytes.toBytes("f2");
    byte[] value01 = Bytes.toBytes("lobvalue0001");

    this.createTable(TableName.valueOf(tableName), family1, family2);

    this.addLOB(tableName, family1, indexName);

    HTable htable = new HTable(TEST_UTIL.getConfiguration(), tableName);

    Put put = new Put(row);
    put.add(family1, Bytes.toBytes("q1"), value01);
    htable.put(put);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put2 = new Put(row);
    put2.add(family1, Bytes.toBytes("q2"), value01);
    htable.put(put2);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put4 = new Put(row);
    put4.add(family2, Bytes.toBytes("q1"), value01);
    htable.put(put4);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put6 = new Put(row);
    put6.add(family2, Bytes.toBytes("q2"), value01);
    htable.put(put6);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Scan scan = new Scan();

    ResultScanner rs = htable.getScanner(scan);
    Iterator<Result> iter = rs.iterator();

    int resultCount = 0;
    while (iter.hasNext()) {
      Result result = iter.next();
      CellScanner cs = result.cellScanner();
      int cellCount = 0;
      while (cs.advance()) {
        Assert.assertTrue(Bytes.equals(CellUtil.cloneValue(cs.current()), value01));
        cellCount++;
      }
      Assert.assertEquals(4, cellCount);
      resultCount++;
    }
    // Only rowkey01 was written, so the scan must yield exactly one Result, and that Result must
    // hold all four cells.
    Assert.assertEquals(1, resultCount);

    rs.close();
    htable.close();

    admin.deleteTable(TableName.valueOf(tableName));
  }

  /**
   * Writes each of the four columns twice, first with value01 and then with value02. Here the LOB
   * index is on family "f" and the plain family is "f1".
   */
  @Test
  public void testLOBUpdate() throws Exception {
    byte[] row = Bytes.toBytes("rowkey01");
    byte[] tableName = Bytes.toBytes("SIMPLE_TEST_PUT_SCAN" + System.nanoTime());
    byte[] indexName = Bytes.toBytes("IDX");
    byte[] family1 = Bytes.toBytes("f");
    byte[] family2 = Bytes.toBytes("f1");
    byte[] value01 = Bytes.toBytes("lobvalue0001");
    byte[] value02 = Bytes.toBytes("lobvalue0002");

    this.createTable(TableName.valueOf(tableName), family1, family2);

    this.addLOB(tableName, family1, indexName);

    HTable htable = new HTable(TEST_UTIL.getConfiguration(), tableName);


    Put put = new Put(row);
    put.add(family1, Bytes.toBytes("q1"), value01);
    htable.put(put);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put2 = new Put(row);
    // This rewrites f:q1, which is the column the index definition in addLOB names.
    put2.add(family1, Bytes.toBytes("q1"), value02);
    htable.put(put2);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put4 = new Put(row);
    put4.add(family1, Bytes.toBytes("q2"), value01);
    htable.put(put4);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put6 = new Put(row);
    put6.add(family1, Bytes.toBytes("q2"), value02);
    htable.put(put6);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put8 = new Put(row);
    put8.add(family2, Bytes.toBytes("q1"), value01);
    htable.put(put8);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put10 = new Put(row);
    put10.add(family2, Bytes.toBytes("q1"), value02);
    htable.put(put10);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put12 = new Put(row);
    put12.add(family2, Bytes.toBytes("q2"), value01);
    htable.put(put12);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);

    Put put14 = new Put(row);
    put14.add(family2, Bytes.toBytes("q2"), value02);
    htable.put(put14);
    htable.flushCommits();
    TimeUnit.SECONDS.sleep(1);


    Get get = new Get(row);
    Result rs = htable.get(get);
    CellScanner cs = rs.cellScanner();
    int cellCount = 0;
    while (cs.advance()) {
      Assert.assertTrue(Bytes.equals(CellUtil.cloneValue(cs.current()), value02));
      cellCount++;
    }
    // A default Get returns one version per column. So the expected result is 4 cells, one each
    // for f:q1, f:q2, f1:q1 and f1:q2, and every one must hold the later value, value02.
    Assert.assertEquals(4, cellCount);

    htable.close();

    admin.deleteTable(TableName.valueOf(tableName));
  }

  /**
   * Builds a SecondaryIndex protobuf that names LOBIndex as its implementing class, sets its
   * update and dcop flags, and lists family:q1 as its only indexed column. The qualifier is always
   * q1, whatever family is passed in. The index is then registered on the table under the name
   * given in LOBFamily, which the callers pass as "IDX".
   */
  public void addLOB(byte[] tableName, byte[] family, byte[] LOBFamily) throws IOException {
    HyperbaseProtos.SecondaryIndex.Builder LOBBuilder =
        HyperbaseProtos.SecondaryIndex.newBuilder();

    LOBBuilder.setClassName(LOBIndex.class.getName());
    LOBBuilder.setUpdate(true);
    LOBBuilder.setDcop(true);

    IndexedColumn column = new IndexedColumn(family, Bytes.toBytes("q1"));
    LOBBuilder.addColumns(column.toPb());

    admin.addLob(TableName.valueOf(tableName), new LOBIndex(LOBBuilder.build()), LOBFamily, false, 1);
  }
}
