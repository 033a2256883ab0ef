package org.apache.hadoop.hbase.snapshot;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.fs.Path;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * The store file changes of a snapshot restore, for a snapshot file manager to commit.
 */
@InterfaceAudience.Private
public class RestoreFileChanges {

  private final Map<Pair<String, String>, Pair<Set<Path>, Set<Path>>> filesToAddAndDelete;
  private final Set<Pair<String, String>> familiesToDelete;

  /**
   * @param filesToAddAndDelete (region, family) to (files the store keeps, files it drops)
   * @param familiesToDelete    (region, family) of the stores to remove
   */
  public RestoreFileChanges(
      Map<Pair<String, String>, Pair<Set<Path>, Set<Path>>> filesToAddAndDelete,
      Set<Pair<String, String>> familiesToDelete) {
    this.filesToAddAndDelete = filesToAddAndDelete;
    this.familiesToDelete = familiesToDelete;
  }

  public Map<Pair<String, String>, Pair<Set<Path>, Set<Path>>> getFilesToAddAndDelete() {
    return filesToAddAndDelete;
  }

  public Set<Pair<String, String>> getFamiliesToDelete() {
    return familiesToDelete;
  }
}
