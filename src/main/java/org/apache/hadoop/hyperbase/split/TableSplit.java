/*
 * Abstract base for a table row range used as a split: it holds the start and stop rows, and
 * subclasses supply the host list through getLocations.
 */
package org.apache.hadoop.hyperbase.split;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class TableSplit implements Serializable {
	private static Log LOG = LogFactory.getLog(TableSplit.class);
	/**
	 * These defaults are always replaced by what the constructor receives; an empty array means an
	 * open bound.
	 */
	protected byte[] startRow = HConstants.EMPTY_START_ROW;
	protected byte[] stopRow = HConstants.EMPTY_END_ROW;

	public TableSplit(byte[] startRow, byte[] stopRow) {
		LOG.info("split startRow : " + Bytes.toString(startRow) + ", stopRow : "
				+ Bytes.toString(stopRow));
		this.startRow = startRow;
		this.stopRow = stopRow;
	}

	public byte[] getStartRow() {
		return startRow;
	}

	public void setStartRow(byte[] startRow) {
		this.startRow = startRow;
	}

	/**
	 * Returns stopRow; "end" and "stop" name the same field, and setEndRow writes it.
	 */
	public byte[] getEndRow() {
		return stopRow;
	}

	public void setEndRow(byte[] stopRow) {
		this.stopRow = stopRow;
	}

	public abstract String[] getLocations();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("StartRow:" + Bytes.toString(startRow))
				.append(",StopRow:" + Bytes.toString(stopRow));
		return sb.toString();
	}
}
