/*
 * Exercises the migration of index metadata kept in pre-4.3 ZooKeeper znodes into the new table
 * metadata. One test seeds an old secondary index and a full-text mapping for t1. It expects
 * checkUpgrade to refuse until the upgrade command has run in a separate JVM, reads the upgraded
 * metadata back, and then runs the commit, help and an unknown command. The other test calls
 * upgradeAll in this JVM for t2, whose index definitions come from a transactional index znode and
 * from a column family value. Both tests share the mini cluster started once and a temporary
 * directory holding its configuration as hbase-site.xml for the child JVMs.
 */
package org.apache.hadoop.hyperbase.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The upgrade command on pre-4.3 index znodes of a mini cluster, run as a command in its own
 * JVM (as {@code bin/hbase} runs it) with the mini cluster's configuration as hbase-site.xml.
 */
public class TestUpgradeTo43 {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static Configuration conf;
  private static ZKWatcher zkw;
  /**
   * Put first on each child JVM's classpath so the child reads the mini cluster's hbase-site.xml.
   */
  private static File confDir;

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniCluster();
    conf = UTIL.getConfiguration();
    zkw = UTIL.getZooKeeperWatcher();
    confDir = Files.createTempDirectory("upgrade-conf").toFile();
    // Writes the running configuration of the mini cluster, so a child JVM connects to this
    // cluster rather than a default one.
    try (OutputStream out = new FileOutputStream(new File(confDir, "hbase-site.xml"))) {
      conf.writeXml(out);
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /** A pre-4.3 combined index of d:q and the row key, in the old index package. */
  private static byte[] oldIndex() {
    // The class name is in the old package, which the upgrade must map to the new CombineIndex;
    // both columns use a 4-byte segment.
    return HyperbaseProtos.IndexBuilder.newBuilder()
        .setClassName("org.apache.hadoop.hbase.secondaryindex.indexbuilder.CombineIndex")
        .addColumns(column(Bytes.toBytes("d"), Bytes.toBytes("q")))
        .addColumns(column(IndexedColumn.ROWKEY_FAMILY, IndexedColumn.ROWKEY_QUALIFIER))
        .build().toByteArray();
  }

  private static HyperbaseProtos.IndexedColumnInfo column(byte[] family, byte[] qualifier) {
    return HyperbaseProtos.IndexedColumnInfo.newBuilder().setFamily(ByteString.copyFrom(family))
        .setQualifier(ByteString.copyFrom(qualifier)).setSegmentLength(4).build();
  }

  /**
   * For example, znode("secondaryindex", "t1", "idx") gives the base znode followed by
   * /secondaryindex/t1/idx.
   */
  private static String znode(String... parts) {
    return zkw.getZNodePaths().baseZNode + "/" + String.join("/", parts);
  }

  /**
   * Checks that the class was replaced and that the column order survived: d first, the row key
   * second.
   */
  private static void assertUpgradedIndex(SecondaryIndex index) {
    assertTrue(index instanceof CombineIndex);
    assertArrayEquals(Bytes.toBytes("d"), index.getIndexedColumnInfos().get(0).getFamily());
    assertTrue(index.getIndexedColumnInfos().get(1).isRowKeyColumn());
  }

  /** Runs the command in a JVM of its own; returns its output after checking its exit code. */
  private static String run(String command, int exitCode) throws Exception {
    List<String> args = new ArrayList<>();
    args.add(System.getProperty("java.home") + "/bin/java");
    // Carries over only the --add- options of this JVM, such as module opens, so the child gets
    // the same module access.
    for (String flag : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      if (flag.startsWith("--add-")) {
        args.add(flag);
      }
    }
    args.add("-cp");
    // confDir comes before this JVM's classpath, so its hbase-site.xml is found first.
    args.add(confDir + File.pathSeparator + System.getProperty("java.class.path"));
    args.add(UpgradeTo43.class.getName());
    args.add(command);
    // Merging stderr into stdout leaves one stream to drain. Reading it to the end before waitFor
    // keeps the child from blocking on a full pipe.
    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      byte[] buffer = new byte[8192];
      // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop stops
      // only at the end.
      for (int n; (n = in.read(buffer)) > 0;) {
        output.write(buffer, 0, n);
      }
    }
    // The output is the failure message, so a wrong exit code shows what the child printed.
    assertEquals(output.toString(), exitCode, process.waitFor());
    return output.toString();
  }

  @Test
  public void testUpgradeAndCommitCommands() throws Exception {
    UTIL.createTable(TableName.valueOf("t1"), "d").close();
    // Seeds the old layout: an index znode under secondaryindex/t1/idx and a full-text mapping
    // under fulltextindex/t1.
    ZKUtil.createSetData(zkw, znode("secondaryindex", "t1", "idx"), oldIndex());
    ZKUtil.createSetData(zkw, znode("fulltextindex", "t1"), new Mapping("t1", true).toPb().toByteArray());
    try {
      // Must fail while only the old znodes exist; the message of the cause tells the operator to
      // run the upgrade command.
      UpgradeUtils.checkUpgrade(conf);
      fail("old index znodes must be upgraded first");
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getCause().getMessage().startsWith(
          "please run \"/usr/lib/hbase/bin/hbase org.apache.hadoop.hyperbase.upgrade.UpgradeTo43 upgrade\""));
    }

    run("upgrade", 0);
    HyperbaseAdmin admin = new HyperbaseAdmin(conf);
    HyperbaseMetadata metadata = admin.getTableMetadata(TableName.valueOf("t1"));
    admin.close();
    // The index keeps its name idx, and the full-text index name is built from the table name.
    assertUpgradedIndex(metadata.getGlobalIndexes().get(Bytes.toBytes("idx")));
    assertEquals("elasticsearch_t1", metadata.getFulltextMetadata().getElasticIndexName());
    // Passes now even though the old znodes are still there; only commit removes them.
    UpgradeUtils.checkUpgrade(conf);

    run("commit", 0);
    // checkExists returns -1 for a missing znode, so commit removed both per-table znodes.
    assertEquals(-1, ZKUtil.checkExists(zkw, znode("secondaryindex", "t1")));
    assertEquals(-1, ZKUtil.checkExists(zkw, znode("fulltextindex", "t1")));

    // help exits with 0 and prints a usage line per command; an unknown command exits with 255.
    assertTrue(run("help", 0).contains("upgrade : construct new metadata and write to zk."));
    run("unknown", 255);
  }

  @Test
  public void testUpgradeAllReadsTransactionalAndLocalIndexes() throws Exception {
    TableName name = TableName.valueOf("t2");
    // Family d marks the table as transactional through THEMIS_ENABLE; family li holds an old
    // local index in its LOCAL_INDEX value.
    UTIL.getAdmin().createTable(TableDescriptorBuilder.newBuilder(name)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("d"))
            .setValue(HyperbaseAdmin.THEMIS_ENABLE, "true").build())
        .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("li"))
            .setValue(HColumnDescriptorUtil.SPLIT_FAMILY, "true")
            .setValue(UpgradeTo43.LOCAL_INDEX, oldIndex()).build())
        .build());
    // The transactional index lives under its own znode root, not under secondaryindex.
    ZKUtil.createSetData(zkw, znode("transactionsecondaryindex", "t2", "tidx"), oldIndex());

    // Runs in this JVM, unlike the commands in the other test.
    new UpgradeTo43(conf).upgradeAll();
    HyperbaseAdmin admin = new HyperbaseAdmin(conf);
    HyperbaseMetadata metadata = admin.getTableMetadata(name);
    admin.close();
    assertTrue(metadata.isTransactionTable());
    assertUpgradedIndex(metadata.getGlobalIndexes().get(Bytes.toBytes("tidx")));
    // The local index is keyed by its family name li.
    assertUpgradedIndex(metadata.getLocalIndexes().get(Bytes.toBytes("li")));
  }
}
