/*
 * Rebuilds local index entries, one Mapper call per table row: the row's cells are copied into a
 * Put and handed to the configured SecondaryIndex, which may return an index Put for that row.
 * Each index Put is keyed by a prefix taken from the region that holds the source row, followed by
 * the index row key, so that index entries sort and partition with their region. setup reads the
 * index definition, index family and table name from the job configuration and opens the
 * Connection that map uses; cleanup closes that Connection.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.mapreduce.Mapper;

//todo 多个用户可以并发rebuild么？
public class LocalIndexRebuildMapper extends Mapper<ImmutableBytesWritable, Result, ImmutableBytesWritable, Put> {
  /**
   * Passed as the first argument of genIndexPut, so the index Put is derived from the new Put
   * alone.
   */
  private static final Result EMPTY_RESULT = new Result();
  private SecondaryIndex index;
  private byte[] indexFamily = null;

  Connection connection = null;
  Configuration conf = null;
  private byte[] tableName = null;

  @Override
  protected void setup(Context context) throws IOException{
      conf= context.getConfiguration();

      String indexBuilderStr = conf.get(LocalIndexRebuilder.SECONDARY_INDEX_BUILDER);
      try {
          index = LocalIndexRebuilder.convertStringToIndexBuilder(indexBuilderStr);
      }catch (Exception e){
          throw new RuntimeException("No Local index information! " + indexBuilderStr, e);
      }
      indexFamily = Bytes.toBytes(conf.get(LocalIndexRebuilder.INDEX_FAMILY_NAME));
      connection = ConnectionFactory.createConnection(conf);
      // This key is TableInputFormat.INPUT_TABLE, which the job driver sets to the primary table.
      tableName =Bytes.toBytes(conf.get("hbase.mapreduce.inputtable"));
  }

  @Override
  protected void cleanup(Context context) throws IOException{
    if(connection!=null)
        connection.close();
  }


  @Override
  public void map(ImmutableBytesWritable key, Result value, Context context)
      throws IOException {
    Put put = new Put(value.getRow());
    for (Cell kv : value.rawCells()) {
      put.add(kv);
    }
    // A null return means the row yields no index entry, so nothing is written for it.
    Put put1 = index.genIndexPut(EMPTY_RESULT, put, indexFamily);
    if (put1 != null) {
        byte[] rk = value.getRow();
        // Passing false lets the locator answer from its cache instead of reloading the location.
        HRegionLocation hrl = connection.getRegionLocator(TableName.valueOf(tableName)).getRegionLocation(rk,false);
        // Example: for a region starting at "m" and index row "abc", the key is 'm', 0x00, "abc".
        ImmutableBytesWritable newKey = new ImmutableBytesWritable(Bytes.add(genPrefix(hrl), put1.getRow()));
          try {
              context.write(newKey, put1);
          } catch (InterruptedException e) {
              // Restores the interrupt flag before the failure is rethrown as an IOException.
              Thread.currentThread().interrupt();
              throw new IOException("Interrupted while writing index record", e);
          }
      }
    }


  // Prefix the index row with the region's start key (plus a zero byte), or zeros sized like the end key for the first region.
  private byte[] genPrefix(HRegionLocation hrl){
      byte[] prefix = null;
      byte[] start = hrl.getRegionInfo().getStartKey();
      if(!Bytes.equals(start, HConstants.EMPTY_BYTE_ARRAY)){
          prefix = new byte[start.length+1];
          System.arraycopy(start, 0, prefix, 0, start.length);
          prefix[prefix.length-1] = 0;
      }else{
          // The zeros are sized like the end key, so a region with an empty end key gets an empty
          // prefix.
          prefix = new byte[hrl.getRegionInfo().getEndKey().length];
      }

      return prefix;
  }


  /**
   * Lowers the last non-zero byte by one and leaves any trailing zero bytes as they are: {0x01,
   * 0x00} becomes {0x00, 0x00}. An empty or all-zero input is returned as the same array.
   */
  public static byte[] descrementBytes(byte[] value) {
      if (value.length == 0) {
          return value;
      }
      byte[] nextValue = new byte[value.length];
      System.arraycopy(value, 0, nextValue, 0, value.length);
      for (int i = nextValue.length - 1; i >= 0; i--) {
          if ((nextValue[i] & 0xff) != 0x00) {
              nextValue[i]--;
              break;
          } else if (i == 0) {
              return value;
          }
      }
      return nextValue;
  }
}
