/*
 * Registers a LOB on a fresh single-family table, then expects IllegalArgumentException on a
 * second registration under the same name and under a name that differs only in letter case.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestCreateIndex extends TestIndexBase {

    @Test
    public void testLOB() throws Exception {
        final byte[] rowKey = Bytes.toBytes("rowkey01");
        // The nanoTime suffix keeps the name apart from earlier runs and from the fixed testTable
        // that the base class requires to be absent.
        final byte[] tableName = Bytes.toBytes("SIMPLE_TEST_PUT_SCAN" + System.nanoTime());

        final byte[] indexName1 = Bytes.toBytes("IDX");
        final byte[] indexName2 = Bytes.toBytes("IDx");
        
        createTable(TableName.valueOf(tableName), new byte[][] {family});
        
        this.addLOB(tableName, family, indexName1);
        try {            
          this.addLOB(tableName, family, indexName1);
          // If addLOB returns normally, the AssertionError raised here is not an
          // IllegalArgumentException, so it escapes the catch and fails the test.
          assertTrue(false);
        } catch (java.lang.IllegalArgumentException e) {
          assertTrue(true);
        }
        try {            
          this.addLOB(tableName, family, indexName2);
          assertTrue(false);
        } catch (java.lang.IllegalArgumentException e) {
          assertTrue(true);
        }
        admin.deleteTable(TableName.valueOf(tableName));
    }
    
    /**
     * Registers a LOBIndex over family:q1 with update and dcop set; the third argument goes to
     * addLob in the slot after the index.
     */
    public void addLOB(byte[] tableName, byte[] family, byte[] LOBFamily) throws IOException {
      HyperbaseProtos.SecondaryIndex.Builder LOBBuilder = HyperbaseProtos.SecondaryIndex
          .newBuilder();
      LOBBuilder.setClassName(LOBIndex.class.getName());
      LOBBuilder.setUpdate(true);
      LOBBuilder.setDcop(true);
      IndexedColumn column = new IndexedColumn(family, Bytes.toBytes("q1"));

      LOBBuilder.addColumns(column.toPb());
      admin.addLob(TableName.valueOf(tableName), new LOBIndex(
          LOBBuilder.build()), LOBFamily, false, 1);
    }
    
  
}
