package org.apache.hadoop.hyperbase.secondaryindex;

import java.util.Comparator;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;

/**
 * It will tell indexbuilder what information about column to build index:
 * the column, its segment length and its data type, taken from the table schema.
 */
public class IndexedColumn extends Column {
	/**
	 * Orders columns by family, then qualifier as unsigned bytes.
	 */
	public static final ColumnComparator DEFAULT_COMPATOR = new ColumnComparator();

	public static final byte[] ROWKEY_FAMILY = Bytes.toBytes("rowKey");
	public static final byte[] ROWKEY_QUALIFIER = Bytes.toBytes("rowKey");

    private int segmentLength = -1;
    private HDataType type;

    public IndexedColumn(String family, String qualifier) {
    	this(Bytes.toBytes(family), Bytes.toBytes(qualifier));
    }

    public IndexedColumn(byte[] family, byte[] qualifier) {
        this(family, qualifier, -1);
    }

    /**
     * The type is shared with the source, not copied. A null source leaves family and qualifier
     * null, and segment length at -1.
     */
    public IndexedColumn(IndexedColumn column){
        if (null != column) {
            this.family = column.family;
            this.qualifier = column.qualifier;
            this.type = column.type;
            this.segmentLength = column.segmentLength;
        }
    }

    public IndexedColumn(byte[] family, byte[] qualifier, int segmentLength) {
        super(family, qualifier);
        this.segmentLength = segmentLength;
    }

    public boolean isRowKeyColumn() {
        return Bytes.equals(ROWKEY_FAMILY, this.family) &&
                Bytes.equals(ROWKEY_QUALIFIER, this.qualifier);
    }

    public int getSegmentLength() {
        return this.segmentLength;
    }

    /**
     * @return the column's type in the table schema, or null when the schema does not name it
     */
    public HDataType getType() {
        return this.type;
    }

    public void setType(HDataType type) {
        this.type = type;
    }

    /**
     * Any exception thrown by the comparison is reported as no match.
     */
    public boolean isSameColumn(byte[] family, byte[] qualifier){
        try{
            return Bytes.equals(family, this.family) &&
                    Bytes.equals(qualifier, this.qualifier);
        } catch (Exception e) {
            return false;
        } 
    }

    public String getFamilyQualifier() {
        return Bytes.toString(this.family) + ":" + Bytes.toString(this.qualifier);
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(Bytes.toString(this.family) + ":" + Bytes.toString(this.qualifier) +
                ":" + segmentLength + "; ");
        if (null != this.type) {
        	sb.append("TYPE = " + type);
        }
        sb.append(".");
        return sb.toString();
    }

    public static class ColumnComparator implements Comparator<IndexedColumn> {
        @Override
        public int compare(IndexedColumn o1, IndexedColumn o2) {
            if (!Bytes.equals(o1.family, o2.family)) {
                return Bytes.BYTES_COMPARATOR.compare(o1.family, o2.family);
            }
            return Bytes.BYTES_COMPARATOR.compare(o1.qualifier, o2.qualifier);
        }
    }

    /**
     * Reads a column of an index definition stored before 4.3. A family without a qualifier is
     * rejected. A missing segment length becomes -1.
     */
    public IndexedColumn(HyperbaseProtos.IndexedColumnInfo info) {
        if (info.hasFamily()) {
            if (!info.hasQualifier()) {
                throw new IllegalArgumentException("invalid pb, miss qualifier info.");
            }
            this.family = info.getFamily().toByteArray();
            this.qualifier = info.getQualifier().toByteArray();
        }
        this.segmentLength = info.hasSegmentLength() ? info.getSegmentLength() : -1;
    }

    public IndexedColumn(HyperbaseProtos.IndexedColumn info) throws TypeException {
        super(info.getColumn());
        this.segmentLength = info.hasSegmentLength() ? info.getSegmentLength() : -1;
        this.type = info.hasType() ? HDataType.valueOf(info.getType()) : null;
    }

    /**
     * Segment length is always written, -1 included, so it survives a round trip.
     */
    public HyperbaseProtos.IndexedColumn toPb() {
        HyperbaseProtos.IndexedColumn.Builder builder = HyperbaseProtos.IndexedColumn.newBuilder();
        builder.setColumn(toColumnPb());
        builder.setSegmentLength(this.segmentLength);
        if (this.type != null) {
            builder.setType(this.type.getDataType().name());
        }
        return builder.build();
    }
}
