/*
 * Runs a mini HDFS, ZooKeeper and HBase cluster with hot/cold storage enabled and a master
 * coprocessor that rejects every split, multi-split and merge before it acts. The rollback tests
 * start one of those procedures, spin until the master reports it finished in state id 1, then
 * check that the original regions survive and that each region's coldDataSeparationDisabled flag
 * is still false. The Hbck tests set that flag directly on live regions, then check that
 * listDisabledCDSRegions reports them and enableColdDataSeparation clears them, by encoded region
 * name or by table name. Other Hbck tests use unknown names, unassigned regions, absent tables and
 * disabled tables. The static conf, testUtil, admin and tableName come from the base class, and
 * setUpBeforeClass builds the cluster once for all tests.
 */
package org.apache.hadoop.hbase.regionserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.coprocessor.CoprocessorHost;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessor;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.MasterObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.master.MasterCoprocessorHost;
import org.apache.hadoop.hbase.master.assignment.MergeTableRegionsProcedure;
import org.apache.hadoop.hbase.master.assignment.MultiSplitTableRegionProcedure;
import org.apache.hadoop.hbase.master.assignment.SplitTableRegionProcedure;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Each test uses the cluster started once in setUpBeforeClass, so region state left by one test is
 * only isolated as far as the inherited helpers and tableName handling allow.
 */
@Category({ MediumTests.class, HotColdSeparationTests.class })
public class TestSplitAndMergeWithCDS extends AbstractColdDataSeparation {

  // HBase's per-class test rule, which bounds the run time of the whole class according to its
  // size category.
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestSplitAndMergeWithCDS.class);

  // The configuration must be complete before the master starts, because the coprocessor list and
  // the hot/cold switches are read from conf when the cluster comes up.
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    // Enable cold data separation backend feature based hdfs storage policy
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    // Enable hot cold data separation chore
    conf.setBoolean("hbase.hot.cold.data.separator.chore.enabled", true);
    // Install the coprocessor that fails split and merge procedures
    conf.setStrings(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY,
      SplitMergeFailoverCoprocessor.class.getName());

    // testUtil wraps the conf built above, so every mini cluster it starts sees the hot/cold keys
    // and the coprocessor class.
    testUtil = new HBaseTestingUtility(conf);
    // DFS and ZooKeeper start before HBase, so the two configuration helpers below run while no
    // master or region server exists yet.
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1);

    setUpConfigurationFiles(testUtil);

    replaceHBaseSiteXML();

    // hotColdEnabled and createRootColdDir are passed through the cluster options rather than
    // conf, and only take effect when the HBase part of the cluster starts here.
    StartMiniClusterOption clusterOption =
      StartMiniClusterOption.builder().hotColdEnabled(true).createRootColdDir(true).build();
    testUtil.startMiniHBaseCluster(clusterOption);

    // Guards the rollback tests: if the coprocessor were not loaded, splits and merges would
    // really run and the region-count assertions would fail for an unrelated reason.
    MasterCoprocessorHost host =
      testUtil.getHBaseCluster().getMaster().getMasterCoprocessorHost();
    assertNotNull("CoprocessorHost should not be null", host);

    // findCoprocessor looks the instance up by class; a null result means the class name in
    // MASTER_COPROCESSOR_CONF_KEY was not loaded.
    SplitMergeFailoverCoprocessor cp = (SplitMergeFailoverCoprocessor) host
      .findCoprocessor(SplitMergeFailoverCoprocessor.class);
    assertNotNull("CPMasterObserver coprocessor not found or not installed!", cp);
  }

  @Test
  public void testSplitRollback() throws IOException, InterruptedException {
    // The assertion below expects this call to leave the table with exactly one region, the parent
    // the split will target.
    createTable(tableName, "0");

    List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(1, regions.size());
    HRegion oldRegion = regions.get(0);
    // Records the baseline: a freshly opened region has cold data separation enabled, so a true
    // value after rollback would mean the failed split left it switched off.
    assertFalse(oldRegion.coldDataSeparationDisabled.get());

    // Bytes.toBytes(5) encodes the int 5 as four bytes, so the split point is a binary key, not
    // the string "5".
    admin.split(tableName, Bytes.toBytes(5));
    boolean isProcRunning;
    // Busy-waits with no pause between polls; the loop ends only once the split procedure is
    // found, finished and in state id 1.
    do {
      // The exact class comparison cannot pick up another procedure whose name merely contains
      // "SplitTableRegionProcedure"; get(0) throws if the master does not list one yet.
      SplitTableRegionProcedure splitTableRegionProcedure =
          (SplitTableRegionProcedure) testUtil.getHBaseCluster().getMaster()
          .getProcedures().stream()
          .filter(proc -> proc.getClass() == SplitTableRegionProcedure.class)
          .collect(Collectors.toList()).get(0);
      isProcRunning = !(splitTableRegionProcedure.isFinished() &&
          splitTableRegionProcedure.getCurrentStateId() == 1);
    } while (isProcRunning);
    // A fixed five-second pause after the procedure finishes, before reading the regions again, so
    // the rolled-back region is reported on the cluster.
    Thread.sleep(5000);

    regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(1, regions.size());

    HRegion newRegion = regions.get(0);
    // Equal region names show that the parent was kept and not replaced by daughters.
    assertEquals(
      oldRegion.getRegionInfo().getRegionNameAsString(),
      newRegion.getRegionInfo().getRegionNameAsString()
    );
    assertFalse(newRegion.coldDataSeparationDisabled.get());
  }

  @Test
  public void testMultiSplitRollback() throws IOException, InterruptedException {
    createTable(tableName, "0");

    // Two split keys would give three daughters if the procedure ran; the coprocessor rejects it,
    // so one region is expected afterwards.
    byte[][] splitKeys = { Bytes.toBytes("k1"), Bytes.toBytes("k2") };

    List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(1, regions.size());
    HRegion oldRegion = regions.get(0);
    assertFalse(oldRegion.coldDataSeparationDisabled.get());

    // Unlike admin.split, multiSplit targets the region by its full region name rather than by
    // table.
    admin.multiSplit(oldRegion.getRegionInfo().getRegionName(), splitKeys);
    boolean isProcRunning;
    do {
      // Matched by a substring of the procedure name, so any procedure whose name contains
      // "MultiSplitTableRegionProcedure" counts; get(0) takes the first such entry.
      MultiSplitTableRegionProcedure multiSplitTableRegionProcedure =
          (MultiSplitTableRegionProcedure) testUtil.getHBaseCluster().getMaster().getProcedures()
              .stream()
              .filter(proc -> proc.getProcName().contains("MultiSplitTableRegionProcedure"))
              .collect(Collectors.toList()).get(0);
      isProcRunning = !(multiSplitTableRegionProcedure.isFinished() &&
          multiSplitTableRegionProcedure.getCurrentStateId() == 1);
    } while (isProcRunning);
    Thread.sleep(5000);

    regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(1, regions.size());

    HRegion newRegion = regions.get(0);
    assertEquals(
      oldRegion.getRegionInfo().getRegionNameAsString(),
      newRegion.getRegionInfo().getRegionNameAsString()
    );
    assertFalse(newRegion.coldDataSeparationDisabled.get());
  }

  @Test
  public void testMergeRollback() throws IOException, InterruptedException {
    // The single split key Bytes.toBytes(10) gives two adjacent regions, the pair the merge below
    // targets.
    createTable(tableName, "0", new byte[][]{Bytes.toBytes(10)});

    List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(2, regions.size());
    // A copy taken before the merge, so the later containsAll compares against the pre-merge
    // regions even if the returned list changes.
    List<HRegion> oldRegions = new ArrayList<>(regions);

    HRegion oldRegion0 = regions.get(0);
    HRegion oldRegion1 = regions.get(1);
    assertFalse(oldRegion0.coldDataSeparationDisabled.get());
    assertFalse(oldRegion1.coldDataSeparationDisabled.get());

    byte[][] nameofRegionsToMerge = new byte[2][];
    nameofRegionsToMerge[0] = oldRegion0.getRegionInfo().getRegionName();
    nameofRegionsToMerge[1] = oldRegion1.getRegionInfo().getRegionName();

    // forcible is false, which is accepted here because the two regions share a boundary at the
    // split key.
    admin.mergeRegionsAsync(nameofRegionsToMerge, false);
    boolean isProcRunning;
    do {
      MergeTableRegionsProcedure mergeTableRegionProcedure =
          (MergeTableRegionsProcedure) testUtil.getHBaseCluster().getMaster().getProcedures()
              .stream()
              .filter(proc -> proc.getProcName().contains("MergeTableRegionsProcedure"))
              .collect(Collectors.toList()).get(0);
      isProcRunning = !(mergeTableRegionProcedure.isFinished() &&
          mergeTableRegionProcedure.getCurrentStateId() == 1);
    } while (isProcRunning);
    Thread.sleep(5000);

    // Copied into an ArrayList so containsAll runs on a list owned by the test.
    regions = new ArrayList<>(testUtil.getHBaseCluster().getRegions(tableName));
    assertEquals(2, regions.size());

    HRegion newRegion0 = regions.get(0);
    HRegion newRegion1 = regions.get(1);
    // Relies on HRegion equality between objects fetched before and after the failed merge; all
    // old regions present means no merged region replaced them.
    assertTrue(regions.containsAll(oldRegions));

    assertFalse(newRegion0.coldDataSeparationDisabled.get());
    assertFalse(newRegion1.coldDataSeparationDisabled.get());
  }

  @Test
  public void testColdDataSeparationEnableAPIWithMultipleRegions() throws IOException {
    createTable(tableName, "0", new byte[][]{Bytes.toBytes(10)});

    // Check normal region
    List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(2, regions.size());
    HRegion region0 = regions.get(0);
    HRegion region1 = regions.get(1);
    assertFalse(region0.coldDataSeparationDisabled.get());
    assertFalse(region1.coldDataSeparationDisabled.get());
    // Sets the flag directly on the region objects, bypassing any admin call, so the Hbck listing
    // below has known disabled regions to report.
    region0.coldDataSeparationDisabled.set(true);
    region1.coldDataSeparationDisabled.set(true);
    // Re-reading the regions and seeing true confirms the cluster's region list exposes the flag
    // just set.
    regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(2, regions.size());
    region0 = regions.get(0);
    region1 = regions.get(1);
    assertTrue(region0.coldDataSeparationDisabled.get());
    assertTrue(region1.coldDataSeparationDisabled.get());

    // Hbck takes and returns encoded names as bytes, while the assertions compare strings, so both
    // forms are kept.
    byte[] region0Bytes = region0.getRegionInfo().getEncodedNameAsBytes();
    byte[] region1Bytes = region1.getRegionInfo().getEncodedNameAsBytes();
    String region0EncodedRegionName = region0.getRegionInfo().getEncodedName();
    String region1EncodedRegionName = region1.getRegionInfo().getEncodedName();

    // Check disabled regions
    byte[][] disabledCDSRegionNames = admin.getConnection().getHbck()
      .listDisabledCDSRegions(new byte[][]{region0Bytes, region1Bytes});
    // Both requested regions are disabled, so both come back; the order is not relied on, hence
    // containsAll below.
    assertEquals(2, disabledCDSRegionNames.length);
    List<String> disabledCDSRegionsList = Arrays.stream(disabledCDSRegionNames)
      .map(Bytes::toString)
      .collect(Collectors.toList());
    assertTrue(
      disabledCDSRegionsList.containsAll(
        ImmutableList.of(
          region0EncodedRegionName, region1EncodedRegionName
        )
      )
    );

    // Asking for one region returns only that one, even though the other is also disabled.
    disabledCDSRegionNames = admin.getConnection().getHbck().listDisabledCDSRegions(new byte[][]{region0Bytes});
    assertEquals(1, disabledCDSRegionNames.length);
    byte[] disabledCDSRegionName = disabledCDSRegionNames[0];
    assertEquals(region0EncodedRegionName, Bytes.toString(disabledCDSRegionName));

    disabledCDSRegionNames = admin.getConnection().getHbck().listDisabledCDSRegions(new byte[][]{region1Bytes});
    assertEquals(1, disabledCDSRegionNames.length);
    disabledCDSRegionName = disabledCDSRegionNames[0];
    assertEquals(region1EncodedRegionName, Bytes.toString(disabledCDSRegionName));

    // The returned array lists the names that could not be enabled, so an empty result means both
    // succeeded.
    byte[][] failedEncodedRegionNames = admin.getConnection().getHbck()
      .enableColdDataSeparation(new byte[][]{region0Bytes, region1Bytes});
    assertEquals(0, failedEncodedRegionNames.length);

    regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(2, regions.size());
    region0 = regions.get(0);
    region1 = regions.get(1);
    // Clearing through Hbck is visible on the live region objects, so the flags read false again.
    assertFalse(region0.coldDataSeparationDisabled.get());
    assertFalse(region1.coldDataSeparationDisabled.get());
  }

  @Test
  public void testTableNameEnableColdDataSeparationAPI() throws IOException {
    createTable(tableName, "0", new byte[][]{Bytes.toBytes(10)});

    // Check normal region
    List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(2, regions.size());
    HRegion region0 = regions.get(0);
    HRegion region1 = regions.get(1);
    assertFalse(region0.coldDataSeparationDisabled.get());
    assertFalse(region1.coldDataSeparationDisabled.get());
    region0.coldDataSeparationDisabled.set(true);
    region1.coldDataSeparationDisabled.set(true);
    regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(2, regions.size());
    region0 = regions.get(0);
    region1 = regions.get(1);
    assertTrue(region0.coldDataSeparationDisabled.get());
    assertTrue(region1.coldDataSeparationDisabled.get());

    // Check disabled regions
    byte[][] disabledCDSRegionNames = admin.getConnection().getHbck().listDisabledCDSRegions(tableName);
    assertEquals(2, disabledCDSRegionNames.length);
    List<String> disabledCDSRegionsList = Arrays.stream(disabledCDSRegionNames)
      .map(Bytes::toString)
      .collect(Collectors.toList());
    assertTrue(
      disabledCDSRegionsList.containsAll(
        ImmutableList.of(
          region0.getRegionInfo().getEncodedName(), region1.getRegionInfo().getEncodedName()
        )
      )
    );

    // Same table-wide form for enabling; zero failures are expected because both regions are
    // online.
    byte[][] failedEncodedRegionNames = admin.getConnection().getHbck().enableColdDataSeparation(tableName);
    assertEquals(0, failedEncodedRegionNames.length);

    regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(2, regions.size());
    region0 = regions.get(0);
    region1 = regions.get(1);
    assertFalse(region0.coldDataSeparationDisabled.get());
    assertFalse(region1.coldDataSeparationDisabled.get());
  }

  // This test creates no table, so enableColdDataSeparation on tableName is expected to fail with
  // an IOException rather than return failed names.
  @Test
  public void testEnableCDSTableNotFoundException() {
    assertThrows(IOException.class, () ->
      admin.getConnection().getHbck().enableColdDataSeparation(tableName));
  }

  @Test
  public void testListCDSStatusTableNotFoundException() {
    // The listing call fails the same way for a table this test has not created.
    assertThrows(IOException.class, () ->
      admin.getConnection().getHbck().listDisabledCDSRegions(tableName));
  }

  @Test
  public void testEnableCDSOnIllegalRegion() throws IOException {
    // A random UUID with dashes removed gives 32 hex characters that match no region's encoded
    // name.
    byte[] encodedRegionName = UUID.randomUUID().toString().replaceAll("-", "").getBytes();
    byte[][] failedEncodedRegionNames = admin.getConnection().getHbck()
      .enableColdDataSeparation(new byte[][]{encodedRegionName});
    // Enabling reports an unknown region back as failed, echoing the exact bytes passed in.
    assertEquals(1, failedEncodedRegionNames.length);
    assertTrue(Bytes.equals(encodedRegionName, failedEncodedRegionNames[0]));
  }

  @Test
  public void testListCDSStatusOnIllegalRegion() throws IOException {
    byte[] encodedRegionName = UUID.randomUUID().toString().replaceAll("-", "").getBytes();
    byte[][] listColdDataSeparationDisabledRegions = admin.getConnection().getHbck()
        .listDisabledCDSRegions(new byte[][] { encodedRegionName });
    // Listing, unlike enabling, gives an empty result for an unknown region instead of reporting
    // it.
    assertEquals(0, listColdDataSeparationDisabledRegions.length);
  }

  @Test
  public void testEnableCDSOnUnassignedRegion() throws IOException {
    createTable(tableName, "0", new byte[][]{Bytes.toBytes(10)});

    // Check normal region
    List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
    assertEquals(2, regions.size());
    HRegion region0 = regions.get(0);
    HRegion region1 = regions.get(1);
    assertFalse(region0.coldDataSeparationDisabled.get());
    assertFalse(region1.coldDataSeparationDisabled.get());

    byte[] encodedRegion0 = region0.getRegionInfo().getEncodedNameAsBytes();
    byte[] encodedRegion1 = region1.getRegionInfo().getEncodedNameAsBytes();
    // After unassign, region1 is offline, so the Hbck calls below cannot reach it on a region
    // server.
    admin.unassign(encodedRegion1);
    byte[][] coldDataSeparationDisabledRegions = admin.getConnection().getHbck()
      .listDisabledCDSRegions(new byte[][] { encodedRegion1 });
    // An offline region is not listed as disabled, even though its flag was never read.
    assertEquals(0, coldDataSeparationDisabledRegions.length);

    byte[][] failedEncodedRegionNames = admin.getConnection().getHbck()
      .enableColdDataSeparation(new byte[][] { encodedRegion1 });
    // Enabling an offline region fails and returns its encoded name.
    assertEquals(1, failedEncodedRegionNames.length);
    assertTrue(Bytes.equals(encodedRegion1, failedEncodedRegionNames[0]));

    // Only region0 is marked disabled, so the table-wide listing should return exactly one name.
    region0.coldDataSeparationDisabled.set(true);
    coldDataSeparationDisabledRegions = admin.getConnection().getHbck().listDisabledCDSRegions(tableName);
    assertEquals(1, coldDataSeparationDisabledRegions.length);
    assertTrue(Bytes.equals(encodedRegion0, coldDataSeparationDisabledRegions[0]));

    // The table-wide enable still reports the offline region1 as failed, while the assertion
    // further down shows region0 was cleared; one failure does not stop the others.
    failedEncodedRegionNames = admin.getConnection().getHbck().enableColdDataSeparation(tableName);
    assertEquals(1, failedEncodedRegionNames.length);
    assertTrue(Bytes.equals(encodedRegion1, failedEncodedRegionNames[0]));

    regions = testUtil.getHBaseCluster().getRegions(tableName);
    // getRegions only returns online regions, so the unassigned region1 is no longer counted.
    assertEquals(1, regions.size());
    region0 = regions.get(0);
    assertFalse(region0.coldDataSeparationDisabled.get());

  }

  @Test
  public void testEnableCDSOnDisabledTable() throws IOException {
    createTable(tableName, "0", new byte[][]{Bytes.toBytes(10)});
    // Once the table is disabled, the table-wide enable is expected to throw rather than report
    // per-region failures.
    admin.disableTable(tableName);
    assertThrows(IOException.class, () ->
      admin.getConnection().getHbck().enableColdDataSeparation(tableName));
  }

  @Test
  public void testListCDSStatusOnDisabledTable() throws IOException {
    createTable(tableName, "0", new byte[][]{Bytes.toBytes(10)});
    // The table-wide listing on a disabled table is expected to throw as well.
    admin.disableTable(tableName);
    assertThrows(IOException.class, () ->
      admin.getConnection().getHbck().listDisabledCDSRegions(tableName));
  }

  // Master observer that rejects every split, multi-split and merge in its pre-action hook, so
  // each such procedure in the tests fails and rolls back.
  public static class SplitMergeFailoverCoprocessor
    implements MasterCoprocessor, MasterObserver {

    @Override
    public void preSplitRegionAction(
      ObserverContext<MasterCoprocessorEnvironment> c,
      TableName tableName,
      byte[] splitRow
    ) throws IOException {
      // DoNotRetryIOException tells the procedure framework not to retry, so the split fails on
      // the first attempt instead of looping.
      throw new DoNotRetryIOException("Fail this split procedure");
    }

    @Override
    public void preMergeRegionsAction(
      ObserverContext<MasterCoprocessorEnvironment> ctx,
      final RegionInfo[] regionsToMerge
    ) throws IOException {
      // Thrown for every merge, whatever regions are passed, so testMergeRollback always sees the
      // merge rolled back.
      throw new DoNotRetryIOException("Fail this merge procedure");
    }

    @Override
    public void preMultiSplitRegionAction(
      ObserverContext<MasterCoprocessorEnvironment> c,
      TableName tableName,
      byte[][] splitRows
    ) throws IOException {
      // splitRows is ignored; any multi-split is rejected before it acts.
      throw new DoNotRetryIOException("Fail this multi split procedure");
    }

    /**
     * Returning this registers the three hooks above with the master; with an empty Optional the
     * master would never call them.
     */
    @Override public Optional<MasterObserver> getMasterObserver() {
      return Optional.of(this);
    }
  }

}
