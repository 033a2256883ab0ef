/*
 * Supplies a fixed mock license for tests in place of a real one. getLicense returns an anonymous
 * HyperbaseLicense that reports a commercial license, always expired, with component size 1, and
 * that grants features as the APACHE edition. Both constructors hand a Hadoop configuration to
 * LicenseMonitor; the no-argument one builds a fresh HBase configuration.
 */
package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.zookeeper.KeeperException;

// License Monitor for Hyperbase Commercial license with Apache edition.
public class CommApacheLicenseMonitor extends LicenseMonitor {

    public CommApacheLicenseMonitor() throws IOException, KeeperException, InterruptedException {
        super(HBaseConfiguration.create());
    }

    public CommApacheLicenseMonitor(Configuration conf) throws IOException, KeeperException, InterruptedException {
        super(conf);
    }

    /**
     * Builds a new license object on each call and passes null for both constructor arguments. The
     * overrides below give the answers, so the nulls are not consulted for these methods.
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

            // Grants a feature in two steps: edition rank first, then the feature's exclude list.
            @Override
            public boolean isAvailableOf(HyperbaseFeature feature) {
                CompLicInfoV2.LicEditionV2 myEditon = CompLicInfoV2.LicEditionV2.APACHE;
                // Refused when APACHE is declared before the feature's least edition in
                // LicEditionV2. If the least edition is APACHE itself, the ordinals are equal and
                // the exclude list decides.
                if (myEditon.ordinal() < feature.getLeastEdition().ordinal()) {
                    return false;
                } else {
                    List<CompLicInfoV2.LicEditionV2> excludes = feature.getExcludeEditions();
                    return !excludes.contains(myEditon);
                }
            }

            @Override
            public String toString() {
                // For an anonymous class this prints the enclosing class name with a numeric
                // suffix, so logs show which mock produced the license.
                return this.getClass().getName();
            }
        };
    }
}
