/*
 * Filters the cells of index rows by the main-table row key that each index cell points to, not by
 * the index key itself. filterKeyValue asks the indexer to recover the main row from a cell and
 * compares that key with the inherited operator and comparator. It records its verdict in
 * currentReturnCode, which filterRow then reads to keep or drop the whole row. toByteArray and
 * parseFrom carry the operator, the optional comparator and the indexer through one protobuf
 * message, so the filter can be rebuilt from bytes.
 */
package org.apache.hadoop.hbase.secondaryindex.filter;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.FilterProtos;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;

public class SecondaryIndexFilter extends CompareFilter {
    private SecondaryIndex indexer = null;
    /**
     * Verdict of the latest filterKeyValue call; it stays null until the first cell is seen, and
     * null makes filterRow return true.
     */
    private ReturnCode currentReturnCode;

	public SecondaryIndexFilter(CompareFilter.CompareOp compareOp,
			ByteArrayComparable valueComparator,
			SecondaryIndex indexer) {
		super(compareOp, valueComparator);
		this.indexer = indexer;
	}
	@Deprecated
	public SecondaryIndexFilter(CompareFilter.CompareOp compareOp,
		      ByteArrayComparable valueComparator,
		      org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex indexer) {
	    // Unwraps the older indexbuilder wrapper into the index it delegates to; a null indexer
	    // argument throws NullPointerException here.
	    this(compareOp, valueComparator, indexer.getNewVersionIndex());
	}

	@Override
	public ReturnCode filterKeyValue(Cell v) {
		byte[] originalRow = indexer.parseMainRow(v);
		// compareRow returns true when the row key fails the operator, so a passing key gives
		// INCLUDE and a failing key skips the column.
		if (compareRow(getCompareOperator(), comparator, CellUtil.createCell(originalRow))) {
			currentReturnCode = ReturnCode.NEXT_COL;
			return ReturnCode.NEXT_COL;
		}
		currentReturnCode = ReturnCode.INCLUDE;
		return ReturnCode.INCLUDE;
	}
	  /**
	   * Drops the row unless the most recently filtered cell was included; filterKeyValue only
	   * ever sets INCLUDE or NEXT_COL, so INCLUDE_AND_NEXT_COL never arises from this class.
	   */
	  public boolean filterRow() throws IOException {
	    return currentReturnCode != ReturnCode.INCLUDE &&
	    		currentReturnCode != ReturnCode.INCLUDE_AND_NEXT_COL;
	  }

	@Override
	public byte[] toByteArray() throws TypeException {
		HyperbaseProtos.SecondaryIndexOriginalRowFilter.Builder builder = HyperbaseProtos.SecondaryIndexOriginalRowFilter
				.newBuilder();
		FilterProtos.CompareFilter.Builder compareFilter = FilterProtos.CompareFilter.newBuilder()
				.setCompareOp(HBaseProtos.CompareType.valueOf(getCompareOperator().name()));
		if (comparator != null) {
			compareFilter.setComparator(ProtobufUtil.toComparator(comparator));
		}
		builder.setCompareFilter(compareFilter);
		builder.setIndexer(indexer.toPb());
		return builder.build().toByteArray();
	}

	public static SecondaryIndexFilter parseFrom(final byte[] pbBytes)
			throws DeserializationException {
		HyperbaseProtos.SecondaryIndexOriginalRowFilter proto = null;
		try {
			proto = HyperbaseProtos.SecondaryIndexOriginalRowFilter.parseFrom(pbBytes);
		} catch (InvalidProtocolBufferException e) {
			throw new DeserializationException(e);
		}
		final CompareOp valueCompareOp = CompareOp.valueOf(proto
				.getCompareFilter().getCompareOp().name());
		ByteArrayComparable valueComparator = null;
		SecondaryIndex indexer = null;
		try {
			if (proto.getCompareFilter().hasComparator()) {
				valueComparator = ProtobufUtil.toComparator(proto
						.getCompareFilter().getComparator());
			}
			// The indexer is re-serialized to bytes and decoded by SecondaryIndexUtil; an
			// IOException there, like a protobuf parse failure above, surfaces as
			// DeserializationException.
			indexer = SecondaryIndexUtil
					.createSecondaryIndexFromPb(proto.getIndexer().toByteArray());
		} catch (IOException ioe) {
			throw new DeserializationException(ioe);
		}

		return new SecondaryIndexFilter(valueCompareOp, valueComparator,
				indexer);
	}

	protected boolean areSerializedFieldsEqual(Filter o) {
		if (o == this)
			return true;
		if (!(o instanceof SecondaryIndexFilter))
			return false;
		return super.equals(o);
	}
}
