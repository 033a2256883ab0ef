/*
 * Expects DoNotRetryIOException when a column family with block size 100 is created or applied
 * through modifyColumn while hbase.table.sanity.checks is true, and expects the modification to
 * succeed and store 100 when the setting is false. All tests share one single-server mini cluster,
 * and tearDown deletes every table after each test. The sanity-off test restarts the cluster with
 * the setting off and again with it restored, refreshing the admin field each time.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(LargeTests.class)
public class TestHuaweiAdmin {

  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private Admin admin;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    TEST_UTIL.getConfiguration().set("hbase.table.sanity.checks", "true");
    TEST_UTIL.startMiniCluster(1);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Before
  public void setUp() throws Exception {
    this.admin = TEST_UTIL.getHBaseAdmin();
  }

  @After
  public void tearDown() throws Exception {
    // Deletes every table still listed, so each test starts with no user tables whatever the
    // previous one left.
    for (HTableDescriptor htd : this.admin.listTables()) {
      TEST_UTIL.deleteTable(htd.getTableName());
    }
  }

  @Test(expected = DoNotRetryIOException.class)
  public void testAlterWithBlockSizeLessThanLimit() throws IOException {
    HColumnDescriptor blockSizeColumn = null;
    // The timestamp suffix makes the table name unique per run.
    TableName tableName = TableName.valueOf("testAlterWithBlockSizeLessThanLimit" + System.currentTimeMillis());
    try {
      HTableDescriptor htd = new HTableDescriptor(tableName);
      htd.addFamily(new HColumnDescriptor("cf"));
      admin.createTable(htd);
      blockSizeColumn = new HColumnDescriptor("cf");
      blockSizeColumn.setBlocksize(100);
      // Only this modification uses block size 100; the table above was created with a default
      // family.
      admin.modifyColumn(tableName, blockSizeColumn);
      Assert.assertEquals(blockSizeColumn.getBlocksize(), 1024);
    } finally {
      // Cleanup runs whether or not the exception is thrown; that exception still reaches JUnit
      // afterwards unless a call here throws and replaces it.
      if (admin.isTableEnabled(tableName)) {
        admin.disableTable(tableName);
        admin.deleteTable(tableName);
      }
    }
  }


  @Test(expected = DoNotRetryIOException.class)
  public void testCreateTableWithBlockSizeLessThanLimit() throws IOException {
    HColumnDescriptor hcd = new HColumnDescriptor("cf");
    TableName tableName = TableName.valueOf("testAlterWithBlockSizeLessThanLimitWithCreate"
        + System.currentTimeMillis());
    try {
      // The size is set before the family is added, so the descriptor sent by createTable carries
      // 100.
      hcd.setBlocksize(100);
      HTableDescriptor htd = new HTableDescriptor(tableName);
      htd.addFamily(hcd);
      admin.createTable(htd);
      Assert.assertEquals(hcd.getBlocksize(), 1024);
    } finally {
      if (admin.isTableEnabled(tableName)) {
        admin.disableTable(tableName);
        admin.deleteTable(tableName);
      }
    }
  }

  @Test
  public void testAlterWithBlockSizeLessThanLimitWithSanityFalse() throws Exception {
    // The master reads this setting at startup, so the cluster is restarted. The setting is put
    // back to true and the cluster restarted again at the end of this test.
    TEST_UTIL.getConfiguration().set("hbase.table.sanity.checks", "false");
    TEST_UTIL.shutdownMiniCluster();
    TEST_UTIL.startMiniCluster(1);
    // The admin from setUp was taken before the restart, so a fresh one is fetched.
    this.admin = TEST_UTIL.getHBaseAdmin();
    HColumnDescriptor blockSizeColumn = null;
    TableName tableName = TableName.valueOf("testAlterWithBlockSizeLessThanLimitWithSanityFalse"
        + System.currentTimeMillis());
    try {
      HTableDescriptor htd = new HTableDescriptor(tableName);
      htd.addFamily(new HColumnDescriptor("cf"));
      admin.createTable(htd);
      blockSizeColumn = new HColumnDescriptor("cf");
      blockSizeColumn.setBlocksize(100);
      admin.modifyColumn(tableName, blockSizeColumn);
      // Reads the family back from the master's stored descriptor, so the check covers what was
      // saved rather than the local object.
      Assert.assertEquals(admin.getTableDescriptor(tableName)
          .getFamily(blockSizeColumn.getName()).getBlocksize(), 100);
    } finally {
      if (admin.isTableEnabled(tableName)) {
        admin.disableTable(tableName);
        admin.deleteTable(tableName);
      }
      // Restored in finally so the other tests get sanity checks and a fresh cluster back even if
      // this one fails.
      TEST_UTIL.getConfiguration().set("hbase.table.sanity.checks", "true");
      TEST_UTIL.shutdownMiniCluster();
      TEST_UTIL.startMiniCluster(1);
      this.admin = TEST_UTIL.getHBaseAdmin();
    }
  }
}
