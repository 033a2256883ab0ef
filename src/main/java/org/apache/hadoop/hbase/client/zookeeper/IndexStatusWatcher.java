/*
 * Keeps an in-memory map of secondary-index states (NO_READ, NO_SPLIT, NORMAL) mirrored from
 * ZooKeeper nodes laid out as root/scope/table/index, where scope is the lowercased
 * IndexScopeType. A single process-wide instance loads every existing index node at construction,
 * setting a data watch on each. A registered listener then refreshes or drops map entries when
 * watched nodes change. Readers query that map through getIndexStats and the isX helpers. Writers
 * publish a state as an ephemeral node through setIndexStats and remove it with deleteIndexStats.
 */
package org.apache.hadoop.hbase.client.zookeeper;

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
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndexUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperListener;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.KeeperException;

public class IndexStatusWatcher {
  private static Log LOG = LogFactory.getLog(IndexStatusWatcher.class);
  private static volatile IndexStatusWatcher instance;
  private Configuration conf;
  /**
   * Keyed by the full znode path of an index node; a ConcurrentHashMap because the ZooKeeper event
   * thread writes it while callers read it.
   */
  private Map<String, IndexStatus> indexStats;
  private ZooKeeperWatcher zookeeper;
  private IndexStatsZookeeperListener indexStatsListener;
  /**
   * Absolute base path: the watcher's base znode joined with the configured or default root name.
   */
  private String indexStatsRoot;

  public static final String DEFAULT_INDEX_STATS_ROOT="indexStats";
  public static final String HYPERBASE98_INDEX_STATS_ROOT = "hyperbase98.indexstats.zk.znode";

  public enum IndexScopeType{
    THEMIS, GLOBAL, LOCAL
  };

  public enum IndexStat {
    NO_READ, NO_SPLIT, NORMAL
  }

  /**
   * A list of states for one index, stored in ZooKeeper as the protobuf IndexStatus message.
   */
  public static class IndexStatus {

    private List<IndexStat> stats;

    public IndexStatus() {
    }

    public IndexStatus(List<IndexStat> stats) {
      this.stats = stats;
    }

    /**
     * Creates the list lazily and returns this, so new IndexStatus().add(A).add(B) builds a
     * two-element status.
     */
    public IndexStatus add(IndexStat stat){
      if(stats == null){
        stats = new ArrayList<IndexStat>();
      }
      stats.add(stat);
      return this;
    }

    /**
     * Maps each state to the protobuf enum constant of the same name, so both enums must keep
     * matching names; the stats list must be non-null here.
     */
    public static byte[] convertToPB(IndexStatus status) {
      HyperbaseProtos.IndexStatus.Builder statsBuilder = HyperbaseProtos.IndexStatus.newBuilder();
      for (IndexStat stat : status.getStats()) {
        statsBuilder.addStats(HyperbaseProtos.IndexStat.valueOf(stat.name()));
      }
      return statsBuilder.build().toByteArray();
    }
    /**
     * Null input yields a status whose list is null. A parse failure is printed and the states
     * added so far, possibly none, are returned instead of an exception.
     */
    public static IndexStatus parseFromPB(byte [] data) {
      IndexStatus result = new IndexStatus();
      if(data == null) return result;
      try {
        HyperbaseProtos.IndexStatus status = HyperbaseProtos.IndexStatus.parseFrom(data);
        for (HyperbaseProtos.IndexStat stats : status.getStatsList()) {
          result.add(IndexStat.valueOf(stats.name()));
        }
      } catch (InvalidProtocolBufferException e) {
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

  /**
   * Double-checked locking on the volatile field creates only one instance per class loader; conf
   * is used only by the first call and ignored afterwards.
   */
  public static IndexStatusWatcher getInstance(Configuration conf) throws ZooKeeperConnectionException, IOException, KeeperException {
    if(instance == null) {
      synchronized (IndexStatusWatcher.class) {
        if (instance == null) {
          instance = new IndexStatusWatcher(conf);
        }
      }
    }
    return instance;
  }

  private IndexStatusWatcher(Configuration conf) throws ZooKeeperConnectionException, IOException, KeeperException {
    this.conf = conf;
    zookeeper = new ZooKeeperWatcher(conf, "IndexStatsWatcher", null);
    indexStatsRoot = conf.get(HYPERBASE98_INDEX_STATS_ROOT, DEFAULT_INDEX_STATS_ROOT);
    indexStatsRoot = ZKUtil.joinZNode(zookeeper.baseZNode, indexStatsRoot);
    indexStatsListener = new IndexStatsZookeeperListener(zookeeper);
    indexStats = new ConcurrentHashMap<String, IndexStatus>();
    // The listener is registered before the initial scan, so events on nodes watched during the
    // scan already reach it.
    zookeeper.registerListener(indexStatsListener);
    init(ZKUtil.joinZNode(indexStatsRoot, IndexScopeType.THEMIS.name().toLowerCase()));
    init(ZKUtil.joinZNode(indexStatsRoot, IndexScopeType.GLOBAL.name().toLowerCase()));
    init(ZKUtil.joinZNode(indexStatsRoot, IndexScopeType.LOCAL.name().toLowerCase()));
  }

  /**
   * Walks scope/table/index two levels down without watching the scope or table nodes; scopes or
   * tables with no children are skipped.
   */
  private void init(String scopeZnode) throws KeeperException {
    List<String> tables = ZKUtil.listChildrenNoWatch(zookeeper, scopeZnode);
    if (tables == null || tables.size() < 1) {
      return;
    }
    List<String> indexs = null;
    for (String table : tables) {
      indexs = ZKUtil.listChildrenNoWatch(zookeeper, ZKUtil.joinZNode(scopeZnode, table));
      if(indexs == null || indexs.size() < 1){
        continue;
      }
      init(ZKUtil.joinZNode(scopeZnode, table), indexs);
    }
  }

  private void init(String tableZnode, List<String> indexZnodes) throws KeeperException {
    if(indexZnodes == null || indexZnodes.size() == 0) return;
    for (String index : indexZnodes) {
      // Reads each index node and sets a data watch on it, so later changes to that node arrive at
      // the listener.
      byte[] data = ZKUtil.getDataAndWatch(zookeeper, ZKUtil.joinZNode(tableZnode, index));
      // Nodes with no data are not cached; lookups for them fall back to the NORMAL default.
      if(data == null || data.length == 0){
        continue;
      }
      indexStats.put(ZKUtil.joinZNode(tableZnode, index), IndexStatus.parseFromPB(data));
    }
  }

  public IndexStatus getIndexStats(IndexScopeType indexScope, String tableName, String indexName){
    // For example, scope GLOBAL, table t1, index i1 gives indexStatsRoot/global/t1/i1, the same
    // key format that init and updateIndex store under.
    String indexPath = ZKUtil.joinZNode(ZKUtil.joinZNode(ZKUtil.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()), tableName), indexName);
    IndexStatus stats = indexStats.get(indexPath);
    if(stats == null){
      // A missing entry is reported as a fresh NORMAL status; it is not put into the map.
      return new IndexStatus().add(IndexStat.NORMAL);
    }else {
      return stats;
    }

  }

  public IndexStatus getIndexStats(IndexScopeType indexScope, byte[] tableName, byte[] indexName){
    return getIndexStats(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  public boolean isNoRead(IndexScopeType indexScope, String tableName, String indexName){
    IndexStatus stats = getIndexStats(indexScope, tableName, indexName);
    // An empty or absent state list counts as not NO_READ.
    if(stats == null || stats.getStats() == null || stats.getStats().size() < 1){
      return false;
    }
    return stats.getStats().contains(IndexStat.NO_READ);
  }

  public boolean isNoRead(IndexScopeType indexScope, byte[] tableName, byte[] indexName){
    return isNoRead(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  public boolean isNoSplit(IndexScopeType indexScope, String tableName, String indexName){
    IndexStatus stats = getIndexStats(indexScope, tableName, indexName);
    if(stats == null || stats.getStats() == null || stats.getStats().size() < 1){
      return false;
    }
    return stats.getStats().contains(IndexStat.NO_SPLIT);
  }

  public boolean isNoSplit(IndexScopeType indexScope, byte[] tableName, byte[] indexName){
    return isNoSplit(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  public boolean isNormal(IndexScopeType indexScope, String tableName, String indexName){
    IndexStatus stats = getIndexStats(indexScope, tableName, indexName);
    // Unlike isNoRead and isNoSplit, an empty list counts as normal. A cached status holding only
    // NO_READ makes this false, because NORMAL must be listed explicitly.
    if(stats == null || stats.getStats() == null || stats.getStats().size() < 1){
      return true;
    }
    return stats.getStats().contains(IndexStat.NORMAL);
  }

  public boolean isNormal(IndexScopeType indexScope, byte[] tableName, byte[] indexName){
    return isNormal(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }

  /**
   * Returns the live concurrent map itself, so callers see later updates, and anything they change
   * alters the cache.
   */
  public Map<String, IndexStatus> getIndexStats() {
    return indexStats;
  }

  public void setIndexStats(IndexScopeType indexScope, byte[] tableName, byte[] indexName, IndexStatus stats) throws KeeperException {
    setIndexStats(indexScope, Bytes.toString(tableName), Bytes.toString(indexName), stats, false);
  }

  public void setIndexStats(IndexScopeType indexScope, byte[] tableName, byte[] indexName, IndexStatus stats, boolean withCheck) throws KeeperException {
    setIndexStats(indexScope, Bytes.toString(tableName), Bytes.toString(indexName), stats, withCheck);
  }

  public void setIndexStats(IndexScopeType indexScope, String tableName, String indexName, IndexStatus stats) throws KeeperException {
    setIndexStats(indexScope, tableName, indexName, stats, false);
  }

  /**
   * Checks that the index definition exists before publishing a state. GLOBAL and THEMIS look in
   * their own configured secondary-index roots. LOCAL, or any other scope, passes without a
   * lookup, and any lookup error counts as a failed check.
   */
  private boolean check(IndexScopeType indexScope, String tableName, String indexName, IndexStatus stats){
    String secondaryIndexRoot = ZKUtil.joinZNode(zookeeper.baseZNode, conf.get("zookeeper.znode.org.apache.hadoop.hbase.secondaryindex", "secondaryindex"));
    String themisIndexRoot = ZKUtil.joinZNode(zookeeper.baseZNode, conf.get("zookeeper.znode.org.apache.hadoop.hbase.transactionsecondaryindex", "transactionsecondaryindex"));
    try {
    if(IndexScopeType.GLOBAL.equals(indexScope)){
      return getGlobalIndex(ZKUtil.joinZNode(ZKUtil.joinZNode(secondaryIndexRoot, tableName), indexName)) != null;
    }else if(IndexScopeType.THEMIS.equals(indexScope)){
      return getGlobalIndex(ZKUtil.joinZNode(ZKUtil.joinZNode(themisIndexRoot, tableName), indexName)) != null;
    }
    }catch (Exception e){
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Reads without setting a watch. Missing or empty data, or bytes that are not a valid protobuf,
   * all yield null.
   */
  private SecondaryIndex getGlobalIndex(String path) throws KeeperException {
    byte[] bytes = ZKUtil.getData(zookeeper, path);
    if(bytes == null || bytes.length == 0) return null;

    try {
      return SecondaryIndexUtil.createSecondaryIndexFromPb(bytes);
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Empty or null stats are ignored, so this cannot clear a state; use deleteIndexStats for that.
   * ZooKeeper errors are thrown to the caller.
   */
  public void setIndexStats(IndexScopeType indexScope, String tableName, String indexName, IndexStatus stats, boolean withCheck) throws KeeperException {
    // Rejected before any ZooKeeper call, so nothing is written for an empty status.
    if(stats == null || stats.getStats() == null || stats.getStats().size() < 1){
      return;
    }
    if(withCheck && !check(indexScope, tableName, indexName, stats)){
      return;
    }
    try {
      // Only the table node is created, together with any missing parents, and it is persistent.
      // The index node below it is ephemeral, because ZooKeeper allows no children under ephemeral
      // nodes.
      if(-1 == ZKUtil.checkExists(zookeeper, ZKUtil.joinZNode(ZKUtil.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()), tableName))){
        ZKUtil.createWithParents(zookeeper, ZKUtil.joinZNode(ZKUtil.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()), tableName));
      }
      // The node is ephemeral, so the state disappears once this watcher's ZooKeeper session ends.
      ZKUtil.createEphemeralNodeAndWatch(zookeeper,
              ZKUtil.joinZNode(ZKUtil.joinZNode(ZKUtil.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()), tableName), indexName), IndexStatus.convertToPB(stats));
      // Writes the data again so the new state is stored even when the index node already existed
      // from an earlier call.
      ZKUtil.setData(zookeeper,
              ZKUtil.joinZNode(ZKUtil.joinZNode(ZKUtil.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()), tableName), indexName), IndexStatus.convertToPB(stats));
      // Re-arms the data watch so the listener updates the local map from the node's current
      // content.
      ZKUtil.getDataAndWatch(zookeeper,
              ZKUtil.joinZNode(ZKUtil.joinZNode(ZKUtil.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()), tableName), indexName));
    }catch(KeeperException.NoNodeException e){
      //TODO:不刻意区分了，应该语义也没那么明确
      throw e;
    }catch (KeeperException e) {
      throw e;
    }
  }

  /**
   * Fails silently when the node is already gone; the resulting delete event, if the node was
   * watched, removes the map entry.
   */
  public void deleteIndexStats(IndexScopeType indexScope, String tableName, String indexName) throws KeeperException {
    ZKUtil.deleteNodeFailSilent(zookeeper, ZKUtil.joinZNode(ZKUtil.joinZNode(ZKUtil.joinZNode(indexStatsRoot, indexScope.name().toLowerCase()), tableName), indexName));
  }

  public void deleteIndexStats(IndexScopeType indexScope, byte[] tableName, byte[] indexName) throws KeeperException {
    deleteIndexStats(indexScope, Bytes.toString(tableName), Bytes.toString(indexName));
  }


  /**
   * Receives events for every path this watcher sees; update filters them down to paths under
   * indexStatsRoot.
   */
  private class IndexStatsZookeeperListener extends ZooKeeperListener {
    public IndexStatsZookeeperListener(ZooKeeperWatcher watcher) {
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

    /**
     * Child-list changes are only logged, so index nodes that appear later under a table are
     * picked up only through the watches that this class sets on individual index nodes.
     */
    @Override
    public void nodeChildrenChanged(String path) {
      LOG.info("nodeChildrenChanged : " + path);
    }

    private void update(String path) {
      if(!path.startsWith(indexStatsRoot)) return;
      try {
        updateIndex(path);
      } catch (KeeperException e) {
        e.printStackTrace();
      }
    }
  }

  private void updateIndex(String path) throws KeeperException {
    if(path.startsWith(indexStatsRoot)) {
      // ZooKeeper watches fire once, so reading with a watch here re-registers interest for the
      // next change. After a deletion the data is null, parseFromPB returns an empty status, and
      // the entry is removed below.
      byte[] data = ZKUtil.getDataAndWatch(zookeeper, path);
      IndexStatus stats = IndexStatus.parseFromPB(data);
      if(stats == null || stats.getStats() == null || stats.getStats().size() < 1){
        indexStats.remove(path);
        return;
      }
      indexStats.put(path, stats);
    }
  }


}
