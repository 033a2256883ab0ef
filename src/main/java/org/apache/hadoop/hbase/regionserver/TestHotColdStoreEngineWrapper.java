/*
 * Checks that HotColdStoreEngineWrapper either passes through the wrapped engine's compaction
 * policy, compactor, flusher and store file manager, or swaps in a HotColdCompactor, depending on
 * the column family's cold boundary. The constructor builds one DefaultStoreEngine from a mocked
 * store whose configuration names dummy component classes. Each test then stubs the shared mocked
 * column family descriptor before wrapping that engine. This stub must come first because the
 * wrapper reads the descriptor when it is constructed.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CellComparatorImpl;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.regionserver.compactions.DefaultCompactor;
import org.apache.hadoop.hbase.regionserver.compactions.HotColdCompactor;
import org.apache.hadoop.hbase.regionserver.compactions.RatioBasedCompactionPolicy;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.mockito.Mockito;

/**
 * A test class for the hot cold separation functionalities in the
 * {@link HotColdStoreEngineWrapper}
 */
@Category({RegionServerTests.class,
           SmallTests.class,
           HotColdSeparationTests.class})
public class TestHotColdStoreEngineWrapper {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestHotColdStoreEngineWrapper.class);

  // The engine to be wrapped. JUnit creates a fresh test instance per test method, so each test
  // gets its own engine and mocks.
  final StoreEngine<?, ?, ?, ?> se;
  final HStore mockStore;
  final Configuration conf = HBaseConfiguration.create();
  // Shared with the tests so each can stub getColdBoundaryAsLong before constructing the wrapper.
  final ColumnFamilyDescriptor mockCFDesc;

  // The dummy subclasses only pass arguments through. Their distinct types let the instanceof
  // checks prove which component the wrapper returns.
  public static class DummyStoreFlusher extends DefaultStoreFlusher {
    public DummyStoreFlusher(Configuration conf, HStore store) {
      super(conf, store);
    }
  }

  public static class DummyCompactor extends DefaultCompactor {
    public DummyCompactor(Configuration conf, HStore store) {
      super(conf, store);
    }
  }

  public static class DummyCompactionPolicy extends RatioBasedCompactionPolicy {
    public DummyCompactionPolicy(Configuration conf, StoreConfigInformation storeConfigInfo) {
      super(conf, storeConfigInfo);
    }
  }

  public TestHotColdStoreEngineWrapper() throws IOException {
    // These keys must be set before StoreEngine.create runs, or the engine would build its default
    // components and the instanceof checks would fail.
    conf.set(DefaultStoreEngine.DEFAULT_COMPACTOR_CLASS_KEY,
        DummyCompactor.class.getName());
    conf.set(DefaultStoreEngine.DEFAULT_COMPACTION_POLICY_CLASS_KEY,
        DummyCompactionPolicy.class.getName());
    conf.set(DefaultStoreEngine.DEFAULT_STORE_FLUSHER_CLASS_KEY,
        DummyStoreFlusher.class.getName());
    this.mockStore = Mockito.mock(HStore.class);
    HRegion mockRegion = Mockito.mock(HRegion.class);

    // The mocked store needs region info, a region and a column family descriptor for engine
    // creation; the meta region info is just a ready-made value.
    Mockito.when(mockStore.getRegionInfo()).thenReturn(HRegionInfo.FIRST_META_REGIONINFO);
    Mockito.when(mockStore.getHRegion()).thenReturn(mockRegion);
    this.mockCFDesc = Mockito.mock(ColumnFamilyDescriptor.class);
    Mockito.when(mockStore.getColumnFamilyDescriptor()).thenReturn(mockCFDesc);
    se = StoreEngine.create(mockStore, conf, CellComparatorImpl.COMPARATOR);
    // Confirms the setup itself, so a failing test below points at the wrapper rather than at
    // engine creation.
    Assert.assertTrue(se instanceof DefaultStoreEngine);
    Assert.assertTrue(se.getCompactionPolicy() instanceof DummyCompactionPolicy);
    Assert.assertTrue(se.getCompactor() instanceof DummyCompactor);
    Assert.assertTrue(se.getStoreFlusher() instanceof DummyStoreFlusher);
  }

  @Test
  public void testNormalCompaction() {
    // A null cold boundary is the case where separation is off and every component should come
    // from the wrapped engine.
    Mockito.when(mockCFDesc.getColdBoundaryAsLong()).thenReturn(null);
    HotColdStoreEngineWrapper hcsEngine =
        new HotColdStoreEngineWrapper(se, conf, this.mockStore);

    // If cold-hot separation is not enabled on the column family,
    // the engine wrapper should behave exactly like the wrapped engine.
    Assert.assertTrue(hcsEngine.getCompactionPolicy()
        instanceof DummyCompactionPolicy);
    Assert.assertTrue(hcsEngine.getCompactor()
        instanceof DummyCompactor);
    Assert.assertTrue(hcsEngine.getStoreFlusher()
        instanceof DummyStoreFlusher);
    // when creating DefaultStoreEngine, the store file manager is created.
    Assert.assertTrue(hcsEngine.getStoreFileManager() instanceof DefaultStoreFileManager);
  }

  @Test
  public void testHotColdCompaction() {
    Configuration testConf = new Configuration();
    // This configuration is separate from conf; it is used only to construct the file system
    // wrapper, with hot and cold root directories on the local file system.
    testConf.setBoolean("hbase.fs.hot.cold.enabled", true);
    testConf.set("hbase.rootdir", "file:///local");
    testConf.set("hbase.cold.rootdir", "file:///local_cold");

    // Creates an HBaseFileSystemWrapper through its non-public constructor
    // with the hot/cold configuration above.
    try {
      Constructor<HBaseFileSystemWrapper> hfsw =
          HBaseFileSystemWrapper.class.getDeclaredConstructor(Configuration.class);
      // The constructor is not accessible, so access is forced before invoking it.
      hfsw.setAccessible(true);
      // The returned instance is not kept; the test relies only on constructing it with testConf.
      hfsw.newInstance(testConf);
    } catch (NoSuchMethodException
        | InstantiationException
        | IllegalAccessException
        | InvocationTargetException nsme) {
      // Reflection failures are rethrown unchecked because the test method declares no checked
      // exceptions.
      throw new RuntimeException(nsme);
    }

    // A non-null boundary enables separation for the family; after this, only the compactor is
    // expected to change.
    Mockito.when(mockCFDesc.getColdBoundaryAsLong()).thenReturn(new Long(1001));
    HotColdStoreEngineWrapper hcsEngine =
        new HotColdStoreEngineWrapper(se, conf, this.mockStore);
    // If cold-hot separation is enabled on the column family,
    // the engine wrapper should use a HotColdCompactor and keep the policy and flusher.
    Assert.assertTrue(hcsEngine.getCompactionPolicy()
        instanceof DummyCompactionPolicy);
    Assert.assertTrue(hcsEngine.getCompactor()
        instanceof HotColdCompactor);
    Assert.assertTrue(hcsEngine.getStoreFlusher()
        instanceof DummyStoreFlusher);
    // when creating DefaultStoreEngine, the store file manager is created.
    Assert.assertTrue(hcsEngine.getStoreFileManager() instanceof DefaultStoreFileManager);
  }

}
