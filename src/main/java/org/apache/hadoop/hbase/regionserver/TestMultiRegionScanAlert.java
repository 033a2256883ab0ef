/*
 * Starts one mini cluster whose configuration sets a region scan limit threshold of 1000 and
 * switches off multi-region scan and query intercept. It then checks that forward and reversed
 * scans over a table pre-split into four regions finish without any exception. Each scan test runs
 * once with no limit and once with a limit above the threshold, and some tests use table-level
 * values that replace the cluster settings. A last test checks that table creation rejects a
 * threshold that is not a number, is negative or is beyond the int range. The four scan tests
 * share the static connection and admin and reuse the table name "table1", so each deletes its
 * table in a finally block before the next test can create it.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;

@Category(LargeTests.class)
public class TestMultiRegionScanAlert {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMultiRegionScanAlert.class);

  /**
   * Shared by every test; setup edits its configuration before the mini cluster is started from
   * it.
   */
  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  /**
   * Set once in setup and shared by all tests; admin is taken from conn, so both depend on the
   * cluster started there.
   */
  private static Configuration conf;
  private static Connection conn;
  private static Admin admin;

  /**
   * Gives the running test's method name, which testMultiRegionScanValidation uses as its table
   * name so its attempted tables do not clash with "table1".
   */
  @Rule
  public TestName name = new TestName();

  /**
   * The settings must be written before startMiniCluster because the cluster is built from this
   * configuration, and later edits would not reach the running servers. Table sanity checks are
   * set to true here, and testMultiRegionScanValidation expects createTable to reject bad
   * threshold values.
   */
  @BeforeClass
  public static void setup() throws Exception {
    conf = TEST_UTIL.getConfiguration();
    conf.setBoolean("hbase.multi.region.scan.enabled", false);
    // The cluster-wide threshold of 1000 is the value the limited scans of 1001 exceed by one.
    conf.setInt("hbase.region.scan.limit.threshold", 1000);
    conf.setBoolean("hbase.query.intercept.enabled", false);
    conf.setBoolean("hbase.table.sanity.checks", true);
    TEST_UTIL.startMiniCluster();

    // Connection and admin come from the started cluster, so they can only be fetched after
    // startMiniCluster returns.
    conn = TEST_UTIL.getConnection();
    admin = conn.getAdmin();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  /**
   * Creates an empty table split at a, b and c and scans it forward twice: once with no limit and
   * once with a limit of 1001. Any exception in either scan fails the test.
   */
  @Test
  public void testMultiRegionScanLimitExceeds() throws IOException {
    final TableName tableName = TableName.valueOf("table1");
    try {
      TableDescriptor tableDescriptor =
          TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
              .build();

      // Three split keys give four regions: before a, a to b, b to c, and from c on, so a full
      // scan crosses region boundaries.
      final byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c"), };
      admin.createTable(tableDescriptor, splits);

      final Table table = conn.getTable(tableName);

      Scan scan = new Scan();

      // The loop only drains the scanner. No rows are written, so each scan walks the regions and
      // returns nothing, and the test checks only that opening and iterating raise no exception.
      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        // Catching Exception turns any failure while opening, iterating or closing the scanner
        // into a test failure with a message instead of an error.
        Assert.fail("exception should not thrown because intercept is disabled");
      }

      scan = new Scan();
      // 1001 is one above the threshold of 1000 set in setup.
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }
    } finally {
      // Runs even when an assertion fails, so the shared name "table1" is free for the next test.
      // A table must be disabled before deleteTable accepts it.
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  /**
   * Same as the forward limit test, except the table descriptor sets its own threshold of 5000.
   * The limited scan asks for 6001 rows, which is 1001 above that table value.
   */
  @Test
  public void testMultiRegionScanTableLevelOverrides() throws IOException {
    final TableName tableName = TableName.valueOf("table1");
    try {
      final byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c"), };

      TableDescriptor tableDescriptor =
          TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
              .setValue("hbase.region.scan.limit.threshold", "5000").build();

      admin.createTable(tableDescriptor, splits);
      final Table table = conn.getTable(tableName);

      Scan scan = new Scan();

      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }

      scan = new Scan();
      scan.setLimit(6001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }
    } finally {
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  /**
   * Reversed form of the first test: both scans run from the last region back to the first, and
   * the second scan is limited to 1001.
   */
  @Test
  public void testReverseMultiRegionScanLimitExceeds() throws IOException {
    final TableName tableName = TableName.valueOf("table1");
    try {
      TableDescriptor tableDescriptor =
          TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
              .build();

      final byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c"), };
      admin.createTable(tableDescriptor, splits);

      final Table table = conn.getTable(tableName);
      Scan scan = new Scan();
      scan.setReversed(true);

      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }

      scan = new Scan();
      scan.setLimit(1001);
      scan.setReversed(true);
      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }
    } finally {
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  /**
   * Runs in two phases on one table name. First the table is created with multi-region scan and
   * query intercept set to "true" in its descriptor, and two reversed scans, one limited to 1001,
   * must finish without exception. Then the table is dropped, recreated with a table threshold of
   * 5000 and scanned again.
   */
  @Test
  public void testReverseMultiRegionScanTableLevelOverrides() throws IOException {
    final TableName tableName = TableName.valueOf("table1");
    try {
      TableDescriptor tableDescriptor =
          TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
              .setValue("hbase.multi.region.scan.enabled", "true")
              .setValue("hbase.query.intercept.enabled", "true").build();

      final byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c"), };
      admin.createTable(tableDescriptor, splits);

      Table table = conn.getTable(tableName);

      Scan scan = new Scan();
      scan.setReversed(true);

      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }

      scan = new Scan();
      scan.setLimit(1001);
      scan.setReversed(true);

      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }

      // Dropped here so the same name can be recreated with other descriptor values; the finally
      // block then removes the second table.
      admin.disableTable(tableName);
      admin.deleteTable(tableName);

      tableDescriptor = TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
          .setValue("hbase.region.scan.limit.threshold", "5000").build();

      admin.createTable(tableDescriptor, splits);

      table = conn.getTable(tableName);

      scan = new Scan();

      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }

      scan = new Scan();
      // 1001 is below this table's threshold of 5000.
      scan.setLimit(1001);
      scan.setReversed(true);

      try (ResultScanner scanner = table.getScanner(scan)) {
        Iterator<Result> iterator = scanner.iterator();
        while (iterator.hasNext()) {
          Result result = iterator.next();
        }
      } catch (Exception e) {
        Assert.fail("exception should not thrown because intercept is disabled");
      }
    } finally {
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  /**
   * Tries three invalid table-level thresholds, and each must make table creation throw
   * IOException. If creation succeeds, Assert.fail throws AssertionError, which is not an
   * IOException, so it escapes the catch and fails the test.
   */
  @Test
  public void testMultiRegionScanValidation() {
    final TableName tableName = TableName.valueOf(name.getMethodName());

    TableDescriptor tableDesc =
        TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
            .setValue("hbase.region.scan.limit.threshold", "string").build();

    final byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c"), };
    try {
      admin.createTable(tableDesc, splits);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // No need to check the exception message.
    }

    // -20 parses as an int but is negative.
    tableDesc =
        TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
            .setValue("hbase.region.scan.limit.threshold", "-20").build();

    try {
      admin.createTable(tableDesc, splits);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // No need to check the exception message.
    }

    // 2147483847 is 200 more than Integer.MAX_VALUE (2147483647), so it cannot be parsed as an
    // int.
    tableDesc =
        TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
            .setValue("hbase.region.scan.limit.threshold", "2147483847").build();

    try {
      // Created through TEST_UTIL with null split keys rather than through admin; it must still
      // fail with IOException.
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // No need to check the exception message.
    }
  }

}
