/*
 * Describes a row range bound to one region server host, optionally cut into finer sub-ranges held
 * as start/end row pairs. TableSplitUtils attaches sub-ranges only when a range yields more than
 * one of them, so a null list means the range is read whole.
 */
package org.apache.hadoop.hyperbase.split;

import java.io.Serializable;
import java.util.List;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class HyperbaseTableSplit extends TableSplit implements Serializable {
	private String regionLocation;

	/**
	 * Each pair is a start and end row, and adjacent pairs share their boundary row; null when the
	 * range is not subdivided.
	 */
	private List<Pair<byte[], byte[]>> subSplits = null;

	/**
	 * Empty start and end rows leave both bounds open; the location is an empty string.
	 */
	public HyperbaseTableSplit() {
		this(HConstants.EMPTY_BYTE_ARRAY, HConstants.EMPTY_BYTE_ARRAY, "");
	}

	public HyperbaseTableSplit(byte[] startRow, byte[] endRow, String location) {
		this(startRow, endRow, location, null);
	}

	public HyperbaseTableSplit(byte[] startRow, byte[] endRow, String location,
			List<Pair<byte[], byte[]>> subSplits) {
		super(startRow, endRow);
		this.regionLocation = location;
		this.subSplits = subSplits;
	}

	public String getRegionLocation() {
		return this.regionLocation;
	}

	/**
	 * Always a one-element array holding regionLocation, even when that is empty or null.
	 */
	public String[] getLocations() {
		return new String[] { this.regionLocation };
	}

	public List<Pair<byte[], byte[]>> getSubSplits() {
		return subSplits;
	}

	public void setSubSplits(List<Pair<byte[], byte[]>> subSplits) {
		this.subSplits = subSplits;
	}

	/**
	 * Only regionLocation and subSplits take part, matching equals. Start and stop rows are not
	 * compared, so two splits on the same host without sub-ranges are equal whatever their rows.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = 31 * result + (regionLocation == null ? 0 : regionLocation.hashCode());
		result = 31 * result + (subSplits == null ? 0 : subSplits.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HyperbaseTableSplit other = (HyperbaseTableSplit) obj;
		if (regionLocation == null) {
			if (other.regionLocation != null)
				return false;
		} else if (!regionLocation.equals(other.regionLocation))
			return false;
		if (subSplits == null) {
			if (other.subSplits != null)
				return false;
		} else if (!subSplits.equals(other.subSplits))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("subSplits: ");
		// A null list prints as "null, " so it can be told apart from an empty list, which prints
		// nothing after the label.
		if (null == subSplits) {
			sb.append("null, ");
		} else {
			for (Pair<byte[], byte[]> p : subSplits) {
				sb.append(Bytes.toString(p.getFirst()) + ":"
						+ Bytes.toString(p.getSecond()) + ", ");
			}
		}
		return sb
				.append("subSplits: , " + regionLocation + ", " + super.toString())
				.toString();
	}
}
