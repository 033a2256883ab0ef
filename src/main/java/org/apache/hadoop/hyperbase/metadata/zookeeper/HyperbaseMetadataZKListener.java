package org.apache.hadoop.hyperbase.metadata.zookeeper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.MetadataChangeCallback;
import org.apache.zookeeper.KeeperException;

/**
 * Follows one table's metadata znode and tells every registered callback of each change: a new
 * callback at once with the current metadata, all of them again whenever the record is created or
 * changed, and with null when it is deleted.
 */
public class HyperbaseMetadataZKListener extends ZKListener {
  private static final Log LOG = LogFactory.getLog(HyperbaseMetadataZKListener.class);

  private final TableName tableName;
  private final String tableZNode;
  private final Map<Integer, MetadataChangeCallback> callbacks = new ConcurrentSkipListMap<>();
  private final AtomicInteger nextId = new AtomicInteger();
  private HyperbaseMetadata metadata;

  public HyperbaseMetadataZKListener(Configuration conf, TableName tableName, ZKWatcher watcher)
      throws KeeperException, IOException {
    super(watcher);
    this.tableName = tableName;
    this.tableZNode = HyperbaseMetadataZookeeper.getTableZNode(watcher, tableName);
    watcher.registerListener(this);
    reload();
  }

  /**
   * @return the id that deleteMetadataChangeCallback takes
   */
  public synchronized int addMetadataChangeCallback(MetadataChangeCallback callback) {
    int id = nextId.incrementAndGet();
    callbacks.put(id, callback);
    callback.afterMetadataChange(tableName, metadata);
    return id;
  }

  /**
   * @return the removed callback, or null when none has this id
   */
  public MetadataChangeCallback deleteMetadataChangeCallback(int id) {
    return callbacks.remove(id);
  }

  /** Reads the record and sets a watch on the znode, whether it exists or not. */
  private synchronized void reload() throws KeeperException, IOException {
    byte[] bytes = ZKUtil.watchAndCheckExists(watcher, tableZNode)
        ? ZKUtil.getDataAndWatch(watcher, tableZNode) : null;
    metadata = bytes == null ? null : new HyperbaseMetadata(bytes);
    for (MetadataChangeCallback callback : callbacks.values()) {
      callback.afterMetadataChange(tableName, metadata);
    }
  }

  private void changed(String path) {
    if (tableZNode.equals(path)) {
      try {
        reload();
      } catch (KeeperException | IOException e) {
        LOG.error("Can not read the metadata of " + tableName, e);
      }
    }
  }

  @Override
  public void nodeCreated(String path) {
    changed(path);
  }

  @Override
  public void nodeDataChanged(String path) {
    changed(path);
  }

  @Override
  public void nodeDeleted(String path) {
    changed(path);
  }
}
