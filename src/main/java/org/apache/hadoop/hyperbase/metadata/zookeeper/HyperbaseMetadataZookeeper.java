/*
 * Builds the znode path for each table's metadata under the cluster's base znode, and reads or
 * writes the serialized HyperbaseMetadata there. The constructor creates the root so that later
 * creates of table nodes have a parent.
 */
package org.apache.hadoop.hyperbase.metadata.zookeeper;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.zookeeper.KeeperException;

/**
 * Keeps each table's Hyperbase metadata in the znode base/hyperbasemetadata/table.
 */
public class HyperbaseMetadataZookeeper {
  public static final String METADATA_ZNODE = "hyperbasemetadata";

  private final ZKWatcher zookeeper;
  private final String metadataZNode;

  public HyperbaseMetadataZookeeper(ZKWatcher zookeeper) throws KeeperException {
    this.zookeeper = zookeeper;
    this.metadataZNode = getMetadataRoot(zookeeper);
    // Without the root, creating a table's node in addMetadata would fail for lack of a parent.
    ZKUtil.createWithParents(zookeeper, metadataZNode);
  }

  static String getMetadataRoot(ZKWatcher zookeeper) {
    return ZNodePaths.joinZNode(zookeeper.getZNodePaths().baseZNode, METADATA_ZNODE);
  }

  static String getTableZNode(ZKWatcher zookeeper, TableName tableName) {
    // For example, base "/hbase" and table "ns:t" give "/hbase/hyperbasemetadata/ns:t".
    return ZNodePaths.joinZNode(getMetadataRoot(zookeeper), tableName.getNameAsString());
  }

  /** @return the table's metadata, or null when it has none */
  public HyperbaseMetadata getMetadata(TableName tableName) throws KeeperException, IOException {
    // A missing node yields null bytes, so a table without a record returns null rather than
    // throwing.
    byte[] bytes = ZKUtil.getDataNoWatch(zookeeper, getTableZNode(zookeeper, tableName), null);
    return bytes == null ? null : new HyperbaseMetadata(bytes);
  }

  public void addMetadata(TableName tableName, HyperbaseMetadata metadata)
      throws KeeperException, IOException {
    // Fails if the table already has a record, in which case updateMetadata is the call to use. It
    // also leaves a watch on the node.
    ZKUtil.createAndWatch(zookeeper, getTableZNode(zookeeper, tableName), metadata.toByteArray());
  }

  public void updateMetadata(TableName tableName, HyperbaseMetadata metadata)
      throws KeeperException, IOException {
    // Requires the node to exist already, and overwrites it without checking its version.
    ZKUtil.setData(zookeeper, getTableZNode(zookeeper, tableName), metadata.toByteArray());
  }
}
