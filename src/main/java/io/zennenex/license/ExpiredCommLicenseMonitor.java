/*
 * Supplies a fixed mock license for tests: a commercial license that is always expired with
 * component size 1. Unlike the edition mocks, it does not override isAvailableOf, so feature
 * checks fall to HyperbaseLicense's own logic. Both constructors forward a configuration to
 * LicenseMonitor.
 */
package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.zookeeper.KeeperException;

// License Monitor for Hyperbase Commercial license that is expired.
public class ExpiredCommLicenseMonitor extends LicenseMonitor {

    public ExpiredCommLicenseMonitor() throws IOException, KeeperException, InterruptedException {
        super(HBaseConfiguration.create());
    }

    public ExpiredCommLicenseMonitor(Configuration conf) throws IOException, KeeperException, InterruptedException {
        super(conf);
    }

    /**
     * A fresh anonymous license is built with null arguments on each call. Any inherited method
     * that reads those arguments sees null.
     */
    public HyperbaseLicense getLicense() {
        // Mock the license
        return new HyperbaseLicense(null, null) {
            public boolean isExpired() {
                return true;
            }

            public CompLicInfoV2.LicTypeV2 getLicType() {
                return CompLicInfoV2.LicTypeV2.COMMERCIAL;
            }

            public int getCompSize() {
                return 1;
            }

            @Override
            public String toString() {
                // The anonymous class name identifies this mock in log output.
                return this.getClass().getName();
            }
        };
    }
}
