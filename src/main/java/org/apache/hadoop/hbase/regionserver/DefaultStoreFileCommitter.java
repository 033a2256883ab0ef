package org.apache.hadoop.hbase.regionserver;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store files are written under the region temp directory, one subdirectory per family, and
 * committed by renaming them into the store directory.
 */
@InterfaceAudience.Private
public class DefaultStoreFileCommitter implements StoreFileCommitter {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultStoreFileCommitter.class);

  private final HStoreContext storeContext;
  private final HRegionFileSystem regionFileSystem;
  private final Path storeDirectory;


  public DefaultStoreFileCommitter(HStoreContext storeContext) {
    this.storeContext = storeContext;
    this.regionFileSystem = storeContext.getRegionFileSystem();
    this.storeDirectory = storeContext.getStoreDirectory();
  }

  /**
   * @return True if storeFilePath belongs in the expected temp directory.
   */
  private boolean isExpectedPath(Path path) {
    return path.getParent()
        .equals(new Path(regionFileSystem.getTempDir(), storeContext.getFamily().getNameAsString()));
  }


  /**
   * Checks the built file and the store directory and returns the destination path for the commit.
   */
  private Path preCommitStoreFile(Path buildPath, long seqNum, boolean generateNewName)
      throws IOException {
    if (!this.regionFileSystem.getFileSystem().exists(buildPath)) {
      throw new FileNotFoundException(buildPath.toString());
    }
    // The store directory is created on the first commit into it.
    if (!regionFileSystem.getFileSystem().exists(storeDirectory)
        && !regionFileSystem.createDir(storeDirectory)) {
      throw new IOException("Failed creating " + storeDirectory);
    }
    String name = buildPath.getName();
    if (generateNewName) {
      // A negative seqNum leaves the sequence id out of the name. For example, seqNum 42 passes
      // "_SeqId_42_" as the suffix of a unique name.
      name = regionFileSystem.createTempName((seqNum < 0) ? null : "_SeqId_" + seqNum + "_")
          .getName();
    }
    Path dstPath = new Path(storeDirectory, name);
    LOG.debug("Committing " + buildPath + " as " + dstPath);
    return dstPath;
  }

  @Override
  public Path commitStoreFile(Path buildPath, long seqNum, boolean generateNewName)
      throws IOException {
    // Checked only when assertions are enabled.
    assert isExpectedPath(buildPath) : "Unexpected storefile path" + buildPath;
    Path dstPath = preCommitStoreFile(buildPath, seqNum, generateNewName);
    if (!regionFileSystem.rename(buildPath, dstPath)) {
      throw new IOException("Failed rename of " + buildPath + " to " + dstPath);
    }
    return dstPath;
  }


}
