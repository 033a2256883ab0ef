/*
 * Writes two rows, row1 and row2, each with six columns holding v1, into a standalone region. It
 * then scans the region with an OR (MUST_PASS_ONE) filter list made of a SingleColumnValueFilter
 * on f:q2 and a MultiRowRangeFilter. Neither member matches any row, so the test expects zero
 * cells. setUp and tearDown create and tear down the mini cluster, region and WAL for each test.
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
public class TestMultiRowRangeWithinOrFilterList {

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
      Bytes.toBytes("v1")
  };


  @Before
  public void setUp() throws Exception {
    TEST_UTIL.startMiniCluster();
    HTableDescriptor htd = new HTableDescriptor(
        TableName.valueOf("TestFilter"));
    htd.addFamily(new HColumnDescriptor(FAMILIES[0]));

    HRegionInfo info = new HRegionInfo(htd.getTableName(), null, null, false);
    // createRegionAndWAL gives the region its own WAL, which tearDown fetches from the region and
    // closes after the region.
    this.region = HBaseTestingUtility.createRegionAndWAL(info, TEST_UTIL.getDataTestDir(),
        TEST_UTIL.getConfiguration(), htd);

    for (byte[] ROW : ROWS_ONE) {
      Put p = new Put(ROW);
      p.setDurability(Durability.SKIP_WAL);
      for (byte[] QUALIFIER : QUALIFIERS_ONE) {
        p.addColumn(FAMILIES[0], QUALIFIER, VALUES[0]);
      }
      this.region.put(p);
    }

    // Flushing after the SKIP_WAL puts moves the data to store files before any scan runs.
    this.region.flush(true);
  }

  @After
  public void tearDown() throws Exception {
    WAL hlog = region.getWAL();
    region.close();
    hlog.close();
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testMultiRowRangeFilterWithinOrFilterList() throws IOException {
    Scan s = genScan();
    RegionScanner scanner = region.getScanner(s);
    List<Cell> results = new ArrayList<Cell>();
    int cellNum = 0;
    // The loop stops when next returns false, yet that final call can still fill results, hence
    // the extra count after the loop.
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
    Assert.assertEquals(0, cellNum);
    scanner.close();
  }

  public static Scan genScan() throws IOException {

    FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
    byte[] bs = Bytes.toBytes("v3");
    // q2 holds v1, which sorts before v3, so this filter rejects both rows; setLatestVersionOnly
    // limits the check to the newest q2 cell.
    SingleColumnValueFilter scvf = new SingleColumnValueFilter(Bytes.toBytes("f"), Bytes.toBytes("q2"), CompareFilter.CompareOp.GREATER_OR_EQUAL, bs);
    scvf.setLatestVersionOnly(true);
    filterList.addFilter(scvf);

    byte[] mulStart = Bytes.toBytes("xxx");
    byte[] mulStop = Bytes.toBytes("zzz");
    // Start inclusive, stop exclusive: keys from "xxx" up to but not including "zzz". "row1" and
    // "row2" sort before "xxx", so the range excludes both.
    MultiRowRangeFilter.RowRange rowKeyRange = new MultiRowRangeFilter.RowRange(mulStart, true, mulStop, false);
    MultiRowRangeFilter multiRowRangeFilter = new MultiRowRangeFilter(Arrays.asList(rowKeyRange));
    filterList.addFilter(multiRowRangeFilter);

    Scan scan = new Scan();
    scan.setFilter(filterList);
    return scan;
  }
}
