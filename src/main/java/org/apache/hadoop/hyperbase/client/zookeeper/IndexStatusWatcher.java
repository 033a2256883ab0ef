/*
 * Keeps a process-wide cache of secondary-index status flags stored in ZooKeeper znodes laid out
 * as root/scope/table/index, where scope is a lowercased IndexScopeType name. The singleton
 * constructor connects a ZKWatcher, registers a listener and scans the three scope subtrees once,
 * reading each index node with a watch and caching its parsed status under the node's full path.
 * Later create, delete and data-change events under the root make the listener re-read that node
 * and replace or drop its cache entry. Lookups treat an uncached index as NORMAL; setIndexStats
 * writes ephemeral nodes and deleteIndexStats removes them.
 */
package org.apache.hadoop.hyperbase.client.zookeeper;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.zookeeper.KeeperException;

public class IndexStatusWatcher {

  private static Log LOG = LogFactory.getLog(IndexStatusWatcher.class);

  /**
   * Volatile so the unsynchronized first check in getInstance cannot see a partly constructed
   * watcher.
   */
  private static volatile IndexStatusWatcher instance;

  private Configuration conf;

  /**
   * Keyed by full znode path, the same string getIndexStats builds; a concurrent map because the
   * listener writes from the ZooKeeper event thread while callers read.
   */
  private Map<String, IndexStatus> indexStats;
  /** watcher used to monitor whether a index status is changed. */
  private ZKWatcher zookeeper;
  /** index status nodes. */
  private String indexStatsRoot;

  public static final String DEFAULT_INDEX_STATS_ROOT = "indexStats";

  /**
   * Configuration key for the root node name; the name is joined under the HBase base znode, so it
   * is not an absolute path.
   */
  public static final String HYPERBASE98_INDEX_STATS_ROOT = "hyperbase98.indexstats.zk.znode";

  private IndexStatsZookeeperListener indexStatsListener;

  /**
   * Only the first call's conf is used; later calls return the existing instance and ignore their
   * argument. If construction throws, instance stays null and the next call tries again.
   */
  public static IndexStatusWatcher getInstance(Configuration conf)
          throws ZooKeeperConnectionException, IOException, KeeperException {
    if (instance == null) {
      synchronized (IndexStatusWatcher.class) {
        if (instance == null) {
          instance = new IndexStatusWatcher(conf);
        }
      }
    }
    return instance;
  }

  public enum IndexScopeType {
    THEMIS, GLOBAL, LOCAL
  }

  public enum IndexStat {
    NO_READ,  // index can't be read for clients
    NO_SPLIT, // index region can't be splited
    NORMAL;   // index can be used by client
  }

  /**
   * Wraps a list of flags; the list stays null until the first add or setStats.
   */
  public static class IndexStatus {

    private List<IndexStat> stats;

    public IndexStatus() {
    }

    public IndexStatus(List<IndexStat> stats) {
      this.stats = stats;
    }

    /**
     * Returns this so a fresh status can be built and returned in one expression, as getIndexStats
     * does.
     */
    public IndexStatus add(IndexStat stat) {
      if (stats == null) {
        stats = new ArrayList<IndexStat>();
      }
      stats.add(stat);
      return this;
    }

    /**
     * @param status index status
     * @return the PB serialized bytes of the status
     */
    public static byte[] convertToPB(IndexStatus status) {
      HyperbaseProtos.IndexStatus.Builder statsBuilder = HyperbaseProtos.IndexStatus.newBuilder();
      // Requires a non-null list; setIndexStats checks this before calling. Flags are mapped by
      // enum name, so both enums must share names.
      for (IndexStat stat : status.getStats()) {
        statsBuilder.addStats(HyperbaseProtos.IndexStat.valueOf(stat.name()));
      }
      return statsBuilder.build().toByteArray();
    }

    /**
     * @param data PB serialized bytes of an index status
     * @return the index status made from <code>data</code>; empty if <code>data</code> is null
     *         or can't be parsed
     */
    public static IndexStatus parseFromPB(byte[] data) {
      IndexStatus result = new IndexStatus();

      if (data == null) {
        return result;
      }

      try {
        HyperbaseProtos.IndexStatus status = HyperbaseProtos.IndexStatus.parseFrom(data);
        for (HyperbaseProtos.IndexStat stats : status.getStatsList()) {
          result.add(IndexStat.valueOf(stats.name()));
        }
      } catch (InvalidProtocolBufferException e) {
        // On a parse failure the error is printed and an empty status with a null list is
        // returned, which updateIndex treats as no entry.
        e.printStackTrace();
      }

      return result;
    }

    public List<IndexStat> getStats() {
      return stats;
    }

    public void setStats(List<IndexStat> stats) {
      this.stats = stats;
    }

  }

  private IndexStatusWatcher(Configuration conf)
          throws ZooKeeperConnectionException, IOException, KeeperException {
    this.conf = conf;
    zookeeper = new ZKWatcher(conf, "IndexStatsWatcher", null);
    indexStatsRoot = conf.get(HYPERBASE98_INDEX_STATS_ROOT, DEFAULT_INDEX_STATS_ROOT);
    // With the usual /hbase base znode and no override, the root becomes /hbase/indexStats.
    indexStatsRoot = ZNodePaths.joinZNode(zookeeper.getZNodePaths().baseZNode, indexStatsRoot);
    indexStatsListener = new IndexStatsZookeeperListener(zookeeper);
    indexStats = new ConcurrentHashMap<String, IndexStatus>();
    // Registered before the scan so that events from the watches set during init reach the
    // listener.
    zookeeper.registerListener(indexStatsListener);

    init(ZNodePaths.joinZNode(indexStatsRoot, IndexScopeType.THEMIS.name().toLowerCase()));
    init(ZNodePaths.joinZNode(indexStatsRoot, IndexScopeType.GLOBAL.name().toLowerCase()));
    init(ZNodePaths.joinZNode(indexStatsRoot, IndexScopeType.LOCAL.name().toLowerCase()));
  }

  private void init(String scopeZnode) throws KeeperException {
    // Scope and table nodes are listed without watches; only index nodes read in init, or later
    // touched through this watcher's calls, carry watches. A missing scope node yields null and is
    // skipped.
    List<String> tables = ZKUtil.listChildrenNoWatch(zookeeper, scopeZnode);
    if (tables == null || tables.size() < 1) {
      return;
    } else {
      List<String> indexs = null;
      for (String table : tables) {
        indexs = ZKUtil.listChildrenNoWatch(zookeeper, ZNodePaths.joinZNode(scopeZnode, table));
        if (indexs != null && indexs.size() >= 1) {
          init(ZNodePaths.joinZNode(scopeZnode, table), indexs);
        }
      }
    }
  }

  private void init(String tableZnode, List<String> indexZnodes) throws KeeperException {
    if (indexZnodes == null || indexZnodes.size() == 0) {
      return;
    } else {
      byte[] data = null;
      for (String index : indexZnodes) {
        // Sets a data watch so a later change or deletion of this index node reaches the listener.
        data = ZKUtil.getDataAndWatch(zookeeper, ZNodePaths.joinZNode(tableZnode, index));

        // Empty or missing nodes are not cached, so lookups report them as NORMAL.
        if (data == null || data.length == 0) {
          continue;
        }

        indexStats.put(ZNodePaths.joinZNode(tableZnode, index), IndexStatus.parseFromPB(data));
      }
    }
  }

  public IndexStatus getIndexStats(IndexScopeType indexScope, String tableName, String indexName) {
    // For scope GLOBAL, table "t1" and index "idx" the key is root/global/t1/idx, matching the
    // keys put by init and updateIndex.
    String indexPath =
            ZNodePaths.joinZNode(ZNodePaths.joinZNode(ZNodePaths.joinZNode(indexStatsRoot,
                    indexScope.name().toLowerCase()), tableName), indexName);

    IndexStatus stats = indexStats.get(indexPath);

    if (stats == null) {
      // A new object is built on each miss, so changing it does not affect the cache.
      return new IndexStatus().add(IndexStat.NORMAL);
    }

    return stats;
  }

  public IndexStatus getIndexStats(IndexScopeType indexScope, byte[] tableName, byte[] indexName) {
    return getIndexStats(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  public boolean isNoRead(IndexScopeType indexScope, String tableName, String indexName) {
    IndexStatus stats = getIndexStats(indexScope, tableName, indexName);

    // getIndexStats never returns null, but a cached status can hold a null list only if it was
    // set externally; an empty list means not blocked.
    if (stats != null && stats.getStats() != null && stats.getStats().size() >= 1) {
      return stats.getStats().contains(IndexStat.NO_READ);
    }

    return false;
  }

  public boolean isNoRead(IndexScopeType indexScope, byte[] tableName, byte[] indexName) {
    return isNoRead(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  public boolean isNoSplit(IndexScopeType indexScope, String tableName, String indexName) {
    IndexStatus stats = getIndexStats(indexScope, tableName, indexName);

    if (stats != null && stats.getStats() != null && stats.getStats().size() >= 1) {
      return stats.getStats().contains(IndexStat.NO_SPLIT);
    }

    return false;
  }

  public boolean isNoSplit(IndexScopeType indexScope, byte[] tableName, byte[] indexName) {
    return isNoSplit(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  public boolean isNormal(IndexScopeType indexScope, String tableName, String indexName) {
    IndexStatus stats = getIndexStats(indexScope, tableName, indexName);

    // Defaults to true for an empty status, yet a cached status holding only NO_READ or NO_SPLIT
    // returns false because it lacks NORMAL.
    if (stats != null && stats.getStats() != null && stats.getStats().size() >= 1) {
      return stats.getStats().contains(IndexStat.NORMAL);
    }

    return true;
  }

  public boolean isNormal(IndexScopeType indexScope, byte[] tableName, byte[] indexName) {
    return isNormal(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  /**
   * Returns the live cache rather than a copy, so callers see listener updates and can alter
   * entries.
   */
  public Map<String, IndexStatus> getIndexStats() {
    return indexStats;
  }

  public void setIndexStats(IndexScopeType indexScope, byte[] tableName, byte[] indexName,
          IndexStatus stats) throws KeeperException {
    setIndexStats(indexScope, Bytes.toString(tableName), Bytes.toString(indexName), stats);
  }

  private SecondaryIndex getGlobalIndex(String path) throws KeeperException, InterruptedException {
    // Plain read without a watch; empty data or a protobuf parse failure gives null.
    byte[] bytes = ZKUtil.getData(zookeeper, path);

    if (bytes == null || bytes.length == 0) {
      return null;
    }

    try {
      return SecondaryIndexUtil.createSecondaryIndexFromPb(bytes);
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
    }

    return null;
  }

  public void setIndexStats(IndexScopeType indexScope, String tableName, String indexName,
          IndexStatus stats) throws KeeperException {
    // A null or empty status writes nothing, leaving any existing node untouched.
    if (stats == null || stats.getStats() == null || stats.getStats().size() < 1) {
      return;
    }

    try {
      // Parents are created as persistent nodes first because an ephemeral index node cannot be
      // created under a missing parent.
      if (-1 == ZKUtil.checkExists(zookeeper,
              ZNodePaths.joinZNode(ZNodePaths.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()),
                      tableName))) {
        ZKUtil.createWithParents(zookeeper,
                ZNodePaths.joinZNode(ZNodePaths.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()),
                        tableName));
      }

      // If the node already exists this create does not replace it, so the setData below is what
      // overwrites existing data. The node is ephemeral and disappears when this watcher's session
      // ends.
      ZKUtil.createEphemeralNodeAndWatch(zookeeper,
              ZNodePaths.joinZNode(
                      ZNodePaths.joinZNode(ZNodePaths.joinZNode(indexStatsRoot,
                              indexScope.name().toLowerCase()), tableName), indexName),
              IndexStatus.convertToPB(stats));

      ZKUtil.setData(zookeeper,
              ZNodePaths.joinZNode(
                      ZNodePaths.joinZNode(ZNodePaths.joinZNode(indexStatsRoot,
                              indexScope.name().toLowerCase()), tableName), indexName),
              IndexStatus.convertToPB(stats));

      // The cache is not written here; it changes only when the resulting watch event reaches the
      // listener, so a read right after this call may still see the old status.
      ZKUtil.getDataAndWatch(zookeeper,
              ZNodePaths.joinZNode(
                      ZNodePaths.joinZNode(ZNodePaths.joinZNode(indexStatsRoot,
                              indexScope.name().toLowerCase()), tableName), indexName));

    } catch (KeeperException.NoNodeException e) {
      throw e;
    } catch (KeeperException e) {
      throw e;
    }

  }

  public void deleteIndexStats(IndexScopeType indexScope, String tableName, String indexName)
          throws KeeperException {
    // A missing node is not an error. The cache entry is dropped only when a delete event for a
    // watched node reaches the listener.
    ZKUtil.deleteNodeFailSilent(zookeeper,
            ZNodePaths.joinZNode(
                    ZNodePaths.joinZNode(ZNodePaths.joinZNode(indexStatsRoot, indexScope.name()
                            .toLowerCase()), tableName), indexName));
  }

  public void deleteIndexStats(IndexScopeType indexScope, byte[] tableName, byte[] indexName)
          throws KeeperException {
    deleteIndexStats(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  /**
   * Runs on the watcher's event thread; every handled event funnels into updateIndex.
   */
  private class IndexStatsZookeeperListener extends ZKListener {

    public IndexStatsZookeeperListener(ZKWatcher watcher) {
      super(watcher);
    }

    @Override
    public void nodeCreated(String path) {
      LOG.debug("nodeCreated : " + path);
      update(path);
    }

    @Override
    public void nodeDeleted(String path) {
      LOG.debug("nodeDeleted : " + path);
      update(path);
    }

    @Override
    public void nodeDataChanged(String path) {
      LOG.debug("nodeDataChanged : " + path);
      update(path);
    }

    @Override
    public void nodeChildrenChanged(String path) {
      // Child changes are only logged, so new tables or indexes under an unwatched node do not
      // enter the cache through this path.
      LOG.info("nodeChildrenChanged : " + path);
    }

    private void update(String path) {
      // The watcher delivers events for all paths it watches, so events outside the status root
      // are ignored.
      if (!path.startsWith(indexStatsRoot)) {
        return;
      }
      try {
        updateIndex(path);
      } catch (KeeperException | InterruptedException e) {
        // Failures are printed and swallowed; the cache keeps its previous entry for that path.
        e.printStackTrace();
      }
    }
  }

  private void updateIndex(String path) throws KeeperException, InterruptedException {
    if (path.startsWith(indexStatsRoot)) {
      // A deleted node reads as null, which parses to an empty status and removes the entry;
      // otherwise the read also re-arms the data watch.
      byte[] data = ZKUtil.getDataAndWatch(zookeeper, path);
      IndexStatus stats = IndexStatus.parseFromPB(data);
      // The status is never null here; an empty list covers deleted, empty and unparsable nodes. A
      // table node created by setIndexStats has empty data, so it is never cached.
      if (stats == null || stats.getStats() == null || stats.getStats().size() < 1) {
        indexStats.remove(path);
        return;
      }

      indexStats.put(path, stats);
    }
  }
}
