/*
 * Supplies a license monitor whose license never expires, reports a commercial license type and a
 * size of 1, and admits a feature only when the Enterprise edition ranks at or above the feature's
 * least edition and is not among its excluded editions. The constructor leaves all setup to
 * LicenseMonitor, so building this class can fail in the same ways the parent's constructor can.
 * Only getLicense is replaced, and each call returns a new anonymous license built from two null
 * arguments.
 */
package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.zookeeper.KeeperException;

/**
 * License monitor for tests that fakes a commercial license of the Enterprise edition; tests
 * choose it through test.mock.license.
 */
public class CommEnterpriseLicenseMonitor extends LicenseMonitor {
    public CommEnterpriseLicenseMonitor(Configuration conf) throws IOException, KeeperException, InterruptedException {
        super(conf);
    }

    public HyperbaseLicense getLicense() {
        // Mock the license
        return new HyperbaseLicense(null, null) {
            public boolean isExpired() {
                return false;
            }

            public CompLicInfoV2.LicTypeV2 getLicType() {
                return CompLicInfoV2.LicTypeV2.COMMERCIAL;
            }

            public int getCompSize() {
                return 1;
            }

            @Override
            public boolean isAvailableOf(HyperbaseFeature feature) {
                CompLicInfoV2.LicEditionV2 myEditon = CompLicInfoV2.LicEditionV2.ENTERPRISE;
                // The comparison relies on the editions' declaration order ranking them from
                // lowest to highest. For example, if the feature's least edition is declared after
                // ENTERPRISE, its ordinal is larger and the feature is refused before the
                // exclusion list is read.
                if (myEditon.ordinal() < feature.getLeastEdition().ordinal()) {
                    return false;
                } else {
                    // getExcludeEditions must not return null here, because contains is called on
                    // the result directly.
                    List<CompLicInfoV2.LicEditionV2> excludes = feature.getExcludeEditions();
                    return !excludes.contains(myEditon);
                }
            }

            @Override
            public String toString() {
                // Prints the anonymous class's name, which the compiler derives from the enclosing
                // class's name.
                return this.getClass().getName();
            }
        };
    }
}
