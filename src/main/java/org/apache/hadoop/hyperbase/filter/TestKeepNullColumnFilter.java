/*
 * Runs KeepNullColumnFilter against an HBase mini cluster and checks how it treats rows that lack
 * a requested column, judged only by what a scan returns. The cluster and one admin handle are set
 * up once for the class and shared by every test, so each test creates its own table under a
 * distinct name. Each test writes ten rows in which row0 alone misses the columns under test, then
 * scans just those columns with the filter attached and counts what comes back. The expected
 * counts require row0 to come back with a cell for each missing column, and with several families
 * each filter adds cells only to its own family.
 */
package org.apache.hadoop.hyperbase.filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.KeepNullColumnFilter;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(MediumTests.class)
public class TestKeepNullColumnFilter {

  /**
   * Used only to log each returned row key in the single-column test.
   */
  static final Log LOG = LogFactory.getLog(TestKeepNullColumnFilter.class);

  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  /**
   * Stays null until the class setup runs; all tests reuse it to create their tables.
   */
  private static HBaseAdmin admin = null;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    TEST_UTIL.startMiniCluster();
    TEST_UTIL.startMiniMapReduceCluster();

    admin = new HBaseAdmin(TEST_UTIL.getConfiguration());
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // The admin is closed before the cluster it talks to is shut down.
    admin.close();
    TEST_UTIL.shutdownMiniCluster();
    TEST_UTIL.shutdownMiniMapReduceCluster();
  }

  @Test
  public void testKeepNullColumnFilterSingleColumn() throws Exception {
    // Each test uses its own table name because the cluster outlives the tests and creating a
    // table that already exists fails.
    String tableName = "testTable1";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value"));
      // i % 10 != 0 is false only for i = 0, so row1..row9 get q1 and q2 while row0 gets q1 alone.
      if (i % 10 != 0) {
        p.add(Bytes.toBytes("f"), Bytes.toBytes("q2"), Bytes.toBytes("value"));
      }

      table.put(p);
    }
    // Pushes any buffered puts to the cluster so the scan below sees all ten rows.
    table.flushCommits();

    Scan s = new Scan();
    // Only q2 is requested, so row0 has no stored cell in the scanned column and can come back
    // only through the filter.
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q2"));

    List<byte[]> list = new ArrayList<byte[]>();
    list.add(Bytes.toBytes("q2"));

    // The filter gets the family and the qualifiers to keep for rows where they are absent.
    KeepNullColumnFilter filter = new KeepNullColumnFilter(Bytes.toBytes("f"), list);
    s.setFilter(filter);
    // Caching of 1 makes each next() call fetch a single row from the server.
    s.setCaching(1);

    ResultScanner scanner = table.getScanner(s);
    int total = 0;
    int keepNull = 0;
    Result r = null;
    while ((r = scanner.next()) != null) {
      total++;

      // Rows whose latest q2 cell has the delete-columns type are counted; only the cell produced
      // for row0 is expected to carry that type.
      Cell kv = r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q2"));
      if (CellUtil.isDeleteColumns(kv)) {
        keepNull++;
      }
      LOG.info("row : " + Bytes.toString(r.getRow()));
    }
    scanner.close();

    // Ten rows means row0 was returned despite lacking q2, and a count of one means only row0's q2
    // was marked that way.
    Assert.assertEquals(total, 10);
    Assert.assertEquals(keepNull, 1);

    table.close();
  }

  @Test
  public void testKeepNullColumnFilterMultiColumns() throws Exception {
    String tableName = "testTable2";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value"));
      // As in the first test, only row0 skips the columns under test, here q2, q3 and q4 together.
      if (i % 10 != 0) {
        p.add(Bytes.toBytes("f"), Bytes.toBytes("q2"), Bytes.toBytes("value"));
        p.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), Bytes.toBytes("value"));
        p.add(Bytes.toBytes("f"), Bytes.toBytes("q4"), Bytes.toBytes("value"));
      }

      table.put(p);
    }
    table.flushCommits();

    Scan s = new Scan();
    // All three requested columns are missing from row0, so the filter must cover several
    // qualifiers in one row.
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q2"));
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q3"));
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q4"));

    List<byte[]> list = new ArrayList<byte[]>();
    list.add(Bytes.toBytes("q2"));
    list.add(Bytes.toBytes("q3"));
    list.add(Bytes.toBytes("q4"));

    KeepNullColumnFilter filter = new KeepNullColumnFilter(Bytes.toBytes("f"), list);
    s.setFilter(filter);

    ResultScanner scanner = table.getScanner(s);
    int q2 = 0;
    int q3 = 0;
    int q4 = 0;
    Result r = null;
    while ((r = scanner.next()) != null) {
      if (r.getValue(Bytes.toBytes("f"), Bytes.toBytes("q2")) != null) {
        q2++;
      }
      if (r.getValue(Bytes.toBytes("f"), Bytes.toBytes("q3")) != null) {
        q3++;
      }
      if (r.getValue(Bytes.toBytes("f"), Bytes.toBytes("q4")) != null) {
        q4++;
      }
    }
    scanner.close();

    // A count of 10 for each qualifier needs getValue to return non-null for row0 as well, so each
    // missing column is expected back with a value.
    Assert.assertEquals(q2, 10);
    Assert.assertEquals(q3, 10);
    Assert.assertEquals(q4, 10);

    table.close();
  }

  @Test
  public void testKeepNullColumnFilterMultiFamilys() throws Exception {
    String tableName = "testTable3";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    // A second family lets the test check that each filter acts only on the family it was built
    // for.
    htd.addFamily(new HColumnDescriptor("f1"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value"));
      p.add(Bytes.toBytes("f1"), Bytes.toBytes("q1"), Bytes.toBytes("value"));
      // row0 lacks both f:q2 and f1:q3, each in a different family.
      if (i % 10 != 0) {
        p.add(Bytes.toBytes("f"), Bytes.toBytes("q2"), Bytes.toBytes("value"));
        p.add(Bytes.toBytes("f1"), Bytes.toBytes("q3"), Bytes.toBytes("value"));
      }

      table.put(p);
    }
    table.flushCommits();

    Scan s = new Scan();
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q2"));
    s.addColumn(Bytes.toBytes("f1"), Bytes.toBytes("q3"));

    List<byte[]> list1 = new ArrayList<byte[]>();
    list1.add(Bytes.toBytes("q2"));

    List<byte[]> list2 = new ArrayList<byte[]>();
    list2.add(Bytes.toBytes("q3"));

    KeepNullColumnFilter filter1 = new KeepNullColumnFilter(Bytes.toBytes("f"), list1);
    KeepNullColumnFilter filter2 = new KeepNullColumnFilter(Bytes.toBytes("f1"), list2);

    // A FilterList built without an operator uses MUST_PASS_ALL, so a cell survives only if both
    // filters accept it.
    FilterList list = new FilterList();
    list.addFilter(filter1);
    list.addFilter(filter2);

    s.setFilter(list);

    ResultScanner scanner = table.getScanner(s);
    int q2 = 0;
    int q3 = 0;
    int wrong = 0;
    Result r = null;
    while ((r = scanner.next()) != null) {
      if (r.getValue(Bytes.toBytes("f"), Bytes.toBytes("q2")) != null) {
        q2++;
      }
      if (r.getValue(Bytes.toBytes("f1"), Bytes.toBytes("q3")) != null) {
        q3++;
      }
      // These checks count qualifiers showing up under the other family, which would mean a filter
      // added its qualifier to a family it was not given.
      if (r.getValue(Bytes.toBytes("f"), Bytes.toBytes("q3")) != null) {
        wrong++;
      }
      if (r.getValue(Bytes.toBytes("f1"), Bytes.toBytes("q2")) != null) {
        wrong++;
      }
    }
    scanner.close();

    Assert.assertEquals(q2, 10);
    Assert.assertEquals(q3, 10);
    // Ten hits each for f:q2 and f1:q3 with no cross-family hits means row0 got one cell per
    // family and nothing leaked between them.
    Assert.assertEquals(wrong, 0);

    table.close();
  }

  @Test
  public void testKeepNullColumnFilterOneFamilyEmpty() throws Exception {
    String tableName = "testTable4";
    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    htd.addFamily(new HColumnDescriptor("f1"));
    admin.createTable(htd);

    HTable table = new HTable(TEST_UTIL.getConfiguration(), Bytes.toBytes(tableName));

    // Nothing is ever written to family f1 here, so f1:q3 is missing in all ten rows, not only
    // row0.
    for (int i = 0; i < 10; i++) {
      Put p = new Put(Bytes.toBytes("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), Bytes.toBytes("value"));
      if (i % 10 != 0) {
        p.add(Bytes.toBytes("f"), Bytes.toBytes("q2"), Bytes.toBytes("value"));
      }

      table.put(p);
    }
    table.flushCommits();

    Scan s = new Scan();
    s.addColumn(Bytes.toBytes("f"), Bytes.toBytes("q2"));
    // f1:q3 is requested even though the f1 family holds no data at all.
    s.addColumn(Bytes.toBytes("f1"), Bytes.toBytes("q3"));

    List<byte[]> list1 = new ArrayList<byte[]>();
    list1.add(Bytes.toBytes("q2"));

    List<byte[]> list2 = new ArrayList<byte[]>();
    list2.add(Bytes.toBytes("q3"));

    KeepNullColumnFilter filter1 = new KeepNullColumnFilter(Bytes.toBytes("f"), list1);
    KeepNullColumnFilter filter2 = new KeepNullColumnFilter(Bytes.toBytes("f1"), list2);

    FilterList list = new FilterList();
    list.addFilter(filter1);
    list.addFilter(filter2);

    s.setFilter(list);

    ResultScanner scanner = table.getScanner(s);
    int q2 = 0;
    int q3 = 0;
    int wrong = 0;
    Result r = null;
    while ((r = scanner.next()) != null) {
      if (r.getValue(Bytes.toBytes("f"), Bytes.toBytes("q2")) != null) {
        q2++;
      }
      if (r.getValue(Bytes.toBytes("f1"), Bytes.toBytes("q3")) != null) {
        q3++;
      }
      if (r.getValue(Bytes.toBytes("f"), Bytes.toBytes("q3")) != null) {
        wrong++;
      }
      if (r.getValue(Bytes.toBytes("f1"), Bytes.toBytes("q2")) != null) {
        wrong++;
      }
    }
    scanner.close();

    Assert.assertEquals(q2, 10);
    // A count of 10 for q3 expects the filter to add f1:q3 to every row, even though f1 stores no
    // cells in any row.
    Assert.assertEquals(q3, 10);
    Assert.assertEquals(wrong, 0);

    table.close();
  }

}
