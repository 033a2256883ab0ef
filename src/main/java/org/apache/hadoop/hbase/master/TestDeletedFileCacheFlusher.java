/*
 * Checks that the paths of a deleted table's HFiles appear in the list returned by
 * TestCompactedFilesSkipTrash.loadPersistedDeletedFilesList, and that they reappear after the list
 * file is removed, both while the master runs and after it stops. setUpBeforeClass configures the
 * cluster and then calls startClusters, which fills the static fs and rootDir; the test and
 * deleteDeletedFilesListFile both depend on those fields being set. The single test runs in a
 * fixed order: create and fill the table, record its files, delete the table, then delete the list
 * file and check again twice.
 */
package org.apache.hadoop.hbase.master;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(MediumTests.class)
public class TestDeletedFileCacheFlusher {


  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestDeletedFileCacheFlusher.class);

  protected static HBaseTestingUtility utility = new HBaseTestingUtility();

  private static final byte[] famName = Bytes.toBytes("cf1");

  static FileSystem fs;
  static Path rootDir;

  protected static Connection connection;
  protected static Admin admin;


  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    final Configuration conf = utility.getConfiguration();
    // 5 * 1000 gives 5000; the test later sleeps 10 * 1000 ms, twice this interval, before
    // checking whether the list file was written again.
    conf.setInt("hbase.master.deletedfilescache.flusher.interval", 5 * 1000);

    // The cluster settings must be applied before startClusters, because the mini cluster reads
    // this configuration when it starts.
    TestCompactedFilesSkipTrash.configureClusters(utility);
    startClusters();
  }

  protected static void startClusters() throws Exception{
    utility.startMiniCluster();
    connection = utility.getConnection();
    admin = connection.getAdmin();

    rootDir = FSUtils.getRootDir(utility.getConfiguration());
    fs = (rootDir).getFileSystem(utility.getConfiguration());
  }

  @Test
  public void testDeletedFileCacheFlusher() throws IOException, InterruptedException {
    String tableNameStr = "test_flusher";
    TableName tableName = TableName.valueOf(tableNameStr);

    // create table
    TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tableName)
      .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(famName).build())
      .build();
    admin.createTable(tableDescriptor);

    // insert data
    TestCompactedFilesSkipTrash.putAndFlushRows(admin, 1, ImmutableList.of(connection.getTable(tableName)));

    // list table hfiles under table dir
    List<String> totalDeletedFiles = new ArrayList<>();
    Path tableDir = CommonFSUtils.getTableDir(rootDir, tableName);
    // The file names are collected before deleteTable runs, while the table directory still
    // exists; the list is the expected content of every later check.
    totalDeletedFiles.addAll(TestCompactedFilesSkipTrash.getHFilesUnderTableDir(tableDir, null, fs));

    // delete table
    admin.disableTable(tableName);
    // HBase refuses to delete a table that is still enabled, so the disableTable call above must
    // come first.
    admin.deleteTable(tableName);

    // containsAll only requires these paths to be present, so other entries in the list do not
    // fail the check; an empty totalDeletedFiles would pass trivially.
    Assert.assertTrue(TestCompactedFilesSkipTrash.loadPersistedDeletedFilesList(fs, rootDir)
      .containsAll(totalDeletedFiles));

    // manually delete deletedFilesListFile
    deleteDeletedFilesListFile();

    // wait for the flusher thread
    Thread.sleep(10 * 1000);

    // The list file was deleted just before the sleep, so this passes only if it was written again
    // during the 10-second wait.
    Assert.assertTrue(TestCompactedFilesSkipTrash.loadPersistedDeletedFilesList(fs, rootDir)
      .containsAll(totalDeletedFiles));

    // manually delete deletedFilesListFile
    deleteDeletedFilesListFile();

    // stop hmaster
    utility.getHBaseCluster().getMaster().stopMaster();


    // The file was deleted again before stopMaster, so this check passes only if the list is
    // rewritten during or after the master stopping.
    Thread.sleep(5 * 1000);
    Assert.assertTrue(TestCompactedFilesSkipTrash.loadPersistedDeletedFilesList(fs, rootDir)
      .containsAll(totalDeletedFiles));

  }


  /**
   * Deletes the "deletedfileslist" file under rootDir without recursion, and does nothing when the
   * file is absent.
   */
  private void deleteDeletedFilesListFile() throws IOException {
    Path deletedFilesListPath =
      new Path(rootDir, "deletedfileslist");
    if (fs.exists(deletedFilesListPath)) {
      fs.delete(deletedFilesListPath, false);
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    utility.shutdownMiniCluster();
  }


}
