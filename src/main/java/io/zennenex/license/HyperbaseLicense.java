/*
 * Wraps the Hyperbase part of a fetched license together with the full license record, and adds
 * static gatekeeping checks that throw IllegalArgumentException to stop startup or feature use.
 * checkFeature and checkRegionServerStartNumber both run checkLicense first, so a null license or
 * an expired evaluation license is rejected before the feature or server count is looked at.
 * Instance methods are synchronized on the license object, and toString uses them to print every
 * feature's availability.
 */
package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HyperbaseLicense extends CommonLicense<HyperbaseFeature>{
    private static final Log LOG = LogFactory.getLog(HyperbaseLicense.class.getName());

    /**
     * Whole license record; expiry is asked of it for this component's type, not of the component
     * record.
     */
    private LicInfoV2 newLicense;

    /**
     * Protected, so instances come from this package, as HyperbaseLicenseFactory creates them.
     */
    protected HyperbaseLicense(CompLicInfoV2 compLic, LicInfoV2 newLicense){
        super(compLic);
        this.newLicense = newLicense;
    }
    /**
     * To check license is expired or not.
     *
     * @return true if license is expired
     */
    public synchronized boolean isExpired() {
        return newLicense.isCompExpiredCurrent(compLic.getCompType());
    }

    /**
     * Get comp size that this HyperbaseLicense contains.
     *
     * @return comp size that this HyperbaseLicense contains.
     */
    public synchronized int getCompSize() {
        // A missing component record counts as size 0, which makes checkRegionServerStartNumber
        // refuse any non-negative started count.
        return compLic == null ? 0 : compLic.getCompSize();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Builds a one-line summary used in the exception messages below, so every rejection
        // reports edition, type, size, expiry and each feature's availability.
        sb.append("[edition: "+getEdition() + "]");
        sb.append("[compType: " + compLic.getCompType() + "]");
        sb.append("[licType: "+ compLic.getLicType() + "]");
        sb.append("[compSize:"+compLic.getCompSize()+"]");
        sb.append("[expeird: "+isExpired()+"]");
        sb.append("["+HyperbaseFeature.HYPERBASE_BASIC + ": " + isAvailableOf(HyperbaseFeature.HYPERBASE_BASIC) + "]");
        sb.append("["+HyperbaseFeature.HYPERBASE_SQL_BASIC + ": " + isAvailableOf(HyperbaseFeature.HYPERBASE_SQL_BASIC) + "]");
        sb.append("["+HyperbaseFeature.HYPERBASE_SECONDARYINDEX + ": " + isAvailableOf(HyperbaseFeature.HYPERBASE_SECONDARYINDEX) + "]");
        sb.append("["+HyperbaseFeature.HYPERBASE_TRANSACTION + ": " + isAvailableOf(HyperbaseFeature.HYPERBASE_TRANSACTION) + "]");
        sb.append("["+HyperbaseFeature.HYPERBASE_FULLTEXT + ": " + isAvailableOf(HyperbaseFeature.HYPERBASE_FULLTEXT) + "]");
        sb.append("["+HyperbaseFeature.HYPERBASE_JSON + ": " + isAvailableOf(HyperbaseFeature.HYPERBASE_JSON) + "]");
        sb.append("["+HyperbaseFeature.HYPERBASE_BLOB + ": " + isAvailableOf(HyperbaseFeature.HYPERBASE_BLOB) + "]");
        sb.append("["+HyperbaseFeature.HYPERBASE_GRAPH + ": " + isAvailableOf(HyperbaseFeature.HYPERBASE_GRAPH) + "]");
        return sb.toString();
    }

    /**
     * Check if the started region server number is reach it's limit.
     * Cannot start new region server if the started number is equal or
     * more than limit of region server number in HyperbaseLicense info.
     *
     * @param startedRegionServerNumber the region server started
     * @throws IllegalArgumentException if the startedRegionServerNumber >= comp size of the license
     */
    public static void checkRegionServerStartNumber(HyperbaseLicense license,
                                                    int startedRegionServerNumber) throws IllegalArgumentException {
        checkLicense(license);
        int compSize = license.getCompSize();
        // The started count must stay strictly below the size: with compSize 3, started 2 passes
        // and started 3 throws, because the server about to start would be the fourth.
        if (compSize <= startedRegionServerNumber) {
            throw new IllegalArgumentException("Can not start retgionserver because started regionserver " +
                    "(" + startedRegionServerNumber + ") is more than it's limit " + compSize + " in license" + " " + license + ".");
        }
    }

    public static void checkFeature(HyperbaseLicense license, HyperbaseFeature feature)
            throws IllegalArgumentException {
        checkLicense(license);
        boolean isAvail = license.isAvailableOf(feature);
        if (!isAvail) {
            throw new IllegalArgumentException("Can not use feature " + feature + " because license is not availabled " +
                    license + ".");
        }
    }

    public static void checkLicense(HyperbaseLicense license) throws IllegalArgumentException {
        if (null == license) {
            throw new IllegalArgumentException("License is " + license + ", can not start hbase!");
        }

        // Only EVALUATION licenses are checked for expiry; every other type passes here whether or
        // not it has expired.
        switch (license.getLicType()) {
            case EVALUATION:
                if (license.isExpired()) {
                    // Logged at fatal level before throwing, so the refusal is in the log even if
                    // a caller catches the exception.
                    LOG.fatal("Can not start hbase because license is expired!");
                    throw new IllegalArgumentException("Can not start hbase because license is expired!" + license);
                }
                break;
            default:
                break;
        }
    }
}
