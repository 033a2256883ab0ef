/*
 * Tests a region-server guard on client scans that span more than one region, using a mini cluster
 * started once for the class. The cluster has multi region scanning turned off and a row-limit
 * threshold of 1000. Each test creates a table named table1, most of them pre-split at a, b and c.
 * It opens scanners, drains them, and expects either a failure whose message names an unlimited
 * row count or an exceeded threshold, or no failure. Table descriptor values override the cluster
 * settings per table, so the same scans pass or fail depending on the table. Because all tests
 * share the table name, each test must drop its table in finally.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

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
public class TestMultiRegionScan {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMultiRegionScan.class);

  /**
   * One utility owns the mini cluster. The conf, conn and admin fields are taken from it in setup
   * and reused by all tests, so they stay null until setup has run.
   */
  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  private static Configuration conf;
  private static Connection conn;
  private static Admin admin;

  @Rule
  public TestName name = new TestName();

  @BeforeClass
  public static void setup() throws Exception {
    // Both keys are set on the configuration before the cluster starts, so the servers start with
    // them.
    conf = TEST_UTIL.getConfiguration();
    // With this flag false the guard is active: a scan touching several regions is rejected unless
    // it carries a limit within the threshold, as the tests below expect.
    conf.setBoolean("hbase.multi.region.scan.enabled", false);
    // Cluster-wide threshold; 1001 is used throughout as a limit just above it.
    conf.setInt("hbase.region.scan.limit.threshold", 1000);
    TEST_UTIL.startMiniCluster();
    conn = TEST_UTIL.getConnection();
    admin = conn.getAdmin();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Stops the cluster once after all tests; each test drops its own table.
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testMultiRegionScanLimitExceeds() throws IOException {
    // Every test reuses this name, which is why the finally block must drop the table before
    // another test creates it.
    TableName tableName = TableName.valueOf("table1");
    try {
      TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1")).build();
      // Three split keys give four regions: before a, a to b, b to c, and from c on, so a
      // full-table scan spans several regions.
      byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c") };
      admin.createTable(tableDescriptor, splits);
      Table table = conn.getTable(tableName);

      Scan scan = new Scan();
      // The scanner is drained fully because the code expects the rejection during opening or
      // iteration; try-with-resources closes it either way.
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        // Assert.fail throws AssertionError, which is an Error rather than an Exception, so the
        // catch below does not swallow it and the test fails if no rejection came.
        Assert.fail("Should have been fail as multi region scan and unlimited.");
      } catch (Exception e) {
        // The message match separates the unlimited case from the threshold case checked next.
        Assert.assertTrue(e.getMessage().contains("Multi region scan has unlimited row count."));
      }
      scan = new Scan();
      // 1001 is one over the threshold of 1000, so this limited scan is rejected for its size
      // rather than for being unlimited.
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan exceeds the threshold.");
      } catch (Exception e) {
        Assert.assertTrue(
            e.getMessage().contains("Multi region scan's limit value exceeds the threshold."));
      }

    } finally {
      // Runs even when an assertion fails, so the next test can create table1 afresh; the table is
      // disabled first because deletion follows disabling.
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  @Test
  public void testMultiRegionScanTableLevelOverrides() throws IOException {
    TableName tableName = TableName.valueOf("table1");
    try {
      // A table-level value of true for the enabled key overrides the cluster default, so scans of
      // this table skip the multi region check.
      TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
          .setValue("hbase.multi.region.scan.enabled", "true").build();
      byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c") };
      admin.createTable(tableDescriptor, splits);
      Table table = conn.getTable(tableName);

      // Verify multi region scan check is skipped as table level override is enabled.
      Scan scan = new Scan();
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        // Here the catch is the failure path: any rejection means the table override was not
        // honoured.
        Assert.fail("Should have skip the multi region check.");
      }
      scan = new Scan();
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have skip the multi region check.");
      }

      // Drops the first table so the same name can be recreated with a different descriptor; the
      // finally block then drops the second one.
      admin.disableTable(tableName);
      admin.deleteTable(tableName);

      // Override the threshold in table level properties.
      tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
          .setValue("hbase.region.scan.limit.threshold", "5000").build();
      // This descriptor leaves the enabled key unset, so the cluster default still applies and
      // only the threshold is raised to 5000.
      admin.createTable(tableDescriptor, splits);
      table = conn.getTable(tableName);

      scan = new Scan();
      // A higher threshold does not permit unlimited scans, so a scan with no limit is still
      // rejected here.
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan and unlimited.");
      } catch (Exception e) {
        Assert.assertTrue(e.getMessage().contains("Multi region scan has unlimited row count."));
      }
      scan = new Scan();
      // 1001 is below the table threshold of 5000, so this scan passes, although the same limit
      // fails against the cluster threshold of 1000.
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have not exceed the threshold.");
      }

      scan = new Scan();
      // A limit of zero means no limit, so this scan is rejected as unlimited.
      scan.setLimit(0);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan and unlimited.");
      } catch (Exception e) {
        Assert.assertTrue(e.getMessage().contains("Multi region scan has unlimited row count."));
      }

    } finally {
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  @Test
  public void testReverseMultiRegionScanLimitExceeds() throws IOException {
    TableName tableName = TableName.valueOf("table1");
    try {
      TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1")).build();
      byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c") };
      admin.createTable(tableDescriptor, splits);
      Table table = conn.getTable(tableName);

      Scan scan = new Scan();
      // Reversing the direction does not bypass the check: the reversed scan with no limit is
      // rejected the same way.
      scan.setReversed(true);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan and unlimited.");
      } catch (Exception e) {
        Assert.assertTrue(e.getMessage().contains("Multi region scan has unlimited row count."));
      }
      scan = new Scan();
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan exceeds the threshold.");
      } catch (Exception e) {
        Assert.assertTrue(
            e.getMessage().contains("Multi region scan's limit value exceeds the threshold."));
      }

    } finally {
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  @Test
  public void testReverseMultiRegionScanTableLevelOverrides() throws IOException {
    TableName tableName = TableName.valueOf("table1");
    try {
      TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
          .setValue("hbase.multi.region.scan.enabled", "true").build();
      byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c") };
      admin.createTable(tableDescriptor, splits);
      Table table = conn.getTable(tableName);

      // Verify multi region scan check is skipped as table level override is enabled.
      Scan scan = new Scan();
      // A reversed scan on the overriding table also passes without any limit.
      scan.setReversed(true);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have skip the multi region check.");
      }
      scan = new Scan();
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have skip the multi region check.");
      }

      admin.disableTable(tableName);
      admin.deleteTable(tableName);

      // Override the threshold in table level properties.
      tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1"))
          .setValue("hbase.region.scan.limit.threshold", "5000").build();
      // Same sequence as the forward override test: the unlimited scan still fails, and 1001
      // passes under the table threshold of 5000.
      admin.createTable(tableDescriptor, splits);
      table = conn.getTable(tableName);

      scan = new Scan();
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan and unlimited.");
      } catch (Exception e) {
        Assert.assertTrue(e.getMessage().contains("Multi region scan has unlimited row count."));
      }
      scan = new Scan();
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have not exceed the threshold.");
      }

    } finally {
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  @Test
  public void testSingleRegionScanLimitExceeds() throws IOException {
    TableName tableName = TableName.valueOf("table1");
    try {
      TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1")).build();
      // No split keys, so the table has a single region, and none of these scans falls under the
      // multi region check, whatever its limit.
      admin.createTable(tableDescriptor);
      Table table = conn.getTable(tableName);

      Scan scan = new Scan();
      // Without a limit, this scan would be rejected on a split table; on one region it must
      // complete.
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have not fail because this is a single region scan.");
      }

      scan = new Scan();
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have not fail because this is a single region scan.");
      }

      scan = new Scan();
      // A reversed scan of the single region also completes.
      scan.setReversed(true);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have not fail because this is a single region scan.");
      }

      scan = new Scan();
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
      } catch (Exception e) {
        Assert.fail("Should have not fail because this is a single region scan.");
      }

    } finally {
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }

  @Test
  public void testMultiRegionScanLimitExceedsNonEmptyRows() throws IOException {
    TableName tableName = TableName.valueOf("table1");
    try {
      TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf1")).build();
      byte[][] splits = { Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c") };
      admin.createTable(tableDescriptor, splits);
      Table table = conn.getTable(tableName);

      Scan scan = new Scan();
      // Rows from a up to c, with c excluded, lie in the regions a to b and b to c. Even this
      // bounded key range spans two regions and, with no limit, is rejected.
      scan.withStartRow("a".getBytes());
      scan.withStopRow("c".getBytes());
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan and unlimited.");
      } catch (Exception e) {
        Assert.assertTrue(e.getMessage().contains("Multi region scan has unlimited row count."));
      }
      scan = new Scan();
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan exceeds the threshold.");
      } catch (Exception e) {
        Assert.assertTrue(
            e.getMessage().contains("Multi region scan's limit value exceeds the threshold."));
      }

      scan = new Scan();
      // For a reversed scan the start row is the higher key, so the scan runs from c down towards
      // a. It crosses region boundaries and is rejected without a limit.
      scan.withStartRow("c".getBytes());
      scan.withStopRow("a".getBytes());
      scan.setReversed(true);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan and unlimited.");
      } catch (Exception e) {
        Assert.assertTrue(e.getMessage().contains("Multi region scan has unlimited row count."));
      }
      scan = new Scan();
      scan.setLimit(1001);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          // nothing to do
        }
        Assert.fail("Should have been fail as multi region scan exceeds the threshold.");
      } catch (Exception e) {
        Assert.assertTrue(
            e.getMessage().contains("Multi region scan's limit value exceeds the threshold."));
      }

    } finally {
      // Drops table1 whether or not the assertions passed, leaving the name free for the other
      // tests on the shared cluster.
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
    }
  }
}
