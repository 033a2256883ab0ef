/*
 * Builds index mutations inside a region for one index family, on top of the SecondaryIndexBuilder
 * base holding a SecondaryIndex. Old row state is read straight from the region with
 * read-uncommitted isolation, so writes not yet visible to ordinary readers are included. Index
 * deletes are trimmed so they do not cancel cells that the paired index put writes again.
 */
package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.IsolationLevel;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class ServerSideIndexBuilder extends SecondaryIndexBuilder {
  private HRegion region = null;
  private byte[] indexFamilyName = null;

  public ServerSideIndexBuilder(SecondaryIndex builder, HRegion region, byte[] indexFamilyName) {
    super(builder);
    this.region = region;
    this.indexFamilyName = indexFamilyName;
  }

  @Override
  public Result getOldResult(Get get) throws IOException {
    return getUnCommitRowResult(region, get);
  }

  @Override
  protected byte[] getIndexFamilyName() {
    return indexFamilyName;
  }

  /**
   * Wraps the Get in a Scan and reads the row with a single next call. A null get or region yields
   * an empty result, and the finally block closes the scanner.
   */
  protected Result getUnCommitRowResult(HRegion region, Get get) throws IOException {
    if (null == get || null == region) {
      return Result.EMPTY_RESULT;
    }
    Scan scan = new Scan(get);
    scan.setIsolationLevel(IsolationLevel.READ_UNCOMMITTED);
    RegionScanner scanner = null;
    try {
      List<Cell> results = new ArrayList<Cell>();
      scanner = region.getScanner(scan);
      scanner.next(results);
      Result result = Result.create(results);
      return result;
    } finally {
      if (scanner != null) {
        scanner.close();
      }
    }
  }

  @Override
  public Delete rebuildIndexDeleteByIndexPut(Put indexPut, Delete indexDelete) throws IOException {
    if (indexPut == null || indexDelete == null
        || !Bytes.equals(indexPut.getRow(), indexDelete.getRow())) {
      return indexDelete;
    }
    List<Cell> cells = new ArrayList<Cell>();
    CellScanner deleteScanner = indexDelete.cellScanner();
    while (deleteScanner.advance()) {
      Cell cell = deleteScanner.current();
      boolean exists = false;
      for (Cell c : indexPut.get(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell))) {
        if (cell.getTimestamp() == c.getTimestamp()) {
          exists = true;
        }
      }
      if (!exists) {
        cells.add(cell);
      }
    }
    if (cells.isEmpty()) return null;
    Delete delete = new Delete(indexDelete.getRow());
    for (Cell cell : cells) {
      delete.addDeleteMarker(cell);
    }
    return delete;

  }

  @Override
  public String toString() {
    return "IndexName: " + Bytes.toString(indexFamilyName) + ". ServerSide IndexBuilder: "
        + builder.toString();
  }

}
