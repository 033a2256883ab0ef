/*
 * Checks how HyperbaseLicense's static checks treat the licenses of several monitors, all pointed
 * at one mini ZooKeeper started once for the whole class. A plain LicenseMonitor yields no
 * license, which every feature check refuses. A monitor chosen through MOCK_LICENSE admits
 * features by edition and caps the region server count, and checkLicense refuses the expired
 * evaluation license but not the expired commercial one. A refusal is recognised only as an
 * IllegalArgumentException thrown by the check.
 */
package io.zennenex.license;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence checks, first against the licence client stand-in (which refuses every
 * licence), then with the project's mock monitors.
 */
public class TestLicenseChecks {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static Configuration conf;

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniZKCluster();
    conf = UTIL.getConfiguration();
    // Every monitor built below reads its quorum from ZK_QUORUM, so this key must name the mini
    // cluster's client port before the first monitor is created.
    conf.set(LicenseMonitor.ZK_QUORUM, "localhost:" + UTIL.getZkCluster().getClientPort());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniZKCluster();
  }

  @Test
  public void testNoLicenseRefusesEverything() throws Exception {
    HyperbaseLicense license = new LicenseMonitor(conf).getLicense();
    assertNull(license);
    // A null license must be refused even for the basic feature, not cause a NullPointerException,
    // which assertRefused would not catch.
    assertRefused(() -> HyperbaseLicense.checkFeature(license, HyperbaseFeature.HYPERBASE_BASIC));
  }

  @Test
  public void testMockMonitorFollowsEditionOrder() throws Exception {
    // A copy keeps MOCK_LICENSE out of the shared conf, so the other tests still build plain
    // monitors from it.
    Configuration mockConf = new Configuration(conf);
    mockConf.set(LicenseMonitor.MOCK_LICENSE, CommProfessionLicenseMonitor.class.getName());
    HyperbaseLicense license = LicenseMonitor.getInstance(mockConf).getLicense();

    HyperbaseLicense.checkFeature(license, HyperbaseFeature.HYPERBASE_FULLTEXT);
    HyperbaseLicense.checkFeature(license, HyperbaseFeature.HYPERBASE_TRANSACTION);
    // The Profession edition admits full text and transactions but not blobs.
    assertRefused(() -> HyperbaseLicense.checkFeature(license, HyperbaseFeature.HYPERBASE_BLOB));

    // The mock licence allows one region server.
    HyperbaseLicense.checkRegionServerStartNumber(license, 0);
    assertRefused(() -> HyperbaseLicense.checkRegionServerStartNumber(license, 1));
  }

  @Test
  public void testOnlyAnExpiredEvaluationLicenseIsRefused() throws Exception {
    HyperbaseLicense.checkLicense(new ExpiredCommLicenseMonitor(conf).getLicense());
    HyperbaseLicense evaluation = new ExpiredEvaLicenseMonitor(conf).getLicense();
    assertRefused(() -> HyperbaseLicense.checkLicense(evaluation));
  }

  /**
   * Only an IllegalArgumentException counts as a refusal. Any other exception propagates and fails
   * the test, and a check that returns normally reaches fail, whose AssertionError is not caught
   * here.
   */
  private static void assertRefused(Runnable check) {
    try {
      check.run();
      fail("the licence check passed");
    } catch (IllegalArgumentException expected) {
    }
  }
}
