/*
 * Map task that turns each scanned HBase row into an Elasticsearch index request, using the
 * Mapping decoded from the job configuration, and feeds it to a BulkProcessor. The processor's
 * listener counts in-flight bulks in flying and collects failed items into retryRequests. Each map
 * call first re-adds those failures after a doubling sleep, then adds the new row's request.
 * cleanup must close the processor and wait for flying to reach zero. It then resends leftovers
 * synchronously until no retriable failure remains, and finally closes the client and any local
 * node. map never writes to the context.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.mapreduce.Mapper;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.rest.RestStatus;

public class FulltextIndexRebuildMapper extends Mapper<ImmutableBytesWritable, Result, ImmutableBytesWritable, Put>{

  private static final Log LOG = LogFactory.getLog(FulltextIndexRebuildMapper.class);

  private Mapping metadata;
  private Client client = null;
  private Node node = null;
  /**
   * Defaults of 1000 actions and 5 MiB per bulk; setup replaces both with configured values when
   * present.
   */
  private int bulkActions = 1000;
  private int bulkSize = 5 * 1024 * 1024;
  private BulkProcessor processor = null;

  /**
   * Filled by the listener callbacks and drained by map and cleanup; every add and drain holds the
   * lock on this list itself.
   */
  private List<ActionRequest> retryRequests = new ArrayList<>();
  /**
   * Lets map copy the pending retries under the lock and then call processor.add outside it, so a
   * flush triggered by add can take the lock in its own callback.
   */
  private List<ActionRequest> tmpRequests = new ArrayList<>();

  /**
   * Backoff: map sleeps times * baseWaitTime, and times doubles on every call that finds pending
   * retries, capped at maxTimes.
   */
  private int baseWaitTime = 100;
  private int times = 1;
  private int concurrentRequests = 1;
  private static final int maxTimes = 16;

  /**
   * Bulks started but not yet reported: beforeBulk increments it and each afterBulk variant
   * decrements it, so cleanup can wait for zero.
   */
  private AtomicInteger flying = new AtomicInteger(0);

  protected void setup(Context context){
    System.setProperty("org.jboss.netty.epollBugWorkaround", "true");
    try {
      Configuration conf = context.getConfiguration();
      String base64 = conf.get(FulltextIndexRebuilder.METADATA_DESCRIPTOR);
      this.metadata = FulltextIndexRebuilder.convertStringToMetadata(base64);
      // When true, a local client-only node is started and kept in node so cleanup can close it;
      // otherwise a transport client is built from the configuration.
      boolean isTest = conf.getBoolean("io.zennenex.elasticsearch.mode.uselocal", false);
      LOG.info("setup FulltextIndexRebuildMapper, isTest : " + isTest);
      if (isTest) {
        this.node = NodeBuilder.nodeBuilder().client(true).local(true)
            .settings(Settings.builder().put("path.home", "./data/elasticsearch/")).node();
        this.client = node.client();
      } else {
        this.client = EsConstants.buildTransportClient(conf);
      }
      this.concurrentRequests = conf.getInt("io.zennenex.secondaryindex.concurrentRequests",
          concurrentRequests);
      this.bulkActions = conf.getInt("io.zennenex.secondaryindex.bulkActions", bulkActions);
      this.bulkSize = conf.getInt("io.zennenex.secondaryindex.bulkSize", bulkSize);

      BulkProcessor.Listener listener = new BulkProcessor.Listener() {

        @Override
        public void beforeBulk(long executionId, BulkRequest request) {
          flying.incrementAndGet();
        }

        @Override
        public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
          if (response.hasFailures()) {
            BulkItemResponse[] responses = response.getItems();
            List<ActionRequest> requests = request.requests();
            // The loop relies on item i of the response belonging to request i of the bulk.
            assert responses.length == requests.size();

            synchronized (retryRequests) {
              for (int i = 0; i < responses.length; i++) {
                if (responses[i].isFailed()) {
                  ActionRequest r = requests.get(i);
                  if (r != null) {
                    retryRequests.add(r);
                  } else {
                    LOG.warn("why retry request is null? index " + i);
                  }
                }
              }
            }
          }
          // Decrement only after the failures are queued, so when cleanup sees zero every failed
          // item is already in retryRequests.
          flying.decrementAndGet();
        }

        @Override
        public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
          // The whole bulk failed, so every request in it is queued for retry rather than only the
          // failed items.
          LOG.warn("bulk fail : " + failure.getMessage());
          synchronized (retryRequests) {
            for (ActionRequest r : request.requests()) {
              if (r != null) {
                retryRequests.add(r);
              } else {
                LOG.warn("why retry request is null?");
              }
            }
          }
          flying.decrementAndGet();
        }
      };

      this.processor =
          BulkProcessor.builder(client, listener).setBulkActions(bulkActions)
              .setBulkSize(new ByteSizeValue(bulkSize, ByteSizeUnit.BYTES))
              .setConcurrentRequests(concurrentRequests).build();
    } catch (Exception e) {
      // Any setup failure, including client construction, fails the task.
      throw new RuntimeException("No fulltext metadata.", e);
    }
  }

  @Override public void map(ImmutableBytesWritable key, Result value, Context context) throws
      IOException, InterruptedException {
    // The emptiness check is made without the lock; a retry queued just after it waits for the
    // next map call or for cleanup.
    if (!retryRequests.isEmpty()) {
      // Trace: times 1 sleeps 100 ms and becomes 2, then 200 ms and 4, 400 ms and 8, 800 ms and
      // 16, and from then on 1600 ms each call.
      Thread.sleep(times * baseWaitTime);
      times = Math.min(maxTimes, times * 2);
      synchronized (retryRequests) {
        tmpRequests.addAll(retryRequests);
        retryRequests.clear();
      }
      for (ActionRequest request : tmpRequests) {
        this.processor.add(request);
      }
      tmpRequests.clear();
    } else {
      // A call with nothing pending resets the backoff to its first step.
      times = 1;
    }
    // A null request means the row yields nothing to index, so it is skipped.
    IndexRequest request = this.metadata.buildIndexRequestFromResult(value);
    if (request != null) {
      this.processor.add(request);
    }
  }

  @Override protected void cleanup(Context context) throws IOException, InterruptedException {
    // Closing the processor flushes buffered actions; the loop then polls every baseWaitTime until
    // every started bulk has reported back.
    processor.close();
    try {
      while (flying.get() != 0) {
        Thread.sleep(baseWaitTime);
      }
      // No callbacks remain at this point, so retryRequests holds the final set of failures.
      retryLastRequestsUntilAllSucc();
    } finally {
      // Runs even when the retries throw, so the client and any local node are always released.
      client.close();
      if (node != null) {
        node.close();
      }
    }
  }

  /**
   * Returns a bulk holding only the failed items, or null when nothing failed. The null ends the
   * retry loop. An item rejected with a client error other than 429 fails the same way on every
   * retry, so it throws.
   */
  private BulkRequestBuilder buildRetryRequest(BulkRequest request, BulkResponse response)
      throws IOException {
    if (response.hasFailures()) {
      BulkItemResponse[] responses = response.getItems();
      List<ActionRequest> requests = request.requests();
      BulkRequestBuilder newRequest = client.prepareBulk();
      assert responses.length == requests.size();
      for (int i = 0; i < responses.length; i++) {
        if (responses[i].isFailed()) {
          RestStatus status = responses[i].getFailure().getStatus();
          // Example: 429 or 503 is retried, while 400 or 404 throws and ends the task.
          if (status != RestStatus.TOO_MANY_REQUESTS && status.getStatus() < 500) {
            throw new IOException("index request rejected : " + responses[i].getFailureMessage());
          }
          // Goes through the same type dispatch as the first send, so an unsupported request type
          // is logged and left out.
          addToBulkRequestBuilder(newRequest, requests.get(i));
        }
      }
      return newRequest;
    } else {
      return null;
    }
  }

  /**
   * Sends the queued retries in one synchronous bulk, then resends the failed subset every
   * baseWaitTime until a round has no failures. There is no attempt limit for failures that a
   * retry may clear.
   */
  private void retryLastRequestsUntilAllSucc() throws InterruptedException, IOException {
    // Nothing failed during the run, so no synchronous bulk is sent.
    if (retryRequests.isEmpty()) {
      return;
    }
    BulkRequestBuilder request = client.prepareBulk();
    for (ActionRequest r : retryRequests) {
      addToBulkRequestBuilder(request, r);
    }
    // Blocks until the whole bulk returns, unlike the asynchronous processor used during map.
    BulkResponse responses = request.execute().actionGet();
    int retryTime = 0;
    // Each round is built from the previous round's request and response, so item indexes stay
    // paired; the loop ends when buildRetryRequest returns null.
    while ((request = buildRetryRequest(request.request(), responses)) != null) {
      LOG.warn("retry failed index requests, retry times : " + retryTime);
      retryTime++;
      Thread.sleep(baseWaitTime);
      responses = request.execute().actionGet();
    }
  }

  /**
   * The bulk builder has separate add overloads per request type, so the generic request is cast
   * to its concrete type; other types are logged and dropped.
   */
  private void addToBulkRequestBuilder(BulkRequestBuilder request, ActionRequest r) {
    if (r instanceof IndexRequest) {
      request.add((IndexRequest) r);
    } else if (r instanceof DeleteRequest) {
      request.add((DeleteRequest) r);
    } else if (r instanceof UpdateRequest) {
      request.add((UpdateRequest) r);
    } else {
      LOG.warn("No support for request [" + r + "]");
    }
  }

}
