package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import com.google.protobuf.HBaseZeroCopyByteString;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

public class ColumnInfo {

	protected byte[] family = null;
	protected byte[] qualifier = null;
	
	public ColumnInfo() {
	}
	
	public ColumnInfo(byte[] family, byte[] qualifier) {
		this.family = family;
		this.qualifier = qualifier;
	}
	
	/**
	 * Both fields get their own byte arrays taken from the message.
	 */
	public ColumnInfo(HyperbaseProtos.ColumnInfo columnInfoPb) {
		this.family = columnInfoPb.getFamily().toByteArray();
		this.qualifier = columnInfoPb.getQualifier().toByteArray();
	}

	public HyperbaseProtos.ColumnInfo toColumnInfoPb() {
		HyperbaseProtos.ColumnInfo.Builder builder = HyperbaseProtos.ColumnInfo.newBuilder();
		// The message wraps this object's arrays, so they must not change afterwards; both fields
		// must be set, since the no-argument constructor leaves them null.
		builder.setFamily(HBaseZeroCopyByteString.wrap(this.family));
		builder.setQualifier(HBaseZeroCopyByteString.wrap(this.qualifier));
		return builder.build();
	}
	
	public byte[] getFamily() {
		return family;
	}
	
	public byte[] getQualifier() {
		return qualifier;
	}
}
