/*
 * Verifies that MetricsRegionServer publishes the separate l1 index cache and l1 data cache
 * metrics from a wrapper stub. The stub reports that index and data segregation is supported. A
 * new MetricsRegionServer is built per test, and its source is then checked against fixed expected
 * values.
 */
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompatibilityFactory;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.test.MetricsAssertHelper;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ RegionServerTests.class, SmallTests.class })
public class TestMetricsRegionServerForTrieStats {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMetricsRegionServerForTrieStats.class);

  // Static because classSetUp must initialise it once before any test reads metrics.
  public static MetricsAssertHelper HELPER =
      CompatibilityFactory.getInstance(MetricsAssertHelper.class);
  private MetricsRegionServerWrapperStub wrapper;
  private MetricsRegionServer rsm;
  private MetricsRegionServerSource serverSource;

  private static class MetricsRegionServerWrapperStubForTrie extends
      MetricsRegionServerWrapperStub {
    /**
     * Forces the segregation flag on; the assertions below cover the separate index and data
     * caches that this flag concerns.
     */
    public boolean isIndexDataSegregationSupported() {
      return true;
    }
  }

  @BeforeClass
  public static void classSetUp() {
    HELPER.init();
  }

  @Before
  public void setUp() {
    wrapper = new MetricsRegionServerWrapperStubForTrie();
    // Starts from an empty configuration (false skips default resources), so only the query meter
    // flag set here applies.
    Configuration conf = new Configuration(false);
    conf.setBoolean("hbase.regionserver.enable.server.query.meter", false);
    // Passes null as the third constructor argument; the test then reads metrics only through the
    // returned source.
    rsm = new MetricsRegionServer(wrapper, conf, null);
    serverSource = rsm.getMetricsSource();
  }

  @Test
  public void testWrapperSource() {
    // Each expected number must equal what the stub wrapper returns for that metric, so changing
    // the stub means changing these values.
    HELPER.assertGauge(
      "l1IndexCacheFreeSize",
      21L,
      serverSource);
    HELPER.assertGauge(
      "l1IndexCacheSize",
      20L,
      serverSource);
    HELPER.assertGauge(
      "l1IndexCacheCount",
      22L,
      serverSource);
    // Eviction counts are checked as counters while every other cache metric is checked as a
    // gauge, matching how the source registers them.
    HELPER.assertCounter(
      "l1IndexCacheEvictionCount",
      23L,
      serverSource);
    HELPER.assertGauge(
      "l1IndexCacheHitCount",
      24L,
      serverSource);
    HELPER.assertGauge(
      "l1IndexCacheMissCount",
      25L,
      serverSource);
    HELPER.assertGauge(
      "l1IndexCacheHitRatio",
      26L,
      serverSource);
    HELPER.assertGauge(
      "l1IndexCacheMissRatio",
      27L,
      serverSource);

    // The data cache block mirrors the index cache block, with expected values in the thirties
    // instead of the twenties.
    HELPER.assertGauge(
      "l1DataCacheFreeSize",
      31L,
      serverSource);
    HELPER.assertGauge(
      "l1DataCacheSize",
      30L,
      serverSource);
    HELPER.assertGauge(
      "l1DataCacheCount",
      32L,
      serverSource);
    HELPER.assertCounter(
      "l1DataCacheEvictionCount",
      33L,
      serverSource);
    HELPER.assertGauge(
      "l1DataCacheHitCount",
      34L,
      serverSource);
    HELPER.assertGauge(
      "l1DataCacheMissCount",
      35L,
      serverSource);
    HELPER.assertGauge(
      "l1DataCacheHitRatio",
      36L,
      serverSource);
    HELPER.assertGauge(
      "l1DataCacheMissRatio",
      37L,
      serverSource);
  }
}
