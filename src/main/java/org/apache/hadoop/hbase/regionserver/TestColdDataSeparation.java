package org.apache.hadoop.hbase.regionserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RetriesExhaustedException;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionLifeCycleTracker;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionRequest;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * scan(table, false) counts rows in both hot and cold data; scan(table, true) counts only rows in
 * hot data. Each test checks which list every store file of the written family ends up in.
 */
@Category({ MediumTests.class, HotColdSeparationTests.class })
public class TestColdDataSeparation extends AbstractColdDataSeparation {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestColdDataSeparation.class);

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // conf and testUtil are static and shared by every test in the class. The cluster is started
    // once here for all of them.
    conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.setBoolean("hbase.hot.cold.data.separator.chore.enabled", true);
    // A short discharger interval clears files replaced by compaction soon afterwards. That keeps
    // the file lists read after waitForCompactionAndShipping from still holding them.
    conf.setInt("hbase.hfile.compaction.discharger.interval", 30);
    // Split and merge attempts that the server rejects reach the caller as
    // RetriesExhaustedException only after the client runs out of retries. Four retries keeps
    // those tests short.
    conf.setInt("hbase.client.retries.number", 4);
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1);
    // These run after DFS and ZooKeeper are up and before the HBase cluster starts, so the cluster
    // reads the configuration they set up.
    setUpConfigurationFiles(testUtil);
    replaceHBaseSiteXML();
    StartMiniClusterOption clusterOption = StartMiniClusterOption.builder().hotColdEnabled(true)
      .createRootColdDir(true).build();
    testUtil.startMiniHBaseCluster(clusterOption);
  }

  @Test
  public void testHotCompaction() throws IOException, InterruptedException {
    // Create hot table with a non-zero cold_boundary_in_sec.
    Table table = createTable(tableName, "86400");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    // Get hot storefiles.
    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    // Get compacted hot storefiles list.
    List<String> newHotStoreFiles =
        getStore().getHotStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    // The compacted file should be present in hot StoreFiles list.
    assertEquals(1, newHotStoreFiles.size());
    // Matching names show the file was left as it was. With a one-day boundary nothing in it is
    // old enough to be cold, so there is nothing to separate.
    assertTrue(newHotStoreFiles.containsAll(hotStoreFiles) && hotStoreFiles.containsAll(newHotStoreFiles));
    assertEquals(0, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    // Add second to fourth hfiles.
    for(int i = 2; i < 5; i++){
      put = new Put(Bytes.toBytes(String.valueOf(i)));
      put.addColumn(FAMILY, QUALIFIER, VALUE);
      table.put(put);
      admin.flush(tableName);
    }
    assertEquals(4, scan(table, false)); //including hot and cold data, default
    assertEquals(4, scan(table, true)); //only hot data

    hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName, FAMILY);
    waitForCompactionAndShipping();

    // Get compacted hot storefiles list.
    newHotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles = getStore().getColdStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    // The compacted file should be present in hot StoreFiles list.
    assertEquals(0, coldStoreFiles.size());
    // Four separate files remain, so separation did not merge the flushed files together.
    assertEquals(4, newHotStoreFiles.size());
    assertTrue(newHotStoreFiles.containsAll(hotStoreFiles) && hotStoreFiles.containsAll(newHotStoreFiles));

    assertEquals(4, scan(table, false)); //including hot and cold data, default
    assertEquals(4, scan(table, true)); //only hot data
  }

  @Test
  public void testColdCompaction() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);
    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    // Flushing alone separates nothing: the hot-only scan still counts the row until separation
    // runs.
    assertEquals(1, scan(table, true)); //only hot data

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    // Get compacted hot storefiles list.
    List<String> hotFSColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    // Cold file should not on the hot partition
    assertEquals(0, hotFSColdFiles.size());
    // Cold file should on the cold partition
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data, nothing cause everything is cold
    // The name is the same before and after, so the file was moved to the cold partition, not
    // rewritten.
    assertTrue(coldStoreFiles.containsAll(hotStoreFiles) && hotStoreFiles.containsAll(coldStoreFiles));

    // Add second to fourth hfiles.
    for(int i = 2; i < 5; i++){
      put = new Put(Bytes.toBytes(String.valueOf(i)));
      put.addColumn(FAMILY, QUALIFIER, VALUE);
      table.put(put);
      admin.flush(tableName);
    }
    // This appends to the one name kept from before the first separation, which the cold file
    // still carries. The list now names all four files expected in the cold partition afterwards.
    hotStoreFiles.addAll(getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList()));

    assertEquals(4, scan(table, false)); //including hot and cold data, default
    // Row 1 now lives in the cold partition. Rows 2 to 4 were flushed into hot files after the
    // first separation and stay hot until the next one.
    assertEquals(3, scan(table, true)); //only hot data

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName, FAMILY);
    waitForCompactionAndShipping();

    // Get compacted hot storefiles list.
    hotFSColdFiles = getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles = getStore().getColdStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // No cold file on the hot partition
    assertEquals(0, hotFSColdFiles.size());
    // All files should on the cold partition
    assertEquals(4, coldStoreFiles.size());
    assertTrue(coldStoreFiles.containsAll(hotStoreFiles) && hotStoreFiles.containsAll(coldStoreFiles));

    assertEquals(4, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data
  }

  @Test
  public void testPartialCompaction() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    long futureTime = EnvironmentEdgeManager.currentTime() + (10 * 60 * 1000);

    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, futureTime, VALUE);
    table.put(put);
    admin.flush(tableName);

    // Row 2 is not flushed on its own. It shares a memstore with row 3, so the next flush writes
    // one file that mixes a hot cell and a cold cell.
    put = new Put(Bytes.toBytes("2"));
    put.addColumn(FAMILY, QUALIFIER, futureTime, VALUE);
    table.put(put);

    put = new Put(Bytes.toBytes("3"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    put = new Put(Bytes.toBytes("4"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // Three files: row 1 alone, rows 2 and 3 together, and row 4 alone.
    assertEquals(3, hotStoreFiles.size());
    assertEquals(4, scan(table, false)); //including hot and cold data, default
    assertEquals(4, scan(table, true)); //only hot data

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    // Get compacted hot storefiles list.
    List<String> hotFSColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    // Two hot and two cold files make one more file than before. That matches the mixed file being
    // split into a hot part and a cold part, and the hot-only scan then sees only rows 1 and 2.
    assertEquals(2, hotStoreFiles.size());
    // Cold file should not on the hot partition
    assertEquals(0, hotFSColdFiles.size());
    // Cold file should on the cold partition
    assertEquals(2, coldStoreFiles.size());
    assertEquals(4, scan(table, false)); //including hot and cold data, default
    assertEquals(2, scan(table, true)); //only hot data
  }

  @Test
  public void testColdDataSeparationOnMobTableWithOnlyHotData() throws IOException, InterruptedException {
    // Create hot table with a non-zero cold_boundary_in_sec.
    Table table = createMobTable(tableName, "86400");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);
    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    assertEquals(1, hotStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    // Get compacted hot storefiles list.
    List<String> hotFSColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    // With a one-day boundary the MOB table's file is not separated and stays the only hot file.
    assertEquals(1, hotStoreFiles.size());
    // Cold file should not on the hot partition
    assertEquals(0, hotFSColdFiles.size());
    // No file on the cold partition
    assertEquals(0, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data
  }

  @Test
  public void testColdDataSeparationOnMobTableWithOnlyColdData() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createMobTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);
    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    assertEquals(1, hotStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    // Get compacted hot storefiles list.
    List<String> hotFSColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    // With a zero boundary on a MOB table the only store file leaves the hot list, so the hot-only
    // scan finds nothing.
    assertEquals(0, hotStoreFiles.size());
    // Cold file should not on the hot partition
    assertEquals(0, hotFSColdFiles.size());
    // Cold file should on the cold partition
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data
  }

  @Test
  public void testColdDataSeparationWithInvalidTable() {
    // The table "tab1" is never created, so the request fails with TableNotFoundException.
    assertThrows(TableNotFoundException.class, () ->
      admin.separateColdData(TableName.valueOf("tab1"))
    );
  }

  @Test
  public void testLoadColdQualifiedHotFiles() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    assertEquals(1, hotStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    // If regionserver restart or table enable/disable the storefile manager should reload the hot partition store files from hdfs and check for cold qualifiers and move the cold files metadata to cold partition.
    admin.disableTable(tableName);
    admin.enableTable(tableName);

    List<String> hotStoreColdFiles = getStore().getStoreEngineWrapper().getStoreFileManager().getHotStoreColdFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    // The file keeps its name and location and only its classification changes, so the hot-only
    // scan below drops the row without any compaction.
    assertEquals(1, hotStoreColdFiles.size());
    assertTrue(hotStoreColdFiles.containsAll(hotStoreFiles) && hotStoreFiles.containsAll(hotStoreColdFiles));

    hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    assertEquals(0, hotStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data
  }

  @Test
  public void testSplitRegionWithHotFSColdFiles() throws IOException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");
    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    //If table is disabled(regionserver restart) and enable then the storefile manager will move the cold qualified files and update metadata(Hot Region has Hot FS cold files). Hence try to split the region should fail.
    admin.disableTable(tableName);
    admin.enableTable(tableName);
    //Try a region split and verify if it throws IOException anticipated.
    assertThrows(RetriesExhaustedException.class, () ->
      admin.split(tableName)
    );

    // An explicit split point meets the same rejection.
    assertThrows(RetriesExhaustedException.class, () ->
      admin.split(tableName, Bytes.toBytes(5))
    );
  }

  @Test
  public void testMergeRegionsWithHotFSColdFiles() throws IOException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0", new byte[][] { Bytes.toBytes(10) });

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    //If table is disabled(regionserver restart) and enable then the storefile manager will move the cold qualified files and update metadata(Hot Region has Hot FS cold files). Hence try to merge the regions should fail.
    admin.disableTable(tableName);
    admin.enableTable(tableName);

    List<byte[]> regionsToMerge = admin.getRegions(tableName).stream()
      .map(RegionInfo::getRegionName).collect(Collectors.toList());

    assertEquals(2, regionsToMerge.size());

    byte[][] nameofRegionsToMerge = new byte[2][];
    nameofRegionsToMerge[0] = regionsToMerge.get(0);
    nameofRegionsToMerge[1] = regionsToMerge.get(1);

    // Trigger region merge and verify if it throws IOException anticipated.
    assertThrows(RetriesExhaustedException.class, () ->
      admin.mergeRegionsAsync(nameofRegionsToMerge, false).get()
    );

  }

  @Test
  public void testColdDataSeparationOnTableWithoutColdBoundaryEnabled() throws IOException, InterruptedException {
    // Create table without a cold_boundary_in_sec.
    Table table = createTable(tableName, null);

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    // Get compacted hot storefiles list.
    List<String> newHotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles = getStore().getColdStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // The compacted file should be present in hot StoreFiles list.
    assertEquals(1, newHotStoreFiles.size());
    assertTrue(newHotStoreFiles.containsAll(hotStoreFiles) && hotStoreFiles.containsAll(newHotStoreFiles));
    assertEquals(0, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data
  }

  @Test
  public void testColdDataSeparationOnTableWithMultipleCfs() throws IOException, InterruptedException {
    // Create table with multiple column families.
    Table table = createTableWithMultipleColumnFamilies(tableName, null, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    // Get compacted hot storefiles list.
    List<String> newHotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles = getStore().getColdStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // The compacted file should be present in hot StoreFiles list.
    assertEquals(1, newHotStoreFiles.size());
    assertTrue(newHotStoreFiles.containsAll(hotStoreFiles) && hotStoreFiles.containsAll(newHotStoreFiles));
    assertEquals(0, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName, FAMILY);
    waitForCompactionAndShipping();

    // Get compacted hot storefiles list.
    newHotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles = getStore().getColdStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    // The compacted file should be present in hot StoreFiles list.
    assertEquals(1, newHotStoreFiles.size());
    assertTrue(newHotStoreFiles.containsAll(hotStoreFiles) && hotStoreFiles.containsAll(newHotStoreFiles));
    assertEquals(0, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data
  }

  @Test
  public void testMajorCompactionCdsConcurrency() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0", DelayMajorCompactionCoprocessor.class.getName());

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    // Trigger cold data separation and wait for compaction to finish. Wait for compaction to finish and obsolete files to be cleaned up.
    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    // Get compacted hot storefiles list.
    List<String> hotFSColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    // Cold file should not on the hot partition
    assertEquals(0, hotFSColdFiles.size());
    // Cold file should on the cold partition
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data, nothing cause everything is cold

    // Two threads let the major compaction and the separation request run at the same time rather
    // than one after the other.
    ExecutorService executorService = Executors.newFixedThreadPool(2);

    // Run a major compaction and a cold data separation concurrently.
    Runnable mc = () -> {
      try {
        admin.majorCompact(tableName);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    };

    Runnable cds = () -> {
      try {
        admin.separateColdData(tableName);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    };

    Future<?> mcFuture = executorService.submit(mc);
    Future<?> cdsFuture = executorService.submit(cds);
    executorService.shutdown();
    try {
      mcFuture.get();
      cdsFuture.get();
    } catch (ExecutionException e) {
      throw new IOException(e.getCause());
    }
    // The futures only show that both requests were accepted, so this fixed sleep has to cover
    // the work they started, including their one-second delays.
    Thread.sleep(5000);
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    // After both requests the row is still readable and still counted only as cold.
    assertEquals(0, scan(table, true)); //only hot data
    List<String> oldColdStoreFiles = coldStoreFiles;
    coldStoreFiles = getStore().getColdStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    // There is still exactly one cold file, so the overlapping requests left no second output in
    // the cold partition.
    assertEquals(1, coldStoreFiles.size());
    // The name differs from the one recorded after the first separation, so one of the two
    // requests rewrote the cold file instead of leaving it in place.
    assertFalse(oldColdStoreFiles.get(0).equals(coldStoreFiles.get(0)));
  }

  @Test
  public void testCloneSnapshotBeforeColdDataSeparation() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    // The snapshot captures the file while it is still hot. The clone below gets it as a hot file,
    // so both of the clone's scans see the row even though the source table now holds it as cold.
    admin.snapshot("snap1", tableName);

    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    List<String> hotStoreFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());
    assertEquals(0, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data

    admin.cloneSnapshot("snap1", clonedTableName);
    Table clonedTable = testUtil.getAdmin().getConnection().getTable(clonedTableName);

    Collection<HStoreFile> hotStoreFilesList =
        getClonedStore().getStoreEngine().getStoreFileManager().getHotStoreFiles();

    hotStoreFiles = hotStoreFilesList.stream().map(sf -> sf.getFileInfo().getPath().getName())
      .collect(Collectors.toList());
    hotStoreColdFiles =
        getClonedStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles =
        getClonedStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    assertEquals(1, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(0, coldStoreFiles.size());
    assertEquals(1, scan(clonedTable, false)); //including hot and cold data, default
    assertEquals(1, scan(clonedTable, true)); //only hot data
  }

  @Test
  public void testRestoreSnapshotBeforeColdDataSeparation() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    admin.snapshot("ressnap1", tableName);

    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    List<String> hotStoreFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());
    assertEquals(0, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data

    admin.disableTable(tableName);

    // Restore needs the table disabled. It brings back the hot layout captured before separation.
    admin.restoreSnapshot("ressnap1");
    admin.enableTable(tableName);

    Collection<HStoreFile> hotStoreFilesList =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles();

    hotStoreFiles = hotStoreFilesList.stream().map(sf -> sf.getFileInfo().getPath().getName())
      .collect(Collectors.toList());
    hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    assertEquals(1, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(0, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data
  }

  @Test
  public void testCloneSnapshotAfterColdDataSeparation() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    List<String> hotStoreFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());
    assertEquals(0, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data

    // Taken after separation, so the clone keeps the file in the cold partition and its hot-only
    // scan finds nothing.
    admin.snapshot("snap2", tableName);

    admin.cloneSnapshot("snap2", clonedTableName);
    Table clonedTable = testUtil.getAdmin().getConnection().getTable(clonedTableName);

    Collection<HStoreFile> hotStoreFilesList =
        getClonedStore().getStoreEngine().getStoreFileManager().getHotStoreFiles();

    hotStoreFiles = hotStoreFilesList.stream().map(sf -> sf.getFileInfo().getPath().getName())
      .collect(Collectors.toList());
    hotStoreColdFiles =
        getClonedStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles =
        getClonedStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    assertEquals(0, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(clonedTable, false)); //including hot and cold data, default
    assertEquals(0, scan(clonedTable, true)); //only hot data
  }

  @Test
  public void testRestoreSnapshotAfterColdDataSeparation() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    admin.separateColdData(tableName);
    waitForCompactionAndShipping();

    List<String> hotStoreFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    assertEquals(0, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data

    admin.snapshot("ressnap2", tableName);

    admin.disableTable(tableName);

    // Restoring a snapshot of the already separated table keeps the file cold.
    admin.restoreSnapshot("ressnap2");
    admin.enableTable(tableName);

    Collection<HStoreFile> hotStoreFilesList =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles();

    hotStoreFiles = hotStoreFilesList.stream().map(sf -> sf.getFileInfo().getPath().getName())
      .collect(Collectors.toList());
    hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    assertEquals(0, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data
  }

  @Test
  public void testCloneSnapshotWithHotStoreColdFiles() throws IOException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
        .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    assertEquals(1, hotStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    admin.disableTable(tableName);
    admin.enableTable(tableName);

    hotStoreFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    assertEquals(0, hotStoreFiles.size());
    // Reopening the region reclassifies a file whose cells are all past the zero boundary without
    // moving it. The file stays on the hot filesystem but is no longer a hot store file.
    assertEquals(1, hotStoreColdFiles.size());
    // The file counted as a hot store cold file just above is counted here too, so the cold list
    // also includes cold files that still sit on the hot filesystem.
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data

    admin.snapshot("snap3", tableName);

    admin.cloneSnapshot("snap3", clonedTableName);
    Table clonedTable = testUtil.getAdmin().getConnection().getTable(clonedTableName);

    Collection<HStoreFile> hotStoreFilesList =
        getClonedStore().getStoreEngine().getStoreFileManager().getHotStoreFiles();

    hotStoreFiles = hotStoreFilesList.stream().map(sf -> sf.getFileInfo().getPath().getName())
      .collect(Collectors.toList());
    hotStoreColdFiles =
        getClonedStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles =
        getClonedStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    // In the clone the same data shows up only as a cold store file, with nothing left on the hot
    // side, unlike the source table when the snapshot was taken.
    assertEquals(0, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(clonedTable, false)); //including hot and cold data, default
    assertEquals(0, scan(clonedTable, true)); //only hot data
  }

  @Test
  public void testRestoreSnapshotWithHotStoreColdFiles() throws IOException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
        .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    assertEquals(1, hotStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    admin.disableTable(tableName);
    admin.enableTable(tableName);

    hotStoreFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    assertEquals(0, hotStoreFiles.size());
    assertEquals(1, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data

    admin.snapshot("ressnap3", tableName);

    admin.disableTable(tableName);

    admin.restoreSnapshot("ressnap3");
    admin.enableTable(tableName);

    Collection<HStoreFile> hotStoreFilesList =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreFiles();

    hotStoreFiles = hotStoreFilesList.stream().map(sf -> sf.getFileInfo().getPath().getName())
      .collect(Collectors.toList());
    hotStoreColdFiles =
        getStore().getStoreEngine().getStoreFileManager().getHotStoreColdFiles().stream()
          .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    coldStoreFiles =
        getStore().getColdStoreFiles().stream().map(sf -> sf.getFileInfo().getPath().getName())
          .collect(Collectors.toList());

    // Restoring a snapshot taken while the file sat on the hot filesystem as cold yields a plain
    // cold file, with no hot store cold file left.
    assertEquals(0, hotStoreFiles.size());
    assertEquals(0, hotStoreColdFiles.size());
    assertEquals(1, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(0, scan(table, true)); //only hot data
  }

  @Test
  public void testColdDataSeparationWithHFileLinks() throws IOException, InterruptedException {
    // Create table with a zero cold_boundary_in_sec.
    Table table = createTable(tableName, "0");

    // Insert initial data and verify scan at one.
    Put put = new Put(Bytes.toBytes("1"));
    put.addColumn(FAMILY, QUALIFIER, VALUE);
    table.put(put);
    admin.flush(tableName);

    List<String> hotStoreFiles = getStore().getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    assertEquals(1, hotStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data

    //Trigger region split, which generates HFileLinks.
    admin.split(tableName, Bytes.toBytes("6"));

    //Wait for the split region to open.
    while (testUtil.getHBaseCluster().getRegions(tableName).size() != 2) {
      Thread.sleep(1000);
    }

    HStore firstStore = (HStore) getSplitStores().getFirst();
    List<String> oldHotFiles = firstStore.getHotStoreFiles().stream()
        .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    assertEquals(1, oldHotFiles.size());

    //Trigger cold data separation and wait for compaction to finish and verify the result.
    admin.separateColdData(tableName);
    // Waits on the daughter stores rather than on the store from before the split.
    waitForCompactionAndShippingForSplitStores();

    // Get compacted hot storefiles list.
    List<String> hotFiles = firstStore.getHotStoreFiles().stream()
      .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> hotFSColdFiles = firstStore.getStoreEngine().getStoreFileManager()
        .getHotStoreColdFiles().stream()
        .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());
    List<String> coldStoreFiles = firstStore.getColdStoreFiles().stream()
        .map(sf -> sf.getFileInfo().getPath().getName()).collect(Collectors.toList());

    assertTrue(hotFiles.containsAll(oldHotFiles) && oldHotFiles.containsAll(hotFiles));
    // Even with a zero boundary, the daughter's split-created file stays on the hot side and keeps
    // its name.
    assertEquals(1, hotFiles.size()); //NO CHANGE
    assertEquals(0, hotFSColdFiles.size());
    assertEquals(0, coldStoreFiles.size());
    assertEquals(1, scan(table, false)); //including hot and cold data, default
    assertEquals(1, scan(table, true)); //only hot data
  }

  // Region observer that pauses each compaction after its files are selected. It is loaded only on
  // tables created with its class name.
  public static class DelayMajorCompactionCoprocessor implements RegionCoprocessor, RegionObserver {

    @Override
    public Optional<RegionObserver> getRegionObserver() {
      return Optional.of(this);
    }

    /**
     * Runs for every compaction selected on the region, so each one takes at least a second
     * longer.
     */
    @Override
    public void postCompactSelection(ObserverContext<RegionCoprocessorEnvironment> c, Store store, List<? extends StoreFile> selected,
      CompactionLifeCycleTracker tracker, CompactionRequest request) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
