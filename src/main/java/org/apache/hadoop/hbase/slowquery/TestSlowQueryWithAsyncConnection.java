/*
 * Integration tests on a mini cluster with slow-query checks enabled, checking that an
 * administrator can abort a long scan. Each test starts a scan through the shared async connection
 * on a worker thread. The scan's consumer sleeps between results so the scan stays open. The test
 * then polls the master's SlowQueryTracker until the scan's id appears, passes the ids to
 * Admin.abortSlowQueries, and inspects the Throwable the scan thread returns. doScanOperation is
 * the shared scan driver for two of the tests. tearDown removes each tracked query's znodes and
 * waits for the tracker to empty, so every test starts from zero tracked ids.
 */
package org.apache.hadoop.hbase.slowquery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.AdvancedScanResultConsumer;
import org.apache.hadoop.hbase.client.AsyncConnection;
import org.apache.hadoop.hbase.client.AsyncTable;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.ScanResultConsumer;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.master.SlowQueryTracker;
import org.apache.hadoop.hbase.regionserver.SlowQueryServerUtil;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(LargeTests.class)
public class TestSlowQueryWithAsyncConnection {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestSlowQueryWithAsyncConnection.class);

  private static final Logger LOG =
    LoggerFactory.getLogger(TestSlowQueryWithAsyncConnection.class.getName());

  /**
   * Region servers started beside the single master; the tables' regions are spread across them.
   */
  private static final int NUM_RS = 2;
  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static final byte[] table_Name = Bytes.toBytes("test_table");
  private static final byte[] FAMILY = Bytes.toBytes("testFamily");

  @Rule
  public TestName name = new TestName();

  private static Admin admin;

  protected static AsyncConnection ASYNC_CONN;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Configuration conf = TEST_UTIL.getConfiguration();
    // Turns on the slow-query checks that the tests rely on; the two znode limits below are read
    // by the same feature.
    conf.setBoolean("hbase.slow.query.check.enabled", true);
    conf.setInt("hbase.slow.query.znode.limit", 8);
    conf.setInt("hbase.slow.query.znode.content.limit", 200);
    conf.setInt("hbase.server.scanner.max.result.size", 504857600);
    conf.setInt("hbase.ipc.max.response.size", 504857600);
    // These ten-minute values (600000 ms) are far longer than the 5- and 15-second pauses the
    // consumers take between results, so a paused scan outlives its pauses without hitting these
    // limits.
    conf.setInt("hbase.regionserver.lease.period", 600000);

    conf.setInt("ipc.client.connection.maxidletime", 600000);
    conf.setInt("ipc.ping.interval", 600000);
    conf.setInt("hbase.rpc.read.timeout", 600000);
    conf.setInt("hbase.rpc.timeout", 600000);

    TEST_UTIL.startMiniCluster(1, NUM_RS);
    // A single async connection serves all tests and is closed only after the last one.
    ASYNC_CONN = ConnectionFactory.createAsyncConnection(TEST_UTIL.getConfiguration()).get();

    admin = TEST_UTIL.getAdmin();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    ASYNC_CONN.close();
    TEST_UTIL.shutdownMiniCluster();
  }

  @After
  public void tearDown() throws Exception {
    // Each tracked id has a node under both the slow-query and the aborted-query parents; both are
    // deleted for every id.
    ZKWatcher zk = TEST_UTIL.getZooKeeperWatcher();
    Set<Long> slowQueryIds =
      TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker().getSlowQueryIds();
    // The loop iterates over a copy, so it does not depend on the tracker's own set changing while
    // znodes are removed.
    Iterator<Long> iterator = new ArrayList<>(slowQueryIds).iterator();
    // Deleting data from ZNode for slow/aborted queries
    while (iterator.hasNext()) {
      Long queryId = iterator.next();
      String slowQueryZnode =
        ZNodePaths.joinZNode(zk.getZNodePaths().slowQueryZNode, String.valueOf(queryId));
      String abortedQueryZnode =
        ZNodePaths.joinZNode(zk.getZNodePaths().slowQueryAbortZNode, String.valueOf(queryId));
      SlowQueryServerUtil.deleteSlowQueryZNode(zk, slowQueryZnode);
      SlowQueryServerUtil.deleteSlowQueryZNode(zk, abortedQueryZnode);
    }
    // Polls once a second until the master no longer tracks any query, because the next test
    // asserts exact counts of 1 and 2.
    while (true) {
      if (TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker().getSlowQueryIds()
        .isEmpty()) {
        break;
      } else {
        Thread.sleep(1000);
      }
    }
  }

  @Test
  public void testAbortSlowQueryAtNextRegionScan() throws Exception {
    // Creating Table
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
      .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    // Split keys 10 through 60 give seven regions, and byte order puts each row key in its own
    // region: "100" falls in [10,20), "200" in [20,30), and so on up to "600" in [60, end),
    // leaving the first region empty.
    Table t = TEST_UTIL.createTable(tableDesc, new byte[][] { "10".getBytes(), "20".getBytes(),
      "30".getBytes(), "40".getBytes(), "50".getBytes(), "60".getBytes() });
    TEST_UTIL.waitTableAvailable(tableName);

    for (int i = 1; i < 7; i++) {
      Put put = new Put(Bytes.toBytes(String.valueOf(100 * i)));
      put.addColumn(FAMILY, Bytes.toBytes("c0"), Bytes.toBytes("i"));
      t.put(put);
    }
    AsyncTable<AdvancedScanResultConsumer> asyncTable = ASYNC_CONN.getTable(tableName);

    // Seconds slept per row, so the six rows keep the scan open for about 90 seconds.
    long sleepTime = 15;
    Scan scan = new Scan();
    // Caching 1 makes the client fetch rows one at a time, and so move from one region to the
    // next, while the scan is paused in the consumer.
    scan.setCaching(1);
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    // The future yields null if the scan completes, or the error it failed with.
    Future<Throwable> future = executorService
      .submit(() -> doScanOperation(asyncTable, scan, sleepTime, new CountDownLatch(1)));
    SlowQueryTracker slowQueryTrackerHM =
      TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    // Polls once a second until the scan is tracked; there is no upper bound on the wait.
    while (true) {
      if (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
        Thread.sleep(1000);
      } else {
        break;
      }
    }
    // Waiting for the slow query to detect by chore
    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    LOG.info("Slow Queries:{}", slowQueryTrackerHM.getSlowQueryIds());
    // Aborts every tracked id, which by the assertion above is exactly this scan.
    admin.abortSlowQueries(new ArrayList<>(slowQueryTrackerHM.getSlowQueryIds()));
    // Blocks until the consumer's onError or onComplete releases the latch inside doScanOperation.
    Throwable result = future.get();
    executorService.shutdown();
    Assert.assertNotNull(result);
    // The abort must surface as a scan failure carrying this text, not as a normal completion.
    Assert.assertTrue(result.getMessage().contains(
      "Interrupting the scan request, this query is already aborted by administrator"));

  }

  @Test
  public void testAbortSlowQueryAtScanNextInternal() throws Exception {
    Configuration hc = TEST_UTIL.getConfiguration();
    hc.setLong("hbase.client.scanner.max.result.size", 524288000L);
    hc.setInt("hbase.client.scanner.timeout.period", 600000);
    hc.setInt("hbase.client.operation.timeout", 900000);

    hc.setInt("ipc.ping.interval", 600000);
    hc.setInt("ipc.client.connection.maxidletime", 600000);

    // Creating Table
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
      .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    // With no split keys the table is a single region, so the whole scan runs inside one region
    // scanner.
    Table t = TEST_UTIL.createTable(tableDesc, null);
    TEST_UTIL.waitTableAvailable(tableName);

    // 20 KB data value for one row
    int dataSize = 20000;
    // 50 rows
    int rowCount = 50;
    // 100 columns for each row
    int columnCount = 100;
    String rowKeyPrefix = "xyz";

    // Inserting 49 rows with 100 columns each.
    for (int i = 1; i < rowCount; i++) {
      Put put = new Put(Bytes.toBytes(rowKeyPrefix + i));
      for (int j = 0; j < columnCount; j++) {
        put.addColumn(FAMILY, Bytes.toBytes("c" + j), Bytes.toBytes(TestSlowQuery.getSaltString(dataSize)));
      }
      try {
        t.put(put);
        // Flushing the memstore to an HFile.
        admin.flush(t.getName());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    long sleepTime = 5;
    Scan scan = new Scan();
    // Only column c0 is read, and the filter drops any value matching the regex. For example, a
    // value holding ten uppercase letters, then six digits, then five lowercase letters in a row
    // is skipped. Rows are therefore rejected on the server inside the region scan, which the
    // final assertion checks by method name.
    scan.setCaching(100);
    scan.setLimit(100);
    scan.addColumn(FAMILY, Bytes.toBytes("c0"));
    scan.setFilter(new ValueFilter(CompareOperator.NOT_EQUAL,
      new RegexStringComparator(".*[A-Z]{10}[0-9]{6}[a-z]{5}.*")));

    // The ScanResultConsumer form of getTable needs an executor for callbacks; onNext's sleep runs
    // on this thread.
    ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    AsyncTable<ScanResultConsumer> asyncTable =
      ASYNC_CONN.getTable(tableName, callbackExecutor);
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Future<Throwable> future = executorService.submit(() -> {
      // One-element array so the anonymous consumer can record the error from a callback thread.
      Throwable[] ex = { null };
      try {
        CountDownLatch done = new CountDownLatch(1);

        asyncTable.scan(scan, new ScanResultConsumer() {
          @Override
          public boolean onNext(Result result) {
            LOG.info("Row: {}", Bytes.toString(result.getRow()));
            try {
              // Sleeping before fetching the next result
              Thread.sleep(sleepTime * 1000);
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
            // Returning true asks for the next result, so the scan continues until it ends or
            // fails.
            return true;
          }

          @Override
          public void onError(Throwable error) {
            LOG.error("Scan failed: {}", error.getMessage());
            ex[0] = error;
            done.countDown();
          }

          @Override
          public void onComplete() {
            LOG.info("Scan completed");
            done.countDown();
          }
        });
        // Blocks the worker until onError or onComplete counts the latch down.
        done.await();
      } catch (Exception e1) {
        // Records a failure thrown while starting the scan or an interrupt while waiting on the
        // latch.
        ex[0] = e1;
      }
      return ex[0];
    });

    SlowQueryTracker slowQueryTrackerHM =
      TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    while (true) {
      if (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
        Thread.sleep(1000);
      } else {
        break;
      }
    }
    // Waiting for the slow query to detect by chore
    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    LOG.info("Slow Queries:{}", slowQueryTrackerHM.getSlowQueryIds());
    admin.abortSlowQueries(new ArrayList<>(slowQueryTrackerHM.getSlowQueryIds()));
    Throwable result = future.get();
    executorService.shutdown();
    callbackExecutor.shutdown();
    Assert.assertNotNull(result);
    // Beyond the abort text, the message must name RegionScannerImpl.nextInternal, showing where
    // the server stopped the scan.
    Assert.assertTrue(result.getMessage().contains(
      "Interrupting the scan request, this query is already aborted by administrator")
      && result.getMessage().contains("RegionScannerImpl.nextInternal"));

  }

  @Test
  public void testSlowQueryWithScanObjectReuse() throws Exception {
    // Creating Table
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
      .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    Table t = TEST_UTIL.createTable(tableDesc, new byte[][] { "10".getBytes(), "20".getBytes(),
      "30".getBytes(), "40".getBytes(), "50".getBytes(), "60".getBytes() });
    TEST_UTIL.waitTableAvailable(tableName);

    for (int i = 1; i < 7; i++) {
      Put put = new Put(Bytes.toBytes(String.valueOf(100 * i)));
      put.addColumn(FAMILY, Bytes.toBytes("c0"), Bytes.toBytes("i"));
      t.put(put);
    }

    AsyncTable<AdvancedScanResultConsumer> asyncTable = ASYNC_CONN.getTable(tableName);

    long sleepTime = 15;
    Scan scan = new Scan();
    scan.setCaching(1);
    // Two threads let both scans run at the same time.
    ExecutorService executorService = Executors.newFixedThreadPool(2);
    CountDownLatch l1 = new CountDownLatch(1);
    // The future is awaited only to end the scan; this test checks only the tracker's ids.
    Future<Throwable> f1 =
      executorService.submit(() -> doScanOperation(asyncTable, scan, sleepTime, l1));
    SlowQueryTracker slowQueryTrackerHM =
      TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    while (true) {
      if (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
        Thread.sleep(1000);
      } else {
        break;
      }
    }
    // Waiting for the slow query to detect by chore
    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    // The same Scan object is passed to a second scan; the test expects the tracker to list it as
    // a second, separate query.
    CountDownLatch l2 = new CountDownLatch(1);
    Future<Throwable> f2 =
      executorService.submit(() -> doScanOperation(asyncTable, scan, sleepTime, l2));
    // Waits until both scans are tracked before aborting them together.
    while (true) {
      if (slowQueryTrackerHM.getSlowQueryIds().size() < 2) {
        Thread.sleep(1000);
      } else {
        break;
      }
    }
    // Waiting for the slow query to detect by chore
    Assert.assertEquals(2, slowQueryTrackerHM.getSlowQueryIds().size());
    admin.abortSlowQueries(new ArrayList<>(slowQueryTrackerHM.getSlowQueryIds()));
    // Waits until the aborts clear both ids from the tracker, so tearDown finds nothing left.
    while (true) {
      if (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
        break;
      } else {
        Thread.sleep(1000);
      }
    }
    f1.get();
    f2.get();
    executorService.shutdown();

  }

  /**
   * Runs one scan to its end and returns null on completion, or the Throwable it failed with. The
   * caller supplies the latch, so each concurrent scan must get its own latch.
   */
  private static Throwable doScanOperation(AsyncTable<AdvancedScanResultConsumer> asyncTable,
    Scan scan, long sleepTime, CountDownLatch done) {
    Throwable[] ex = { null };
    try {
      // Scan returns at once; the callbacks below run on the connection's threads, and this thread
      // waits on the latch instead.
      asyncTable.scan(scan, new AdvancedScanResultConsumer() {
        @Override
        public void onNext(Result[] results, ScanController controller) {
          // With caching 1 a batch usually holds a single row, so the scan pauses sleepTime
          // seconds per row. The controller is not used, so the scan is never suspended or
          // terminated from here.
          for (Result r : results) {
            LOG.info("Row: {}", Bytes.toString(r.getRow()));
            try {
              // Sleeping before fetching the next result
              Thread.sleep(sleepTime * 1000);
            } catch (InterruptedException e) {
              // An interrupted sleep is rethrown unchecked from the callback rather than recorded
              // in ex.
              throw new RuntimeException(e);
            }
          }
        }

        @Override
        public void onError(Throwable error) {
          LOG.error("Scan failed: {}", error.getMessage());
          // The abort error arrives here; storing it before countDown makes it visible to the
          // thread woken by await.
          ex[0] = error;
          done.countDown();
        }

        @Override
        public void onComplete() {
          LOG.info("Scan complete.");
          done.countDown();
        }
      });
      // Blocks until a callback counts the latch down; there is no timeout.
      done.await();
    } catch (Exception e) {
      // Covers an exception from starting the scan or an interrupt of await.
      ex[0] = e;
    }
    return ex[0];
  }
}
