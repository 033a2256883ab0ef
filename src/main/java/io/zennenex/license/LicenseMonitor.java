/*
 * Keeps a process-wide HyperbaseLicense current by rebuilding it whenever one of the watched
 * license znodes changes. getInstance creates the single monitor, or a configured replacement
 * class, and its constructor opens a ZooKeeper session and does the first build. updateMeta
 * rebuilds the license through HyperbaseLicenseFactory and re-arms watches on the five znodes; the
 * watcher calls updateMeta again on every event, so the cycle repeats. main is a command-line tool
 * that prints the license read from a given quorum.
 */
package io.zennenex.license;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseMonitor {
    /**
     * Config key naming a class to build instead of LicenseMonitor; it must extend LicenseMonitor
     * and have a public constructor taking a Configuration.
     */
    public static String MOCK_LICENSE = "test.mock.license";

    public static final Logger LOG = LoggerFactory.getLogger(LicenseMonitor.class);

    public static final String ZK_QUORUM = "license.zookeeper.quorum";
    public static final String LICENSE_ZNODE = "/license";
    public static final String STARTTIME_ZNODE = "/starttime";
    public static final String SERVERKEY_ZNODE = "/serverkey";
    public static final String SERINO_ZNODE = "/serino";
    public static final String STATUS_ZNODE = "/status";

    private static final int SESSION_TIMEOUT = 30000;
    private static LicenseMonitor INSTANCE = null;
    private Configuration conf;

    public static LicenseMonitor getInstance(Configuration conf) throws IOException {
        // With a null conf and no instance yet, nothing is created and null is returned. The
        // second null check inside the lock stops two threads from each building a monitor.
        if(null == INSTANCE && conf != null){
            synchronized(LicenseMonitor.class){
                if(null == INSTANCE){
                    try {
                        String mockLicenseClass = conf.get(MOCK_LICENSE);
                        if(null != mockLicenseClass){
                            INSTANCE = (LicenseMonitor) Class.forName(mockLicenseClass)
                                    .getConstructor(Configuration.class).newInstance(conf);
                        }else{
                            INSTANCE = new LicenseMonitor(conf);
                        }
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            }
        }
        return INSTANCE;
    }

    private HyperbaseLicense license = null;
    private ZooKeeper zooKeeper = null;
    private String licenseStr = null;

    public LicenseMonitor(Configuration conf) throws IOException, KeeperException, InterruptedException{
        this.conf = conf;
        // Same key as ZK_QUORUM; the address serves both this session and the factory's
        // short-lived connections.
        licenseStr = conf.get("license.zookeeper.quorum");
        zooKeeper = new ZooKeeper(licenseStr, SESSION_TIMEOUT, watcher, false);
        updateMeta();
    }

    public synchronized void updateMeta() throws IOException, KeeperException, InterruptedException{
        license = HyperbaseLicenseFactory.buildLicense(licenseStr);
        // ZooKeeper watches fire once, so they are set again after each rebuild; without this only
        // the first change would be seen.
        registerLicense();
    }

    public HyperbaseLicense getLicense() {
        // A null license, from a failed or empty build, triggers one rebuild attempt per call;
        // errors are logged and null may still be returned.
        if(null == license){
            try {
                updateMeta();
            } catch (Exception e) {
                LOG.error("Can not update meta because " + e);
            }
        }
        return license;
    }

    private void registerLicense() throws KeeperException, InterruptedException {
        zooKeeper.exists(LICENSE_ZNODE, true);
        zooKeeper.exists(STARTTIME_ZNODE, true);
        zooKeeper.exists(SERVERKEY_ZNODE, true);
        zooKeeper.exists(SERINO_ZNODE, true);
        zooKeeper.exists(STATUS_ZNODE, true);
    }

    private Watcher watcher = new Watcher() {
        public void process(WatchedEvent event) {
            try {
                LOG.info("[LicenseMonitor]: detected event [" + event + "]");
                updateMeta();
            }catch(Exception e){
                // a failed update is ignored
            }
        }
    };

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();

        for (int i = 0; i < args.length; i++) {
            // Takes the value after the first case-insensitive -license.zookeeper.quorum flag; a
            // flag in last position has no value and is ignored.
            if(args[i].equalsIgnoreCase("-" + ZK_QUORUM) && i < (args.length - 1)){
                conf.set(ZK_QUORUM, args[i + 1]);
                break;
            }
        }

        if(conf.get(ZK_QUORUM) == null || conf.get(ZK_QUORUM).isEmpty()) {
            LOG.error("Please set license zk address first ! " +
                    "Usage: java " + LicenseMonitor.class.getName() + " -" + ZK_QUORUM + " <license zk addresses delimited by comma>");
        }else{
            LOG.info("Found license zk address: " + conf.get(ZK_QUORUM));
            LicenseMonitor monitor = getInstance(conf);
            LOG.info("License info:");
            HyperbaseLicense license = monitor.getLicense();
            LOG.info(license == null ? "No license found" : license.toString());
        }
    }
}
