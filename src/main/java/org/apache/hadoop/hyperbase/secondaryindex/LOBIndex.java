/*
 * Mirrors writes to one column family into an index family on the same row: genIndexPut keeps each
 * cell's qualifier and timestamp with an empty value, and genIndexDelete copies family and column
 * delete markers. ignoreMutation picks the Puts and Deletes worth indexing, and
 * transformOriginalMutation strips the indexed family from a Delete in place. All of these read
 * the shared indexedColumn, which the constructor or setLocalIndexColumn must set first. Reading
 * through the index is not supported: genIndexGet and buildMainResultFromIndexResult return null,
 * and parseMainRow returns the index row unchanged.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hyperbase.datatype.TypeException;

/**
 * Indexes one column family. Each cell written to it gets a cell with an empty value in the index
 * family, under the same row, qualifier and timestamp.
 */
public class LOBIndex extends BaseSecondaryIndex {
    public static final Log LOG = LogFactory.getLog(LOBIndex.class);

    public static final String USE_GET = "USE_GET";
    public static final String IndexName = "LOB_INDEX";

    /**
     * Null after reset(), and any method that calls getFamily() on it then throws
     * NullPointerException.
     */
    protected IndexedColumn indexedColumn = null;

    /**
     * At least one column is required and only the first is used. The single-column check runs
     * only with assertions enabled.
     */
    public LOBIndex(HyperbaseProtos.SecondaryIndex builder) throws TypeException {
        // toPb writes this flag back, so a serialize and rebuild round trip keeps it false.
        this.update = false;
        this.dcop = builder.getDcop();
        if (builder.getColumnsCount() == 0) {
            throw new IllegalArgumentException("invalid pb, indexed column info must exists.");
        }
        List<HyperbaseProtos.IndexedColumn> columns = builder.getColumnsList();
        assert columns.size() == 1;
        this.indexedColumn = new IndexedColumn(columns.get(0));
    }

    @Override
    public HyperbaseProtos.SecondaryIndex toPb() {
        HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
        builder.setClassName(getClass().getName());
        builder.setUpdate(update);
        builder.setDcop(dcop);
        // Only one column is written, which matches the constructor reading only the first.
        builder.addColumns(indexedColumn.toPb());
        return builder.build();
    }

    @Override
    public Get genIndexGet(byte[] row, Mutation mutation){
        // not support
        return null;
    }

    @Override
    public boolean mayUpdateOperation(Put put){
        // A Put is never treated as changing an existing index entry, which agrees with update
        // being false.
        return false;
    }

    /**
     * Only family and column delete markers on the indexed family are mirrored into the index
     * family, with their timestamps. Other markers are not. Returns null when nothing was
     * mirrored.
     */
    @Override
    public Delete genIndexDelete(Result oldResult, Mutation m, byte[] familyName)throws IOException{
        if( m instanceof Delete) {
            // The family cell map compares byte[] keys by content, so a separate array with the
            // same bytes still finds the cells.
            List<Cell> cells =m.getFamilyCellMap().get(indexedColumn.getFamily());
            if (null != cells && !cells.isEmpty()) {
                Delete indexDelete = new Delete(m.getRow());
                for (Cell cell:cells){
                    if (CellUtil.isDeleteFamily(cell)) {
                        // Example: a family marker at timestamp 100 becomes a family marker at 100
                        // on the index family, which hides every index cell of the row at or below
                        // 100.
                        indexDelete.addFamily(familyName, cell.getTimestamp());
                    } else if (CellUtil.isDeleteColumnOrFamily(cell)) {
                        indexDelete.addColumns(familyName, CellUtil.cloneQualifier(cell), cell.getTimestamp());
                    }
                }
                // If every marker was a single-version one, nothing was added and the caller gets
                // null instead of an empty Delete.
                return indexDelete.isEmpty() ? null : indexDelete;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * The index row equals the main row, which is why parseMainRow returns the index cell's row as
     * is.
     */
    @Override
    public Put genIndexPut(Result oldResult, Mutation m, byte[] familyName)throws IOException{
        if(m instanceof Put) {
            List<Cell> cells =m.getFamilyCellMap().get(indexedColumn.getFamily());
            if (null != cells && !cells.isEmpty()) {
                Put indexPut = new Put(m.getRow());
                for (Cell cell:cells){
                    // Example: a cell r/q1@5 with value "abc" becomes an index cell
                    // r/familyName:q1@5 with an empty value, so only the qualifier and timestamp
                    // are kept.
                    indexPut.addColumn(familyName, CellUtil.cloneQualifier(cell), cell.getTimestamp(), HConstants.EMPTY_BYTE_ARRAY);
                }
                return indexPut;
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public List<IndexedColumn> getIndexedColumnInfos() {
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList(indexedColumn);
    }

    @Override
    public List<Column> getAttachingColumnInfos() {
        return new ArrayList<>();
    }

    public void setLocalIndexColumn(byte[] family) {
        // An empty qualifier stands for the whole family.
        IndexedColumn indexedFamily = new IndexedColumn(family, HConstants.EMPTY_BYTE_ARRAY);
        this.indexedColumn = indexedFamily;
    }

    public void setLocalIndexColumn(IndexedColumn indexedFamily) {
        this.indexedColumn = indexedFamily;
    }

    @Override
    public boolean ignoreMutation(Mutation mutation) {
        if(mutation instanceof Put) {
            return !mutation.getFamilyCellMap().containsKey(indexedColumn.getFamily());
        } else if(mutation instanceof Delete) {
            // A Delete with no cells, such as a whole-row delete, is not ignored. A non-empty
            // Delete is ignored only when it does not touch the indexed family.
            return !mutation.isEmpty() && !mutation.getFamilyCellMap().containsKey(indexedColumn.getFamily());
        } else {
            // Increments, Appends and any other mutation types are never indexed.
            return true;
        }
    }

    protected void reset () {
        this.indexedColumn = null;
        this.dcop = false;
        this.update = false;
    }

    @Override
    public void transformOriginalMutation(Mutation m) {
        if(m instanceof Delete) {
            Delete mu = (Delete)m;
            // This changes the caller's Delete in place, so genIndexDelete must read it before
            // this runs, or it will find no markers for the family.
            removeKVandSetEmptyValue(mu, indexedColumn.getFamily(), indexedColumn.getQualifier());
        }
    }

    /**
     * The whole family is dropped. The qualifier is not consulted.
     */
    private void removeKVandSetEmptyValue(Delete delete, byte[] family, byte[] qualifier) {
        NavigableMap<byte[], List<Cell>> maps = delete.getFamilyCellMap();
        maps.remove(family);
    }

    @Override
    public byte[] parseMainRow(Cell indexKV) {
        // The copy keeps callers from sharing the cell's backing array.
        return CellUtil.cloneRow(indexKV);
    }

    @Override
    public boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan, byte[] indexFamilyName) {
        // There are no attaching columns, as getAttachingColumnInfos shows, so scans never use
        // them.
        return false;
    }

    @Override
    public List<Cell> buildMainResultFromIndexResult(Result indexResult, Scan mainScan, byte[] indexFamilyName) {
        return null;
    }
}
