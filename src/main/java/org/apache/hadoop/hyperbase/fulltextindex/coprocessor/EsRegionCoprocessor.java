/*
 * Keeps an Elasticsearch full-text index in step with the rows of an HBase region by observing the
 * region's mutations. start() takes a reference on one client shared through the environment's
 * shared data and subscribes to the table's metadata, and stop() gives both back. onMetadataChange
 * stores the mapping and flags in IndexMeta under its write lock, and the hooks read them under
 * the read lock. Before a batch, mutations are validated, or, for tables with encoded families,
 * turned directly into index requests and written; after a batch, the touched rows become index or
 * delete requests sent in bulk, with failed items retried after a growing delay.
 */
package org.apache.hadoop.hyperbase.fulltextindex.coprocessor;

import io.zennenex.license.HyperbaseFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.IsolationLevel;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hadoop.hbase.wal.WALKey;
import org.apache.hadoop.hyperbase.coprocessor.HyperbaseCoprocessor;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.NodeBuilder;

public class EsRegionCoprocessor extends HyperbaseCoprocessor {
  private static final Log LOG = LogFactory.getLog(EsRegionCoprocessor.class);
  /**
   * Set by stop(); later stop() calls return at once, and a retry loop in writeToEsAndHandleRetry
   * that sees it gives up and throws.
   */
  protected boolean stopped;

  /**
   * Sleep unit in milliseconds; retry n waits 100 * min(16, 2^n), so 200, 400, 800, then 1600 ms
   * from the fourth retry on.
   */
  private static final int baseWaitTime = 100;
  private static final int maxDelayFactor = 16;
  /**
   * Only the value until start() replaces it with the configured retry count, which defaults to
   * 31.
   */
  private int maxRetryTime = maxDelayFactor;
  private RegionCoprocessorEnvironment env;
  /**
   * Key of the shared EsClient in the environment's shared data map.
   */
  public static final String clientKey = "elasticsearch-client";
  private static final String esHomePath = "./data/elasticsearch";
  Client client = null;
  /**
   * Replaced in place by onMetadataChange and read by every hook, always through meta.lock.
   */
  IndexMeta meta = new IndexMeta();

  /**
   * Index state of the table, guarded by a read/write lock
   */
  private class IndexMeta {
    /**
     * Starts true, so no hook checks or indexes anything until onMetadataChange reports a
     * full-text mapping.
     */
    private boolean disabled = true;
    /**
     * When true, needCheck() is false, so writes are neither checked nor indexed here, although
     * the conditional and append/increment hooks still refuse while a mapping exists.
     */
    private boolean isClientInsert = false;
    /**
     * Chooses the pre-batch indexing path in preBatchMutate, where deletes are refused and
     * postBatchMutate does nothing.
     */
    private boolean hasEncodedFamilies = false;
    private Mapping metadata = null;
    /**
     * Written only by onMetadataChange; the hooks hold the read lock while they use the fields.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Caller must hold the write lock; all four fields are replaced together so a reader never
     * mixes old and new values.
     */
    public void update(boolean disabled, boolean hasEncodedFamilies, Mapping metadata, boolean isClientInsert) {
      this.disabled = disabled;
      this.hasEncodedFamilies = hasEncodedFamilies;
      this.metadata = metadata;
      this.isClientInsert = isClientInsert;
    }

    /**
     * True only while a mapping exists and inserts are not left to the client.
     */
    public boolean needCheck() {
      return !disabled && !isClientInsert;
    }
  }

  /**
   * Reference-counted holder of the shared client; ref/unref synchronize on the holder, while the
   * map lookup, insert and removal are guarded by the shared map's lock in start and stop.
   */
  public static class EsClient {
    private Client client;
    int ref = 0;

    public EsClient(Client client) {
      this.client = client;
    }

    public Client client() {
      return client;
    }

    synchronized void ref() {
      ref++;
    }

    /**
     * @return true when this released the last reference and closed the client
     */
    synchronized boolean unref() {
      // E.g. two regions start, ref is 2; the first stop leaves 1 and returns false, the second
      // reaches 0, closes the client and returns true so the caller removes it.
      ref--;
      if (ref <= 0) {
        client.close();
        return true;
      }
      return false;
    }
  }

  /**
   * Computed by getActionType; buildBulkRequests uses it to decide whether the row must be read,
   * and checkPut/checkDelete refuse WITH_GET when updates are not allowed.
   */
  private enum ActionType {
    IGNORE, // the mutation touches no indexed column
    WITHOUT_GET, // the mutation covers all indexed columns, so the index request can be built without reading the row
    WITH_GET // the mutation covers only part of the indexed columns, so the row has to be read
  }

  @Override
  public void start(CoprocessorEnvironment e) throws IOException {
    RegionCoprocessorEnvironment env = (RegionCoprocessorEnvironment)e;
    // Kept for the license check in preBatchMutate and for naming the region in start's error log.
    this.env = env;
    try {
      LOG.info("start EsRegionCoprocessor.");
      ConcurrentMap<String, Object> shardData = env.getSharedData();
      Object obj;
      // One client is shared through the environment's shared data and is created only once, under
      // the map's lock. Each started instance takes a reference, under the same lock, that stop()
      // releases; the last release closes the client and removes it, so a region opened later
      // creates a new one.
      synchronized(shardData) {
        obj = shardData.get(clientKey);
        if (obj == null) {
          Configuration conf = e.getConfiguration();
          LOG.info("Init elasticsearch client in EsRegionCoprocessor.");
          try {
            Client client;
            // The flag picks an in-process local client node under esHomePath; otherwise a
            // transport client is built from the configuration, and a missing setting fails start.
            if (conf.getBoolean("io.zennenex.elasticsearch.mode.uselocal", false)) {
              // using local es
               client = NodeBuilder.nodeBuilder().client(true).local(true).
                    settings(Settings.builder().put("path.home", esHomePath)).node().client();
            }
            else {
              client = EsConstants.buildTransportClient(conf);
            }
            EsClient esClient = new EsClient(client);
            shardData.put(clientKey, esClient);
            obj = esClient;
          } catch (ConfMissingException e1) {
            LOG.error("elasticsearch conf missing!");
            throw new IOException(e1);
          }
        }
        assert (obj instanceof EsClient);
        ((EsClient)obj).ref();
      }
      this.client = ((EsClient)obj).client();
      maxRetryTime = e.getConfiguration().getInt("hyperbase.index.retries.number", 31);
      LOG.info("fulltext index max retries number : " + maxRetryTime);
      try {
        // Subscribes to this table's metadata; onMetadataChange, overridden below, is where the
        // updates land.
        listenOnHyperbaseMetadata(env.getRegion().getTableDescriptor().getTableName(), e);
      } catch (Exception e2) {
        // Gives back the reference taken above so a coprocessor that failed to start doesn't keep
        // the shared client open; if it was the last one, the client is closed and dropped from
        // the map.
        synchronized (shardData) {
          if (((EsClient)obj).unref()) {
            shardData.remove(clientKey);
          }
        }
        throw e2;
      }
    } catch (TypeException e1) {
      throw new IOException(e1);
    } catch (KeeperException e1) {
      throw new IOException(e1);
    } catch (Exception e1) {
      // Any other failure is logged with the region and table names before being wrapped.
      LOG.error("Region name is " + this.env.getRegionInfo().getRegionNameAsString() +
          " table name " + this.env.getRegion().getTableDescriptor().getTableName());
      throw new IOException(e1);
    }
  }

  @Override
  protected void onMetadataChange(HyperbaseMetadata metadata) {
    // The write lock waits for all hooks holding the read lock, so no hook sees a half-applied
    // change.
    meta.lock.writeLock().lock();
    if (metadata == null) {
      // Null metadata turns indexing off and drops the mapping.
      meta.update(true, false, null, false);
    } else {
      Mapping newMapping = metadata.getFulltextMetadata();
      boolean isClientInsert = metadata.isClientInsert();
      // A table without a full-text mapping is treated as disabled, even if the other flags are
      // set.
      boolean disabled = (newMapping == null);
      meta.update(disabled,
          !metadata.getEncodedFamilies().isEmpty(),
          newMapping,
          isClientInsert);
    }
    meta.lock.writeLock().unlock();
  }

  @Override
  public void stop(CoprocessorEnvironment e) throws IOException {
    // Repeated stop calls do nothing, so the client reference is released at most once per started
    // instance.
    if (stopped) {
      return;
    }
    RegionCoprocessorEnvironment env = (RegionCoprocessorEnvironment) e;
    ConcurrentMap<String, Object> shardData = env.getSharedData();
    // Releases the reference under the same map lock start() uses, so a concurrent start cannot
    // pick up a client that is being closed.
    synchronized (shardData) {
      Object obj = shardData.get(clientKey);
      if (obj != null && ((EsClient)obj).unref()) {
        shardData.remove(clientKey);
      }
    }
    try {
      removeMetaDataListener(e);
    } catch (KeeperException e1) {
      throw new IOException(e1);
    }
    finally {
      // Set even if removing the listener fails, which also makes a running retry loop stop.
      stopped = true;
    }
  }

  @Override
  public void prePut(ObserverContext<RegionCoprocessorEnvironment> c, Put put, WALEdit edit, Durability durability)
      throws IOException {
    try {
      meta.lock.readLock().lock();
      // checkPut refuses only a put that touches some but not all indexed columns when the mapping
      // disallows updates; DoNotRetryIOException tells the client not to retry.
      if (meta.needCheck() && !checkPut(put)) {
        throw new DoNotRetryIOException("Invalid put.");
      }
    } finally {
      meta.lock.readLock().unlock();
    }
  }

  @Override
  public void preDelete(ObserverContext<RegionCoprocessorEnvironment> c, Delete delete, WALEdit edit, Durability durability)
      throws IOException {
    try {
      meta.lock.readLock().lock();
      // Same rule as prePut, applied with the delete cell types.
      if (meta.needCheck() && !checkDelete(delete)) {
        throw new DoNotRetryIOException("Invalid delete.");
      }
    } finally {
      meta.lock.readLock().unlock();
    }
  }

  @Override
  public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c, MiniBatchOperationInProgress<Mutation> miniBatchOp)
      throws IOException {
    meta.lock.readLock().lock();
    try {
      if (meta.needCheck()) {
        // The license is checked only while this region actually indexes.
        checkLicense(env.getConfiguration(), HyperbaseFeature.HYPERBASE_FULLTEXT);
      }
      // Polls once a second until the index state is NORMAL, dropping the read lock while sleeping
      // so onMetadataChange can take the write lock; needCheck() is re-read each pass, so
      // disabling the index also ends the wait.
      while (meta.needCheck() && meta.metadata.getState() != Mapping.State.NORMAL) {
        meta.lock.readLock().unlock();
        try {
          LOG.info("wait until index's state is normal.");
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
          // Re-takes the read lock before throwing so the unlock in finally stays matched.
          meta.lock.readLock().lock();
          throw new IOException(e);
        }
        meta.lock.readLock().lock();
      }
      if (meta.needCheck()) {
        // Encoded-family tables are indexed before the rows are written, from the puts alone; an
        // indexing failure throws and fails the whole batch.
        if (meta.hasEncodedFamilies) {
          int size = miniBatchOp.size();
          List<ActionRequest> actionRequests = new ArrayList<ActionRequest>();
          for (int i = 0; i < size; i++) {
            Mutation m = miniBatchOp.getOperation(i);
            if (m instanceof Delete) {
              throw new DoNotRetryIOException(
                  "Delete unsupported when store hbase record in decoded format.");
            } else {
              Put p = (Put)m;
              IndexRequest request = meta.metadata.buildIndexRequestFromPut(p);
              if (request != null) {
                actionRequests.add(request);
              }
            }
          }
          try {
            writeToEsAndHandleRetry(actionRequests);
          } catch (ElasticsearchException e) {
            throw new IOException(e);
          }
        } else {
          // Otherwise mutations are only validated here; indexing happens in postBatchMutate once
          // the cells are in the region.
          int size = miniBatchOp.size();
          for (int i = 0; i < size; i++) {
            Mutation m = miniBatchOp.getOperation(i);
            if (m instanceof Delete) {
              if (!checkDelete((Delete)m)) {
                throw new DoNotRetryIOException("Invalid delete.");
              }
            } else if (m instanceof Put){
              if (!checkPut((Put)m)) {
                throw new DoNotRetryIOException("Invalid put.");
              }
            }
          }
        }
      } // end of if (meta.needCheck())
    } catch (Exception e1) {
      // IOExceptions, including DoNotRetryIOException, pass through unchanged so the client still
      // sees do-not-retry; anything else is wrapped.
      if (e1 instanceof IOException) {
        throw (IOException)e1;
      } else {
        throw new IOException(e1);
      }
    }finally {
      meta.lock.readLock().unlock();
    }
  }

  /**
   * Returns a bulk holding only the failed items, or null when nothing failed; items are matched
   * to requests by position, e.g. with three requests where only item 1 failed, the new bulk holds
   * requests.get(1) alone.
   */
  private BulkRequestBuilder buildRetryRequest(BulkRequest request, BulkResponse response) {
    if (response.hasFailures()) {
      BulkItemResponse[] responses = response.getItems();
      List<ActionRequest> requests = request.requests();

      BulkRequestBuilder newRequest = client.prepareBulk();
      assert(responses.length == requests.size());
      for (int i = 0; i < responses.length; i++) {
        if (responses[i].isFailed()) {
          addToBulkRequestBuilder(newRequest, requests.get(i));
        }
        LOG.warn(responses[i].getFailureMessage());
      }
      return newRequest;
    } else {
      return null;
    }
  }

  /**
   * the request types added to a bulk request don't have a common base class
   */
  private void addToBulkRequestBuilder(BulkRequestBuilder request, ActionRequest r) {
    // Requests of any other type are logged and left out of the bulk.
    if (r instanceof IndexRequest) {
      request.add((IndexRequest)r);
    } else if (r instanceof DeleteRequest) {
      request.add((DeleteRequest)r);
    } else if (r instanceof UpdateRequest) {
      request.add((UpdateRequest)r);
    } else {
      LOG.warn("No support for request [" + r + "]");
    }
  }

  private void writeToEsAndHandleRetry(List<ActionRequest> actionRequests)
      throws ElasticsearchException, IOException {
    // Nothing to send means no call to Elasticsearch at all.
    if (actionRequests == null || actionRequests.isEmpty()) {
      return ;
    }
    BulkRequestBuilder request = client.prepareBulk();
    request.setConsistencyLevel(meta.metadata.getWriteConsistencyLevel());
    for (ActionRequest r : actionRequests) {
      addToBulkRequestBuilder(request, r);
    }
    // Blocks until Elasticsearch answers for the whole bulk.
    BulkResponse responses = request.execute().actionGet();
    int retryTime = 0;

    // buildRetryRequest runs before the counter test, so request ends null exactly when the last
    // response had no failures; the counter allows maxRetryTime retries, e.g. 31 retries and then
    // a throw if items still fail.
    while((request = buildRetryRequest((BulkRequest)request.request(), responses)) != null && retryTime++ < maxRetryTime) {
      if (stopped) {
        break;
      }
      LOG.warn("retry failed index requests, retry times : " + retryTime);
      try {
        Thread.sleep(baseWaitTime * Math.min(maxDelayFactor, (int)Math.pow(2.0, retryTime)));
      } catch (InterruptedException e) {
        e.printStackTrace();
        // Restores the interrupt flag; leaving the loop with failures still pending ends in the
        // exception below.
        Thread.currentThread().interrupt();
        break;
      }

      responses = request.execute().actionGet();
    }
    // A non-null request means the last response still had failed items, whether retries ran out,
    // the coprocessor stopped or the thread was interrupted.
    if (request != null) {
      throwFailedIndexException(responses);
    }
  }

  /**
   * Collects the index name and message of each failed item into one IOException; returns quietly
   * when the response has no failures.
   */
  private void throwFailedIndexException(BulkResponse response) throws IOException {
    StringBuffer sb = new StringBuffer();
    if (response.hasFailures()) {
      BulkItemResponse[] responses = response.getItems();
      for (int i = 0; i < responses.length; i++) {
        if (responses[i].isFailed()) {
          BulkItemResponse.Failure failure = responses[i].getFailure();
          sb.append("fail index : ").append(failure.getIndex()).append("\n")
              .append("detail fail message : ").append(failure.getMessage()).append("\n");
        }
      }
      throw new IOException(sb.toString());
    }
  }

  @Override
  public void postBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c, MiniBatchOperationInProgress<Mutation> miniBatchOp)
      throws IOException {
    try {
      meta.lock.readLock().lock();
      // Runs only for tables without encoded families, whose puts were not indexed in
      // preBatchMutate.
      if (meta.needCheck() && !meta.hasEncodedFamilies) {
        HRegion region = (HRegion)c.getEnvironment().getRegion();
        List<Mutation> mutations = new ArrayList<Mutation>();
        int size = miniBatchOp.size();
        for (int i = 0; i < size; i++) {
          mutations.add(miniBatchOp.getOperation(i));
        }
        // The batch's cells are already in the region, so rows read for partial updates include
        // this batch's values.
        List<ActionRequest> actionRequests = buildBulkRequests(region, mutations);
        try {
          writeToEsAndHandleRetry(actionRequests);
        } catch (ElasticsearchException e) {
          throw new IOException(e);
        }
      }
    } finally {
      meta.lock.readLock().unlock();
    }
  }

  /**
   * include that last table maybe fault, after change mapping
   * while enable this table, supply missed failure index
   */
  @Override
  public void postWALRestore(ObserverContext<? extends RegionCoprocessorEnvironment> c, RegionInfo info,
      WALKey logKey, WALEdit logEdit) throws IOException {
    try {
      meta.lock.readLock().lock();
      if (meta.needCheck() && !meta.hasEncodedFamilies) {
        // Re-reads every row touched by the replayed edit and re-indexes it, or deletes its
        // document if the row is gone; errors are logged rather than thrown, so the replay goes
        // on.
        List<ActionRequest> actionRequests = restore((HRegion)c.getEnvironment().getRegion(), logEdit);
        try {
          writeToEsAndHandleRetry(actionRequests);
        } catch (ElasticsearchException e) {
          throw new IOException(e);
        }
      }
    } catch (Exception e) {
      LOG.error(e);
    } finally {
      meta.lock.readLock().unlock();
    }
  }

  @Override
  public boolean preCheckAndPut(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
      byte[] qualifier, CompareOperator compareOp, ByteArrayComparable comparator, Put put, boolean result)
      throws IOException {
    // Refused whenever a mapping exists, even if inserts are left to the client; otherwise the
    // incoming result is returned untouched.
    if (!meta.disabled) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return result;
  }

  @Override
  public boolean preCheckAndDelete(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
      byte[] qualifier, CompareOperator compareOp, ByteArrayComparable comparator, Delete delete, boolean result)
      throws IOException {
    if (!meta.disabled) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return result;
  }

  @Override
  public Result preAppend(ObserverContext<RegionCoprocessorEnvironment> c, Append append)
      throws IOException {
    // Returning null, as the default observer does, lets the region carry out the append.
    if (!meta.disabled) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return null;
  }

  @Override
  public Result preIncrement(ObserverContext<RegionCoprocessorEnvironment> c, Increment increment)
      throws IOException {
    if (!meta.disabled) {
      throw new DoNotRetryIOException("Not supported operation!");
    }
    return null;
  }

  /**
   * generate a set of {@link org.elasticsearch.action.delete.DeleteRequest} {@link org.elasticsearch.action.index.IndexRequest}
   * based on the {@link org.apache.hadoop.hbase.wal.WALEdit}
   *
   * @param region the current hbase region context
   * @param logEdit the hbase logEdit used to restore
   */
  private List<ActionRequest> restore(HRegion region, WALEdit logEdit) throws IOException {
    List<ActionRequest> requests = new ArrayList<ActionRequest>();
    List<Cell> kvs = logEdit.getCells();
    // byte[] has identity equality, so the comparator set is what removes duplicate row keys
    // across the edit's cells.
    Set<byte[]> rowKeySet = new TreeSet<byte []>(Bytes.BYTES_COMPARATOR);
    int size = kvs.size();
    for (int i = 0; i < size; i++) {
      Cell kv = kvs.get(i);
      // Cells in the WAL meta family are markers, not row data.
      if (!CellUtil.matchingFamily(kv, WALEdit.METAFAMILY)) {
        rowKeySet.add(CellUtil.cloneRow(kv));
      }
    }
    for (byte[] rowKey : rowKeySet) {
      Result result = getRowResult(region, rowKey);
      // An empty read means the row no longer has indexed columns, so its document is deleted.
      if (result.isEmpty()) {
        requests.add(meta.metadata.buildDeleteRequest(rowKey));
      } else {
        IndexRequest request = meta.metadata.buildIndexRequestFromResult(result);
        if (request != null) {
          requests.add(request);
        }
      }
    }
    return requests;
  }

  /**
   * filter hbase record, and then transform to {@link org.elasticsearch.action.bulk.BulkRequest}.
   */
  private List<ActionRequest> buildBulkRequests(HRegion region, List<Mutation> mutations)
      throws IOException {
    // Mutations of type IGNORE add nothing, so the list can be shorter than the batch.
    List<ActionRequest> requests = new ArrayList<ActionRequest>(mutations.size());
    for (Mutation m : mutations) {
      if (m instanceof Put) {
        Put p = (Put)m;
        ActionType at = getActionType(p);
        // A put with only some indexed columns cannot describe the whole document, so the full set
        // of indexed columns is read from the row.
        if (at == ActionType.WITH_GET) {
          Result result = getRowResult(region, p.getRow());
          IndexRequest request = meta.metadata.buildIndexRequestFromResult(result);
          if (request != null) {
            requests.add(request);
          }
        } else if (at == ActionType.WITHOUT_GET){
          IndexRequest request = meta.metadata.buildIndexRequestFromPut((Put)m);
          if (request != null) {
            requests.add(request);
          }
        }
      } else if (m instanceof Delete) {
        Delete d = (Delete)m;
        ActionType at = getActionType(d);
        // Some indexed columns may survive the delete, so the document is rebuilt from what is
        // left, or deleted when no index request can be built from it.
        if (at == ActionType.WITH_GET) {
          Result result = getRowResult(region, d.getRow());
          IndexRequest request = meta.metadata.buildIndexRequestFromResult(result);
          if (request != null) {
            requests.add(request);
          } else {
            requests.add(meta.metadata.buildDeleteRequest((d.getRow())));
          }
        } else if (at == ActionType.WITHOUT_GET){
          // The delete removes every indexed column, so the document is dropped without reading
          // the row.
          requests.add(meta.metadata.buildDeleteRequest(d.getRow()));
        }
      }
    }
    return requests;
  }

  private Result getRowResult(HRegion region, byte[] rowKey) throws IOException {
    Get get = new Get(rowKey);
    // Only the columns listed in the mapping's family map are fetched, not the whole row.
    for (Map.Entry<String, Map<String, TreeSet<Mapping.Field>>> entry : meta.metadata.getFamilyMap().entrySet()) {
      String family = entry.getKey();
      for (String column : entry.getValue().keySet()) {
        get.addColumn(Bytes.toBytes(family), Bytes.toBytes(column));
      }
    }
    Result result = getUnCommitRowResult(region, get);
    return result;
  }

  // reads the row including uncommitted data
  private Result getUnCommitRowResult(HRegion region, Get get) throws IOException {
    // A Scan built from the Get covers that single row; READ_UNCOMMITTED lets it see cells written
    // by the current batch before they are committed.
    Scan scan = new Scan(get);
    scan.setIsolationLevel(IsolationLevel.READ_UNCOMMITTED);
    RegionScanner scanner = null;
    try {
      List<Cell> results = new ArrayList<Cell>();
      scanner = region.getScanner(scan);
      // One next() call collects every cell of the single row; the scanner is closed in finally
      // even if the read fails.
      scanner.next(results);
      Result result = Result.create(results);
      return result;
    } finally {
      if (scanner != null) {
        scanner.close();
      }
    }
  }

  /**
   * E.g. mapping f:{a,b}: a put of f:a gives WITH_GET at once, f:a plus f:b gives WITHOUT_GET,
   * only f:c gives IGNORE; with a second indexed family g absent from the put, covering all of f
   * still ends as WITH_GET.
   */
  private ActionType getActionType(Put p) {
    boolean hasCover = false;
    boolean coverAll = true;
    Map<byte[], List<Cell>> map = p.getFamilyCellMap();
    for (Map.Entry<String, Map<String, TreeSet<Mapping.Field>>> entry : meta.metadata.getFamilyMap().entrySet()) {
      String family = entry.getKey();
      List<Cell> kvs = map.get(Bytes.toBytes(family));
      if (kvs != null) {
        Set<String> coverColumns = new TreeSet<String>();
        for (Cell kv : kvs) {
          // Qualifiers are compared with the mapping's column names as strings.
          String column = Bytes.toString(CellUtil.cloneQualifier(kv));
          if (entry.getValue().containsKey(column)) {
            hasCover = true;
            coverColumns.add(column);
          }
        }
        if (coverColumns.size() < entry.getValue().size()) {
          coverAll = false;
          if (!coverColumns.isEmpty()) {
            return ActionType.WITH_GET;
          }
        }
      } else {
        coverAll = false;
      }
    }
    return (hasCover ? (coverAll ? ActionType.WITHOUT_GET : ActionType.WITH_GET) : ActionType.IGNORE);
  }

  /**
   * Same decision as for puts, except that DeleteFamily covers every indexed column of its family
   * and DeleteColumn covers one column across all versions.
   */
  private ActionType getActionType(Delete d) {
    boolean hasCover = false;
    boolean coverAll = true;
    Map<byte[], List<Cell>> map = d.getFamilyCellMap();
    for (Map.Entry<String, Map<String, TreeSet<Mapping.Field>>> entry : meta.metadata.getFamilyMap().entrySet()) {
      List<Cell> kvs = map.get(Bytes.toBytes(entry.getKey()));
      if (kvs != null) {
        Set<String> coverColumns = new TreeSet<String>();
        for (Cell kv : kvs) {
          Cell.Type type = kv.getType();
          if (type == Cell.Type.DeleteFamily) {
            hasCover = true;
            coverColumns = entry.getValue().keySet();
            break;
          } else if (type == Cell.Type.DeleteColumn) {
            String column = Bytes.toString(CellUtil.cloneQualifier(kv));
            if (entry.getValue().containsKey(column)) {
              hasCover = true;
              coverColumns.add(column);
            }
          } else if (type == Cell.Type.Delete) {
            String column = Bytes.toString(CellUtil.cloneQualifier(kv));
            if (entry.getValue().containsKey(column)) {
              // A Delete cell removes a single version, so older values may remain and the row
              // must be read.
              return ActionType.WITH_GET;
            }
          }
        }
        if (coverColumns.size() < entry.getValue().size()) {
          coverAll = false;
          if (!coverColumns.isEmpty()) {
            return ActionType.WITH_GET;
          }
        }
      } else {
        coverAll = false;
      }
    }
    return (hasCover ? (coverAll ? ActionType.WITHOUT_GET : ActionType.WITH_GET) : ActionType.IGNORE);
  }

  private boolean checkPut(Put p) {
    // When the mapping allows updates, partial puts are accepted, and postBatchMutate reads the
    // row to fill in the other columns.
    if (meta.metadata.getAllowUpdate()) {
      return true;
    }
    return getActionType(p) != ActionType.WITH_GET;
  }

  private boolean checkDelete(Delete d) {
    if (meta.metadata.getAllowUpdate()) {
      return true;
    }
    // Same rule as checkPut, using the delete's cell types.
    return getActionType(d) != ActionType.WITH_GET;
  }
}
