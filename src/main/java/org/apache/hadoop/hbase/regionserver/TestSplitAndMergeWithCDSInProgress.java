/*
 * Checks that while a region reports cold data separation as in progress, split, merge and
 * multi-split requests fail, and that the chore leaves a flushed file in the hot store. Every
 * region the mini cluster opens is a TestColdDataSeparationHRegion, whose constructor raises the
 * in-progress counter and sets the disabled flag. The tests rely on the shared fields and helpers
 * inherited from AbstractColdDataSeparation (conf, testUtil, admin, tableName, createTable,
 * getStore, scan), which setUpBeforeClass fills before any test runs.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RetriesExhaustedException;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.WAL;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ MediumTests.class, HotColdSeparationTests.class })
public class TestSplitAndMergeWithCDSInProgress
    extends AbstractColdDataSeparation {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestSplitAndMergeWithCDSInProgress.class);

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.setBoolean("hbase.hot.cold.data.separator.chore.enabled", true);
    conf.setInt("hbase.hot.cold.data.separator.chore.interval", 1000);
    // Three client retries let the rejected admin calls below give up quickly, so each assertion
    // sees RetriesExhaustedException instead of waiting through a long retry sequence.
    conf.setInt("hbase.client.retries.number", 3);
    // Swapping the region implementation is what puts every region of every table into the
    // in-progress, disabled state, so no per-test setup is needed.
    conf.set("hbase.hregion.impl", TestColdDataSeparationHRegion.class.getName());
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1);
    // These run after DFS and ZooKeeper are up but before the HBase cluster starts, so the region
    // servers start with the resulting configuration already in place.
    setUpConfigurationFiles(testUtil);
    replaceHBaseSiteXML();
    StartMiniClusterOption clusterOption = StartMiniClusterOption.builder()
        .hotColdEnabled(true)
        .createRootColdDir(true)
        .build();
    testUtil.startMiniHBaseCluster(clusterOption);
  }

  @Test
  public void testSplitRegionWithCDSInProgress() throws IOException {
    createTable(tableName, "0");
    // Both the split with no key and the split at the four-byte encoding of the int 5 are expected
    // to be refused while the counter stays at 1.
    Assert.assertThrows(RetriesExhaustedException.class, () -> admin.split(tableName));
    Assert.assertThrows(RetriesExhaustedException.class, () -> admin.split(tableName, Bytes.toBytes(5)));
  }

  @Test
  public void testMergeRegionsWithCDSInProgress() throws IOException {
    // The single split key 10 creates two regions, which the size check below confirms before both
    // are handed to the non-forcible merge.
    createTable(tableName, "0", new byte[][]{Bytes.toBytes(10)});
    List<byte[]> regionsToMerge =
        admin.getRegions(tableName).stream().map(ri -> ri.getRegionName()).collect(Collectors.toList());
    Assert.assertEquals(2, regionsToMerge.size());
    byte[][] nameofRegionsToMerge = new byte[2][];
    nameofRegionsToMerge[0] = regionsToMerge.get(0);
    nameofRegionsToMerge[1] = regionsToMerge.get(1);
    Assert.assertThrows(RetriesExhaustedException.class, () -> {
      admin.mergeRegionsAsync(nameofRegionsToMerge, false).get();
    });
  }

  @Test
  public void testMultiSplitRegionWithCDSInProgress() throws IOException {
    createTable(tableName, "0");
    // Splitting at k1 and k2 would turn the one region into three; the test expects the request to
    // be rejected instead.
    byte[][] splitKeys = { Bytes.toBytes("k1"), Bytes.toBytes("k2") };
    List<byte[]> regionsToSplit = admin.getRegions(tableName).stream().map(ri -> ri.getRegionName())
        .collect(Collectors.toList());
    Assert.assertEquals(1, regionsToSplit.size());
    Assert.assertThrows(RetriesExhaustedException.class, () -> {
      admin.multiSplitSync(regionsToSplit.get(0), splitKeys);
    });
  }

  @Test
  public void testColdDataSeparatorChoreOnRegionWithCDSFlagDisabled()
      throws IOException, InterruptedException {
    // One put plus a flush yields exactly one store file; after the sleep and the wait, it must
    // still be in the hot list, with no files in either cold list, because the disabled flag stops
    // the chore from moving it.
    Table table = createTable(tableName, "0");
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);
    // wait for cds chore/etc finish
    Thread.sleep(3000);
    waitForCompactionAndShipping();

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
        .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> hotFSColdFiles = getStore().getStoreEngine().getStoreFileManager().
        getHotStoreColdFiles().stream()
        .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles = getStore().getColdStoreFiles().stream()
        .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    Assert.assertEquals(1, hotStoreFiles.size());
    Assert.assertEquals(0, hotFSColdFiles.size());
    Assert.assertEquals(0, coldStoreFiles.size());
    // check scan works.
    Assert.assertEquals(1, scan(table, false));
    // The single row must be visible in both scan modes, showing the file is still readable where
    // it was written.
    Assert.assertEquals(1, scan(table, true));
  }

  // Region subclass wired in through hbase.hregion.impl; its constructor signature has to match
  // the one HRegion is instantiated with, or the region server cannot create it.
  private static class TestColdDataSeparationHRegion extends HRegion {

    public TestColdDataSeparationHRegion(Path tableDir, WAL wal, FileSystem fs,
        Configuration confParam, RegionInfo regionInfo, TableDescriptor htd,
        RegionServerServices rsServices) {
      super(tableDir, wal, fs, confParam, regionInfo, htd, rsServices);
      // mark cold data separation as in progress and disabled for this region
      super.coldDataSeparationInProgressCount.addAndGet(1);
      super.coldDataSeparationDisabled.set(true);
    }

  }

}
