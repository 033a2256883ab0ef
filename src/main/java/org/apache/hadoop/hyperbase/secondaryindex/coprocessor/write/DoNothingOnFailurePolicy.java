/*
 * Index write failures are logged and then dropped, so callers never see them as an exception.
 * setup must run first, because handleFailure and isStopped read the saved Stoppable and
 * Abortable. stop does nothing, and the stopped state always comes from the parent.
 */
package org.apache.hadoop.hyperbase.secondaryindex.coprocessor.write;

import com.google.common.collect.Multimap;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hyperbase.secondaryindex.coprocessor.table.HTableInterfaceReference;

public class DoNothingOnFailurePolicy implements IndexFailurePolicy {

  private static final Log LOG = LogFactory.getLog(DoNothingOnFailurePolicy.class);

  private Abortable abortable;

  private Stoppable stoppable;

  @Override
  public void setup(Stoppable parent, RegionCoprocessorEnvironment env) {
    // The region server services are passed on as the Abortable.
    setup(parent, env.getRegionServerServices());
  }

  public void setup(Stoppable parent, Abortable abort) {
    this.stoppable = parent;
    this.abortable = abort;
  }

  @Override
  public void stop(String why) {
  }

  @Override
  public boolean isStopped() {
    // This throws a NullPointerException if setup has not run.
    return this.stoppable.isStopped();
  }

  @Override
  public void handleFailure(Multimap<HTableInterfaceReference, Mutation> attempted, Exception cause) throws IOException {
    LOG.info("Abortable: " + (this.abortable.getClass().toString()) + " Stoppable: " + (this.stoppable.getClass().toString()));
    LOG.warn("Do nothing for exception: " + cause);
    // Nothing is rethrown, so the failed mutations in attempted are dropped.
    cause.printStackTrace();
  }
}
