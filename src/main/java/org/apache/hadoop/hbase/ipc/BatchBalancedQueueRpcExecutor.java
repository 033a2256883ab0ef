/*
 * Buffers incoming RPC calls in one shared queue, and a periodic chore thread hands them on in
 * groups to the balanced handler queues of the parent executor. dispatch only adds to batchQueue.
 * The chore checks the queue size and the elapsed time, drains up to maxQueueSizeInBatch calls and
 * groups coprocessor calls by service, method and region. Each group whose method has a configured
 * batch name is wrapped into one BatchCallRunner. Calls outside ClientService.BatchExecService are
 * forwarded one by one.
 */
package org.apache.hadoop.hbase.ipc;

import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Chore;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.ReflectionUtils;

@InterfaceAudience.LimitedPrivate({ "Coprocesssor", "Phoenix" })
@InterfaceStability.Evolving
public class BatchBalancedQueueRpcExecutor extends BalancedQueueRpcExecutor {
  public static final Log LOG = LogFactory.getLog(BatchBalancedQueueRpcExecutor.class);


  // Keys are "Service.method" strings; values are the method name that a group of such calls is
  // run as. The map is filled once by initializeBatchMappint in the constructor.
  private final Map<String, String> batchMapping = new HashMap<>();

  private boolean shouldBatch(String methodName) {
    return batchMapping.containsKey(methodName);
  }

  // Returns the mapped batch name, or the unchanged method name when no mapping exists, which
  // makes MethodStruct.isBatchMethod false. With "S.get=batchGet", service S and method get give
  // batchGet, while method put gives put.
  private String getBatchMethodName(String serviceName, String methodName) {
    String fullName = serviceName + "." + methodName;
    if(batchMapping.containsKey(fullName)){
      if (RpcServer.LOG.isDebugEnabled()) {
        RpcServer.LOG.debug("Get batch method from " + fullName + " to " + batchMapping.get(fullName));
      }
      return batchMapping.get(fullName);
    }
    if (RpcServer.LOG.isDebugEnabled()) {
      RpcServer.LOG.debug("Get original method " + fullName);
    }
    return methodName;
  }




  // Longest wait, in milliseconds, before a batch that is not full is released.
  private long internalTime = 1; // milliseconds
  private int maxQueueSizeInBatch = 100;
  protected BlockingQueue<CallRunner> batchQueue;
  private QueueChore chore = null;

  public BatchBalancedQueueRpcExecutor(final Configuration conf, final String name, final int handlerCount,
                                       final int numQueues, final int maxQueueLength, final int internalTime, final int maxQueueSizeInBatch) {
    super(name, handlerCount, numQueues, LinkedBlockingQueue.class, maxQueueLength);
    // Non-positive arguments keep the defaults of 1 ms and 100 calls.
    this.internalTime = internalTime > 0 ? internalTime : this.internalTime;
    this.maxQueueSizeInBatch = maxQueueSizeInBatch > 0 ? maxQueueSizeInBatch : this.maxQueueSizeInBatch;
    // The buffer has the same capacity as a handler queue, so dispatch blocks once maxQueueLength
    // calls wait undrained.
    this.batchQueue = (BlockingQueue<CallRunner>) ReflectionUtils.newInstance(LinkedBlockingQueue.class, maxQueueLength);


    // chore that periodically
    // 1. checks whether the batch conditions are met,
    // 2. if so, drains the batch queue and dispatches the calls
    chore = new QueueChore(1);
    // As a daemon thread, the chore does not keep the JVM alive on shutdown.
    chore.setDaemon(true);
    chore.start();
    initializeBatchMappint(conf.getStrings("hyperbase.batch.mapping", HConstants.DEFAULT_HYPERBASE_BATCH_MAPPING));

  }


  // Accepts only entries of the form "Service.method=batchMethod": exactly one '=' and exactly one
  // '.' on the left side. Other entries are skipped without notice. "a.b.c=x" is dropped because
  // its left side splits into three parts. A null array leaves the map empty.
  private void initializeBatchMappint(String[] mappings){
    if (null == mappings){
      return;
    }
    for(String mapping: mappings){
      String[] strs = mapping.split("=");
      if(strs.length ==2){
        String[] classMethod = strs[0].split("\\.");
        if(classMethod.length ==2){
          batchMapping.put(strs[0], strs[1]);
        }
      }
    }
  }



  // The batch list is reused on every run, and start holds the time of the last release.
  private class QueueChore extends Chore {
    private long start = System.currentTimeMillis();
    private List<CallRunner> batch = new ArrayList<>(maxQueueSizeInBatch);
    private QueueChore(int p) {
      super("Batch Queue Chore", p, new Stoppable() {
        @Override
        public void stop(String why) {
        }
        @Override
        public boolean isStopped() {
          return false;
        }
      });
    }

    @Override
    protected void chore() {
      boolean needNotify = needStartOneBatch(batchQueue, this.start);
      if (needNotify) {
        batch.clear();
        // At most maxQueueSizeInBatch calls are taken; calls that arrive later wait for a later
        // run.
        batchQueue.drainTo(batch, maxQueueSizeInBatch);
        // group the drained calls by method and region
        Map<MethodStruct, List<CallRunner>>  callRunners = generateToMultBatch(batch);
        for(MethodStruct struct: callRunners.keySet()) {
          // the batch call may be only one
          if(struct.isBatchMethod()) {
            // Every call in one group shares service, method and region, so a single runner can
            // carry them all.
            BatchCallRunner runner = new BatchCallRunner(callRunners.get(struct), struct.getCalssName(), struct.getMethodName(), struct.getBatchMethodName());
            dispatchNoBatch(runner);
          }else{
            for(CallRunner runner: callRunners.get(struct)) {
              dispatchNoBatch(runner);
            }
          }
        }
        // start is reset only after a release, so the timeout counts from the last drain.
        start = System.currentTimeMillis();
      }
    }
  }


  // The target queue comes from the inherited balancer, and put blocks while that queue is full.
  // On interruption the stack trace is printed and the runner is not queued.
  private void dispatchNoBatch(CallRunnerInterface runner) {
    try {
      int queueIndex = balancer.getNextQueue();
      // wait until the runner can be put into the chosen queue
      queues.get(queueIndex).put(runner);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  // The call is only buffered here; the chore forwards it later.
  @Override
  public void dispatch(final CallRunner callTask) throws InterruptedException {
    batchQueue.put(callTask);
  }


  // Grouping key for drained calls. equals and hashCode ignore batchMethodName because it follows
  // from the service and method names.
  private static class MethodStruct {
    String calssName;
    String methodName;
    String batchMethodName;
    String regionName;
    private MethodStruct(String calssName, String methodName, String batchMethodName, String regionName) {
      this.calssName = calssName;
      this.methodName = methodName;
      this.batchMethodName = batchMethodName;
      this.regionName = regionName;
    }

    /**
     * True only when the configured mapping gave a different name.
     */
    public boolean isBatchMethod(){
      return !this.methodName.equals(this.batchMethodName);
    }

    public String getCalssName() {
      return calssName;
    }

    public String getMethodName() {
      return methodName;
    }

    public String getBatchMethodName() {
      return batchMethodName;
    }

    public String getRegionName() {
      return regionName;
    }


    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MethodStruct that = (MethodStruct) o;

      if (calssName != null ? !calssName.equals(that.calssName) : that.calssName != null) return false;
      if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) return false;
      return regionName != null ? regionName.equals(that.regionName) : that.regionName == null;

    }

    @Override
    public int hashCode() {
      int result = calssName != null ? calssName.hashCode() : 0;
      result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
      result = 31 * result + (regionName != null ? regionName.hashCode() : 0);
      return result;
    }
  }

  // Every call parameter is cast to CoprocessorServiceRequest. Calls that are not BatchExecService
  // calls are dispatched at once inside this loop, so they reach the handlers before the grouped
  // calls from the same drain. Within each group, calls keep their arrival order.
  private Map<MethodStruct, List<CallRunner>> generateToMultBatch(List<CallRunner> runners){
    Map<MethodStruct, List<CallRunner>> hashMap = new HashMap<>();
    for(CallRunner runner: runners){
      RpcServer.Call call = runner.getCall();
      String fullName = call.md.getFullName();
      Message message = call.param;
      // here we convert to CoprocessorServiceRequest
      ClientProtos.CoprocessorServiceRequest request = (ClientProtos.CoprocessorServiceRequest) message;
      HBaseProtos.RegionSpecifier region = request.getRegion();
      // When the region name cannot be derived, the empty string is kept, so such calls group
      // together by method.
      String regionName = "";
      try {
        regionName = ProtobufUtil.getRegionEncodedName(region);
      } catch (DoNotRetryIOException e) {
        // keep the empty region name
      }
      ClientProtos.CoprocessorServiceCall call1 = request.getCall();
      String serviceName = call1.getServiceName();
      String methodName = call1.getMethodName();
      MethodStruct hashName = getMethodName(fullName, serviceName, methodName, regionName);
      // not a batch exec call, so dispatch it on its own
      if(null == hashName){
        dispatchNoBatch(runner);
        continue;
      }
      List<CallRunner> runners1 = hashMap.get(hashName);
      if (null == runners1) {
        runners1 = new ArrayList<>();
      }
      runners1.add(runner);
      hashMap.put(hashName, runners1);
    }
    return hashMap;
  }

  // returns null for calls that are not BatchExecService calls
  private MethodStruct getMethodName(String fullNameInCP, String serviceName, String methodName, String regionName){
    // Any other descriptor is logged as an error and gives null, and the caller then dispatches
    // that call alone.
    if(!fullNameInCP.equals("ClientService.BatchExecService")){
      LOG.error("Can not process " + fullNameInCP);
      return null;
    }
    String batchMethodName = getBatchMethodName(serviceName, methodName);
    return new MethodStruct(serviceName, methodName, batchMethodName, regionName);

  }

  // Returns true when the queue holds at least maxQueueSizeInBatch calls, or when more than
  // internalTime ms have passed since start. With the defaults, 100 queued calls give true at
  // once, and 3 queued calls 2 ms after the last drain give true because 2 > 1. The time test also
  // passes on an empty queue, in which case the drain finds nothing and start is simply reset.
  private boolean needStartOneBatch(BlockingQueue<CallRunner> myQueue, long start){
    if (myQueue.size() >= maxQueueSizeInBatch) {
      return true;
    }
    if ((System.currentTimeMillis() - start) > internalTime) {
      return true;
    }
    return false;
  }
}
