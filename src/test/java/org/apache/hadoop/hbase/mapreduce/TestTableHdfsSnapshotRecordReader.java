package org.apache.hadoop.hbase.mapreduce;

import static org.junit.Assert.assertEquals;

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
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.mapred.JobConf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J15: a table read through an HDFS snapshot of its region directory, on a mini DFS.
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
    Table table = UTIL.createTable(name, FAMILY);
    for (int i = 0; i < 5; i++) {
      table.put(new Put(Bytes.toBytes("row" + i)).addColumn(FAMILY, FAMILY, Bytes.toBytes(i)));
    }
    UTIL.flush(name);

    TableHdfsSnapshotRecordReader reader = new TableHdfsSnapshotRecordReader();
    reader.setConf(new JobConf(UTIL.getConfiguration()));
    reader.setHTable((HTable) UTIL.getConnection().getTable(name));
    HRegionInfo regionInfo = new HRegionInfo(UTIL.getAdmin().getRegions(name).get(0));
    reader.setRegionInfos(new HRegionInfo[] { regionInfo });
    reader.init();
    // later changes to the table are not in the snapshot
    table.delete(new Delete(Bytes.toBytes("row0")));
    table.put(new Put(Bytes.toBytes("row9")).addColumn(FAMILY, FAMILY, Bytes.toBytes(9)));
    UTIL.flush(name);

    List<String> rows = new ArrayList<>();
    while (reader.nextKeyValue()) {
      rows.add(Bytes.toString(reader.getCurrentKey().get()));
      assertEquals(rows.size() - 1, Bytes.toInt(reader.getCurrentValue().getValue(FAMILY, FAMILY)));
    }
    reader.close();
    assertEquals("[row0, row1, row2, row3, row4]", rows.toString());
    // the snapshot is gone once the reader is closed
    Path regionDir = new Path(CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(
        UTIL.getConfiguration()), name), regionInfo.getEncodedName());
    DistributedFileSystem dfs = UTIL.getDFSCluster().getFileSystem();
    assertEquals(0, dfs.listStatus(new Path(regionDir, HdfsConstants.DOT_SNAPSHOT_DIR)).length);
  }
}
