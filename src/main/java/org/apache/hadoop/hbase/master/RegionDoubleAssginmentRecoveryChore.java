/*
 * Periodically asks the active, initialized master to recover regions that are assigned to more
 * than one server. On any other master the run logs a debug line and returns.
 */
package org.apache.hadoop.hbase.master;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.ScheduledChore;

public class RegionDoubleAssginmentRecoveryChore extends ScheduledChore {

  private static final Log LOG =
    LogFactory.getLog(RegionDoubleAssginmentRecoveryChore.class);
  public static final String REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_ENABLED =
    "hbase.region.double.assignment.auto.recovery.enabled";
  public static final String REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_PERIOD =
    "hbase.region.double.assignment.auto.recovery.period";
  /**
   * 1000 * 60 * 5 = 300,000 ms, a five-minute default period.
   */
  public static final int DEFAULT_REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_PERIOD
    = 1000 * 60 * 5;

  private final HMaster master;

  public RegionDoubleAssginmentRecoveryChore(final HMaster master) {
    // The master serves as the Stoppable, so stopping the master stops this chore.
    super(master.getServerName() + "-RegionDoubleAssginmentRecoveryChore",
        master, master.getConfiguration().getInt(
            REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_PERIOD,
            DEFAULT_REGION_DOUBLE_ASSIGNMENT_AUTO_RECOVERY_PERIOD));
    this.master = master;
  }

  @Override
  protected void chore() {
    // This guard is checked on every run, so recovery begins by itself once this master becomes
    // active and initialized.
    if (!this.master.isInitialized() || !this.master.isActiveMaster()) {
      LOG.debug("Master has not been initialized/active, don't run "
          + "region assignment recovery.");
      return;
    }

    this.master.recoverMultiplyAssignedRegion();
  }
}
