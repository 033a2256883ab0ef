/*
 * Static helpers for secondary indexes on HBase tables: they derive index table names and
 * ZooKeeper paths, build SecondaryIndex objects by reflection, choose an index scan plan for a
 * query, and sample a primary table to pick index table split keys. An index can be built from a
 * protobuf IndexBuilder or from a "name|argument" pattern string. For a pattern, a short name is
 * first looked up in a static map, and the class must implement SecondaryIndex and expose the
 * matching constructor. getLocalIndexPlan filters a region's local index stores and passes them to
 * getIndexScan, which keeps the plan with the highest matching level. It then copies the original
 * scan's settings onto the chosen index scan.
 */
package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.zookeeper.IndexStatusWatcher;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.secondaryindex.optimizer.ConditionConflictException;
import org.apache.hadoop.hbase.secondaryindex.optimizer.OptimizerContext;
import org.apache.hadoop.hbase.secondaryindex.plan.SecondaryIndexScanPlan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;

public class SecondaryIndexUtil {
  /**
   * Maps the short index names accepted in patterns to full class names; the static block fills it
   * once and afterwards it is only read.
   */
  private static final HashMap<String, String> secondaryIndexSimpleNameToClassName =
      new HashMap<String, String>();
  /**
   * Splits "name|argument" at the first '|'. Group 1 is non-empty and has no '|'; group 2 is the
   * rest, which may be empty or hold more '|'. For example, "COMBINE_INDEX|a|b" gives
   * "COMBINE_INDEX" and "a|b".
   */
  public final static Pattern INDEX_PATTERN = Pattern.compile("^([^\\|]+)\\|(.*)$");
  public static final Log LOG = LogFactory.getLog(SecondaryIndexUtil.class);

  // Initialing the index name and real name mapping.
  static {
    secondaryIndexSimpleNameToClassName.put("COMBINE_INDEX", CombineIndex.class.getName());
    secondaryIndexSimpleNameToClassName.put("STRUCT_INDEX", StructIndex.class.getName());
  }

  /**
   * Inverse of getIndexTableName: drops the primary name plus one separator byte from the front.
   * For example, "pri" and "pri_index" give "index". The index table name must be longer than the
   * primary name, or copyOfRange throws.
   */
  public static byte[] getIndexName(byte[] primaryTableName, byte[] indexTableName) {
    byte[] indexName =
        Arrays.copyOfRange(indexTableName, primaryTableName.length + 1, indexTableName.length);
    return indexName;
  }

  /**
   * Prints "index" for the hard-coded names, showing the name split above.
   */
  public static void main(String[] args) {
    byte[] primaryTableName = Bytes.toBytes("pri");
    byte[] indexTableName = Bytes.toBytes("pri_index");
    byte[] indexName = getIndexName(primaryTableName, indexTableName);
    System.out.println(Bytes.toString(indexName));
  }

  /**
   * Joins the names as "<primary>_<index>", which is the layout getIndexName expects.
   */
  public static byte[] getIndexTableName(byte[] primaryTableName, byte[] indexName) {
    return Bytes.toBytes(new StringBuilder(Bytes.toString(primaryTableName)).append("_")
        .append(Bytes.toString(indexName)).toString());
  }

  /**
   * Samples rows from each primary region, turns each into its index row key through genIndexPut,
   * sorts and dedups the keys, then takes evenly spaced ones. The target count is regions times
   * ratio, truncated. For example, 10 regions at 0.3 gives 3; with 500 distinct keys the interval
   * is 166, so indexes 0, 166, 332 and 498 are picked, four keys, because the loop runs while
   * i*interval < length. A product that truncates to 0 returns null.
   */
  public static byte[][] getIndexTableSplitKeysBySampling(Configuration conf, byte[] tableName,
      SecondaryIndex index, HBaseAdmin hbaseAdmin) throws IOException {
    int sampleSizePreRegion =
        conf.getInt("hyperbase.build.index.sample.size.preregion", 100);
    double regionRatio =
        conf.getDouble("hyperbase.build.index.sample.region.ratio", 0.3);
    // Caps the ratio so no more splits than regions are targeted; a negative ratio ends up as zero
    // splits through the max below.
    regionRatio = Math.min(regionRatio, 1.0d);
    List<IndexedColumnInfo> columnInfos = index.getIndexedColumnInfos();
    List<Result> results =
        getSampleResults(conf, tableName, sampleSizePreRegion, columnInfos, hbaseAdmin);
    // The comparator orders keys lexicographically and drops duplicate index rows; plain byte[]
    // equality would compare identities only.
    Set<byte[]> sortedRowKeySets = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
    for (Result result : results) {
      Put put = new Put(result.getRow());
      for (Cell kv : result.rawCells()) {
        put.add(kv);
      }
      // The index row is built against an empty old Result, so only the sampled cells shape the
      // key.
      Put indexPut = index.genIndexPut(new Result(), put, HConstants.HYPERBASE_INDEX_FAMILY);
      sortedRowKeySets.add(indexPut.getRow());
    }
    byte[][] sortedRowKeyArray = sortedRowKeySets.toArray(new byte[0][]);
    int splitKeyCount = Math.max((int) (hbaseAdmin.getTableRegions(tableName).size() * regionRatio), 0);

    byte[][] splitKeys = (byte[][]) null;
    if (splitKeyCount > 0) {
      // The max with 1 keeps the interval positive when there are fewer sampled keys than targeted
      // splits, so every sampled key becomes a split key. With no samples, an empty array is
      // returned.
      int interval = Math.max(sortedRowKeyArray.length / splitKeyCount, 1);
      List<byte[]> splitKeyList = new ArrayList<byte[]>();
      for (int i = 0; i * interval < sortedRowKeyArray.length; i++) {
        splitKeyList.add(sortedRowKeyArray[i * interval]);
      }
      splitKeys = splitKeyList.toArray(new byte[0][]);
    }
    return splitKeys;
  }

  /**
   * Scans each region from its start key to its end key, taking at most sampleSizePreRegion rows
   * per region. A size of zero or less returns an empty list without opening the table.
   */
  private static List<Result> getSampleResults(Configuration conf, byte[] tableName,
      int sampleSizePreRegion, List<IndexedColumnInfo> columnInfos, HBaseAdmin hbaseAdmin)
      throws IOException {
    List<Result> results = new ArrayList<Result>();
    if (sampleSizePreRegion <= 0) {
      return results;
    }
    List<HRegionInfo> regionInfos = hbaseAdmin.getTableRegions(tableName);
    HTable table = new HTable(conf, tableName);
    try {
      Scan scan = new Scan();
      // Only non-row-key indexed columns are added. If every indexed column is a row-key column,
      // the scan names no columns and whole rows are returned.
      for (IndexedColumnInfo columnInfo : columnInfos) {
        if (!columnInfo.isRowKeyColumn()) {
          scan.addColumn(columnInfo.getFamily(), columnInfo.getQualifier());
        }
      }
      for (HRegionInfo regionInfo : regionInfos) {
        // One Scan object is reused, with its bounds reset for each region before a scanner is
        // opened.
        scan.setStartRow(regionInfo.getStartKey());
        scan.setStopRow(regionInfo.getEndKey());
        ResultScanner rs = table.getScanner(scan);
        try {
          Iterator<Result> iter = rs.iterator();
          // Stops at the sample size or at the end of the region, whichever comes first; the
          // finally block closes each scanner.
          for (int i = 0; i < sampleSizePreRegion && iter.hasNext(); i++) {
            results.add(iter.next());
          }
        } finally {
          rs.close();
        }
      }
    } finally {
      table.close();
    }
    return results;
  }

  /**
   * Root znode for index data: a configurable child of the base znode, "secondaryindex" by
   * default.
   */
  public static String getIndexRootPathInZK(ZooKeeperWatcher zkw, Configuration conf) {
    String secondaryIndex =
        conf.get("hyperbase.zookeeper.znode.secondaryindex", "secondaryindex");
    String result = ZKUtil.joinZNode(zkw.baseZNode, secondaryIndex);
    return result;
  }

  /**
   * Each primary table gets a child znode named after it under the index root.
   */
  public static String getIndexPathInZK(ZooKeeperWatcher zkw, Configuration conf,
      byte[] primaryTableName) {
    String result =
        ZKUtil.joinZNode(getIndexRootPathInZK(zkw, conf), Bytes.toString(primaryTableName));
    return result;
  }

  /**
   * Bytes that fail to parse throw InvalidProtocolBufferException; construction failures surface
   * as RuntimeException.
   */
  public static SecondaryIndex createSecondaryIndexFromPb(byte[] bytes)
      throws InvalidProtocolBufferException {
    HyperbaseProtos.IndexBuilder indexBuilder = HyperbaseProtos.IndexBuilder.parseFrom(bytes);
    return constructSecondaryIndexFromPb(indexBuilder);
  }

  private static SecondaryIndex constructSecondaryIndexFromPb(
      HyperbaseProtos.IndexBuilder indexBuilder) {
    Class<? extends SecondaryIndex> indexClass = null;
    try {
      indexClass = getClass(indexBuilder.getClassName(), SecondaryIndex.class);
      // The target class needs a public constructor taking the exact runtime class of the message.
      Constructor<? extends SecondaryIndex> c =
          indexClass.getConstructor(indexBuilder.getClass());
      return c.newInstance(indexBuilder);
    } catch (Exception e) {
      throw new RuntimeException("Construct secondary index fail for "
          + indexBuilder.getClassName() + " fail.", e);
    }
  }

  /**
   * Throws IllegalArgumentException when the string has no '|' or nothing before it.
   */
  public static SecondaryIndex createSecondaryIndexFromPattern(String pattern) {
    Matcher matcher = INDEX_PATTERN.matcher(pattern);
    if (matcher.matches()) {
      SecondaryIndex indexBuilder = constructSecondaryIndex(matcher.group(1), matcher.group(2));
      return indexBuilder;
    } else {
      throw new IllegalArgumentException("Index configuration  " + pattern
          + " does not match pattern");
    }
  }

  private static SecondaryIndex constructSecondaryIndex(String indexNameOrClassName,
      String pattern) {
    Class<? extends SecondaryIndex> localIndexClass = null;
    try {

      // Known short names resolve through the map; any other value is taken as a fully qualified
      // class name.
      String indexClassName = secondaryIndexSimpleNameToClassName.get(indexNameOrClassName);
      if (indexClassName == null) {
        indexClassName = indexNameOrClassName;
      }
      localIndexClass = getClass(indexClassName, SecondaryIndex.class);
      // Needs a public single-String constructor. A missing class, wrong type, missing constructor
      // or throwing constructor is wrapped in a RuntimeException naming the index and argument.
      Constructor<? extends SecondaryIndex> c = localIndexClass.getConstructor(String.class);
      return c.newInstance(pattern);
    } catch (Exception e) {
      String msg =
          "Failed construction of index for " + indexNameOrClassName + " with argument = '"
              + pattern + "'";
      throw new RuntimeException(msg, e);
    }
  }

  /**
   * Loads the class by name and checks it implements xface. A mismatch raises a RuntimeException,
   * which the catch wraps once more.
   */
  private static <U> Class<? extends U> getClass(String name, Class<U> xface) {
    try {
      Class<?> theClass = Class.forName(name);

      if (theClass != null && !xface.isAssignableFrom(theClass)) {
        throw new RuntimeException(theClass + " not " + xface.getName());
      } else if (theClass != null) {
        return theClass.asSubclass(xface);
      } else {
        return null;
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Turns a pattern into an index and serializes it to protobuf bytes in the form
   * createSecondaryIndexFromPb reads back.
   */
  public static byte[] convertPatternToBytes(String pattern) {
    SecondaryIndex index = createSecondaryIndexFromPattern(pattern);
    return index.toPb().toByteArray();
  }

  /**
   * A forced index scan on the original scan wins outright and carries no index object. Otherwise
   * each index is offered to the optimizer, and each valid result becomes a plan with a key range
   * and filter. Returns null when there are no builders or no valid plan.
   */
  public static SecondaryIndexScanPlan getIndexScan(Scan originalScan,
      List<Pair<byte[], SecondaryIndex>> builders) {
    Scan indexScan = originalScan.getIndexScan();
    if (null != indexScan) {
      LOG.debug("Use force index scan. " + indexScan);
      return new SecondaryIndexScanPlan(originalScan.getIndexColumn(), originalScan, indexScan,
          null);
    }

    if (builders.isEmpty()) {
      return null;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("originalScan in getIndexScan : " + originalScan);
    }
    List<SecondaryIndexScanPlan> allScanPlans = new ArrayList<SecondaryIndexScanPlan>();
    for (Pair<byte[], SecondaryIndex> pair : builders) {
      LOG.debug("SecondaryIndex : " + pair.getSecond());
      try {
        OptimizerContext context = new OptimizerContext(pair.getSecond());
        OptimizerContext.getOptimizerContext(
            context,
            pair.getSecond(),
            originalScan,
            OptimizerContext.getDefaultOptimizerGenerator(pair.getSecond(),
              originalScan));
        if (context.isValidOptimizer()) {
          indexScan = new Scan();
          indexScan.setStartRow(context.getIndexScanStartKey());
          indexScan.setStopRow(context.getIndexScanStopKey());
          indexScan.setFilter(context.getFilter());
          SecondaryIndexScanPlan plan =
              new SecondaryIndexScanPlan(pair.getFirst(), originalScan, indexScan, pair.getSecond());
          plan.setMatchingLevel(context.getMatchingLevel());
          if (LOG.isDebugEnabled()) {
            LOG.debug("new index scan : " + indexScan);
            LOG.debug("index plan matching level : " + context.getMatchingLevel());
          }
          allScanPlans.add(plan);
        }
      } catch (ConditionConflictException e) {
        // A condition conflict in any one index abandons all planning, even if other indexes
        // already produced plans.
        LOG.warn(e);
        return null;
      }
    }

    SecondaryIndexScanPlan result = null;
    for (SecondaryIndexScanPlan plan : allScanPlans) {
      // The strict comparison means ties keep the earliest plan in builder order.
      if (null == result || plan.getMatchingLevel() > result.getMatchingLevel()) {
        result = plan;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Generate SecondaryIndexScanPlan: " + result);
    }
    return result;
  }

  public static SecondaryIndexScanPlan getLocalIndexPlan(Scan originalScan, HRegion region)
      throws IOException {
    // Runs before the useLocalIndex check, so LOB preparation applies even when no index plan
    // follows.
    prepareOriginalScan(originalScan, region);
    if (!originalScan.getUseLocalIndex()) {
      return null;
    }

    LOG.info("Go into get local index scan!");
    byte[] indexName = originalScan.getIndexColumn();
    // A null or empty name requests no specific index, so the optimizer chooses among all eligible
    // ones.
    if (null != indexName && 0 != indexName.length) {
      if (null == region.getStore(indexName)) {
        LOG.error("Index " + Bytes.toString(indexName) + " is not a column!");
        return null;
      }

      if (!region.getStore(indexName).isLocalIndexStore()) {
        LOG.error("Column " + Bytes.toString(indexName)
            + " is not local index column! Please check it!");
        return null;
      }
    }
    List<Pair<byte[], SecondaryIndex>> builders = new ArrayList<Pair<byte[], SecondaryIndex>>();
    IndexStatusWatcher indexStatusWatcher = null;
    try {
      // If the watcher cannot be obtained it stays null. The check below then skips every store,
      // leaving builders empty.
      indexStatusWatcher = IndexStatusWatcher.getInstance(region.getBaseConf());
    } catch (Exception e) {
      e.printStackTrace();
    }
    for (Map.Entry<byte[], Store> entry : region.getStores().entrySet()) {
      // Skips non-index families, indexes marked no-read for local scope or whose status is
      // unknown, and LOB indexes.
      if (!entry.getValue().isLocalIndexStore() || indexStatusWatcher == null
          || indexStatusWatcher.isNoRead(IndexStatusWatcher.IndexScopeType.LOCAL,
              entry.getValue().getTableName().getName(), entry.getKey())) {
        continue;
      }
      // LOB indexes are not planning candidates; they act on the scan through prepareOriginalScan
      // instead.
      if (entry.getValue().getLocalIndex() instanceof LOBIndex) {
        continue;
      }
      // Meeting the requested index replaces everything collected so far and ends the loop, so
      // only that index is planned. If that store was skipped above, the loop instead collects all
      // other eligible indexes.
      if (Bytes.equals(indexName, entry.getKey())) {
        LOG.info("User set use local index " + Bytes.toString(indexName));
        builders.clear();
        builders.add(new Pair<byte[], SecondaryIndex>(entry.getKey(), entry.getValue()
            .getLocalIndex()));
        break;
      }
      builders.add(new Pair<byte[], SecondaryIndex>(entry.getKey(), entry.getValue()
          .getLocalIndex()));
    }
    SecondaryIndexScanPlan scanPlan = getIndexScan(originalScan, builders);
    if (null != scanPlan) {
      initializeLocalIndexScan(originalScan, scanPlan);
      return scanPlan;
    }
    return null;
  }

  /**
   * For LOB scans, each LOB local index in the region may adjust the original scan before
   * planning.
   */
  private static void prepareOriginalScan(Scan originalScan, HRegion region) throws IOException {
    if (!originalScan.useLob()) {
      return;
    }
    for (Map.Entry<byte[], Store> entry : region.getStores().entrySet()) {
      if (entry.getValue().getLocalIndex() instanceof LOBIndex) {
        LOBIndex index = (LOBIndex) entry.getValue().getLocalIndex();
        index.prepareOriginalScanner(originalScan, region, entry.getValue().getFamily().getName());
      }
    }
  }

  /**
   * Restricts the index scan to the chosen index family when a name is present; forced plans may
   * carry none. It then mirrors the original scan's batch, caching, time range, versions and
   * result size limits.
   */
  private static void initializeLocalIndexScan(Scan originalScan, SecondaryIndexScanPlan plan)
      throws IOException {
    Scan localIndexScan = plan.getIndexScan();
    byte[] indexColumn = plan.getSecondaryIndexName();
    if (null != indexColumn && indexColumn.length > 0) {
      localIndexScan.addFamily(indexColumn);
    }
    localIndexScan.setBatch(originalScan.getBatch());
    localIndexScan.setCaching(originalScan.getCaching());
    localIndexScan.setCacheBlocks(originalScan.getCacheBlocks());
    localIndexScan.setTimeRange(originalScan.getTimeRange().getMin(), originalScan.getTimeRange()
        .getMax());
    localIndexScan.setMaxVersions(originalScan.getMaxVersions());
    localIndexScan.setMaxResultSize(originalScan.getMaxResultSize());
  }

  /**
   * Treats the array as an unsigned big-endian counter and adds one in place, carrying leftward.
   * For example, {0x01,0xFF} becomes {0x02,0x00} and returns true. An all-0xFF array wraps to all
   * zeros and returns false; an empty array returns false.
   */
  public static boolean IncreaseBytes(byte[] bytes) {
    int length = bytes.length;
    for (int i = length - 1; i >= 0; i--) {
      if ((bytes[i] & 255) < 255) { // the bit op here is necessary, or the value will get to one
                                    // negtive
        bytes[i]++;
        return true;
      } else {
        bytes[i] = 0;
      }
    }
    return false;
  }

}
