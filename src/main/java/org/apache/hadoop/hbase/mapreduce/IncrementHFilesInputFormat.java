/*
 * Mapreduce input format that reads HFiles from a directory laid out like a region, with family
 * subdirectories holding HFiles. The work is divided by the live table's regions. `getSplits`
 * opens every HFile to get its row range and gives each region a `TableSplit` whose host holds
 * most blocks of the overlapping files. Each record reader then scans the region directory
 * straight from the filesystem, limited to its split's rows. Static helpers store global secondary
 * index definitions in the job configuration under numbered keys. `setInput` must be called before
 * the job runs.
 */
package org.apache.hadoop.hbase.mapreduce;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HDFSBlocksDistribution;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClientSideRegionScanner;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.IsolationLevel;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class IncrementHFilesInputFormat extends InputFormat<ImmutableBytesWritable, Result> {

  public static final String TABLENAME = "IncrementHFiles.tableName";
  public static final String MOCKREGIONDIR = "IncrementHFiles.mockRegionDir";
  public static final String GLOBALINDEXSPREFIX = "IncrementHFiles.globalindex.";
  /**
   * Global index ids from `setGlobalIndexes` start at 1, so they never take this value.
   */
  public static final short LOCALINDEXID = 0; // 约定

  /**
   * Pairs an index table name with its index definition and an `HTable` opened on demand.
   * `openTable` does nothing if a table is already open. `closeTable` clears the field so the
   * table can be opened again.
   */
  public static class IndexWithTableName {
    private String tableName;
    private SecondaryIndex index;
    private HTable table;

    public IndexWithTableName(String tableName, SecondaryIndex index) {
      this.tableName = tableName;
      this.index = index;
    }

    public String getTableName() {
      return tableName;
    }

    public SecondaryIndex getIndex() {
      return index;
    }

    public void openTable(Configuration conf) throws IOException {
      if (table == null) {
        table = new HTable(conf, tableName);
      }
    }

    public void closeTable() throws IOException {
      if (table != null) {
        table.close();
        table = null;
      }
    }

    public HTable getTable() {
      return table;
    }
  }

  /**
   * Separates the index table name from the Base64 index definition. Base64 output does not use
   * this character.
   */
  private static final String DELIMITER = "~";

  public static String convertSecondaryIndexToString(SecondaryIndex builder) throws IOException {
    return Base64.encodeBytes(builder.toPb().toByteArray());
  }

  public static SecondaryIndex convertStringToSecondaryIndex(String base64)
      throws InvalidProtocolBufferException {
    return SecondaryIndexUtil.createSecondaryIndexFromPb(Base64.decode(base64));
  }

  public static void setInput(Job job, HTable table, Path mockRegionDir) {
    job.getConfiguration().set(TABLENAME, table.getName().getNameAsString());
    job.getConfiguration().set(MOCKREGIONDIR, mockRegionDir.toString());
  }

  /**
   * Keys are numbered 1, 2, 3 and so on, in the map's iteration order. `getGlobalIndexes` depends
   * on these numbers having no gaps. Each value has the form "indexTableName~base64".
   */
  public static void setGlobalIndexes(Job job, byte[] tableName, Map<byte[], SecondaryIndex> indexMap)
      throws IOException {
    short id = 1;
    for (Map.Entry<byte[], SecondaryIndex> e : indexMap.entrySet()) {
      job.getConfiguration().set(GLOBALINDEXSPREFIX + id++,
          SecondaryIndexUtil.getIndexTableName(TableName.valueOf(tableName), e.getKey()).getNameAsString()
              + DELIMITER + convertSecondaryIndexToString(e.getValue()));
    }
  }

  public static Map<Short, IndexWithTableName> getGlobalIndexes(Configuration conf) throws IOException {
    // Reading stops at the first missing key, so an empty configuration gives an empty map. Any
    // value that does not split into exactly two parts throws. The `TreeMap` returns the entries
    // in id order.
    Short id = 1;
    boolean checkNext = true;
    Map<Short, IndexWithTableName> indexMap = new TreeMap<Short, IndexWithTableName>();
    do {
      String confName = GLOBALINDEXSPREFIX + id;
      String confValue = conf.get(confName);
      if (confValue != null) {
        String[] vs = confValue.split(DELIMITER);
        if (vs.length != 2) {
          throw new IOException("Invalid global index value found, confName : " + confName
              + ", confValue : " + confValue);
        }

        indexMap.put(id++, new IndexWithTableName(vs[0], convertStringToSecondaryIndex(vs[1])));
      } else {
        checkNext = false;
      }
    } while (checkNext);

    return indexMap;
  }

  @Override
  public List<InputSplit> getSplits(JobContext jobContext) throws IOException, InterruptedException {
    Configuration conf = jobContext.getConfiguration();
    String tableName = conf.get(TABLENAME);
    String mockRegoinDir = conf.get(MOCKREGIONDIR);

    // Both keys are written by `setInput`.
    if (tableName == null || mockRegoinDir == null) {
      throw new IOException(
          "table name or mock region dir is null, make sure you call IncrementHFilesInputFormat.setInput before run job.");
    }
    Path mockRegoinPath = new Path(mockRegoinDir);
    List<Path> hfiles = findHFiles(mockRegoinPath, conf);
    FileSystem fs = mockRegoinPath.getFileSystem(conf);

    // Each HFile reader is opened once, and its metadata is loaded before its first and last row
    // keys are read below. The readers are then reused for every region. The `finally` block
    // closes them and the table even when building a split fails.
    List<HFile.Reader> hfrs = new ArrayList<HFile.Reader>(hfiles.size());
    HTable table = null;
    try {
      for (int i = 0; i < hfiles.size(); i++) {
        Path file = hfiles.get(i);
        HFile.Reader reader = HFile.createReader(fs, file, new CacheConfig(conf), conf);
        hfrs.add(reader);
        reader.loadFileInfo();
      }

      table = new HTable(conf, tableName);
      NavigableMap<HRegionInfo, ServerName> locations = table.getRegionLocations();
      List<InputSplit> splits = new ArrayList<InputSplit>();
      for (Map.Entry<HRegionInfo, ServerName> item : locations.entrySet()) {
        List<Path> splitHFiles = new ArrayList<Path>();
        for (int i = 0; i < hfrs.size(); i++) {
          HFile.Reader reader = hfrs.get(i);
          Path path = hfiles.get(i);
          byte[] first = reader.getFirstRowKey();
          byte[] last = reader.getLastRowKey();
          // A file is assigned to a region when the file's key range [first, last] overlaps the
          // region's range. For example, a file spanning rows "b" to "m" overlaps regions
          // ["a","c") and ["k","")
          if (CellUtil
              .overlappingKeys(first, last, item.getKey().getStartKey(), item.getKey().getEndKey())) {
            splitHFiles.add(path);
          }
        }

        List<String> hosts = getTopHostsForHFiles(fs, splitHFiles);
        // A split is made for every region, including one with no overlapping HFiles. Only the top
        // host is used. When the block distribution gives no host, the split falls back to the
        // hostname of the server holding the region.
        splits.add(new TableSplit(table.getName(), item.getKey().getStartKey(), item.getKey()
            .getEndKey(), hosts.isEmpty() ? item.getValue().getHostname() : hosts.get(0)));
      }
      return splits;
    } finally {
      if (table != null) {
        table.close();
      }
      for (HFile.Reader reader : hfrs) {
        reader.close();
      }
    }
  }

  /**
   * Expects the layout dir/family/hfile. Plain files at the family level and any entry whose name
   * starts with "_" are skipped at both levels. A missing directory or a null listing throws
   * `FileNotFoundException`.
   */
  private List<Path> findHFiles(Path mockRegoinPath, Configuration conf) throws IOException {
    FileSystem fs = mockRegoinPath.getFileSystem(conf);
    if (!fs.exists(mockRegoinPath)) {
      throw new FileNotFoundException("HFileOutputFormat dir " + mockRegoinPath + " not found");
    }
    FileStatus[] familyDirStatuses = fs.listStatus(mockRegoinPath);
    if (familyDirStatuses == null) {
      throw new FileNotFoundException("No families found in " + mockRegoinPath);
    }

    List<Path> ret = new ArrayList<Path>();
    for (FileStatus stat : familyDirStatuses) {
      if (!stat.isDirectory()) {
        continue;
      }
      Path familyDir = stat.getPath();
      if (familyDir.getName().startsWith("_")) {
        continue;
      }
      Path[] hfiles = FileUtil.stat2Paths(fs.listStatus(familyDir));
      for (Path hfile : hfiles) {
        if (hfile.getName().startsWith("_")) {
          continue;
        }
        ret.add(hfile);
      }
    }
    return ret;
  }

  /**
   * Sums the block distributions of all the files. The result lists hosts by how much of that data
   * they hold, most first.
   */
  private List<String> getTopHostsForHFiles(FileSystem fs, List<Path> fileList) throws IOException {
    HDFSBlocksDistribution hdfsBlocksDistribution = new HDFSBlocksDistribution();
    for (Path p : fileList) {
      FileStatus status = fs.getFileStatus(p);
      HDFSBlocksDistribution storeFileBlocksDistribution = FSUtils.computeHDFSBlocksDistribution(fs,
          status, 0, status.getLen());
      hdfsBlocksDistribution.add(storeFileBlocksDistribution);
    }
    return hdfsBlocksDistribution.getTopHosts();
  }

  @Override
  public RecordReader<ImmutableBytesWritable, Result> createRecordReader(InputSplit inputSplit,
      TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
    // The reader is not usable until the framework calls `initialize` with the split.
    IncrementalHFilesRecordReader reader = new IncrementalHFilesRecordReader();
    return reader;
  }

  static class IncrementalHFilesRecordReader extends
      RecordReader<ImmutableBytesWritable, Result> {

    private Scan scan;

    private Result result = null;
    private ImmutableBytesWritable row = null;
    private ClientSideRegionScanner scanner;

    @Override
    public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext)
        throws IOException, InterruptedException {
      TableSplit split = (TableSplit) inputSplit;
      Configuration conf = taskAttemptContext.getConfiguration();

      // The directory above the region directory is used as the table directory. The table
      // descriptor is read from the table directory, and the region info from the region
      // directory.
      Path regionDir = new Path(conf.get(MOCKREGIONDIR));
      Path tableDir = regionDir.getParent();
      FileSystem fs = tableDir.getFileSystem(conf);
      HTableDescriptor htd = FSTableDescriptors.getTableDescriptorFromFs(fs, tableDir);
      HRegionInfo hri = HRegionFileSystem.loadRegionInfoFileContent(fs, regionDir);

      scan = new Scan();
      scan.setStartRow(split.getStartRow());
      scan.setStopRow(split.getEndRow());
      // Reading uncommitted data and not caching blocks suits a single pass over files on disk.
      scan.setIsolationLevel(IsolationLevel.READ_UNCOMMITTED);
      scan.setCacheBlocks(false);
      // The region is opened locally from the filesystem, with no region server involved.
      scanner = new ClientSideRegionScanner(conf, fs, tableDir, htd, hri, scan, null, true);
    }

    @Override
    public boolean nextKeyValue() throws IOException {
      // A null result means the scan has passed the split's stop row or the end of the region.
      result = scanner.next();
      if (result == null) {
        return false;
      }
      // One key object is reused for every row, so its contents change on each call.
      if (row == null) {
        row = new ImmutableBytesWritable();
      }
      row.set(result.getRow());
      return true;
    }

    @Override
    public ImmutableBytesWritable getCurrentKey() {
      return row;
    }

    @Override
    public Result getCurrentValue() {
      return result;
    }

    @Override
    public float getProgress() {
      // Progress is not tracked and always reads as 0.
      return 0;
    }

    @Override
    public void close() {
      // The scanner is null if `initialize` never ran or failed before creating it.
      if (scanner != null) {
        scanner.close();
      }
    }
  }
}
