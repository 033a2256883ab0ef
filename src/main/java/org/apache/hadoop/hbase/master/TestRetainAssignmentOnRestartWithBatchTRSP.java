/*
 * Reruns the inherited TestRetainAssignmentOnRestart tests with three master settings turned on or
 * off. Because this setUp overrides the parent's @Before method, JUnit runs only this version, so
 * the parent's setUp logic is replaced.
 */
package org.apache.hadoop.hbase.master;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.testclassification.MasterTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.experimental.categories.Category;

@Category({ MasterTests.class, MediumTests.class })
public class TestRetainAssignmentOnRestartWithBatchTRSP extends TestRetainAssignmentOnRestart {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestRetainAssignmentOnRestartWithBatchTRSP.class);

  @Override
  @Before
  public void setUp() {
    // The three booleans are set before the inherited tests start the cluster, which reads them at
    // startup.
    UTIL.getConfiguration().setBoolean("hbase.split.wal.zk.coordinated", false);
    UTIL.getConfiguration().setBoolean("hbase.master.scp.retain.assignment", true);
    UTIL.getConfiguration().setBoolean("hbase.master.scp.batch.assignment", true);
  }
}
