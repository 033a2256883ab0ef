/*
 * Test scaffolding for slow-query tracking: a mini-cluster region server whose scan RPC, on the
 * test table's regions, stalls a scan past the slow-query threshold, then records what the
 * slow-query trackers report into shared static flags for test classes to assert on. A static
 * counter of table scan calls picks which call does the slow-query work (counter equals
 * regionNumber) and which checks cleanup (counter equals cleanRegionNumber). When
 * slowChoreServiceTest is set, the scan path also writes slow-query and abort znodes itself
 * through createQueryZNodeIfNotExists and waits for the trackers to report that id, then later to
 * drop it.
 */
package org.apache.hadoop.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.RSRpcServices;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ZooKeeperProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hbase.thirdparty.com.google.protobuf.RpcController;
import org.apache.hbase.thirdparty.com.google.protobuf.ServiceException;
import org.apache.zookeeper.KeeperException;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for SlowQueryUtilTool tests.
 */
public class AbstractSlowQueryUtilTool {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractSlowQueryUtilTool.class);
  // Shared constants
  protected static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  protected static final String TABLE = "TestSlowQuery";
  protected static final byte[] FAMILY = Bytes.toBytes("testFamily");
  protected static final byte[] QUALIFIER = Bytes.toBytes("testQualifier");
  protected static final byte[] VALUE = Bytes.toBytes("testValue");
  /**
   * Milliseconds, compared against differences of EnvironmentEdgeManager.currentTime() in the scan
   * override.
   */
  protected static final int SLOW_QUERY_THRESHOLD = 5000;
  protected static final int CLIENT_RETRIES_NUMBER = 100000;

  // Shared state (mutable counters and flags used across test classes)
  protected static int regionNumber = 1;
  protected static int cleanRegionNumber = 1;
  /**
   * -1 means no slow query id has been captured yet; the cleanup wait only passes once a real id
   * has been stored.
   */
  protected static long queryId = -1;
  protected static long choreQueryId = -1;
  /**
   * Counts scan calls to regions of the test table, with or without a Scan in the request, and is
   * bumped after each call is handled.
   */
  protected static int counter = 1;
  protected static boolean slowChoreServiceTest = false;

  /**
   * Written from region server RPC threads and read by the test threads that assert on them.
   */
  protected static AtomicBoolean nodeExists = new AtomicBoolean(false);
  protected static AtomicBoolean nodeDeleted = new AtomicBoolean(false);
  protected static AtomicBoolean slowChoreNodeExists = new AtomicBoolean(false);
  protected static AtomicBoolean slowChoreNodeDeleted = new AtomicBoolean(false);
  /**
   * Starts true so the tracker-null assertions run on the first table scan found with slow query
   * disabled, and then not again.
   */
  protected static AtomicBoolean slowQueryDisabled = new AtomicBoolean(true);

  /**
   * Writes the test rows into the given table.
   */
  protected static void putToTable(Table ht) throws IOException {
    // Builds 36 rows in one batch: 11-19, 21-29, 31-39, and "  1row" to "  9row", whose leading
    // spaces (0x20) sort before every digit-led key.
    List<Put> puts = new ArrayList<>();
    for (int i = 11; i < 20; i++) {
      puts.add(new Put(Bytes.toBytes(i + "row"))
          .addColumn(FAMILY, QUALIFIER, VALUE));
    }
    for (int i = 21; i < 30; i++) {
      puts.add(new Put(Bytes.toBytes(i + "row"))
          .addColumn(FAMILY, QUALIFIER, VALUE));
    }
    for (int i = 31; i < 40; i++) {
      puts.add(new Put(Bytes.toBytes(i + "row"))
          .addColumn(FAMILY, QUALIFIER, VALUE));
    }
    for (int i = 1; i < 10; i++) {
      puts.add(new Put(Bytes.toBytes("  " + i + "row"))
          .addColumn(FAMILY, QUALIFIER, VALUE));
    }
    ht.put(puts);
  }

  /**
   * RegionServer Class which uses RSRpcServices with an overridden scan for testing purposes.
   */
  protected static class RegionServerWithSlowQueryScan
      extends MiniHBaseCluster.MiniHBaseClusterRegionServer {

    public RegionServerWithSlowQueryScan(Configuration conf)
        throws IOException, InterruptedException {
      super(conf);
    }

    @Override
    protected RSRpcServices createRpcServices() throws IOException {
      return new RSRpcServicesWithSlowQueryScan(this);
    }
  }

  /**
   * RSRpcServices Class which overrides scan for testing purposes.
   */
  private static class RSRpcServicesWithSlowQueryScan
      extends RSRpcServices {

    public RSRpcServicesWithSlowQueryScan(HRegionServer rs) throws IOException {
      super(rs);
    }

    @Override
    public ClientProtos.ScanResponse scan(RpcController controller,
                                          ClientProtos.ScanRequest request)
        throws ServiceException {
      // The region name holds the table name, so contains(TABLE) restricts the extra behaviour to
      // the test table's regions.
      String regionName = Bytes.toString(request.getRegion().getValue().toByteArray());
      Scan scan = null;
      if (request.hasScan()) {
        if (regionName.contains(TABLE)) {
          // On the first table scan with slow query off, both trackers must be null; clearing the
          // flag keeps this check to one run.
          if (slowQueryDisabled.get() && !regionServer.isSlowQueryEnabled()) {
            Assert.assertNull(regionServer.getSlowQueryTracker());
            Assert.assertNull(regionServer.getAbortedSlowQueryTracker());
            slowQueryDisabled.set(false);
          }
          if (regionServer.isSlowQueryEnabled() && counter == regionNumber) {
            try {
              ClientProtos.Scan protoScan = request.getScan();
              scan = ProtobufUtil.toScan(protoScan);
              byte[] startTimeBytes = scan.getAttribute("_queryStartTime");
              if (null != startTimeBytes && startTimeBytes.length > 0) {
                long queryStartTime = Bytes.toLong(startTimeBytes);
                // Holds the RPC until more than SLOW_QUERY_THRESHOLD ms have passed since the
                // client's start time: with a start of 1000, it returns once the clock passes
                // 6000, so the real scan runs already slow.
                TEST_UTIL.waitFor(60000, new Waiter.ExplainingPredicate<Exception>() {
                  @Override
                  public boolean evaluate() {
                    return EnvironmentEdgeManager.currentTime()
                        - queryStartTime > SLOW_QUERY_THRESHOLD;
                  }

                  @Override
                  public String explainFailure() {
                    return "slowQueryThreshold limit not exceeded";
                  }
                });
              }
            } catch (Exception e) {
              // The wait and the protobuf decoding both surface as ServiceException, the only
              // checked type this RPC may throw.
              throw new ServiceException(e);
            }
          }
        }
        // The real scan runs between the stall and the checks, so the checks see tracker state
        // from after the slow scan.
        ClientProtos.ScanResponse scanResponse = super.scan(controller, request);
        if (regionName.contains(TABLE)) {
          if (regionServer.isSlowQueryEnabled() && counter == regionNumber) {
            // scan was decoded above under this same condition; the id is stored for the cleanup
            // wait further down.
            long globalQueryId = Bytes.toLong(scan.getAttribute("_globalQueryId"));
            queryId = globalQueryId;
            if (regionServer.getSlowQueryTracker().getSlowQueryIds().contains(globalQueryId)) {
              nodeExists.set(true);
            }

            if (slowChoreServiceTest) {
              try {
                ZKWatcher zkWatcher = regionServer.getZooKeeper();
                String slowQueryZNode = zkWatcher.getZNodePaths().slowQueryZNode;
                String slowQueryAbortZNode = zkWatcher.getZNodePaths().slowQueryAbortZNode;
                // A fresh id keeps the chore's znodes apart from the client query's own; the
                // copied Scan keeps the start time and client address that the znode payload
                // reads.
                choreQueryId = GlobalQueryIdGenerator.nextId();
                Scan slowQueryScan = new Scan(scan);
                slowQueryScan.setAttribute("_globalQueryId", Bytes.toBytes(choreQueryId));

                createQueryZNodeIfNotExists(zkWatcher, ZNodePaths.joinZNode
                    (slowQueryZNode, String.valueOf(choreQueryId)),
                  slowQueryScan, TABLE, 10 * 1024);

                createQueryZNodeIfNotExists(zkWatcher, ZNodePaths.joinZNode
                        (slowQueryAbortZNode, String.valueOf(choreQueryId)),
                  slowQueryScan, TABLE, 10 * 1024);

                try {
                  // Passes only when the slow-query tracker and the aborted-query tracker both
                  // report choreQueryId; a failed znode write is only logged, so it shows up here
                  // as a timeout.
                  TEST_UTIL.waitFor(60000, new Waiter.ExplainingPredicate<Exception>() {
                    @Override
                    public boolean evaluate() {
                      return regionServer.getSlowQueryTracker().getSlowQueryIds()
                          .contains(choreQueryId) && regionServer.getAbortedSlowQueryTracker()
                          .getAbortedQuerySet().contains(choreQueryId);
                    }

                    @Override
                    public String explainFailure() {
                      return "chore service, slow query node not created";
                    }
                  });
                } catch (Exception e) {
                  throw new ServiceException(e);
                }

                // Checked again after the wait so the flag records what the trackers held at this
                // moment.
                if (regionServer.getSlowQueryTracker().getSlowQueryIds().contains(choreQueryId) &&
                    regionServer.getAbortedSlowQueryTracker().getAbortedQuerySet()
                        .contains(choreQueryId)) {
                  slowChoreNodeExists.set(true);
                }
              } catch (IOException e) {
                throw new ServiceException(e);
              }
            }
          }
          if (regionServer.isSlowQueryEnabled() && counter == cleanRegionNumber) {
            try {
              // Waits until the captured query id is gone from the slow-query tracker, marking
              // that the earlier entry was cleaned up.
              TEST_UTIL.waitFor(60000, new Waiter.ExplainingPredicate<Exception>() {
                @Override
                public boolean evaluate() {
                  return queryId != -1 && !regionServer.getSlowQueryTracker().getSlowQueryIds()
                      .contains(queryId);
                }

                @Override
                public String explainFailure() {
                  return "slow query node not deleted";
                }
              });
            } catch (Exception e) {
              throw new ServiceException(e);
            }
            if (queryId != -1 && !regionServer.getSlowQueryTracker().getSlowQueryIds()
                .contains(queryId)) {
              nodeDeleted.set(true);
            }

            if (slowChoreServiceTest) {
              try {
                // The chore id must leave both trackers before slowChoreNodeDeleted is set.
                TEST_UTIL.waitFor(60000, new Waiter.ExplainingPredicate<Exception>() {
                  @Override
                  public boolean evaluate() {
                    return !regionServer.getSlowQueryTracker().getSlowQueryIds()
                        .contains(choreQueryId) && !regionServer.getAbortedSlowQueryTracker()
                        .getAbortedQuerySet().contains(choreQueryId);
                  }

                  @Override
                  public String explainFailure() {
                    return "chore service, slow query node not deleted";
                  }
                });
              } catch (Exception e) {
                throw new ServiceException(e);
              }
              if (!regionServer.getSlowQueryTracker().getSlowQueryIds()
                  .contains(choreQueryId) && !regionServer.getAbortedSlowQueryTracker()
                  .getAbortedQuerySet().contains(choreQueryId)) {
                slowChoreNodeDeleted.set(true);
              }
            }
          }

          counter++;
        }
        return scanResponse;
      } else {
        // Requests with no Scan are not examined but still advance counter, so the counter tracks
        // every scan RPC on the table.
        ClientProtos.ScanResponse scanRes = super.scan(controller, request);
        if (regionName.contains(TABLE)) {
          counter++;
        }
        return scanRes;
      }
    }
  }

  /**
   * Creates znode if it does not exist.
   */
  private static void createQueryZNodeIfNotExists(ZKWatcher zkw, String path, Scan scan,
                                                  String tableName, int maxDataLimit) {

    try {
      // ZKUtil.checkExists returns -1 for a missing node, so an existing znode is never
      // overwritten.
      if (ZKUtil.checkExists(zkw, path) == -1) {
        // Expects the scan to carry the _queryStartTime and _clientAddress attributes as encoded
        // by Bytes.
        long queryStartTime = Bytes.toLong(scan.getAttribute("_queryStartTime"));
        String clientIp = Bytes.toString(scan.getAttribute("_clientAddress"));

        ZooKeeperProtos.SlowQueryInfo queryInfo = ZooKeeperProtos.SlowQueryInfo.newBuilder()
            .setQueryStartTime(queryStartTime)
            .setTableName(tableName)
            .setClientIp(clientIp)
            .setQueryDetails(truncateQueryDetails(scan, maxDataLimit))
            .build();

        // The protobuf payload gets the protobuf magic prefix, and the node is created with
        // parents before setData writes it.
        byte[] data = ProtobufUtil.prependPBMagic(queryInfo.toByteArray());
        ZKUtil.createWithParents(zkw, path);
        ZKUtil.setData(zkw, path, data);

        LOG.info(
            "Created znode: {} with SlowQueryInfo data:[StartTime:{}, Table Name:{}, Client Address:{}, Query:{}]",
            path, queryStartTime, tableName, clientIp, scan);
      } else {
        LOG.debug("Znode {} already exists, skipping creation", path);
      }

    } catch (KeeperException e) {
      // ZooKeeper errors are logged rather than thrown, so callers see only the missing tracker
      // entry.
      LOG.error("Failed to create znode {} for SlowQueryInfo", path, e);
    }
  }

  /**
   * Builds the query details string, truncating the filter part to maxDataLimit characters.
   */
  private static String truncateQueryDetails(Scan scan, int maxDataLimit) {
    StringBuilder sb = new StringBuilder();
    sb.append(scan.toString(true));
    Filter filter = scan.getFilter();
    if (filter != null) {
      String filterStr = filter.toString();
      // With maxDataLimit 10240 and a 15000-character filter, the text becomes the first 10240
      // characters plus "... [truncated, total=15000 chars]".
      if (filterStr.length() > maxDataLimit) {
        filterStr = filterStr.substring(0, maxDataLimit) + "... [truncated, total=" +
            filter.toString().length() + " chars]";
      }
      sb.append(", Filter: ").append(filterStr);
    }
    return sb.toString();
  }

}
