package org.apache.hadoop.hbase.master.balancer;

import org.apache.hadoop.conf.Configuration;

/**
 * A {@link DistributeReplicasConditional} for tests that validates replica distribution at the
 * server level.
 */
public class DistributeReplicasTestConditional extends DistributeReplicasConditional {

  /**
   * Registers this conditional as the additional balancer conditional in the given configuration.
   */
  static void enableConditionalReplicaDistributionForTest(Configuration conf) {
    // The balancer reads this key and loads the conditional by its class name.
    conf.set("hbase.master.balancer.stochastic.additionalConditionals",
      DistributeReplicasTestConditional.class.getCanonicalName());
  }

  public DistributeReplicasTestConditional(BalancerConditionals balancerConditionals,
    BalancerClusterState cluster) {
    super(balancerConditionals, cluster);
  }

  @Override
  public ValidationLevel getValidationLevel() {
    // Replica placement is checked per server, not at a wider level.
    return ValidationLevel.SERVER;
  }
}
