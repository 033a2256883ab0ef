/*
 * Mirrors the data of a proc-draining child of the base znode into nodeValue and, while that value
 * is "start" or "end" in any case, rejects the listed operation kinds with a retryable
 * HBaseIOException. Tracking runs only between start() and stop(), which register and unregister
 * this object as a ZooKeeper and procedure executor listener. The config flag decides which of the
 * two the constructor and onConfigurationChange call. ZooKeeper events refresh nodeValue and
 * re-arm the one-shot watch, and procedureDrained advances the znode from "start" to "end".
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.conf.ConfigurationObserver;
import org.apache.hadoop.hbase.master.procedure.MasterProcedureEnv;
import org.apache.hadoop.hbase.procedure2.ProcedureExecutor;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class tracks the procedure draining znode and blocks selected procedures while draining is
 * in progress, to support downgrade from 2.4.
 */
@InterfaceAudience.Private
public class DrainProcedureTracker extends ZKListener
    implements ProcedureExecutor.ProcedureExecutorListener, ConfigurationObserver {

  private static final Logger LOG = LoggerFactory.getLogger(DrainProcedureTracker.class);

  public static final String PROC_DRAINING = "proc-draining";
  private static final String START = "start";
  private static final String END = "end";

  protected static final String HBASE_PROCEDURE_DOWNGRADE_FROM_2_4 =
    "hbase.procedure.downgrade-from-2-4";
  protected static final boolean DEFAULT_HBASE_PROCEDURE_DOWNGRADE_FROM_2_4 = false;

  /**
   * Read by onConfigurationChange to decide whether a flip of the config flag needs start(),
   * stop() or nothing.
   */
  private boolean upgradeInProgress;

  public boolean isUpgradeInProgress() {
    return upgradeInProgress;
  }

  protected final String node;

  private final ProcedureExecutor<MasterProcedureEnv> procedureExecutor;

  /**
   * Last znode data seen, decoded as a string; it is empty when the node is missing or empty, or
   * when tracking is stopped.
   */
  protected String nodeValue;

  public DrainProcedureTracker(ZKWatcher watcher, Configuration conf,
    ProcedureExecutor<MasterProcedureEnv> procedureExecutor) {
    super(watcher);
    this.procedureExecutor = procedureExecutor;
    // For a base znode of "/hbase", the tracked path is "/hbase/proc-draining".
    node = ZNodePaths.joinZNode(watcher.getZNodePaths().baseZNode, PROC_DRAINING);
    nodeValue = "";
    // The flag is set from the config before start() is considered, so with the flag off
    // isUpgradeInProgress reports false and no listener is registered.
    this.upgradeInProgress =
      conf.getBoolean(HBASE_PROCEDURE_DOWNGRADE_FROM_2_4, DEFAULT_HBASE_PROCEDURE_DOWNGRADE_FROM_2_4);
    // Only track the znode when the downgrade config is enabled
    if (upgradeInProgress) {
      start();
    }
  }

  protected void start() {
    watcher.registerListener(this);
    procedureExecutor.registerListener(this);
    try {
      // watchAndCheckExists leaves a watch even when the node is absent, so a later creation
      // reaches nodeCreated.
      if (ZKUtil.watchAndCheckExists(watcher, node)) {
        updateNodeValue();
      } else {
        nodeValue = "";
        LOG.debug("{} doesn't exist.", node);
      }
      LOG.info("DrainProcedureTracker started successfully");
      // The flag becomes true only after the znode is read without error. A failed start calls
      // stop(), which removes the listeners and leaves it false.
      this.upgradeInProgress = true;
    } catch (KeeperException e) {
      LOG.error("Exception occurred while reading {} znode", node, e);
      stop();
    }
  }

  public void stop() {
    watcher.unregisterListener(this);
    procedureExecutor.unregisterListener(this);
    this.upgradeInProgress = false;
    nodeValue = "";
    LOG.info("DrainProcedureTracker is stopped");
  }

  private void updateNodeValue() {
    try {
      // getDataAndWatch re-arms the data watch, which ZooKeeper fires only once; on a
      // KeeperException nodeValue keeps its previous value.
      byte[] data = ZKUtil.getDataAndWatch(watcher, node);
      // Null or zero-length data maps to the empty string, which does not block procedures.
      if (null != data && data.length > 0) {
        nodeValue = Bytes.toString(data);
      } else {
        nodeValue = "";
      }
      LOG.info("Node data for node {} is {}", node, nodeValue);
    } catch (KeeperException e) {
      LOG.error("Exception occurred while reading {} znode", node, e);
    }
  }

  @Override
  public void nodeCreated(String path) {
    if (path.equals(node)) {
      updateNodeValue();
    }
  }

  @Override
  public void nodeDataChanged(String path) {
    if (path.equals(node)) {
      updateNodeValue();
    }
  }

  @Override
  public void nodeDeleted(String path) {
    if (path.equals(node)) {
      // Clearing the value unblocks procedures at once, and the exists-watch is set again so that
      // a re-created node is seen.
      nodeValue = "";
      LOG.info("Node {} is deleted", node);
      try {
        ZKUtil.watchAndCheckExists(watcher, node);
      } catch (KeeperException e) {
        LOG.error("Exception occurred while adding watcher on {} znode", node, e);
      }
    }
  }

  public boolean shouldBlockProcedures() {
    // The comparison ignores case, so "Start" or "END" block, while the empty string or any other
    // text does not.
    return START.equalsIgnoreCase(nodeValue) || END.equalsIgnoreCase(nodeValue);
  }

  public void verifyForBlockingProcedures(BlockingProcedure operationName) throws IOException {
    if (shouldBlockProcedures()) {
      throw new HBaseIOException("Procedure draining is in-progress, ignoring " + operationName
        + " request for now with retryable exception");
    }
  }

  public void procedureDrained() {
    // Only a "start" value moves forward; when the value is already "end" or empty, the call does
    // nothing. nodeValue changes only after setData succeeds, so a failed write leaves it at
    // "start" and a later call can retry.
    if (START.equalsIgnoreCase(nodeValue)) {
      LOG.info("DOWNGRADE OK: All existed procedures have been finished");
      // Let's jump into END now
      try {
        ZKUtil.setData(watcher, node, Bytes.toBytes(END));
        ZKUtil.watchAndCheckExists(watcher, node);
        nodeValue = END;
        LOG.info("Successfully updated the data of node {} as {}", PROC_DRAINING, END);
      } catch (KeeperException e) {
        LOG.error("Failed updating the data of znode {} with {}", PROC_DRAINING, END);
      }
    }
  }

  @Override
  public void procedureLoaded(long procId) {
  }

  @Override
  public void procedureAdded(long procId) {
  }

  @Override
  public void procedureFinished(long procId) {
  }

  @Override
  public void onConfigurationChange(Configuration conf) {
    boolean shouldStartDrainingProcsNew = conf.getBoolean(HBASE_PROCEDURE_DOWNGRADE_FROM_2_4,
      DEFAULT_HBASE_PROCEDURE_DOWNGRADE_FROM_2_4);
    // Only a change of state acts: flag on with tracking on, or flag off with tracking off, does
    // nothing. A failed start() leaves upgradeInProgress false, so a later change with the flag on
    // tries again.
    if (!upgradeInProgress && shouldStartDrainingProcsNew) {
      LOG.info("Config {} changed from false to true, starting DrainProcedureTracker.",
        HBASE_PROCEDURE_DOWNGRADE_FROM_2_4);
      start();
    } else if (upgradeInProgress && !shouldStartDrainingProcsNew) {
      LOG.info("Config {} changed from true to false, stopping DrainProcedureTracker.",
        HBASE_PROCEDURE_DOWNGRADE_FROM_2_4);
      stop();
    }
  }

  /**
   * Operation kinds passed to verifyForBlockingProcedures; the one given appears in the rejection
   * message.
   */
  public enum BlockingProcedure {
    MOVE_REGION,
    ASSIGN_REGION,
    UNASSIGN_REGION,
    SERVER_CRASH_PROCEDURE
  }
}
