package org.apache.hadoop.hbase.slowquery;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AbortedSlowQueryStatus;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.SlowQueryInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.Waiter;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.master.SlowQueryTracker;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.RSRpcServices;
import org.apache.hadoop.hbase.regionserver.SlowQueryServerUtil;
import org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Triple;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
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

/**
 * Tests slow query identification, its tracking on the master and region servers through
 * ZooKeeper, and the admin calls that list and abort slow queries.
 */
@Category({ LargeTests.class })
public class TestSlowQuery {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
          HBaseClassTestRule.forClass(TestSlowQuery.class);

  private static final Logger LOG = LoggerFactory.getLogger(TestSlowQuery.class.getName());

  private static final int NUM_RS = 2;
  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static byte[] table_Name = Bytes.toBytes("test_table");
  private static byte[] FAMILY = Bytes.toBytes("testFamily");
  private static byte[] table_Name2 = Bytes.toBytes("test_table2");
  private static TableName tableName;
  private static TableName tableName2;

  @Rule public TestName name = new TestName();

  private static Admin admin;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Configuration conf = TEST_UTIL.getConfiguration();
    conf.setBoolean("hbase.slow.query.check.enabled", true);
    // This caps the number of tracked slow query znodes; testSlowQueryZnodeLimit relies on the
    // value 5.
    conf.setInt("hbase.slow.query.znode.limit", 5);
    // This caps the stored query details; testSlowQueryFilterSizeDataLimit expects truncation
    // under this 200-char limit.
    conf.setInt("hbase.slow.query.znode.content.limit", 200);
    // Setting timeouts, so while scanning the slow query if we are waiting for the lease response
    // then rpc timeout will not occur.
    conf.setInt("hbase.server.scanner.max.result.size", 500 * 1024 * 1024);
    conf.setInt("hbase.ipc.max.response.size", 500 * 1024 * 1024);
    // 10 * 60 * 1000 is 600000 ms, ten minutes, well above the longest per-row client sleep of 15
    // s.
    conf.setInt("hbase.regionserver.lease.period", 10 * 60 * 1000);
    conf.setInt("ipc.client.connection.maxidletime", 10 * 60 * 1000);
    conf.setInt("ipc.ping.interval", 10 * 60 * 1000);
    conf.setInt("hbase.rpc.read.timeout", 10 * 60 * 1000);
    conf.setInt("hbase.rpc.timeout", 10 * 60 * 1000);
    // One master and NUM_RS region servers.
    TEST_UTIL.startMiniCluster(1, NUM_RS);
    admin = TEST_UTIL.getAdmin();
    tableName = TableName.valueOf(table_Name);
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    tableName2 = TableName.valueOf(table_Name2);
    TableDescriptor tableDesc2 = TableDescriptorBuilder.newBuilder(tableName2)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    Table t = TEST_UTIL.createTable(tableDesc, null);
    TEST_UTIL.waitTableAvailable(tableName);
    // Both shared tables are filled once here and reused by several tests. Nothing clears their
    // rows between tests.
    TEST_UTIL.loadTable(t, FAMILY, false);
    Table t2 = TEST_UTIL.createTable(tableDesc2, null);
    TEST_UTIL.waitTableAvailable(tableName2);
    TEST_UTIL.loadTable(t2, FAMILY, false);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @After
  public void tearDown() throws Exception {
    final ZKWatcher zk = TEST_UTIL.getZooKeeperWatcher();
    Set<Long> slowQueryIds = TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker().getSlowQueryIds();
    // The ids are copied first because deleting the znodes makes the tracker drop ids, and
    // iterating the live set while it changes can fail.
    Iterator<Long> iterator = new ArrayList<>(slowQueryIds).iterator();
    while(iterator.hasNext()) {
      Long queryId = iterator.next();
      String slowQueryZnode = ZNodePaths.joinZNode(zk.getZNodePaths().slowQueryZNode, String.valueOf(queryId));
      String abortedQueryZnode = ZNodePaths.joinZNode(zk.getZNodePaths().slowQueryAbortZNode, String.valueOf(queryId));
      SlowQueryServerUtil.deleteSlowQueryZNode(zk, slowQueryZnode);
      SlowQueryServerUtil.deleteSlowQueryZNode(zk, abortedQueryZnode);
    }
    // Wait until the master has seen every deletion, so the next test starts with no tracked
    // queries. The tests assert exact counts.
    while (!TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker().getSlowQueryIds().isEmpty()) {
      Thread.sleep(1000);
    }
  }

  @Test
  public void testSlowQuerySmoke() throws Exception {
    Table t = admin.getConnection().getTable(tableName);
    // to make query to get slow query results
    long sleepTime = 5;
    Scan scan = new Scan();
    // Caching of 1 makes each next() a separate scan RPC, so the per-row client sleep keeps the
    // query open across calls. The stored details include "caching":1, which the asserts below
    // check.
    scan.setCaching(1);
    ResultScanner scanner = t.getScanner(scan);
    int rowCount = 0;
    // Scanning the Table with a delay per row, stopping once rowCount > 2
    for (Result result = scanner.next(); (result != null); result = scanner.next()) {
      byte[] row = result.getRow();
      try {
        Thread.sleep(sleepTime * 1000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      rowCount++;
      // Three rows are read, about 15 s of client sleep in total, before the loop stops.
      if (rowCount > 2) {
        break;
      }
    }
    // One slow query is expected from the objective
    SlowQueryTracker slowQueryTracker =
            TEST_UTIL.getHBaseCluster().getRegionServer(0).getSlowQueryTracker();
    Assert.assertEquals(1, slowQueryTracker.getSlowQueryIds().size());
    // One slow query is expected at the master as well
    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    String ip = InetAddress.getLocalHost().getHostAddress();
    slowQueryTrackerHM.getSlowQueryData()
            .forEach(q -> {
              Assert.assertEquals(q.getTableName(), tableName.getNameAsString());
              // The client runs in the same JVM as the test, so the recorded client IP must be the
              // local host address.
              Assert.assertEquals(q.getClientIp(), ip);
              Assert.assertTrue(q.getQueryDetails().contains("\"caching\":1"));
            });
    scanner.close();
  }

  /**
   * Verifies the abort slow query , when Scan query has been scheduled but still not submitted to the region server.
   * Here we are making sure that after slow query identification we are able to
   * abort the slow query scan and the scanning client receives the abort error.
   *
   * @throws Exception
   */
  @Test
  public void testAbortSlowQuerySmoke() throws Exception {
    Table t = admin.getConnection().getTable(tableName);
    // to make query to get slow query results
    long sleepTime = 5;
    Scan scan = new Scan();
    scan.setCaching(1);
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    // The worker returns the IOException instead of throwing it, so the main thread can inspect
    // the abort message from future.get().
    Future<Exception> future = executorService.submit(() -> {
      Exception ex = null;
      ResultScanner scanner = null;
      try {
        scanner = t.getScanner(scan);
        int rowCount = 0;
        for (Result result = scanner.next(); (result != null); result = scanner.next()) {
          try {
            Thread.sleep(sleepTime * 1000);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          rowCount++;
        }
      } catch (IOException e) {
        ex = e;
      } finally {
        if (scanner != null) {
          scanner.close();
        }
      }
      return ex;
    });
    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    // Poll each second until the master has registered the slow query.
    while (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
      Thread.sleep(1000);
    }

    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    admin.abortSlowQueries(new ArrayList<>(slowQueryTrackerHM.getSlowQueryIds()));
    Exception result = future.get();
    Assert.assertNotNull(result);
    // The client must see the server's abort message text, and these asserts depend on that exact
    // wording.
    Assert.assertTrue(result.getMessage().contains("Interrupting the scan request, this query is already aborted by administrator"));
    executorService.shutdownNow();
  }

  /**
   * Verifies the abort slow query , when Scan query is being processed at the RegionServer level.
   * Here we are making sure that after slow query identification we are able to
   * abort the slow query scan while it is inside RegionScannerImpl.nextInternal.
   *
   * @throws Exception
   */
  @Test
  public void testAbortSlowQueryAtScanNextInternal() throws Exception {
    Configuration hc = TEST_UTIL.getConfiguration();
    // These settings change the shared TEST_UTIL configuration, so they stay in force for every
    // test that runs after this one.
    hc.setLong("hbase.client.scanner.max.result.size", 500 * 1024 * 1024);
    hc.setInt("hbase.client.scanner.timeout.period", 10 * 60 * 1000);
    hc.setInt("hbase.client.operation.timeout", 15 * 60 * 1000);
    hc.setInt("ipc.ping.interval", 10 * 60 * 1000);
    hc.setInt("ipc.client.connection.maxidletime", 10 * 60 * 1000);
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    Table t = TEST_UTIL.createTable(tableDesc, null);
    TEST_UTIL.waitTableAvailable(tableName);
    // This writes 49 rows (i runs 1..49) of 100 columns with 20000-char values, about 2,000,000
    // bytes per row and roughly 98 MB in all. Flushing after every put gives one store file per
    // row.
    int dataSize = 20000;
    int rowCount=50;
    int columnCount=100;
    String rowKeyPrefix = "xyz";
    for (int i = 1; i < rowCount; i++) {
      Put put = new Put(Bytes.toBytes(rowKeyPrefix + i));
      for(int j=0; j<columnCount; j++) {
        put.addColumn(FAMILY, Bytes.toBytes("c" + j),Bytes.toBytes(getSaltString(dataSize)));
      }
      try {
        t.put(put);
        admin.flush(t.getName());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    // to make query to get slow query results
    long sleepTime = 5;
    Scan scan = new Scan();
    // Caching and limit of 100 both exceed the 49 rows written, and only c0 is read, about 20000
    // bytes a row.
    scan.setCaching(100);
    scan.setLimit(100);
    scan.addColumn(FAMILY,Bytes.toBytes("c0"));
    // getSaltString emits only upper-case letters and digits, so this pattern, which needs five
    // lower-case letters, never matches. With NOT_EQUAL every c0 cell passes, but the regex still
    // runs over each 20000-char value on the server.
    scan.setFilter(new ValueFilter(CompareOperator.NOT_EQUAL,
            new RegexStringComparator(".*[A-Z]{10}[0-9]{6}[a-z]{5}.*")));
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    Future<Exception> future = executorService.submit(() -> {
      Exception ex = null;
      ResultScanner scanner = null;
      try {
        long startTIme = System.currentTimeMillis();
        scanner = t.getScanner(scan);
        Result result = scanner.next();
        while ((result != null)) {
          byte[] row = result.getRow();
          String key = Bytes.toString(row);
          LOG.info("Row key: {}, time for start:{}", key, (System.currentTimeMillis() - startTIme));
          try {
            Thread.sleep(sleepTime * 1000);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          result.listCells();
          result = scanner.next();
        }
      } catch (IOException e) {
        ex = e;
      }

      return ex;
    });
    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    while (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
      Thread.sleep(1000);
    }

    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    admin.abortSlowQueries(new ArrayList<>(slowQueryTrackerHM.getSlowQueryIds()));
    Exception result = future.get();
    Assert.assertNotNull(result);
    // The message must also name RegionScannerImpl.nextInternal, showing the abort landed while
    // the server was reading rows.
    Assert.assertTrue(result.getMessage().contains("Interrupting the scan request, this query is already aborted by administrator")
    && result.getMessage().contains("RegionScannerImpl.nextInternal"));
    executorService.shutdownNow();
  }

  /**
   * Verifies the abort slow query , when the Scan query moves across several regions of a
   * pre-split table. The client sleeps after every row, so the query is identified as slow and
   * the abort is expected to interrupt it at one of the following region scans.
   *
   * @throws Exception
   */
  @Test
  public void testAbortSlowQueryAtNextRegionScan() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    // Split keys compare as bytes, so "100" lands in [10,20), "200" in [20,30), "300" in [30,40)
    // and "400" after 40. Each row is alone in its region, so the scan must move to a new region
    // for every row. The first region, before "10", stays empty.
    Table t = TEST_UTIL.createTable(tableDesc, new byte[][]{"10".getBytes(), "20".getBytes(), "30".getBytes(), "40".getBytes()});
    TEST_UTIL.waitTableAvailable(tableName);
    for (int i = 1; i < 5; i++) {
      Put put = new Put(Bytes.toBytes(String.valueOf(100 * i)));
        put.addColumn(FAMILY, Bytes.toBytes("c0"), Bytes.toBytes("i"));
      t.put(put);
    }

    // to make query to get slow query results
    long sleepTime = 15;
    Scan scan = new Scan();
    scan.setCaching(1);
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Future<Exception> future = executorService.submit(() -> {
      Exception ex = null;
      ResultScanner scanner = null;
      try {
        scanner = t.getScanner(scan);
        for (Result result = scanner.next(); (result != null); result = scanner.next()) {
          byte[] row = result.getRow();
          try {
            Thread.sleep(sleepTime * 1000);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }
      } catch (IOException e) {
        ex = e;
      }
      return ex;
    });

    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    while (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
      Thread.sleep(1000);
    }

    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    admin.abortSlowQueries(new ArrayList<>(slowQueryTrackerHM.getSlowQueryIds()));
    Exception result = future.get();
    Assert.assertNotNull(result);
    Assert.assertTrue(result.getMessage().contains("Interrupting the scan request, this query is already aborted by administrator"));
    executorService.shutdownNow();
  }

  @Test
  public void testSlowQueryZnodeLimit() throws Exception {
    Table t = admin.getConnection().getTable(tableName);
    // to make query to get slow query results
    long sleepTime = 10;
    int maxRowsToScan = 50;
    int nThreads = Math.max(Runtime.getRuntime().availableProcessors(), 6);
    ExecutorService executorService = Executors.newFixedThreadPool(nThreads);
    for (int i = 0; i < nThreads; i++) {
      // triggering thread in parallel to have slow query in place
      executorService.execute(() -> {
        Scan scan = new Scan();
        scan.setCaching(1);
        scanTable(t, scan, sleepTime, maxRowsToScan);
      });
    }

    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    // Five matches hbase.slow.query.znode.limit from setUpBeforeClass. The wait ends only once
    // five scans are tracked, and the check below needs more threads than that, so at least six
    // scan threads are started, or one per available processor if that is more.
    while (slowQueryTrackerHM.getSlowQueryIds().size() < 5) {
      Thread.sleep(1000);
    }
    List<SlowQueryInfo> slowQuerys = admin.getSlowQuery();
    // With the znode limit at 5, the admin listing must return fewer queries than scan threads
    // were started.
    Assert.assertTrue(slowQuerys.size() < nThreads);

    executorService.shutdownNow();
    executorService.awaitTermination(1, TimeUnit.MINUTES);
  }

  /**
   * Here we are setting up a query with 11 OR-ed filters on the same column. We want to test
   * the size limit on the stored slow query details: the details are expected to be truncated
   * and to report the total length of the original query.
   *
   * @throws Exception
   */
  @Test
  public void testSlowQueryFilterSizeDataLimit() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    Table t = TEST_UTIL.createTable(tableDesc, null);
    TEST_UTIL.waitTableAvailable(tableName);
    for (int i = 1; i < 10; i++) {
      Put put = new Put(Bytes.toBytes(String.valueOf(100 * i)));
      put.addColumn(FAMILY, Bytes.toBytes("a"), Bytes.toBytes("aa"));
      t.put(put);
    }
    // to make query to get slow query results
    long sleepTime = 5;
    Scan scan = new Scan();
    scan.setCaching(1);
    // ORing 11 Filters
    FilterList orFilter = new FilterList(FilterList.Operator.MUST_PASS_ONE);
    SingleColumnValueFilter nameFilter = new SingleColumnValueFilter(FAMILY, Bytes.toBytes("a"),
            CompareFilter.CompareOp.EQUAL, Bytes.toBytes("aa"));
    nameFilter.setFilterIfMissing(true);
    orFilter.addFilter(nameFilter);
    int filterCount = 10;
    for (int i = 0; i < filterCount; i++) {
      nameFilter = new SingleColumnValueFilter(FAMILY, Bytes.toBytes("a"),
              CompareFilter.CompareOp.EQUAL, Bytes.toBytes(getSaltString(100)));
      nameFilter.setFilterIfMissing(true);
      orFilter.addFilter(nameFilter);
    }
    scan.setFilter(orFilter);
    ResultScanner scanner = t.getScanner(scan);
    int rowCount = 0;
    // Scanning the Table with a delay per row, stopping once rowCount > 2
    for (Result result = scanner.next(); (result != null); result = scanner.next()) {
      byte[] row = result.getRow();
      try {
        Thread.sleep(sleepTime * 1000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      rowCount++;
      if (rowCount > 2) {
        break;
      }
    }
    // One slow query is expected at the master
    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    slowQueryTrackerHM.getSlowQueryData().forEach(q -> {
      Assert.assertEquals(q.getTableName(), tableName.getNameAsString());
      LOG.info(q.getQueryDetails());
      Assert.assertTrue(q.getQueryDetails().contains("\"caching\":1"));
      // Each of the ten extra filters carries a 100-char random value, so the serialized scan is
      // far over the 200-char content limit set in setUpBeforeClass. 1575 is the full length of
      // this exact filter list, so changing the filter count, value size or filter type changes
      // the expected total.
      Assert.assertTrue(q.getQueryDetails().contains("truncated, total=1575 chars"));
      // Truncation must keep the stored details well under the untruncated 1575 chars.
      Assert.assertTrue(q.getQueryDetails().length() < 800);
    });
    scanner.close();
  }

  /**
   *  Get Abort Slow Query Status API test. After Query has been aborted in following order.
   *
   * 1.) Query Scheduled
   * 2.) Slow Query identified
   * 3.) Abort slow query request been received.
   * 4.) Fetch abort slow query status API test, which gives In-Progress as result.
   * 5.) Once the scan has been interrupted, fetch abort slow query status API again,
   *     which gives Completed as result status.
   *
   */
  @Test
  public void testAbortSlowQueryStatusApi() throws Exception {
    Table t = admin.getConnection().getTable(tableName);
    // to make query to get slow query results
    long sleepTime = 15;
    Scan scan = new Scan();
    scan.setCaching(1);
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Future<Exception> future = executorService.submit(() -> {
      Exception ex = null;
      ResultScanner scanner = null;
      try {
        scanner = t.getScanner(scan);
        for (Result result = scanner.next(); (result != null); result = scanner.next()) {
          byte[] row = result.getRow();
          try {
            Thread.sleep(sleepTime * 1000);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }
      } catch (IOException e) {
        ex = e;
      }
      return ex;
    });

    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    while (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
      Thread.sleep(1000);
    }

    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    ArrayList<Long> slowQueries = new ArrayList<>(slowQueryTrackerHM.getSlowQueryIds());
    admin.abortSlowQueries(slowQueries);
    // The status is read right after the abort. The client is sleeping 15 s between rows, so the
    // scan has not yet returned to the server to be interrupted, and the status is still
    // "In-Progress".
    AbortedSlowQueryStatus abortedSlowQueryStatus =  admin.getAbortedSlowQueryStatus(slowQueries);
    List<AbortedSlowQueryStatus.QueryStatus> queryStatusList = abortedSlowQueryStatus.getQueryStatusList();
    Assert.assertEquals(1, queryStatusList.size());
    Assert.assertEquals("In-Progress", queryStatusList.get(0).getStatus());
    Exception result = future.get();
    Assert.assertNotNull(result);
    Assert.assertTrue(result.getMessage().contains("Interrupting the scan request, this query is already aborted by administrator"));
    // future.get() returned only after the client saw the abort error, so the status must now be
    // "Completed".
    abortedSlowQueryStatus = admin.getAbortedSlowQueryStatus(slowQueries);
    queryStatusList = abortedSlowQueryStatus.getQueryStatusList();
    Assert.assertEquals(1, queryStatusList.size());
    Assert.assertEquals("Completed", queryStatusList.get(0).getStatus());
    executorService.shutdownNow();
  }

  /**
   * Test be to verify Slow Query API.
   *
   * Verifying getSlowQuery API by filtering based on different attributes and validating the
   * slow query data with the received filtered slow query data.
   *
   * @throws Exception
   */
  @Test
  public void testGetSlowQueryApi() throws Exception {
    Table t = admin.getConnection().getTable(tableName);
    Table t2 = admin.getConnection().getTable(tableName2);
    // to make query to get slow query results
    long sleepTime = 10;
    int maxRowsToScan = 100;
    Scan scan1 = new Scan();
    // Two scans on tableName and one on tableName2 give the 2 and 1 counts asserted below.
    ExecutorService executorService = Executors.newFixedThreadPool(3);
    // triggering table scan to get 3 slow queries
    executorService.execute(() -> {
      scan1.setCaching(1);
      scanTable(t, scan1, sleepTime, maxRowsToScan);
    });
    Scan scan2 = new Scan();
    executorService.execute(() -> {
      scan2.setCaching(1);
      scanTable(t2, scan2, sleepTime, maxRowsToScan);
    });
    Scan scan3 = new Scan();
    executorService.execute(() -> {
      scan3.setCaching(1);
      scanTable(t, scan3, sleepTime, maxRowsToScan);
    });

    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    // Poll each second until all three scans are tracked by the master.
    while(slowQueryTrackerHM.getSlowQueryIds().size() < 3) {
      Thread.sleep(1000);
    }
    List<SlowQueryInfo> slowQuerys = admin.getSlowQuery();
    Assert.assertEquals(3, slowQuerys.size());

    // Get slow query By Table Name
    List<String> tables = new ArrayList<>();
    tables.add(tableName.getNameAsString());
    slowQuerys = admin.getSlowQueryByTable(tables);
    Assert.assertEquals(2, slowQuerys.size());
    slowQuerys.forEach(q->Assert.assertEquals(q.getTableName(), tableName.getNameAsString()));

    tables = new ArrayList<>();
    tables.add(tableName2.getNameAsString());
    slowQuerys = admin.getSlowQueryByTable(tables);
    Assert.assertEquals(1, slowQuerys.size());
    slowQuerys.forEach(q->Assert.assertEquals(q.getTableName(), tableName2.getNameAsString()));

    tables = new ArrayList<>();
    tables.add("unknown");
    slowQuerys = admin.getSlowQueryByTable(tables);
    Assert.assertEquals(0, slowQuerys.size());

    tables = new ArrayList<>();
    tables.add(tableName2.getNameAsString());
    tables.add(tableName.getNameAsString());
    slowQuerys = admin.getSlowQueryByTable(tables);
    // Listing both tables returns the queries of either table, 2 + 1 = 3.
    Assert.assertEquals(3, slowQuerys.size());
    Set<String> queryIds = slowQuerys.stream().map(q->q.getTableName()).collect(Collectors.toSet());
    Assert.assertTrue(queryIds.contains(tableName.getNameAsString()));
    Assert.assertTrue(queryIds.contains(tableName2.getNameAsString()));

    String ip = InetAddress.getLocalHost().getHostAddress();
    List<String> clientIps = new ArrayList<>();
    clientIps.add(ip);
    slowQuerys = admin.getSlowQueryByClientIp(clientIps);
    Assert.assertEquals(3, slowQuerys.size());
    slowQuerys.forEach(q->Assert.assertEquals(q.getClientIp(), ip));

    clientIps = new ArrayList<>();
    // No client in this test uses this address, so nothing matches.
    clientIps.add("203.0.113.4");
    slowQuerys = admin.getSlowQueryByClientIp(clientIps);
    Assert.assertEquals(0, slowQuerys.size());

    clientIps = new ArrayList<>();
    clientIps.add(ip);
    clientIps.add("203.0.113.4");
    slowQuerys = admin.getSlowQueryByClientIp(clientIps);
    // Several addresses are matched as alternatives: one matching address is enough for all three
    // queries to be returned.
    Assert.assertEquals(3, slowQuerys.size());
    slowQuerys.forEach(q->Assert.assertEquals(q.getClientIp(), ip));

    executorService.shutdownNow();
    executorService.awaitTermination(1, TimeUnit.MINUTES);
  }

  // Scans with a pause of sleepTime seconds after each row. It stops after maxRowsToScan rows, at
  // end of table, on interrupt or on an IOException. Errors are swallowed, so shutdownNow can stop
  // the workers without failing the test.
  private static void scanTable(Table t, Scan scan, long sleepTime, int maxRowsToScan) {
    try (ResultScanner scanner = t.getScanner(scan)) {
      int rowCount = 0;
      for (Result result = scanner.next(); (result != null); result = scanner.next()) {
        try {
          Thread.sleep(sleepTime * 1000);
        } catch (InterruptedException e) {
          break;
        }
        rowCount++;
        if (rowCount >= maxRowsToScan) {
          break;
        }
      }
    } catch (IOException e) {
    }
  }


  /**
   * Here we are setting a table level threshold of 20 seconds and checking that the slow query is
   * identified based on that threshold for the table. The client sleeps 8 seconds per row, so the
   * query is expected to be identified as slow after 4 rows have been read.
   *
   * @throws Exception
   */
  @Test
  public void testSlowQueryIdentificationAtTableLevelThreshold() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName).setValue("hbase.slow.query.check.threshold", "20000")
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    // This is the same layout with nine split keys: rows "100".."900" each fall in their own
    // region, e.g. "500" between "50" and "60".
    Table t = TEST_UTIL.createTable(tableDesc, new byte[][]{
            "10".getBytes(), "20".getBytes(), "30".getBytes(), "40".getBytes(),
            "50".getBytes(), "60".getBytes(), "70".getBytes(), "80".getBytes(), "90".getBytes()});
    TEST_UTIL.waitTableAvailable(tableName);
    for (int i = 1; i < 10; i++) {
      Put put = new Put(Bytes.toBytes(String.valueOf(100 * i)));
      put.addColumn(FAMILY, Bytes.toBytes("c0"), Bytes.toBytes("i"));
      t.put(put);
    }

    // to make query to get slow query results
    long sleepTime = 8;

    Scan scan = new Scan();
    scan.setCaching(1);
    AtomicInteger rowCount = new AtomicInteger();
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    Future<Exception> future = executorService.submit(() -> {
      Exception ex = null;
      ResultScanner scanner = null;
      try {
        scanner = t.getScanner(scan);
        for (Result result = scanner.next(); (result != null); result = scanner.next()) {
          byte[] row = result.getRow();
          rowCount.incrementAndGet();
          String key = Bytes.toString(row);
          try {
            Thread.sleep(sleepTime * 1000);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          result.listCells();
        }
      } catch (IOException e) {
        ex = e;
      }

      return ex;
    });
    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    while (slowQueryTrackerHM.getSlowQueryIds().isEmpty()) {
      Thread.sleep(1000);
    }
    // The table threshold is 20000 ms and the client sleeps 8 s after each row, so rows come back
    // at about 0, 8, 16 and 24 s. The fourth next() is the first call past the 20 s mark, which is
    // why exactly four rows are counted once the master sees the query.
    Assert.assertEquals(4, rowCount.get());
    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    admin.abortSlowQueries(new ArrayList<>(slowQueryTrackerHM.getSlowQueryIds()));
    Exception result = future.get();
    Assert.assertNotNull(result);
    Assert.assertTrue(result.getMessage().contains("Interrupting the scan request, this query is already aborted by administrator"));
    executorService.shutdownNow();
  }

  // Returns a random string of exactly size chars drawn from upper-case letters and digits only. A
  // size of 0 or less gives an empty string. A fresh Random is made on every call.
  public static String getSaltString(int size) {
    String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    StringBuilder salt = new StringBuilder();
    Random rnd = new Random();
    while (salt.length() < size) { // length of the random string.
      // nextFloat() is below 1.0, so the index stays in 0..35 for the 36 characters.
      int index = (int) (rnd.nextFloat() * SALTCHARS.length());
      salt.append(SALTCHARS.charAt(index));
    }
    String saltStr = salt.toString();
    return saltStr;
  }

  /**
   * Slow query checks are skipped for system tables, so a slow scan on the meta table
   * must not produce any slow query.
   *
   * @throws Exception
   */
  @Test
  public void testSlowQueryIdentificationSkippedForSystemTables() throws Exception {
    final SlowQueryTracker slowQueryTracker =
            TEST_UTIL.getHBaseCluster().getRegionServer(0).getSlowQueryTracker();
    try {
      // Earlier tests may still be removing their slow query znodes, so wait up to 180000 ms (3
      // minutes) for the region server tracker to empty before measuring.
      TEST_UTIL.waitFor(180000, new Waiter.ExplainingPredicate<Exception>() {
        @Override
        public boolean evaluate() {
          return slowQueryTracker.getSlowQueryIds().isEmpty();
        }
        @Override
        public String explainFailure() {
          return "slow query ZNodes are not cleared";
        }
      });
    } catch (Exception e) {
      throw new IOException(e);
    }
    Assert.assertEquals("Slow Query nodes already exist", 0, slowQueryTracker.getSlowQueryIds().size());
    // hbase:meta is a system table, so even a 10 s pause per row must not produce a slow query.
    Table t = admin.getConnection().getTable(TableName.META_TABLE_NAME);
    // to make query to get slow query results
    long sleepTime = 10;
    Scan scan = new Scan();
    scan.setCaching(1);
    ResultScanner scanner = t.getScanner(scan);
    int rowCount = 0;
    // Scanning the Table with a delay per row, stopping once rowCount > 3
    for (Result result = scanner.next(); (result != null); result = scanner.next()) {
      try {
        Thread.sleep(sleepTime * 1000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      rowCount++;
      if (rowCount > 3) {
        break;
      }
    }
    // No slow query is expected for the meta table
    Assert.assertEquals(0, slowQueryTracker.getSlowQueryIds().size());

    scanner.close();
  }

  /**
   * Test validations at Table Level for threshold passed.
   *
   * @throws Exception
   */
  @Test
  public void testSlowQueryValidationsAtTableLevel() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName).setValue("hbase.slow.query.check.threshold", "200")
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    Table t = TEST_UTIL.createTable(tableDesc, new byte[][]{
            "10".getBytes(), "20".getBytes(), "30".getBytes(), "40".getBytes(),
            "50".getBytes(), "60".getBytes(), "70".getBytes(), "80".getBytes(), "90".getBytes()});
    TEST_UTIL.waitTableAvailable(tableName);
    // A threshold below 1000 ms is stored as "1000": here 200 is raised, and modifyTable below
    // applies the same floor to 10.
    Assert.assertEquals("1000", t.getDescriptor().getValue("hbase.slow.query.check.threshold"));
    TEST_UTIL.deleteTable(tableName);
    tableName = TableName.valueOf(name.getMethodName());
    tableDesc = TableDescriptorBuilder.newBuilder(tableName).setValue("hbase.slow.query.check.threshold", "aaa")
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    t = TEST_UTIL.createTable(tableDesc, new byte[][]{
            "10".getBytes(), "20".getBytes(), "30".getBytes(), "40".getBytes(),"50".getBytes(),
            "60".getBytes(), "70".getBytes(), "80".getBytes(), "90".getBytes()});
    TEST_UTIL.waitTableAvailable(tableName);
    // A non-numeric threshold is dropped from the descriptor rather than kept, so getValue returns
    // null.
    Assert.assertNull(t.getDescriptor().getValue("hbase.slow.query.check.threshold"));

    tableDesc = TableDescriptorBuilder.newBuilder(tableName).setValue("hbase.slow.query.check.threshold", "10")
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    admin.modifyTable(tableDesc);
    Assert.assertEquals("1000", admin.getDescriptor(tableName).getValue("hbase.slow.query.check.threshold"));
    tableDesc = TableDescriptorBuilder.newBuilder(tableName).setValue("hbase.slow.query.check.threshold", "a")
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    admin.modifyTable(tableDesc);
    Assert.assertNull(admin.getDescriptor(tableName).getValue("hbase.slow.query.check.threshold"));
  }

  /**
   * This test to validate the slow query zNodes validations stored in creation, updation, deletion and processing of list of slow queries.
   * Validation should not fail with useless znode creation ( which does not have slow query id) as Slow query id and which are not
   * processable.
   *
   * @throws Exception
   */
  @Test
  public void testSlowZNodesValidation() throws Exception {
    final ZKWatcher zk = TEST_UTIL.getZooKeeperWatcher();
    // A slow query znode with no content must be ignored by both trackers, even though its name is
    // numeric.
    String slowQueryZnode = ZNodePaths.joinZNode(zk.getZNodePaths().slowQueryZNode, String.valueOf("123456789"));
    ZKUtil.createWithParents(zk, slowQueryZnode);
    // This gives the ZooKeeper watchers time to react before checking.
    Thread.sleep(2000);
    // Verifying in RS level
    SlowQueryTracker slowQueryTracker =
            TEST_UTIL.getHBaseCluster().getRegionServer(0).getSlowQueryTracker();
    Assert.assertEquals(0, slowQueryTracker.getSlowQueryIds().size());
    // Verifying in HM level
    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    Assert.assertEquals(0, slowQueryTrackerHM.getSlowQueryIds().size());

    // A non-numeric name must be ignored as well.
    slowQueryZnode = ZNodePaths.joinZNode(zk.getZNodePaths().slowQueryZNode, String.valueOf("aa"));
    ZKUtil.createWithParents(zk, slowQueryZnode);
    Thread.sleep(2000);
    // Verifying in RS level
    Assert.assertEquals(0, slowQueryTracker.getSlowQueryIds().size());
    // Verifying in HM level
    Assert.assertEquals(0, slowQueryTrackerHM.getSlowQueryIds().size());

    // An abort znode with a non-numeric name must not enter either aborted-query set. tearDown
    // removes only znodes whose ids the master tracker holds, so these znodes stay in place for
    // later tests.
    String abortedQueryZnode = ZNodePaths.joinZNode(zk.getZNodePaths().slowQueryAbortZNode, String.valueOf("aa"));
    ZKUtil.createWithParents(zk, abortedQueryZnode);
    Thread.sleep(2000);
    Assert.assertEquals(0, TEST_UTIL.getHBaseCluster().getMaster().getAbortedSlowQueryTracker().getAbortedQuerySet().size());
    Assert.assertEquals(0, TEST_UTIL.getHBaseCluster().getRegionServer(0).getAbortedSlowQueryTracker().getAbortedQuerySet().size());

  }

  /**
   * Test to validate the dynamic configuration changes like update at the configuration level, we update at onconfigurationchange()
   * and at table level we update at loadtable configurations.
   *
   * @throws Exception
   */
  @Test
  public void  testDynamicConfigUpdate() throws Exception {
    // validations at cluster configurations
    HRegionServer rs1 = TEST_UTIL.getHBaseCluster().getRegionServer(0);
    Configuration oldConf = rs1.getConfiguration();
    Configuration conf = new Configuration(oldConf);
    conf.setLong("hbase.slow.query.check.threshold", 5000);
    conf.setLong("hbase.slow.query.znode.content.limit", 900);
    conf.setLong("hbase.slow.query.znode.limit", 500);
    rs1.onConfigurationChange(conf);
    RSRpcServices rsRpcServices = rs1.getRSRpcServices();
    // The triple holds the threshold in ms, the znode content limit and the znode limit, in that
    // order.
    Triple<Long, Integer, Integer> slowQueryParameters = rsRpcServices.getSlowQueryParameters();
    Assert.assertNotNull(slowQueryParameters);
    long first = (Long) slowQueryParameters.getFirst();
    Assert.assertEquals(5000, first);
    // The second and third values are Integer even though they were set with setLong.
    long second = (Integer) slowQueryParameters.getSecond();
    Assert.assertEquals(900, second);
    long third = (Integer) slowQueryParameters.getThird();
    Assert.assertEquals(500, third);

    conf.setLong("hbase.slow.query.check.threshold", 50);
    rs1.onConfigurationChange(conf);
    slowQueryParameters = rsRpcServices.getSlowQueryParameters();
    Assert.assertNotNull(slowQueryParameters);
    first = (Long) slowQueryParameters.getFirst();
    // 50 ms is below the 1000 ms floor, so the stored threshold becomes 1000.
    Assert.assertEquals(1000, first);

    // A non-numeric threshold must leave the previous value of 1000 in place. Any exception from
    // the change is ignored, so only the stored value is checked.
    conf.set("hbase.slow.query.check.threshold", "aa");
    try {
      rsRpcServices.onConfigurationChange(conf);
    } catch (Exception e) {

    }
    slowQueryParameters = rsRpcServices.getSlowQueryParameters();
    Assert.assertNotNull(slowQueryParameters);
    first = (Long) slowQueryParameters.getFirst();
    Assert.assertEquals(1000, first);

    // This restores the region server's original settings for later tests.
    rsRpcServices.onConfigurationChange(oldConf);

    // table level validations
    TableName tableName = TableName.valueOf(name.getMethodName());
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableName)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    TEST_UTIL.createTable(tableDesc, new byte[][]{
            "10".getBytes(), "20".getBytes(), "30".getBytes(), "40".getBytes(), "50".getBytes(),
            "60".getBytes(), "70".getBytes(), "80".getBytes(), "90".getBytes()});
    TEST_UTIL.waitTableAvailable(tableName);
    List<HRegion> regions = rs1.getRegions();
    HRegion hRegion = null;
    // Find a region of the new table hosted on region server 0. The assert below requires at least
    // one.
    for (HRegion region : regions) {
      if(region.getTableDescriptor().getTableName().equals(tableName)) {
        hRegion = region;
        break;
      }
    }
    Assert.assertNotNull("All are system tables only", hRegion);
    Configuration oldRegionConf = hRegion.getReadOnlyConfiguration();
    conf = new Configuration(oldRegionConf);
    conf.setLong("hbase.slow.query.check.threshold", 6000);
    conf.setLong("hbase.slow.query.znode.content.limit", 800);
    conf.setLong("hbase.slow.query.znode.limit", 600);
    hRegion.onConfigurationChange(conf);
    hRegion.loadSlowQueryConfigurations(true,conf);
    slowQueryParameters = hRegion.getSlowQueryParameters();
    Assert.assertNotNull(slowQueryParameters);
    first = (Long) slowQueryParameters.getFirst();
    Assert.assertEquals(6000, first);
    second = (Integer) slowQueryParameters.getSecond();
    Assert.assertEquals(800, second);
    third = (Integer) slowQueryParameters.getThird();
    Assert.assertEquals(600, third);

    conf.setLong("hbase.slow.query.check.threshold", 500);
    hRegion.onConfigurationChange(conf);
    hRegion.loadSlowQueryConfigurations(true,conf);
    slowQueryParameters = hRegion.getSlowQueryParameters();
    Assert.assertNotNull(slowQueryParameters);
    first = (Long) slowQueryParameters.getFirst();
    // 500 ms is below the floor, so the region threshold is also raised to 1000.
    Assert.assertEquals(1000, first);

    conf.set("hbase.slow.query.check.threshold", "aa");
    try {
      hRegion.onConfigurationChange(conf);
      hRegion.loadSlowQueryConfigurations(true,conf);
    } catch (Exception e) {

    }
    slowQueryParameters = hRegion.getSlowQueryParameters();
    Assert.assertNotNull(slowQueryParameters);
    first = (Long) slowQueryParameters.getFirst();
    // As at server level, a non-numeric value keeps the previous 1000.
    Assert.assertEquals(1000, first);
    hRegion.onConfigurationChange(oldRegionConf);
  }

  /**
   * To make sure from one scanner object , we should be able to use across scan rpc call and it can used
   * in next scan calls also.
   *
   * Below test case asserting that scan object can used across and also can be reused for next scan same query must also
   * identify again and add to slow query succesfully.
   * @throws Exception
   */
  @Test
  public void testSlowQueryWithScanObjectReuse() throws Exception {
    Table t = admin.getConnection().getTable(tableName);
    // to make query to get slow query results
    long sleepTime = 5;
    Scan scan = new Scan();
    scan.setCaching(1);
    ResultScanner scanner = t.getScanner(scan);
    int rowCount = 0;
    // Scanning the Table with a delay per row, stopping once rowCount > 2
    for (Result result = scanner.next(); (result != null); result = scanner.next()) {
      byte[] row = result.getRow();
      try {
        Thread.sleep(sleepTime * 1000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      rowCount++;
      if (rowCount > 2) {
        break;
      }
    }
    // One slow query is expected from the objective
    SlowQueryTracker slowQueryTracker =
            TEST_UTIL.getHBaseCluster().getRegionServer(0).getSlowQueryTracker();
    Assert.assertEquals(1, slowQueryTracker.getSlowQueryIds().size());
    // One slow query is expected at the master as well
    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    Assert.assertEquals(1, slowQueryTrackerHM.getSlowQueryIds().size());
    String ip = InetAddress.getLocalHost().getHostAddress();
    slowQueryTrackerHM.getSlowQueryData()
            .forEach(q -> {
              Assert.assertEquals(q.getTableName(), tableName.getNameAsString());
              Assert.assertEquals(q.getClientIp(), ip);
              Assert.assertTrue(q.getQueryDetails().contains("\"caching\":1"));
            });
    scanner.close();
    // The Scan object from the first scan is passed again unchanged.
    scanner = t.getScanner(scan);
    rowCount = 0;
    // Scanning the Table with a delay per row, stopping once rowCount > 2
    for (Result result = scanner.next(); (result != null); result = scanner.next()) {
      byte[] row = result.getRow();
      try {
        Thread.sleep(sleepTime * 1000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      rowCount++;
      if (rowCount > 2) {
        break;
      }
    }

    // Reusing the same Scan object must register a second, separate slow query. The first one is
    // still tracked, because nothing deletes its znode between the two scans.
    Assert.assertEquals(2, slowQueryTracker.getSlowQueryIds().size());
    slowQueryTrackerHM.getSlowQueryData()
            .forEach(q -> {
              Assert.assertEquals(q.getTableName(), tableName.getNameAsString());
              Assert.assertEquals(q.getClientIp(), ip);
              Assert.assertTrue(q.getQueryDetails().contains("\"caching\":1"));
            });

    scanner.close();
  }

  @Test
  public void testGetSlowQueryApiByUserName() throws Exception {
    Table t = admin.getConnection().getTable(tableName);
    Table t2 = admin.getConnection().getTable(tableName2);
    // to make query to get slow query results
    long sleepTime = 10;
    int maxRowsToScan = 100;
    Scan scan1 = new Scan();
    ExecutorService executorService = Executors.newFixedThreadPool(3);
    // triggering table scan to get 3 slow queries
    executorService.execute(() -> {
      scan1.setCaching(1);
      scanTable(t, scan1, sleepTime, maxRowsToScan);
    });
    Scan scan2 = new Scan();
    executorService.execute(() -> {
      scan2.setCaching(1);
      scanTable(t2, scan2, sleepTime, maxRowsToScan);
    });
    Scan scan3 = new Scan();
    executorService.execute(() -> {
      scan3.setCaching(1);
      scanTable(t, scan3, sleepTime, maxRowsToScan);
    });

    SlowQueryTracker slowQueryTrackerHM =
            TEST_UTIL.getHBaseCluster().getMaster().getSlowQueryTracker();
    while(slowQueryTrackerHM.getSlowQueryIds().size() < 3) {
      Thread.sleep(1000);
    }
    List<SlowQueryInfo> slowQuerys = admin.getSlowQuery();
    Assert.assertEquals(3, slowQuerys.size());

    List<String> userNames = new ArrayList<>();
    // All three scans run as the current test user, so filtering by its short name returns all
    // three.
    String userName = UserProvider.instantiate(TEST_UTIL.getConfiguration()).getCurrent().getShortName();
    userNames.add(userName);
    slowQuerys = admin.getSlowQueryByUserName(userNames);
    Assert.assertEquals(3, slowQuerys.size());
    slowQuerys.forEach(q->Assert.assertEquals(q.getUserName(), userName));

    userNames = new ArrayList<>();
    userNames.add("unknown");
    slowQuerys = admin.getSlowQueryByUserName(userNames);
    Assert.assertEquals(0, slowQuerys.size());

    executorService.shutdownNow();
    executorService.awaitTermination(1, TimeUnit.MINUTES);
  }

}
