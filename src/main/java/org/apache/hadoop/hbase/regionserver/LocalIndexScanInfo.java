/*
 * Holds a main-table Scan and an optional index scan plan, and turns cells read from a local index
 * into a read of the matching main rows in the same region. getMainRowAndTimeStampFromLocalIndex
 * maps each index cell to its main row with the earliest and latest timestamp seen.
 * getResultsByRowKeysWithTimeRange feeds that map into one region scan limited to those rows and
 * that time span. Until setIndexScanPlan is called, getLocalStoreScan returns null and useGet
 * returns false.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.plan.SecondaryIndexScanPlan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class LocalIndexScanInfo {
  private Scan mainScan;
  private SecondaryIndexScanPlan plan;

  public LocalIndexScanInfo(Scan mainScan) {
    this.mainScan = mainScan;
  }

  public Scan getMainScan() {
    return mainScan;
  }

  public void setIndexScanPlan(SecondaryIndexScanPlan plan) {
    this.plan = plan;
  }

  public Scan getLocalStoreScan() {
    return plan == null ? null : plan.getIndexScan();
  }

  public SecondaryIndexScanPlan getIndexPlan() {
    return plan;
  }

  /**
   * True only when a plan is set and the main scan carries a "USE_GET" attribute that
   * Bytes.toBoolean reads as true.
   */
  public boolean useGet() {
    if (null == plan) {
      return false;
    }
    if (null == mainScan.getAttribute("USE_GET")) {
      return false;
    }
    boolean useGet = Bytes.toBoolean(mainScan.getAttribute("USE_GET"));
    return useGet;
  }

   /**
    * The local index comes from the store of each cell's family; with no index there, the cell's
    * own row is the main row. Keys compare by byte content, so cells pointing at the same row
    * merge into one entry.
    */
   public TreeMap<byte[], Pair<Long, Long>>  getMainRowAndTimeStampFromLocalIndex(HRegion region,List<Cell> localIndexValues)
      throws IOException {
    TreeMap<byte[], Pair<Long, Long>> mainRowAndTS = new TreeMap<byte[], Pair<Long, Long>>(
        Bytes.BYTES_COMPARATOR);
    for (Cell localIndexValue : localIndexValues) {
      SecondaryIndex localIndex = region.getStore(localIndexValue.getFamily()).getLocalIndex();
      byte[] mainRow = null;
      if(null==localIndex){
        mainRow=localIndexValue.getRow();
      } else {
        mainRow = localIndex.parseMainRow(localIndexValue);
      }
      // The pair is (earliest, latest); e.g. cells at 5, then 9, then 3 for one row give (5,5),
      // (5,9), then (3,9).
      if (mainRowAndTS.containsKey(mainRow)) {
        if (localIndexValue.getTimestamp() < mainRowAndTS.get(mainRow).getFirst()) {
          mainRowAndTS.get(mainRow).setFirst(localIndexValue.getTimestamp());
        } else {
          if (localIndexValue.getTimestamp() > mainRowAndTS.get(mainRow).getSecond()) {
            mainRowAndTS.get(mainRow).setSecond(localIndexValue.getTimestamp());
          }
        }
      } else {
        mainRowAndTS.put(mainRow,
          new Pair<Long, Long>(localIndexValue.getTimestamp(), localIndexValue.getTimestamp()));
      }
    }
    return mainRowAndTS;
  }

  public List<Result> getResultsByRowKeysWithTimeRange(TreeMap<byte[], Pair<Long, Long>> list,
      HRegion region) throws IOException {
    List<Result> results = new ArrayList<Result>();
    // A null or empty map returns an empty list without scanning.
    if (null != list && !list.isEmpty()) {
      // The map is sorted, so start ends as its first key and stop as its last, while min and max
      // span every entry's timestamps.
      long max = Long.MIN_VALUE, min = Long.MAX_VALUE;
      byte[] start = null, stop = null;
      List<MultiRowRangeFilter.RowKeyRange> rangeScans =
          new ArrayList<MultiRowRangeFilter.RowKeyRange>(list.size());
      for (Map.Entry<byte[], Pair<Long, Long>> entry : list.entrySet()) {
        rangeScans.add(new MultiRowRangeFilter.RowKeyRange(entry.getKey(), entry.getKey()));
        min = Math.min(min, entry.getValue().getFirst());
        max = Math.max(max, entry.getValue().getSecond());
        if (null == start) {
          start = entry.getKey();
        } else {
          start = Bytes.compareTo(start, entry.getKey()) < 0 ? start : entry.getKey();
        }

        if (null == stop) {
          stop = entry.getKey();
        } else {
          stop = Bytes.compareTo(stop, entry.getKey()) > 0 ? stop : entry.getKey();
        }
      }

      MultiRowRangeFilter multiRowRangeFilter = new MultiRowRangeFilter(rangeScans);
      // The copy keeps the caller's scan settings, and its own filter must also pass under
      // MUST_PASS_ALL.
      Scan scan = new Scan(mainScan);
      if (null != mainScan.getFilter()) {
        FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL,
            new Filter[] { multiRowRangeFilter, mainScan.getFilter() });
        scan.setFilter(filterList);
      } else {
        scan.setFilter(multiRowRangeFilter);
      }
      // The upper bound is exclusive, so max + 1 keeps cells at the latest index timestamp;
      // timestamps 3 to 9 give [3, 10).
      scan.setTimeRange(min, max + 1);
      scan.setUseLocalIndex(false);
      // Row bounds are narrowed only for a single row; otherwise the main scan's bounds stay and
      // the filter picks the rows.
      if (Bytes.equals(start, stop)) {
        scan.setStartRow(start);
        scan.setStopRow(stop);
      }
      RegionScanner scanner = region.getScanner(scan);
      try {
        boolean moreRows = true;
        List<Cell> kvs = new ArrayList<Cell>();
        // Each nextRaw call adds cells to kvs; every non-empty batch becomes one Result, and
        // clearing kvs keeps batches apart.
        do {
          moreRows = scanner.nextRaw(kvs, -1);
          if (!kvs.isEmpty()) {
            Result res = Result.create(kvs);
            results.add(res);
            kvs.clear();
          }
        } while (moreRows);
      } finally {
        scanner.close();
      }
      return results;
    } else {
      return results;
    }
  }
}
