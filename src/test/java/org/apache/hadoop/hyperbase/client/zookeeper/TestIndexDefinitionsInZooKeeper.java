/*
 * Runs IndexStatusWatcher and GlobalIndexZookeeper against a mini ZooKeeper started once for the
 * whole class. The status test writes index states through the watcher and through a second
 * ZKWatcher, then polls the watcher's answers until they change, because changes reach it
 * asynchronously. It also checks that global and local scopes are kept apart, that an empty status
 * leaves the stored state in place, and that deleting a status makes the index normal again. The
 * definitions test stores a combined secondary index in ZooKeeper, reads it back and then deletes
 * the index and its table.
 */
package org.apache.hadoop.hyperbase.client.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.secondaryindex.indexbuilder.SecondaryIndex;
import org.apache.hadoop.hbase.secondaryindex.zookeeper.GlobalIndexZookeeper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hyperbase.client.zookeeper.IndexStatusWatcher.IndexScopeType;
import org.apache.hadoop.hyperbase.client.zookeeper.IndexStatusWatcher.IndexStat;
import org.apache.hadoop.hyperbase.client.zookeeper.IndexStatusWatcher.IndexStatus;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index status cache and the global index definitions, against a mini ZooKeeper.
 */
public class TestIndexDefinitionsInZooKeeper {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniZKCluster();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniZKCluster();
  }

  @Test
  public void testIndexStatusFollowsZooKeeper() throws Exception {
    IndexStatusWatcher watcher = IndexStatusWatcher.getInstance(UTIL.getConfiguration());
    // Before any status is written, an index counts as normal.
    assertTrue(watcher.isNormal(IndexScopeType.GLOBAL, "t", "idx"));

    watcher.setIndexStats(IndexScopeType.GLOBAL, "t", "idx",
        new IndexStatus().add(IndexStat.NO_READ).add(IndexStat.NO_SPLIT));
    // The write reaches the watcher's answers asynchronously, so the test polls until NO_READ
    // shows.
    UTIL.waitFor(10000, () -> watcher.isNoRead(IndexScopeType.GLOBAL, "t", "idx"));
    assertTrue(watcher.isNoSplit(IndexScopeType.GLOBAL, "t", "idx"));
    assertFalse(watcher.isNormal(IndexScopeType.GLOBAL, "t", "idx"));
    // A state stored under the global scope does not apply to the same table and index under the
    // local scope.
    assertFalse(watcher.isNoRead(IndexScopeType.LOCAL, "t", "idx"));
    // An empty status leaves the state alone: a change written after it arrives, the state stands.
    watcher.setIndexStats(IndexScopeType.GLOBAL, "t", "idx", new IndexStatus());
    // idx2 is written after the empty status, so once its NO_READ shows, the empty write to idx
    // has been seen too.
    watcher.setIndexStats(IndexScopeType.GLOBAL, "t", "idx2", new IndexStatus().add(IndexStat.NO_READ));
    UTIL.waitFor(10000, () -> watcher.isNoRead(IndexScopeType.GLOBAL, "t", "idx2"));
    assertTrue(watcher.isNoSplit(IndexScopeType.GLOBAL, "t", "idx"));
    // idx2 is removed so that only idx is left for the final emptiness check.
    watcher.deleteIndexStats(IndexScopeType.GLOBAL, "t", "idx2");

    // A NORMAL status replaces the earlier flags instead of being added to them.
    watcher.setIndexStats(IndexScopeType.GLOBAL, "t", "idx", new IndexStatus().add(IndexStat.NORMAL));
    UTIL.waitFor(10000, () -> watcher.isNormal(IndexScopeType.GLOBAL, "t", "idx"));
    assertFalse(watcher.isNoRead(IndexScopeType.GLOBAL, "t", "idx"));

    // Every change another client writes arrives, not only the first one.
    ZKWatcher other = new ZKWatcher(UTIL.getConfiguration(), "other", null);
    // The path is built by hand with the scope in lower case, matching where the watcher keeps
    // global statuses.
    String node = ZNodePaths.joinZNode(other.getZNodePaths().baseZNode,
        IndexStatusWatcher.DEFAULT_INDEX_STATS_ROOT + "/global/t/idx");
    // ZKUtil.setData only updates an existing node, which the watcher's earlier writes to idx
    // created.
    ZKUtil.setData(other, node, IndexStatus.convertToPB(new IndexStatus().add(IndexStat.NO_SPLIT)));
    UTIL.waitFor(10000, () -> watcher.isNoSplit(IndexScopeType.GLOBAL, "t", "idx"));
    // A second external change must arrive too, which shows the watch is set again after each
    // change.
    ZKUtil.setData(other, node, IndexStatus.convertToPB(new IndexStatus().add(IndexStat.NO_READ)));
    UTIL.waitFor(10000, () -> watcher.isNoRead(IndexScopeType.GLOBAL, "t", "idx"));
    other.close();
    watcher.deleteIndexStats(IndexScopeType.GLOBAL, "t", "idx");
    // After the delete, the watcher's collection of statuses empties; the waitFor gives it time to
    // do so.
    UTIL.waitFor(10000, () -> watcher.getIndexStats().isEmpty());
    assertTrue(watcher.isNormal(IndexScopeType.GLOBAL, "t", "idx"));
  }

  @Test
  public void testGlobalIndexDefinitions() throws Exception {
    ZKWatcher zkw = new ZKWatcher(UTIL.getConfiguration(), "test", null, true);
    GlobalIndexZookeeper indexes = new GlobalIndexZookeeper("secondaryindex", zkw);
    HyperbaseProtos.SecondaryIndex pb = HyperbaseProtos.SecondaryIndex.newBuilder()
        .setClassName(CombineIndex.class.getName())
        .addColumns(new IndexedColumn(Bytes.toBytes("f"), Bytes.toBytes("q"), 4).toPb())
        .addColumns(new IndexedColumn(IndexedColumn.ROWKEY_FAMILY, IndexedColumn.ROWKEY_QUALIFIER, 3)
            .toPb())
        .build();
    byte[] table = Bytes.toBytes("t");
    SecondaryIndex index = new SecondaryIndex(SecondaryIndexUtil.constructSecondaryIndexFromPb(pb));
    indexes.addGlobalIndex(table, index, Bytes.toBytes("idx"));

    // The get below uses a new byte array, so it finds the entry only if the returned map compares
    // keys by content.
    Map<byte[], SecondaryIndex> read = indexes.getGlobalIndexs(table);
    assertEquals(1, read.size());
    // The two indexes are compared through their protobuf form, field by field.
    assertEquals(index.toPb(), read.get(Bytes.toBytes("idx")).toPb());

    indexes.deleteGlobalIndex(table, Bytes.toBytes("idx"));
    assertNull(indexes.getGlobalIndex("t", "idx"));
    // A missing index is only logged.
    indexes.deleteGlobalIndex(table, Bytes.toBytes("idx"));
    // Deleting the table leaves getGlobalIndexs returning an empty map, not null.
    indexes.deleteGlobalTable(table);
    assertTrue(indexes.getGlobalIndexs(table).isEmpty());
    indexes.close();
  }
}
