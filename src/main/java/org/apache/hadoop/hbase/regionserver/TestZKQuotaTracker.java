/*
 * Checks that a region-server coprocessor blocks writes while a ZooKeeper alarm znode reads
 * "true". setUpBeforeClass loads ZKQuotaTrackerCoProcessor, starts a mini cluster and writes
 * "false" to the quotaAlarm znode. Each test does one kind of write (put, delete, checkAndPut,
 * checkAndDelete, increment, append or WAL roll) once with the alarm off and expects success. It
 * then writes "true" through the shared watcher and expects the same operation to throw. tearDown
 * writes "false" again and closes the table that tableCreation recorded, so the alarm and the
 * table handle do not carry over into the next test.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKQuotaTrackerCoProcessor;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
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
 * Verifies that write operations are rejected while the ZooKeeper quota alarm is set.
 */
@Category({ RegionServerTests.class, MediumTests.class })
public class TestZKQuotaTracker {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestZKQuotaTracker.class);

  private static final Logger LOG = LoggerFactory.getLogger(TestZKQuotaTracker.class);

  // Null until setUpBeforeClass builds it from conf; every test uses this single mini cluster.
  private static HBaseTestingUtility TEST_UTIL = null;
  // Created when the class loads so setUpBeforeClass can add the coprocessor settings before the
  // testing utility reads them.
  private static Configuration conf = HBaseConfiguration.create();
  // Watcher of region server 0; every test writes the quotaAlarm znode through it.
  private static ZKWatcher zooKeeper = null;

  // Supplies the running test's method name, which the tests use as the table name so each test
  // gets its own table.
  @Rule
  public TestName name = new TestName();

  // The table handle created by the current test, closed after the test.
  private Table createdTable = null;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Load the quota tracker coprocessor on region servers and regions.
    conf.setStrings("hbase.coprocessor.regionserver.classes",
      new String[] { ZKQuotaTrackerCoProcessor.class.getName() });
    // The coprocessor is registered at both levels because a WAL roll is a request to the region
    // server, while puts, deletes and the other data operations reach regions.
    conf.setStrings("hbase.coprocessor.region.classes",
      new String[] { ZKQuotaTrackerCoProcessor.class.getName() });
    // Set the retries down so fails faster.
    conf.setInt("hbase.client.retries.number", 5);
    TEST_UTIL = new HBaseTestingUtility(conf);
    TEST_UTIL.startMiniCluster();
    // Read only after startMiniCluster, since region server 0 exists only once the cluster is up.
    zooKeeper =
        TEST_UTIL.getMiniHBaseCluster().getRegionServer(0).getZooKeeper();
    // Starting with the alarm off lets the first half of each test expect success.
    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("false"));
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @After
  public void tearDown() throws Exception {
    // Without this reset, the "true" written by one test would make the first, alarm-off phase of
    // the next test fail.
    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("false"));
    // Null for testWallRollIfQuotaFull, which creates no table.
    if (createdTable != null) {
      createdTable.close();
      createdTable = null;
    }
  }

  @Test
  public void testDataPutIfQuotaFull() throws Exception {

    TableName tableName = TableName.valueOf(name.getMethodName());
    Table t = tableCreation(tableName);
    try {
      Put put = new Put(Bytes.toBytes("row1"));
      // The value is the row key; CATALOG_FAMILY is used because it is the only family that
      // tableCreation adds.
      put.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, put.getRow());
      t.put(put);
    } catch (Exception e) {
      Assert.fail("Data insertion failed even quota is not full");
    }

    // From here on the coprocessor is expected to see the alarm as set.
    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("true"));

    try {
      Put put = new Put(Bytes.toBytes("row2"));
      put.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, put.getRow());
      t.put(put);
      // Assert.fail throws an AssertionError, which catch (Exception) does not catch, so a put
      // that succeeds fails the test instead of reaching the message check.
      Assert.fail("Data insertion succeed even quota is full");
    } catch (Exception e) {
      // Only an exception whose message carries the quota text counts; any other failure also
      // fails the test.
      Assert.assertTrue("some Other Exception caught",
        e.getMessage().contains("Zookeeper quota is full, operation is not allowed."));
    }

  }

  @Test
  public void testWallRollIfQuotaFull() throws Exception {

    try {
      // Rolls the WAL of region server 0, the same server whose watcher sets the alarm.
      TEST_UTIL.getAdmin().rollWALWriter(TEST_UTIL.getMiniHBaseCluster()
        .getRegionServer(0).getServerName());
    } catch (Exception e) {
      Assert.fail("wal file roll is failed even quota is not full");
    }

    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("true"));

    try {
      TEST_UTIL.getAdmin().rollWALWriter(TEST_UTIL.getMiniHBaseCluster()
        .getRegionServer(0).getServerName());
      Assert.fail("wal file roll is success even quota is full");
    } catch (Exception e) {
      Assert.assertTrue("some Other Exception caught",
        e.getMessage().contains("Zookeeper quota is full, operation is not allowed."));
    }
  }

  @Test
  public void testDataDeleteIfQuotaFull() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    Table t = tableCreation(tableName);

    try {
      Delete dd = new Delete(Bytes.toBytes("row1"));
      // The table is empty, so this delete removes nothing; only the absence of an exception is
      // checked.
      t.delete(dd);
    } catch (Exception e) {
      Assert.fail("Data deletion failed even quota is not full");
    }

    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("true"));

    try {
      // Deletes the same row again; the only thing that is expected to differ is the alarm.
      Delete dd = new Delete(Bytes.toBytes("row1"));
      t.delete(dd);
      Assert.fail("Data Deletion succeed even quota is full");
    } catch (Exception e) {
      Assert.assertTrue("some Other Exception caught",
        e.getMessage().contains("Zookeeper quota is full, operation is not allowed."));
    }

  }

  // Builds a table with the single family CATALOG_FAMILY and records it in createdTable so
  // tearDown closes it. It waits until the table is available before returning, so the first write
  // does not hit a region that is still opening.
  private Table tableCreation(TableName tableName) throws IOException, InterruptedException {
    HTableDescriptor table = new HTableDescriptor(tableName);
    table.addFamily(new HColumnDescriptor(HConstants.CATALOG_FAMILY));
    // The cast selects the overload that takes split keys; passing null gives no split points.
    Table t = TEST_UTIL.createTable(table, (byte[][]) null);
    createdTable = t;
    TEST_UTIL.waitTableAvailable(tableName);
    return t;
  }

  @Test
  public void testDataCheckAndPutIfQuotaFull()
      throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    Table t = tableCreation(tableName);
    Put put = new Put(Bytes.toBytes("row1"));
    try {
      put.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, put.getRow());
      // Stores "row1" as the cell value so that the checkAndPut below compares "row1" with "row1",
      // finds a match and applies the put.
      t.put(put);
      t.checkAndPut(Bytes.toBytes("row1"), HConstants.CATALOG_FAMILY,
        HConstants.REGIONINFO_QUALIFIER, put.getRow(), put);
    } catch (Exception e) {
      Assert.fail("CheckAndPut failed even quota is not full");
    }

    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("true"));

    try {
      // The check would match again, so only the alarm can make this call fail.
      t.checkAndPut(Bytes.toBytes("row1"), HConstants.CATALOG_FAMILY,
        HConstants.REGIONINFO_QUALIFIER, put.getRow(), put);
      Assert.fail("CheckAndPut succeed even quota is full");
    } catch (Exception e) {
      Assert.assertTrue("some Other Exception caught",
        e.getMessage().contains("Zookeeper quota is full, operation is not allowed."));
    }

  }

  @Test
  public void testDataCheckAndDeleteIfQuotaFull()
      throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    Table t = tableCreation(tableName);
    Put put = new Put(Bytes.toBytes("row1"));
    Delete dd = new Delete(Bytes.toBytes("row1"));
    try {
      // Clears row1 first. The checkAndDelete below then finds no cell equal to "row1", so it
      // returns false instead of throwing.
      t.delete(dd);
      t.checkAndDelete(Bytes.toBytes("row1"), HConstants.CATALOG_FAMILY,
        HConstants.REGIONINFO_QUALIFIER, dd.getRow(), dd);
    } catch (Exception e) {
      Assert.fail("CheckAndDelete failed even quota is not full");
    }

    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("true"));

    try {
      t.checkAndDelete(Bytes.toBytes("row1"), HConstants.CATALOG_FAMILY,
        HConstants.REGIONINFO_QUALIFIER, dd.getRow(), dd);
      Assert.fail("CheckAndDelete succeed even quota is full");
    } catch (Exception e) {
      // Unlike the other tests, this one accepts any exception whose message contains "Failed 1
      // action" rather than the quota text.
      Assert.assertTrue("some Other Exception caught",
        e.getMessage().contains("Failed 1 action"));
    }

  }

  @Test
  public void testIncrementIfQuotaFull() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    Table t = tableCreation(tableName);
    try {
      // The cell does not exist yet, so the counter goes from 0 to 1.
      t.incrementColumnValue(Bytes.toBytes("row1"), HConstants.CATALOG_FAMILY,
        HConstants.REGIONINFO_QUALIFIER, 1);
    } catch (Exception e) {
      Assert.fail("Increment failed even quota is not full");
    }

    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("true"));

    try {
      t.incrementColumnValue(Bytes.toBytes("row1"), HConstants.CATALOG_FAMILY,
        HConstants.REGIONINFO_QUALIFIER, 1);
      Assert.fail("Increment succeed even quota is full");
    } catch (Exception e) {
      Assert.assertTrue("some Other Exception caught",
        e.getMessage().contains("Zookeeper quota is full, operation is not allowed."));
    }

  }

  @Test
  public void testDataAppendIfQuotaFull() throws Exception {
    TableName tableName = TableName.valueOf(name.getMethodName());
    Table t = tableCreation(tableName);

    try {
      Put put = new Put(Bytes.toBytes("row1"));
      put.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, put.getRow());
      // Seeds the cell with "row1", so the append below makes it "row1row1".
      t.put(put);
      Append ap = new Append(Bytes.toBytes("row1"));
      ap.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, put.getRow());
      t.append(ap);
    } catch (Exception e) {
      Assert.fail("Data Append failed even quota is not full");
    }

    ZKUtil.setData(zooKeeper, zooKeeper.getZNodePaths().quotaAlarm, Bytes.toBytes("true"));

    try {
      Append ap = new Append(Bytes.toBytes("row1"));
      // Appends to the cell that the alarm-off phase already wrote.
      ap.addColumn(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, ap.getRow());
      t.append(ap);
      Assert.fail("Data Append succeed even quota is full");
    } catch (Exception e) {
      Assert.assertTrue("some Other Exception caught",
        e.getMessage().contains("Zookeeper quota is full, operation is not allowed."));
    }

  }
}
