/*
 * Runs as a master chore that scans every row of the snapshot meta table and, for each row whose
 * TTL has run out, asks the manager to delete the HDFS snapshot of the table directory and then
 * the meta row. The manager builds the cleaner, passes itself in and schedules it. The cleaner
 * reads rows through the manager's connection and decodes them with the manager's row parser. A
 * static helper lists snapshottable HDFS directories to tell whether a named snapshot still
 * exists. That helper relies on the static base directory set by the constructor, so a cleaner
 * must have been built before it runs.
 */
package org.apache.hadoop.hbase.master.cleaner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hadoop.hbase.master.snapshot.LightWeightSnapshotManager;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus;
import org.apache.hadoop.ipc.RemoteException;

/**
 * This Chore, every time it runs, will clear the snapshot in HDFS and snapshot meta table when their TTL is expired.
 */
public class LightWeightSnapshotCleaner extends ScheduledChore {
  public static final String INTERVAL = "lightweight.snapshot.cleaner.interval";
  public static final int DEFAULT_INTERVAL = 1800;

  private LightWeightSnapshotManager manager;
  private FileSystem fs;
  private Configuration conf;
  private static final Log LOG = LogFactory.getLog(LightWeightSnapshotCleaner.class.getName());
  /**
   * Static and assigned on each construction. Scheme and authority are stripped so it compares
   * equal to the scheme-less full paths that HDFS reports for snapshottable directories.
   */
  private static Path baseDir;//hbase's data dir, e.g. "/hbase/data";

  public LightWeightSnapshotCleaner(final String name, final int p, final Stoppable s,
      MasterFileSystem masterFileSystem, LightWeightSnapshotManager manager) throws IOException {
    // p is the period between runs in the chore's own time unit; the manager passes the configured
    // interval with a default of 1800000.
    super(name, s, p);
    this.manager = manager;
    this.fs = masterFileSystem.getFileSystem();
    conf = fs.getConf();
    baseDir = Path.getPathWithoutSchemeAndAuthority(new Path(CommonFSUtils.getRootDir(conf), "data"));
  }

  @Override
  protected void chore() {
    try {
      iteratorCheckSnapshot();
    } catch (IOException e) {
      // Unwrapping logs the server-side exception type instead of the RPC wrapper.
      if (e instanceof RemoteException) {
        e = ((RemoteException) e).unwrapRemoteException();
      }
      LOG.warn("Error while cleaning the snapshot", e);
    }
  }


  /**
   * Check snapshot meta table, delete snapshot that doesn't satisfy ttl.
   * @throws IOException
   */
  public void iteratorCheckSnapshot() throws IOException {
    Table table = null;
    ResultScanner rs = null;
    try {
      table = manager.checkAndGetConnection().getTable(LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME);
      Scan scan = new Scan();
      rs = table.getScanner(scan);
      HBaseProtos.SnapshotDescription snapshotDesc = null;

      for (Result r : rs) {
        snapshotDesc = manager.constructSnapshotDesc(r);
        // TTL is in seconds and creation time in milliseconds. With ttl 3600 and createTime
        // 1,000,000, the row expires once the clock passes 4,600,000. A row missing both columns
        // reads as 0 and 0, so it counts as expired on the first run.
        if (snapshotDesc.getTtl() * 1000 + snapshotDesc.getCreationTime() < EnvironmentEdgeManager.currentTime()) {
          // The manager catches its own IOExceptions here, so a failing delete does not end the
          // scan.
          manager.ligthWeightDeleteSnapshot(snapshotDesc.getTable(),snapshotDesc.getName());
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally{
      if(rs != null){
        rs.close();
      }
      if(table != null){
        table.close();
      }
    }
  }

  /**
   * check if the snapshot exists under the table's .snapshot directory in hdfs.
   * @param fs
   * @param tableName
   * @param snapshotName
   * @return true if the snapshot exists, false otherwise.
   * @throws IOException
   */
  public static boolean checkIfThisSnapshotExistsInHdfs(FileSystem fs,
      String tableName,
      String snapshotName) throws IOException {
    if (!(fs instanceof DistributedFileSystem)) {
      throw new IOException("list snapshots dir must be distributed fs");
    }
    boolean exists = false;
    DistributedFileSystem dfs = (DistributedFileSystem) fs;
    SnapshottableDirectoryStatus[] snapshots = dfs.getSnapshottableDirListing();
    if (snapshots == null) {
      return false;
    }
    for (SnapshottableDirectoryStatus s : snapshots) {
      // A match needs the directory to sit exactly two levels under baseDir, as
      // baseDir/namespace/table, and its last component to equal tableName. For
      // /hbase/data/default/t1 only "t1" matches, not "default:t1".
      if(baseDir.equals(s.getFullPath().getParent().getParent()) && tableName.equals(s.getFullPath().getName())){
        // HDFS exposes each snapshot as a directory under .snapshot in the snapshotted directory,
        // so that path existing means the snapshot is present.
        if (fs.exists(new Path(s.getFullPath(),new Path(".snapshot", snapshotName)))){
          exists = true;
          break;
        }
      }
    }
    return exists;
  }

  /**
   * list all snapshots from snapshot meta table
   * @return a map of snapshots keyed by tableName|snapshotName
   */
  public Map<String, HBaseProtos.SnapshotDescription> listMetaSnapshots() {
    Map<String, HBaseProtos.SnapshotDescription> snapshots = new HashMap<String, HBaseProtos.SnapshotDescription>();
    try {
      snapshots = manager.scanAllSnapshot();
    } catch (IOException e) {
      if (e instanceof TableNotFoundException) {
        // Any failure returns the empty map, so callers cannot tell an empty table from a failed
        // scan.
        LOG.info("cleaner waitting for "
            + LightWeightSnapshotManager.SNAPSHOT_META_TABLE_NAME.getNameAsString()
            + " to be initialized !");
      }
      e.printStackTrace();
    }
    return snapshots;
  }
}
