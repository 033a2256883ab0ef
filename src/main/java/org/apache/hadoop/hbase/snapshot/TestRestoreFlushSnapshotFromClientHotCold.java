/*
 * Subclasses the flush-snapshot restore tests and runs them on a mini cluster started with
 * hot/cold enabled and a cold root directory. setupConf layers the hot/cold flag on the parent
 * configuration and re-initialises the file system wrapper singleton, and it must run before the
 * clusters start. createTable gives the single family a cold boundary. majorCompact blocks until
 * compaction finishes, so the inherited tests see the compacted files.
 */
package org.apache.hadoop.hbase.snapshot;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.experimental.categories.Category;

/**
 * Runs the flush snapshot restore tests with hot/cold separation enabled.
 */
@Category({ RegionServerTests.class, MediumTests.class, HotColdSeparationTests.class })
public class TestRestoreFlushSnapshotFromClientHotCold extends TestRestoreFlushSnapshotFromClient {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestRestoreFlushSnapshotFromClientHotCold.class);

  @BeforeClass
  public static void setupCluster() throws Exception {
    // Configuration is applied before any mini cluster is started.
    setupConf(UTIL.getConfiguration());
    UTIL.startMiniDFSCluster(1);
    UTIL.startMiniZKCluster(1);
    StartMiniClusterOption clusterOption = StartMiniClusterOption.builder()
      .hotColdEnabled(true).createRootColdDir(true).build();
    UTIL.startMiniHBaseCluster(clusterOption);
  }

  protected static void setupConf(Configuration conf) {
    TestRestoreFlushSnapshotFromClient.setupConf(conf);
    UTIL.getConfiguration().setBoolean("hbase.fs.hot.cold.enabled", true);
    // The wrapper is re-initialised after the flag is set, so it reads hot/cold as enabled. In
    // setupCluster, conf and UTIL's configuration are the same object.
    HBaseFileSystemWrapper.getInstance().reInit(conf);
  }

  @Override
  protected void createTable() throws Exception {
    // The table gets one region and one family with cold boundary "-100", and no split keys.
    SnapshotTestingUtils.createTableWithColdBoundary(UTIL, tableName, 1, "-100", new byte[][] {FAMILY});
  }

  @Override
  protected void majorCompact(final Table table) throws IOException {
    // The Table argument is not used. The request targets the tableName field, rebuilt from its
    // name bytes.
    admin.majorCompact(TableName.valueOf(tableName.getName()));
    // Waiting for the compaction to finish keeps the inherited checks from running against files
    // that have not yet been compacted.
    SnapshotTestingUtils.waitForCompactionToFinish(UTIL, tableName);
  }

}
