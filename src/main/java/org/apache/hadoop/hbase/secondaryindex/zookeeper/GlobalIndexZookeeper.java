/*
 * Stores secondary-index definitions in ZooKeeper under a node named indexZNodeName inside the
 * cluster's base znode. Each primary table gets a child node, and each index gets a grandchild
 * whose data is the index's protobuf bytes. The constructor calls initNode, which sets
 * secondaryIndexZNode before any other method builds a path from it. Reads go through
 * getGlobalIndex(String) without setting watches, and close shuts the watcher that was passed in.
 */
package org.apache.hadoop.hbase.secondaryindex.zookeeper;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.zookeeper.KeeperException;

public class GlobalIndexZookeeper {
  private static final Log LOG = LogFactory.getLog(GlobalIndexZookeeper.class);

  private final ZKWatcher zookeeper;
  /**
   * Not final because initNode assigns it.
   */
  private String secondaryIndexZNode;
  private final String indexZNodeName;

  public GlobalIndexZookeeper(final String indexZNodeName, final ZKWatcher zk)
      throws KeeperException {
    this.indexZNodeName = indexZNodeName;
    this.zookeeper = zk;
    initNode();
  }

  public void initNode() throws KeeperException {
    // createAndFailSilent treats an existing node as success, so repeated initialisation is
    // harmless.
    secondaryIndexZNode = ZNodePaths.joinZNode(zookeeper.getZNodePaths().baseZNode, indexZNodeName);
    ZKUtil.createAndFailSilent(zookeeper, secondaryIndexZNode);
  }

  public void createGlobalBase(byte[] primaryTable) throws KeeperException {
    String indexBase = ZNodePaths.joinZNode(secondaryIndexZNode,
        Bytes.toString(primaryTable));
    ZKUtil.createAndFailSilent(zookeeper, indexBase);
  }

  public void addGlobalIndex(byte[] primaryTable, SecondaryIndex gid,
      byte[] indexName) throws KeeperException, TypeException {
    // Path is base/table/index. createWithParents also creates the table node if createGlobalBase
    // was never called.
    String secondaryindex = ZNodePaths.joinZNode(ZNodePaths.joinZNode(
        secondaryIndexZNode, Bytes.toString(primaryTable)),
        Bytes.toString(indexName));
    ZKUtil.createWithParents(zookeeper, secondaryindex, gid.toPb().toByteArray());
  }

  public void deleteGlobalIndex(byte[] primaryTable, byte[] secondaryIndexName)
      throws KeeperException, IOException {
    String secondaryindex = ZNodePaths.joinZNode(ZNodePaths.joinZNode(
        secondaryIndexZNode, Bytes.toString(primaryTable)),
        Bytes.toString(secondaryIndexName));
    // checkExists returns -1 for a missing node; the warning then names the primary table.
    if (ZKUtil.checkExists(zookeeper, secondaryindex) == -1) {
      LOG.warn("Secondary index table " + Bytes.toString(primaryTable)
          + " doesn't exist.");
      return;
    }
    ZKUtil.deleteNode(zookeeper, secondaryindex);
  }

  public void deleteGlobalTable(byte[] primaryTable)
      throws KeeperException {
    String indexNode = ZNodePaths.joinZNode(secondaryIndexZNode,
        Bytes.toString(primaryTable));
    if (ZKUtil.checkExists(zookeeper, indexNode) == -1) {
      LOG.warn("Primary table " + Bytes.toString(primaryTable)
          + " doesn't exist.");
      return;
    }
    // ZooKeeper only deletes nodes without children, so each index under the table must be removed
    // first with deleteGlobalIndex.
    ZKUtil.deleteNode(zookeeper, indexNode);
  }

  /**
   * Returns null when the node holds no data or its bytes fail to parse as protobuf; a parse
   * failure is only printed.
   */
  private SecondaryIndex getGlobalIndex(String path) throws KeeperException {
    byte[] bytes = ZKUtil.getDataNoWatch(zookeeper, path, null);
    if (bytes == null || bytes.length == 0) {
      return null;
    }

    try {
      return new SecondaryIndex(SecondaryIndexUtil.createSecondaryIndexFromPb(bytes));
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
      return null;
    }
  }

  public List<SecondaryIndex> getGlobalIndexInfos(String tableName)
      throws KeeperException {
    String tableZNode = ZNodePaths.joinZNode(secondaryIndexZNode, tableName);
    List<SecondaryIndex> gids = new ArrayList<SecondaryIndex>();
    // A null child list means the table node is missing, which gives an empty list. Entries can be
    // null for nodes that do not decode.
    List<String> gidZNodes = ZKUtil.listChildrenNoWatch(zookeeper, tableZNode);

    if (gidZNodes == null) {
      return gids;
    }
    for (String znode : gidZNodes) {
      gids.add(getGlobalIndex(ZNodePaths.joinZNode(tableZNode, znode)));
    }
    return gids;
  }

  public Map<byte[], SecondaryIndex> getGlobalIndexs(byte[] tableName)
      throws KeeperException {
    return getGlobalIndexs(Bytes.toString(tableName));
  }

  public String getTableZnode(String tableName) {
    return ZNodePaths.joinZNode(secondaryIndexZNode, tableName);
  }

  public Map<byte[], SecondaryIndex> getGlobalIndexs(String tableName)
      throws KeeperException {
    String tableZNode = ZNodePaths.joinZNode(secondaryIndexZNode, tableName);
    // Arrays compare by identity, so BYTES_COMPARATOR is needed for lookups by index-name bytes to
    // work. Keys are the child znode names.
    Map<byte[], SecondaryIndex> gids = new TreeMap<byte[], SecondaryIndex>(
        Bytes.BYTES_COMPARATOR);
    List<String> gidZNodes = ZKUtil.listChildrenNoWatch(zookeeper, tableZNode);

    if (gidZNodes == null) {
      return gids;
    }
    for (String znode : gidZNodes) {
      gids.put(Bytes.toBytes(znode),
          getGlobalIndex(ZNodePaths.joinZNode(tableZNode, znode)));
    }
    return gids;
  }

  public SecondaryIndex getGlobalIndex(String tableName, String indexName)
      throws KeeperException {
    String indexZNode = ZNodePaths.joinZNode(
        ZNodePaths.joinZNode(secondaryIndexZNode, tableName), indexName);
    return getGlobalIndex(indexZNode);
  }

  public String getIndexZNode() {
    return secondaryIndexZNode;
  }

  public void close() {
    // Closes the watcher supplied to the constructor, which also affects any other user of that
    // instance.
    zookeeper.close();
  }

}
