package org.apache.hadoop.hbase.regionserver;

import static org.apache.hadoop.hbase.executor.EventType.RS_ZK_REGION_SPLIT;
import static org.apache.hadoop.hbase.executor.EventType.RS_ZK_REGION_SPLITTING;
import static org.apache.hadoop.hbase.executor.EventType.RS_ZK_REQUEST_REGION_SPLIT;

import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.NotAllMetaRegionsOnlineException;
import org.apache.hadoop.hbase.RegionTransition;
import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coordination.BaseCoordinatedStateManager;
import org.apache.hadoop.hbase.coordination.SplitTransactionCoordination.SplitTransactionDetails;
import org.apache.hadoop.hbase.coordination.ZKSplitTransactionCoordination.ZkSplitTransactionDetails;
import org.apache.hadoop.hbase.executor.EventType;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.protobuf.generated.MultiRowMutationProtos;
import org.apache.hadoop.hbase.protobuf.generated.RegionServerStatusProtos;
import org.apache.hadoop.hbase.regionserver.SplitTransaction.DaughterOpener;
import org.apache.hadoop.hbase.regionserver.SplitTransaction.JournalEntry;
import org.apache.hadoop.hbase.regionserver.SplitTransaction.JournalEntryType;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.ConfigUtil;
import org.apache.hadoop.hbase.zookeeper.ZKAssign;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Splits an empty region into splits.length + 1 daughters in one transaction. Each step is
 * journaled so that rollback can undo, newest first, whatever ran before the PONR entry.
 */
@InterfaceAudience.Private
public class MultiSplitTransaction implements HTransaction<HRegion[]> {

  private static final Log LOG = LogFactory
      .getLog(MultiSplitTransaction.class);
  // The region.
  private final HRegion parent;
  private long fileSplitTimeout = 30 * 1000;
  private byte[][] splits;
  private HRegionInfo[] children = null;
  // Whether ZooKeeper is used for region assignment.
  boolean useZKForAssignment;
  // Split transaction details from the coordination manager.
  private SplitTransactionDetails std;
  // Information for all daughter regions, saved in zk so we can read it back
  // after a RS failed while executing multi-split transaction
  // TODO : add a version to keep backward compatibility
  private byte[] splitInfo = null;

  /*
   * Journal of how far the split has progressed.
   */
  protected final List<JournalEntry> journal = new ArrayList<JournalEntry>();

  // Set by tests to simulate a failure after the PONR.
  static boolean THROW_IOE_AFTER_PONR = false;

  /**
   * @param r Region to split.
   * @param splits All split rows.
   */
  public MultiSplitTransaction(final HRegion r, final byte[][] splits,
      Server server, RegionServerServices services) {
    this.parent = r;
    this.splits = splits;
    // N split keys cut the key range into N + 1 pieces.
    this.children = new HRegionInfo[splits.length + 1];
    // STARTED is always the oldest entry, and rollback treats it as a no-op.
    this.journal.add(new JournalEntry(JournalEntryType.STARTED));
    this.useZKForAssignment = ConfigUtil.useZKForAssignment(r.getBaseConf());
  }

  @Override
  public boolean prepare() {
    int keys = -1;
    // With null or zero keys prepare fails before PREPARED is journaled. keys stays -1 only when
    // splits is null.
    if (splits == null || (keys = splits.length) == 0) {
      return false;
    }
    HRegionInfo hri = this.parent.getRegionInfo();

    // The sort is in place, so the caller's array is reordered too. The children built below, and
    // the split info, rely on ascending order.
    Arrays.sort(splits, Bytes.BYTES_COMPARATOR);

    byte[] startKey = hri.getStartKey();
    byte[] endKey = hri.getEndKey();
    // Every key must lie strictly inside the region: the first key above the start key, and the
    // last below the end key unless the end key is empty, which means the range is unbounded.
    // Example: region [b, m) with keys {d, h} passes, but key b or key m fails, since either would
    // give a daughter with an empty range.
    if (Bytes.compareTo(splits[0], startKey) > 0
        && (Bytes.equals(endKey, HConstants.EMPTY_BYTE_ARRAY) || Bytes
            .compareTo(splits[keys - 1], endKey) < 0)) {
    } else {
      LOG.error("Splits are not inside region key range. "
          + "Abort multisplit");
      return false;
    }

    // check the emptiness before real multi-split operation, if not empty just
    // abort this split
    // scan the region to check the empty
    RegionScanner scanner = null;
    try {
      List<Cell> values = new ArrayList<Cell>();
      // Only the first batch of a full scan is read. Any cell at all marks the region as not
      // empty, and the split goes no further, because store files are never divided here.
      scanner = parent.getScanner(new Scan());
      scanner.next(values);
      if (!values.isEmpty()) {
        LOG.error("REGION:" + this.parent.getRegionNameAsString()
            + " is not empty! Aborting multisplit transaction.");
        return false;
      }
    } catch (IOException e) {
      LOG.error("Got IOE while " + "opening region scanner.", e);
      return false;
    } finally {
      // Closing in finally releases the scanner on every return path. A close failure is only
      // logged, because the outcome is already decided.
      if (scanner != null) {
        try {
          scanner.close();
        } catch (IOException e) {
          LOG.warn("Got IOE while " + "closing region scanner.");
        }
      }
    }

    // TODO : currently the index on the split key array is the daughter region
    // index
    long rid = SplitTransaction.getDaughterRegionIdTimestamp(hri);
    // Daughter i spans [splits[i-1], splits[i]), with the region's own start and end keys at the
    // two ends, and all daughters share one region id. Example: keys {d, h} on region [b, m) give
    // [b, d), [d, h) and [h, m).
    for (int i = 0; i <= keys; i++) {
      children[i] = new HRegionInfo(hri.getTable(), (i == 0 ? startKey
          : splits[i - 1]), (i == keys ? endKey : splits[i]), false, rid);
    }
    try {
      // These bytes are the payload for every znode transition and for the parent's meta row. They
      // are built once so all of those carry identical data.
      splitInfo = getSplitInfoAsBytes(rid);
    } catch (IOException e) {
      LOG.error("Got IOE while " + "create children " + "information as byte array.", e);
      return false;
    }

    // PREPARED is journaled only after every check has passed and the split info exists.
    this.journal.add(new JournalEntry(JournalEntryType.PREPARED));
    return true;
  }

  /**
   * Splitting the empty Region.
   */
  @Override
  public HRegion[] execute(final Server server,
      final RegionServerServices services) throws IOException {

    // Without a server, ZooKeeper assignment is assumed, which overrides the value taken in the
    // constructor.
    this.useZKForAssignment = 
        (server == null) ? true : ConfigUtil.useZKForAssignment(server.getConfiguration());
    if (useCoordinatedStateManager(server)) {
      std = ((BaseCoordinatedStateManager) server.getCoordinatedStateManager())
        .getSplitTransactionCoordination().getDefaultDetails();
    }
    // Everything up to the point of no return happens in here. Failures in here can be rolled back
    // from the journal. Failures in stepsAfterPONR cannot, because rollback stops at PONR.
    HRegion[] regions = createDaughterRegions(server, services);
    if (this.parent.getCoprocessorHost() != null) {
      this.parent.getCoprocessorHost().preMultiSplitAfterPONR();
    }
    return this.stepsAfterPONR(server, services, regions);
  }

  private boolean useCoordinatedStateManager(final Server server) {
    if (server == null) return false;
    return this.useZKForAssignment
        && (server.getCoordinatedStateManager() != null);
  }

  /**
   * Runs after the PONR entry is journaled, so hbase:meta may already record the split and
   * rollback will return false.
   */
  public HRegion[] stepsAfterPONR(final Server server,
      final RegionServerServices services, HRegion[] regions)
      throws IOException {
    openDaughters(server, services, regions);

    transitionZKNode(server, services);

    this.journal.add(new JournalEntry(JournalEntryType.BEFORE_POST_SPLIT_HOOK));
    // postSplit CP hook
    if (this.parent.getCoprocessorHost() != null) {
      this.parent.getCoprocessorHost().postMultiSplit(regions);
    }
    this.journal.add(new JournalEntry(JournalEntryType.AFTER_POST_SPLIT_HOOK));

    return regions;
  }

  private void openDaughters(final Server server,
      final RegionServerServices services, HRegion[] childRegions)
      throws IOException {
    // On a stopped or stopping server the daughters are not opened. The method returns without an
    // error, so the split still completes.
    boolean stopped = server != null && server.isStopped();
    boolean stopping = services != null && services.isStopping();
    StringBuffer childRegionNames = new StringBuffer();

    for (HRegion childRegion : childRegions) {
      childRegionNames.append(childRegion.getRegionNameAsString()).append("/t");
    }
    if (stopped || stopping) {
      LOG.info("Not opening " + childRegions.length + " daughter regions " +
          childRegionNames + " for " + this.parent.getRegionNameAsString() +
          " because stopping=" + stopping + ", stopped=" + stopped + ".");
    } else {
      // Open daughters in parallel.
      int regions = childRegions.length;
      // One opener thread per daughter, all started before any is joined. On interrupt the flag is
      // restored and the remaining openers are not joined.
      DaughterOpener[] openers = new DaughterOpener[regions];
      // For each region open background thread to do the opening operation
      for (int i = 0; i < regions; i++) {
        HRegion region = childRegions[i];
        openers[i] = new DaughterOpener(server, region);
        openers[i].start();
      }
      // Wait till all openers have finished
      for (int i = 0; i < regions; i++) {
        try {
          openers[i].join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // TODO: Should we first cleanup the daughters that were opened ?
          throw (InterruptedIOException) new InterruptedIOException()
              .initCause(e);
        }
      }
      // Only the first failed opener is reported. Daughters that opened successfully stay open.
      for (DaughterOpener opener : openers) {
        if (opener.getException() != null) {
          // TODO: Should we first cleanup the daughters that were opened ?
          throw new IOException("Failed " + opener.getName(),
              opener.getException());
        }
      }
      // The parent first, then all children in key order. This is the same layout used for
      // READY_TO_SPLIT and SPLIT_REVERTED.
      HRegionInfo[] hri = (HRegionInfo[]) ArrayUtils.addAll(new HRegionInfo[] {
          this.parent.getRegionInfo() }, this.children);
      // Report daughters and add them to the online regions
      if (services != null) {
        try {
          // Without ZooKeeper assignment, the SPLIT transition is sent once for all daughters.
          if (!useZKForAssignment) {
            // May fail here.
            if (!services.reportRegionStateTransition(
                  RegionServerStatusProtos.RegionStateTransition
                    .TransitionCode.SPLIT, hri)) {
              throw new IOException("Failed to report split region to master: "
                  + this.parent.getRegionInfo().getShortNameToLog());
            }
          }
          for (HRegion region : childRegions) {
            // Do master RPC.
            if (useZKForAssignment) {
              services.postOpenDeployTasks(region);
            }
            // A daughter goes online only after the report has succeeded.
            services.addToOnlineRegions(region);
          }
        } catch (KeeperException ke) {
          throw new IOException(ke);
        }
      }
    }
  }

  /**
   * Finish off split transaction, transition the zknode
   *
   * @param server Hosting server instance. Can be null when testing (won't
   *   try and update in zk if a null server -- just returns)
   * @throws IOException If thrown, transition failed.
   */
  @SuppressWarnings("deprecation")
  private void transitionZKNode(final Server server,
      final RegionServerServices services) throws IOException {
    // Get znode
    ZkSplitTransactionDetails zstd = (ZkSplitTransactionDetails) this.std;
    // A null server indicates a test context presumably
    if (server == null || server.getZooKeeper() == null || zstd == null)
      return;
    try {
      // The first transition is SPLITTING to SPLIT. Its returned version is kept so the next
      // transition names it.
      zstd.setZnodeVersion(transitionSplittingNode(server.getZooKeeper(),
          this.parent.getRegionInfo(), server.getServerName(), zstd,
          RS_ZK_REGION_SPLITTING, RS_ZK_REGION_SPLIT));

      // Move ZK node to SPLIT and wait for the master.
      int spins = 0;
      // Rewrites SPLIT to SPLIT every 100 ms and logs roughly once a second (every 10 spins). The
      // only exits are a version of -1 or a stopped or stopping server.
      while (true) {
        // Notify master about splits
        if (spins % 10 == 0) 
          LOG.debug("Still waiting on the master to process the split for " +
              this.parent.getRegionInfo().getEncodedName());
        Thread.sleep(100);
        zstd.setZnodeVersion(transitionSplittingNode(server.getZooKeeper(),
            this.parent.getRegionInfo(), server.getServerName(), zstd,
            RS_ZK_REGION_SPLIT, RS_ZK_REGION_SPLIT));
        spins++;
        if (zstd.getZnodeVersion() == -1 || server.isStopped()
            || services.isStopping()) {
          // Zookeeper Node not found on change to SPLIT OR
          // server is stopped/stopping so Master can be down.
          break;
        }
      }
    } catch (Exception e) {
      // The interrupt flag is restored before wrapping, because the IOException hides the
      // interruption.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new IOException("Failed telling master about split", e);
    }
  }

  /**
   * Wrapper for {@link ZKAssign} transitionNode that passes the split info as
   * the znode payload.
   *
   * @param zkw zk reference
   * @param parent region info we are splitting
   * @param serverName server name
   * @param std details of the znode transition
   * @param beginState state to change the znode from
   * @param endState state to change the znode to
   * @return version number of the znode
   * @throws IOException
   */
  // todo, add version to handle zk node data payload
  private int transitionSplittingNode(ZooKeeperWatcher zkw, HRegionInfo parent,
      ServerName serverName, SplitTransactionDetails std, EventType beginState,
      EventType endState) throws IOException {
    ZkSplitTransactionDetails zstd = (ZkSplitTransactionDetails) std;
    try {
      // store all subregion info into one znode as payload
      return ZKAssign.transitionNode(zkw, parent, serverName, beginState,
          endState, zstd.getZnodeVersion(), this.splitInfo);
    } catch (KeeperException e) {
      throw new IOException("Failed transition of splitting node "
          + parent.getRegionNameAsString(), e);
    }
  }

  /**
   * Walks the journal from newest to oldest. It returns false at PONR, or when the master refuses
   * SPLIT_REVERTED; in both cases the postRollBack hook is skipped.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean rollback(Server server, RegionServerServices services)
      throws IOException {
    // Coprocessor callback
    if (this.parent.getCoprocessorHost() != null) {
      this.parent.getCoprocessorHost().preRollBackMultiSplit();
    }
    boolean result = true;
    ListIterator<JournalEntry> iterator = this.journal
      .listIterator(this.journal.size());
    while (iterator.hasPrevious()) {
      JournalEntry je = iterator.previous();
      switch (je.type) {
      case SET_SPLITTING:
        HRegionInfo[] hri = null;
        hri = (HRegionInfo[]) ArrayUtils.addAll(new HRegionInfo[] { this.parent
            .getRegionInfo() }, this.children);
        // With coordinated ZooKeeper assignment the splitting znode is cleaned. Otherwise, when
        // services exist, the master is told the split was reverted.
        if (useCoordinatedStateManager(server)
            && (server instanceof HRegionServer)) {
          ((BaseCoordinatedStateManager) server.getCoordinatedStateManager())
            .getSplitTransactionCoordination().clean(parent.getRegionInfo());

        } else if (services != null && !useZKForAssignment) {
          if (!services.reportRegionStateTransition(
                RegionServerStatusProtos.RegionStateTransition.TransitionCode
                  .SPLIT_REVERTED, hri)) {
            return false;
          }
        }
        // TODO tell master to revert multi-split
        break;

      case CLOSED_PARENT_REGION:
        // Reopens the closed parent. A failure is rethrown unchecked, because the region can then
        // neither split nor serve.
        try {
          // So, this returns a seqid but if we just closed and then reopened,
          // we should be ok. On
          // close, we flushed using sequenceid obtained from hosting
          // regionserver so no need to
          // propagate the sequenceid returned out of initialize below up into
          // regionserver as we
          // normally do.
          // TODO: Verify.
          this.parent.initialize();
        } catch (IOException e) {
          LOG.error("Failed rollbacking CLOSED_PARENT_REGION of region "
              + parent.getRegionNameAsString(), e);
          throw new RuntimeException(e);
        }
        break;

      // Undoes removeFromOnlineRegions. With null services nothing is re-added.
      case OFFLINED_PARENT:
        if (services != null)
          services.addToOnlineRegions(this.parent);
        break;

      case PONR:
        // Past the point of no return, cannot roll back.
        return false;

      case STARTED:
      case PREPARED:
      case BEFORE_PRE_SPLIT_HOOK:
      case AFTER_PRE_SPLIT_HOOK:
      case BEFORE_POST_SPLIT_HOOK:
      case AFTER_POST_SPLIT_HOOK:
      case OPENED_REGION_A:
      case OPENED_REGION_B:
        // Nothing to do for these
        break;

      // Any journal type not listed here fails loudly instead of being skipped.
      default:
        throw new RuntimeException("Unhandled journal entry: " + je);
      }
    }
    // Coprocessor callback
    if (this.parent.getCoprocessorHost() != null) {
      this.parent.getCoprocessorHost().postRollBackMultiSplit();
    }
    return result;
  }

  /**
   * Split region into N regions, up to and including the META update at the
   * point of no return. See also
   * {@link SplitTransaction#createDaughters(Server, RegionServerServices)}
   */
  HRegion[] createDaughterRegions(final Server server,
      final RegionServerServices services) throws IOException {
    /**
     * XXX: nice to implement it (to contain as much info as possible)using
     * Future as {@link SplitTransaction#createDaughters} done
     */
    LOG.info("Starting multi-split of an empty-region " + this.parent);
    // && binds tighter than ||, so each null check guards only its own call.
    if (server != null && server.isStopped() || services != null && services.isStopping()) {
      throw new IOException("Server is stopped or stopping");
    }
    // The znode, master and meta RPCs below must not run under the parent's write lock. The check
    // runs only with assertions enabled.
    assert !this.parent.lock.writeLock().isHeldByCurrentThread() : 
      "Unsafe to hold write lock while performing RPCs";

    // Coprocessor callback
    this.journal.add(new JournalEntry(JournalEntryType.BEFORE_PRE_SPLIT_HOOK));
    if (this.parent.getCoprocessorHost() != null) {
      this.parent.getCoprocessorHost().preMultiSplit();
      this.parent.getCoprocessorHost().preMultiSplit(this.splits);
    }
    this.journal.add(new JournalEntry(JournalEntryType.AFTER_PRE_SPLIT_HOOK));

    // If true, no cluster to write meta edits to or to update znodes in.
    boolean testing = server == null ? true : server.getConfiguration()
      .getBoolean("hbase.testing.nocluster", false);
    // The timeout is read from the configuration only outside testing. Testing keeps the 30 second
    // default and never touches a null server.
    this.fileSplitTimeout = testing ? this.fileSplitTimeout : server
      .getConfiguration().getLong("hbase.regionserver.fileSplitTimeout",
        this.fileSplitTimeout);

    // Mark the region as splitting, close and offline the parent and
    // create the daughter region objects.
    List<HRegion> regions = stepsBeforePONR(server, services, testing);

    List<Mutation> metaEntries = new ArrayList<Mutation>();
    if (this.parent.getCoprocessorHost() != null) {
      // A coprocessor returning true bypasses the split. It aborts here, before PONR, so it can
      // still be rolled back.
      if (this.parent.getCoprocessorHost()
        .preMultiSplitBeforePONR(this.splits, metaEntries)) {
        throw new IOException("Coprocessor bypassing region "
            + this.parent.getRegionNameAsString() + " multisplit.");
      }
      try {
        // Each coprocessor mutation's row must parse as a region name, since these go to
        // hbase:meta. A parse failure aborts before PONR.
        for (Mutation p : metaEntries) {
          HRegionInfo.parseRegionName(p.getRow());
        }
      } catch (IOException e) {
        LOG.error("Row key of mutation from coprossor is not parsable as region name."
            + "Mutations from coprocessor should only for hbase:meta table.");
        throw e;
      }
    }

    // After PONR, split is considered to be done.
    // Updating META/ZK before this should be a PONR failure.
    this.journal.add(new JournalEntry(JournalEntryType.PONR));
    // offlining the parent region in META
    if (!testing && useZKForAssignment && !THROW_IOE_AFTER_PONR) {
      // When coprocessor entries exist, they go in one batch with the parent and children puts.
      // Otherwise multiSplitRegion writes through a single MultiRowMutation call.
      if (metaEntries != null && !metaEntries.isEmpty()) {
        offlineParentInMetaAndputMetaEntries(server, this.parent.getRegionInfo(),
            children, server.getServerName(), splitInfo, metaEntries);
      } else {
        multiSplitRegion(server, this.parent.getRegionInfo(), children,
          server.getServerName(), splitInfo);
      }
    } else {
      // In testing or non-ZooKeeper mode nothing is written to hbase:meta here.
      callAfterPONRonlyForTest();
    }

    return regions.toArray(new HRegion[0]);
  }

  void callAfterPONRonlyForTest() throws IOException {
    if (THROW_IOE_AFTER_PONR) {
      throw new IOException("Just for testing.");
    }
  }

  private byte[] getSplitInfoAsBytes(long rid) throws IOException {
    HSplitInfo hsi = new HSplitInfo(this.splits, rid);
    return hsi.toByteArray();
  }

  /**
   * @param abort True if we are aborting the close
   * @return Map of family to List of StoreFiles
   * @throws IOException
   */
  Map<byte[], List<StoreFile>> closeParent(final boolean abort)
      throws IOException {
    return this.parent.close(abort);
  }

  /**
   * Transition the znode of the parent region from beginState to endState,
   * with the split info as payload.
   *
   * @param zkw
   * @param parent
   * @param splits
   * @param serverName
   * @param znodeVersion
   * @param beginState
   * @param endState
   * @param rid
   * @return The znodeVersion of the new znode
   * @throws KeeperException
   */
  public static int transitionSplittingNode(ZooKeeperWatcher zkw,
      HRegionInfo parent, byte[][] splits, ServerName serverName, int znodeVersion,
      EventType beginState, EventType endState, long rid) throws KeeperException,
      IOException {
    HSplitInfo hsi = new HSplitInfo(splits, rid);
    byte[] payload = hsi.toByteArray();
    return ZKAssign.transitionNode(zkw, parent, serverName, beginState, endState,
        znodeVersion, payload);
  }

  /**
   * A single shared sentinel. It is compared by identity in stepsBeforePONR, so it must stay this
   * exact instance.
   */
  private static IOException closedByOtherException = new IOException(
      "Failed to close region: already closed by another thread");

  @SuppressWarnings("deprecation")
  public List<HRegion> stepsBeforePONR(final Server server,
      final RegionServerServices services, boolean testing) throws IOException {
    // std may already have been set in execute. It is fetched here only when still null.
    if (useCoordinatedStateManager(server)) {
      if (std == null) {
        std = ((BaseCoordinatedStateManager) server
            .getCoordinatedStateManager()).getSplitTransactionCoordination()
            .getDefaultDetails();
      }
      createNodeSplitting(server.getZooKeeper(), this.parent.getRegionInfo(),
          server.getServerName());
    } else if (services != null && !useZKForAssignment) {
      HRegionInfo[] hri = (HRegionInfo[]) ArrayUtils
          .addAll(new HRegionInfo[] { parent.getRegionInfo() }, children);
      if (!services.reportRegionStateTransition(
            RegionServerStatusProtos.RegionStateTransition.TransitionCode
              .READY_TO_SPLIT, hri)) {
        throw new IOException("Failed to get ok from master to split "
            + parent.getRegionNameAsString());
      }
    }
    // Journaled only after the znode exists or the master has agreed, so rollback either cleans
    // the node or reports SPLIT_REVERTED.
    this.journal.add(new JournalEntry(JournalEntryType.SET_SPLITTING));

    if (useCoordinatedStateManager(server)) {
      // Wait for the master to move the znode to SPLITTING and check that
      // it expects the same daughters
      waitForMultiSplitTransaction(server, services, parent, children, std);
    }
    Map<byte[], List<StoreFile>> hstoreFilesToSplit = null;
    Exception exceptionToThrow = null;
    try {
      hstoreFilesToSplit = this.closeParent(false);
    } catch (Exception e) {
      exceptionToThrow = e;
    }
    // A null map without an exception means another thread already closed the parent.
    if (exceptionToThrow == null && hstoreFilesToSplit == null) {
      // The region was closed by a concurrent thread. We can't continue
      // with the split, instead we must just abandon the split. If we
      // reopen or split this could cause problems because the region has
      // probably already been moved to a different server, or is in the
      // process of moving to a different server.
      exceptionToThrow = closedByOtherException;
    }
    // CLOSED_PARENT_REGION is journaled even when close threw, so rollback reinitializes the
    // parent. It is not journaled when another thread closed the region, because reopening it
    // could clash with its move elsewhere.
    if (exceptionToThrow != closedByOtherException) {
      this.journal.add(new JournalEntry(JournalEntryType.CLOSED_PARENT_REGION));
    }
    if (exceptionToThrow != null) {
      if (exceptionToThrow instanceof IOException)
        throw (IOException) exceptionToThrow;
      throw new IOException(exceptionToThrow);
    }
    // Every store must have no files. Otherwise the split fails after the close, and rollback
    // reopens the parent because CLOSED_PARENT_REGION is already journaled.
    for (Map.Entry<byte[], List<StoreFile>> entry : hstoreFilesToSplit.entrySet()) {
      List<StoreFile> storeFiles = entry.getValue();
      if (storeFiles.size() > 0) {
        throw new IOException("Region " + this.parent.getRegionNameAsString()
            + " is not empty.");
      }
    }

    // Skipped in testing, where services may be null.
    if (!testing) {
      services.removeFromOnlineRegions(this.parent, null);
    }

    // Journaled even in testing. Rollback's re-add checks services for null.
    this.journal.add(new JournalEntry(JournalEntryType.OFFLINED_PARENT));
    List<HRegion> regions = new ArrayList<HRegion>(children.length);
    // Daughter regions follow the order of children, which is key order.
    for (HRegionInfo hri : children) {
      regions.add(parent.createDaughterRegionFromMultiSplits(hri));
    }
    return regions;
  }

  @SuppressWarnings("deprecation")
  private void waitForMultiSplitTransaction(final Server server,
      final RegionServerServices services, HRegion parent,
      HRegionInfo[] children, SplitTransactionDetails std) throws IOException {
    ZkSplitTransactionDetails zstd = (ZkSplitTransactionDetails) std;
    try {

      int spins = 0;
      Stat stat = new Stat();
      ServerName expectedServer = server.getServerName();
      String node = parent.getRegionInfo().getEncodedName();
      ZooKeeperWatcher zkw = server.getZooKeeper();

      EventType et;
      // Polls the znode every 100 ms. Every 5 spins it rewrites REQUEST to REQUEST, using fresh
      // details whose version is -1, and discards the result.
      while (true) {
        if (server.isStopped() || services.isStopping()) {
          throw new IOException("Server is "
              + (services.isStopping() ? "stopping" : "stopped"));
        }
        if (spins % 5 == 0) {
          LOG.debug("Still waiting for master to process " + "the pending_split for "
              + node);
          SplitTransactionDetails temp = getDefaultDetails();
          transitionSplittingNode(zkw, parent.getRegionInfo(), expectedServer,
              temp, RS_ZK_REQUEST_REGION_SPLIT,
              RS_ZK_REQUEST_REGION_SPLIT);
        }
        Thread.sleep(100);
        spins++;

        byte[] data = ZKAssign.getDataNoWatch(zkw, node, stat);
        // The node is gone, so the split request no longer exists.
        if (data == null) {
          throw new IOException("Data is null, splitting node " + node
              + " no longer exists");
        }
        RegionTransition rt = RegionTransition.parseFrom(data);
        et = rt.getEventType();
        if (et == RS_ZK_REGION_SPLITTING) {
          ServerName serverName = rt.getServerName();
          // The master must have moved the node for this server, not another one.
          if (!serverName.equals(expectedServer)) {
            throw new IOException("Splitting node " + node + " is for "
                + serverName + ", not us " + expectedServer);
          }
          byte[] payloadOfSplitting = rt.getPayload();
          HSplitInfo si = HSplitInfo.parseFromOrNull(payloadOfSplitting);
          List<HRegionInfo> daughters = HSplitInfo.createHRegionInfoForChildren(
            parent.getRegionInfo(), si);
          assert (daughters.size() >= 2);
          // Each daughter must match the one the master expects.
          for (int i = 0; i < children.length; i++) {
            if (!children[i].equals(daughters.get(i))) {
              throw new IOException("Multi Splitting node "
                  + daughters.get(i)
                  + " not expected this daughters");
            }
          }
          // Stores the SPLITTING version so transitionZKNode can move the node to SPLIT from it.
          zstd.setZnodeVersion(stat.getVersion());
          return;
        }
        // Any state other than a pending request or SPLITTING aborts the split.
        if (et != RS_ZK_REQUEST_REGION_SPLIT) {
          throw new IOException("Multi Splitting node " + node
              + " moved out of splitting to " + et);
        }
      }
    } catch (Exception e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new IOException("Failed getting SPLITTING znode on " +
      parent.getRegionNameAsString(), e);
    }
  }

  private SplitTransactionDetails getDefaultDetails() {
    ZkSplitTransactionDetails zstd = new ZkSplitTransactionDetails();
    zstd.setZnodeVersion(-1);
    return zstd;
  }

  private void createNodeSplitting(ZooKeeperWatcher zkw, final HRegionInfo region,
      final ServerName serverName) throws IOException {
    LOG.debug(zkw.prefix("Creating ephemeral node for " +
    region.getEncodedName() + " in PENDING_SPLIT state"));
    try {
      RegionTransition rt = RegionTransition.createRegionTransition(RS_ZK_REQUEST_REGION_SPLIT,
          region.getRegionName(), serverName, splitInfo);
      // TODO try add a version in zknode, so that metadata can be changed for
      // partitions in compatible way
      String node = ZKAssign.getNodeName(zkw, region.getEncodedName());
      // The node is ephemeral, so it disappears with this server's ZooKeeper session. A false
      // return means it was not created.
      if (!ZKUtil.createEphemeralNodeAndWatch(zkw, node, rt.toByteArray())) {
        throw new IOException("Failed create of ephemeral " + node);
      }
    } catch (KeeperException e) {
      throw new IOException("Failed creating PENDING_SPLIT znode on " +
      parent.getRegionNameAsString(), e);
    }
  }

  /**
   * Offlines the parent and adds the daughters in hbase:meta together with
   * the mutations given by the coprocessor, in one batch.
   *
   * @throws IOException
   */
  private void offlineParentInMetaAndputMetaEntries(Server server,
      HRegionInfo parent, HRegionInfo[] children, ServerName serverName,
      byte[] splitInfo, List<Mutation> metaEntries)
      throws NotAllMetaRegionsOnlineException, IOException {
    // The coprocessor's own list is appended to, not copied.
    List<Mutation> mutations = metaEntries;
    // A copy, so the caller's region info is not marked offline and split.
    HRegionInfo copyOfParent = new HRegionInfo(parent);
    copyOfParent.setOffline(true);
    copyOfParent.setSplit(true);

    // Put for parent
    Put putParent = makePutFromRegionInfo(copyOfParent);
    putParent.addImmutable(HConstants.CATALOG_FAMILY,
      HConstants.CHILDREN_QUALIFIER, splitInfo);
    // The enum ordinal is stored as the split type, so reordering SplitType would change how
    // existing rows read.
    putParent.addImmutable(HConstants.CATALOG_FAMILY,
      HConstants.SPLIT_TYPE_QUALIFIER,
      Bytes.toBytes(HSplitInfo.SplitType.MULTI_SPLIT.ordinal()));
    mutations.add(putParent);

    // Puts for children
    for (int i = 0; i < children.length; i++) {
      Put put2 = makePutFromRegionInfo(children[i]);
      // Each daughter is recorded at this server with an opening sequence number of 1.
      addLocation(put2, serverName, 1L /* Just make it 1 */);
      mutations.add(put2);
    }

    mutateMetaTable(server, mutations);
  }

  private void mutateMetaTable(Server server, List<Mutation> mutations)
      throws IOException {
    ClusterConnection c = server.getConnection();
    if (c == null) {
      throw new NullPointerException("No connection");
    }
    HTable t = new HTable(TableName.META_TABLE_NAME, c);
    try {
      t.batch(mutations);
    } catch (InterruptedException e) {
      InterruptedIOException ie = new InterruptedIOException(e.getMessage());
      ie.initCause(e);
      throw ie;
    } finally {
      t.close();
    }
  }

  private static void multiSplitRegion(final Server server,
      final HRegionInfo parent, final HRegionInfo[] children,
      final ServerName serverName, byte[] splitInfo)
      throws NotAllMetaRegionsOnlineException, IOException {
    ClusterConnection c = server.getConnection();
    HTable meta = new HTable(c.getConfiguration(), TableName.META_TABLE_NAME);
    try {
      HRegionInfo copyOfParent = new HRegionInfo(parent);
      copyOfParent.setOffline(true);
      copyOfParent.setSplit(true);

      // Put for parent
      Put putParent = makePutFromRegionInfo(copyOfParent);
      putParent.addImmutable(HConstants.CATALOG_FAMILY,
        HConstants.CHILDREN_QUALIFIER, splitInfo);
      putParent.addImmutable(HConstants.CATALOG_FAMILY,
        HConstants.SPLIT_TYPE_QUALIFIER,
        Bytes.toBytes(HSplitInfo.SplitType.MULTI_SPLIT.ordinal()));

      // Slot 0 holds the parent and slots 1..n hold the children in key order.
      Put[] puts = new Put[children.length + 1];
      // Puts for the children
      puts[0] = putParent;
      for (int i = 0; i < children.length; i++) {
        puts[i + 1] = makePutFromRegionInfo(children[i]);
        addLocation(puts[i + 1], serverName, 1L /* Just make it 1 */);
      }
      // TODO: findout what to set as the row key
      byte[] tableRow = Bytes.toBytes(parent.getRegionNameAsString() + 44);
      // tableRow only selects the meta region whose MultiRowMutation endpoint receives every put
      // in one request.
      multiMutate(meta, tableRow, puts);
    } finally {
      meta.close();
    }
  }

  private static Put makePutFromRegionInfo(HRegionInfo regionInfo)
      throws IOException {
    Put put = new Put(regionInfo.getRegionName());
    put.addImmutable(HConstants.CATALOG_FAMILY,
      HConstants.REGIONINFO_QUALIFIER, regionInfo.toByteArray());
    return put;
  }

  private static Put addLocation(final Put p, final ServerName sn,
      long openSeqNum) {
    p.addImmutable(HConstants.CATALOG_FAMILY, HConstants.SERVER_QUALIFIER,
      Bytes.toBytes(sn.getHostAndPort()));
    p.addImmutable(HConstants.CATALOG_FAMILY, HConstants.STARTCODE_QUALIFIER,
      Bytes.toBytes(sn.getStartcode()));
    p.addImmutable(HConstants.CATALOG_FAMILY, HConstants.SEQNUM_QUALIFIER,
      Bytes.toBytes(openSeqNum));
    return p;
  }

  /**
   * Applies the mutations atomically through the MultiRowMutation
   * coprocessor endpoint of the region hosting the given row.
   *
   * @param table
   * @param row row selecting the region to send the request to
   * @param mutations
   * @throws IOException
   */
   private static void multiMutate(HTable table,byte[] row,
                                   Mutation... mutations) throws IOException {
     CoprocessorRpcChannel channel = table.coprocessorService(row);
     MultiRowMutationProtos.MutateRowsRequest.Builder mmrBuilder
       = MultiRowMutationProtos.MutateRowsRequest.newBuilder();
     for (Mutation mutation : mutations) {
       if (mutation instanceof  Put) {
         mmrBuilder.addMutationRequest(ProtobufUtil.toMutation(
           ClientProtos.MutationProto.MutationType.PUT, mutation));
       } else if (mutation instanceof Delete) {
         mmrBuilder.addMutationRequest(ProtobufUtil.toMutation(
           ClientProtos.MutationProto.MutationType.DELETE, mutation));
       } else {
         // Only Put and Delete can be expressed in a MutateRowsRequest. This is thrown as a
         // DoNotRetryIOException.
         throw new DoNotRetryIOException("multi in MetaEditor doesn't support "
             + mutation.getClass().getName());
       }
     }

     MultiRowMutationProtos.MultiRowMutationService.BlockingInterface service =
       MultiRowMutationProtos.MultiRowMutationService.newBlockingStub(channel);
     try {
       service.mutateRows(null, mmrBuilder.build());
     } catch (ServiceException ex) {
       throw ProtobufUtil.toIOException(ex);
     }
   }

  @Override
  public List<JournalEntry> getJournal() {
    // Returns the live journal, not a copy.
    return journal;
  }
}
