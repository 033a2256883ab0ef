/*
 * Starts a one-region-server mini cluster and checks that one client batch mixing plain puts and
 * RowMutations across many rows of a pre-split table, followed by one batch of gets, returns every
 * row with the expected number of cells. The setting "hbase.exec.multi.op.concurrently" is false
 * while the cluster starts and true afterwards, and the shared connection is closed in between, so
 * the admin and tables obtained later come from a connection built with the new value. Each test
 * names its table after the test method, and tearDown deletes every table the admin lists.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.testclassification.ClientTests;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({LargeTests.class, ClientTests.class})
public class TestExecMultiOpConcurrentClientServer {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestExecMultiOpConcurrentClientServer.class);

  private static final Logger LOG =
      LoggerFactory.getLogger(TestExecMultiOpConcurrentClientServer.class);
  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  @Rule
  public TestName name = new TestName();
  private TableName tableName;

  private static Admin admin;

  private static final int WAITTABLE_MILLIS = 10000;

  private static final byte[] FAMILY = Bytes.toBytes("testFamily");
  private static final byte[] QUALIFIER = Bytes.toBytes("testQualifier");
  private static final byte[] VALUE = Bytes.toBytes("testValue");

  private static final byte[] QUALIFIER1 = Bytes.toBytes("testQualifier1");
  private static final byte[] VALUE1 = Bytes.toBytes("testValue1");

  private static final byte[] QUALIFIER2 = Bytes.toBytes("testQualifier2");
  private static final byte[] VALUE2 = Bytes.toBytes("testValue2");




  @BeforeClass
  public static void setUpBeforeClass() throws Exception {

    // Set before startMiniCluster so the servers start with this value false.
    TEST_UTIL.getConfiguration().setBoolean("hbase.exec.multi.op.concurrently",
        false);
    TEST_UTIL.getConfiguration().setBoolean("hbase.client.log.batcherrors.details", true);
    TEST_UTIL.startMiniCluster(1);
    // Flipped to true only after startup, so just connections created from here on see it.
    TEST_UTIL.getConfiguration().setBoolean("hbase.exec.multi.op.concurrently",
        true);
    // Drops the cached connection so the following getAdmin and the test's createTable use a new
    // connection that reads the updated configuration.
    TEST_UTIL.closeConnection();
    admin = TEST_UTIL.getAdmin();

  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Before public void setUp() throws Exception {
    tableName = TableName.valueOf(name.getMethodName());
  }

  // remove table
  @After
  public void tearDown() throws Exception {
    // Removes every listed table, not only this test's table, so each test starts from an empty
    // cluster.
    for (HTableDescriptor htd : TEST_UTIL.getAdmin().listTables()) {
      LOG.info("Tear down, remove table=" + htd.getTableName());
      TEST_UTIL.deleteTable(htd.getTableName());
    }
  }


  @Test
  public void testMultiWhenSameRegionPresentMultipleTimes()
      throws IOException, InterruptedException {
    // Each iteration writes one put row (1 cell) and one row mutations row (2 cells),
    // then reads every row back in one batch.
    int innerLoopCount = 640;
    int outerItr = 5;
    List actions = new ArrayList<>();
    // Two actions for each (i, j) pair: (640 + 1) * 2 * 5 = 6410 slots, reused for both batches
    // since the get batch has the same length and order.
    Object[] results = new Object[(innerLoopCount+1)*2*outerItr];
    try(Table table = TEST_UTIL.createTable(tableName, new byte[][] {FAMILY},
    HBaseTestingUtility.KEYS_FOR_HBA_CREATE_TABLE)) {
    TEST_UTIL.waitTableAvailable(tableName, WAITTABLE_MILLIS);
      for (int i=0; i<outerItr; i++) {
        // one put for each row
        for (int j = 0; j<innerLoopCount+1; j++){
          // The plain-put row key is only a letter chosen by j % 26 plus i, so j = 1 and j = 27
          // with i = 2 both give "b2"; the batch therefore hits the same row, and often the same
          // region, many times.
          String s = ""+(char)('a' + j%26)+i;
          Put put1 = new Put(Bytes.toBytes(s));
          put1.addColumn(FAMILY, QUALIFIER, VALUE);
          actions.add(put1);

          // Appending j makes each RowMutations key unique, e.g. i = 2, j = 27 gives "b227"; at
          // three or more characters it never collides with the two-character put rows.
          s = ""+(char)('a' + j%26)+i+j;// same row
          RowMutations rowMutations = new RowMutations(Bytes.toBytes(s));
          Put put2 = new Put(Bytes.toBytes(s));
          put2.addColumn(FAMILY, QUALIFIER1, VALUE1);
          rowMutations.add(put2);
          Put put3 = new Put(Bytes.toBytes(s));
          put3.addColumn(FAMILY, QUALIFIER2, VALUE2);
          rowMutations.add(put3);
          actions.add(rowMutations);
        }
      }
      table.batch(actions, results);
      // Cleared so the list can be refilled with gets in the same (i, j) order as the writes.
      actions.clear();

      // one Get for each row
      for (int i=0; i<outerItr; i++) {
        for (int j = 0; j<innerLoopCount+1; j++){
          String s = ""+(char)('a' + j%26)+i;
          Get get1 = new Get(Bytes.toBytes(s));
          actions.add(get1);

          s = ""+(char)('a' + j%26)+i+j;
          Get get2 = new Get(Bytes.toBytes(s));
          actions.add(get2);
        }
      }
      // Overwrites results in action order, so index k pairs with the k-th get built above.
      table.batch(actions, results);
      int k = 0;
      for (int i=0; i<outerItr; i++) {
        for (int j = 0; j<innerLoopCount+1; j++){
          String s = ""+(char)('a' + j%26)+i;
          byte[] row = Bytes.toBytes(s);
          Result res = (Result) results[k++];
          Assert.assertArrayEquals(row,res.getRow());
          // Still one cell although the row was put several times, because every put to it writes
          // the same column.
          Assert.assertEquals(1, res.listCells().size());//put opr

          s = ""+(char)('a' + j%26)+i+j;
          row = Bytes.toBytes(s);
          res = (Result) results[k++];
          Assert.assertArrayEquals(row,res.getRow());
          // The two puts inside the RowMutations write different qualifiers, giving two cells.
          Assert.assertEquals(2, res.listCells().size());//rowmutations opr
        }
      }


    }




  }
}
