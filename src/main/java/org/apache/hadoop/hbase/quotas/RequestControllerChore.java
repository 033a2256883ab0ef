package org.apache.hadoop.hbase.quotas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.Region;

/**
 * Defines a chore to coordinate quota management at local. It reads table memstore size within
 * region server and sets table quota at local. It increases/decreases table quota limit
 * accordingly. Starts as part of HRegionServer.
 */
@InterfaceAudience.Private
@InterfaceStability.Evolving
public class RequestControllerChore extends ScheduledChore {

  private static final Log LOG = LogFactory.getLog(RequestControllerChore.class);
  public static final String QUOTA_LOCAL_REQ_CONTROLLER_ENABLED =
      "hbase.quota.local.req.controller.enabled";
  public static final String QUOTA_LOCAL_REQ_CONTROLLER_PERIOD =
      "hbase.quota.local.req.controller.period";
  public static final String QUOTA_LOCAL_MEMSTORE_OVERLOAD_RANGES =
      "hbase.quota.local.memstore.overload.ranges";
  public static final String DEFAULT_QUOTA_LOCAL_MEMSTORE_OVERLOAD_RANGES =
      "1.0, 1.5, 2.0, 2.5, 3.0";
  public static final String QUOTA_LOCAL_WRITE_SIZE_CONTROL_FACTORS =
      "hbase.quota.local.write.size.control.factors";
  public static final String DEFAULT_QUOTA_LOCAL_WRITE_SIZE_CONTROL_FACTORS =
      "1.0, 0.75, 0.5, 0.3, 0.1"; // Min limit is 0.1x quota
  public static final String QUOTA_WRITE_LOCAL_REQS_CONTROL_FACTORS =
      "hbase.quota.local.write.reqs.control.factors";
  public static final String QUOTA_LOCAL_INCREASE_STEP_SIZE =
      "hbase.quota.local.increase.step.size";
  public static final double DEFAULT_QUOTA_LOCAL_INCREASE_STEP_SIZE = 0.1;

  private final HRegionServer server;
  private final Configuration conf;
  private RegionServerQuotaManager quotaManager;
  private final long memstoreFlushSize;
  private double[] memstoreOverloadRange; // x times max memstore size
  private double[] writeSizeCtrlFactors;
  private double[] writeReqsCtrlFactors;
  private double quotaIncrStepSize;
  private boolean quotaIncrStepSizeEnabled;

  public RequestControllerChore(final HRegionServer server) {
    super(server.getServerName() + "-RequestControllerChore", server,
        server.getConfiguration().getInt(QUOTA_LOCAL_REQ_CONTROLLER_PERIOD, 1 * 60 * 1000));
    this.server = server;
    this.conf = this.server.getConfiguration();
    this.quotaManager = this.server.getRegionServerQuotaManager();
    this.memstoreFlushSize = conf.getLong(HConstants.HREGION_MEMSTORE_FLUSH_SIZE,
        HTableDescriptor.DEFAULT_MEMSTORE_FLUSH_SIZE);
    // Parsing happens only here, so later configuration changes are not picked up by this chore.
    // On bad values the server is aborted and some arrays may be left unset.
    initQuotaCtrlFactors();

    LOG.info("RequestControllerChore started successfully.");
  }

  /**
   * Index i of the overload ranges pairs with index i of each factor array, hence the length
   * checks. The request factors are optional. When their key is absent, the request limiter is
   * never adjusted.
   */
  private void initQuotaCtrlFactors() {
    try {
      this.memstoreOverloadRange = convertToDoubleArray(this.conf
          .get(QUOTA_LOCAL_MEMSTORE_OVERLOAD_RANGES, DEFAULT_QUOTA_LOCAL_MEMSTORE_OVERLOAD_RANGES)
          .split(","));
      this.writeSizeCtrlFactors = convertToDoubleArray(this.conf.get(
          QUOTA_LOCAL_WRITE_SIZE_CONTROL_FACTORS, DEFAULT_QUOTA_LOCAL_WRITE_SIZE_CONTROL_FACTORS)
          .split(","));

      // The step limit applies only when the key is set explicitly.
      // DEFAULT_QUOTA_LOCAL_INCREASE_STEP_SIZE is not used as a fallback here.
      if (this.conf.get(QUOTA_LOCAL_INCREASE_STEP_SIZE) != null) {
        this.quotaIncrStepSize = Double.parseDouble(this.conf.get(QUOTA_LOCAL_INCREASE_STEP_SIZE));
        quotaIncrStepSizeEnabled = true;
      }
    } catch (NumberFormatException e) {
      String msg = QUOTA_LOCAL_MEMSTORE_OVERLOAD_RANGES + "/"
          + QUOTA_LOCAL_WRITE_SIZE_CONTROL_FACTORS + "/" + QUOTA_LOCAL_INCREASE_STEP_SIZE
          + " are not defined properly, should be of type double.";
      LOG.error(msg, e);
      this.server.abort(msg);
      return;
    }

    if (memstoreOverloadRange.length != writeSizeCtrlFactors.length) {
      String msg = "Memstore overload range and write size control factors are not defined "
          + "properly, should be of same length.";
      LOG.error(msg);
      this.server.abort(msg);
      return;
    }

    if (this.conf.get(QUOTA_WRITE_LOCAL_REQS_CONTROL_FACTORS) != null) {
      try {
        this.writeReqsCtrlFactors = convertToDoubleArray(
            this.conf.get(QUOTA_WRITE_LOCAL_REQS_CONTROL_FACTORS).split(","));
      } catch (NumberFormatException e) {
        String msg = QUOTA_WRITE_LOCAL_REQS_CONTROL_FACTORS
            + " is not defined properly, should be of type double.";
        LOG.error(msg, e);
        this.server.abort(msg);
        return;
      }
      if (memstoreOverloadRange.length != writeReqsCtrlFactors.length) {
        String msg = "Memstore overload range and write reqest control factors are not defined "
            + "properly, should be of same length.";
        LOG.error(msg);
        this.server.abort(msg);
        return;
      }
    }
  }

  /**
   * Double.parseDouble trims surrounding blanks, so "1.0, 1.5" parses. An empty item, as in
   * "1.0,,2.0", throws NumberFormatException, which the caller turns into an abort.
   */
  private double[] convertToDoubleArray(String[] strArr) {
    double[] arr = new double[strArr.length];
    int i = 0;
    for (String str : strArr) {
      arr[i] = Double.parseDouble(str);
      i++;
    }
    return arr;
  }

  @Override
  protected void chore() {
    // 1. Get all the regions for this server and build region to table mapping
    List<Region> onlineRegions = server.getOnlineRegions();
    Map<TableName, List<Region>> tableRegionsMap = getTableRegions(onlineRegions);

    for (Map.Entry<TableName, List<Region>> entry : tableRegionsMap.entrySet()) {
      // Only tables with a throttle quota are considered
      QuotaState quotaState =
          quotaManager.getQuotaCache().getTableQuotaCache().get(entry.getKey());
      // Tables with no cached quota state, or with only a no-op limiter, are left untouched.
      if (quotaState != null && !(quotaState.getGlobalLimiter() instanceof NoopQuotaLimiter)) {
        // The table's own flush size wins over the server-wide one unless it is -1. The list is
        // never empty, because getTableRegions creates a list only when it adds a region.
        long tableMemstoreSize = memstoreFlushSize;
        if (entry.getValue().get(0).getTableDesc().getMemStoreFlushSize() != -1) {
          tableMemstoreSize = entry.getValue().get(0).getTableDesc().getMemStoreFlushSize();
        }
        // Stays -1 only when the overload range array is empty, which setQuotaLocally treats as no
        // change.
        int ctrlFactorIndex = -1;
        for (Region region : entry.getValue()) {
          // Enforce quota if any of the region is found with overloaded memstore
          // to avoid writing more to any of the region within the table
          double memstoreUsage = (double) region.getMemstoreSize() / tableMemstoreSize;
          if (LOG.isTraceEnabled()) {
            LOG.trace("Memstore usage for region " + region.getRegionInfo().getRegionNameAsString()
                + " is " + memstoreUsage);
          }
          // Example with the default ranges: usage 1.7 maps to index 2 (range 2.0), so write size
          // factor 0.5 is used. The most loaded region decides for the whole table.
          int overloadRangeIndex = getNearestValIdx(this.memstoreOverloadRange, memstoreUsage);
          ctrlFactorIndex = Math.max(overloadRangeIndex, ctrlFactorIndex);

          // The last index selects the strictest factor, so no other region can push it further.
          if (ctrlFactorIndex == this.memstoreOverloadRange.length - 1) {
            break; // max limit is set, no need to check for other regions
          }
        }
        setQuotaLocally(entry.getKey(), quotaState, ctrlFactorIndex);
      }
    }
  }

  /**
   * Method to set the quota at local region server
   *
   * @param tableName
   *          table for which quota should be enforced
   * @param quotaState
   *          throttle quota for the table
   * @param ctrlFactorIndex
   *          index to get quota control factor
   */
  private void setQuotaLocally(TableName tableName, QuotaState quotaState, int ctrlFactorIndex) {
    if (ctrlFactorIndex != -1) {
      applyLimits(tableName, quotaState, ctrlFactorIndex, QuotaLimiter.Type.WRITE_SIZE_LIMITER,
          writeSizeCtrlFactors);
      if(writeReqsCtrlFactors != null){
        applyLimits(tableName, quotaState, ctrlFactorIndex, QuotaLimiter.Type.WRITE_REQ_LIMITER,
            writeReqsCtrlFactors);
      }
    }
  }

  private void applyLimits(TableName tableName, QuotaState quotaState, int ctrlFactorIndex,
      QuotaLimiter.Type type, double[] ctrlFactors) {
    // Set quota locally
    double quotaFraction = ctrlFactors[ctrlFactorIndex];

    QuotaLimiter tableLimiter = quotaState.getGlobalLimiter();
    RateLimiter limiter = tableLimiter.getLimiter(type);
    long currentLocalLimit = limiter.getLimit();

    // The target is the global limit scaled by the factor, e.g. 1000 * 0.3 = 300.
    long newLocalLimit = (long) (limiter.getGlobalLimit() * quotaFraction);

    if (newLocalLimit != currentLocalLimit) {
      if (newLocalLimit > currentLocalLimit) {
        // Increase quota by step size at max, no need to make big jump
        // Step size is applied only when it is configured
        if (quotaIncrStepSizeEnabled) {
          // Example: with global 1000, step 0.1, current 300 and target 1000, the step is 100 and
          // the new limit is 400. The full target is reached over later runs. Decreases are never
          // stepped.
          long stepSize = (long) (limiter.getGlobalLimit() * this.quotaIncrStepSize);
          // Keeps currentLocalLimit + stepSize from overflowing a long. When it would overflow,
          // the full target is applied in one jump.
          if (currentLocalLimit <= Long.MAX_VALUE - stepSize) {
            newLocalLimit = Math.min(newLocalLimit, currentLocalLimit + stepSize);
          }
          limiter.updateLocalLimit(newLocalLimit);
          LOG.info("Max memstore usage is " + memstoreOverloadRange[ctrlFactorIndex] + "x for "
              + "table " + tableName.getNameAsString() + ", Increasing local quota max by "
              + this.quotaIncrStepSize + "x step. Local quota setting for " + type
              + " : old value= " + currentLocalLimit + ", new value= " + newLocalLimit);
        } else {
          limiter.updateLocalLimit(newLocalLimit);
          LOG.info("Max memstore usage is " + memstoreOverloadRange[ctrlFactorIndex] + "x for "
              + "table " + tableName.getNameAsString() + ", Increasing local quota to "
              + quotaFraction + "x. Local quota setting for " + type + " : old value= "
              + currentLocalLimit + ", new value= " + newLocalLimit);
        }
      } else {
        limiter.updateLocalLimit(newLocalLimit);
        LOG.info("Max memstore usage is " + memstoreOverloadRange[ctrlFactorIndex] + "x for "
            + "table " + tableName.getNameAsString() + ", Decreasing local quota to "
            + quotaFraction + "x. Local quota setting for " + type + " : old value= "
            + currentLocalLimit + ", new value= " + newLocalLimit);
      }
    }
  }

  /**
   * Groups online regions by table and skips system tables, so they are never throttled by this
   * chore.
   */
  private Map<TableName, List<Region>> getTableRegions(List<Region> onlineRegions) {
    Map<TableName, List<Region>> tableRegionsMap = new HashMap<>();
    TableName tableName = null;
    for (Region region : onlineRegions) {
      tableName = region.getTableDesc().getTableName();
      if (tableName.isSystemTable()) {
        continue;
      }
      if (!tableRegionsMap.containsKey(tableName)) {
        tableRegionsMap.put(tableName, new ArrayList<Region>());
      }
      tableRegionsMap.get(tableName).add(region);
    }
    return tableRegionsMap;
  }

  /**
   * Gets the index location of first number in sorted array <code>arr</code> which is equal or
   * larger than <code>value</code>
   *
   * @param arr
   *          double array to search
   * @param value
   *          search for value
   * @return array index of larger near number to search value, the last index when no number is
   *         large enough
   */
  private static int getNearestValIdx(double[] arr, double value) {
    for (int i = 0; i < arr.length; i++) {
      if (arr[i] >= value) return i;
    }
    return arr.length - 1;
  }

}
