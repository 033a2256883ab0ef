package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.Waiter;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Tests split and multi-split on a mini cluster with splitting enabled or
 * disabled through the configuration.
 */
@Category(MediumTests.class)
public class TestHuaweiSplitTransactionOnCluster {

  /** The admin. */
  private HBaseAdmin admin = null;

  /** The cluster. */
  private MiniHBaseCluster cluster = null;

  /** The Constant TESTING_UTIL. */
  final static HBaseTestingUtility TESTING_UTIL = new HBaseTestingUtility();

  /**
   * Starts the mini cluster.
   *
   * @throws Exception
   *           the exception
   */
  @BeforeClass
  public static void before() throws Exception {
    // A single region server, so getRegionServer(0) in updateAndRefreshConfig is the only server
    // whose configuration the tests check.
    TESTING_UTIL.startMiniCluster(1);
  }

  /**
   * Shuts down the mini cluster.
   *
   * @throws Exception
   *           the exception
   */
  @AfterClass
  public static void after() throws Exception {
    TESTING_UTIL.shutdownMiniCluster();
  }

  /**
   * Setup.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @Before
  public void setup() throws IOException {
    // The cluster is shared by all tests in the class, so each test first makes sure at least one
    // region server is still running.
    TESTING_UTIL.ensureSomeNonStoppedRegionServersAvailable(1);
    this.admin = TESTING_UTIL.getHBaseAdmin();
    this.cluster = TESTING_UTIL.getMiniHBaseCluster();

  }

  /**
   * Tear down.
   *
   * @throws Exception
   *           the exception
   */
  @After
  public void tearDown() throws Exception {
    admin.close();
  }

  /**
   * Tests that when splitting is enabled a multi-split is performed.
   *
   * @throws Exception
   *           the exception
   */
  @Test
  public void testMultiSplitEnabled() throws Exception {
    final TableName table = TableName.valueOf("testMultiSplitEnabled");
    HTableDescriptor htd = new HTableDescriptor(table);
    HColumnDescriptor hcd = new HColumnDescriptor("cf");
    htd.addFamily(hcd);
    admin.createTable(htd);
    // The configuration is switched after the table exists but before the split request, so the
    // request is judged against the reloaded value.
    updateAndRefreshConfig(true);
    List<HRegion> regions = cluster.getRegions(htd.getTableName());
    // The new table has one region covering every key, so all four keys fall inside it and split
    // it into five: [start,"1"), ["1","2"), ["2","3"), ["3","4"), ["4",end).
    byte[][] sk = new byte[4][];
    sk[0] = "1".getBytes();
    sk[1] = "2".getBytes();
    sk[2] = "3".getBytes();
    sk[3] = "4".getBytes();
    admin.multiSplit(regions.get(0).getRegionInfo().getRegionName(), sk);
    long timeout = EnvironmentEdgeManager.currentTime() + (15 * 1000);
    // The split completes asynchronously, so the region count is polled every 250 ms until it
    // reaches the expected value.
    TESTING_UTIL.waitFor(timeout, 250,
        new Waiter.Predicate<IOException>() {

          @Override
          public boolean evaluate() throws IOException {
            return cluster.getRegions(table).size() == 5;
          }
        });
    Assert.assertEquals("table Splitted", 5, cluster.getRegions(table).size());

  }

  /**
   * Tests that when a region is multi-split, but splitting enabled is false
   * then split will not be performed.
   *
   * @throws Exception
   *           the exception
   */
  @Test
  public void testMultiSplitDisabled() throws Exception {
    final TableName table = TableName.valueOf("testMultiSplitDisabled");
    HTableDescriptor htd = new HTableDescriptor(table);
    HColumnDescriptor hcd = new HColumnDescriptor("cf");
    htd.addFamily(hcd);
    admin.createTable(htd);
    updateAndRefreshConfig(false);
    List<HRegion> regions = cluster.getRegions(htd.getTableName());
    byte[][] sk = new byte[4][];
    sk[0] = "1".getBytes();
    sk[1] = "2".getBytes();
    sk[2] = "3".getBytes();
    sk[3] = "4".getBytes();
    admin.multiSplit(regions.get(0).getRegionInfo().getRegionName(), sk);
    List<HRegion> daughters = cluster.getRegions(table);
    Assert.assertEquals("table not " + " Splitted", 1, daughters.size());
  }

  /**
   * Tests that when splitting is enabled a split is performed.
   *
   * @throws Exception
   *           the exception
   */
  @Test
  public void testSplitEnabled() throws Exception {
    final TableName table = TableName.valueOf("testSplitEnabled");
    HTableDescriptor htd = new HTableDescriptor(table);
    HColumnDescriptor hcd = new HColumnDescriptor("cf");
    htd.addFamily(hcd);
    admin.createTable(htd);
    updateAndRefreshConfig(true);
    List<HRegion> regions = cluster.getRegions(table);
    // Splitting the single region at "a" gives two regions, [start,"a") and ["a",end).
    admin.split(regions.get(0).getRegionInfo().getRegionNameAsString(), "a");
    long timeout = EnvironmentEdgeManager.currentTime() + (15 * 1000);
    TESTING_UTIL.waitFor(timeout, 250,
        new Waiter.Predicate<IOException>() {

          @Override
          public boolean evaluate() throws IOException {
            return cluster.getRegions(table).size() == 2;
          }
        });
    Assert.assertEquals("table Splitted", 2, cluster.getRegions(table).size());

  }

  /**
   * Tests that when a region is split,but splitting enabled is false then split
   * will not be performed.
   *
   * @throws Exception
   *           the exception
   */
  @Test
  public void testSplitDisabled() throws Exception {
    final TableName table = TableName.valueOf("testSplitDisabled");
    HTableDescriptor htd = new HTableDescriptor(table);
    HColumnDescriptor hcd = new HColumnDescriptor("cf");
    htd.addFamily(hcd);
    admin.createTable(htd);
    updateAndRefreshConfig(false);
    List<HRegion> regions = cluster.getRegions(table);
    admin.split(regions.get(0).getRegionInfo().getRegionNameAsString(), "a");
    List<HRegion> daughters = cluster.getRegions(table);
    Assert.assertEquals("table not " + " Splitted", 1, daughters.size());
  }

  /**
   * Update and refresh config.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public void updateAndRefreshConfig(boolean enabled) throws IOException {
    // Swaps the hbase-site.xml on the test classpath for a prepared variant: hbase-site3.xml for
    // enabled, hbase-site4.xml for disabled, with hbase-site5.xml as the backup.
    Path cnfPath =
        FileSystems.getDefault().getPath("target/test-classes/hbase-site.xml");
    Path enabledCnfPath =
        FileSystems.getDefault().getPath("target/test-classes/hbase-site3.xml");
    Path disabledCnfPath =
        FileSystems.getDefault().getPath("target/test-classes/hbase-site4.xml");
    Path cnfBackupPath =
        FileSystems.getDefault().getPath("target/test-classes/hbase-site5.xml");
    try {

      // The backup is taken before the overwrite so the finally block can put the original back.
      // REPLACE_EXISTING lets a backup left by an earlier call be overwritten.
      Files.copy(cnfPath, cnfBackupPath, StandardCopyOption.REPLACE_EXISTING);
      if (enabled) {
        Files.copy(enabledCnfPath, cnfPath, StandardCopyOption.REPLACE_EXISTING);
      } else {
        Files.copy(disabledCnfPath, cnfPath, StandardCopyOption.REPLACE_EXISTING);
      }

      Admin admin = TESTING_UTIL.getHBaseAdmin();
      // Asks the running servers to reload their configuration, so they pick up the file that was
      // just copied.
      admin.updateConfiguration();
      Configuration conf =
          TESTING_UTIL.getMiniHBaseCluster().getRegionServer(0)
              .getConfiguration();
      if (enabled) {
        // With a default of true, a file that lacks the key counts as enabled, so the disabled
        // branch passes only when the file sets the key to false.
        Assert.assertTrue(conf.getBoolean("hbase.region.split.enabled", true));
      } else {
        Assert.assertFalse(conf.getBoolean("hbase.region.split.enabled", true));
      }
    } finally {
      // Restored even when an assertion fails. The servers are not told to reload again, so they
      // keep the switched value until the next call.
      Files.copy(cnfBackupPath, cnfPath, StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
