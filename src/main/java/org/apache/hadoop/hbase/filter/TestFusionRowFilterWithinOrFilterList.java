/*
 * Builds a standalone region holding two rows, each with six columns in family f, and scans it
 * with OR (MUST_PASS_ONE) filter lists that mix SingleColumnValueFilter, FusionRowFilter and
 * FusionRowGroupFilter. Each test takes a Scan from one of the public static gen methods, drains a
 * RegionScanner over the region and checks the total cell count. The count is zero when no list
 * member matches the rows, and twelve when a group of filters names both row keys. setUp and
 * tearDown create and destroy the mini cluster and region around every test, so tests share no
 * data.
 */
package org.apache.hadoop.hbase.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.WAL;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestFusionRowFilterWithinOrFilterList {
  /**
   * Created directly in the test data directory by setUp rather than served by the mini cluster;
   * tearDown closes it and its WAL.
   */
  private HRegion region;
  private final static HBaseTestingUtility
      TEST_UTIL = new HBaseTestingUtility();

  private static final byte [][] FAMILIES = {
      Bytes.toBytes("f")
  };
  private static final byte [][] QUALIFIERS_ONE = {
      Bytes.toBytes("q0"), Bytes.toBytes("q1"), Bytes.toBytes("q2"),
      Bytes.toBytes("q3"), Bytes.toBytes("q4"), Bytes.toBytes("q5")
  };

  private static final byte[][] ROWS_ONE = {
      Bytes.toBytes("row1"),
      Bytes.toBytes("row2")
  };

  private static final byte[][] VALUES = {
      Bytes.toBytes("v1"),
      Bytes.toBytes("v2")
  };

  @Before
  public void setUp() throws Exception {
    TEST_UTIL.startMiniCluster();
    HTableDescriptor htd = new HTableDescriptor(
        TableName.valueOf("TestFilter"));
    htd.addFamily(new HColumnDescriptor(FAMILIES[0]));

    HRegionInfo info = new HRegionInfo(htd.getTableName(), null, null, false);
    this.region = HRegion.createHRegion(info, TEST_UTIL.getDataTestDir(),
        TEST_UTIL.getConfiguration(), htd);

    // Each qualifier gets v1 and then v2 in the same Put. The 12 cells expected by
    // testFusionRowFilters equal 2 rows × 6 qualifiers, so a scan sees one cell per column.
    for (byte[] ROW : ROWS_ONE) {
      Put p = new Put(ROW);
      // SKIP_WAL writes the edits to the memstore without logging them; the flush below persists
      // them.
      p.setDurability(Durability.SKIP_WAL);
      for (byte[] QUALIFIER : QUALIFIERS_ONE) {
        p.add(FAMILIES[0], QUALIFIER, VALUES[0]);
        p.add(FAMILIES[0], QUALIFIER, VALUES[1]);
      }
      this.region.put(p);
    }

    // Flushing makes the scans read the rows from store files rather than the memstore.
    this.region.flushcache(true,false);
  }

  @After
  public void tearDown() throws Exception {
    // The WAL reference is taken before region.close() and closed only after it.
    WAL hlog = region.getWAL();
    region.close();
    hlog.close();
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testFusionRowGroupFilterWithinOrFilterList() throws IOException {
    Scan s = genScanWithFilterGroup();
    RegionScanner scanner = region.getScanner(s);
    List<Cell> results = new ArrayList<Cell>();
    int cellNum = 0;
    // next returns false on the last batch but may still have filled results, so the cells left
    // after the loop are counted too.
    while (scanner.next(results)) {
      for (Cell c : results) {
        cellNum++;
      }
      results = new ArrayList<Cell>();
    }
    if (results.size() > 0) {
      for (Cell c : results) {
        cellNum++;
      }
    }
    // Zero: q2 holds only v1 or v2, which sort below v3, and the row keys start with "row", which
    // sorts below "xxx", so no OR member should admit either row.
    Assert.assertEquals(0, cellNum);
    scanner.close();
  }

  @Test
  public void testFusionRowFilterWithinOrFilterList() throws IOException {
    Scan s = genScanWithSingleFilter();
    RegionScanner scanner = region.getScanner(s);
    List<Cell> results = new ArrayList<Cell>();
    int cellNum = 0;
    while (scanner.next(results)) {
      for (Cell c : results) {
        System.out.println(c);
        cellNum++;
      }
      results = new ArrayList<Cell>();
    }
    if (results.size() > 0) {
      for (Cell c : results) {
        System.out.println(c);
        cellNum++;
      }
    }
    Assert.assertEquals(0, cellNum);
    scanner.close();
  }
  public static Scan genScanWithFilterGroup() throws IOException {

    FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
    byte[] bs = Bytes.toBytes("v3");
    SingleColumnValueFilter scvf = new SingleColumnValueFilter(Bytes.toBytes("f"), Bytes.toBytes("q2"),  CompareFilter.CompareOp.GREATER_OR_EQUAL,bs);
    // Only the newest q2 value is compared against v3.
    scvf.setLatestVersionOnly(true);
    filterList.addFilter(scvf);

    List<FusionRowFilter.BytesRange> list = new ArrayList<FusionRowFilter.BytesRange>();
    // Given 0, the byte length of "xxx" (3) and the values "xxx" and "zzz"; row1 and row2 both
    // sort before "xxx".
    list.add(new FusionRowFilter.BytesRange(0, Bytes.toBytes("xxx").length, Bytes.toBytes("xxx"),
        Bytes.toBytes("zzz")));

    FusionRowFilter fusionRowFilter = new FusionRowFilter(list);
    // Wrapping the single FusionRowFilter in a group is the only difference from
    // genScanWithSingleFilter.
    FusionRowGroupFilter fusionRowGroupFilter = new FusionRowGroupFilter(Arrays.asList(fusionRowFilter));

    filterList.addFilter(fusionRowGroupFilter);

    Scan scan = new Scan();
    scan.setFilter(filterList);
    return scan;
  }



  public static Scan genScanWithSingleFilter() throws IOException {

    FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
    byte[] bs = Bytes.toBytes("v3");
    SingleColumnValueFilter scvf = new SingleColumnValueFilter(Bytes.toBytes("f"), Bytes.toBytes("q2"),  CompareFilter.CompareOp.GREATER_OR_EQUAL,bs);
    scvf.setLatestVersionOnly(true);
    filterList.addFilter(scvf);

    List<FusionRowFilter.BytesRange> list = new ArrayList<FusionRowFilter.BytesRange>();
    list.add(new FusionRowFilter.BytesRange(0, Bytes.toBytes("xxx").length, Bytes.toBytes("xxx"),
        Bytes.toBytes("zzz")));

    FusionRowFilter fusionRowFilter = new FusionRowFilter(list);
    filterList.addFilter(fusionRowFilter);

    Scan scan = new Scan();
    scan.setFilter(filterList);
    return scan;
  }


  @Test
  public void testFusionRowFilters() throws IOException {
    Scan s = genScanWithFusionFilters();
    RegionScanner scanner = region.getScanner(s);
    List<Cell> results = new ArrayList<Cell>();
    int cellNum = 0;
    while (scanner.next(results)) {
      for (Cell c : results) {
        cellNum++;
      }
      results = new ArrayList<Cell>();
    }
    if (results.size() > 0) {
      for (Cell c : results) {
        cellNum++;
      }
    }
    // 12 = 2 rows × 6 qualifiers: every column of both rows is returned.
    Assert.assertEquals(12, cellNum);
    scanner.close();
  }

  public static Scan genScanWithFusionFilters() throws IOException {

    FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
    List<FusionRowFilter.BytesRange> list = new ArrayList<FusionRowFilter.BytesRange>();
    // Each range gets a full 4-byte key as both values, "row1" here and "row2" in list2, matching
    // one row written in setUp.
    list.add(new FusionRowFilter.BytesRange(0, Bytes.toBytes("row1").length, Bytes.toBytes("row1"),
        Bytes.toBytes("row1")));

    FusionRowFilter fusionRowFilter = new FusionRowFilter(list);

    List<FusionRowFilter.BytesRange> list2 = new ArrayList<FusionRowFilter.BytesRange>();
    list2.add(new FusionRowFilter.BytesRange(0, Bytes.toBytes("row2").length, Bytes.toBytes("row2"),
        Bytes.toBytes("row2")));

    FusionRowFilter fusionRowFilter2 = new FusionRowFilter(list2);

    // Both filters go into one group, the list's only member, so whether a row passes depends on
    // that group alone.
    FusionRowGroupFilter fusionRowGroupFilter = new FusionRowGroupFilter(Arrays.asList(fusionRowFilter,fusionRowFilter2));
    filterList.addFilter(fusionRowGroupFilter);

    Scan scan = new Scan();
    scan.setFilter(filterList);
    return scan;
  }



}
