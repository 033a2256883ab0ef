/*
 * Starts the master through HMasterCommandLine's start command on a background thread.
 * conf/hbase-site.xml is loaded, and the root directory, the ZooKeeper data directory and the
 * ports are redirected to a temporary directory and a free port. A client on the test thread then
 * creates a one-family table, writes a row, reads it back and asks the cluster to shut down. The
 * test passes only if the start command then returns 0 within two minutes.
 */
package org.apache.hadoop.hbase.master;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/**
 * The program's start, `HMaster start` with conf/hbase-site.xml (its region coprocessors
 * included), serves a client's create, put and get. Only the ports and directories are moved to
 * this test's own.
 */
public class TestStandaloneStart {
  private static final byte[] F = Bytes.toBytes("f");

  @Test
  public void testStartServesCreatePutGet() throws Exception {
    Configuration conf = HBaseConfiguration.create();
    // Hadoop reads a Path resource from the local file system, so this relative path resolves
    // against the directory the test runs in.
    conf.addResource(new Path("conf/hbase-site.xml"));
    File dir = Files.createTempDirectory("standalone").toFile();
    conf.set("hbase.rootdir", new File(dir, "hbase").toURI().toString());
    conf.set("hbase.zookeeper.property.dataDir", new File(dir, "zookeeper").getPath());
    int zkPort;
    // Binding port 0 lets the OS choose a free port. The socket is closed again before ZooKeeper
    // binds that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      zkPort = socket.getLocalPort();
    }
    conf.setInt("hbase.zookeeper.property.clientPort", zkPort);
    // The license quorum key must name the same ZooKeeper the cluster starts, on the port chosen
    // above.
    conf.set("license.zookeeper.quorum", "localhost:" + zkPort);
    // Random ports keep the local cluster's master and region server off the default RPC ports.
    conf.setBoolean("hbase.localcluster.assign.random.ports", true);
    // A port of -1 turns off the master's and region server's web UIs, so they bind no HTTP ports.
    conf.setInt("hbase.master.info.port", -1);
    conf.setInt("hbase.regionserver.info.port", -1);

    HMasterCommandLine start = new HMasterCommandLine(HMaster.class);
    // The server gets its own copy, so nothing the server writes into its configuration reaches
    // the client's conf.
    start.setConf(new Configuration(conf));
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // The cast makes the lambda a Callable, so run's exit code and any checked exception it throws
    // reach the Future.
    Future<Integer> server = executor.submit((Callable<Integer>) () -> start.run(new String[] { "start" }));

    // The client uses conf, which holds the same ZooKeeper port as the server's copy, so it finds
    // the cluster being started on the other thread.
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Admin admin = connection.getAdmin()) {
      TableName name = TableName.valueOf("demo");
      admin.createTable(TableDescriptorBuilder.newBuilder(name)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
      try (Table table = connection.getTable(name)) {
        table.put(new Put(Bytes.toBytes("r1")).addColumn(F, F, Bytes.toBytes("hello")));
        assertEquals("hello", Bytes.toString(table.get(new Get(Bytes.toBytes("r1"))).getValue(F, F)));
      }
      // Shutting the cluster down is what lets start.run return on the background thread.
      admin.shutdown();
    }
    // get waits at most two minutes and throws a TimeoutException if run has not returned by then.
    assertEquals(0, (int) server.get(2, TimeUnit.MINUTES));
    executor.shutdown();
  }
}
