/*
 * Prepares and swaps HBase site configuration files for hot/cold storage tests, then starts a mini
 * cluster with hot/cold enabled. setUpConfigurationFiles copies the base, hot-cold, shipper and
 * shipper-offpeak files from target/test-classes into the hot and cold test data directories and
 * swaps target/test-classes/hbase-site.xml for the hot-cold version. The replace and restore
 * methods then overwrite the data-directory hbase-site.xml in place, using a backup copy in the
 * same directory to undo changes. Region servers can be pointed at that file with
 * addResourceToRegionServerConfiguration.
 */
package org.apache.hadoop.hbase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.JVMClusterUtil;

public abstract class AbstractTestHotCold {
  private static final String SERVER_CONFIG = "hbase-site.xml";
  private static final String SHIPPER_CHORE_SERVER_CONFIG = "hbase-site-shipper-chore.xml";
  private static final String SHIPPER_AND_OFFPEAK_SERVER_CONFIG = "hbase-site-shipper-offpeak.xml";
  private static final String HOT_COLD_SERVER_CONFIG = "hbase-site-hot-cold.xml";
  private static final String BACKUP_SERVER_CONFIG = "backup-hbase-site.xml";

  protected static Path configFileUnderTestDataDir;
  protected static Path overrideConfigFileUnderTestDataDir;
  protected static Path backupConfigFileUnderTestDataDir;
  protected static Path shipperConfigFileUnderTestDataDir;
  protected static Path shipperOffPeakServerConfigFileUnderTestDataDir;
  protected static Path configFileUnderTestDataColdDir;
  protected static Path overrideConfigFileUnderTestDataColdDir;

  protected static HBaseTestingUtility testUtil;

  /**
   * Needs the data directories of testUtil to exist or be creatable; the hot-cold, shipper and
   * offpeak copies do not replace existing files, so a second run into the same directories throws
   * FileAlreadyExistsException.
   */
  protected static void setUpConfigurationFiles(HBaseTestingUtility testUtil) throws Exception {
    String absoluteDataPath = testUtil.getDataTestDir().toString();
    String absoluteDataColdPath = testUtil.getDataTestColdDir().toString();

    Files.createDirectories(Paths.get(absoluteDataPath));
    Files.createDirectories(Paths.get(absoluteDataColdPath));

    Path configFile = Paths.get("target", "test-classes", SERVER_CONFIG);

    configFileUnderTestDataDir = Paths.get(absoluteDataPath, SERVER_CONFIG);

    Files.copy(configFile, configFileUnderTestDataDir, StandardCopyOption.REPLACE_EXISTING);

    configFileUnderTestDataColdDir = Paths.get(absoluteDataColdPath, SERVER_CONFIG);
    Files.copy(configFile, configFileUnderTestDataColdDir, StandardCopyOption.REPLACE_EXISTING);

    Path overrideConfigFile = Paths.get("target", "test-classes", HOT_COLD_SERVER_CONFIG);

    overrideConfigFileUnderTestDataDir = Paths.get(absoluteDataPath, HOT_COLD_SERVER_CONFIG);
    overrideConfigFileUnderTestDataColdDir = Paths.get(absoluteDataColdPath, HOT_COLD_SERVER_CONFIG);

    Files.copy(overrideConfigFile, overrideConfigFileUnderTestDataDir);
    Files.copy(overrideConfigFile, overrideConfigFileUnderTestDataColdDir);

    Path shipperConfigFile = Paths.get("target", "test-classes", SHIPPER_CHORE_SERVER_CONFIG);

    shipperConfigFileUnderTestDataDir = Paths.get(absoluteDataPath, SHIPPER_CHORE_SERVER_CONFIG);

    // Shipper files are copied only when present; later shipper replace calls then fail with
    // NoSuchFileException if the source was absent.
    if (Files.exists(shipperConfigFile)) {
      Files.copy(shipperConfigFile, shipperConfigFileUnderTestDataDir);
    }

    Path shipperOffPeakConfigFile =
      Paths.get("target", "test-classes", SHIPPER_AND_OFFPEAK_SERVER_CONFIG);
    shipperOffPeakServerConfigFileUnderTestDataDir =
      Paths.get(absoluteDataPath, SHIPPER_AND_OFFPEAK_SERVER_CONFIG);

    if (Files.exists(shipperOffPeakConfigFile)) {
      Files.copy(shipperOffPeakConfigFile, shipperOffPeakServerConfigFileUnderTestDataDir);
    }

    // Only the path is set here; replaceHBaseSiteXML and replaceHBaseSiteXMLWithShipperChanges
    // fill it.
    backupConfigFileUnderTestDataDir = Paths.get(absoluteDataPath, BACKUP_SERVER_CONFIG);
    Path backupConfigFile = Paths.get("target", "test-classes", BACKUP_SERVER_CONFIG);
    // Saves the classpath hbase-site.xml as backup-hbase-site.xml before it is overwritten with
    // the hot-cold file; restoreHBaseSiteXML copies it back.
    Files.copy(configFile, backupConfigFile, StandardCopyOption.REPLACE_EXISTING);

    Files.copy(overrideConfigFile, configFile, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Must run after the HBase mini cluster is up, since it walks the live region server threads and
   * adds the data-directory hbase-site.xml to each one's configuration.
   */
  protected static void addResourceToRegionServerConfiguration(HBaseTestingUtility testUtil) {
    for (JVMClusterUtil.RegionServerThread rsThread : testUtil.getMiniHBaseCluster()
      .getRegionServerThreads()) {
      rsThread.getRegionServer().getConfiguration()
        .addResource(testUtil.getDataTestDir(SERVER_CONFIG));
    }
  }

  protected static void replaceHBaseSiteXML() throws IOException {
    Files.copy(configFileUnderTestDataDir, backupConfigFileUnderTestDataDir,
      StandardCopyOption.REPLACE_EXISTING);
    Files.copy(overrideConfigFileUnderTestDataDir, configFileUnderTestDataDir,
      StandardCopyOption.REPLACE_EXISTING);
  }

  protected static void replaceHBaseSiteXMLWithShipperChanges() throws IOException {
    Files.copy(configFileUnderTestDataDir, backupConfigFileUnderTestDataDir,
      StandardCopyOption.REPLACE_EXISTING);
    Files.copy(shipperConfigFileUnderTestDataDir, configFileUnderTestDataDir,
      StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Takes no backup, so restoring afterwards relies on a backup made by an earlier replace call.
   */
  protected static void replaceWithNewShipperAndOffPeakConfigurations() throws IOException {
    Files.copy(shipperOffPeakServerConfigFileUnderTestDataDir, configFileUnderTestDataDir,
      StandardCopyOption.REPLACE_EXISTING);
  }

  protected static void restoreHBaseSiteXMLFromShipperChanges() throws IOException {
    Files.copy(backupConfigFileUnderTestDataDir, configFileUnderTestDataDir,
      StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Puts the backed-up file into both the hot and cold directories, then restores the classpath
   * hbase-site.xml from its test-classes backup.
   */
  protected static void restoreHBaseSiteXML() throws IOException {
    Files.copy(backupConfigFileUnderTestDataDir, configFileUnderTestDataDir,
      StandardCopyOption.REPLACE_EXISTING);
    Files.copy(backupConfigFileUnderTestDataDir, configFileUnderTestDataColdDir,
      StandardCopyOption.REPLACE_EXISTING);

    Path configFile = Paths.get("target", "test-classes", SERVER_CONFIG);
    Path backupConfigFile = Paths.get("target", "test-classes", BACKUP_SERVER_CONFIG);
    Files.copy(backupConfigFile, configFile, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * DFS and ZooKeeper start first, and the site files are laid out and swapped before the HBase
   * cluster starts with hot/cold enabled and a cold root directory created.
   */
  protected static void startHBaseCluster(Configuration conf) throws Exception {
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniDFSCluster(1);
    testUtil.startMiniZKCluster(1, new int[0]);

    setUpConfigurationFiles(testUtil);
    replaceHBaseSiteXML();

    StartMiniClusterOption clusterOption =
      StartMiniClusterOption.builder().hotColdEnabled(true).createRootColdDir(true).build();
    testUtil.startMiniHBaseCluster(clusterOption);
  }
}
