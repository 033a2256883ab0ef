/*
 * Supplies a fixed mock license for tests that reports an evaluation license that is always
 * expired. Only isExpired, getLicType and toString are overridden, so component size and feature
 * checks come from HyperbaseLicense itself. The constructors forward a given or default HBase
 * configuration to LicenseMonitor.
 */
package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.zookeeper.KeeperException;

/**
 * License Monitor for Hyperbase Evaluation license that is expired.
 */
public class ExpiredEvaLicenseMonitor extends LicenseMonitor {

    public ExpiredEvaLicenseMonitor() throws IOException, KeeperException, InterruptedException {
        super(HBaseConfiguration.create());
    }

    public ExpiredEvaLicenseMonitor(Configuration conf) throws IOException, KeeperException, InterruptedException {
        super(conf);
    }

    /**
     * Builds a new license per call. The null constructor arguments reach every inherited,
     * non-overridden method.
     */
    public HyperbaseLicense getLicense() {
        // Mock the license
        return new HyperbaseLicense(null, null) {
            public boolean isExpired() {
                return true;
            }

            public CompLicInfoV2.LicTypeV2 getLicType() {
                return CompLicInfoV2.LicTypeV2.EVALUATION;
            }

            @Override
            public String toString() {
                // Lets logs name the mock that produced the license.
                return this.getClass().getName();
            }
        };
    }
}
