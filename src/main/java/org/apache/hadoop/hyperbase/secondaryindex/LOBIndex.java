package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;
import java.util.NavigableSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.LOBFilter;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Indexes one column family. Each cell written to it gets a cell with an empty value in the index
 * family, under the same row, qualifier and timestamp.
 */
public class LOBIndex extends BaseSecondaryIndex {
    public static final Log LOG = LogFactory.getLog(LOBIndex.class);

    public static final String USE_GET = "USE_GET";
    public static final String IndexName = "LOB_INDEX";

    protected IndexedColumnInfo indexedColumn = null;

    /**
     * At least one column is required and only the first is used. The single-column check runs
     * only with assertions enabled.
     */
    public LOBIndex(HyperbaseProtos.IndexBuilder builder) {
        this.update = false;
        this.dcop = builder.getDcop();
        if (builder.getColumnsCount() == 0) {
            throw new IllegalArgumentException("invalid pb, indexed column info must exists.");
        }
        List<HyperbaseProtos.IndexedColumnInfo> columns = builder.getColumnsList();
        assert columns.size() == 1;
        this.indexedColumn = new IndexedColumnInfo(columns.get(0));
    }

    @Override
    public HyperbaseProtos.IndexBuilder toPb() {
        HyperbaseProtos.IndexBuilder.Builder builder = HyperbaseProtos.IndexBuilder.newBuilder();
        builder.setClassName(getClass().getName());
        builder.setUpdate(update);
        builder.setDcop(dcop);
        builder.addColumns(indexedColumn.toPb());
        return builder.build();
    }

    @Override
    public Get genIndexGet(byte[] row){
        // not support
        return null;
    }

    @Override
    public boolean mayUpdateOperation(Put put){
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
            List<Cell> cells =m.getFamilyCellMap().get(indexedColumn.getFamily());
            if (null != cells && !cells.isEmpty()) {
                Delete indexDelete = new Delete(m.getRow());
                for (Cell cell:cells){
                    KeyValue kv = KeyValueUtil.ensureKeyValue(cell);
                    if (kv.isDeleteFamily()) {
                        indexDelete.deleteFamily(familyName, kv.getTimestamp());
                    } else if (kv.isDeleteColumnOrFamily()) {
                        indexDelete.deleteColumns(familyName, kv.getQualifier(), kv.getTimestamp());
                    }
                }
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
                    indexPut.add(familyName, cell.getQualifier(), cell.getTimestamp(), HConstants.EMPTY_BYTE_ARRAY);
                }
                return indexPut;
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public List<IndexedColumnInfo> getIndexedColumnInfos() {
        return Arrays.asList(indexedColumn);
    }

    @Override
    public List<ColumnInfo> getAttachingColumnInfos() {
        return new ArrayList<>();
    }

    public void setLocalIndexColumn(byte[] family) {
        // An empty qualifier stands for the whole family.
        IndexedColumnInfo indexedFamily = new IndexedColumnInfo(family, HConstants.EMPTY_BYTE_ARRAY);
        this.indexedColumn = indexedFamily;
    }

    public void setLocalIndexColumn(IndexedColumnInfo indexedFamily) {
        this.indexedColumn = indexedFamily;
    }

    @Override
    public boolean ignoreMutation(Mutation mutation) {
        if(mutation instanceof Put) {
            return !mutation.getFamilyCellMap().containsKey(indexedColumn.getFamily());
        } else if(mutation instanceof Delete) {
            return !mutation.isEmpty() && !mutation.getFamilyCellMap().containsKey(indexedColumn.getFamily());
        } else {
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
        return indexKV.getRow();
    }

    /**
     * If the original scan contains the family of indexed column, then we must get the indexed column value
     * from the LOB column family. We can use the LOBFilter to implement that.
     */
    public void prepareOriginalScanner(Scan originalScan, HRegion region, byte[] lobFamily) {
        byte[] family = this.getIndexedColumnInfos().get(0).getFamily();
        if (originalScan.getFamilyMap().containsKey(family)) {
            // An unlimited or negative result size is capped at 20 * 1024 * 1024 = 20971520 bytes.
            if (originalScan.getMaxResultSize() == Long.MAX_VALUE || originalScan.getMaxResultSize() < 0) {
                originalScan.setMaxResultSize(20*1024*1024);
            }
            originalScan.setCheckScan(false);
            NavigableSet<byte[]> qualifiers = originalScan.getFamilyMap().get(family);
            // A null qualifier set means the whole family was requested, so the whole LOB family
            // is added too. Otherwise the same qualifiers are read from it.
            if (null == qualifiers) {
                originalScan.addFamily(lobFamily);
            } else {
                for (byte[] qualifier : qualifiers) {
                    originalScan.addColumn(lobFamily, qualifier);
                }
            }
            // Here, annotation the query is used for LOB_INDEX.
            originalScan.setAttribute(USE_GET, Bytes.toBytes(true));
            LOBFilter filter = new LOBFilter(family, lobFamily);
            // 单独一人, 或者为普通过滤器.
            if (null == originalScan.getFilter()) {
                // The local index path is used only for a single-row scan with no filter. The
                // index scan is a copy without the indexed family. If the copy fails, the scan
                // falls back to the normal path.
                if (Bytes.equals(originalScan.getStartRow(), originalScan.getStopRow()) && originalScan.getStartRow().length > 0) {
                    originalScan.setUseLocalIndex(true);
                    try {
                        Scan indexScan = new Scan(originalScan);
                        indexScan.getFamilyMap().remove(family);
                        originalScan.setIndexScan(indexScan, lobFamily);
                    } catch (IOException e) {
                        originalScan.setUseLocalIndex(false);
                    }
                }
                originalScan.setFilter(filter);
            } else {
                // Skipping when a LOBFilter is already present keeps a second call from nesting it
                // again.
                if (!containsLOBFilter(originalScan.getFilter())) {
                    originalScan.setFilter(new FilterList(filter, originalScan.getFilter()));
                }
            }
        }
    }

    /**
     * Searches nested FilterLists recursively. A null filter counts as none.
     */
    public static boolean containsLOBFilter(Filter filter) {
        if (null == filter) {
            return false;
        } else if (filter instanceof LOBFilter) {
            return true;
        } else if (filter instanceof FilterList) {
            List<Filter> filters = ((FilterList)filter).getFilters();
            for (Filter f : filters) {
                if (containsLOBFilter(f)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan, byte[] indexFamilyName) {
        return false;
    }

    @Override
    public List<Cell> buildMainResultFromIndexResult(Result indexResult, Scan mainScan, byte[] indexFamilyName) {
        return null;
    }
}
