/*
 * Periodically asks the master to validate and assign regions, but only while the master is
 * initialized and active. The chore runs on the master's schedule and stops with it. Its period
 * comes from configuration.
 */
package org.apache.hadoop.hbase.master;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hadoop.hbase.classification.InterfaceAudience;

@InterfaceAudience.Private
public class RegionAssignmentChore extends ScheduledChore {

  private static final Log LOG = LogFactory.getLog(RegionAssignmentChore.class);
  public static final String REGION_ASSIGNMENT_AUTO_RECOVERY_ENABLED =
    "hbase.region.assignment.auto.recovery.enabled";
  public static final String REGION_ASSIGNMENT_AUTO_RECOVERY_PERIOD =
    "hbase.region.assignment.auto.recovery.period";
  public static final String REGION_TRANSITION_THRESHOLD = "hbase.region.transition.threshold";
  /**
   * 1000 * 60 * 5 = 300,000 ms, which is five minutes.
   */
  public static final int DEFAULT_REGION_TRANSITION_THRESHOLD = 1000 * 60 * 5;

  private final HMaster master;

  public RegionAssignmentChore(final HMaster master) {
    // The chore name is prefixed with the server name, and the master is the Stoppable that ends
    // the chore. The period defaults to 30 * 60 * 1000 = 1,800,000 ms.
    super(master.getServerName() + "-RegionAssignmentChore", master,
        master.getConfiguration().getInt(
            REGION_ASSIGNMENT_AUTO_RECOVERY_PERIOD, // 30 min
            30 * 60 * 1000));
    this.master = master;
  }

  @Override
  protected void chore() {
    // This check runs on every tick, so a backup master skips the work until it becomes active and
    // initialized.
    if (!this.master.isInitialized() || !this.master.isActiveMaster()) {
      LOG.debug("Master has not been initialized/active, don't run "
          + "region assignment recovery.");
      return;
    }
    this.master.validateAndAssignRegion();
  }

}
