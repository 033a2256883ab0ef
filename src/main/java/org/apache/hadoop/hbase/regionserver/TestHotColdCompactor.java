/*
 * Unit-tests HotColdCompactor without a cluster: a mocked HStore feeds a fixed list of cells
 * through a scripted scanner, and the writers the compactor asks for are captured so their
 * contents can be checked. Each case freezes EnvironmentEdgeManager.currentTime with a static
 * mock, runs a compaction and expects the output split into a hot writer with the newer cells and
 * a cold writer with the older ones, with the family's cold boundary fixed at 10. The class is
 * parameterized, so every case runs once with private compaction readers on and once with them
 * off.
 */
package org.apache.hadoop.hbase.regionserver;

import static org.apache.hadoop.hbase.regionserver.compactions.TestCompactor.createDummyStoreFile;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.CellComparatorImpl;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionRequestImpl;
import org.apache.hadoop.hbase.regionserver.compactions.DefaultCompactor;
import org.apache.hadoop.hbase.regionserver.compactions.HotColdCompactor;
import org.apache.hadoop.hbase.regionserver.compactions.TestCompactor.Scanner;
import org.apache.hadoop.hbase.regionserver.compactions.TestCompactor.StoreFileWritersCapture;
import org.apache.hadoop.hbase.regionserver.throttle.NoLimitThroughputController;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

@RunWith(Parameterized.class)
@Category({ RegionServerTests.class, SmallTests.class, HotColdSeparationTests.class })
public class TestHotColdCompactor {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestHotColdCompactor.class);

  private static final byte[] NAME_OF_THINGS = Bytes.toBytes("foo");
  private static final TableName TABLE_NAME =
      TableName.valueOf(NAME_OF_THINGS, NAME_OF_THINGS);

  private static final KeyValue KV_A = new KeyValue(Bytes.toBytes("aaa"), toMilli(100));
  private static final KeyValue KV_B = new KeyValue(Bytes.toBytes("bbb"), toMilli(200));
  private static final KeyValue KV_C = new KeyValue(Bytes.toBytes("ccc"), toMilli(300));
  private static final KeyValue KV_D = new KeyValue(Bytes.toBytes("ddd"), toMilli(400));

  // JUnit's Parameterized runner requires this field to be public and fills it before each test
  // from the rows returned by data().
  @Parameterized.Parameter
  public boolean usePrivateReaders;

  @Parameterized.Parameters(name = "{index}: usePrivateReaders={0}")
  public static Iterable<Object[]> data() {
    // Two rows, so each test runs twice: once with private readers enabled and once without.
    return Arrays.asList(new Object[][] { { true }, { false } });
  }

  // Converts seconds to milliseconds, the unit of cell timestamps and of the mocked clock:
  // toMilli(250) is 250000.
  private static long toMilli(long v) {
    return (v * 1000);
  }

  // Builds a HotColdCompactor over a mocked store whose file list is storefiles and whose writers
  // are recorded by writers; the compaction reads input, not the store files.
  private HotColdCompactor createCompactor(StoreFileWritersCapture writers, final KeyValue[] input,
      List<HStoreFile> storefiles)
      throws Exception {
    Configuration conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.regionserver.compaction.private.readers", usePrivateReaders);
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.set("hbase.rootdir", "file:///local");
    conf.set("hbase.cold.rootdir", "file:///local_cold");

    // While this static mock is open, every HBaseConfiguration.create() on this thread returns
    // conf, and the compactor is built inside the block so its construction sees the same
    // settings.
    try (MockedStatic<HBaseConfiguration> hbConf = Mockito.mockStatic(HBaseConfiguration.class)) {
      hbConf.when(HBaseConfiguration::create).thenReturn(conf);

      // Instantiate the file system wrapper with the test configuration through its
      // non-public constructor
      try {
        Constructor<HBaseFileSystemWrapper> wrapperConstructor =
            HBaseFileSystemWrapper.class.getDeclaredConstructor(Configuration.class);
        wrapperConstructor.setAccessible(true);
        wrapperConstructor.newInstance(conf);
      } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
          | InvocationTargetException e) {
        throw new RuntimeException(e);
      }

      final Scanner scanner = new Scanner(input);

      HColumnDescriptor col = new HColumnDescriptor(NAME_OF_THINGS);
      // Together with the mocked clock, this boundary decides which cells the cases in
      // testCompaction expect on the cold side.
      col.setColdBoundary(String.valueOf(10));
      HRegionInfo hRegionInfo = new HRegionInfo(TABLE_NAME);

      // A TTL of Long.MAX_VALUE keeps cells from expiring by age, so only the hot/cold split
      // decides where each cell goes.
      ScanInfo si = new ScanInfo(conf, col, Long.MAX_VALUE, 0, CellComparatorImpl.COMPARATOR);

      HStore store = mock(HStore.class);
      HotColdStoreEngineWrapper storeEngine = mock(HotColdStoreEngineWrapper.class);

      when(store.getStorefiles()).thenReturn(storefiles);
      when(store.getColumnFamilyDescriptor()).thenReturn(col);
      when(store.getScanInfo()).thenReturn(si);
      when(store.areWritesEnabled()).thenReturn(true);
      when(store.getFileSystem()).thenReturn(mock(FileSystem.class));
      when(store.getRegionInfo()).thenReturn(hRegionInfo);
      when(store.getStoreEngineWrapper()).thenReturn(storeEngine);
      // Each writer the compactor creates is answered by the capture, which records it for the
      // later order check.
      when(storeEngine.createWriter(any())).thenAnswer(writers);
      when(store.getComparator()).thenReturn(CellComparatorImpl.COMPARATOR);
      // Computed from both storefiles, including sf2, which the compaction request leaves out.
      OptionalLong maxSequenceId = StoreUtils.getMaxSequenceIdInList(storefiles);
      when(store.getMaxSequenceId()).thenReturn(maxSequenceId);
      // The delegate overrides both createScanner variants to return the same scripted scanner, so
      // the compaction output depends only on input.
      return new HotColdCompactor(conf, store, new DefaultCompactor(conf, store) {
        @Override
        protected InternalScanner createScanner(HStore store, ScanInfo scanInfo,
            List<StoreFileScanner> scanners, long smallestReadPoint, long earliestPutTs,
            byte[] dropDeletesFromRow, byte[] dropDeletesToRow) throws IOException {
          return scanner;
        }

        @Override
        protected InternalScanner createScanner(HStore store, ScanInfo scanInfo,
            List<StoreFileScanner> scanners, ScanType scanType, long smallestReadPoint,
            long earliestPutTs) throws IOException {
          return scanner;
        }
      });
    }
  }

  private void verify(KeyValue[] input, KeyValue[][] output) throws Exception {
    StoreFileWritersCapture writers = new StoreFileWritersCapture();
    // Two dummy files: the store reports both, but only sf1 goes into the compaction request.
    HStoreFile sf1 = createDummyStoreFile(1L);
    HStoreFile sf2 = createDummyStoreFile(2L);


    HotColdCompactor hotColdCompactor = createCompactor(writers, input, Arrays.asList(sf1, sf2));
    hotColdCompactor.compact(new CompactionRequestImpl(Collections.singletonList(sf1)),
        NoLimitThroughputController.INSTANCE, null, StorageAccess.HOT_AND_COLD);
    // The expected layout has one inner array per captured writer, hot first and cold second, as
    // the cases in testCompaction show.
    writers.verifyKvsOrder(output, false);
  }

  @SafeVarargs
  private static <T> T[] arrayOf(T... elements) {
    return elements;
  }

  private void verifyWithTimeBoundary(long currentTime, final KeyValue[] input, KeyValue[][] output)
      throws Exception {
    // Mockito static mocks apply only to the current thread and end when the block closes, so the
    // compaction in verify, which runs on this thread, sees a fixed currentTime, and each later
    // case sets its own value.
    try (MockedStatic<EnvironmentEdgeManager> env = Mockito.mockStatic(EnvironmentEdgeManager.class)) {
      env.when(EnvironmentEdgeManager::currentTime)
          .thenReturn(currentTime);
      verify(input, output);
    }
  }

  // Each case calls verify, which builds a new compactor and a new writer capture, so the cases
  // share no writers.
  @Test
  public void testCompaction() throws Exception {
    // Starting KVs
    // - aaa (100s)
    // - bbb (200s)
    // - ccc (300s)
    // - ddd (400s)

    // case 1
    // Current=250s
    // [ ccc (300s), ddd (400s) ] -> hot files
    // [ aaa (100s), bbb (200s) ] -> cold files
    verifyWithTimeBoundary(toMilli(250),
        arrayOf(KV_A, KV_B, KV_C, KV_D),
        arrayOf(
            arrayOf(KV_C, KV_D),
            arrayOf(KV_A, KV_B))
    );

    // case 2
    // Current=90s
    // [ aaa (100s), bbb (200s), ccc (300s), ddd (400s) ] -> hot files
    // [ ] -> cold files
    verifyWithTimeBoundary(toMilli(90),
        arrayOf(KV_A, KV_B, KV_C, KV_D),
        new KeyValue[][] {
            arrayOf(KV_A, KV_B, KV_C, KV_D),
            arrayOf(new KeyValue[] {})}
    );

    // case 3
    // Current=500s
    // [ ] -> hot files
    // [ aaa (100s), bbb (200s), ccc (300s), ddd (400s) ] -> cold files
    verifyWithTimeBoundary(toMilli(500),
        arrayOf(KV_A, KV_B, KV_C, KV_D),
        new KeyValue[][] {
            arrayOf(new KeyValue[] {}),
            arrayOf(KV_A, KV_B, KV_C, KV_D)}
    );
  }

}
