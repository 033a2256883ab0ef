/*
 * Maintains a composite secondary index whose index row key packs the values of several indexed
 * columns, one of which stands for the main row key, into fixed-width segments followed by a tail
 * of two-byte lengths and overflow bytes. genIndexGet names the main-table columns to read.
 * genIndexDelete rebuilds the old index cell from that read, and genIndexPut merges the read with
 * the incoming Put or Delete to build the new one. Attaching columns are copied into the index row
 * so that scans can be answered from the index alone. The order of indexedColumns fixes each
 * segment's position.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.datatype.TypeException;

public class CombineIndex extends BaseSecondaryIndex {
    public static final Log LOG = LogFactory.getLog(CombineIndex.class);

    public static final String IndexName = "COMBINE_INDEX";
    /**
     * Joins an attaching column's family and qualifier into one index qualifier, so family f and
     * qualifier q become f_q.
     */
    private static final byte[] ATTACHING_COLUMN_DELIMITER = Bytes.toBytes("_");

    /**
     * List order defines the key layout: position i here matches position i in
     * CombineIndexKV.result and the i-th segment and tail entry of the packed key.
     */
    protected List<IndexedColumn> indexedColumns = new ArrayList<>();
    protected List<Column> attachingColumns = new ArrayList<>();

    public CombineIndex() {
    }

    /**
     * Flags come first, then the indexed columns in protobuf order, which is the order toPb writes
     * them, so segment positions survive a round trip. An empty column list is rejected before
     * checkContainRowKeyInfo runs, and attaching columns are loaded last.
     */
    public CombineIndex(HyperbaseProtos.SecondaryIndex builder) throws TypeException {
        this.update = builder.getUpdate();
        this.dcop = builder.getDcop();
        if(builder.getColumnsCount() == 0) {
            throw new IllegalArgumentException("invalid pb, indexed column info must exists.");
        }
        for(HyperbaseProtos.IndexedColumn column : builder.getColumnsList()) {
            indexedColumns.add(new IndexedColumn(column));
        }
        checkContainRowKeyInfo();
        for(HyperbaseProtos.Column column : builder.getAttachingsList()) {
            attachingColumns.add(new Column(column));
        }
    }

    /**
     * A rowkey column and at least one non-rowkey column are both required; the constructor calls
     * this after loading columns.
     */
    private void checkContainRowKeyInfo() {
        boolean containRowKey = false;
        boolean containColumn = false;
        for(IndexedColumn info : indexedColumns) {
            if(info.isRowKeyColumn()) {
                containRowKey = true;
            } else {
                containColumn = true;
            }
        }
        if(!containRowKey) {
            throw new IllegalArgumentException("Must specify rowKey info.");
        }
        if(!containColumn) {
            throw new IllegalArgumentException("Must specify at least on column info besides rowKey info.");
        }
    }

    @Override
    public HyperbaseProtos.SecondaryIndex toPb() {
        HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
        builder.setClassName(this.getClass().getName());
        builder.setUpdate(update);
        builder.setDcop(dcop);
        for(IndexedColumn info : indexedColumns) {
            builder.addColumns(info.toPb());
        }
        for(Column info : attachingColumns) {
            builder.addAttachings(info.toColumnPb());
        }
        return builder.build();
    }

    @Override
    public Get genIndexGet(byte[] row, Mutation mutation) {
        Get get = new Get(row);
        for (IndexedColumn info : indexedColumns) {
            if (!info.isRowKeyColumn()) {
                get.addColumn(info.getFamily(), info.getQualifier());
            }
        }
        for(Column info : attachingColumns) {
            get.addColumn(info.getFamily(), info.getQualifier());
        }
        return get;
    }

    @Override
    public Delete genIndexDelete(Result result, Mutation m, byte[] familyName) throws IOException {
        Cell indexCell = null;
        if (!result.isEmpty()) {
            CombineIndexKV combineIndexKV = new CombineIndexKV();
            // The loop index i addresses both indexedColumns and combineIndexKV.result, which the
            // CombineIndexKV constructor builds from the same list in the same order.
            for (int i = 0; i < indexedColumns.size(); i++) {
                IndexedColumn info = indexedColumns.get(i);
                byte[] family = info.getFamily();
                byte[] qualifier = info.getQualifier();
                if(info.isRowKeyColumn()) {
                    // The rowkey column has no stored cell, so a synthetic cell carries the row
                    // itself as its value. Its timestamp never reaches the index cell, because
                    // generateCombineIndex takes timestamps only from non-rowkey columns.
                    Cell mockCell = new KeyValue(result.getRow(), family, qualifier, Long.MAX_VALUE,
                            KeyValue.Type.Put, result.getRow());
                    combineIndexKV.result.get(i).setSecond(mockCell);
                } else {
                    if (result.containsColumn(family, qualifier)) {
                        combineIndexKV.result.get(i).setSecond(result.getColumnLatestCell(family, qualifier));
                    }
                }
            }
            indexCell= combineIndexKV.generateCombineIndex(true, familyName);
        }
        if (null!=indexCell) {
            Delete delete = new Delete(CellUtil.cloneRow(indexCell), indexCell.getTimestamp());
            delete.addDeleteMarker(indexCell);
            for(Column info : attachingColumns) {
                byte[] attachingQualifier = genIndexQualifierFromAttachingColumn(info.getFamily(), info.getQualifier());
                Cell cell = result.getColumnLatestCell(info.getFamily(), info.getQualifier());
                if(cell != null) {
                    // Uses the later of the attaching cell's timestamp and the index timestamp,
                    // the same rule genIndexPut writes with. For example, an attaching timestamp
                    // of 50 and an index timestamp of 40 delete at 50.
                    delete.addColumn(familyName, attachingQualifier, Math.max(cell.getTimestamp(), indexCell.getTimestamp()));
                }
            }
            return delete;
        }
        return null;
    }

    /**
     * Concatenates the raw bytes without escaping. The put, delete and scan paths all build names
     * through this method, so the names they use agree.
     */
    public byte[] genIndexQualifierFromAttachingColumn(byte[] family, byte[] qualifier) {
        return Bytes.add(family, ATTACHING_COLUMN_DELIMITER, qualifier);
    }

    @Override
    public Put genIndexPut(Result result, Mutation m, byte[] familyName) throws IOException {
        Cell indexCell = null;
        CombineIndexKV combineIndexKV = new CombineIndexKV();
        if (!result.isEmpty()) {
            for (int i = 0; i < indexedColumns.size(); i++) {
                IndexedColumn info = indexedColumns.get(i);
                byte[] family = info.getFamily();
                byte[] qualifier = info.getQualifier();
                if(info.isRowKeyColumn()) {
                    Cell mockCell = new KeyValue(result.getRow(), family, qualifier, Long.MAX_VALUE,
                            KeyValue.Type.Put, result.getRow());
                    combineIndexKV.result.get(i).setSecond(mockCell);
                } else {
                    if (result.containsColumn(family, qualifier)) {
                        combineIndexKV.result.get(i).setSecond(result.getColumnLatestCell(family, qualifier));
                    }
                }
            }
        }
        // The second pass overlays the mutation. A Put replaces each column it carries with its
        // first cell for that column. A Delete clears a column when its family list starts with a
        // delete-family marker or names that qualifier.
        for (int i = 0; i < indexedColumns.size(); i++) {
            IndexedColumn info = indexedColumns.get(i);
            byte[] family = info.getFamily();
            byte[] qualifier = info.getQualifier();
            if (m instanceof Put) {
                if(info.isRowKeyColumn()) {
                    // This is set even when result was empty, so a Put to a new row still gets its
                    // row key into the index.
                    Cell mockCell = new KeyValue(m.getRow(), family, qualifier, Long.MAX_VALUE,
                            KeyValue.Type.Put, m.getRow());
                    combineIndexKV.result.get(i).setSecond(mockCell);
                } else {
                    if (((Put) m).has(family, qualifier)) {
                        combineIndexKV.result.get(i).setSecond(m.get(family, qualifier).get(0));
                    }
                }
            } else {
                assert m instanceof Delete;
                Map<byte[], List<Cell>> familyMaps = m.getFamilyCellMap();
                if (familyMaps.containsKey(family)) {
                    // Only the first cell of the family list is tested for a delete-family marker;
                    // if it is one, the column is treated as removed.
                    if (!CellUtil.isDeleteFamily(familyMaps.get(family).get(0))) {
                        for (Cell kv : familyMaps.get(family)) {
                            if (Bytes.equals(qualifier, 0, qualifier.length, kv.getQualifierArray(),
                                    kv.getQualifierOffset(), kv.getQualifierLength())) {
                                combineIndexKV.result.get(i).setSecond(null);
                                break;
                            }
                        }
                    } else {
                        combineIndexKV.result.get(i).setSecond(null);
                    }
                }
            }
        }
        indexCell = combineIndexKV.generateCombineIndex(false, familyName);
        if (null != indexCell) {
            Put p = new Put(CellUtil.cloneRow(indexCell), indexCell.getTimestamp());
            p.add(indexCell);
            for(Column info : attachingColumns) {
                byte[] family = info.getFamily();
                byte[] qualifier = info.getQualifier();
                byte[] attachingQualifier = genIndexQualifierFromAttachingColumn(family, qualifier);
                // Starts from the stored value, then applies the same Put/Delete overlay used for
                // indexed columns. A null cell at the end means nothing is written for this
                // attaching column.
                Cell cell = result.getColumnLatestCell(family, qualifier);

                if(m instanceof Put) {
                    if(((Put) m).has(family, qualifier)) {
                        cell = m.get(family, qualifier).get(0);
                    }
                } else if(m instanceof Delete) {
                    Map<byte[], List<Cell>> familyMaps = m.getFamilyCellMap();
                    if (familyMaps.containsKey(family)) {
                        if (!CellUtil.isDeleteFamily(familyMaps.get(family).get(0))) {
                            boolean found = false;
                            for (Cell kv : familyMaps.get(family)) {
                                if (Bytes.equals(qualifier, 0, qualifier.length, kv.getQualifierArray(),
                                        kv.getQualifierOffset(), kv.getQualifierLength())) {
                                    found = true;
                                    break;
                                }
                            }
                            if(found) {
                                cell = null;
                            }
                        } else {
                            cell = null;
                        }
                    }
                } else {
                    // Unlike the indexed-column loop above, which treats any non-Put as a Delete,
                    // this branch throws for any other mutation type.
                    throw new RuntimeException("assert fail, mutation can only be Put or Delete.");
                }

                if(cell != null) {
                    p.addColumn(familyName, attachingQualifier,
                            Math.max(cell.getTimestamp(), indexCell.getTimestamp()), CellUtil.cloneValue(cell));
                }
            }
            return p;
        }
        return null;
    }

    @Override
    public List<IndexedColumn> getIndexedColumnInfos() {
        return indexedColumns;
    }

    @Override
    public List<Column> getAttachingColumnInfos() {
        return attachingColumns;
    }

    /**
     * Appends to the end of the layout. A CombineIndexKV built before this call does not pick up
     * the new column, since it fills its pairs only in its constructor.
     */
    public void addCombineIndexColumn(IndexedColumn indexedColumn) {
        indexedColumns.add(indexedColumn);
    }

    /**
     * Inner class that reads the outer indexedColumns, so each instance starts with one (column,
     * null) pair per indexed column, in the same order. Callers fill the cells by position before
     * calling generateCombineIndex.
     */
    public class CombineIndexKV {
        //this result couple the indexed columns and related values together
        List<Pair<IndexedColumn, Cell>> result = new ArrayList<Pair<IndexedColumn, Cell>>();

        public CombineIndexKV() {
            for (IndexedColumn indexedFamily : indexedColumns) {
                result.add(new Pair<IndexedColumn, Cell>(indexedFamily, null));
            }
        }

        /**
         * Each value's first segmentLength bytes go into its fixed slot, and shorter values leave
         * zero bytes. The tail gets the value's full length as a two-byte short, then any
         * overflow. A missing cell gets length 0 and an all-zero slot. Example: a rowkey segment
         * of 4, then a column segment of 3, row ab, value xyzw. The fixed part is a, b, 0, 0, x,
         * y, z (7 bytes), then the tail holds short 2, short 4 and w, 12 bytes in all.
         */
        public Cell generateCombineIndex(boolean isDelete, byte[] familyName) {
            boolean hasValue = false;
            for (Pair<IndexedColumn, Cell> pair : result) {
                if (null != pair.getSecond()) {
                    hasValue = true;
                    break;
                }
            }
            // If every cell is null there is nothing to index.
            if (!hasValue)
                return null;
            long timeStamp = Long.MAX_VALUE;
            int sumSegmentLength = getSumSegmentLength();
            // fixed length parsing
            byte[] value = new byte[sumSegmentLength];
            int valueOffset = 0;
            // not fixed part.
            byte[] externalValues = new byte[0];
            boolean isValid = false;
            for (int i = 0; i < result.size(); i++) {
                IndexedColumn indexedColumn = result.get(i).getFirst();
                Cell kv = result.get(i).getSecond();
                if (null != kv) {
                    // if only has rowkey cloumns, then the index must be invalid.
                    if(!indexedColumn.isRowKeyColumn()) {
                        isValid = true;
                        // Each present non-rowkey cell overwrites this, so the timestamp comes
                        // from the last such column in list order.
                        timeStamp = kv.getTimestamp();
                    }
                    externalValues = genEncodedBytesForColumn(indexedColumn, kv,
                            value, valueOffset, externalValues);
                } else {
                    externalValues = Bytes.add(externalValues, Bytes.toBytes((short) 0));
                }
                valueOffset += indexedColumn.getSegmentLength();
            }
            // A key holding only the rowkey column is not produced. The cell's value is null
            // because all indexed data sits in the row key.
            if (isValid) {
                KeyValue createdKV = new KeyValue(Bytes.add(value, externalValues), familyName,
                        SecondaryIndexUtil.HYPERBASE_INDEX_QUALIFIER, timeStamp,
                        (isDelete ? KeyValue.Type.Delete : KeyValue.Type.Put), null);
                return createdKV;
            }
            return null;
        }
    }

    /**
     * Put parsed values to the buffer, and return the remaining external buffer for further append.
     * @param indexedColumn the column to get the value from
     * @param kv source kv object from which we could extract the value
     * @param buffer fixed length buffer to write parsed value to
     * @param offset offset of the buffer. the starting position to write to.
     * @param externalBuffer remaining buffer, which will be returned after appending the value length
     *                       and the part of the value beyond the segment length.
     * @return the extended external buffer
     */
    private byte[] genEncodedBytesForColumn(IndexedColumn indexedColumn, Cell kv,
                                                      byte[] buffer, int offset, byte[] externalBuffer) {
        return constructValues(CellUtil.cloneValue(kv), indexedColumn.getSegmentLength(), buffer, offset, externalBuffer);
    }

    /**
     * The length stored is the full value length, not the overflow length; parseMainRow subtracts
     * the segment length to find the overflow size. Example with segment 3: a 5-byte value puts 3
     * bytes in the buffer, and the tail gets short 5 plus the last 2 bytes. A 2-byte value fills 2
     * bytes of the slot, and the tail gets only short 2.
     */
    private byte[] constructValues(byte[] bytes, int segmentLength, byte[] buffer, int offset, byte[] externalBuffer) {
        if (bytes.length > segmentLength) {
            System.arraycopy(bytes, 0, buffer, offset, segmentLength);
            byte[] externalValue = new byte[bytes.length - segmentLength];
            System.arraycopy(bytes, segmentLength, externalValue, 0, externalValue.length);
            externalBuffer = Bytes.add(externalBuffer, Bytes.toBytes((short)bytes.length), externalValue);
        } else {
            System.arraycopy(bytes, 0, buffer, offset, bytes.length);
            externalBuffer = Bytes.add(externalBuffer, Bytes.toBytes((short)bytes.length));
        }
        return externalBuffer;
    }

    //calculate the length of fixed part of the entire index, using segmentLength of each column.
    private int getSumSegmentLength() {
        int length = 0;
        for (IndexedColumn columnInfo : indexedColumns) {
            length += columnInfo.getSegmentLength();
        }
        return length;
    }

    @Override
    public boolean ignoreMutation(Mutation mutation) {
        if(mutation instanceof Put && (isPutCoverColumns((Put) mutation, indexedColumns) ||
                isPutCoverColumns((Put)mutation, attachingColumns))) {
            return false;
        }
        if(mutation instanceof Delete && (isDeleteCoverColumns((Delete) mutation, indexedColumns) ||
                isDeleteCoverColumns((Delete) mutation, attachingColumns))) {
            return false;
        }
        return true;
    }

    /**
     * Returns on the first covered column, and false for an empty list.
     */
    private <T extends Column>boolean isPutCoverColumns(Put put, List<T> columns) {
        for (T info : columns) {
            if (isPutCoverColumn(put, info)) {
                return true;
            }
        }
        return false;
    }

    private <T extends Column> boolean isDeleteCoverColumns(Delete delete, List<T> columns) {
        for(T info : columns) {
            if(isDeleteCoverColumn(delete, info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the indexed column layout and both flags. attachingColumns is left unchanged.
     */
    protected void reset() {
        this.indexedColumns = new ArrayList<IndexedColumn>();
        this.dcop = false;
        this.update = false;
    }

    @Override
    public byte[] parseMainRow(Cell indexKv) {
        byte[] row = CellUtil.cloneRow(indexKv);
        int off = 0;
        byte[] mainRow = null;
        for(int i = 0; i < indexedColumns.size(); i++) {
            IndexedColumn info = indexedColumns.get(i);
            if(info.isRowKeyColumn()) {
                mainRow = Bytes.copy(row, off, info.getSegmentLength());
            }
            off += info.getSegmentLength();
        }
        // When the key has no tail, the padded slot is returned as it is.
        if(off < row.length) {
            for(int i = 0; i < indexedColumns.size(); i++) {
                IndexedColumn info = indexedColumns.get(i);
                int len = Bytes.toShort(row, off, 2);
                int valueLen = len - info.getSegmentLength();
                valueLen = valueLen < 0? 0 : valueLen;
                if(info.isRowKeyColumn()) {
                    // A value shorter than its slot was zero-padded, so the stored length trims
                    // it. A value at least as long gets its overflow appended, which is empty when
                    // the length equals the segment.
                    if(len < info.getSegmentLength()) {
                        mainRow = Bytes.copy(mainRow, 0, len);
                    } else {
                        mainRow = Bytes.add(mainRow, Bytes.copy(row, off + 2, valueLen));
                    }
                }
                // Advances past every column's entry, not only the rowkey column's, so later
                // entries stay aligned.
                off += valueLen + 2;
            }
        }
        return mainRow;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName()).append("\n");
        sb.append("update : ").append(this.update).append("\n");
        sb.append("dcop : ").append(this.dcop).append("\n");
        sb.append("IndexedColumnInfos : ").append("\n");
        for(IndexedColumn info : indexedColumns) {
            sb.append("column info:").append("\n");
            sb.append(info);
        }
        return sb.toString();
    }

    @Override
    public boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan, byte[] indexFamilyName) {
        if(indexScan == null || originalScan == null) {
            return false;
        }
        List<byte[]> attachingQualifierNames = new ArrayList<>();
        // Keyed and ordered by byte content, since byte[] uses identity equality. The qualifier
        // sets work the same way.
        Map<byte[], TreeSet<byte[]>> attachingMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
        for(Column info : attachingColumns) {
            TreeSet<byte[]> set = attachingMap.get(info.getFamily());
            if(set == null) {
                set = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
                attachingMap.put(info.getFamily(), set);
            }
            set.add(info.getQualifier());
        }
        boolean coveredAll = true;
        for(Map.Entry<byte[], NavigableSet<byte[]>> entry : originalScan.getFamilyMap().entrySet()) {
            String family = Bytes.toString(entry.getKey());
            if(entry.getValue() == null) {
                //in this case, will fetch all qualifiers from the main table in hbase.
                //so can not build the whole result.
                LOG.debug("need to fetch all qualifiers for family : " + family + ", will fetch from hbase.");
                coveredAll = false;
                break;
            } else {
                for(byte[] q : entry.getValue()) {
                    TreeSet<byte[]> set = attachingMap.get(entry.getKey());
                    // No break here, so every missing column is logged. Names collected after a
                    // miss are never added, because coveredAll is already false.
                    if(set == null || !set.contains(q)) {
                        LOG.debug("column " + family + ":" + Bytes.toString(q) +
                                " not exist in index, will fetch from hbase.");
                        coveredAll = false;
                    }
                    attachingQualifierNames.add(genIndexQualifierFromAttachingColumn(entry.getKey(), q));
                }
            }
        }
        if(coveredAll) {
            for(byte[] b : attachingQualifierNames) {
                indexScan.addColumn(indexFamilyName, b);
            }
        }
        return coveredAll;
    }

    // Rebuilds main table cells from the attaching columns stored in the index result.
    @Override
    public List<Cell> buildMainResultFromIndexResult(Result indexResult, Scan mainScan, byte[] indexFamilyName) {
        if(indexResult == null) {
            return null;
        }
        byte[] mainRow = parseMainRow(indexResult.listCells().get(0));
        List<Cell> cells = new ArrayList<>();
        for(Map.Entry<byte[], NavigableSet<byte[]>> entry : mainScan.getFamilyMap().entrySet()) {
            for(byte[] qualifier : entry.getValue()) {
                byte[] indexQualifier = genIndexQualifierFromAttachingColumn(entry.getKey(), qualifier);
                Cell cell = indexResult.getColumnLatestCell(indexFamilyName, indexQualifier);
                // Columns with no stored attaching value are left out rather than returned as
                // empty cells.
                if(cell != null) {
                    cells.add(new KeyValue(mainRow,
                            entry.getKey(), qualifier, CellUtil.cloneValue(cell)));
                }
            }
        }
        return cells;
    }
}
