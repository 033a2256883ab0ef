package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Moves a store file that a writer has built into its store.
 */
@InterfaceAudience.Private
public interface StoreFileCommitter {

  /**
   * @param buildPath       the file the writer has built
   * @param seqNum          the sequence id to put in a new name, or negative for none
   * @param generateNewName whether the committed file gets a new unique name
   * @return the path of the committed file
   */
  Path commitStoreFile(Path buildPath, long seqNum, boolean generateNewName) throws IOException;
}
