/*
 * Map task that rebuilds global secondary-index rows from scanned table rows. setup decodes the
 * SecondaryIndex from the configuration. Each map call copies the row's cells into a Put and, when
 * a schema exists, fills absent indexed columns with encoded nulls. It then emits the index Put
 * generated against an empty previous row, keyed by the index row; a null index Put emits nothing.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.mapreduce.Mapper;

public class GlobalIndexRebuildMapper extends
    Mapper<ImmutableBytesWritable, Result, ImmutableBytesWritable, Put> {

  private SecondaryIndex gid; 
  private boolean hasSchema = false;

  protected void setup(Context context) {
    String base64 = context.getConfiguration().get("zennenex.secondaryindex.indexbuilder");
    this.hasSchema = context.getConfiguration().getBoolean(
      "hbase.secondaryindex.schema.exists", false);

    try {
      // The exception message carries the raw configuration value to help trace a bad or missing
      // entry.
      this.gid = GlobalIndexRebuilder.convertStringToSecondaryIndex(base64);
    } catch (Exception e) {
      throw new RuntimeException("No Global index information! " + base64, e);
    }
  }

  @Override
  public void map(ImmutableBytesWritable key, Result value, Context context) throws IOException {
    Put put = new Put(value.getRow());
    for (Cell kv : value.rawCells()) {
      put.add(kv);
    }

    if (this.hasSchema) { 
      fillEncodeNull(put);
    }

    // An empty Result stands for the prior row state, so the index entry is built from the scanned
    // cells alone.
    Put indexPut = gid.genIndexPut(new Result(), 
        put, SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY); 
    if (indexPut != null) {
      ImmutableBytesWritable outputKey = 
        new ImmutableBytesWritable(indexPut.getRow());
      try {
        context.write(outputKey, indexPut);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, because map here declares only IOException.
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while writing index row", e);
      }
    }
  }

  private void fillEncodeNull(Put indexPut) {
    List<IndexedColumn> indexedColumns = gid.getIndexedColumnInfos();
    //indexPut may not have indexed columns
    for (int i = 0; i < indexedColumns.size(); i++) {
      IndexedColumn info = indexedColumns.get(i);
      byte[] family = info.getFamily();
      byte[] qualifier = info.getQualifier();
      // Adds a column only when it is absent and is not the rowkey pseudo-column, which is skipped
      // only when both family and qualifier match the rowkey markers.
      if (!indexPut.has(family, qualifier) && (!Bytes.equals(IndexedColumn.ROWKEY_FAMILY,family) || !Bytes.equals(IndexedColumn.ROWKEY_QUALIFIER,qualifier))) {
        assert (info.getType() != null);
        indexPut.addColumn(family, qualifier, info.getType().encode(null));
      }
    }
  }

}
