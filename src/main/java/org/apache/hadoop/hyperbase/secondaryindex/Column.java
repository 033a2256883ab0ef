/*
 * Holds the family and qualifier pair that identifies an indexed column, built directly or from
 * either protobuf message form, and converted back with toColumnPb.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import com.google.protobuf.HBaseZeroCopyByteString;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public class Column {

	protected byte[] family = null;
	protected byte[] qualifier = null;
	
	/**
	 * Leaves family and qualifier null unless a subclass sets the protected fields.
	 */
	public Column() {
	}
	
	public Column(byte[] family, byte[] qualifier) {
		this.family = family;
		this.qualifier = qualifier;
	}
	
	public Column(HyperbaseProtos.Column columnPb) {
		this.family = columnPb.getFamily().toByteArray();
		this.qualifier = columnPb.getQualifier().toByteArray();
	}

	/**
	 * Reads the column of an index definition stored before 4.3.
	 */
	public Column(HyperbaseProtos.ColumnInfo columnInfoPb) {
		this.family = columnInfoPb.getFamily().toByteArray();
		this.qualifier = columnInfoPb.getQualifier().toByteArray();
	}

	public HyperbaseProtos.Column toColumnPb() {
		HyperbaseProtos.Column.Builder builder = HyperbaseProtos.Column.newBuilder();
		builder.setFamily(HBaseZeroCopyByteString.wrap(this.family));
		builder.setQualifier(HBaseZeroCopyByteString.wrap(this.qualifier));
		return builder.build();
	}
	
	/**
	 * Returns the stored array, not a copy, so changing it alters this Column.
	 */
	public byte[] getFamily() {
		return family;
	}
	
	public byte[] getQualifier() {
		return qualifier;
	}
}
