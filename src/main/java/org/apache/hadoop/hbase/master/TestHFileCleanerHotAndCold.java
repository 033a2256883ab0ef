/*
 * Integration test checking that, with hot/cold storage separation on, the HFiles archived after a
 * table truncation reach the trash of the matching file system: three family files in the hot
 * trash and one in the cold trash. Setup starts two mini DFS clusters, ZooKeeper and an HBase
 * cluster with a cold root directory, and configures the TTL and manual-MOB HFile cleaners with
 * trash enabled. The single test loops over three row-key sets. Each pass writes rows into both
 * families, then flushes and major compacts through flushAndCompact. It then truncates the table,
 * waits for both trash directories, counts the family files found there, and deletes the trash
 * roots so the next pass starts empty.
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.Trash;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.StartMiniClusterOption;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.master.cleaner.DirScanPool;
import org.apache.hadoop.hbase.master.cleaner.HFileCleaner;
import org.apache.hadoop.hbase.master.cleaner.TimeToLiveHFileCleaner;
import org.apache.hadoop.hbase.snapshot.SnapshotTestingUtils;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MasterTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ MasterTests.class, MediumTests.class, HotColdSeparationTests.class})
public class TestHFileCleanerHotAndCold {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestHFileCleanerHotAndCold.class);

  private static final Logger LOG = LoggerFactory.getLogger(TestHFileCleanerHotAndCold.class);
  // Shared by setup, test and teardown; conf below is this utility's configuration, so cluster
  // settings and the Trash objects built in the test read the same values.
  private final static HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static DirScanPool POOL;
  // Filled once in setupCluster and passed to createTable so the table starts pre-split.
  private static byte[][] splitKeys;

  private static Table table1 = null;
  private static final TableName TABLE_NAME1 = TableName.valueOf("hotColdCleanTable1");
  private static final byte[] COLUMN_FAMILY1 = Bytes.toBytes("cf1");
  private static final byte[] COLUMN_FAMILY2 = Bytes.toBytes("cf2");
  // Kept after setup so the test can build Hadoop Trash instances with the same trash settings the
  // cluster uses.
  private static Configuration conf;
  // Used to match a family name only as a whole path segment when counting trashed files.
  private static final String PATH_SEPARATOR = System.getProperty("file.separator");

  @BeforeClass
  public static void setupCluster() throws Exception {
    conf = UTIL.getConfiguration();
    // TTL in milliseconds for TimeToLiveHFileCleaner; with the cleaner chore running every 1000
    // ms, archived files become eligible about a second after archiving, well inside the test's 60
    // s wait.
    long ttl = 1000;
    conf.set(HFileCleaner.MASTER_HFILE_CLEANER_PLUGINS,
      "org.apache.hadoop.hbase.master.cleaner.TimeToLiveHFileCleaner,org.apache.hadoop.hbase.mob.ManualMobMaintHFileCleaner");
    // set TTL
    conf.setLong(TimeToLiveHFileCleaner.TTL_CONF_KEY, ttl);
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    // With cleaner trash on, expired archive files are moved into trash instead of being deleted;
    // fs.trash.interval must be nonzero because Hadoop Trash is disabled at 0.
    conf.setBoolean("hbase.hmaster.hfilecleaner.trash.enabled", true);
    conf.setLong("fs.trash.interval", 10);
    conf.setInt("hbase.master.cleaner.interval", 1000);
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    // The DFS clusters and ZooKeeper are started first; the HBase cluster then runs against them
    // with hot/cold storage, a created cold root directory and an HDFS cold file system.
    UTIL.startMiniDFSCluster(1);
    UTIL.startMiniDFSCluster2(1, null, null);
    UTIL.startMiniZKCluster(1);

    StartMiniClusterOption clusterOption = StartMiniClusterOption.builder().hotColdEnabled(true).
      createRootColdDir(true).coldFsHdfs(true).build();
    UTIL.startMiniHBaseCluster(clusterOption);

    // Scan pool for the HFile cleaner, built from the same configuration and shut down in
    // teardown.
    POOL = DirScanPool.getHFileCleanerScanPool(UTIL.getConfiguration());
    // Each byte of "bcd" becomes a one-byte split key, giving keys b, c and d and so four regions:
    // [start,b), [b,c), [c,d) and [d,end).
    byte[] bytes = Bytes.toBytes("bcd");
    splitKeys = new byte[bytes.length][];
    for (int i = 0; i < bytes.length; i++) {
      byte b = bytes[i];
      splitKeys[i] = new byte[] {b};
    }
  }

  // Stops HBase before the file systems it writes to, then ZooKeeper, then the cleaner pool.
  @After
  public void shutdownCluster() throws IOException {
    UTIL.shutdownMiniHBaseCluster();
    UTIL.shutdownMiniDFSCluster2();
    UTIL.shutdownMiniDFSCluster();
    UTIL.shutdownMiniZKCluster();
    POOL.shutdownNow();
  }

  @Test
  public void testHFileCleaningHotAndCold() throws Exception {
    // cf1 gets cold boundary "100000" and cf2 gets "-1"; the builder comes back unbuilt so it can
    // be built here with the split keys.
    TableDescriptorBuilder tableDescriptorBuilder =
      testCreateTable(TABLE_NAME1, "100000", "-1");
    Table table = UTIL.createTable(tableDescriptorBuilder.build(), splitKeys);
    table1 = table;
    // Three passes: all rows in the last region (d…), all rows in the first region (a…), and one
    // row in each of the four regions.
    String[][] keysCases =
      new String[][] { new String[] { "d0", "d1", "d2", "d3" }, new String[] { "a0", "a1", "a2", "a3" },
        new String[] { "a0", "b1", "c2", "d3" } };
    for (int krun = 0; krun < keysCases.length; krun++) {
      testHotColdCompact01(table, keysCases[krun], true);
      MasterFileSystem masterFileSystem = UTIL.getMiniHBaseCluster().getMaster().getMasterFileSystem();
      FileSystem fs = masterFileSystem.getFileSystem();
      FileSystem coldFs = HBaseFileSystemWrapper.getInstance().getColdFileSystem();
      // getCurrentTrashDir gives the trash's current directory for the archive path; mergePaths
      // appends the archive path to it, because Hadoop trash mirrors the original tree, e.g. trash
      // root T and archive /root/archive give T/root/archive.
      Trash recycleBin = new Trash(fs, conf);
      Path archivedHfileDir = new Path(HBaseFileSystemWrapper.getInstance().getHotRootDir(conf), HConstants.HFILE_ARCHIVE_DIRECTORY);
      Path trashRoot = recycleBin.getCurrentTrashDir(archivedHfileDir);
      Path currentTrash = org.apache.hadoop.fs.Path.mergePaths(trashRoot, archivedHfileDir);

      // Same derivation on the cold file system, using the cold root's archive directory.
      Trash coldRecycleBin = new Trash(coldFs, conf);
      Path coldArchivedHfileDir =
        new Path(HBaseFileSystemWrapper.getInstance().getColdRootDir(conf), HConstants.HFILE_ARCHIVE_DIRECTORY);
      Path coldTrashRoot = coldRecycleBin.getCurrentTrashDir(coldArchivedHfileDir);
      Path coldCurrentTrash = org.apache.hadoop.fs.Path.mergePaths(coldTrashRoot, coldArchivedHfileDir);

      // Truncation sends the table's store files to the archive, where the cleaner picks them up
      // after the TTL and moves them into trash.
      UTIL.truncateTable(TABLE_NAME1);
      // Polls once a second, up to 60 times, until both the hot and the cold trash directories
      // exist; after the last try it continues either way.
      for (int i = 0; i < 60; i++) {
        Thread.sleep(1000);
        if (fs.exists(currentTrash)) {
          if(coldFs.exists(coldCurrentTrash)){
            break;
          }
        }
      }
      // listFiles with recursion returns only files, so directories are not counted.
      RemoteIterator<LocatedFileStatus> fStatus = fs.listFiles(currentTrash, true);
      List<String> hotFiles = new ArrayList<>();
      List<String> coldFiles = new ArrayList<>();
      while (fStatus.hasNext()) {
        hotFiles.add(fStatus.next().getPath().toString());
      }

      RemoteIterator<LocatedFileStatus> coldFStatus = coldFs.listFiles(coldCurrentTrash, true);
      while (coldFStatus.hasNext()) {
        coldFiles.add(coldFStatus.next().getPath().toString());
      }

      // Each pass expects three family files in the hot trash and one in the cold trash.
      assertTrashColumnFiles(3, hotFiles);
      assertTrashColumnFiles(1, coldFiles);
      // Removing both trash roots keeps each pass's counts to its own files; without it, files
      // from earlier passes would add up.
      fs.delete(trashRoot, true);
      coldFs.delete(coldTrashRoot, true);
    }
  }

  private void assertTrashColumnFiles(int count, List<String> files) {
    // Counts paths containing a cf1 or cf2 segment and compares that count with the expected
    // number.
    Assert.assertEquals(count, files.stream()
      .filter(fileName -> fileName.contains(getPathSeparatorAppendedPath(Bytes.toString(COLUMN_FAMILY1))) ||
        fileName.contains(getPathSeparatorAppendedPath(Bytes.toString(COLUMN_FAMILY2)))).
      count());
  }

  // E.g. with "/" as the separator, "cf1" becomes "/cf1/", which matches ".../cf1/file" but not a
  // segment such as "cf10".
  private String getPathSeparatorAppendedPath(String path){
    return PATH_SEPARATOR + path + PATH_SEPARATOR;
  }
  /**
   * Puts the given rows if asked, then flushes and major compacts the table.
   */
  private void testHotColdCompact01(Table table, String[] inputRowKeys, boolean putData)
    throws IOException, InterruptedException {

    int rowCount = inputRowKeys.length;
    if (putData) {
      putData(inputRowKeys, rowCount, table);
    }
    // Compaction is awaited before returning, so the caller's truncation does not overlap a
    // running compaction.
    flushAndCompact(table);
    SnapshotTestingUtils.waitForCompactionToFinish(UTIL, table.getName());
  }

  // Row i gets the int i as a 4-byte value in both families under a null qualifier, so each row
  // has one cell per family; rowCount must not exceed the array length.
  private static void putData(String[] inputRowKeys, int rowCount, Table table) throws IOException {
    for (int i = 0; i < rowCount; i++) {
      Put put = new Put(Bytes.toBytes(inputRowKeys[i]));
      put.addColumn(COLUMN_FAMILY1, null, Bytes.toBytes(i));
      put.addColumn(COLUMN_FAMILY2, null, Bytes.toBytes(i));
      table.put(put);
    }
  }

  // Flushes at table and region-server level, reopens the table, major compacts at table and
  // region-server level, then reopens the table again.
  private void flushAndCompact(Table table) throws IOException, InterruptedException {
    LOG.info("Issuing Flush");
    UTIL.getAdmin().flush(table.getName());
    // forEach takes a lambda that cannot throw checked exceptions, so each IOException is rethrown
    // unchecked and ends the call.
    UTIL.getAdmin().getRegionServers().forEach(rs -> {
      try {
        UTIL.getAdmin().flushRegionServer(rs);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });

    LOG.info("Issuing Disable");
    // Disable then enable closes and reopens every region of the table between the flush and the
    // compaction.
    UTIL.getAdmin().disableTable(table.getName());
    LOG.info("Issuing Enable");
    UTIL.getAdmin().enableTable(table.getName());
    LOG.info("Issuing Major Compact");
    UTIL.getAdmin().majorCompact(table.getName());
    UTIL.getAdmin().getRegionServers().forEach(rs -> {
      try {
        UTIL.getAdmin().majorCompactRegionServer(rs);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });

    LOG.info("Issuing Disable - 2");
    UTIL.getAdmin().disableTable(table.getName());
    LOG.info("Issuing Enable - 2");
    UTIL.getAdmin().enableTable(table.getName());
  }

  private static TableDescriptorBuilder testCreateTable(TableName tableName,
      String coldBoundaryCf1, String coldBoundaryCf2) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(tableName);
    // setup a simple columnFamily
    prepareColumnFamily(COLUMN_FAMILY1, coldBoundaryCf1, htd);
    prepareColumnFamily(COLUMN_FAMILY2, coldBoundaryCf2, htd);
    return htd;
  }

  // Builds one family with FAST_DIFF encoding, SNAPPY compression and the given cold boundary
  // string, and adds it to the table builder.
  private static void prepareColumnFamily(byte[] columnFamily2, String coldBoundary,
      TableDescriptorBuilder htd) {
    ColumnFamilyDescriptorBuilder hcd2 = ColumnFamilyDescriptorBuilder.newBuilder(columnFamily2);
    hcd2.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    hcd2.setCompressionType(Compression.Algorithm.SNAPPY);
    hcd2.setColdBoundary(coldBoundary);
    htd.setColumnFamily(hcd2.build());
  }
}
