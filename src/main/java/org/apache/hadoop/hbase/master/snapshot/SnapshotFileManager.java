package org.apache.hadoop.hbase.master.snapshot;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hadoop.hbase.snapshot.RestoreFileChanges;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotHelper;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Decides where clone and restore put files and how their results are committed. close releases
 * whatever the implementation holds.
 */
@InterfaceAudience.Private
public interface SnapshotFileManager extends Closeable {

  /**
   * Returns the working directory where the clone snapshot operation will copy the snapshot
   * @return the working directory where the clone snapshot operation will copy the snapshot
   */
  Path getWorkingCloneRootDirectory(MasterFileSystem masterFileSystem);

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Snapshot/Restore Manager Clone actions
  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Takes files from the workingCloneTableDir and copies them into the destinationTableName
   * @param masterFileSystem
   * @param destinationTableName
   * @param workingCloneTableDir
   * @throws IOException
   */
  void commitClone(MasterFileSystem masterFileSystem, TableName destinationTableName,
      Path workingCloneTableDir) throws IOException;


  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Restore actions
  ////////////////////////////////////////////////////////////////////////////////////////////////

  void commitRestore(String destinationTableName,
      RestoreFileChanges fileChanges,
      RestoreSnapshotHelper.RestoreMetaChanges metaChanges) throws IOException;

  /**
   * False by default; DirectSnapshotFileManager returns true.
   */
  default boolean overWriteExistingFiles() {
    return false;
  }
}
