/*
 * Reads the current license from the license ZooKeeper service and turns its Hyperbase part into a
 * HyperbaseLicense. Each buildLicense call makes a new factory, opens a LicZooKeeper connection,
 * fetches the license, closes the connection and returns the result. The static method is
 * synchronized on the class, so concurrent builds run one at a time.
 */
package io.zennenex.license;

import dnw.srvlic.info.v2.CompLicInfoV2;
import dnw.srvlic.info.v2.LicInfoV2;
import dnw.srvlic.info.v2.LicInfoWithErrorCodeV2;
import dnw.srvlic.zookeeper.LicZooKeeper;

import java.io.IOException;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperbaseLicenseFactory {
    public static final Logger LOG = LoggerFactory.getLogger(HyperbaseLicenseFactory.class);

    protected synchronized static HyperbaseLicense buildLicense(String licenseAddr) throws IOException {
        try {
            LOG.info("LicenseAddr is " + licenseAddr);
            HyperbaseLicenseFactory factory = new HyperbaseLicenseFactory();
            HyperbaseLicense license = factory.buildLicenses(licenseAddr);
            return license;
        }catch (Exception e){
            // Any exception, including connection errors, reaches the caller as an IOException; a
            // missing license is not an exception and comes back as null.
            throw new IOException(e);
        }
    }

    private LicZooKeeper licZooKeeper = null;

    private HyperbaseLicense buildLicenses(String licenseAddr) throws Exception {
        createZKConnection(licenseAddr);
        HyperbaseLicense license = updateLicenses();
        closeZKConnection();
        return license;
    }

    private void createZKConnection(String licenseAddr) throws Exception {
        // Closes a connection left by an earlier call on this instance before replacing it.
        if (null != licZooKeeper) {
            licZooKeeper.close();
        }
        licZooKeeper = new LicZooKeeper(licenseAddr,
                new LicenseZnodeWatcher(),
                CompLicInfoV2.CompTypeV2.HYPERBASE);
    }

    private void closeZKConnection() {
        if (null != licZooKeeper) {
            licZooKeeper.close();
        }
    }

    /**
     * Walks the chain connection, license with error code, license info, Hyperbase component
     * entry; the first null is logged with what was read so far and ends the walk with a null
     * result.
     */
    private HyperbaseLicense updateLicenses() {
        if (null == licZooKeeper) {
            LOG.error("licZooKeeper is null, please check it!");
            return null;
        }

        LicInfoWithErrorCodeV2 newLicenseWithErrorCode = licZooKeeper.getLicense();
        if (null == newLicenseWithErrorCode) {
            LOG.error("LicInfoWithErrorCodeV2 is null, please check it!");
            return null;
        }

        LicInfoV2 newLicense = newLicenseWithErrorCode.getLicenseInfo();
        if (null == newLicense) {
            LOG.error("LicInfoV2 is null, please check it! LicInfoWithErrorCodeV2 is " + newLicenseWithErrorCode);
            return null;
        }

        CompLicInfoV2 hyperbaseInfo = newLicense.getCompMap().get(CompLicInfoV2.CompTypeV2.HYPERBASE);
        if (null == hyperbaseInfo) {
            LOG.error("CompLicInfoV2 is null, please check it! " +
                    "LicInfoWithErrorCodeV2 is " + newLicenseWithErrorCode + ", " +
                    "LicInfoV2 is " + newLicense);
            return null;
        }

        return new HyperbaseLicense(hyperbaseInfo, newLicense);
    }

    public class LicenseZnodeWatcher implements Watcher{
        /**
         * Takes no action on events; the connection is closed right after the single read.
         */
        public void process(WatchedEvent watchedEvent) {
        }
    }
}
