/*
 * Turns data mutations into index mutations on the region server. generateIndexMutations in the
 * base class calls getOldResult to read a row's earlier state from this region and gets the index
 * family from the constructor. It then calls rebuildIndexDeleteByIndexPut, which drops delete
 * markers that the matching index put rewrites at the same timestamp.
 */
package org.apache.hadoop.hyperbase.secondaryindex.indexbuilder;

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
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;

/**
 * Builds the index updates.
 */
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
        return getUnCommitRowResult(this.region, get);
    }

    @Override
    protected byte[] getIndexFamilyName() {
        return indexFamilyName;
    }

    /**
     * Reads the row of the given get from the region, including uncommitted data.
     */
    protected Result getUnCommitRowResult(HRegion region, Get get) throws IOException {
        // With no get or no region, the result is empty and index generation sees no earlier
        // state.
        if (null == get || null == region)
            return Result.EMPTY_RESULT;
        Scan scan = new Scan(get);
        // Cells written but not yet visible under MVCC are read too.
        scan.setIsolationLevel(IsolationLevel.READ_UNCOMMITTED);

        RegionScanner scanner = null;
        try {
            List<Cell> results = new ArrayList<>();
            scanner = region.getScanner(scan);

            // Read all the KeyValues
            scanner.next(results);
            // The scan comes from a single-row Get, so the one next call collects that row's
            // cells.
            Result result = Result.create(results);
            return result;
        } finally {
            // Closing in finally frees the scanner even if next throws.
            if (scanner != null) scanner.close();
        }
    }

    @Override
    public Delete rebuildIndexDeleteByIndexPut(Put indexPut, Delete indexDelete) throws IOException {
        // If either mutation is null or the rows differ, the delete is returned unchanged.
        if (null == indexPut || null == indexDelete || !Bytes.equals(indexPut.getRow(), indexDelete.getRow()))
            return indexDelete;
        List<Cell> cells = new ArrayList<>();
        CellScanner deleteScanner = indexDelete.cellScanner();
        while (deleteScanner.advance()) {
            Cell cell = deleteScanner.current();
            boolean exists = false;
            // A marker is dropped only when the put holds a cell with the same family, qualifier
            // and timestamp. For example, marker f:q@100 is dropped for put f:q@100 and kept for
            // put f:q@200.
            for (Cell c : indexPut.get(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell))) {
                if (cell.getTimestamp() == c.getTimestamp()) exists = true;
            }
            if (!exists) {
                cells.add(cell);
            }
        }
        // A null result tells generateSingleIndexMutations to add no delete.
        if (cells.isEmpty()) {
            return null;
        }
        // A new Delete is built, so the incoming indexDelete is left as it was.
        Delete delete = new Delete(indexDelete.getRow());
        for (Cell cell : cells) {
            delete.addDeleteMarker(cell);
        }
        return delete;
    }

    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer();
        builder.append("IndexName: " + Bytes.toString(indexFamilyName));
        builder.append(". ");
        builder.append("ServerSide IndexBuilder: " + super.builder.toString());
        return builder.toString();
    }
}
