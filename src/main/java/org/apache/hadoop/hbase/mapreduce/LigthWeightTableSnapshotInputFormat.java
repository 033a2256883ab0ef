package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;

/**
 * Reads a table through a snapshot taken for one rebuild job. The snapshot is restored (as
 * links to its files) under {@link #RESTORE_DIRECTORY} of the root directory's file system, which
 * must lie outside {@code hbase.rootdir}; the scan is the job's {@link TableInputFormat#SCAN}.
 */
public class LigthWeightTableSnapshotInputFormat extends TableSnapshotInputFormat {
  public static final String RESTORE_DIRECTORY = "hyperbase.snapshot.restore.directory";
  public static final String DEFAULT_RESTORE_DIRECTORY = "/tmp/hyperbase_snapshot_restore";

  public static void setInput(Job job, String table, String snapshot) throws IOException {
    Path restoreDir = new Path(job.getConfiguration().get(RESTORE_DIRECTORY,
        DEFAULT_RESTORE_DIRECTORY), table.replace(':', '_'));
    TableSnapshotInputFormat.setInput(job, snapshot, restoreDir);
  }
}
