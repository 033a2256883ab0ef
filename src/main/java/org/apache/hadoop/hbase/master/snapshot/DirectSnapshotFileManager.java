package org.apache.hadoop.hbase.master.snapshot;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hadoop.hbase.regionserver.StoreFilePathAccessor;
import org.apache.hadoop.hbase.snapshot.RestoreFileChanges;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotHelper;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clone writes straight into the root directory. Restore records file changes through the
 * StoreFilePathAccessor instead of moving directories.
 */
@InterfaceAudience.Private
public class DirectSnapshotFileManager implements SnapshotFileManager {

  private static final Logger LOG =
      LoggerFactory.getLogger(DirectSnapshotFileManager.class);
  /**
   * close waits up to this long for each of the two pools, so about one second in total.
   */
  private static final int SHUTDOWN_TIMEOUT_MS = 500;
  private static final int COMMIT_RESTORE_THREADPOOL_SIZE = 100;
  private static final int DELETE_REGIONS_THREADPOOL_SIZE = 10;
  private StoreFilePathAccessor storeFilePathAccessor;
  private ExecutorService commitRestoreExecutorService;
  private ExecutorService deleteRegionsExecutorService;

  /**
   * Both pools are created here and live until close. One instance can run up to 110 threads.
   */
  public DirectSnapshotFileManager(final StoreFilePathAccessor storeFilePathAccessor) {
    this.storeFilePathAccessor = storeFilePathAccessor;
    commitRestoreExecutorService = Executors.newFixedThreadPool(COMMIT_RESTORE_THREADPOOL_SIZE);
    deleteRegionsExecutorService = Executors.newFixedThreadPool(DELETE_REGIONS_THREADPOOL_SIZE);
  }

  private final boolean isExpectedPath(MasterFileSystem masterFileSystem, Path path,
      TableName destinationTableName) {
    return path.equals(CommonFSUtils.getTableDir(
            getWorkingCloneRootDirectory(masterFileSystem), destinationTableName));
  }

  @Override
  public Path getWorkingCloneRootDirectory(MasterFileSystem masterFileSystem) {
    return masterFileSystem.getRootDir();
  }

  /**
   * Direct Snapshot commit clone implementation. Does not do anything since the actual table
   * directories are not touched in the clone operation.
   * @param masterFileSystem
   * @param destinationTableName
   * @param workingCloneTableDir
   */
  @Override
  public void commitClone(MasterFileSystem masterFileSystem, TableName destinationTableName,
      Path workingCloneTableDir) {

    // The working root is the root directory itself, so the working table directory is already the
    // final one and nothing needs moving.
    assert isExpectedPath(masterFileSystem, workingCloneTableDir, destinationTableName) :
        "Unexpected directory path " + workingCloneTableDir;
  }

  /**
   * Perform commit action on the destinationTableName. Updates paths of the Reference files or
   * HFiles, based on files to update, in fileChanges. Deletes families and regions, if any are
   * passed in fileChanges and metaChanges.
   * @param destinationTableName
   * @param fileChanges
   * @param metaChanges
   * @throws IOException
   */
  @Override
  public void commitRestore(String destinationTableName,
      RestoreFileChanges fileChanges,
      RestoreSnapshotHelper.RestoreMetaChanges metaChanges) throws IOException {

    // Both tasks run on commitRestoreExecutorService and submit their own per-entry tasks to the
    // same pool. Each holds a thread while it waits, so the pool needs more than two threads for
    // the inner tasks to progress.
    ExecutorCompletionService<Void> completionService =
        new ExecutorCompletionService<>(commitRestoreExecutorService);
    completionService.submit(() -> {
      try {
        updateFiles(destinationTableName, fileChanges.getFilesToAddAndDelete());
      } catch (Throwable t) {
        LOG.error("Failed to update files for table: {}", destinationTableName, t);
        throw t;
      }
      return null;
    });

    completionService.submit(() -> {
      try {
        deleteFamilies(destinationTableName, fileChanges.getFamiliesToDelete());
      } catch (Throwable t) {
        LOG.error("Failed to delete families for table: {}", destinationTableName, t);
        throw t;
      }
      return null;
    });

    // The first failure is rethrown without cancelling the other task. Regions are removed only
    // after both tasks succeeded.
    validateCompletion(2, completionService);
    // A null list means there are no regions to remove.
    if (metaChanges.getRegionsToRemove() != null) {
      deleteRegions(destinationTableName, metaChanges.getRegionsToRemove());
    }
  }

  /**
   * Helper method to update the Store file paths for the families/regions passed
   * into filesToUpdateAndDelete. filesToUpdateAndDelete is a mapping of
   * (RegionName, Family) -> (IncludedFiles, ExcludedFiles).
   * @param tableName
   * @param filesToUpdateAndDelete
   * @throws IOException
   */
  private void updateFiles(final String tableName,
      Map<Pair<String, String>, Pair<Set<Path>, Set<Path>>>
          filesToUpdateAndDelete) throws IOException {

    // One task per (region, family) entry. An empty map submits nothing and returns at once.
    ExecutorCompletionService<Void> completionService =
        new ExecutorCompletionService<>(commitRestoreExecutorService);
    for (Map.Entry<Pair<String, String>, Pair<Set<Path>, Set<Path>>> entry :
        filesToUpdateAndDelete.entrySet()) {
      completionService.submit(() -> {
        try {
          storeFilePathAccessor.updateIncludedAndExcludedStoreFilePaths(tableName,
              entry.getKey().getLeft(), entry.getKey().getRight(), entry.getValue().getLeft(),
              entry.getValue().getRight());
        } catch (Throwable t) {
          LOG.error(
              "Failed to update files. Table: {} Region: {} Family: {}",
              tableName, entry.getKey().getLeft(), entry.getKey().getRight(), t);
          throw t;
        }
        return null;
      });
    }
    // The count must equal the number of tasks submitted, or take() blocks forever.
    validateCompletion(filesToUpdateAndDelete.size(), completionService);
  }

  /**
   * Helper method to remove the families passed in from the storefile path accessor. The families
   * are in the form: [(Region Name), (Family)].
   * @param tableName
   * @param familiesToDelete
   * @throws IOException
   */
  private void deleteFamilies(String tableName, Set<Pair<String, String>> familiesToDelete)
      throws IOException {

    ExecutorCompletionService<Void> completionService =
        new ExecutorCompletionService<>(commitRestoreExecutorService);
    for (Pair<String, String> regionFamilyPair : familiesToDelete) {
      completionService.submit(() -> {
        try {
          storeFilePathAccessor.deleteStoreFilePaths(tableName, regionFamilyPair.getLeft(),
              regionFamilyPair.getRight());
        } catch (Throwable t) {
          LOG.error("Failed to delete family. Table: {} Region: {} Family: {}", tableName,
              regionFamilyPair.getLeft(), regionFamilyPair.getRight(), t);
          throw t;
        }

        return null;
      });
    }
    validateCompletion(familiesToDelete.size(), completionService);
  }

  /**
   * Waits for totalFutures tasks of the completion service to complete. Throws an IOException
   * if any of the async operations fail.
   * @param totalFutures
   * @param completionService
   * @throws IOException
   */
  private void validateCompletion(int totalFutures,
      ExecutorCompletionService completionService) throws IOException {
    // Stops at the first failed task; tasks still pending are not cancelled. The task's cause is
    // wrapped in an IOException that has no message of its own.
    int futureCount = 0;
    while (futureCount < totalFutures) {
      try {
        completionService.take().get();
        futureCount++;
      } catch (InterruptedException ex) {
        throw new InterruptedIOException(ex.getMessage());
      } catch (ExecutionException ex) {
        IOException e = new IOException();
        e.initCause(ex.getCause());
        throw e;
      }
    }
  }

  /**
   * Helper method to remove the regions passed in from the storefile path accessor.
   * @param tableName
   * @param regionsToDelete
   */
  private void deleteRegions(String tableName, List<RegionInfo> regionsToDelete) {

    // The region deletes are submitted but never awaited. The method returns before they finish,
    // and their failures do not reach the caller.
    ExecutorCompletionService<Void> completionService =
        new ExecutorCompletionService<>(deleteRegionsExecutorService);

    // Regions are keyed by encoded name in the accessor.
    List<String> regionNames = regionsToDelete.stream().map(regionInfo ->
        regionInfo.getEncodedName()).collect(Collectors.toList());
    for (String regionName : regionNames) {
      completionService.submit(() -> {
        storeFilePathAccessor.deleteRegion(tableName, regionName);
        return null;
      });
    }
  }

  @Override
  public boolean overWriteExistingFiles() {
    return true;
  }

  @Override
  public void close() throws IOException {

    try {
      // Both pools are shut down before either wait, so they drain at the same time. Tasks still
      // running after the timeout keep running, and an interrupt is only logged.
      commitRestoreExecutorService.shutdown();
      deleteRegionsExecutorService.shutdown();
      commitRestoreExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      deleteRegionsExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      LOG.warn("Interrupted while awaiting termination of resources in DirectSnapshotFileManager");
    }
  }
}
