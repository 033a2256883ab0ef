/*
 * Calls several server components directly on one mini cluster over a mini DFS. The cluster starts
 * with hbase.lightweight.snapshotmanager.enable set. The components are the default store file
 * writer and committer, the default and direct-insert region merge handlers, the default and
 * direct snapshot file managers, the drain procedure tracker and the lightweight snapshot manager
 * with its cleaner. All tests share the cluster, so each uses its own table names. createTable
 * returns the single region of a new one-family table, and each test then checks the files,
 * directories, znodes or listings that the components leave behind.
 */
package org.apache.hadoop.hbase.regionserver;

import static org.apache.hadoop.hbase.master.cleaner.LightWeightSnapshotCleaner.checkIfThisSnapshotExistsInHdfs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.errorhandling.ForeignExceptionDispatcher;
import org.apache.hadoop.hbase.master.DrainProcedureTracker;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hadoop.hbase.master.snapshot.DefaultSnapshotFileManager;
import org.apache.hadoop.hbase.master.snapshot.DirectSnapshotFileManager;
import org.apache.hadoop.hbase.master.snapshot.LightWeightSnapshotManager;
import org.apache.hadoop.hbase.master.snapshot.SnapshotFileManager;
import org.apache.hadoop.hbase.monitoring.TaskMonitor;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotHelper;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotManifest;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server plug-ins that Apache HBase never calls, each run through its own public
 * methods on the objects of a mini cluster on a mini DFS.
 */
public class TestServerPlugins {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] FAMILY = Bytes.toBytes("f");
  private static Configuration conf;
  private static FileSystem fs;

  @BeforeClass
  public static void setUp() throws Exception {
    // The flag is set before startMiniCluster, so the cluster's configuration already holds it
    // when the cluster starts.
    UTIL.getConfiguration().setBoolean("hbase.lightweight.snapshotmanager.enable", true);
    UTIL.startMiniCluster();
    conf = UTIL.getConfiguration();
    // fs is the mini cluster's DistributedFileSystem, which the cast to DistributedFileSystem in
    // the lightweight snapshot test relies on.
    fs = UTIL.getDFSCluster().getFileSystem();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  private static HRegion createTable(String name, int rows) throws Exception {
    try (Table table = UTIL.createTable(TableName.valueOf(name), FAMILY)) {
      for (int i = 0; i < rows; i++) {
        // Each row key and value is the 4-byte form of i, so a table with n rows holds exactly n
        // cells in one column.
        table.put(new Put(Bytes.toBytes(i)).addColumn(FAMILY, FAMILY, Bytes.toBytes(i)));
      }
    }
    // Without split keys the table has one region, so get(0) returns the whole table.
    return UTIL.getMiniHBaseCluster().getRegions(TableName.valueOf(name)).get(0);
  }

  @Test
  public void testStoreFileWrittenAndCommittedIntoTheStore() throws Exception {
    HRegion region = createTable("storeFiles", 0);
    HStore store = region.getStore(FAMILY);
    HStoreContext context = new HStoreContext(store.getStoreContext(), conf);
    StoreFileWriter writer =
        new DefaultStoreFileWriterFactory(context, conf).createWriter(1, false, true, false, false);
    writer.append(new KeyValue(Bytes.toBytes("row"), FAMILY, FAMILY, 1L, Bytes.toBytes("v")));
    // appendMetadata records 7 as the file's maximum sequence id, which the commit below repeats.
    writer.appendMetadata(7, false);
    writer.close();

    Path committed =
        new DefaultStoreFileCommitter(context).commitStoreFile(writer.getPath(), 7, true);
    assertEquals(store.getStoreContext().getFamilyStoreDirectoryPath(), committed.getParent());
    assertTrue(committed.getName(), committed.getName().endsWith("_SeqId_7_"));
    assertFalse(fs.exists(writer.getPath()));
    // The store does not see the committed file until refreshStoreFiles, so a get made before this
    // call would find nothing in the empty region.
    store.refreshStoreFiles();
    assertEquals("v",
        Bytes.toString(region.get(new Get(Bytes.toBytes("row"))).getValue(FAMILY, FAMILY)));
  }

  @Test
  public void testMergeStagedAndCommittedByEachHandler() throws Exception {
    HRegion region = createTable("merges", 0);
    // Both handlers are built on this one helper, so they share the region's table directory.
    HRegionFileSystemHelper helper = new HRegionFileSystemHelper(region.getRegionFileSystem());
    Path tableDir = helper.getTableDir();
    // the default handler builds the merged region under the region's .merges, then moves it
    HRegionFileSystemMergeHandler handler = new DefaultHRegionFileSystemMergeHandler(helper);
    Path mergesDir = new Path(region.getRegionFileSystem().getRegionDir(), ".merges");
    // The start key "default" gives this merged region an encoded name different from the one
    // built with "direct" below, so the two do not collide in the table directory.
    RegionInfo merged = buildMergedRegion(handler, region, "default");
    assertTrue(fs.exists(new Path(mergesDir, merged.getEncodedName())));
    assertFalse(fs.exists(new Path(tableDir, merged.getEncodedName())));
    // The commit moves the merged region from .merges into the table directory, and
    // cleanupMergesDir then removes .merges.
    handler.commitMergedRegion(merged);
    handler.cleanupMergesDir();
    assertFalse(fs.exists(mergesDir));
    // Opening the region from the table directory with read-only set to true proves that the
    // commit left a loadable region there.
    assertEquals(merged, HRegionFileSystem.openRegionFromFileSystem(conf, fs, tableDir, merged,
        true).getRegionInfo());
    // the direct-insert handler builds it in the table directory, where it stays
    handler = new DirectInsertHRegionFileSystemMergeHandler(helper);
    merged = buildMergedRegion(handler, region, "direct");
    assertTrue(fs.exists(new Path(tableDir, merged.getEncodedName())));
    handler.commitMergedRegion(merged);
    handler.cleanupMergesDir();
    // The direct handler's cleanup must leave the table directory in place, because that is also
    // where its merged region lives.
    assertTrue(fs.exists(tableDir));
    assertEquals(merged, HRegionFileSystem.openRegionFromFileSystem(conf, fs, tableDir, merged,
        true).getRegionInfo());
  }

  /**
   * Builds region info for the same table with the given start key, creates the handler's merges
   * directory, and creates the region's directory inside it. For the default handler this is the
   * region's .merges directory; for the direct-insert handler it is the table directory.
   */
  private static RegionInfo buildMergedRegion(HRegionFileSystemMergeHandler handler,
      HRegion region, String startKey) throws Exception {
    RegionInfo merged = RegionInfoBuilder.newBuilder(region.getRegionInfo().getTable())
        .setStartKey(Bytes.toBytes(startKey)).build();
    handler.createMergesDir();
    HRegionFileSystem.createRegionOnFileSystem(conf, fs, handler.getMergesDir(), merged);
    return merged;
  }

  @Test
  public void testCloneCommittedByEachSnapshotFileManager() throws Exception {
    // Three rows with one column each give the three cells the clone counts must find.
    createTable("cloned", 3);
    UTIL.getAdmin().snapshot("clonedSnapshot", TableName.valueOf("cloned"));
    MasterFileSystem mfs = UTIL.getMiniHBaseCluster().getMaster().getMasterFileSystem();
    Path snapshotDir =
        SnapshotDescriptionUtils.getCompletedSnapshotDir("clonedSnapshot", mfs.getRootDir());
    // The manifest is read from the completed snapshot's directory, and both clones below are
    // restored from it.
    SnapshotManifest manifest = SnapshotManifest.open(conf, fs, snapshotDir,
        SnapshotDescriptionUtils.readSnapshotInfo(fs, snapshotDir));
    // the default manager stages the clone under the master's temp directory, then moves it
    SnapshotFileManager manager = new DefaultSnapshotFileManager();
    assertEquals(mfs.getTempDir(), manager.getWorkingCloneRootDirectory(mfs));
    assertEquals(3, cloneAndCountCells(manager, mfs, manifest, TableName.valueOf("cloneStaged")));
    // After the commit, nothing for the clone remains in the temp directory.
    assertFalse(fs.exists(CommonFSUtils.getTableDir(mfs.getTempDir(),
        TableName.valueOf("cloneStaged"))));
    // the direct manager writes the clone in place in the root directory
    manager = new DirectSnapshotFileManager(null);
    assertEquals(mfs.getRootDir(), manager.getWorkingCloneRootDirectory(mfs));
    assertEquals(3, cloneAndCountCells(manager, mfs, manifest, TableName.valueOf("cloneDirect")));
  }

  /**
   * Stages a clone under the manager's working root the way Apache's clone procedure does, lets
   * the manager commit it and counts the cells of the clone in the root directory.
   */
  private static int cloneAndCountCells(SnapshotFileManager manager, MasterFileSystem mfs,
      SnapshotManifest manifest, TableName clone) throws Exception {
    // The snapshot's descriptor is copied under the clone's table name, so restored regions belong
    // to the clone.
    TableDescriptor htd = TableDescriptorBuilder.copy(clone, manifest.getTableDescriptor());
    Path workingRoot = manager.getWorkingCloneRootDirectory(mfs);
    // restoreHdfsRegions writes the clone's region directories under workingRoot, and its result
    // lists the regions it added.
    RestoreSnapshotHelper.RestoreMetaChanges changes = new RestoreSnapshotHelper(conf, fs,
        manifest, htd, workingRoot, new ForeignExceptionDispatcher(),
        TaskMonitor.get().createStatus("clone")).restoreHdfsRegions();
    manager.commitClone(mfs, clone, CommonFSUtils.getTableDir(workingRoot, clone));
    manager.close();

    // The snapshotted table has a single region, so the first added region holds all the cells,
    // and it is opened read-only straight from the root directory.
    HRegion cloned = HRegion.openReadOnlyFileSystemHRegion(conf, fs,
        CommonFSUtils.getTableDir(mfs.getRootDir(), clone), changes.getRegionsToAdd().get(0), htd);
    List<Cell> cells = new ArrayList<>();
    try (RegionScanner scanner = cloned.getScanner(new Scan())) {
      // next appends each row's cells to the list and returns false after the last row, so the
      // loop needs no body.
      while (scanner.next(cells)) {
        // collects every row
      }
    }
    cloned.close();
    return cells.size();
  }

  @Test
  public void testDrainProcedureTrackerBlocksWhileDraining() throws Exception {
    HMaster master = UTIL.getMiniHBaseCluster().getMaster();
    ZKWatcher zkw = master.getZooKeeper();
    Configuration trackerConf = new Configuration(conf);
    // The flag is set on a copy, so the configuration shared by the other tests is unchanged.
    trackerConf.setBoolean("hbase.procedure.downgrade-from-2-4", true);
    DrainProcedureTracker tracker =
        new DrainProcedureTracker(zkw, trackerConf, master.getMasterProcedureExecutor());
    String node =
        ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode, DrainProcedureTracker.PROC_DRAINING);
    // With no draining node present, a MOVE_REGION check passes without throwing.
    tracker.verifyForBlockingProcedures(DrainProcedureTracker.BlockingProcedure.MOVE_REGION);

    // The tracker learns about the node through ZooKeeper asynchronously, so the test polls
    // shouldBlockProcedures instead of checking it once.
    ZKUtil.createSetData(zkw, node, Bytes.toBytes("start"));
    UTIL.waitFor(30000, tracker::shouldBlockProcedures);
    try {
      tracker.verifyForBlockingProcedures(DrainProcedureTracker.BlockingProcedure.ASSIGN_REGION);
      fail("not blocked while draining");
    } catch (HBaseIOException e) {
      // The refusal message names the blocked procedure, so the test can tell which check refused.
      assertTrue(e.getMessage(), e.getMessage().contains("ASSIGN_REGION"));
    }
    // procedureDrained rewrites the node's data from "start" to "end" and leaves the node in
    // place.
    tracker.procedureDrained();
    assertEquals("end", Bytes.toString(ZKUtil.getData(zkw, node)));
    // drained: new procedures stay out until the node is removed
    assertTrue(tracker.shouldBlockProcedures());
    ZKUtil.deleteNode(zkw, node);
    UTIL.waitFor(30000, () -> !tracker.shouldBlockProcedures());
    tracker.stop();
  }

  @Test
  public void testLightWeightSnapshotsTakenListedAndDeleted() throws Exception {
    HMaster master = UTIL.getMiniHBaseCluster().getMaster();
    // The row lock budget is 1000 ms, so the snapshot of a held row near the end of this test
    // gives up after about a second.
    master.getConfiguration().setLong("hbase.lightweight.snapshotmanager.rowlock.timeout", 1000);
    LightWeightSnapshotManager manager = new LightWeightSnapshotManager(master,
        master.getClusterSchema().getTableNamespaceManager(), master.getMasterFileSystem());
    manager.start();
    // The manager's meta table must be available before the first snapshot writes its row there.
    UTIL.waitTableAvailable(LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME);
    createTable("lightWeight", 1);
    // the HDFS administrator makes the table directory snapshottable
    ((DistributedFileSystem) fs).allowSnapshot(CommonFSUtils.getTableDir(
        master.getMasterFileSystem().getRootDir(), TableName.valueOf("lightWeight")));

    // The manager returns 1 on success. The third argument differs between the two snapshots: 0
    // lets the cleaner remove "expired" once the clock passes its creation time, while 3600 keeps
    // "kept".
    assertEquals(1, manager.ligthWeightSnapshot("lightWeight", "kept", 3600));
    assertEquals(1, manager.ligthWeightSnapshot("lightWeight", "expired", 0));
    // Entries are keyed as table|snapshot.
    assertEquals(new HashSet<>(Arrays.asList("lightWeight|kept", "lightWeight|expired")),
        manager.scanAllSnapshot().keySet());
    assertTrue(checkIfThisSnapshotExistsInHdfs(fs, "lightWeight", "expired"));

    long created = manager.scanAllSnapshot().get("lightWeight|expired").getCreationTime();
    // The wait guarantees that the current time is past the creation time of "expired", so the
    // single cleaner pass below removes it and not "kept".
    UTIL.waitFor(30000, () -> EnvironmentEdgeManager.currentTime() > created);
    // Calling iteratorCheckSnapshot directly runs one cleaner pass now, instead of waiting for a
    // scheduled one.
    manager.snapshotCleaner.iteratorCheckSnapshot();
    assertEquals(Collections.singleton("lightWeight|kept"), manager.scanAllSnapshot().keySet());
    assertFalse(checkIfThisSnapshotExistsInHdfs(fs, "lightWeight", "expired"));
    assertTrue(checkIfThisSnapshotExistsInHdfs(fs, "lightWeight", "kept"));

    manager.ligthWeightDeleteSnapshot("lightWeight", "kept");
    assertTrue(manager.scanAllSnapshot().isEmpty());
    assertFalse(checkIfThisSnapshotExistsInHdfs(fs, "lightWeight", "kept"));

    // while another operation holds the row, a snapshot waits out the budget, fails and leaves
    // the other holder's lock in place
    Field rowlocksField = LightWeightSnapshotManager.class.getDeclaredField("rowlocks");
    rowlocksField.setAccessible(true);
    // Adding a key to the private rowlocks set makes that row look held by another operation.
    Set<String> rowlocks = (Set<String>) rowlocksField.get(manager);
    rowlocks.add("lightWeight|held");
    // The manager returns -1 on failure.
    assertEquals(-1, manager.ligthWeightSnapshot("lightWeight", "held", 3600));
    assertTrue(rowlocks.contains("lightWeight|held"));
    assertFalse(checkIfThisSnapshotExistsInHdfs(fs, "lightWeight", "held"));
    manager.stop();
  }
}
