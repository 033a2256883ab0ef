/*
 * Checks how SkipAllFilter changes a scan, used alone and inside AND and OR filter lists, on a
 * mini cluster started once for the class. Each test creates its own table, writes ten rows
 * row0..row9 whose single column f:q1 holds "value" followed by the row index, and counts the rows
 * a scan returns. The expected counts are zero whenever SkipAllFilter decides alone or sits in an
 * AND list. Only an OR list that also holds a SingleColumnValueFilter lets a row through.
 */
package org.apache.hadoop.hyperbase.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(MediumTests.class)
public class TestSkipAllFilter {

  static final Log LOG = LogFactory.getLog(TestSkipAllFilter.class);

  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  /**
   * Shared by every test to create its table; the distinct table names keep the tests from
   * colliding on the one cluster.
   */
  private static HBaseAdmin admin = null;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Started once before any test and shut down after the last one, so tables from earlier tests
    // remain while later ones run.
    TEST_UTIL.startMiniCluster();
    TEST_UTIL.startMiniMapReduceCluster();

    admin = new HBaseAdmin(TEST_UTIL.getConfiguration());
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
    TEST_UTIL.shutdownMiniMapReduceCluster();
  }

  @Test
  public void testSkipAllFilterOnly() throws Exception {
    String tableName = "testSkipAllTable1";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      // Appending the index gives each row its own value, so row3 alone holds "value3", which the
      // value filter tests below match.
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value" + i));

      table.put(p);
    }
    table.flushCommits();

    Scan s = new Scan();
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q1"));
    // With SkipAllFilter as the only filter, the test expects the scan to return no rows at all.
    s.setFilter(new SkipAllFilter());
    // Caching of 1 makes every next() call a separate fetch of one row.
    s.setCaching(1);

    ResultScanner scanner = table.getScanner(s);
    int total = 0;
    // The finally block closes the scanner and table even when the assertion fails.
    try {
      while (scanner.next() != null) {
        total++;
      }

      Assert.assertEquals(total, 0);
    } finally {
      scanner.close();
      table.close();
    }
  }

  @Test
  public void testFilterListAnd() throws Exception {
    String tableName = "testSkipAllTable2";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value" + i));

      table.put(p);
    }
    table.flushCommits();

    Scan s = new Scan();
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q1"));

    // A MUST_PASS_ALL list with one member behaves like that member, so the expected count stays
    // at zero.
    FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
    filterList.addFilter(new SkipAllFilter());
    s.setFilter(filterList);
    s.setCaching(1);

    ResultScanner scanner = table.getScanner(s);
    int total = 0;
    while (scanner.next() != null) {
      total++;
    }

    Assert.assertEquals(total, 0);

    table.close();
  }

  @Test
  public void testFilterListOr() throws Exception {
    String tableName = "testSkipAllTable3";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value" + i));

      table.put(p);
    }
    table.flushCommits();

    Scan s = new Scan();
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q1"));

    // A MUST_PASS_ONE list needs at least one member to accept a row; with SkipAllFilter as the
    // only member, none is expected to pass.
    FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
    filterList.addFilter(new SkipAllFilter());
    s.setFilter(filterList);
    s.setCaching(1);

    ResultScanner scanner = table.getScanner(s);
    int total = 0;
    while (scanner.next() != null) {
      total++;
    }

    Assert.assertEquals(total, 0);

    table.close();
  }

  @Test
  public void testSkipAllFilterAndSingleColumn() throws Exception {
    String tableName = "testSkipAllTable4";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value" + i));

      table.put(p);
    }
    table.flushCommits();

    Scan s = new Scan();
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q1"));

    FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
    filterList.addFilter(new SkipAllFilter());
    // Under MUST_PASS_ALL a row needs both filters, so although row3 matches "value3",
    // SkipAllFilter alone keeps it out and the count is zero.
    filterList.addFilter(new SingleColumnValueFilter(Bytes.toBytes("f"), Bytes.toBytes("q1"),
        CompareFilter.CompareOp.EQUAL, Bytes.toBytes("value3")));
    s.setFilter(filterList);
    s.setCaching(1);

    ResultScanner scanner = table.getScanner(s);
    int total = 0;
    while (scanner.next() != null) {
      total++;
    }

    Assert.assertEquals(total, 0);

    table.close();
  }

  @Test
  public void testSkipAllFilterOrSingleColumn() throws Exception {
    String tableName = "testSkipAllTable5";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value" + i));

      table.put(p);
    }
    table.flushCommits();

    Scan s = new Scan();
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q1"));

    FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE);
    filterList.addFilter(new SkipAllFilter());
    // Under MUST_PASS_ONE the value filter alone can accept a row; every row has f:q1, so the
    // match is decided by value, and only row3 equals "value3".
    filterList.addFilter(new SingleColumnValueFilter(Bytes.toBytes("f"), Bytes.toBytes("q1"),
        CompareFilter.CompareOp.EQUAL, Bytes.toBytes("value3")));
    s.setFilter(filterList);
    s.setCaching(1);

    ResultScanner scanner = table.getScanner(s);
    int total = 0;
    while (scanner.next() != null) {
      total++;
    }

    // The single row expected is row3, accepted by the value filter despite SkipAllFilter
    // rejecting it.
    Assert.assertEquals(total, 1);

    table.close();
  }
}
