/*
 * Starts a two-region-server mini cluster with the same scanner caching limits, but with
 * "hbase.query.intercept.enabled" false and table sanity checks on. Scans whose caching exceeds
 * the table-level or cluster-wide limit are therefore expected to succeed rather than throw.
 * Creating a table whose descriptor holds an invalid caching limit is expected to fail with an
 * IOException.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.testclassification.ClientTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;

@Category({ MediumTests.class, ClientTests.class })
public class TestMaxScanCachingAlert {

  @ClassRule public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMaxScanCachingAlert.class);

  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static byte[] FAMILY = Bytes.toBytes("testFamily");
  @Rule public TestName name = new TestName();
  @BeforeClass public static void setUpBeforeClass() throws Exception {

    Configuration conf = TEST_UTIL.getConfiguration();

    // Cluster-wide limit of 5000; the 6000 scan below exceeds it.
    conf.setInt("hbase.client.scanner.caching.max", 5000);
    conf.setInt("hbase.client.scanner.caching", 2000);

    //Disable intercept to show only whether exception thrown or not
    conf.setBoolean("hbase.query.intercept.enabled", false);
    // Makes createTable validate descriptor values, which testMaxScanCachingValidation depends on.
    conf.setBoolean("hbase.table.sanity.checks", true);
    TEST_UTIL.startMiniCluster(2);
  }

  @AfterClass public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test public void testScanCachingIsHigherThanTableMaxScanCaching() throws Exception {
    final TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).setValue("hbase.client.scanner.caching.max", "1")
        .build();

    byte[] rowKey = Bytes.toBytes("12345");

    Table table = TEST_UTIL.createTable(tableDesc, null);

    Put put = new Put(rowKey);
    put.addColumn(FAMILY, Bytes.toBytes("A"), Bytes.toBytes("a"));
    put.addColumn(FAMILY, Bytes.toBytes("B"), Bytes.toBytes("B"));
    put.addColumn(FAMILY, Bytes.toBytes("C"), Bytes.toBytes("c"));
    put.addColumn(FAMILY, Bytes.toBytes("D"), Bytes.toBytes("d"));
    table.put(put);

    // 10 exceeds the table limit of 1, but with intercept disabled next() must still succeed.
    Scan scan = new Scan().setCaching(10);
    try (ResultScanner scanner = table.getScanner(scan)) {
      scanner.next();
    } catch (IOException exception) {
      Assert.fail("exception should not thrown because intercept is disabled");
    }
    table.close();
  }

  @Test public void testScanCachingIsHigherThanRegionServerMaxCachingConf() throws Exception {
    final TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();

    byte[] rowKey = Bytes.toBytes("12345");

    Table table = TEST_UTIL.createTable(tableDesc, null);

    Put put = new Put(rowKey);
    put.addColumn(FAMILY, Bytes.toBytes("A"), Bytes.toBytes("a"));
    put.addColumn(FAMILY, Bytes.toBytes("B"), Bytes.toBytes("B"));
    put.addColumn(FAMILY, Bytes.toBytes("C"), Bytes.toBytes("c"));
    put.addColumn(FAMILY, Bytes.toBytes("D"), Bytes.toBytes("d"));
    table.put(put);

    // 6000 exceeds the cluster limit of 5000; with intercept disabled this must not throw.
    Scan scan = new Scan().setCaching(6000);
    try (ResultScanner scanner = table.getScanner(scan)) {
      scanner.next();
    } catch (IOException exception) {
      Assert.fail("exception should not thrown because intercept is disabled");
    }

  }

  // Tries three descriptors, each with an invalid limit, and expects every createTable call to
  // throw an IOException. The same table name can be reused each time because no attempt is
  // expected to create the table.
  @Test public void testMaxScanCachingValidation() {
    final TableName tableName = TableName.valueOf(name.getMethodName());
    // A non-numeric limit.
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).setValue("hbase.client.scanner.caching.max", "string")
        .build();
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // Expected table sanity check to fail
    }

    // A negative limit.
    tableDesc = TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).setValue("hbase.client.scanner.caching.max", "-20")
        .build();
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // Expected table sanity check to fail
    }

    tableDesc = TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY))
        .setValue("hbase.client.scanner.caching.max", "2147483847")
        .build();
    try {
      TEST_UTIL.createTable(tableDesc, null);
      Assert.fail("Should not reach here");
    } catch (IOException e) {
      // Expected table sanity check to fail
    }

  }
}
