package org.apache.hadoop.hyperbase.fulltextindex.coprocessor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.util.StringUtils;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

import io.zennenex.license.LicenseMonitor;

/**
 * The full-text index set-up: an Elasticsearch 2.4.6 node on 127.0.0.1 (a free transport port, no HTTP), a mini
 * cluster whose configuration points at it and whose licence ZooKeeper is the mini ZooKeeper, and
 * table "t" with EsRegionCoprocessor on its descriptor and a mapping of f:q1 (integer) and f:q3
 * (string). Each test class runs in its own JVM, so each may choose its licence monitor.
 */
public abstract class EsRegionCoprocessorTestBase {
  protected static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  protected static final TableName TABLE = TableName.valueOf("t");
  protected static final byte[] F = Bytes.toBytes("f");
  protected static final byte[] Q1 = Bytes.toBytes("q1");
  protected static final byte[] Q2 = Bytes.toBytes("q2");
  protected static final byte[] Q3 = Bytes.toBytes("q3");
  protected static final StringHDataType STRING = new StringHDataType();
  protected static final IntegerDataType INTEGER = new IntegerDataType();
  protected static Node es;
  protected static Connection connection;
  protected static Table table;
  private static String index;

  /**
   * @param mockLicense the licence monitor class for test.mock.license, or null for none
   */
  protected static void setUp(String mockLicense) throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    String address = "127.0.0.1:" + port;
    String clusterName = "es-" + UUID.randomUUID();
    es = NodeBuilder.nodeBuilder().settings(Settings.builder()
        .put("path.home", UTIL.getDataTestDir("es").toString()).put("cluster.name", clusterName)
        .put("network.host", "127.0.0.1").put("transport.tcp.port", port)
        .put("http.enabled", false).put("discovery.zen.ping.unicast.hosts", address)).node();
    es.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();

    Configuration conf = UTIL.getConfiguration();
    UTIL.startMiniZKCluster();
    conf.set(LicenseMonitor.ZK_QUORUM, "localhost:" + UTIL.getZkCluster().getClientPort());
    if (mockLicense != null) {
      conf.set(LicenseMonitor.MOCK_LICENSE, mockLicense);
    }
    conf.set(EsConstants.TRANSPORT_ADDRESSES, address);
    conf.set(EsConstants.CLUSTER_NAME, clusterName);
    UTIL.startMiniCluster();

    UTIL.getAdmin().createTable(TableDescriptorBuilder.newBuilder(TABLE)
        .setCoprocessor(EsRegionCoprocessor.class.getName())
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
    Mapping mapping = new Mapping(TABLE.getNameAsString(), true)
        .addField(new Mapping.Field("f", "q1").setOptField("type", "integer"))
        .addField(new Mapping.Field("f", "q3").setOptField("type", "string"));
    try (HyperbaseAdmin admin = new HyperbaseAdmin(conf)) {
      admin.addFulltextIndex(TABLE, mapping);
    }
    index = mapping.getElasticIndexName();

    Configuration clientConf = new Configuration(conf);
    clientConf.setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 2);
    connection = ConnectionFactory.createConnection(clientConf);
    table = connection.getTable(TABLE);
    // The region learns of the mapping through the metadata listener; from then on it refuses
    // increments.
    UTIL.waitFor(60000, () -> refused(
        () -> table.increment(new Increment(row("counter")).addColumn(F, Q2, 1)), "Not supported"));
  }

  protected static void tearDown() throws Exception {
    if (connection != null) {
      table.close();
      connection.close();
    }
    // The node goes first: shutting the cluster down deletes the test directory that holds its data.
    if (es != null) {
      es.close();
    }
    UTIL.shutdownMiniCluster();
  }

  protected static byte[] row(String key) throws TypeException {
    return STRING.encode(key);
  }

  /** @return the document of the row, or null when there is none */
  protected static Map<String, Object> document(String key) {
    GetResponse response = es.client().prepareGet(index, Mapping.TYPE, key).get();
    return response.isExists() ? response.getSource() : null;
  }

  /** @return true when the write fails with an error that tells of the given reason */
  protected static boolean refused(Callable<?> write, String reason) {
    try {
      write.call();
      return false;
    } catch (Exception e) {
      return StringUtils.stringifyException(e).contains(reason);
    }
  }
}
