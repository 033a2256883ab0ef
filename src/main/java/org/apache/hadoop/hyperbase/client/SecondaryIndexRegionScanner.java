/*
 * Wraps a region scanner opened over a local index scan and keeps the index query that a client
 * attached to the main scan. instantiateRegionScanner decodes the index scan, restricts its
 * families with prepareScanner and opens the scanner; the constructor unpacks the rest of the
 * query. RegionScanner calls are forwarded to that scanner. parseMainResult and parseMainResults
 * map index results back to main rows, either by building cells from attached values or by reading
 * the region with a Get or a multi-range scan. genScanQuery pulls the query out of a scan
 * attribute.
 */
package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.regionserver.ScannerContext;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;

public class SecondaryIndexRegionScanner implements RegionScanner {
	public static final Log LOG = LogFactory
			.getLog(SecondaryIndexRegionScanner.class);

	/**
	 * Scan attribute; false lets a scan name index and non-index families together.
	 */
	public static final String CHECK_SCAN = "hyperbase.check.scan";

	/**
	 * the main scan passed from client
	 */
	private Scan mainScan;
	/**
	 * the local index query passed from client
	 */
	private HyperbaseProtos.SecondaryIndexScanQuery scanQuery;
	/**
	 * the underlying region scanner
	 */
	private RegionScanner regionScanner;
	/**
	 * index family name
	 */
	private byte[] indexFamily;
	/**
	 * scan of the index
	 */
	private Scan indexScan;
	/**
	 * whether the main data is accessed
	 */
	private boolean isAccessMain;
	/**
	 * the secondary index
	 */
	private SecondaryIndex secondaryIndex;

  /**
   * Taken from the query and false when the query lacks the field; when true, parseMainResult
   * builds main rows from index cells without reading the region.
   */
  private boolean containsAttachValues = false;

	public SecondaryIndexRegionScanner(Scan mainScan,
			HyperbaseProtos.SecondaryIndexScanQuery scanQuery, RegionScanner regionScanner)
			throws IOException {
		this.mainScan = mainScan;
		this.scanQuery = scanQuery;
		this.regionScanner = regionScanner;
		this.indexFamily = scanQuery.getIndexFamily().toByteArray();
		this.indexScan = ProtobufUtil.toScan(scanQuery.getIndexScan());
		this.isAccessMain = scanQuery.getAccessMain();
		this.secondaryIndex = SecondaryIndexUtil.createSecondaryIndexFromPb(scanQuery
				.getSecondaryIndex().toByteArray());
    this.containsAttachValues = scanQuery.hasContainsAttachValues() ? scanQuery.getContainsAttachValues() : false;

		LOG.debug("generate local index in region server, mainScan is "
				+ mainScan + ", indexFamily is "
                + Bytes.toString(this.indexFamily) + ", indexScan is "
				+ this.indexScan + ", isAccessMain is " + isAccessMain + ", containsAttachValues is " + containsAttachValues);
	}

	public Scan getMainScan() {
		return mainScan;
	}

	public HyperbaseProtos.SecondaryIndexScanQuery getScanQuery() {
		return scanQuery;
	}

	public RegionScanner getRegionScanner() {
		return regionScanner;
	}

	public boolean isAccessMain() {
		return isAccessMain;
	}
	
	public byte[] getIndexFamily() {
	    return indexFamily;
	}
	
	public Scan getIndexScan() {
	    return indexScan;
	}
	
	public boolean useGet() {
	    if (scanQuery.hasUseGet()) {
            return scanQuery.getUseGet();
	    }
	    return false;	    
	}

	public SecondaryIndex getSecondaryIndex() {
		return secondaryIndex;
	}

  public boolean isContainsAttachValues() {
    return containsAttachValues;
  }

  /**
   * Each RegionScanner method below forwards to the underlying index scanner, so the rows it
   * returns are index rows, not main rows.
   */
  @Override
	public RegionInfo getRegionInfo() {
		return regionScanner.getRegionInfo();
	}

	@Override
	public boolean isFilterDone() throws IOException {
		return regionScanner.isFilterDone();
	}

	@Override
	public boolean reseek(byte[] row) throws IOException {
		return regionScanner.reseek(row);
	}

	@Override
	public long getMaxResultSize() {
		return regionScanner.getMaxResultSize();
	}

	@Override
	public long getMvccReadPoint() {
		return regionScanner.getMvccReadPoint();
	}

	@Override
	public int getBatch() {
		return regionScanner.getBatch();
	}

	@Override
	public boolean nextRaw(List<Cell> result) throws IOException {
		return regionScanner.nextRaw(result);
	}

	@Override
	public boolean nextRaw(List<Cell> result, ScannerContext scannerContext)
			throws IOException {
		return regionScanner.nextRaw(result, scannerContext);
	}

	@Override
	public boolean next(List<Cell> results) throws IOException {
		return regionScanner.next(results);
	}

	@Override
	public boolean next(List<Cell> result, ScannerContext scannerContext)
			throws IOException {
		return regionScanner.next(result, scannerContext);
	}

	@Override
	public void close() throws IOException {
		regionScanner.close();
	}

	/**
	 * Returns null for a null or empty index result and when no index cell leads to a non-empty
	 * main row.
	 */
	public Result parseMainResult(Result indexResult, HRegion region)
			throws IOException {
		if (null == indexResult || indexResult.isEmpty()) {
			return null;
		}

    if (isContainsAttachValues()) {
      List<Cell> cells = getSecondaryIndex().buildMainResultFromIndexResult(indexResult, getMainScan(), getIndexFamily());
      return Result.create(cells);
    }

		// Each index cell names a main row, and the first cell whose Get returns anything wins;
		// later cells are not read. For cells pointing to rows r1 (empty) and r2 (one cell), the
		// Result for r2 is returned.
		CellScanner scanner = indexResult.cellScanner();
		while (scanner.advance()) {
			Cell indexCell = scanner.current();
			Result mainResult = getResult(getMainScan(), indexCell,
			    getSecondaryIndex(), region);
			if (null != mainResult && !mainResult.isEmpty()) {
				return mainResult;
			}
		}
		return null;
	}

	/**
	 * Returns null, not an empty list, when given no index results; otherwise it returns a list
	 * that may be empty.
	 */
	public List<Result> parseMainResults(List<Result> indexResults,
			HRegion region) throws IOException {
		if (null == indexResults || indexResults.isEmpty()) {
			return null;
		}
		List<Result> results = new ArrayList<Result>();
		// With attached values each index result maps to at most one main result, and empty ones
		// are dropped.
		if (isContainsAttachValues()) {
			for (Result indexResult : indexResults) {
				Result result = parseMainResult(indexResult, region);
				if (null != result && !result.isEmpty()) {
					results.add(result);
				}
			}
		} else {
			// A TreeSet with the byte comparator sorts row keys and removes duplicates by content,
			// so two index cells pointing to the same main row produce one range.
			Set<byte[]> mainRows = new TreeSet<byte[]>(
					Bytes.BYTES_COMPARATOR);
			for (Result indexResult : indexResults) {
				CellScanner scanner = indexResult.cellScanner();
				while (scanner.advance()) {
					Cell indexCell = scanner.current();
					byte[] mainRow = secondaryIndex.parseMainRow(indexCell);
					mainRows.add(mainRow);
				}
			}
			byte[] start = null;
			byte[] stop = null;
            List<MultiRowRangeFilter.RowRange> rangeScans = new ArrayList<MultiRowRangeFilter.RowRange>(mainRows.size());
			// Iteration runs in ascending order, so start ends as the first key and stop as the
			// last. Keys b, a, b give the set {a, b}, ranges [a,a] and [b,b], start a and stop b.
			for (byte[] rowKey : mainRows) {
              rangeScans.add(new MultiRowRangeFilter.RowRange(rowKey, true, rowKey, true));
				if (null == start) {
					start = rowKey;
				} else {
					start = Bytes.compareTo(start, rowKey) < 0 ? start : rowKey;
				}

				if (null == stop) {
					stop = rowKey;
				} else {
					stop = Bytes.compareTo(stop, rowKey) > 0 ? stop : rowKey;
				}
			}
            // The filter limits the scan to exactly the collected rows, while start and stop keep
            // it from reading outside their span.
            MultiRowRangeFilter multiRowRangeFilter = new MultiRowRangeFilter(rangeScans);
			Scan scan = new Scan(mainScan);
			// Any filter from the client scan must pass as well, so main rows get the same
			// filtering as in a direct scan.
			if (null != mainScan.getFilter()) {
                FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL, 
                        new Filter[]{multiRowRangeFilter, mainScan.getFilter()});
				scan.setFilter(filterList);
			} else {
                scan.setFilter(multiRowRangeFilter);
			}
            // Removes the index-query attribute from the copy, so genScanQuery returns null for
            // this scan.
            scan.setAttribute("hyperbase.local.index.query", null);
			// When no index cell was found, start stays null and the copied scan keeps the
			// client's own row bounds.
			if (null != start) {
				scan.withStartRow(start);
				// The stop bound is inclusive, so the largest key is still covered.
				scan.withStopRow(stop, true);
			}
			region.startRegionOperation(Region.Operation.SCAN);
			try {
				RegionScanner scanner = region.getScanner(scan);
				try {
					boolean moreRows = false;
					List<Cell> kvs = new ArrayList<Cell>();
					// nextRaw fills kvs for the next row and returns whether more rows follow; kvs
					// is cleared after each Result so that rows are not merged.
					do {
						moreRows = scanner.nextRaw(kvs,
								ScannerContext.newBuilder().build());
						if (!kvs.isEmpty()) {
							Result res = Result.create(kvs);
							results.add(res);
							kvs.clear();
						}
					} while (moreRows);
				} finally {
					scanner.close();
				}
			} finally {
				region.closeRegionOperation();
			}
		}
		return results;
	}

	private Result getResult(Scan scan, Cell indexCell,
			SecondaryIndex secondaryIndex, HRegion region) throws IOException {
		byte[] mainRow = secondaryIndex.parseMainRow(indexCell);
		Get get = new Get(mainRow);
		// The Get reads what the scan reads: its columns, filter, time range and versions.
		for (Map.Entry<byte[], NavigableSet<byte[]>> entry : scan.getFamilyMap().entrySet()) {
			if (null == entry.getValue()) {
				get.addFamily(entry.getKey());
			} else {
				for (byte[] qualifier : entry.getValue()) {
					get.addColumn(entry.getKey(), qualifier);
				}
			}
		}
		get.setFilter(scan.getFilter());
		get.setTimeRange(scan.getTimeRange().getMin(), scan.getTimeRange().getMax());
		get.readVersions(scan.getMaxVersions());
		Result result = region.get(get);
		return result;
	}

	public static SecondaryIndexRegionScanner instantiateRegionScanner(
			Scan mainScan, HyperbaseProtos.SecondaryIndexScanQuery query, HRegion region)
			throws IOException {
		Scan localIndexScan = ProtobufUtil.toScan(query.getIndexScan());
		RegionScanner regionScanner = null;
		// The region operation covers only the opening of the scanner; the scanner itself stays
		// open after the finally block releases the operation.
		region.startRegionOperation(Region.Operation.SCAN);
		try {
			prepareScanner(localIndexScan, true, new HTableDescriptor(region.getTableDescriptor()));
			if (localIndexScan.isReversed()) {
				if (localIndexScan.getFilter() != null) {
					localIndexScan.getFilter().setReversed(true);
				}
			}
			regionScanner = region.getScanner(localIndexScan);
			try {
				return new SecondaryIndexRegionScanner(mainScan, query,
						regionScanner);
			} catch (IOException | RuntimeException e) {
				try {
					regionScanner.close();
				} catch (IOException ce) {
					e.addSuppressed(ce);
				}
				throw e;
			}
		} finally {
			region.closeRegionOperation(Region.Operation.SCAN);
		}
	}

	/**
	 * Makes a scan's families match its kind: a local index scan uses families for which
	 * isFillFamilyReadWrite is false, and any other scan uses those for which it is true.
	 */
	public static void prepareScanner(Scan scan, boolean isLocalIndex,
			HTableDescriptor tableDescriptor) throws IOException {
		if (!scan.hasFamilies()) {
			// Adding all families to scanner
			for (HColumnDescriptor family : tableDescriptor.getColumnFamilies()) {
				if (null != family) {
					boolean fill = HColumnDescriptorUtil
							.isFillFamilyReadWrite(family);
					// The test is true when isLocalIndex differs from fill. For a local index
					// scan, a family with fill true is skipped and one with fill false is added;
					// for other scans it is the reverse.
					if (!isLocalIndex ^ !fill) {
						scan.addFamily(family.getName());
					}
				}
			}
		} else {
			// Checking the scan hasn't contained index/non-index families
			// A scan that carries the attribute false skips this check.
			byte[] checkScan = scan.getAttribute(CHECK_SCAN);
			if (null != checkScan && !Bytes.toBoolean(checkScan)) {
				return;
			}
			// Null names and families unknown to the table are skipped, not rejected; a known
			// family of the wrong kind aborts with DoNotRetryIOException, e.g. a local index scan
			// naming a family with fill true.
			for (byte[] family : scan.getFamilyMap().keySet()) {
				if (null == family) {
					continue;
				}
				HColumnDescriptor hcd = tableDescriptor.getFamily(family);
				if (null == hcd) {
					continue;
				}
				boolean fill = HColumnDescriptorUtil.isFillFamilyReadWrite(hcd);
				if (isLocalIndex ^ !fill) {
					throw new DoNotRetryIOException(
							"LocalIndex/Non-LocalIndex scan shouldn't specify the"
									+ " Non-LocalIndex/LocalIndex column family "
									+ Bytes.toString(family));
				}
			}
		}
	}

	/**
	 * Returns null both when the attribute is absent and when its bytes fail to parse, so callers
	 * cannot tell the two cases apart.
	 */
	public static HyperbaseProtos.SecondaryIndexScanQuery genScanQuery(Scan scan) {
		byte[] queryBytes = scan
		    .getAttribute("hyperbase.local.index.query");
		if (null != queryBytes) {
			try {
				HyperbaseProtos.SecondaryIndexScanQuery query = HyperbaseProtos.SecondaryIndexScanQuery
						.parseFrom(queryBytes);
				return query;
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}
}
