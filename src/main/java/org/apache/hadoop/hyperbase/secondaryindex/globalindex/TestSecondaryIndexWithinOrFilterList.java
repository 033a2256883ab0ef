/*
 * Checks that a SecondaryIndexFilter, OR-ed (MUST_PASS_ONE) with another row or value filter,
 * returns no cells from a small local region. setUp starts a mini cluster, creates a single-region
 * table and writes two index puts generated by a CombineIndex over column f:q2 plus the row key;
 * tearDown closes the region, its WAL and the cluster. Each test gets its scan from a static
 * genScanWith... helper that pairs one filter with the same SecondaryIndexFilter (>= "yyy"). It
 * then drains the region scanner, counts the cells and asserts the count is zero.
 */
package org.apache.hadoop.hyperbase.secondaryindex.globalindex;

import com.google.protobuf.HBaseZeroCopyByteString;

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
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FusionRowFilter;
import org.apache.hadoop.hbase.filter.FusionRowGroupFilter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.secondaryindex.filter.SecondaryIndexFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestSecondaryIndexWithinOrFilterList {
    /**
     * Region created directly on the test data directory rather than through the cluster; each
     * test scans it and tearDown closes it.
     */
    private HRegion region;

    private final static HBaseTestingUtility
            TEST_UTIL = new HBaseTestingUtility();
    private static final byte[][] FAMILIES = { Bytes.toBytes("f") };
    private static final byte[][] QUALIFIERS_ONE = { Bytes.toBytes("q0"), Bytes.toBytes("q1"),
            Bytes.toBytes("q2"), Bytes.toBytes("q3"), Bytes.toBytes("q4"), Bytes.toBytes("q5") };
    /**
     * Two source rows, each given six qualifiers q0..q5 holding "v1".
     */
    private static final byte[][] ROWS_ONE = { Bytes.toBytes("row1"), Bytes.toBytes("row2") };
    private static final byte[][] VALUES = { Bytes.toBytes("v1") };
    /**
     * Index over f:q2 and the row key, built in setUp and passed to every scan helper's index
     * filter.
     */
    SecondaryIndex index;

    @Before
    public void setUp() throws Exception {
        TEST_UTIL.startMiniCluster();
        // Create the table
        HTableDescriptor htd = new HTableDescriptor(TableName.valueOf("TestFilter"));
        htd.addFamily(new HColumnDescriptor(FAMILIES[0]));
        // Null start and end keys make this one region cover the whole key space.
        HRegionInfo info = new HRegionInfo(htd.getTableName(), null, null, false);
        this.region = HRegion.createHRegion(info, TEST_UTIL.getDataTestDir(), TEST_UTIL.getConfiguration(), htd);
        Bytes.toBytes("IDX");
        byte[] qualifier = Bytes.toBytes("q2");
        index = buildSingleColumnIndex(qualifier);
        // Insert data
        for (byte[] ROW : ROWS_ONE) {
            Put p = new Put(ROW);
            p.setDurability(Durability.SKIP_WAL);
            for (byte[] QUALIFIER : QUALIFIERS_ONE) {
                p.add(FAMILIES[0], QUALIFIER, VALUES[0]);
            }
            // genIndexPut gets an empty Result as the existing row and the full data put, and
            // returns the put for the index row. Only this index put reaches the region; p itself
            // is never written.
            Put indexPut = index.genIndexPut(new Result(), p, Bytes.toBytes("f"));
            // Adds q1..q4 = "v1" to the index row, so stored rows carry "v1" in q2, which the
            // value filter in genScanWithSingleValueFilter compares.
            indexPut.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("v1"));
            indexPut.add(Bytes.toBytes("f"), Bytes.toBytes("q2"), Bytes.toBytes("v1"));
            indexPut.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), Bytes.toBytes("v1"));
            indexPut.add(Bytes.toBytes("f"), Bytes.toBytes("q4"), Bytes.toBytes("v1"));
            region.put(indexPut);

        }
        // flush data
        region.flushcache(true, false);
    }
    @After
    public void tearDown() throws Exception {
        // The WAL is fetched before the region closes so that it can still be closed afterwards.
        WAL wal = region.getWAL();
        region.close();
        wal.close();
        TEST_UTIL.shutdownMiniCluster();
    }

    @Test
    public void testSecondaryIndexFilterOrSingleValueFilter() throws IOException {
        Scan s = genScanWithSingleValueFilter(index);
        RegionScanner scanner = region.getScanner(s);

        List<Cell> results = new ArrayList<Cell>();
        int cellNum = 0;
        // next returns false together with the final batch, which may still hold cells. Because
        // results is replaced only after a true return, the check after the loop counts that last
        // batch.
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
        // Zero cells means neither branch of the OR accepted any stored cell.
        Assert.assertEquals(0, cellNum);
        scanner.close();
    }

    public static Scan genScanWithSingleValueFilter(SecondaryIndex indexer) throws IOException {
        // With MUST_PASS_ONE a cell passes if either filter accepts it, so a zero count needs both
        // filters to reject every cell.
        FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
        byte[] bs = Bytes.toBytes("v3");
        // Stored q2 is "v1", which sorts below "v3" byte by byte, so this branch rejects both
        // rows.
        SingleColumnValueFilter scvf = new SingleColumnValueFilter(Bytes.toBytes("f"),
                Bytes.toBytes("q2"), CompareFilter.CompareOp.GREATER_OR_EQUAL, bs);
        // Only the newest version of q2 is compared.
        scvf.setLatestVersionOnly(true);
        filterList.addFilter(scvf);

        // Every helper uses this same index filter: GREATER_OR_EQUAL against "yyy", evaluated with
        // the given index.
        SecondaryIndexFilter secondaryIndexFilter =
                new SecondaryIndexFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL, new BinaryComparator
                        (Bytes.toBytes("yyy")), indexer);

        filterList.addFilter(secondaryIndexFilter);

        Scan scan = new Scan();
        scan.setFilter(filterList);
        return scan;
    }

    @Test
    public void testSecondaryIndexFilterOrMultRowFilter() throws IOException {
        Scan s = genScanWithMultFilter(index);
        RegionScanner scanner = region.getScanner(s);

        List<Cell> results = new ArrayList<Cell>();
        int cellNum = 0;
        // Same counting loop as testSecondaryIndexFilterOrSingleValueFilter, including the
        // final-batch check after the loop.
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

    public static Scan genScanWithMultFilter(SecondaryIndex indexer) throws IOException {
        FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
        byte[] mulStart = Bytes.toBytes("xxx");
        byte[] mulStop = Bytes.toBytes("zzz");
        // Single row range bounded by "xxx" and "zzz"; this branch passes a row only if its key
        // falls inside that range.
        MultiRowRangeFilter.RowRange rowKeyRange = new MultiRowRangeFilter.RowRange(mulStart,
                mulStop);
        MultiRowRangeFilter multiRowRangeFilter = new MultiRowRangeFilter(Arrays.asList(rowKeyRange));
        filterList.addFilter(multiRowRangeFilter);

        SecondaryIndexFilter secondaryIndexFilter =
                new SecondaryIndexFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL, new BinaryComparator
                        (Bytes.toBytes("yyy")), indexer);
        filterList.addFilter(secondaryIndexFilter);

        Scan scan = new Scan();
        scan.setFilter(filterList);
        return scan;
    }

    @Test
    public void testSecondaryIndexFilterOrFusionRowFilter() throws IOException {
        Scan s = genScanWithFusionFilter(index);
        RegionScanner scanner = region.getScanner(s);

        List<Cell> results = new ArrayList<Cell>();
        int cellNum = 0;
        // Same drain-and-count loop; the assertion again needs both OR branches to reject every
        // cell.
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

    public static Scan genScanWithFusionFilter(SecondaryIndex indexer) throws IOException {
        FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
        List<FusionRowFilter.BytesRange> list = new ArrayList<>();
        // Range built from offset 0, length 3 (the byte length of "xxx"), and bounds "xxx" and
        // "zzz".
        list.add(new FusionRowFilter.BytesRange(0, Bytes.toBytes("xxx").length, Bytes.toBytes("xxx"), Bytes.toBytes("zzz")));
        FusionRowFilter fusionRowFilter = new FusionRowFilter(list);
        filterList.addFilter(fusionRowFilter);

        SecondaryIndexFilter secondaryIndexFilter =
                new SecondaryIndexFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL, new BinaryComparator
                        (Bytes.toBytes("yyy")), indexer);
        filterList.addFilter(secondaryIndexFilter);

        Scan scan = new Scan();
        scan.setFilter(filterList);
        return scan;
    }

    @Test
    public void testSecondaryIndexFilterOrFusionRowGroupFilter() throws IOException {
        Scan s = genScanWithFusionGroupFilter(index);
        RegionScanner scanner = region.getScanner(s);

        List<Cell> results = new ArrayList<Cell>();
        int cellNum = 0;
        // Same drain-and-count loop, here for the group variant of the fusion filter.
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

    public static Scan genScanWithFusionGroupFilter(SecondaryIndex indexer) throws IOException {
        FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
        List<FusionRowFilter.BytesRange> list = new ArrayList<>();
        list.add(new FusionRowFilter.BytesRange(0, Bytes.toBytes("xxx").length, Bytes.toBytes("xxx"), Bytes.toBytes("zzz")));
        FusionRowFilter fusionRowFilter = new FusionRowFilter(list);

        // Wraps a fusion range identical to the one in genScanWithFusionFilter inside a group
        // filter, so the group variant is tested against the index filter.
        FusionRowGroupFilter fusionRowGroupFilter = new FusionRowGroupFilter(Arrays.asList(fusionRowFilter));
        filterList.addFilter(fusionRowGroupFilter);
        SecondaryIndexFilter secondaryIndexFilter =
                new SecondaryIndexFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL, new BinaryComparator
                        (Bytes.toBytes("yyy")), indexer);
        filterList.addFilter(secondaryIndexFilter);

        Scan scan = new Scan();
        scan.setFilter(filterList);
        return scan;
    }

    /**
     * Describes the index as a protobuf message and turns it into a SecondaryIndex through
     * SecondaryIndexUtil; the family is fixed to "f", matching FAMILIES.
     */
    protected SecondaryIndex buildSingleColumnIndex(byte[] qulifier) {
        HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder();
        builder.setClassName(CombineIndex.class.getName());
        builder.setUpdate(true);
        builder.setDcop(false);
        // First indexed column is f:qulifier, with segment length 6.
        builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
                .setColumn(HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(Bytes.toBytes("f"))).setQualifier
                        (HBaseZeroCopyByteString.wrap(qulifier))).setSegmentLength(6));
        // Second indexed column is the row key, named by the ROWKEY family and qualifier constants
        // of IndexedColumn, with segment length 7.
        builder.addColumns(HyperbaseProtos.IndexedColumn.newBuilder()
                .setColumn(HyperbaseProtos.Column.newBuilder().setFamily(HBaseZeroCopyByteString.wrap(IndexedColumn
                        .ROWKEY_FAMILY)).setQualifier(HBaseZeroCopyByteString.wrap(IndexedColumn.ROWKEY_QUALIFIER))).setSegmentLength(7));
        return SecondaryIndexUtil.constructSecondaryIndexFromPb(builder.build());
    }
}
