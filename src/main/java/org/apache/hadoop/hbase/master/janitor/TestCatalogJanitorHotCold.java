/*
 * Checks that CatalogJanitor's merge cleanup sees reference files on the cold file system when
 * hot/cold separation is enabled. Each test gets its own cold root dir and hbase root dir, named
 * after the test method, then a mock master and a janitor built from that configuration. teardown
 * shuts down the janitor before stopping the master. The merge test writes one reference per
 * parent into the merged region's store dir on the cold file system, then deletes them one at a
 * time. It expects cleanup to be refused until none remain.
 */
package org.apache.hadoop.hbase.master.janitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.io.Reference;
import org.apache.hadoop.hbase.master.assignment.MockMasterServices;
import org.apache.hadoop.hbase.regionserver.ChunkCreator;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MasterTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.zookeeper.KeeperException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ MasterTests.class, MediumTests.class, HotColdSeparationTests.class})
public class TestCatalogJanitorHotCold {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestCatalogJanitorHotCold.class);

  private static final Logger LOG = LoggerFactory.getLogger(TestCatalogJanitorHotCold.class);

  private static final HBaseTestingUtility HTU = new HBaseTestingUtility();

  @Rule
  public final TestName name = new TestName();

  private MockMasterServices masterServices;

  private CatalogJanitor janitor;

  @BeforeClass
  public static void beforeClass() throws Exception {
    // Initializes ChunkCreator once for the whole class, with chunks of 1024*1024*2 = 2,097,152
    // bytes, before any mock master starts.
    ChunkCreator.initialize(1024 * 1024 * 2, false, 0, 0, 0, null, 0.1f);
  }

  @Before
  public void setup() throws Exception {
    Configuration conf = HTU.getConfiguration();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.set("hbase.cold.rootdir", HTU.getDataTestColdDir(name.getMethodName()).toString());
    // reInit runs after the two settings above, so the shared wrapper instance sees the enabled
    // flag and this method's cold root dir before the dir is created and MockMasterServices reads
    // it.
    HBaseFileSystemWrapper.getInstance().reInit(conf);
    HTU.createRootColdDir();
    setRootDirAndCleanIt(HTU, name.getMethodName());
    masterServices = new MockMasterServices(conf);
    masterServices.start(10, null);
    janitor = new CatalogJanitor(masterServices);
  }

  @After
  public void teardown() {
    this.janitor.shutdown(true);
    this.masterServices.stop("DONE");
  }

  @Test
  public void testCleanMergeWithRefInColdFS() throws IOException, KeeperException {
    final TableDescriptor td = createTableDescriptorForCurrentMethod();

    // The merged region spans aaa to eee, and its two parents split that range at ccc, so together
    // they cover it exactly.
    HRegionInfo merged = new HRegionInfo(td.getTableName(), Bytes.toBytes("aaa"), Bytes.toBytes("eee"));
    HRegionInfo parenta = new HRegionInfo(td.getTableName(), Bytes.toBytes("aaa"), Bytes.toBytes("ccc"));
    HRegionInfo parentb = new HRegionInfo(td.getTableName(), Bytes.toBytes("ccc"), Bytes.toBytes("eee"));

    List<RegionInfo> parents = new ArrayList<>();
    parents.add(parenta);
    parents.add(parentb);

    // References go under the cold root dir. If cleanMergeRegion looked only at the hot file
    // system, it would find none, and the first assertFalse would fail.
    Path rootdir = (Path) masterServices.getMasterFileSystem().getColdRootDir().get();
    Path tabledir = CommonFSUtils.getTableDir(rootdir, td.getTableName());
    Path storedir = HRegionFileSystem.getStoreHomedir(tabledir, merged,
      td.getColumnFamilies()[0].getName());
    // Create reference files in colder fs.
    Path parentaRef = createMergeReferenceFileInColdFS(storedir, merged, parenta);
    Path parentbRef = createMergeReferenceFileInColdFS(storedir, merged, parentb);
    // Both references exist, so the merged region still depends on its parents and cleanup is
    // refused.
    Assert.assertFalse(CatalogJanitor.cleanMergeRegion(this.masterServices, merged, parents));
    ((FileSystem) this.masterServices.getMasterFileSystem().getColdFileSystem()
        .get()).delete(parentaRef, false);
    // parentb's reference still remains, which alone is enough to refuse cleanup.
    Assert.assertFalse(CatalogJanitor.cleanMergeRegion(this.masterServices, merged, parents));
    ((FileSystem) this.masterServices.getMasterFileSystem().getColdFileSystem()
        .get()).delete(parentbRef, false);
    // With no references left on the cold file system, cleanup proceeds and returns true.
    Assert.assertTrue(CatalogJanitor.cleanMergeRegion(this.masterServices, merged, parents));
  }

  private TableDescriptor createTableDescriptorForCurrentMethod() {
    return TableDescriptorBuilder.newBuilder(TableName.valueOf(name.getMethodName()))
      .setColumnFamily(new HColumnDescriptor("cf"))
      .build();
  }

  /**
   * Creates merge references files to the colder fs.
   * @param storeDir store directory
   * @param mergedRegion merged region info
   * @param parentRegion parent left to merge
   * @return path of merge reference file
   * @throws IOException throws IOExeption
   */
  private Path createMergeReferenceFileInColdFS(Path storeDir, HRegionInfo mergedRegion,
      HRegionInfo parentRegion) throws IOException {
    // Top reference keyed on the merged region's start key, which is aaa in this test.
    Reference ref = Reference.createTopReference(mergedRegion.getStartKey());
    long now = EnvironmentEdgeManager.currentTime();
    // Reference name has this format: StoreFile#REF_NAME_PARSER
    Path p = new Path(storeDir, Long.toString(now) + "." + parentRegion.getEncodedName());
    FileSystem fs = (FileSystem) this.masterServices.getMasterFileSystem().getColdFileSystem().get();
    // Returns the path actually written, so the test can delete that exact file later.
    return ref.write(fs, p);
  }

  private String setRootDirAndCleanIt(final HBaseTestingUtility htu, final String subdir)
      throws IOException {
    Path testdir = htu.getDataTestDir(subdir);
    FileSystem fs = FileSystem.get(htu.getConfiguration());
    // Removes leftovers from an earlier run of the same method. The assertion fails setup if the
    // recursive delete does not succeed.
    if (fs.exists(testdir)) {
      Assert.assertTrue(fs.delete(testdir, true));
    }
    // Points the hbase root dir at the per-method test dir; setup calls this before
    // MockMasterServices is built from the same configuration.
    CommonFSUtils.setRootDir(htu.getConfiguration(), testdir);
    return CommonFSUtils.getRootDir(htu.getConfiguration()).toString();
  }
}
