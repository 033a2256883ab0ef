package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import com.google.protobuf.HBaseZeroCopyByteString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.hbase.datatype.DataType;
import org.apache.hadoop.hbase.datatype.DataTypeUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.secondaryindex.plan.ColumnNode;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.bson.util.BsonNode;

/**
 * It will tell indexbuilder what information about column to build index:
 * the column, its data types, the position inside a struct, the segment length and the bson path.
 */
public class IndexedColumnInfo extends ColumnInfo{
	/**
	 * Orders columns by family, then qualifier as unsigned bytes, then struct index. The same
	 * column with different bson paths never compares equal.
	 */
	public static final ColumnComparator DEFAULT_COMPATOR = new ColumnComparator();

	public static final byte[] ROWKEY_FAMILY = Bytes.toBytes("rowKey");
	public static final byte[] ROWKEY_QUALIFIER = Bytes.toBytes("rowKey");
	/**
	 * An index of -1 marks a column that is not part of a struct. isStruct and getDataType depend
	 * on this value.
	 */
	private static final int DEFAULT_INDEX_NOT_STRUCT = -1;

	/**
	 * Each pair holds a data type and its fixed length, or -1 when no length is set. A non-struct
	 * column keeps its single type at position 0.
	 */
	private List<Pair<DataType, Integer>> types;
	private int index = DEFAULT_INDEX_NOT_STRUCT;
    private int segmentLength = -1;
    private BsonNode[] bsonPath;

    public IndexedColumnInfo(String family, String qualifier) {
    	this(Bytes.toBytes(family), Bytes.toBytes(qualifier));
    }

    public IndexedColumnInfo(byte[] family, byte[] qualifier) {
        this(family, qualifier, (DataType)null, -1);
    }

    /**
     * The types list and bson path array are shared with the source, not copied. A null source
     * leaves family and qualifier null, and index and segment length at -1.
     */
    public IndexedColumnInfo(IndexedColumnInfo column){
        if (null != column) {
            this.family = column.family;
            this.qualifier = column.qualifier;
            this.types = column.types;
            this.index = column.index;
            this.bsonPath = column.bsonPath;
            this.segmentLength = column.segmentLength;
        }
    }

    /**
     * index picks the entry of types that describes this column, so it must lie within the list.
     */
    public IndexedColumnInfo(List<Pair<DataType, Integer>> types, int index,
			byte[] family, byte[] qualifier) {
    	super(family, qualifier);
    	this.types = types;
    	this.index = index;
    }

    public IndexedColumnInfo(byte[] family, byte[] qualifier, DataType type, int fixLength) {
        this(family, qualifier, type, fixLength, -1);
    }

    /**
     * A null type leaves types null, so getDataType returns null and isValueString returns false.
     */
    public IndexedColumnInfo(byte[] family, byte[] qualifier, DataType type, int fixLength, int segmentLength) {
        super(family, qualifier);
        if (null != type) {
            this.types = new ArrayList<Pair<DataType, Integer>>();
            this.types.add(new Pair<DataType, Integer>(type, fixLength));
        }
        this.segmentLength = segmentLength;
    }

    /**
     * Bson-path columns carry no type list and are never structs.
     */
    public IndexedColumnInfo(byte[] family, byte[] qualifier, int segmentLength, BsonNode[] bsonPath) {
        super(family, qualifier);
        this.segmentLength = segmentLength;
        this.bsonPath = bsonPath;
    }

    public boolean isRowKeyColumn() {
        return Bytes.equals(ROWKEY_FAMILY, this.family) &&
                Bytes.equals(ROWKEY_QUALIFIER, this.qualifier);
    }

    public int getSegmentLength() {
        return this.segmentLength;
    }

    public List<Pair<DataType, Integer>> getStructDataTypes() {
        return this.types;
    }

    /**
     * For a struct, index must be a valid position in types, or the get throws
     * IndexOutOfBoundsException.
     */
    public Pair<DataType, Integer> getDataType() {
    	if (null == this.types) {
    		return null;
    	}
    	if (!isStruct()) {
    		return this.types.get(0);
    	}
        return this.types.get(this.index);
    }

    public boolean isStruct() {
        return this.index != DEFAULT_INDEX_NOT_STRUCT;
    }

    public int getIndex() {
    	return this.index;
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

    public boolean isValueString() {
    	Pair<DataType, Integer> pair = this.getDataType();
    	if (null == pair) {
    		return false;
    	}
		return pair.getFirst().equals(DataType.VALUE_STRING);
    }

    /**
     * Only VALUE_STRING values are converted to key form. Other values, and columns without a
     * type, pass through unchanged.
     */
    public byte[] transform (byte[] valueString) {
        if (!isValueString()) {
            return valueString;
        }
        return DataTypeUtil.transformValueStringToKeyString(valueString);
    }

    public String getFamilyQualifier() {
        return Bytes.toString(this.family) + ":" + Bytes.toString(this.qualifier);
    }

    public byte[] getDecodeValue(byte[] buffer, int offset, int length) {
    	return null;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(Bytes.toString(this.family) + ":" + Bytes.toString(this.qualifier) +
                ":" + segmentLength + "; ");
        sb.append("INDEX = " + this.index);
        if (null != this.types) {
        	sb.append(",TYPES = " + types.toString());
        }
        sb.append(".");
        return sb.toString();
    }

    public boolean isEqual(ColumnNode node){
        if (Bytes.equals(this.family, node.getFamily()) && Bytes.equals(this.qualifier, node.getQualifier())) {
            return bsonPathEquals(node.getBsonPath(), this.bsonPath);
        }
        return false;
    }

    /**
     * Null matches only null, so an empty path differs from no path. Nodes must match by field
     * name and index, position by position.
     */
    private static boolean bsonPathEquals(BsonNode path1[], BsonNode path2[]){
        if (path1 == null && path2 == null) return true;
        if (path1 == null && path2 != null || path1 != null && path2 == null) return false;
        if (path1.length != path2.length) return false;
        for (int i = 0; i < path1.length; i++) {
            if (!path1[i].getFieldName().equals(path2[i].getFieldName())
                || path1[i].getIndex() != path2[i].getIndex())
                return false;
        }
        return true;
    }

    public static class ColumnComparator implements Comparator<IndexedColumnInfo> {
        @Override
        public int compare(IndexedColumnInfo o1, IndexedColumnInfo o2) {
            if (!Bytes.equals(o1.family, o2.family)) {
                return Bytes.BYTES_COMPARATOR.compare(o1.family, o2.family);
            }
            if (!Bytes.equals(o1.qualifier, o2.qualifier)) {
                return Bytes.BYTES_COMPARATOR.compare(o1.qualifier, o2.qualifier);
            }
            if (!bsonPathEquals(o1.getBsonPath(), o2.getBsonPath())) return -1;//TODO order by bsonPath
            // Pairs are compared through toString, so type and length must both match.
            if (o1.getDataType() != null && o2.getDataType() != null
                  && !o1.getDataType().toString().equals(o2.getDataType().toString())) {
                // TODO 暂时不允许同一个列在一个索引表中出现两次.
                throw new RuntimeException("DataType is not equal! " + o1.toString() + " && " + o2.toString());
            }
            boolean o1Type = o1.getDataType() == null;
            boolean o2Type = o2.getDataType() == null;
            if (o1Type != o2Type) {
                throw new RuntimeException("DataType is not equal! " + o1Type + ", " + o2Type);
            }
            if (o1.index < o2.index) {
                return -1;
            } else if (o2.index < o1.index) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * A family without a qualifier is rejected. A missing size, location or segment length becomes
     * -1, so a missing location reads back as a non-struct column.
     */
    public IndexedColumnInfo(HyperbaseProtos.IndexedColumnInfo info) {
        if (info.hasFamily()) {
            if (!info.hasQualifier()) {
                throw new IllegalArgumentException("invalid pb, miss qualifier info.");
            }
            this.family = info.getFamily().toByteArray();
            this.qualifier = info.getQualifier().toByteArray();
        }
        if (info.getTypesCount() != 0) {
            this.types = new ArrayList<>();
            List<HyperbaseProtos.DataType> types = info.getTypesList();
            for (HyperbaseProtos.DataType type : types) {
                this.types.add(new Pair<>(DataType.valueOf(type.getType()), type.hasSize() ? type.getSize() : -1));
            }
        }
        this.index = info.hasLocation() ? info.getLocation() : -1;
        this.segmentLength = info.hasSegmentLength() ? info.getSegmentLength() : -1;
        if (info.getBsonNodesCount() != 0) {
            this.bsonPath = new BsonNode[info.getBsonNodesCount()];
            for (int i = 0; i < this.bsonPath.length; i++) {
                HyperbaseProtos.BsonNode node = info.getBsonNodes(i);
                this.bsonPath[i] = new BsonNode(node.getFieldName(), node.getIndex());
            }
        }
    }

    /**
     * Location and segment length are always written, -1 included, so they survive a round trip. A
     * null type size is not written and reads back as -1.
     */
    public HyperbaseProtos.IndexedColumnInfo toPb() {
        HyperbaseProtos.IndexedColumnInfo.Builder builder = HyperbaseProtos.IndexedColumnInfo.newBuilder();
        if (this.family != null) {
            assert this.qualifier != null;
            builder.setFamily(HBaseZeroCopyByteString.wrap(this.family));
            builder.setQualifier(HBaseZeroCopyByteString.wrap(this.qualifier));
        }
        if (this.types != null) {
            for (Pair<DataType, Integer> type : this.types) {
                HyperbaseProtos.DataType.Builder typeBuilder = HyperbaseProtos.DataType.newBuilder()
                        .setType(type.getFirst().toString());
                if (type.getSecond() != null) {
                    typeBuilder.setSize(type.getSecond());
                }
                builder.addTypes(typeBuilder);
            }
        }
        // An empty bson path is not written and reads back as null, which bsonPathEquals treats as
        // different from an empty array.
        if (this.bsonPath != null && this.bsonPath.length != 0) {
            for (BsonNode node : bsonPath) {
                builder.addBsonNodes(HyperbaseProtos.BsonNode.newBuilder().setFieldName(node.getFieldName()).setIndex(node.getIndex()));
            }
        }
        builder.setLocation(this.index);
        builder.setSegmentLength(this.segmentLength);
        return builder.build();
    }

    public BsonNode[] getBsonPath() {
        return this.bsonPath;
    }
}
