/*
 * Writes five rows to a table split at row3 into two regions and flushes them to files. It then
 * points a TableHdfsSnapshotRecordReader at the table's regions and calls init while
 * ChunkCreator's static instance is cleared. A delete and a put made after init must not show in
 * what the reader returns. After close, reflection over the reader's inner implementation checks
 * that both opened regions are closed, and the region directories' .snapshot listings on the mini
 * DFS are checked to be empty.
 */
package org.apache.hadoop.hbase.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.regionserver.ChunkCreator;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.mapred.JobConf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A table of two regions read through HDFS snapshots of its region directories, on a mini
 * DFS, with the regions opened as in a MapReduce task's JVM, which has no region server.
 */
public class TestTableHdfsSnapshotRecordReader {
  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] FAMILY = Bytes.toBytes("f");

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniCluster();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  @Test
  public void testReadsTheRowsOfTheSnapshot() throws Exception {
    TableName name = TableName.valueOf("snapshotRead");
    // The split key row3 gives two regions: row0 to row2 in the first region and row3 onward in
    // the second.
    Table table = UTIL.createTable(name, new byte[][] { FAMILY },
        new byte[][] { Bytes.toBytes("row3") });
    for (int i = 0; i < 5; i++) {
      table.put(new Put(Bytes.toBytes("row" + i)).addColumn(FAMILY, FAMILY, Bytes.toBytes(i)));
    }
    // The flush puts the five rows into store files in the region directories on HDFS before init
    // opens the regions.
    UTIL.flush(name);

    TableHdfsSnapshotRecordReader reader = new TableHdfsSnapshotRecordReader();
    reader.setConf(new JobConf(UTIL.getConfiguration()));
    reader.setHTable((HTable) UTIL.getConnection().getTable(name));
    // The admin returns RegionInfo objects, which are wrapped as HRegionInfo because
    // setRegionInfos takes that type.
    HRegionInfo[] regionInfos = UTIL.getAdmin().getRegions(name).stream()
        .map(HRegionInfo::new).toArray(HRegionInfo[]::new);
    reader.setRegionInfos(regionInfos);
    // no region server in a task's JVM: no ChunkCreator while the reader opens its regions
    Field chunkCreator = ChunkCreator.class.getDeclaredField("instance");
    chunkCreator.setAccessible(true);
    // The cluster's region servers share this JVM-wide static, so its value is kept here and put
    // back in the finally block even if init throws.
    Object serversChunkCreator = chunkCreator.get(null);
    chunkCreator.set(null, null);
    try {
      reader.init();
    } finally {
      chunkCreator.set(null, serversChunkCreator);
    }
    // later changes to the table are not in the snapshot
    table.delete(new Delete(Bytes.toBytes("row0")));
    table.put(new Put(Bytes.toBytes("row9")).addColumn(FAMILY, FAMILY, Bytes.toBytes(9)));
    UTIL.flush(name);

    List<String> rows = new ArrayList<>();
    while (reader.nextKeyValue()) {
      rows.add(Bytes.toString(reader.getCurrentKey().get()));
      // Rows arrive in key order through the first region and then the second, so the n-th row
      // read holds the value n - 1. For example, the third row is row2 and holds the value 2.
      assertEquals(rows.size() - 1, Bytes.toInt(reader.getCurrentValue().getValue(FAMILY, FAMILY)));
    }
    reader.close();
    assertEquals("[row0, row1, row2, row3, row4]", rows.toString());
    // every region of the reader is closed and its snapshot gone
    Field impl = TableHdfsSnapshotRecordReader.class.getDeclaredField("recordReaderImpl");
    impl.setAccessible(true);
    Field regions = TableHdfsSnapShotRecordReaderImpl.class.getDeclaredField("regions");
    regions.setAccessible(true);
    // The regions array is the inner implementation's private field, which is reached by
    // reflection through the reader's recordReaderImpl field.
    HRegion[] opened = (HRegion[]) regions.get(impl.get(reader));
    assertEquals(2, opened.length);
    DistributedFileSystem dfs = UTIL.getDFSCluster().getFileSystem();
    for (int i = 0; i < opened.length; i++) {
      assertTrue(opened[i].isClosed());
      Path regionDir = new Path(CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(
          UTIL.getConfiguration()), name), regionInfos[i].getEncodedName());
      // An empty .snapshot listing for a region directory means that region's snapshot was removed
      // by close.
      assertEquals(0, dfs.listStatus(new Path(regionDir, HdfsConstants.DOT_SNAPSHOT_DIR)).length);
    }
  }
}
