/*
 * Describes one row range of a region to be read from the region's files, carrying that region's
 * directory path and up to three preferred hosts on top of the start and stop rows kept by
 * TableSplit.
 */
package org.apache.hadoop.hyperbase.split;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class HFileTableSplit extends TableSplit implements Serializable {
	private String[] locations;
	private String regionPath = null;
	private static Log LOG = LogFactory.getLog(HFileTableSplit.class);

	/**
	 * Only the first three entries of locationList are kept, in their given order; five hosts
	 * become the first three, two stay two. A null list throws NullPointerException at size().
	 */
	public HFileTableSplit(String regionPath, List<String> locationList,
			byte[] startRow, byte[] stopRow) {
		super(startRow, stopRow);
		this.regionPath = regionPath;
		List<String> list = locationList;
		if (locationList.size() > 3) {
			list = locationList.subList(0, 3);
		}
		LOG.info("split startRow : " + Bytes.toString(startRow) + ", stopRow : "
				+ Bytes.toString(stopRow));
		for (String host : list) {
			LOG.info("use host : " + host);
		}
		// toArray fills a new array of exact size, so later changes to the caller's list do not
		// reach locations.
		locations = list.toArray(new String[list.size()]);
	}

	public void setLocations(String[] locations) {
		this.locations = locations;
	}

	public String[] getLocations() {
		return locations;
	}

	public String getRegionPath() {
		return regionPath;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Locations:").append(Arrays.asList(locations).toString())
				.append("\nStartRow:" + Bytes.toString(startRow))
				.append(",StopRow:" + Bytes.toString(stopRow))
				.append(", regionPath:").append(regionPath);
		return sb.toString();
	}
}
