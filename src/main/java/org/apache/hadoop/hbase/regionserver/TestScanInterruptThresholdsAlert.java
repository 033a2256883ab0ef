/*
 * Drives scans against a one-server mini cluster whose region servers carry scan response-size and
 * block-size thresholds, both cluster-wide (25 and 100, set before startup) and per table through
 * descriptor values. Each scan test creates its own table named after the test method, writes
 * rows, and scans before and after a flush, so the rows are read first from memory and then from
 * store files. scanTable is the shared check: with the intercept flag off, every scan must finish
 * without an IOException. testScanResponseValidation instead checks which threshold strings table
 * creation accepts or rejects.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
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
public class TestScanInterruptThresholdsAlert {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
          HBaseClassTestRule.forClass(TestScanInterruptThresholdsAlert.class);

  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  @Rule
  public TestName name = new TestName();

  private static final byte[] COLUMN = Bytes.toBytes("cf");

  private static final byte[] QUALIFIER = Bytes.toBytes("q");

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // These settings go into the configuration before startMiniCluster so the started cluster is
    // built from them.
    Configuration conf = TEST_UTIL.getConfiguration();
    conf.setInt("hbase.regionserver.scan.response.size.threshold", 25);
    conf.setInt("hbase.regionserver.scan.block.size.threshold", 100);
    // With intercepting off, a scan that passes a threshold must still return normally, because
    // scanTable fails the test on any IOException.
    conf.setBoolean("hbase.query.intercept.enabled", false);
    // testScanResponseValidation expects malformed threshold values to be rejected at createTable
    // under this flag.
    conf.setBoolean("hbase.table.sanity.checks", true);
    TEST_UTIL.startMiniCluster(1);

  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testSystemLevelThreshold() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor td = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .build();
    // Null split keys create the table without pre-splitting.
    Table table = TEST_UTIL.createTable(td, null);
    Admin admin = TEST_UTIL.getAdmin();

    // scan an empty table, should not exceed the system level response threshold
    TestScanInterruptThresholdsAlert.scanTable(table);

    // put data to exceed response threshold, but not block threshold
    for (int i = 0; i < 100; i++) {
      // Keys are the decimal strings "0" to "99", so they sort as strings ("10" before "2"); each
      // row holds a 50-byte value, 5000 value bytes in all.
      Put put = new Put(Bytes.toBytes(Integer.toString(i)));
      put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 50)));
      table.put(put);
    }

    // With caching 10, the first next() fetches up to 10 rows, about 10 × 50 = 500 value bytes,
    // well past the 25-byte response threshold.
    TestScanInterruptThresholdsAlert.scanTable(table);

    // Flushing moves the rows from the memstore into a store file, so the next scan reads file
    // blocks and can pass the 100-byte block threshold.
    admin.flush(tableName);
    // after flush, should exceed the system level block threshold
    TestScanInterruptThresholdsAlert.scanTable(table);
    table.close();
  }

  /**
   * Opens a scanner, reads only the first result and closes it through try-with-resources; an
   * IOException from opening or reading fails the test. Caching 10 lets the first server call
   * return up to 10 rows, so one next() is enough to produce a sizeable response once data is
   * loaded.
   */
  private static void scanTable(Table table) {
    Scan scan = new Scan().setCaching(10);
    try (ResultScanner scanner = table.getScanner(scan)) {
      scanner.next();
    } catch (IOException exception) {
      Assert.fail("exception should not thrown because intercept is disabled");
    }
  }

  @Test
  public void testTableLevelThreshold() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    // Descriptor values set a response threshold of 50 and a block threshold of 1500 for this
    // table alone, while the cluster keeps 25 and 100.
    TableDescriptor td = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.response.size.threshold", "50")
            .setValue("hbase.regionserver.scan.block.size.threshold", "1500")
            .build();
    Table table = TEST_UTIL.createTable(td, null);
    Admin admin = TEST_UTIL.getAdmin();

    // put data to exceed system level threshold
    for (int i = 0; i < 100; i++) {
      Put put = new Put(Bytes.toBytes(Integer.toString(i)));
      put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 50)));
      table.put(put);
    }

    // should get alert for scan
    TestScanInterruptThresholdsAlert.scanTable(table);

    admin.flush(tableName);

    // after flush, should get alert for block threshold
    TestScanInterruptThresholdsAlert.scanTable(table);

    // Rebuilding from the current descriptor and removing both keys leaves the table with no
    // table-level thresholds; modifyTable applies that before the last scan.
    td = TableDescriptorBuilder.newBuilder(td)
            .removeValue(Bytes.toBytes("hbase.regionserver.scan.response.size.threshold"))
            .removeValue(Bytes.toBytes("hbase.regionserver.scan.block.size.threshold"))
            .build();
    admin.modifyTable(td);

    // after resetting table level threshold, should not get alert for threshold
    TestScanInterruptThresholdsAlert.scanTable(table);
    table.close();
  }

  @Test
  public void testTableLevelThresholdOverridesSystemLevel() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor td = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.response.size.threshold", "50")
            .setValue("hbase.regionserver.scan.block.size.threshold", "1500")
            .build();
    Table table = TEST_UTIL.createTable(td, null);
    Admin admin = TEST_UTIL.getAdmin();

    // put a small data that should not exceed the table level threshold
    Put put = new Put(Bytes.toBytes("1"));
    // A one-byte value under row "1" stays far below both table limits.
    put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes("a"));
    table.put(put);

    // should not get alert for scan
    TestScanInterruptThresholdsAlert.scanTable(table);

    // put a large data so that it can exceed the table level block level threshold
    put = new Put(Bytes.toBytes("2"));
    // 1024 bytes on its own is already over the table's 50-byte response threshold.
    put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 1024)));
    table.put(put);

    admin.flush(tableName);

    // after flush, should get alert for block size exceed
    TestScanInterruptThresholdsAlert.scanTable(table);

    // put data to exceed system level threshold
    for (int i = 0; i < 100; i++) {
      // Keys "1" and "2" recur here, so those rows get newer 50-byte versions over the values
      // written above.
      put = new Put(Bytes.toBytes(Integer.toString(i)));
      put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 50)));
      table.put(put);
    }

    // should get alert
    TestScanInterruptThresholdsAlert.scanTable(table);

    // The second flush writes the loop's rows to a new store file, so the final scan reads across
    // the flushed files.
    admin.flush(tableName);

    // after flush, should get alert for block size exceed
    TestScanInterruptThresholdsAlert.scanTable(table);
    table.close();
  }

  @Test
  public void testScanResponseValidation() throws IOException {
    // Every case reuses the same table name; the final successful create under that name relies on
    // none of the rejected attempts having created it.
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.response.size.threshold", "String")
            .build();
    // A non-numeric threshold must make createTable throw IOException; reaching Assert.fail means
    // the value was accepted.
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // ignored
    }

    // A negative size such as -20 must also be rejected.
    tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.response.size.threshold", "-20")
            .build();
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // ignored
    }

    // 9223372036854776907 is larger than Long.MAX_VALUE (9223372036854775807), so it cannot be
    // read as a long and must be rejected.
    tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.response.size.threshold", "9223372036854776907")
            .build();
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // ignored
    }

    // The same three bad values are repeated for the block-size key.
    tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.block.size.threshold", "String")
            .build();
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // ignored
    }

    tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.block.size.threshold", "-20")
            .build();
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // ignored
    }

    tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.block.size.threshold", "9223372036854776907")
            .build();
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // ignored
    }

    // these values should be accepted and the table created successfully
    tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
            .setValue("hbase.regionserver.scan.block.size.threshold", "-1")
            .setValue("hbase.regionserver.scan.response.size.threshold", "-1")
            .setValue("hbase.region.scan.limit.threshold", "0")
            .build();
    // -1 for both size thresholds and 0 for hbase.region.scan.limit.threshold must be accepted,
    // unlike -20.
    try {
       TEST_UTIL.createTable(tableDesc, null);
    } catch (IOException e) {
      Assert.fail("Should not reach here");
    } finally {
      // The table is dropped so the name is free again; disable must come before delete.
      TEST_UTIL.getAdmin().disableTable(tableName);
      TEST_UTIL.getAdmin().deleteTable(tableName);
    }
  }
}
