package org.apache.hadoop.hbase.regionserver;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;

/**
 * Scan thresholds come either from table descriptor values or from the system config. Tests whose
 * names contain "SystemLevel" run with the threshold site file swapped in.
 */
@Category(LargeTests.class)
public class TestScanInterruptThresholds {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestScanInterruptThresholds.class);

  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  @Rule
  public TestName name = new TestName();

  private static final byte[] COLUMN = Bytes.toBytes("cf");
  private static final byte[] QUALIFIER = Bytes.toBytes("q");

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    TEST_UTIL.startMiniCluster(1);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Before
  public void setUp() throws Exception {
    // This matches testSystemLevelThreshold and testTableLevelThresholdOverridesSystemLevel, and
    // tearDown must use the same test so that every swap is undone.
    if (name.getMethodName().contains("SystemLevel")) {
      // If needed, enable system-level thresholds
      enableSystemLevelThresholds();
    }
  }

  @After
  public void tearDown() throws Exception {
    if (name.getMethodName().contains("SystemLevel")) {
      // Reset to previous configuration, regardless of whether we made any changes.
      // (We don't track whether we actually made a change to the system config within setUp)
      disableSystemLevelThresholds();
    }
  }

  @Test
  public void testSystemLevelThreshold() throws Exception {
    // Each table is named after its test method, so tests sharing one cluster don't collide.
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor td =
      TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN)).build();
    Table table = TEST_UTIL.createTable(td, null);
    Admin admin = TEST_UTIL.getAdmin();

    // scan should work since no data is written yet
    verifyScan(table, false, null);

    // Write data
    for (int i = 0; i < 100; i++) {
      Put put = new Put(Bytes.toBytes(Integer.toString(i)));
      put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 50)));
      table.put(put);
    }
    // Scan should fail rn because we wrote a row with bigger size than response size threshold
    verifyScan(table, true, ThresholdType.RESULT_SIZE);
    // Before the flush the rows sit in the memstore and only the result size limit can trip. After
    // it, scans read HFile blocks, so the block size limit applies.
    admin.flush(tableName);
    // Now that we flushed the data to disk, in theory this should lead to a block size exception
    verifyScan(table, true, ThresholdType.BLOCK_SIZE);
  }

  @Test
  public void testTableLevelThreshold() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor td =
      TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
        .setValue("hbase.regionserver.scan.response.size.threshold", "50")
        .setValue("hbase.regionserver.scan.block.size.threshold", "1500").build();
    Table table = TEST_UTIL.createTable(td, null);
    Admin admin = TEST_UTIL.getAdmin();

    // Write data
    for (int i = 0; i < 100; i++) {
      Put put = new Put(Bytes.toBytes(Integer.toString(i)));
      // Each cell holds a 50-byte value plus row, family and qualifier, so a single row already
      // exceeds the 50-byte response threshold. 100 such cells are well over the 1500-byte block
      // threshold once flushed.
      put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 50)));
      table.put(put);
    }
    // Scan should fail rn because we wrote a row with bigger size than response size threshold
    verifyScan(table, true, ThresholdType.RESULT_SIZE);
    admin.flush(tableName);
    // Now that we flushed the data to disk, in theory this should lead to a block size exception
    verifyScan(table, true, ThresholdType.BLOCK_SIZE);

    // Remove thresholds from the table descriptor
    td = TableDescriptorBuilder.newBuilder(td)
      .removeValue(Bytes.toBytes("hbase.regionserver.scan.response.size.threshold"))
      .removeValue(Bytes.toBytes("hbase.regionserver.scan.block.size.threshold")).build();
    // After removal no threshold applies, because this test's name lacks "SystemLevel" and setUp
    // left the system config unchanged.
    admin.modifyTable(td);
    // verify scan works without issue
    verifyScan(table, false, null);
  }

  @Test
  public void testTableLevelThresholdOverridesSystemLevel() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor td =
      TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
        .setValue("hbase.regionserver.scan.response.size.threshold", "50")
        .setValue("hbase.regionserver.scan.block.size.threshold", "1500").build();
    Table table = TEST_UTIL.createTable(td, null);
    Admin admin = TEST_UTIL.getAdmin();

    // Write data
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes("a"));
    table.put(put);
    // scan works
    verifyScan(table, false, null);
    put = new Put(Bytes.toBytes("2"));
    put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 1024)));
    table.put(put);
    admin.flush(tableName);
    // Scan should work due to table overriding
    verifyScan(table, false, null);
    // Keys "0".."99" include "1" and "2", so these puts also write new 50-byte values for both
    // earlier rows.
    for (int i = 0; i < 100; i++) {
      put = new Put(Bytes.toBytes(Integer.toString(i)));
      put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 50)));
      table.put(put);
    }
    // Scan should fail rn because we wrote a row with bigger size than response size threshold
    verifyScan(table, true, ThresholdType.RESULT_SIZE);
    admin.flush(tableName);
    // Now that we flushed the data to disk, in theory this should lead to a block size exception
    verifyScan(table, true, ThresholdType.BLOCK_SIZE);
  }

  @Test
  public void testTableLevelThresholdWithFilter() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor td =
      TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(COLUMN))
        .setValue("hbase.regionserver.scan.response.size.threshold", "50")
        .setValue("hbase.regionserver.scan.block.size.threshold", "1500").build();
    Table table = TEST_UTIL.createTable(td, null);
    Admin admin = TEST_UTIL.getAdmin();

    // Write data
    for (int i = 0; i < 100; i++) {
      Put put = new Put(Bytes.toBytes(Integer.toString(i)));
      put.addColumn(COLUMN, QUALIFIER, Bytes.toBytes(StringUtils.repeat('a', 50)));
      table.put(put);
    }
    // Every stored value is 50 'a' characters, so an EQUAL match on "b" returns no rows.
    Filter filter =
      new SingleColumnValueFilter(COLUMN, QUALIFIER, CompareOperator.EQUAL, Bytes.toBytes("b"));
    // Filtered scan returns nothing, so it should not hit the response size threshold
    verifyScan(table, filter, false, null);
    // Scan should fail rn because we wrote a row with bigger size than response size threshold
    verifyScan(table, true, ThresholdType.RESULT_SIZE);
    admin.flush(tableName);
    // Now that we flushed the data to disk, in theory this should lead to a block size exception
    verifyScan(table, filter, true, ThresholdType.BLOCK_SIZE);
  }

  /**
   * Selects which abort message verifyScan expects.
   */
  private enum ThresholdType {
    BLOCK_SIZE,
    RESULT_SIZE
  }

  private void verifyScan(Table table, boolean shouldFail, ThresholdType thresholdType)
    throws Exception {
    verifyScan(table, null, shouldFail, thresholdType);
  }

  private void verifyScan(Table table, Filter filter, boolean shouldFail,
    ThresholdType thresholdType) throws Exception {
    try {
      Scan scan = new Scan();
      if (filter != null) {
        scan.setFilter(filter);
      }
      try (ResultScanner scanner = table.getScanner(scan)) {
        // Iterating pulls results from the server, and a threshold abort surfaces as an exception
        // during this loop.
        for (Result result : scanner) {
          // drain the scanner
        }
      }
      // Assert.fail throws AssertionError, an Error that catch (Exception) below does not catch.
      if (shouldFail) {
        Assert.fail("Scan should be aborted");
      }
    } catch (Exception e) {
      // When shouldFail is true and thresholdType is null, any exception is accepted.
      if (shouldFail) {
        if (thresholdType == ThresholdType.BLOCK_SIZE) {
          if (!e.getMessage().contains("Scan block bytes read is larger than")) {
            Assert.fail("Scan did not get aborted from large block bytes read");
          }
        } else if (thresholdType == ThresholdType.RESULT_SIZE) {
          if (!e.getMessage().contains("Scan result is larger than")) {
            Assert.fail("Scan did not get aborted from large result size");
          }
        }
      } else {
        Assert.fail("Scan should not be aborted");
      }
    }
  }

  /**
   * Restores hbase-site.xml from the backup written by enableSystemLevelThresholds, so it needs
   * that method to have run first.
   */
  private void disableSystemLevelThresholds() throws Exception {
    Path cnfPath = FileSystems.getDefault().getPath("target/test-classes/hbase-site.xml");
    Path cnfBkpPath = FileSystems.getDefault().getPath("target/test-classes/hbase-site-bkp.xml");
    Files.copy(cnfBkpPath, cnfPath, StandardCopyOption.REPLACE_EXISTING);
    Admin admin = TEST_UTIL.getAdmin();
    // The copy alone leaves the running servers unchanged; updateConfiguration makes them reload
    // their configuration.
    admin.updateConfiguration();
  }

  private void enableSystemLevelThresholds() throws Exception {
    Path cnfPath = FileSystems.getDefault().getPath("target/test-classes/hbase-site.xml");
    Path cnfEnabledPath = FileSystems.getDefault()
      .getPath("target/test-classes/hbase-site-scan-threshold.xml");
    Path cnfBkpPath = FileSystems.getDefault().getPath("target/test-classes/hbase-site-bkp.xml");

    // The backup must be taken before the overwrite, or it would hold the threshold config and
    // teardown could not restore the original.
    Files.copy(cnfPath, cnfBkpPath, StandardCopyOption.REPLACE_EXISTING);
    Files.copy(cnfEnabledPath, cnfPath, StandardCopyOption.REPLACE_EXISTING);
    Admin admin = TEST_UTIL.getAdmin();
    admin.updateConfiguration();
  }
}
