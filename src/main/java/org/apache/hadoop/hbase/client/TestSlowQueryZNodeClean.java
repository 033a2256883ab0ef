/*
 * Checks slow-query ZNode handling during client scans against a one-server mini cluster that runs
 * the slow-scan region server class. setUpBeforeClass turns slow-query checking on, widens client
 * retries and timeouts, and loads one four-region table that every test shares. Each test sets the
 * inherited regionNumber and cleanRegionNumber fields and runs one kind of scan: full, async,
 * limited, bounded, reversed, last-region or chore-service. It then asserts the row count and the
 * nodeExists and nodeDeleted flags. tearDown resets the shared static state after each test, so no
 * test relies on flags left by another.
 */
package org.apache.hadoop.hbase.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AbstractSlowQueryUtilTool;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.testclassification.ClientTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ MediumTests.class, ClientTests.class })
public class TestSlowQueryZNodeClean extends AbstractSlowQueryUtilTool {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestSlowQueryZNodeClean.class);
  private static final Logger LOG = LoggerFactory.getLogger(TestSlowQueryZNodeClean.class);
  @Rule
  public TestName name = new TestName();

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Configuration conf = TEST_UTIL.getConfiguration();
    conf.setInt("hbase.slow.query.check.threshold", 5000);
    // Must be set before startMiniCluster so the single region server is the slow-scan
    // implementation.
    conf.setStrings("hbase.regionserver.impl",
      new String[] { AbstractSlowQueryUtilTool.RegionServerWithSlowQueryScan.class.getName() });
    // With 100000 retries at a 1000 ms pause and a 600000 ms scanner timeout, the client waits on
    // a held-up scan instead of failing it.
    conf.setInt("hbase.client.retries.number", 100000);
    conf.setInt("hbase.client.pause", 1000);
    conf.setInt("hbase.slow.query.znode.cleaner.interval", 30000);
    conf.setInt("hbase.slow.query.znode.ttl", 30000);
    conf.setInt("hbase.client.scanner.timeout.period", 600000);
    // Unlike the dynamic-update test, checking is on from startup, so every scan in this class
    // runs with it enabled.
    conf.setBoolean("hbase.slow.query.check.enabled", true);
    TEST_UTIL.startMiniCluster(1);
    TableName tableName = TableName.valueOf("TestSlowQuery");
    // Three split keys give four regions, which matches the region numbers 2 to 4 that the tests
    // set.
    Table table = TEST_UTIL.createTable(tableName, FAMILY,
      new byte[][] { Bytes.toBytes("1"), Bytes.toBytes("2"), Bytes.toBytes("3") });
    putToTable(table);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @After
  public void tearDown() throws Exception {
    // Runs after each test. It does not touch cleanRegionNumber, so every test sets that field
    // itself along with regionNumber.
    nodeExists.set(false);
    nodeDeleted.set(false);
    counter = 1;
    regionNumber = 1;
    queryId = -1;
    slowChoreServiceTest = false;
    slowChoreNodeExists.set(false);
    slowChoreNodeDeleted.set(false);
  }

  @Test
  public void testScannerSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);

    // Full forward scan with regionNumber 3 and cleanRegionNumber 4: all 36 rows must come back
    // and both the create and delete flags must be set.
    regionNumber = 3;
    cleanRegionNumber = 4;

    int rows = 0;
    Scan scan = new Scan();
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    ht.close();
    // The count and flags are asserted only after the scanner and table are closed.
    assertEquals("scanned rows are not matching", 36, rows);
    assertTrue("Slow query ZNode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
  }

  @Test
  public void testAsyncScannerSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    regionNumber = 3;
    cleanRegionNumber = 4;
    // Same check as testScannerSlowQuery but through the async client, with the scan driven by
    // callbacks instead of an iterator.
    AsyncConnection asyncConn =
        ConnectionFactory.createAsyncConnection(TEST_UTIL.getConfiguration()).get();
    AsyncTable<AdvancedScanResultConsumer> asyncTable = asyncConn.getTable(tableName);

    // A one-element array lets the anonymous consumer bump a count declared outside it, since
    // captured locals must be effectively final.
    int[] rows = { 0 };
    Scan scan = new Scan();
    // Both onComplete and onError count the latch down, so await returns on either outcome; an
    // error surfaces only as a row-count mismatch.
    CountDownLatch done = new CountDownLatch(1);
    asyncTable.scan(scan, new AdvancedScanResultConsumer() {

      @Override
      public void onNext(Result[] results, ScanController controller) {
        for (Result r : results) {
          rows[0]++;
        }
      }

      @Override
      public void onError(Throwable error) {
        done.countDown();
      }

      @Override
      public void onComplete() {
        done.countDown();
      }

    });
    done.await();
    // The connection is closed before asserting; rows[0] is read after await, once the scan has
    // finished.
    asyncConn.close();
    assertEquals("scanned rows are not matching", 36, rows[0]);
    assertTrue("Slow query ZNode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
  }

  @Test
  public void testLimitScannerSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);
    // With a 24-row limit out of 36, the scan ends early, and both region numbers are one lower
    // than for the full scan: 2 and 3.
    regionNumber = 2;
    cleanRegionNumber = 3;

    int rows = 0;
    Scan scan = new Scan();
    scan.setLimit(24);
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    ht.close();
    assertEquals("scanned rows are not matching", 24, rows);
    assertTrue("Slow query znode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
  }

  @Test
  public void testLimitAndStopRowScannerSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);

    regionNumber = 2;
    cleanRegionNumber = 3;
    int rows = 0;
    Scan scan = new Scan();
    scan.setLimit(24);
    // Combined with the limit, the expected count is still 24, so the limit, not the stop row
    // "33row", is what ends this scan.
    scan.setStopRow(Bytes.toBytes("33row"));
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    ht.close();
    assertEquals("scanned rows are not matching", 24, rows);
    assertTrue("Slow query znode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
  }

  @Test
  public void testReverseScannerSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);
    regionNumber = 3;
    cleanRegionNumber = 4;
    int rows = 0;
    Scan scan = new Scan();
    // A reversed scan walks the regions from last to first, yet expects all 36 rows with the same
    // numbers, 3 and 4, as the forward scan.
    scan.setReversed(true);
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    ht.close();
    assertEquals("scanned rows are not matching", 36, rows);
    assertTrue("Slow query znode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
  }

  @Test
  public void testLimitAndStartStopRowScannerSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);
    regionNumber = 2;
    // Unlike the other limited scans, cleanRegionNumber is 4 here while regionNumber stays 2.
    cleanRegionNumber = 4;
    int rows = 0;
    Scan scan = new Scan();
    scan.setLimit(24);
    // The start row begins with two spaces, which sort before the digit '1' in byte order, so it
    // lies before the first split key.
    scan.setStartRow(Bytes.toBytes("  5row"));
    scan.setStopRow(Bytes.toBytes("33row"));
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    ht.close();
    assertEquals("scanned rows are not matching", 24, rows);
    assertTrue("Slow query znode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
  }

  @Test
  public void testLastRegionScannerSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);
    // Both numbers are 4, the last region, and only nodeDeleted is asserted; nodeExists is not
    // checked.
    regionNumber = 4;
    cleanRegionNumber = 4;
    int rows = 0;
    Scan scan = new Scan();
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    ht.close();
    assertEquals("scanned rows are not matching", 36, rows);
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
  }

  @Test
  public void testLimitLastRegionScannerSlowQuery() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);
    // Same equal-numbers case as the last-region test but with a 24-row limit, so both numbers are
    // 3 and again only nodeDeleted is asserted.
    regionNumber = 3;
    cleanRegionNumber = 3;
    int rows = 0;
    Scan scan = new Scan();
    scan.setLimit(24);
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    ht.close();
    assertEquals("scanned rows are not matching", 24, rows);
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
  }

  @Test
  public void testSlowQueryChoreService() throws Exception {
    TableName tableName = TableName.valueOf("TestSlowQuery");
    Table ht = TEST_UTIL.getConnection().getTable(tableName);
    regionNumber = 3;
    cleanRegionNumber = 4;
    // Turns on the chore-service path, so besides the per-scan flags the slowChore create and
    // delete flags must also be set after a full 36-row scan.
    slowChoreServiceTest = true;
    int rows = 0;
    Scan scan = new Scan();
    ResultScanner scanner = ht.getScanner(scan);
    for (Result result : scanner) {
      rows++;
    }
    scanner.close();
    ht.close();
    assertEquals("scanned rows are not matching", 36, rows);
    assertTrue("Slow query ZNode not created", nodeExists.get());
    assertTrue("Slow query ZNode not deleted", nodeDeleted.get());
    assertTrue("Slow query ZNode for chore service not created", slowChoreNodeExists.get());
    assertTrue("Slow query ZNode for chore service not deleted", slowChoreNodeDeleted.get());
  }
}
