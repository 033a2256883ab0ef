/*
 * Exercises the cluster-state methods of HBaseAdmin on a one-server mini cluster that loads
 * ReadOnlyClusterEnabler and AccessController. One connection and one admin, created in setup, are
 * shared by every test. Each test that switches the cluster to standby switches it back to active
 * at its end, so the next test starts from "Active". The tests check that standby is still
 * reported after a master restart and rejects ordinary puts. They also check that writes to the
 * ACL table and bulk loads still succeed in standby, and that a test user can read the state.
 */
package org.apache.hadoop.hbase.security.access;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.CoprocessorHost;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hadoop.hbase.testclassification.CoprocessorTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.apache.hadoop.hbase.tool.BulkLoadHFilesTool;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.HFileTestUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * @brief test if cluster state can be changed from active to standby and vice versa and if the
 *        active cluster can allow acl change under standby state.
 **/
@Category({ SmallTests.class, CoprocessorTests.class })
public class TestClusterState {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestClusterState.class);
  private static HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static HBaseAdmin admin;
  private static Connection connection = null;

  @BeforeClass
  public static void setupBeforeClass() throws Exception {
    Configuration conf = UTIL.getConfiguration();
    // Lets region server info ports be chosen automatically instead of using a fixed port.
    conf.setBoolean("hbase.regionserver.info.port.auto", true);

    // Master and region hosts load ReadOnlyClusterEnabler before AccessController; region servers
    // load only AccessController.
    UTIL.getConfiguration().setStrings(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY,
        ReadOnlyClusterEnabler.class.getName(), AccessController.class.getName());

    UTIL.getConfiguration().setStrings(CoprocessorHost.REGION_COPROCESSOR_CONF_KEY,
        ReadOnlyClusterEnabler.class.getName(), AccessController.class.getName());

    UTIL.getConfiguration().setStrings(CoprocessorHost.REGIONSERVER_COPROCESSOR_CONF_KEY,
        AccessController.class.getName());

    // Appends the user running the tests to whatever superusers are already configured, so the
    // shared admin acts as a superuser.
    conf.setStrings("hbase.superuser", conf.get("hbase.superuser"),
        UserProvider.instantiate(conf).getCurrentUserName());

    conf.set("hbase.replication.allowedIPs", "127.0.0.2");

    UTIL.startMiniCluster(1);
    connection = ConnectionFactory.createConnection(conf);

    // The cast gives access to the cluster-state methods the tests call.
    admin = (HBaseAdmin) connection.getAdmin();

  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /**
   * test if put into the standby cluster not allowed.
   * 
   * @throws IOException
   */
  @Test
  public void testClusterStateGetSetAndPutOnStandby() throws IOException {
    // Assert.fail throws AssertionError, which is not an Exception, so failures pass through both
    // catch blocks; the finally block restores Active whether the test passes or fails.
    try {
      Assert.assertTrue("Active".equals(admin.getClusterState()));

      String tableNameStr = "testClusterStatePutOnStandby";
      String familyNameStr = "f1";
      TableName tableNameObj = TableName.valueOf(tableNameStr);
      UTIL.createTable(tableNameObj, familyNameStr.getBytes());

      Assert.assertTrue("table should exists before test.", admin.tableExists(tableNameObj));

      Assert.assertTrue(admin.setClusterStateStandby());
      Assert.assertTrue("Standby".equals(admin.getClusterState()));

      // Aborting and restarting the master checks that the new active master still reports
      // Standby.
      MiniHBaseCluster cluster = UTIL.getHBaseCluster();
      cluster.abortMaster(0);
      cluster.waitOnMaster(0);
      cluster.startMaster();
      Assert.assertTrue(cluster.waitForActiveAndReadyMaster());
      Assert.assertTrue("Standby".equals(admin.getClusterState()));

      try (Table table1 = connection.getTable(tableNameObj)) {
        Put put = new Put("row".getBytes());
        put.addColumn(familyNameStr.getBytes(), "c1".getBytes(), "Value".getBytes());
        table1.put(put);

        Assert.fail("table should not succeed in standby cluster.");
      } catch (Exception e) {
        // Only AccessDeniedException counts as the expected rejection of the put; any other
        // exception fails the test.
        if (e instanceof AccessDeniedException) {
          Assert.assertTrue("Test succeeded with failure to put on standby cluster.", true);
        } else {
          e.printStackTrace();
          Assert.fail("Error while testing get/set/put in standby cluster.");
        }
      }
    } catch (Exception e) {
      Assert.fail("Error while testing get/set cluster state.");
    } finally {
      admin.setClusterStateActive();
    }
  }

  /**
   * test if acl change is allowed on standby cluster.
   * 
   * @throws IOException
   * @throws InterruptedException
   */
  @Test
  public void testClusterStatePutAclOnStandby() throws IOException, InterruptedException {
    Assert.assertTrue("Active".equals(admin.getClusterState()));
    // acl table always exists.
    UTIL.waitTableAvailable(PermissionStorage.ACL_TABLE_NAME);

    Assert.assertTrue(admin.setClusterStateStandby());
    Assert.assertTrue("Standby".equals(admin.getClusterState()));

    Table table = connection.getTable(PermissionStorage.ACL_TABLE_NAME);

    Put put = new Put("row".getBytes());
    // Writes one cell in family l of the ACL table while in standby; the scan is limited to
    // l:test, so it must find exactly this row and value.
    put.addColumn("l".getBytes(), "test".getBytes(), "RW".getBytes());
    table.put(put);

    Scan scan = new Scan();
    scan.addColumn("l".getBytes(), "test".getBytes());
    try (ResultScanner scanner = table.getScanner(scan)) {
      Result next = null;
      int i = 0;
      while ((next = scanner.next()) != null) {
        Assert.assertTrue(Bytes.equals("row".getBytes(), next.getRow()));
        Assert.assertTrue(Bytes.equals("RW".getBytes(), next.getValue("l".getBytes(), "test".getBytes())));
        ++i;
      }
      Assert.assertEquals(1, i);
    }
    table.close();

    admin.setClusterStateActive();
  }

  @Test
  public void testClusterStateBulkloadOnStandby() throws IOException, InterruptedException {
    // The 200 keys row0 to row199 serve both as table split points and as the start keys of the
    // HFiles built below.
    List<String> splitKeys = IntStream.range(0, 200).mapToObj(i -> "row" + i).collect(
        Collectors.toList());
    byte[][] splits = new byte[200][];
    for (int i = 0; i < splitKeys.size(); i++) {
      splits[i] = Bytes.toBytes(splitKeys.get(i));
    }
    TableName tableName = TableName.valueOf("test_bulkload");
    String family = "f1";
    String qualifier = "q1";
    UTIL.createTable(tableName, family.getBytes(), splits);
    UTIL.waitTableAvailable(tableName);

    Path rootDir = new Path(UTIL.getDataTestDirOnTestFS(), tableName.getNameAsString());
    Path dataDir = new Path(rootDir, family);

    FileSystem fs = UTIL.getTestFileSystem();
    Configuration conf = UTIL.getConfiguration();
    splitKeys.forEach(s -> {
      try {
        // Each HFile spans from a key to that key plus "_" and holds 5 rows, so the 200 files
        // carry 200 × 5 = 1000 rows.
        HFileTestUtil.createHFile(conf, fs, new Path(dataDir, "hfile-" + s), Bytes.toBytes(family),
            Bytes.toBytes(qualifier), Bytes.toBytes(s), Bytes.toBytes(s + "_"), 5);
      } catch (IOException e) {
        // The exception is wrapped because the forEach lambda cannot throw a checked IOException.
        throw new RuntimeException(e);
      }
    });

    Assert.assertTrue("Active".equals(admin.getClusterState()));

    admin.setClusterStateStandby();

    // The bulk load runs while the cluster is in standby; the full scan must then count all 1000
    // rows.
    BulkLoadHFilesTool loader = new BulkLoadHFilesTool(conf);
    loader.bulkLoad(tableName, rootDir);

    Scan scan = new Scan();
    try (Table table = connection.getTable(tableName);
        ResultScanner scanner = table.getScanner(scan)) {
      int i = 0;
      while (scanner.next() != null) {
        ++i;
      }
      Assert.assertEquals(200 * 5, i);
    }
    admin.setClusterStateActive();
  }

  @Test
  public void testGetClusterStateUsingNormalUser() throws IOException, InterruptedException {
    // The test user is not the process user that setupBeforeClass added to the superusers.
    UserGroupInformation ugi = UserGroupInformation.createUserForTesting("testuser",
        new String[] { "group1" });

    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        Assert.assertEquals("Active", admin.getClusterState());
        try {
          // An AccessDeniedException here is the accepted outcome; any other exception fails the
          // test.
          admin.setClusterStateActive();
        } catch (Exception e) {
          if (e instanceof AccessDeniedException) {
            Assert
                .assertTrue("Test succeeded with failure to setClusterStateActive by normalUser.",
                    true);
          } else {
            e.printStackTrace();
            Assert.fail("Error while testing get/set/put in standby cluster.");
          }
        }
        return null;
      }
    });
    UserProvider.instantiate(UTIL.getConfiguration());
  }
}
