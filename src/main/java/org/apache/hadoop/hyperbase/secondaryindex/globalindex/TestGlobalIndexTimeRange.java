/*
 * Integration test checking that a global index scanner returns the newest version of a row after
 * a non-indexed column is overwritten. It relies on TestIndexBase for the table, the index builder
 * and the admin. It adds an index on f:q1, writes row r twice and reads it back through
 * getGlobalIndexScanner.
 */
package org.apache.hadoop.hyperbase.secondaryindex.globalindex;

import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.GlobalIndexScanner;
import org.apache.hadoop.hyperbase.client.HyperbaseHTable;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.TestIndexBase;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestGlobalIndexTimeRange extends TestIndexBase {
  @Test
  public void testUpDateSimpleIndex() throws Exception {
    createTable();
    byte[] row = Bytes.toBytes("r");
    byte[] idxName = Bytes.toBytes("IDX");
    byte[] qualifier1 = Bytes.toBytes("q1");
    byte[] qualifier2 = Bytes.toBytes("q3");
    byte[] value01 = Bytes.toBytes("v1");
    byte[] value02 = Bytes.toBytes("v112");
    HyperbaseHTable htable = new HyperbaseHTable(getConfiguration(), tableName);
    // The index is on q1, while the later put changes only q3, so the indexed value v1 is the same
    // across both writes.
    SecondaryIndex index = buildSingleColumnIndex(qualifier1);
    admin.addGlobalIndex(tableName, index, idxName, null, false);
    htable.setAutoFlushTo(true);
    Put p = new Put(row);
    p.add(family, qualifier1, value01);
    p.add(family, qualifier2, value02);
    htable.put(p);
    // The one-second pause gives the second put a later timestamp than the first, so its q3 value
    // is the newest version.
    Thread.sleep(1000);
    p = new Put(row);
    p.add(family, qualifier2, value01);
    htable.put(p);
    Scan s = new Scan();
    Scan indexscan=new Scan();
    // Both scans are empty, covering the whole main table and index. Each returned row must carry
    // q3 equal to v1, the newer value, rather than the overwritten v112.
    ResultScanner scanner1 = htable.getGlobalIndexScanner(s,indexscan,idxName);
    Assert.assertTrue(scanner1 instanceof GlobalIndexScanner);
    Result re1;
    int i=0;
    while((re1=scanner1.next())!=null){
      i++;
      byte[] q1=re1.getValue(family,qualifier1);
      byte[] q2=re1.getValue(family,qualifier2);
      Assert.assertTrue(Bytes.equals(q1,value01));
      Assert.assertTrue(Bytes.equals(q2,value01));
    }
    // Two puts to row r must still produce exactly one result.
    Assert.assertTrue(1==i);
    scanner1.close();
    htable.close();
    admin.deleteTable(tableName);
  }
}
