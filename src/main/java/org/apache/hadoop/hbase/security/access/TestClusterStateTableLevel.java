/*
 * Integration tests for a read-only "standby" cluster mode, run against one shared single-node
 * mini cluster. Setup loads ReadOnlyClusterEnabler and AccessController as coprocessors, makes the
 * current user a superuser, and opens one connection and admin that every test uses. Each test
 * switches the cluster to standby, checks which writes are rejected with AccessDeniedException,
 * and then switches back to active in a finally block. That keeps the shared cluster writable for
 * whichever test runs next. The tests cover the cluster state values, table-level read-only lists
 * (plain names and regex patterns), and bulk loads, which this configuration disables in standby.
 */
package org.apache.hadoop.hbase.security.access;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.CoprocessorHost;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.Superusers;
import org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hadoop.hbase.testclassification.CoprocessorTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.apache.hadoop.hbase.tool.BulkLoadHFilesTool;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.HFileTestUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({SmallTests.class, CoprocessorTests.class})
public class TestClusterStateTableLevel  {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestClusterStateTableLevel.class);
  
  // Shared by all tests and built once in setupBeforeClass. Each test must leave the cluster in
  // the active state, because none of them assumes a particular test order.
  private static HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static HBaseAdmin admin;
  private static Connection connection = null;

  @BeforeClass
  public static void setupBeforeClass() throws Exception {
    // setup configuration
    Configuration conf = UTIL.getConfiguration();
    // Picks a free info-server port automatically so the mini cluster does not fail on a port that
    // is already taken.
    conf.setBoolean("hbase.regionserver.info.port.auto", true);
    // Turns off bulk loads while the cluster is read-only; testClusterStateBulkloadOnStandby
    // expects a load to fail because of this.
    conf.setBoolean("hbase.readonly.cluster.bulkload.enabled", false);
    conf.setStrings(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY,
        ReadOnlyClusterEnabler.class.getName(), AccessController.class.getName());
    conf.setStrings(CoprocessorHost.REGION_COPROCESSOR_CONF_KEY,
        ReadOnlyClusterEnabler.class.getName(), AccessController.class.getName());
    conf.setStrings(CoprocessorHost.REGIONSERVER_COPROCESSOR_CONF_KEY,
        AccessController.class.getName());
    // Appends the current user to any superusers already configured, so the test user passes
    // AccessController checks for admin calls such as creating namespaces and tables.
    conf.setStrings(Superusers.SUPERUSER_CONF_KEY,
        conf.get(Superusers.SUPERUSER_CONF_KEY),
        UserProvider.instantiate(conf).getCurrentUserName());

    conf.set("hbase.replication.allowedIPs", "127.0.0.2");

    // Set up testing utility
    UTIL.startMiniCluster(1);
    connection = ConnectionFactory.createConnection(conf);
    // The cluster-state and read-only-config methods are called through the HBaseAdmin type, hence
    // the cast.
    admin = (HBaseAdmin) connection.getAdmin();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Null checks cover a setup that failed before these fields were assigned.
    if (admin != null) {
      admin.close();
    }
    if (connection != null) {
      connection.close();
    }
    UTIL.shutdownMiniCluster();
  }

  @Test
  public void testClusterStateGetSetAndTableLevelPutOnStandby() throws IOException {
    try {

      assertTrue("Active".equals(admin.getClusterState()));
      String tableNameStr = "testClusterStatePutOnStandby";
      String familyNameStr = "f1";
      TableName tableNameObj = TableName.valueOf(tableNameStr);

      UTIL.createTable(tableNameObj, familyNameStr.getBytes());
      assertTrue("table should exists before test.", admin.tableExists(tableNameObj));
      
      assertTrue(admin.setClusterStateStandby());
      assertTrue("Standby".equals(admin.getClusterState()));

      List<String> tables = new ArrayList<>();
      // Adds the literal name "tableNameStr", which matches the table created further down, not
      // the table used for the first put.
      tables.add("tableNameStr");
      admin.addReadOnlyConfig(tables);

      assertTrue(admin.listReadOnlyConfig().get(0).equals(tables.get(0)));

      try (Table table1 = connection.getTable(tableNameObj)) {
        Put put = new Put("row".getBytes());
        put.addColumn("f1".getBytes(), "c1".getBytes(), "Value".getBytes());
        // Succeeds because the only read-only entry names a different table.
        table1.put(put);  //It is must to work.

        tableNameStr = "tableNameStr";
        tableNameObj = TableName.valueOf(tableNameStr);
        UTIL.createTable(tableNameObj, familyNameStr.getBytes());

        // Toggling active and then standby again leaves an empty read-only list, as the assertion
        // below checks. Entries therefore have to be re-added after each switch to standby.
        admin.setClusterStateActive();
        admin.setClusterStateStandby();
        
        assertTrue(admin.listReadOnlyConfig().isEmpty());
        // The list now holds the name "tableNameStr" twice. The put below still targets
        // "testClusterStatePutOnStandby", which is not listed, so it must succeed.
        tables.add(tableNameStr);
        admin.addReadOnlyConfig(tables);
        tableNameStr = "testClusterStatePutOnStandby";
        tableNameObj = TableName.valueOf(tableNameStr);

        try (Table table1_2 = connection.getTable(tableNameObj)) {
          table1_2.put(put);  //It is must to work.
        }
      }

      // Adds "testClusterStatePutOnStandby" itself, so the next put on that table must be
      // rejected.
      tables.add(tableNameStr);
      admin.addReadOnlyConfig(tables);

      try (Table table1 = connection.getTable(tableNameObj)) {
        Put put = new Put("row".getBytes());
        put.addColumn("f1".getBytes(), "c1".getBytes(), "Value".getBytes());
        table1.put(put);
        fail("table should not succeed in standby cluster.");
      } catch (Exception e) {
        if (e instanceof AccessDeniedException) {
          assertTrue("Test succeeded with failure to put on standby cluster.", true);
        } else {
          e.printStackTrace();
          fail("Error while testing get/set/put in standby cluster.");
        }
      }
    } catch (Exception e) {
      fail("Error while testing get/set cluster state.");
    } finally {
      admin.setClusterStateActive();
    }
  }

  @Test
  public void testTableLevelRegexOpsOnStandby() throws IOException {
    try {
      // Tables are created while the cluster is active. The regex entries are added only after the
      // switch to standby, because a state switch clears the list.
      admin.setClusterStateActive(); // create tables with r/w
      createDifferentTables();

      admin.setClusterStateStandby(); // invoke readonly updates
      addRegexTables();
      tableValidations();

    } catch (Exception e) {
      e.printStackTrace();
      fail("Error while testing get/set cluster state.");
    } finally {
      admin.setClusterStateActive();
    }
  }

  // The expectations assume each pattern must match the whole namespace-qualified name. For
  // example, "ab.*" does not reject ns1:ab3, while ".*1" rejects table1.
  private static void tableValidations() throws IOException {
    Put put = new Put("row".getBytes());
    put.addColumn("f1".getBytes(), "c1".getBytes(), "Value".getBytes());

    try (Table table = connection.getTable(TableName.valueOf("maple4"))) {
      //maple4 is not matched by any read-only entry.
      table.put(put);
    }

    failPut("table1", put);  //table1 is matched by ".*1".
    failPut("ns2:zab1", put); //ns2:zab1 is matched by the ns2 entries.

    // ns1:ab3 matches none of the five patterns, so the write must go through.
    try (Table table = connection.getTable(TableName.valueOf("ns1:ab3"))) {
      table.put(put);
    }

    try (Table table = connection.getTable(TableName.valueOf("ns1:ab3"))) {
      table.put(put);
    }

    failPut("ns3:pab2", put); //ns3:pab2 is matched by "ns3:p.*".
    failPut("ns3:pab4", put); //ns3:pab4 is matched by "ns3:p.*".

    List<String> tables = new ArrayList<>();
    tables.add("ns3:p.*");
    // Removing the only entry that covers ns3 makes the two ns3 puts below succeed again.
    admin.removeReadOnlyConfig(tables);

    try (Table table = connection.getTable(TableName.valueOf("ns3:pab2"))) {
      table.put(put);
    }

    try (Table table = connection.getTable(TableName.valueOf("ns3:pab4"))) {
      table.put(put);
    }
  }

  private static void addRegexTables() throws IOException {
    List<String> tables = new ArrayList<>();
    tables.add(".*1"); //matches table1, maple1
    tables.add("ab.*"); //does not match ns1:ab tables
    // Matches only tables whose qualifier starts with "t" in a namespace starting with "ns". For
    // example, ns2:tab3 matches but ns2:zab3 does not.
    tables.add("ns.*:t.*");
    tables.add("ns2:.*"); //matches tables on ns2
    tables.add("ns3:p.*"); //matches tables on ns3
    admin.addReadOnlyConfig(tables);
  }

  // Passes only when the put fails with AccessDeniedException. A successful put fails through
  // fail(), and any other exception fails the test after its stack trace is printed.
  private static void failPut(String tableNAme, Put put) {
    try (Table table = connection.getTable(TableName.valueOf(tableNAme))) {
      table.put(put);
      fail("table should not succeed in standby cluster.");
    } catch (Exception e) {
      if (e instanceof AccessDeniedException) {
        assertTrue("Test succeeded with failure to put on standby cluster.", true);
      } else {
        e.printStackTrace();
        fail("Error while testing get/set/put in standby cluster.");
      }
    }
  }

  // Each namespace is created before any of its tables, since creating a namespace-qualified table
  // needs the namespace to exist. Each prefix yields five tables, for example ns1:ab1 to ns1:ab5.
  private static void createDifferentTables() throws IOException {
    String familyNameStr = "f1";
    String tablePrefix;

    tablePrefix = "table";
    createMultipleTables(tablePrefix, familyNameStr);

    tablePrefix = "maple";
    createMultipleTables(tablePrefix, familyNameStr);

    NamespaceDescriptor ns = NamespaceDescriptor.create("ns1").build();
    admin.createNamespace(ns);

    tablePrefix = "ns1:table";
    createMultipleTables(tablePrefix, familyNameStr);

    tablePrefix = "ns1:ab";
    createMultipleTables(tablePrefix, familyNameStr);

    ns = NamespaceDescriptor.create("ns2").build();
    admin.createNamespace(ns);

    tablePrefix = "ns2:zab";
    createMultipleTables(tablePrefix, familyNameStr);

    tablePrefix = "ns2:tab";
    createMultipleTables(tablePrefix, familyNameStr);

    ns = NamespaceDescriptor.create("ns3").build();
    admin.createNamespace(ns);

    tablePrefix = "ns3:pab";
    createMultipleTables(tablePrefix, familyNameStr);
  }

  private static void createMultipleTables(String tablePrefix, String familyNameStr) throws IOException {
    // The loop runs for i = 1 to 5, so the prefix "maple" produces maple1 to maple5.
    for (int i = 1; i < 6; i++) {
      TableName tableNameObj = TableName.valueOf(tablePrefix + i);
      UTIL.createTable(tableNameObj, familyNameStr.getBytes());
    }
  }

  @Test
  public void testClusterStateBulkloadOnStandby() throws IOException, InterruptedException {
    // Builds 200 keys, "row0" to "row199", which serve both as region split points and as the
    // start keys of the HFiles.
    List<String> splitKeys = IntStream.range(0, 200).mapToObj(i -> "row" + i).collect(Collectors.toList());
    byte[][] splits = new byte[200][];
    for (int i = 0; i < splitKeys.size(); i++) {
      splits[i] = Bytes.toBytes(splitKeys.get(i));
    }

    // init test data
    TableName tableName = TableName.valueOf("test_bulkload");
    String family = "f1";
    String qualifier = "q1";

    UTIL.createTable(tableName, family.getBytes(), splits);
    UTIL.waitTableAvailable(tableName);
    Path rootDir = new Path(UTIL.getDataTestDirOnTestFS(), tableName.getNameAsString());
    Path dataDir = new Path(rootDir, family);

    FileSystem fs = UTIL.getTestFileSystem();
    Configuration conf = UTIL.getConfiguration();
    // Writes one HFile per key under rootDir/f1. Each file holds 5 rows in the range from the key
    // to the key plus "_", so "row7" covers rows between "row7" and "row7_".
    splitKeys.forEach(s->{
      try {
        HFileTestUtil.createHFile(conf, fs, new Path(dataDir, "hfile-" + s),
                Bytes.toBytes(family), Bytes.toBytes(qualifier), Bytes.toBytes(s), Bytes.toBytes(s + "_"), 5);
      } catch (IOException e) {
        // forEach takes a lambda that cannot throw the checked IOException, so it is wrapped in an
        // unchecked exception.
        throw new RuntimeException(e);
      }
    });

    // invoke bulkload operation
    try {
      // Standby is entered only after the HFiles exist, so only the load itself runs in the
      // read-only state.
      admin.setClusterStateStandby();
      BulkLoadHFilesTool loader = new BulkLoadHFilesTool(conf);
      loader.bulkLoad(tableName, rootDir);
      fail("BulkLoad operation should fail in standby cluster.");
    } catch (Exception e) {
      // Any exception from the load counts as the expected rejection. The AssertionError from fail
      // is not caught here, so a load that succeeds still fails the test.
      assertTrue("Test succeeded with failure to BulkLoad on standby cluster.", true);
    } finally {
      admin.setClusterStateActive();
    }
  }
}
