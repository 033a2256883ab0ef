/*
 * Starts a two-region-server mini cluster with a cluster-wide scanner caching limit of 5000 and a
 * default caching of 2000, then checks how a scan's caching value is judged against that limit or
 * against a per-table limit stored in the table descriptor. When a scan's caching exceeds the
 * limit that applies, the first next() on the scanner is expected to throw an IOException whose
 * text names both numbers; scans within the limit must succeed. Each test writes one row with four
 * cells before scanning, and a scan of the meta table with a very large caching value is expected
 * to succeed.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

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
public class TestMaxScanCaching {

  @ClassRule public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMaxScanCaching.class);

  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static byte[] FAMILY = Bytes.toBytes("testFamily");
  @Rule public TestName name = new TestName();
  @BeforeClass public static void setUpBeforeClass() throws Exception {

    // Cluster-wide limit; the region-server test below relies on it being 5000.
    TEST_UTIL.getConfiguration().setInt("hbase.client.scanner.caching.max", 5000);
    // Default caching, kept below the 5000 limit.
    TEST_UTIL.getConfiguration().setInt("hbase.client.scanner.caching", 2000);
    TEST_UTIL.startMiniCluster(2);
  }

  @AfterClass public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test public void testScanCachingIsHigherThanTableMaxScanCaching() throws Exception {
    final TableName tableName = TableName.valueOf(name.getMethodName());
    // The descriptor value overrides the cluster limit for this table only, lowering it to 1.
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

    // 10 > 1, so the table limit must reject this scan.
    Scan scan = new Scan().setCaching(10);
    try (ResultScanner scanner = table.getScanner(scan)) {
      scanner.next();
      // Reached only if next() did not throw, which fails the test.
      Assert.fail("Should not reach here");
    } catch (IOException exception) {
      // The message must quote the requested caching and the table-level limit, 10 and 1.
      Assert.assertTrue(
          exception.toString().contains("Scan caching 10 is greater than hbase.client.scanner.caching.max=1"));
    }
    table.close();
  }

  @Test public void testScanCachingIsLowerThanTableMaxScanCaching() throws Exception {
    final TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).setValue("hbase.client.scanner.caching.max", "100")
        .build();

    byte[] rowKey = Bytes.toBytes("12345");

    Table table = TEST_UTIL.createTable(tableDesc, null);

    Put put = new Put(rowKey);
    put.addColumn(FAMILY, Bytes.toBytes("A"), Bytes.toBytes("a"));
    put.addColumn(FAMILY, Bytes.toBytes("B"), Bytes.toBytes("B"));
    put.addColumn(FAMILY, Bytes.toBytes("C"), Bytes.toBytes("c"));
    put.addColumn(FAMILY, Bytes.toBytes("D"), Bytes.toBytes("d"));
    table.put(put);

    // 10 <= 100, so this scan must run without an IOException.
    Scan scan = new Scan().setCaching(10);
    try (ResultScanner scanner = table.getScanner(scan)) {
      scanner.next();
    } catch (IOException exception) {
      Assert.fail("Should not reach here");
    }

    // A caching of 0 is also expected to make next() throw; only the exception type is checked
    // here, not its message.
    scan = new Scan().setCaching(0);
    try (ResultScanner scanner = table.getScanner(scan)) {
      scanner.next();
      Assert.fail("Should not reach here");
    } catch (IOException exception) {
    }
    table.close();
  }

  @Test public void testScanCachingIsHigherThanRegionServerMaxCachingConf() throws Exception {
    final TableName tableName = TableName.valueOf(name.getMethodName());
    // No table-level value, so the cluster limit of 5000 applies.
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

    Scan scan = new Scan().setCaching(6000);
    try (ResultScanner scanner = table.getScanner(scan)) {
      scanner.next();
      Assert.fail("Should not reach here. maxScanning=" + TEST_UTIL.getConfiguration()
          .get("hbase.client.scanner.caching.max"));
    } catch (IOException exception) {
      // 6000 > 5000, and the message must quote the cluster-wide limit.
      Assert.assertTrue(
          exception.toString().contains("Scan caching 6000 is greater than hbase.client.scanner.caching.max=5000"));
    }
    table.close();
  }

  @Test public void testScanCachingForSystemTable() throws Exception {
    final TableName tableName = TableName.valueOf("hbase:meta");
    Table table = TEST_UTIL.getConnection().getTable(tableName);

    // 10000 is above the configured 5000, yet the test expects no IOException for the meta table.
    Scan scan = new Scan().setCaching(10000);
    try (ResultScanner scanner = table.getScanner(scan)) {
      scanner.next();
    } catch (IOException exception) {
      Assert.fail("Should not reach here");
    }
    table.close();
  }
}
