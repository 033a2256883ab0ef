/*
 * Starts a three-server mini cluster whose configuration names MockLicenseMonitor under
 * LicenseMonitor.MOCK_LICENSE, then checks how often updateMeta runs. MockLicenseMonitor counts
 * each updateMeta call before delegating to LicenseMonitor. The test reads that count from the
 * instance returned by getInstance. It must be 2 after cluster start and 6 after one admin
 * refreshLicense, so the refresh accounts for four further calls.
 */
package org.apache.hadoop.hbase.client;

import com.google.protobuf.ServiceException;

import io.zennenex.license.LicenseMonitor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.zookeeper.KeeperException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(LargeTests.class)
public class TestRefreshLicense {
  final Log LOG = LogFactory.getLog(getClass());
  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private HBaseAdmin admin;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Set before startMiniCluster, so the cluster is built from a configuration that already names
    // the mock.
    TEST_UTIL.getConfiguration().set(LicenseMonitor.MOCK_LICENSE,
      MockLicenseMonitor.class.getName());

    TEST_UTIL.startMiniCluster(3);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Before
  public void setUp() throws Exception {
    this.admin = TEST_UTIL.getHBaseAdmin();
  }

  @After
  public void tearDown() throws Exception {
  }

  @Test
  public void testRefreshLicense() throws ServiceException, IOException, KeeperException {
    // getInstance is inherited from LicenseMonitor; the cast requires it to return the mock
    // configured in setUpBeforeClass.
    MockLicenseMonitor licenseMonitor = (MockLicenseMonitor) MockLicenseMonitor.getInstance(null);

    Assert.assertEquals(licenseMonitor.getCount().get(), 2);

    this.admin.refreshLicense();

    Assert.assertEquals(licenseMonitor.getCount().get(), 6);

  }

  public static class MockLicenseMonitor extends LicenseMonitor {
    private AtomicInteger count;
    /**
     * Because count has no initializer, a counter created here while the superclass constructor is
     * still running is kept; a declaration initializer would run after super() and replace it.
     * Synchronized so concurrent first calls share one counter.
     */
    public synchronized AtomicInteger getCount() {
      if (count == null) {
        count = new AtomicInteger(0);
      }
      return count;
    }
    public MockLicenseMonitor() throws IOException, KeeperException, InterruptedException {
      super(HBaseConfiguration.create());
    }

    public MockLicenseMonitor(final Configuration conf) throws IOException, KeeperException,
        InterruptedException {
      super(conf);
    }

    @Override
    public synchronized void updateMeta() throws InterruptedException, IOException,
        KeeperException {
      // Counted before delegating, so a call is counted even if the superclass method throws.
      getCount().incrementAndGet();
      super.updateMeta();
    }
  }
}
