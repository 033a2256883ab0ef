package org.apache.hadoop.hbase.master.snapshot;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hadoop.hbase.mob.MobUtils;
import org.apache.hadoop.hbase.snapshot.RestoreFileChanges;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotHelper;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clone is staged under the master temp directory and then renamed into the root directory;
 * restore needs no separate commit step here.
 */
@InterfaceAudience.Private
public class DefaultSnapshotFileManager implements SnapshotFileManager {

  private static final Logger LOG =
      LoggerFactory.getLogger(DefaultSnapshotFileManager.class);

  private final boolean isExpectedPath(MasterFileSystem masterFileSystem, Path path,
      TableName destinationTableName) {
    return path.equals(CommonFSUtils.getTableDir(getWorkingCloneRootDirectory(masterFileSystem),
        destinationTableName));
  }

  @Override
  public Path getWorkingCloneRootDirectory(MasterFileSystem masterFileSystem) {
    return masterFileSystem.getTempDir();
  }

  /**
   * Default Snapshot commit Clone implementation. Copies the snapshot to a temporary location
   * and then it is moved to the actual table directory
   * @param masterFileSystem
   * @param destinationTableName
   * @param workingCloneTableDir
   * @throws IOException
   */
  @Override
  public void commitClone(MasterFileSystem masterFileSystem, TableName destinationTableName,
      Path workingCloneTableDir) throws IOException {

    // Precondition, checked only when assertions are enabled: the working directory is the
    // destination table's directory under the temp root.
    assert isExpectedPath(masterFileSystem, workingCloneTableDir, destinationTableName) :
        "Unexpected directory path " + workingCloneTableDir;

    Path tableDir = CommonFSUtils.getTableDir(masterFileSystem.getRootDir(), destinationTableName);
    FileSystem fs = masterFileSystem.getFileSystem();
    // A false return from delete is tolerated when the directory is already absent, such as on a
    // first clone. The target must be gone before the rename below.
    if (!fs.delete(tableDir, true) && fs.exists(tableDir)) {
      throw new IOException("Couldn't delete " + tableDir);
    }
    if (!fs.rename(workingCloneTableDir, tableDir)) {
      throw new IOException("Unable to move table from temp=" + workingCloneTableDir
          + " to table dir=" + tableDir);
    }
    // Apply the same steps above to mob files if there are any.
    Path tempMobTableDir = MobUtils.getMobTableDir(
        getWorkingCloneRootDirectory(masterFileSystem),
        destinationTableName);
    // Mob data is optional and moves only after the main table rename succeeded. If the mob move
    // then fails, the table is already in place and the mob directory is still in temp.
    if (masterFileSystem.getFileSystem().exists(tempMobTableDir)) {
      moveTempMobDirectoryToHBaseRoot(masterFileSystem, destinationTableName, tempMobTableDir);
    }
  }

  /**
   * Move the mob clone table from temp to the hbase root
   * @param mfs The master file system.
   * @param destinationTableName The target table name.
   * @param tempMobTableDir The mob table dir in the temp directory.
   * @throws IOException
   */
  private void moveTempMobDirectoryToHBaseRoot(
      final MasterFileSystem mfs, final TableName destinationTableName,
      final Path tempMobTableDir) throws IOException {
    final FileSystem fs = mfs.getFileSystem();
    Path tableMobDir = MobUtils.getMobTableDir(mfs.getRootDir(), destinationTableName);
    if (!fs.delete(tableMobDir, true) && fs.exists(tableMobDir)) {
      throw new IOException("Couldn't delete mob table " + tableMobDir);
    }
    // Create the parent of the mob table directory first, so the rename has an existing directory
    // to move into.
    if (!fs.exists(tableMobDir.getParent())) {
      fs.mkdirs(tableMobDir.getParent());
    }
    if (!fs.rename(tempMobTableDir, tableMobDir)) {
      throw new IOException("Unable to move mob table from temp=" + tempMobTableDir
          + " to hbase root=" + tableMobDir);
    }
  }

  @Override
  public void commitRestore(String destinationTableName,
      RestoreFileChanges fileChanges,
      RestoreSnapshotHelper.RestoreMetaChanges metaChanges) throws IOException {
    LOG.info("commitRestore is a no-op for the DefaultSnapshotFileManager");
  }

  @Override
  public void close() throws IOException {
    // No-op
    LOG.info("No-op");
  }
}
